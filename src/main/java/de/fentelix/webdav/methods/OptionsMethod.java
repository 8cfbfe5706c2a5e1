package de.fentelix.webdav.methods;

import de.fentelix.android.webdrive.WebDriveService;
import de.fentelix.webdav.handler.WebDavHandler;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

import sunlabs.brazil.server.Request;

public class OptionsMethod {
	private static String message = "OK";
	
	/**
	 * Handles OPTIONS requests from WebDAV clients.<br>
	 * @param request Request
	 * @param readOnly true, if only the read-only methods are allowed
	 * @return boolean true, if request has been handled successfully, false otherwise
	 */
	public static boolean handle(Request request, boolean readOnly){
		int status;
		
		String dav = "";
		String allow = "";
		
		for(int i=1; i<=WebDavHandler.DAV_COMPLIANCE_LEVEL; i++){
			dav += i;
			if(i<WebDavHandler.DAV_COMPLIANCE_LEVEL)
				dav += ",";
		}


		String availableMethods[];
		
		if(!readOnly)
			availableMethods = WebDavHandler.AVAILABLE_METHODS;
		else 
			availableMethods = WebDavHandler.AVAILABLE_METHODS_READONLY;

		
		for(int i=0; i<availableMethods.length; i++){
			allow += availableMethods[i];
			if(i<availableMethods.length-1)
				allow += ", ";
		}

		
		status = HttpURLConnection.HTTP_OK;
		request.addHeader("DAV", dav);
		request.addHeader("Allow", allow);
		request.addHeader("MS-Author-Via", "DAV");
		
		try {
			request.sendResponse(message, "text/html; charset=utf-8", status);
			
			WebDriveService.addToHistory(request.method.toUpperCase(), new java.util.Date(), new File(""), true, status, "OK");
			
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
