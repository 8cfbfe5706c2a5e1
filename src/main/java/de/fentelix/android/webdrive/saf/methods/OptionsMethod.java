/*
 * Answers a WebDAV OPTIONS request with DAV, Allow and MS-Author-Via headers and a short OK body,
 * then logs the call with WebDriveService.addToHistory.
 */
package de.fentelix.android.webdrive.saf.methods;

import de.fentelix.android.webdrive.WebDriveService;
import de.fentelix.webdav.handler.WebDavHandler;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import sunlabs.brazil.server.Request;

public class OptionsMethod {

  private static String message = "OK";

  public static boolean handle( Request request, boolean readonly ) {
    String dav   = "";
    String allow = "";
    int code     = 200;

    // Lists every level up to the compliance level, so level 2 gives "1,2".
    for( int i=1; i <= WebDavHandler.DAV_COMPLIANCE_LEVEL; i++ ) {
      dav += i;
      if( i < WebDavHandler.DAV_COMPLIANCE_LEVEL ) dav += ",";
    }

    // A read-only server advertises the reduced method list, joined with ", ".
    String[] methods = !readonly ? WebDavHandler.AVAILABLE_METHODS : WebDavHandler.AVAILABLE_METHODS_READONLY;
    for( int i=0; i < methods.length; i++ ) {
      allow += methods[i];
      if( i < (methods.length-1) ) allow += ", ";
    }

    request.addHeader("DAV", dav);
    request.addHeader("Allow", allow );
    request.addHeader("MS-Author-Via", "DAV" );

    try {
      request.sendResponse( message, "text/html; charset=utf-8", code );
      WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), new File(""), true, code, "OK");
    } catch (IOException e) {
      // The method returns false only when sending the reply fails.
      e.printStackTrace();
      return false;
    }

    return true;
  }

}
