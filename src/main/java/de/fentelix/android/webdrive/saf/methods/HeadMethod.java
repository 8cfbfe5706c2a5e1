/*
 * Answers HEAD with the Last-Modified and Content-Type headers that GetMethod sends for a file,
 * plus the resource length, but with no body; a missing resource gets 404. Existing directories
 * also get the header reply. Both outcomes are logged via WebDriveService.addToHistory, while an
 * exception leaves handled false.
 */
package de.fentelix.android.webdrive.saf.methods;

import android.net.Uri;
import android.support.v4.provider.SafFile;

import de.fentelix.android.webdrive.WebDriveService;
import de.fentelix.android.webdrive.saf.SafUtil;

import java.net.HttpURLConnection;
import java.util.Date;

import sunlabs.brazil.server.Request;

/**
 * HEAD Method for getting the metadata of a resource at path
 */
public class HeadMethod {

    public boolean handle(Request request, String root) {

        root = root.replaceAll("/$","");

        boolean handled = false;

        try {
            int code = HttpURLConnection.HTTP_OK; // ok

            String href = Uri.decode(request.url);

            SafFile res = SafUtil.getSafFileFromPath(href);
            if (res.exists()) {
                String mime = res.getType();

                request.addHeader("Last-Modified", Util.getResourceModificationDate(res));
                request.addHeader("Content-Type", mime);

                // The length is announced in the headers only; no body follows them.
                request.sendHeaders(code, mime, (int) res.length());

                WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, true, code, "OK");
            } else {
                request.sendError(HttpURLConnection.HTTP_NOT_FOUND, "Resource not found");
                WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, false, HttpURLConnection.HTTP_NOT_FOUND, "Resource not found");
            }

            handled = true;

        } catch (Exception e) {
        }

        return handled;
    }

}
