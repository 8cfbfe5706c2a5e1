package de.fentelix.webdav.methods;

import android.net.Uri;

import de.fentelix.android.webdrive.WebDriveService;

import java.io.File;
import java.io.StringReader;
import java.net.HttpURLConnection;

import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import sunlabs.brazil.server.Request;

public class MkColMethod {
	/**
	 * Creates a new folder on a WebDAV server and returns true, on success.<br>
	 * @param request Request
	 * @param root Root directory
	 * @return boolean true, if request has been handled successfully, false otherwise
	 */
	public boolean handle(Request request, String root){
		root = root.replaceAll("/$", "");
		String href;
		int status;
		boolean xml = false;
		
		try {
			
			// default status: created
			status = HttpURLConnection.HTTP_CREATED;
			
			href = Uri.decode(request.url);

			if(!isInsideRoot(href)){
				request.sendError(HttpURLConnection.HTTP_FORBIDDEN, "Forbidden");
				return true;
			}

			File file = new File(root + href);
			
			String content = Util.getPostData(request);
			
			if(content.length() > 0)
				xml = true;

			// only accept valid xml post data
			if(xml){
				SAXBuilder sax = Util.newSAXBuilder();
				try{
					sax.build(new StringReader(content));
				} catch(JDOMException e){
					request.sendError(HttpURLConnection.HTTP_UNSUPPORTED_TYPE, "Invalid post data");

					// add HTTP action to log
					WebDriveService.addToHistory(request.method.toUpperCase(), new java.util.Date(), new File(root + href), false, HttpURLConnection.HTTP_UNSUPPORTED_TYPE, "Invalid post data");

					return true;
				}
			}
			

			if(!file.exists() && file.getParentFile().exists()){
				file.mkdir();
			} else if(!file.getParentFile().exists()){
				status = HttpURLConnection.HTTP_CONFLICT;
				request.sendError(status, "Missing intermidiate collection");

				// add HTTP action to log
				WebDriveService.addToHistory(request.method.toUpperCase(), new java.util.Date(), new File(root + href), false, status, "Missing intermidiate collection");

				return true;
			} else {
				status = HttpURLConnection.HTTP_BAD_METHOD;
				request.sendError(status, "Collection could not be created");
				
				// add HTTP action to log
				WebDriveService.addToHistory(request.method.toUpperCase(), new java.util.Date(), new File(root + href), false, status, "Could not be created");

				return true;
			}
			
			request.sendResponse("Collection created", "text/plain", status);
			
			WebDriveService.addToHistory(request.method.toUpperCase(), new java.util.Date(), new File(root + href), true, status, "OK");
		
			return true;
		} catch (Exception e) {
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
}
