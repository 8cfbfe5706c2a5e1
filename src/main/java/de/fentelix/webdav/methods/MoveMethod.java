/*
 * Handles a WebDAV MOVE. It decodes the request path and the Destination header, checks that both
 * stay inside the served root, and picks a status from whether the destination exists and what the
 * Overwrite header says. A directory moved onto an existing directory is copied recursively and
 * the source is then deleted; anything else is moved with File.renameTo. An XML request body
 * supplies the namespace and doctype for a multistatus reply; without a body the reply is plain
 * text or an error. Outcomes are recorded through WebDriveService.addToHistory, and any exception
 * becomes a 500 response.
 */
package de.fentelix.webdav.methods;

import android.net.Uri;

import de.fentelix.android.webdrive.WebDriveService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

import sunlabs.brazil.server.Request;

public class MoveMethod {
	/**
	 * Parse state shared across the steps of handle: the request namespace and document, the
	 * reply's single response element, and the reply document. These are only filled and read when
	 * the request has an XML body.
	 */
	private Namespace ns = null;
	private Document xml = null;
	private Element response = null;
	private Document xmlOut = null;
	
	/**
	 * Moves a resource on a WebDAV server and returns true, on success.<br>
	 * @param request Request
	 * @param root Root directory
	 * @return boolean true, if request has been handled successfully, false otherwise
	 */
	public boolean handle(Request request, String root){
		// Drops one trailing slash so that root + href, where href starts with "/", gives "/sd/a"
		// rather than "/sd//a".
		root = root.replaceAll("/$", "");
		String href, overwriteHeader, destinationHeader;
		// Overwrite defaults to true. Only an Overwrite header equal to "F", in either case, turns
		// it off.
		boolean overwrite = true;
		File source, destination;
		boolean xmlRequest = false;
		
		try {
			
			// default status: created
			int status = HttpURLConnection.HTTP_CREATED;
			
			href = Uri.decode(request.url);
			
			String content = Util.getPostData(request);
			
			if(content.length() > 0)
				xmlRequest = true;
			
			if(xmlRequest){
				SAXBuilder sax = Util.newSAXBuilder();
				// A malformed body throws here, and the outer catch turns that into a 500
				// response.
				xml = sax.build(new StringReader(content));
				Element xmlRoot = xml.getRootElement();
				ns = xmlRoot.getNamespace();
			
				// If the root element uses an unprefixed default namespace, the first namespace
				// found anywhere in the body is used instead, so the reply elements carry a
				// prefix. If that lookup fails, the root's namespace is kept.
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
			}
			
			destinationHeader = Uri.decode(request.headers.get("Destination")).replaceAll("^http.{0,1}://.*?(/.*)$", "$1");
			
			// Both paths must pass the check. A Forbidden response is sent without a history
			// entry.
			if(!isInsideRoot(href) || !isInsideRoot(destinationHeader)){
				request.sendError(HttpURLConnection.HTTP_FORBIDDEN, "Forbidden");
				return true;
			}
			
			source = new File(root + href);


			destination = new File(root + destinationHeader);
			
			overwriteHeader = request.headers.get("Overwrite");
			
			// Overwrite
			if(overwriteHeader != null)
				if(overwriteHeader.toUpperCase().equals("F"))
					overwrite = false;
			
			// The status becomes 204 when the destination exists and may be overwritten, and 412
			// when it exists and Overwrite is F. It stays 201 when the destination does not exist.
			if(destination.exists() && overwrite){
				status = HttpURLConnection.HTTP_NO_CONTENT;
			} else if(destination.exists()){
				status = HttpURLConnection.HTTP_PRECON_FAILED;
			}
			
			// status code 409 on non existing destination collection
			if(!destination.getParentFile().exists()){
				status = HttpURLConnection.HTTP_CONFLICT;
				request.sendError(status, "Non existing collection");

				// add HTTP action to log
				WebDriveService.addToHistory(request.method.toUpperCase(), new java.util.Date(), destination, false, status, "Non existing collection");
				
				return true;
			}
			
			
			if(xmlRequest){
				// The reply root is multistatus in the request namespace and keeps the request's
				// doctype. It holds one response element that the branches below fill in.
				xmlOut = new Document(new Element("multistatus", ns), xml.getDocType());
				response = new Element("response", ns);
				xmlOut.getRootElement().addContent(response);
			}
			

			
			// Reached when the source is missing, or when the destination exists and Overwrite is
			// F.
			if(!source.exists() || status == HttpURLConnection.HTTP_PRECON_FAILED){
				if(source.isDirectory() && xmlRequest){
					response.addContent(new Element("href", ns).setText(request.headers.get("Destination")));
					response.addContent(new Element("status", ns).setText("HTTP/1.1 412 Precondition Failed"));
					Util.writeToStream(request, xmlOut, status);
					
					// add HTTP action to log
					WebDriveService.addToHistory(request.method.toUpperCase(), new java.util.Date(), new File(root + href), false, HttpURLConnection.HTTP_PRECON_FAILED, "Precondigion Failed");
				} else {
					// A missing source is not found, whatever the destination
					request.sendError(source.exists() ? status : HttpURLConnection.HTTP_NOT_FOUND, "Resource could not moved");
				}
				return true;
			} else {
				if(source.isDirectory() && xmlRequest){
					// An existing destination directory is merged into by copying and then
					// deleting the source. In every other case the source is renamed to the
					// destination in one step.
					if(source.isDirectory() && destination.isDirectory()){
						copyDirectory(source, destination);
					
					// delete source directory
						deleteDirectory(source);
					} else source.renameTo(destination);
				
					response.addContent(new Element("href", ns).setText(request.headers.get("Destination")));
					response.addContent(new Element("status", ns).setText("HTTP/1.1 200 OK"));
					// The HTTP status sent is the 201 or 204 chosen above, while the XML body
					// reports 200 OK.
					Util.writeToStream(request, xmlOut, status);
					
					// add HTTP action to log
					WebDriveService.addToHistory(request.method.toUpperCase(), new java.util.Date(), new File(root + href), true, HttpURLConnection.HTTP_OK, "Resource moved to " + root + destinationHeader, new File(root + destinationHeader));
				} else {
					if(source.isDirectory() && destination.isDirectory()){
						copyDirectory(source, destination);
					
					// delete source directory
						deleteDirectory(source);
					} else source.renameTo(destination);
					request.sendResponse("Resource moved", "text/plain", status);
					
					// add HTTP action to log
					WebDriveService.addToHistory(request.method.toUpperCase(), new java.util.Date(), new File(root + href), true, status, "Resource moved to " + root + destinationHeader, new File(root + destinationHeader));
				}
			}
			
		
			return true;
		} catch (Exception e) {
			// Reports any failure as 500 with the exception message and logs it against the source
			// path. It returns true, so the caller treats the request as handled.
			e.printStackTrace();
			request.sendError(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
			WebDriveService.addToHistory(request.method.toUpperCase(), new java.util.Date(), new File(root + Uri.decode(request.url)), false, HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
			return true;
		}
	}
	
	/**
	 * Copies in 1024-byte chunks, creating or truncating out. Both streams are closed in finally
	 * and any exception is rethrown.
	 */
	public static void copyFile(File in, File out) throws Exception {
		FileInputStream fis = new FileInputStream(in);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(out);
			byte[] buf = new byte[1024];
			int len;
			while ((len = fis.read(buf)) != -1) {
				fos.write(buf, 0, len);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (fis != null) fis.close();
			if (fos != null) fos.close();
		}
	}
	
	/**
	 * Recurses through the tree and creates missing target directories. Files overwrite same-named
	 * targets, and target entries absent from the source are left in place.
	 */
	public void copyDirectory(File sourceLocation , File targetLocation) throws Exception {

		if (sourceLocation.isDirectory()) {
			if (!targetLocation.exists()) {
				targetLocation.mkdir();
			}
			
			String[] children = sourceLocation.list();
			for (int i=0; i<children.length; i++) {
				copyDirectory(new File(sourceLocation, children[i]),
						new File(targetLocation, children[i]));
			}
		} else {		
			copyFile(sourceLocation, targetLocation);

		}
	}
	
	/**
	 * Tracks depth segment by segment, ignoring empty and "." segments. Any ".." that would climb
	 * above the start rejects the path: "/a/../b" goes 1, 0, 1 and is accepted, while "/../x"
	 * reaches -1 and is rejected. A non-empty path must start with "/".
	 */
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
	 * Deletes children depth-first, then the directory itself, and returns the result of that last
	 * delete. For a path that does not exist it returns whatever File.delete gives.
	 */
	private boolean deleteDirectory(File path) {
		if( path.exists() ) {
		    File[] files = path.listFiles();
		    for(int i=0; i<files.length; i++) {
		       if(files[i].isDirectory()) {
		         deleteDirectory(files[i]);
		       }
		       else {
		         files[i].delete();
		       }
		    }
		  }
		  return( path.delete() );
	}
}
