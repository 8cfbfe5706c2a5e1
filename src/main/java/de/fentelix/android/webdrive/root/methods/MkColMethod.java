/*
 * Handles a WebDAV MKCOL request by mapping the decoded request URL onto a RootFile under the root
 * directory and creating it as a directory. A path with a ".." segment is refused with 403 before
 * any file access. A non-empty body must parse as XML or the reply is 415, but its content is
 * otherwise ignored. The status then depends on the target and its parent: 201 when the target is
 * missing and the parent exists, 409 when the parent is missing, and 405 otherwise. Every outcome
 * except 403 is written to the service history.
 */
package de.fentelix.android.webdrive.root.methods;

import android.net.Uri;

import de.fentelix.android.webdrive.WebDriveService;
import de.fentelix.android.webdrive.root.RootFile;

import java.io.File;
import java.io.StringReader;
import java.util.Date;

import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import sunlabs.brazil.server.Request;

// RFC 2518 - HTTP Extensions for Distributed Authoring -- WEBDAV
public class MkColMethod {
    /**
     * Processes an MKCOL request (RFC 2518)
     * 
     * @param request
     * @param root
     * @return true if the request was handled
     */
    public boolean handle(Request request, String root) {

        // Drops one trailing slash so that root + href does not double the separator at the join,
        // e.g. "/data/" becomes "/data".
        root = root.replaceAll("/$", "");

        boolean result = false;

        try {

            // Init
            int code = 201;
            String href = Uri.decode(request.url);
            // The check runs on the decoded path, so an encoded "%2E%2E" is caught as well;
            // "a/../b" split on '/' yields a ".." segment and is refused.
            if (hasParentSegment(href)) {
                request.sendError(403, "Forbidden");
                return true;
            }
            RootFile res = new RootFile(root + href);

            // Get POST data and build XML
            boolean extendedOutput = false;
            // Only the length of the body matters for the choice below; an empty body skips XML
            // parsing entirely.
            String postData = Util.getPostData(request);
            if (postData.length() > 0)
                extendedOutput = true;
            // XML Data is not more than a comment for the resource to created
            if (extendedOutput) {
                try {
                    SAXBuilder builder = Util.newSAXBuilder();
                    // The parsed document is discarded; parsing only proves that the body is
                    // well-formed XML.
                    builder.build(new StringReader(postData));
                } catch (JDOMException e) {
                    // Reject request bodies that are not valid XML
                    request.sendError(415, "Invalid post data");
                    WebDriveService.addToHistory(request.method.toUpperCase(),
                                                 new Date(), new File(root + href),
                                                 false, 415, "Invalid post data");
                    return true;
                }
            }

            // If exists or parrent does not exists: error
            if (!res.exists() && res.getParentFile().exists()) {

                // Create resource
                res.mkdir();
                // Create response
                request.sendResponse("Collection created", "text/plain", code);
                WebDriveService.addToHistory(request.method.toUpperCase(),
                                             new Date(), new File(root + href), true,
                                             code, "OK");

            } else if (!res.getParentFile().exists()) {
                // Reached only when the parent is missing; the target's own existence is not
                // consulted here.
                request.sendError(409, "Missing intermidiate collection");
                WebDriveService.addToHistory(request.method.toUpperCase(),
                                             new Date(), new File(root + href), false,
                                             409, "Missing intermidiate collection");
            } else {
                // The target already exists while its parent is present, so nothing is created.
                request.sendError(405, "Collection could not be created");
                WebDriveService.addToHistory(request.method.toUpperCase(),
                                             new Date(), new File(root + href), false,
                                             405, "Could not be created");
            }

            // Set only after a response was sent; an exception anywhere above is swallowed and
            // leaves handle returning false.
            result = true;

        } catch (Exception e) {

        }

        return result;
    }

    private static boolean hasParentSegment(String path) {
        for (String segment : path.split("/")) {
            if (segment.equals(".."))
                return true;
        }
        return false;
    }
}
