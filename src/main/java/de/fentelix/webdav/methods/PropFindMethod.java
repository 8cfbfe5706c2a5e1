/*
 * Answers PROPFIND. It takes the requested property names from the XML body, or a default set, and
 * visits the target file or directory down to the depth given by the Depth header. It builds a
 * multistatus document with one response per resource. resourceToXml fills known properties from
 * the file and lists unknown names in a separate 404 propstat. request and root are kept in fields
 * because resourceToXml needs them to build each href. The result is written with status 207, and
 * each outcome is logged.
 */
package de.fentelix.webdav.methods;

import android.net.Uri;

import de.fentelix.android.webdrive.WebDriveService;

import java.io.File;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.CDATA;
import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

import sunlabs.brazil.server.Request;

public class PropFindMethod {
	/**
	 * Used when there is no body, or when the body has no prop element with readable children.
	 */
	private static String[] DEFAULT_PROPS = {"resourcetype", "displayname", "iscollection", "getcontentlength", "getcontenttype", "getetag", "getlastmodified", "creationdate"};
	private String root;
	private Request request;
	
	/**
	 * Handles PROPFIND requests from WebDAV clients.<br>
	 * @param request Request
	 * @param root Root directory
	 * @return boolean true, if request has been handled successfully, false otherwise
	 */
	public boolean handle(Request request, String root){
		this.request = request;
		// Drops one trailing slash so that root + href keeps a single separator.
		this.root = root.replaceAll("/$", "");
		String href;
		int status;
		// Depth is 0 when the header is absent, Integer.MAX_VALUE for "infinity", and the parsed
		// number otherwise. A non-numeric value throws, and handle then returns false.
		int depth;
		List<String> requestedProps = new ArrayList<String>();
		
		try {
			
			// default status: multi-status
			status = 207;
			
			href = Uri.decode(request.url);
			
			if(!isInsideRoot(href)){
				request.sendError(HttpURLConnection.HTTP_FORBIDDEN, "Forbidden");
				return true;
			}
			
			// get depth parameter
			// "infinity" lists the whole tree
			if(request.headers.get("depth")!=null)
				depth = request.headers.get("depth").equalsIgnoreCase("infinity") ? Integer.MAX_VALUE : Integer.parseInt(request.headers.get("depth"));
			else depth = 0;
			
			
			Namespace ns;
			DocType doctype = null;
			
			String content = Util.getPostData(request);
			// The body is parsed only when the Content-Length header is above 0. A missing header
			// counts as 0, whatever getPostData returned.
			int length = 0;
			if(request.headers.get("Content-Length")!= null)
				length = Integer.parseInt(request.headers.get("Content-Length"));
			
			if(length > 0){
				SAXBuilder sax = Util.newSAXBuilder();
				Document xml = sax.build(new StringReader(content));
				Element xmlRoot = xml.getRootElement();
				ns = xmlRoot.getNamespace();
				doctype = xml.getDocType();
				
				try{
					// JDOM's getChild returns null when there is no prop element, so getChildren
					// throws and the catch below falls back to DEFAULT_PROPS.
					Element prop = xmlRoot.getChild("prop", ns);
					List<Element> props = prop.getChildren();
					Iterator<Element> i = props.iterator();
					while(i.hasNext()){
						Element e = (Element) i.next();
						requestedProps.add(e.getName());
				    }
					
				} catch(Exception e){
					for(String p : DEFAULT_PROPS){
						requestedProps.add(p);
					}
				}

			} else {
				// Without a body the reply uses the DAV: namespace with the prefix "D", so the
				// prefix check below is skipped.
				ns = Namespace.getNamespace("D", "DAV:");
				for(String p : DEFAULT_PROPS){
					requestedProps.add(p);
				}
			}
			
			// An unprefixed root namespace is replaced by the first namespace declared in the
			// body, so reply elements get a prefix.
			if(ns.getPrefix().equals("")){
				try{
					List<Namespace> namespaces = Util.getAllNamespacesfromXml(content);
					if(namespaces.size()>0){
						ns = namespaces.get(0);
					}
				} catch (Exception e){
					e.printStackTrace();
				}
			}
			
			// doctype is null when no body was parsed.
			Document xmlOut = new Document(new Element("multistatus", ns), doctype);
			
			// Collapses doubled slashes, so "/sd" + "//a" gives "/sd/a".
			String startDir = root + href;
			// handle double slashes
			startDir = startDir.replaceAll("//", "/");

			File res = new File(startDir);
			
			// A directory is walked, an existing file yields a single response, and anything else
			// gets a logged 404.
			if(res.isDirectory()){
				walkFilesystem(res, requestedProps, xmlOut.getRootElement(), depth, 0);

			} else if(res.exists()){
				resourceToXml(res, xmlOut.getRootElement(), requestedProps);

			} else {
				request.sendError(HttpURLConnection.HTTP_NOT_FOUND, "Not Found");
				
				// add HTTP action to log
				WebDriveService.addToHistory(request.method.toUpperCase(), new java.util.Date(), res, false, HttpURLConnection.HTTP_NOT_FOUND, "Not Found");
				return true;
			}
				
			// If the multistatus cannot be written, a 500 is sent and logged instead.
			if(!Util.writeToStream(request, xmlOut, status)){
				request.sendError(HttpURLConnection.HTTP_INTERNAL_ERROR, "Internal server error");
				
				// add HTTP action to log
				WebDriveService.addToHistory(request.method.toUpperCase(), new java.util.Date(), res, false, HttpURLConnection.HTTP_INTERNAL_ERROR, "Internal server error");
			} else {
				// add HTTP action to log
				WebDriveService.addToHistory(request.method.toUpperCase(), new java.util.Date(), res, true, status, "OK");
			}
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// Exceptions return false without sending any response from here.
			return false;
		}
		
	}
		
	private static boolean isInsideRoot(String path) {
		if (path.length() > 0 && !path.startsWith("/"))
			return false;
		int depth = 0;
		for (String segment : path.split("/")) {
			if (segment.equals("..")) {
				if (--depth < 0)
					return false;
			} else if (segment.length() > 0 && !segment.equals(".")) {
				depth++;
			}
		}
		return true;
	}
	
	/**
	 * Emits dir itself first, and with maxDepth 0 stops there. depth counts levels below the start
	 * and is raised before listing. With Depth 1, the start goes from 0 to 1 and its children are
	 * listed; a child directory goes from 1 to 2, exceeds the limit and only emits itself. So the
	 * reply covers the start and its direct children. Files are emitted directly, and a null
	 * listing ends that branch.
	 */
	private void walkFilesystem(File dir, List<String> props, Element xmlRoot, int maxDepth, int depth) throws URISyntaxException, UnsupportedEncodingException{
		 resourceToXml(dir, xmlRoot, props);

		if(maxDepth==0)
			return;
			
		if(!dir.exists())
			return;
		
		depth++;
		if(depth > maxDepth)
			return;
		
		File[] files = dir.listFiles();
		
		if(files==null)
			return;
		
		for(File f : files){
			if(f.isDirectory()){
				walkFilesystem(f, props, xmlRoot, maxDepth, depth);
			} else {
				resourceToXml(f, xmlRoot, props);
			}
		}
	}
	
	/**
	 * Each requested name becomes an element in the reply namespace. Known names are filled from
	 * the file, and unknown names go empty into propNotFound. For a file, resourcetype stays
	 * empty, and displayname is wrapped in CDATA so markup characters in the name stay literal.
	 */
	private void resourceToXml(File res, Element xmlRoot, List<String> props) throws URISyntaxException, UnsupportedEncodingException{
		Element propFound = new Element("prop", xmlRoot.getNamespace());
		Element propNotFound = new Element("prop", xmlRoot.getNamespace());

		Namespace ns = xmlRoot.getNamespace();
		
		Iterator <String> i = props.iterator();
		while(i.hasNext()){
			boolean found = true;

			String prop = i.next();
			Element content = new Element(prop, ns);		    
	
			if(prop.equals("resourcetype")){
				if(res.isDirectory())
					content.addContent(new Element("collection", ns));
				
			} else if(prop.equals("displayname")){
				content = new Element(prop, ns).addContent(new CDATA(res.getName()));
				
			} else if(prop.equals("creationdate")){
				content.setText(Util.getResourceCreationDate(res));
				
			} else if(prop.equals("getlastmodified")){
				content.setText(Util.getResourceModificationDate(res));
			} else if(prop.equals("getcontentlength")){
				content.setText(Long.toString(res.length()));
				
			} else if(prop.equals("getcontenttype")){
				content.setText(Util.getResourceContentType(res));
				
			} else if(prop.equals("getetag")){
				content.setText(Util.getResourceEtag(res));
				
			} else if(prop.equals("iscollection")){
				if(res.isDirectory())
					content.setText("1");
				else 
					content.setText("0");
				
			} else {
				found = false;
			}
			
			if(found){
				propFound.addContent(content);
			} else {
				propNotFound.addContent(new Element(prop, ns));
			}
		}
		
		// Every response has an href and a 200 propstat, even an empty one. The 404 propstat is
		// added only when some requested names were unknown.
		Element response = new Element("response", xmlRoot.getNamespace());

		String href = Util.getHref(request, res, root);
		
		response.addContent(new Element("href", xmlRoot.getNamespace()).setText(href));

		Element propstatFound = new Element("propstat", xmlRoot.getNamespace());
		propstatFound.addContent(propFound);
		propstatFound.addContent(new Element("status", xmlRoot.getNamespace()).setText("HTTP/1.1 200 OK"));
		response.addContent(propstatFound);
		
		if(propNotFound.getChildren().size() > 0){
			Element propstatNotFound = new Element("propstat", xmlRoot.getNamespace());
			propstatNotFound.addContent(propNotFound);
			propstatNotFound.addContent(new Element("status", xmlRoot.getNamespace()).setText("HTTP/1.1 404 Not Found"));
			response.addContent(propstatNotFound);
		}
		
		xmlRoot.addContent(response);
	}
}
