/*
 * Replies 204 No Content without touching any file, after reading the body through
 * Util.getPostData, and records a successful history entry for root plus the decoded URL;
 * exceptions are only printed.
 */
package de.fentelix.android.webdrive.root.methods;

import android.net.Uri;

import de.fentelix.android.webdrive.WebDriveService;

import java.io.File;
import java.util.Date;

import sunlabs.brazil.server.Request;

public class UnlockMethod {
    public boolean handle(Request request, String root) {
        root = root.replaceAll("/$","");
        int code       = 204;
        try {
            String href = Uri.decode(request.url);

            // The body text is read but not used.
            Util.getPostData(request);

            request.sendResponse("No Content", "text/plain", code);
            WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), new File(root+href), true, code, "OK");
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return true;
    }
}
