/*
 * Copies a file or directory tree from the request path to the path in the Destination header, and
 * chooses a status from whether the destination existed, may be overwritten, or lacks a parent.
 * handle resolves both paths to SafFile objects, decides the status code, and then calls copyFile
 * or copyDirectory. copyDirectory recurses through the children and hands each non-directory to
 * copyFile. When the request has a body, the XML fields hold the parsed input and a multistatus
 * document that is written back for directory copies. Most outcomes are also recorded with
 * WebDriveService.addToHistory.
 */
package de.fentelix.android.webdrive.saf.methods;

import android.net.Uri;
import android.support.v4.provider.SafFile;

import de.fentelix.android.webdrive.WebDriveService;
import de.fentelix.android.webdrive.saf.SafUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import sunlabs.brazil.server.Request;

/**
 * Implements COPY functionality
 */
public class CopyMethod {
    /**
     * Per-request parse state; WebDavHandler creates a new CopyMethod for each request, so these
     * fields are not shared between requests.
     */
    private Namespace ns;
    private Document xml;
    private Element response;
    private Document xmlOut;

    public CopyMethod() {
        ns = null;
        xml = null;
        response = null;
        xmlOut = null;
    }

    public boolean handle(Request request, String root) {
        boolean handled = false;

        try {

            int code = HttpURLConnection.HTTP_CREATED;

            String href = Uri.decode(request.url);
            String destination = Uri.decode(request.headers.get("Destination")).replaceAll("^http.{0,1}://.*?(/.*)$", "$1");

            String postData = Util.getPostData(request);
            // Any non-empty body switches on the XML multistatus reply; the body must then parse
            // as XML, or the catch block answers 500.
            boolean extendedOutput = (postData.length() > 0);

            if (extendedOutput) {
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
            }

            SafFile source = SafUtil.getSafFileFromPath(href);
            SafFile dest = SafUtil.getSafFileFromPath(destination);
            // A directory copied into itself would copy its own copy without end
            if (dest.getPath().startsWith(source.getPath().replaceAll("/$", "") + "/")) {
                // Trimming the trailing slash and then adding "/" keeps siblings apart: source
                // "/a" or "/a/" blocks "/a/b", but "/ab" passes.
                request.sendError(HttpURLConnection.HTTP_FORBIDDEN, "Resource could not be copied");
                return true;
            }

            String headerOverwrite = request.headers.get("Overwrite");
            // Only "F" or "f" disables overwriting; a missing header or any other value, such as
            // "T", allows it.
            boolean overwrite = (headerOverwrite == null || !headerOverwrite.toUpperCase().equals("F")); // true is default

            // If destination exists and overwrite, return no content
            if (dest.exists() && overwrite) {
                // From here code holds 201 for a new destination, 204 for an existing one that may
                // be replaced, or 412 when replacement is refused; the later branches send this
                // value.
                code = HttpURLConnection.HTTP_NO_CONTENT;
            } else if (dest.exists()) { // If destination exists and no overwrite, return pre condition failed
                code = HttpURLConnection.HTTP_PRECON_FAILED; // 412
            }

            if (extendedOutput) {
                // The multistatus root and its single response element are built before any copy,
                // so both the success branch and the 412 branch below can fill them.
                xmlOut = new Document(new Element("multistatus", ns), xml.getDocType());

                response = new Element("response", ns);
                xmlOut.getRootElement().addContent(response);
            }

            // If destination path does not exists
            if (!dest.getParentFile().exists()) {
                // A missing parent wins over every other status, even 412, because nothing can be
                // created there.
                code = HttpURLConnection.HTTP_CONFLICT;
                request.sendError(code, "Non existing destination");
                WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), dest, false, code, "Non existing destination");
                handled = true;
            } else {
                // Source exists and copying is not blocked by an existing destination
                if (source.exists() && code != HttpURLConnection.HTTP_PRECON_FAILED) {
                    // If source is a directory and XML output is requested
                    if (source.isDirectory() && extendedOutput) {
                        // In this branch the body reports 200, while the HTTP status stays code,
                        // which is 201 or 204.
                        copyDirectory(source, dest);

                        response.addContent(new Element("href", ns).setText(request.headers.get("Destination")));
                        response.addContent(new Element("status", ns).setText("HTTP/1.1 " + HttpURLConnection.HTTP_OK + " OK"));

                        Util.writeToStream(request, xmlOut, code);
                        WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), dest, true, HttpURLConnection.HTTP_OK, "OK");
                    } else {
                        if (!source.isDirectory()) {
                            copyFile(source, dest);
                        } else {
                            copyDirectory(source, dest);
                        }
                        request.sendResponse("Resource copied", "text/plain", code);
                        WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), dest, true, code, "Resource copied");
                    }
                } else {
                    // Reached when the source is missing or code is 412; a directory source with a
                    // body gets a multistatus carrying 412.
                    if (source.isDirectory() && extendedOutput && dest.getParentFile().exists()) {
                        response.addContent(new Element("href", ns).setText(request.headers.get("Destination")));
                        response.addContent(new Element("status", ns).setText("HTTP/1.1 " + HttpURLConnection.HTTP_PRECON_FAILED + " Precondition Failed"));

                        Util.writeToStream(request, xmlOut, code);
                        WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), dest, false, HttpURLConnection.HTTP_PRECON_FAILED, "Precondition Failed");
                    } else {
                        // A missing source is not found, whatever the destination
                        request.sendError(source.exists() ? code : HttpURLConnection.HTTP_NOT_FOUND, "Resource could not be copied");
                    }
                }

                handled = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            request.sendError(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
            // The history entry resolves the request path again, because source may not have been
            // resolved when the exception was thrown.
            WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), SafUtil.getSafFileFromPath(Uri.decode(request.url)), false, HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
            handled = true;
        }

        return handled;
    }

    /**
     * Streams in into out in 1 KB chunks. When out does not exist, it is created by name in its
     * parent; an existing out is opened for writing directly. Both streams are closed in finally,
     * even when reading or writing throws.
     */
    public void copyFile(SafFile in, SafFile out) throws Exception {

        SafFile outfile = out;
        InputStream fis = in.getInputStream();
        OutputStream fos = null;
        try {
            if (!out.exists()) {
                SafFile parent = out.getParentFile();
                outfile = parent.createFile(out.getName());
            }
            fos = outfile.getOutputStream();
            byte[] buf = new byte[1024];
            int i = 0;
            while ((i = fis.read(buf)) != -1) {
                fos.write(buf, 0, i);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (fis != null) {
                fis.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Recreates the tree rooted at sourceLocation under targetLocation. A missing target directory
     * is first created in its parent. Each child then gets a new entry in the target via
     * createFile, using the child's type and name, and the recursion fills that entry, ending in
     * copyFile for non-directories.
     */
    public void copyDirectory(SafFile sourceLocation, SafFile targetLocation) throws Exception {

        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.getParentFile().createDirectory(targetLocation.getName());
            }
            SafFile[] children = sourceLocation.listFiles();

            for (int i = 0; i < children.length; i++) {
                copyDirectory(children[i], targetLocation.createFile(children[i].getType(), children[i].getName()));
            }
        } else {
            copyFile(sourceLocation, targetLocation);
        }
    }

}
