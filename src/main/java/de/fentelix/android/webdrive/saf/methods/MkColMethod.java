/*
 * Creates a directory at the request path when it does not exist and its parent does, answering
 * 201. A missing parent gives 409, and an existing resource gives 405. A non-empty body is only
 * checked to be well-formed XML and is otherwise ignored. Each response is logged through
 * WebDriveService.addToHistory, while an exception is swallowed and handle returns false.
 */
package de.fentelix.android.webdrive.saf.methods;

import android.net.Uri;
import android.support.v4.provider.SafFile;

import de.fentelix.android.webdrive.WebDriveService;
import de.fentelix.android.webdrive.saf.SafUtil;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.Date;

import org.jdom.JDOMException;

import sunlabs.brazil.server.Request;

/**
 * MKCOL Method for creating a directory/collection at path
 */
@SuppressWarnings({"unchecked"})
public class MkColMethod {

	public boolean handle(Request request, String root) {

        root = root.replaceAll("/$", "");

        boolean handled = false;

        try {
            int code = HttpURLConnection.HTTP_CREATED;

            String href = Uri.decode(request.url);
            SafFile res = SafUtil.getSafFileFromPath(href);

            String postData = Util.getPostData(request);
            boolean extendedOutput = postData.length() > 0; // flag, to check for extended result

            if (extendedOutput) {

                try {
                    // The parsed document is discarded; a body that fails to parse stops the
                    // request with 415 before anything is created.
                    Util.newSAXBuilder().build(new StringReader(postData));
                } catch (JDOMException e) {
                    request.sendError(HttpURLConnection.HTTP_UNSUPPORTED_TYPE, "Invalid post data");
                    WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, false,  HttpURLConnection.HTTP_UNSUPPORTED_TYPE, "Invalid post data");
                    return true;
                }
            }
            
            // If resource does not exists, create folder
            if (!res.exists() && res.getParentFile().exists()) {

                // The new directory is created by name in the parent, so only the last path
                // segment is made; deeper missing segments lead to the 409 branch.
                res.getParentFile().createDirectory(res.getName());

                request.sendResponse("Collection created", "text/plain", code);
                WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, true, code, "OK");

            } else if (!res.getParentFile().exists()) { // Conflict, an intermediate Collection is missing
                request.sendError(HttpURLConnection.HTTP_CONFLICT, "Missing intermidiate collection");
                WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, false, HttpURLConnection.HTTP_CONFLICT, "Missing intermidiate collection");
            } else { // if folder already exists
                // Reached only when res already exists, since its parent exists at this point.
                request.sendError(HttpURLConnection.HTTP_BAD_METHOD, "Collection could not be created");
                WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, false, HttpURLConnection.HTTP_BAD_METHOD, "Could not be created");
            }

            handled = true;

        } catch (Exception e) {
        }

        return handled;
    }


}
