/*
 * Deletes the file or directory at the request path under root. It replies in plain text, or with
 * a multistatus XML document when the target is a directory and the request has a body. The path
 * is checked against root, after canonicalization, before the body is read. A successful delete
 * answers 204; a resource that is missing or cannot be removed answers 404. The instance fields
 * hold one request's parsed namespace and output document.
 */
package de.fentelix.webdav.methods;

import android.net.Uri;

import de.fentelix.android.webdrive.WebDriveService;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

import sunlabs.brazil.server.Request;

public class DeleteMethod {

    private Namespace ns = null;
    private Document xml = null;
    private Element response = null;
    private Document xmlOut = null;

    public boolean handle(Request request, String root) {
        root = root.replaceAll("/$","");
        boolean handled = false;
        try {
            // 204 is the status for success, in both the plain reply and the XML reply.
            int code = HttpURLConnection.HTTP_NO_CONTENT;
            String href = Uri.decode(request.url);
            File res = new File(root+href);
            if (!isWithinRoot(root, res)) {
                request.sendError(HttpURLConnection.HTTP_FORBIDDEN, "Access denied");
                return true;
            }
            String postData = Util.getPostData(request);
            boolean extendedOutput;
            if (postData.length() > 0)
                extendedOutput = true;
            else
                extendedOutput = false;

            // A body sent with a file delete is read but never parsed; only a directory target
            // turns it into XML.
            if (res.isDirectory() && extendedOutput) {
                // external entities are never resolved
                SAXBuilder builder = Util.newSAXBuilder();
                xml = builder.build(new StringReader(postData));
                Element xmlRoot = xml.getRootElement();
                ns = xmlRoot.getNamespace();
                if (ns.getPrefix().equals("")) {
                    List<Namespace> namespaces = Util.getAllNamespacesfromXml(postData);
                    if (namespaces.size() > 0)
                        ns = namespaces.get(0);
                }
                this.xmlOut = new Document(new Element("multistatus", ns), xml.getDocType());
                response = new Element("response", ns);
                this.xmlOut.getRootElement().addContent(response);
            }

            if (res.exists()) {
                // deleteDirectory runs only when the first two tests pass; if it returns false,
                // control falls to the else branch with the directory's contents possibly already
                // removed.
                if (res.isDirectory() && extendedOutput && deleteDirectory(res)) {
                    response.addContent(
                            new Element("href", ns).setText(request.serverUrl() + href));
                    response.addContent(new Element("status", ns).setText("HTTP/1.1 200 OK"));
                    Util.writeToStream(request, this.xmlOut, code);
                    WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, true, HttpURLConnection.HTTP_OK, "OK");
                } else {
                    // A directory with a body comes here only when it could not be deleted
                    if (res.isDirectory() ? extendedOutput || !deleteDirectory(res) : !res.delete()) {
                        // A file lands here when delete() fails, and a directory lands here when
                        // its recursive delete leaves it in place; all of these are reported as
                        // 404.
                        request.sendError(HttpURLConnection.HTTP_NOT_FOUND, "Resource could not be deleted");
                        WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, false, HttpURLConnection.HTTP_NOT_FOUND, "Resource could not be deleted");
                        return true;
                    }
                    // This is reached after a successful plain delete of either a file or a
                    // directory.
                    request.sendResponse("Resource has been deleted", "text/plain", code);
                    WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, true, code, "Resource has been deleted");
                }
            } else {
                if(res.isDirectory() && extendedOutput) {
                    response.addContent(new Element("href", ns).setText(request.serverUrl() + href));
                    response.addContent(new Element("status", ns).setText("HTTP/1.1 412 Precondition Failed"));
                    Util.writeToStream(request, this.xmlOut, HttpURLConnection.HTTP_PRECON_FAILED);
                    WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, false, HttpURLConnection.HTTP_PRECON_FAILED, "Precondition Failed");
                } else {
                    // A missing resource gets 404 and nothing is deleted.
                    request.sendError(HttpURLConnection.HTTP_NOT_FOUND, "Resource could not be deleted");
                    WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, false, HttpURLConnection.HTTP_NOT_FOUND, "Resource could not be deleted");
                }
            }
            handled = true;
        } catch (Exception e) {
            e.printStackTrace();
            request.sendError(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
            WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), new File(root + Uri.decode(request.url)), false, HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
            handled = true;
        }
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

    /**
     * This deletes depth first. Files are removed directly and subdirectories recursively, and the
     * children's results are ignored. It returns only whether the given path itself was deleted,
     * which fails if any child survived, for example one that could not be removed. A path that
     * does not exist returns the result of delete(), which is false.
     */
    private boolean deleteDirectory(File path) {
        if( path.exists() ) {
            File[] files = path.listFiles();
            for(int i=0; i<files.length; i++) {
                if(files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                }
                else {
                    files[i].delete();
                }
            }
        }
        return( path.delete() );
    }

}
