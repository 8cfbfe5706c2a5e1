/*
 * Deletes the file or directory at the request path and reports the outcome either as plain text
 * or, for a directory request with a body, as an XML multistatus. handle resolves the path and
 * builds the multistatus skeleton only in that directory-with-body case. It then uses
 * deleteDirectory for directories and delete for files. Each outcome, including failures and
 * exceptions, is logged through WebDriveService.addToHistory.
 */
package de.fentelix.android.webdrive.saf.methods;

import android.net.Uri;
import android.support.v4.provider.DocumentFile;
import android.support.v4.provider.SafFile;

import de.fentelix.android.webdrive.WebDriveService;
import de.fentelix.android.webdrive.saf.SafUtil;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import sunlabs.brazil.server.Request;

/**
 * DELETE Method for deleting a resource at path
 */
public class DeleteMethod {
    /**
     * Per-request state, filled only when the target is a directory and the body is not empty;
     * otherwise response stays null, and the branches that use it are not taken.
     */
    private Namespace ns;
    private Document xml;
    private Element response;
    private Document xmlOut;

    public DeleteMethod() {
        this.ns = null;
        this.xml = null;
        this.response = null;
        this.xmlOut = null;
    }

	public boolean handle(Request request, String root) {
		boolean handled = false;
		
		try {

            // 204 is sent for every successful delete; it is also the HTTP status of the
            // multistatus reply, whose body says 200.
            int code = HttpURLConnection.HTTP_NO_CONTENT;

            String href = Uri.decode(request.url);
            SafFile res = SafUtil.getSafFileFromPath(href);

            String postData = Util.getPostData(request);
            boolean extendedOutput = postData.length() > 0;

            if (res.isDirectory() && extendedOutput) {
                xml = Util.newSAXBuilder().build(new StringReader(postData));
                Element xmlRoot = xml.getRootElement();
                ns = xmlRoot.getNamespace();
                // If no namespace, try to find namespace from all elements
                if (ns.getPrefix().equals("")) {
                    List<Namespace> namespaces = Util.getAllNamespacesfromXml(postData);
                    if (namespaces.size() > 0) {
                        ns = namespaces.get(0);
                    }
                }
                xmlOut = new Document(new Element("multistatus", ns), this.xml.getDocType());

                response = new Element("response", ns);
                xmlOut.getRootElement().addContent(response);
            }

            if (res.exists()) {
                // deleteDirectory comes last in the condition, so it runs here only when a
                // multistatus reply is wanted; all other deletions happen in the else branch.
                if (res.isDirectory() && extendedOutput && deleteDirectory(res)) {
                    response.addContent(new Element("href", ns).setText(request.serverUrl() + href));
                    response.addContent(new Element("status", ns).setText("HTTP/1.1 " + HttpURLConnection.HTTP_OK + " OK"));

                    Util.writeToStream(request, xmlOut, code);
                    WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, true, HttpURLConnection.HTTP_OK, "OK");
                } else {
                    // If path is a directory; with a body it comes here only when it could not be deleted
                    if (res.isDirectory() ? extendedOutput || !deleteDirectory(res) : !res.delete()) {
                        // A failed delete answers 404, the same status as a missing resource.
                        request.sendError(HttpURLConnection.HTTP_NOT_FOUND, "Resource could not be deleted");
                        WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, false, HttpURLConnection.HTTP_NOT_FOUND, "Resource could not be deleted");
                        return true;
                    }
                    request.sendResponse("Resource has been deleted", "text/plain", code);
                    WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, true,  code, "Resource has been deleted");
                }
            } else {
                // For a missing target, the multistatus is sent with HTTP status 412 as well,
                // unlike the success case.
                if (res.isDirectory() && extendedOutput) {
                    response.addContent(new Element("href", ns).setText(request.serverUrl() + href));
                    response.addContent(new Element("status", ns).setText("HTTP/1.1 " + HttpURLConnection.HTTP_PRECON_FAILED + " Precondition Failed"));

                    Util.writeToStream(request, xmlOut, HttpURLConnection.HTTP_PRECON_FAILED);
                    WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, false, HttpURLConnection.HTTP_PRECON_FAILED, "Precondition Failed");
                } else {
                    request.sendError(HttpURLConnection.HTTP_NOT_FOUND, "Resource could not be deleted");
                    WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, false, HttpURLConnection.HTTP_NOT_FOUND, "Resource could not be deleted");
                }
            }

            handled = true;

        } catch (Exception e) {
            e.printStackTrace();
            request.sendError(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
            WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), SafUtil.getSafFileFromPath(Uri.decode(request.url)), false, HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
            handled = true;
        }
		
        return handled;
    }

    /**
     * Recursive folder deletion
     *
     * @param path
     *
     * @return boolean
     */
    private boolean deleteDirectory(DocumentFile path) {
        // Children are deleted first and their results are ignored; whether the directory counts
        // as deleted rests only on the final path.delete(). A missing path skips straight to that
        // call.
        if (path.exists()) {
            DocumentFile[] files = path.listFiles();
            for(int i=0; i<files.length; i++) {
                if(files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                }
                else {
                    files[i].delete();
                }
            }
        }

        return path.delete();
    }


}
