/*
 * Handles PROPPATCH. It parses the propertyupdate body and applies the Win32 time properties found
 * under set to the target file through Util. It replies with a multistatus that lists every set or
 * removed property name with 200 OK. Names under remove are only echoed back and leave the file
 * unchanged. The reply is written and the request is logged.
 */
package de.fentelix.webdav.methods;

import android.net.Uri;

import de.fentelix.android.webdrive.WebDriveService;

import java.io.File;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

import sunlabs.brazil.server.Request;

public class PropPatchMethod {
	private String root;
	private static String TIMEOUT = "Second-604800";
	private static String DEPTH = "Infinity";
	
	/**
	 * Handles patch requests from WebDAV clients.<br>
	 * It parses the POST data and sets the corresponding modification time.<br>
	 * @param request Request
	 * @param root Root directory
	 * @return boolean true, if request has been handled successfully, false otherwise
	 */
	public boolean handle(Request request, String root){
		// Drops one trailing slash so that root + href keeps a single separator; the result is
		// also stored for later use.
		root = root.replaceAll("/$", "");
		this.root = root;
		
		String href;
		int status;
		
		try{			
			// default status: OK
			status = HttpURLConnection.HTTP_OK;
			
			href = Uri.decode(request.url);
			
			if(!isInsideRoot(href)){
				request.sendError(HttpURLConnection.HTTP_FORBIDDEN, "Forbidden");
				return true;
			}
			
			String content = Util.getPostData(request);
			
			// A null body returns false without any response. A malformed body throws, and the
			// catch also returns false.
			if(content != null){
				SAXBuilder sax = Util.newSAXBuilder();
				Document xml = sax.build(new StringReader(content));
				
				// The file's times are changed inside buildXml, before the reply is written.
				Document xmlOut = buildXml(xml, new File(root + href), Util.getHref(request, new File(root + href), root));
				
				Util.writeToStream(request, xmlOut, status);
				
				// add HTTP action to log
				WebDriveService.addToHistory(request.method.toUpperCase(), new java.util.Date(), new File(root + href), true, status, "OK");
				
				return true;
			} else {
				return false;
			}
			
		} catch (Exception e){
			e.printStackTrace();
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
	 * ns is the namespace of the propertyupdate root. ans is the namespace used for the echoed
	 * property elements, and it is also declared on the reply root.
	 */
	private Document buildXml(Document xml, File file, String href){
		
		Element xmlRoot = xml.getRootElement();
		Namespace ns = xmlRoot.getNamespace();
		// Without a further namespace on the root the properties take the root's own
		Namespace ans = xmlRoot.getAdditionalNamespaces().isEmpty() ? ns : (Namespace) xmlRoot.getAdditionalNamespaces().get(0);
		DocType doctype = xml.getDocType();

		// With an unprefixed root, the first and second namespaces found in the re-serialized
		// request replace ns and ans.
		if(ns.getPrefix().equals("")){
			try{
				List<Namespace> namespaces = Util.getAllNamespacesfromXml(Util.prepareXmlOutput(xml));
				if(namespaces.size()>0){
					ns = namespaces.get(0);
				}
				if(namespaces.size()>1){
					ans = namespaces.get(1);
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		
		// add root element
		Element multistatus = new Element("multistatus", ns);
		// The reply keeps the request's doctype.
		Document xmlOut = new Document(multistatus, doctype);

		// add additional xml namespace
		multistatus.addNamespaceDeclaration(ans);
		
		List<String> props = new ArrayList<String>();
		int i;
		
		// Only set and remove children in the root's namespace are considered.
		List<Element> setElements = xmlRoot.getChildren("set", ns);
		List<Element> removeElements = xmlRoot.getChildren("remove", ns);
		
		// set element
		for(Element e : setElements){
			// Takes the i-th prop of this set element. Each child of that prop adds its local name
			// to props and is passed to inspectProp, which may change the file.
			for(i=0; i < e.getChildren().size(); i++){
				Element prop = (Element) e.getChildren("prop", ns).get(i);
				List<Element> children = prop.getChildren();
				for(Element child : children){
					props.add(child.getName());
					inspectProp(child, file);
				}
			}
		}
		
		// remove elements not yet implemented
		for(Element e : removeElements){
			// Removed names are only collected for the reply.
			for(i=0; i < e.getChildren().size(); i++){
				Element prop = (Element) e.getChildren("prop", ns).get(i);
				List<Element> children = prop.getChildren();
				for(Element child : children){
					props.add(child.getName());
				}
			}
		}
		
		Element response = new Element("response", ns);
				
		response.addContent(new Element("href", ns).setText(href));
		
		
		// propstat
		for(String propStr : props){
			Element propstat = new Element("propstat", ns);
			Element prop = new Element("prop", ns);
			prop.addContent(new Element(propStr, ans));
			propstat.addContent(prop);
			propstat.addContent(new Element("status", ns).setText("HTTP/1.1 200 OK"));
			response.addContent(propstat);
		}
		
		// Built with the no-namespace constructor, so this element sits outside ns.
		response.addContent(new Element("responsedescription"));

		xmlOut.getRootElement().addContent(response);
		
		return xmlOut;
	}
	
	/**
	 * Matches on the local name only, ignoring the namespace, and passes the element text to the
	 * Util setters. Other names, such as Win32FileAttributes, are ignored.
	 */
	private void inspectProp(Element element, File file){	
		String elementName = element.getName();
		
		if(elementName.equals("Win32CreationTime")){
			Util.setResourceWin32CreationTime(file, element.getText());
		} else if(elementName.equals("Win32LastAccessTime")){
			Util.setResourceWin32LastAccessTime(file, element.getText());
		} else if(elementName.equals("Win32LastModifiedTime")){
			Util.setResourceWin32LastModifiedTime(file, element.getText());
		}
	}
	
	/**
	 * Runs buildXml on a sample propertyupdate carrying three time properties and one attribute
	 * property. The times are applied through Util to a fixed path, and the returned document is
	 * discarded.
	 */
	public static void main(String [] args){
		PropPatchMethod lm = new PropPatchMethod();
		
		File file = new File("/tmp/bla.txt");
		
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:propertyupdate xmlns:D=\"DAV:\" xmlns:Z=\"urn:schemas-microsoft-com:\"><D:set><D:prop><Z:Win32CreationTime>Wed, 23 Feb 2011 19:39:44 GMT</Z:Win32CreationTime><Z:Win32LastAccessTime>Sun, 14 Aug 2011 16:47:21 GMT</Z:Win32LastAccessTime><Z:Win32LastModifiedTime>Wed, 23 Feb 2011 19:39:44 GMT</Z:Win32LastModifiedTime><Z:Win32FileAttributes>00000000</Z:Win32FileAttributes></D:prop></D:set></D:propertyupdate>";
		try{
			SAXBuilder sax = new SAXBuilder();
			lm.buildXml(sax.build(new StringReader(xml)), new File("C:/temp/debug.txt"), "URI");
		} catch(Exception e){
			e.printStackTrace();
		}
		
		return;
	}
}
