/*
 * Answers a WebDAV UNLOCK with 204 No Content without touching any lock, after reading the request
 * body, and records the call in the service history; an exception is only printed, so no response
 * is sent then.
 */
package de.fentelix.webdav.methods;

import android.net.Uri;

import de.fentelix.android.webdrive.WebDriveService;

import java.io.File;
import java.util.Date;

import sunlabs.brazil.server.Request;

/**
 * <strong>WebDAV UNLOCK method.</strong> <br>
 * <br>
 * UNLOCK has only a dummy effect.
 * 
 */
public class UnlockMethod {

	public boolean handle(Request request, String path) {
		
		path = path.replaceAll("/$", "");
		
		int code = 204;
		
		try {
			String href = Uri.decode(request.url);		
			Util.getPostData(request);
			
			request.sendResponse("No Content", "text/plain", code);
			WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), new File(path + href), true, code, "OK");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}
}
