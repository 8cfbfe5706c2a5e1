/*
 * Answers a WebDAV OPTIONS request with headers only. DAV lists compliance levels 1 through
 * WebDavHandler.DAV_COMPLIANCE_LEVEL, Allow lists either the full or the read-only method set, and
 * MS-Author-Via announces DAV. All headers are added before sendResponse, which sends the fixed
 * body "OK" with status 200.
 */
package de.fentelix.android.webdrive.root.methods;

import de.fentelix.android.webdrive.WebDriveService;
import de.fentelix.android.webdrive.root.RootFile;
import de.fentelix.webdav.handler.WebDavHandler;

import java.io.IOException;
import java.util.Date;

import sunlabs.brazil.server.Request;

public class OptionsMethod {
    private static String message = "OK";

    /**
     * Handles HTTP OPTIONS Method (RFC 2518)
     * 
     * @param request
     * @param readOnly
     * @return false if the response could not be sent
     */
    public static boolean handle(Request request, boolean readOnly) {

        String dav = "";
        String allow = "";
        int code = 200;

        // A level of 2 yields "1,2"; a level below 1 leaves the header empty.
        for (int i = 1; i <= WebDavHandler.DAV_COMPLIANCE_LEVEL; i++) {
            dav += i;
            if (i < WebDavHandler.DAV_COMPLIANCE_LEVEL)
                dav += ",";
        }
        String[] availableMethods;
        if (!readOnly) {
            availableMethods = WebDavHandler.AVAILABLE_METHODS;
        } else {
            availableMethods = WebDavHandler.AVAILABLE_METHODS_READONLY;
        }

        // Entries are joined with ", " and no separator follows the last one.
        for (int i = 0; i < availableMethods.length; i++) {
            allow += availableMethods[i];
            if (i < availableMethods.length - 1)
                allow += ", ";
        }

        request.addHeader("DAV", dav);
        request.addHeader("Allow", allow);
        request.addHeader("MS-Author-Via", "DAV");

        boolean result = true;
        try {
            request.sendResponse(message, "text/html; charset=utf-8", code);
            // The history entry carries an empty path because the request URL is not read here.
            WebDriveService.addToHistory(request.method.toUpperCase(), new Date(),
                                         new RootFile(""), true, code, "OK");
        } catch (IOException e) {
            e.printStackTrace();
            // Only a failed send returns false, and no history entry is written in that case.
            result = false;
        }
        return result;
    }

}
