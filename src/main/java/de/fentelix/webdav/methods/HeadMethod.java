/*
 * Answers HEAD with the headers a GET would send for the resource, Last-Modified, Content-Type and
 * length, without a body. The path is checked against root after canonicalization, and a missing
 * resource gets 404. Only existence is tested, so a directory also gets 200 with its File length.
 * Any exception is swallowed, and handle then returns false without sending a reply.
 */
package de.fentelix.webdav.methods;

import android.net.Uri;

import de.fentelix.android.webdrive.WebDriveService;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;

import sunlabs.brazil.server.Request;

public class HeadMethod {

    public boolean handle(Request request, String root) {
        // One trailing slash is removed so that root plus the "/"-prefixed href forms a single
        // path.
        root = root.replaceAll("/$","");
        boolean handled = false;
        try {
            int code = HttpURLConnection.HTTP_OK;
            String href = Uri.decode(request.url);
            File res = new File(root+href);
            if (!isWithinRoot(root, res)) {
                request.sendError(HttpURLConnection.HTTP_FORBIDDEN, "Access denied");
                return true;
            }
            if(res.exists()) {
                String mime = Util.getResourceContentType(res);
                request.addHeader("Last-Modified", Util.getResourceModificationDate(res));
                request.addHeader("Content-Type", mime);
                // The length is cast to int for the header sent with the status.
                request.sendHeaders(code, mime, (int) res.length());
                WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, true, code, "OK");

        	}else {
                request.sendError(HttpURLConnection.HTTP_NOT_FOUND, "Resource not found");
                WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, false, HttpURLConnection.HTTP_NOT_FOUND, "Resource not found");
            }
            handled = true;
        } catch (Exception e) {}
        return handled;
    }

    /**
     * This uses the same root check as the other method classes: an empty root means "/", and the
     * appended separator keeps sibling directories with a common prefix outside.
     */
    private static boolean isWithinRoot(String root, File file) throws IOException {
        String base = new File(root.length() == 0 ? "/" : root).getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

}
