/*
 * Answers a WebDAV UNLOCK with 204 No Content without changing any lock state; the path is
 * resolved only for the history entry.
 */
package de.fentelix.android.webdrive.saf.methods;

import android.net.Uri;
import android.support.v4.provider.SafFile;

import de.fentelix.android.webdrive.WebDriveService;
import de.fentelix.android.webdrive.saf.SafUtil;

import java.util.Date;

import sunlabs.brazil.server.Request;

public class UnlockMethod {
  
  public boolean handle(Request request, String documentRoot ){
    documentRoot.replaceAll("/$", "");
    int code = 204;

    try{
      String href  = Uri.decode(request.url);
      final SafFile res = SafUtil.getSafFileFromPath(href);

      // Consume the request body
      Util.getPostData(request);
      request.sendResponse( "No Content", "text/plain", code );
      WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, true, code, "OK");
    }
    catch( Exception e ) {
      // Failures are only printed, and handle returns true either way.
      e.printStackTrace();
    }
    return true;
  }
}
