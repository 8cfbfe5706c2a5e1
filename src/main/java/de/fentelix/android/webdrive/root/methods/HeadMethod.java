package de.fentelix.android.webdrive.root.methods;

import android.net.Uri;

import de.fentelix.android.webdrive.WebDriveService;
import de.fentelix.android.webdrive.root.RootFile;

import java.net.HttpURLConnection;
import java.util.Date;

import sunlabs.brazil.server.Request;

/**
 * This class implements a WebDAV handler for a head request.
 */
public class HeadMethod {
  
  /**
   * Handles a head request.
   * @param request Brazil Request object
   * @param root Path of document root directory as String
   * @return boolean <code>true</code> when the request has been catched and handled, otherwise <code>false</code>
   */  
  public boolean handle(Request request, String root) {
    root = root.replaceAll("/$","");
    int code;
    boolean handled = false;
    try {
      code = HttpURLConnection.HTTP_OK;
      String href = Uri.decode(request.url);
      RootFile res = new RootFile(root + href);
      
      if (res.exists()) {
        String mime = Util.getResourceContentType(res);

        request.addHeader("Last-Modified", Util.getResourceModificationDate(res));
        request.addHeader("Content-Type", mime);
        request.sendHeaders(code, mime, (int) res.length());
        WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, true, code, "OK");
      }
      else {
        // no resource found in destination
        code = HttpURLConnection.HTTP_NOT_FOUND;
        request.sendError(code, "Resource not found");
        WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, false, code, "Resource not found");
      }
      handled = true;
    }
    catch (Exception e) {
    }
    return handled;
  }
}
