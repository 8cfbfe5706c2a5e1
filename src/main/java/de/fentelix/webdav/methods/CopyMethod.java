/*
 * Copies a file or a directory tree under root to the path taken from the Destination header. It
 * replies in plain text, or with a multistatus XML document when the request has a body. Before
 * any file is touched, both paths are checked, after canonicalization, to lie within root, and a
 * copy into the source's own subtree is refused. The Overwrite header and whether the destination
 * exists decide the status: 201, 204 or 412. The instance fields hold one request's parsed
 * namespace and output document, so an instance serves a single request.
 */
package de.fentelix.webdav.methods;

import android.net.Uri;

import de.fentelix.android.webdrive.WebDriveService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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

public class CopyMethod {

    /**
     * These fields are set only when the body is non-empty, and the response element is touched
     * only on those extended-output paths.
     */
    private Namespace ns = null;
    private Document xml = null;
    private Element response = null;
    private Document xmlOut = null;

    public boolean handle(Request request, String root) {
        // One trailing slash is removed so that root plus an href that starts with "/" does not
        // double it; "/sdcard/" with "/a.txt" gives "/sdcard/a.txt".
        root = root.replaceAll("/$","");
        boolean handled = false;
        try {
            int code = HttpURLConnection.HTTP_CREATED;
            String href = Uri.decode(request.url);
            String destination = Uri.decode(request.headers.get("Destination")).replaceAll("^http.{0,1}://.*?(/.*)$", "$1");
            String postData = Util.getPostData(request);
            boolean extendedOutput;
            // Any non-empty body switches on XML output, whatever it contains.
            if (postData.length() > 0)
                extendedOutput = true;
            else
                extendedOutput = false;
            if (extendedOutput) {
                // external entities are never resolved
                SAXBuilder builder = Util.newSAXBuilder();
                xml = builder.build(new StringReader(postData));
                Element xmlRoot = xml.getRootElement();
                ns = xmlRoot.getNamespace();
                // When the root element has no prefix, the first namespace returned by
                // Util.getAllNamespacesfromXml is used instead, if there is one.
                if (ns.getPrefix().equals("")) {
                    List<Namespace> namespaces = Util.getAllNamespacesfromXml(postData);
                    if (namespaces.size() > 0)
                        ns = namespaces.get(0);
                }
            }
            File source = new File(root + href);
            File dest = new File(root + destination);
            // Canonical paths resolve "..", so a request such as "/../x" is refused here.
            if (!isWithinRoot(root, source) || !isWithinRoot(root, dest)) {
                request.sendError(HttpURLConnection.HTTP_FORBIDDEN, "Access denied");
                return true;
            }
            // A directory copied into itself would copy its own copy without end.
            if (dest.getCanonicalPath().startsWith(source.getCanonicalPath() + File.separator)) {
                request.sendError(HttpURLConnection.HTTP_FORBIDDEN, "Resource could not be copied");
                return true;
            }

            boolean overwrite = true;
            String headerOverwrite = request.headers.get("Overwrite");
            // Only "F" or "f" disables overwriting; a missing header or any other value keeps it
            // on.
            if(headerOverwrite != null && headerOverwrite.toUpperCase().equals("F"))
                overwrite = false;


            // Existing destination with overwrite gives 204, existing destination without
            // overwrite gives 412, and a new destination keeps 201. An existing destination is not
            // removed first: files are rewritten in place and directories are merged.
            if (dest.exists() && overwrite)
                code = HttpURLConnection.HTTP_NO_CONTENT;
            else
                if(dest.exists())
                    code = HttpURLConnection.HTTP_PRECON_FAILED;

            if (extendedOutput) {
                this.xmlOut = new Document(new Element("multistatus", ns), xml.getDocType());
                response = new Element("response", ns);
                this.xmlOut.getRootElement().addContent(response);
            }

            // A missing parent yields 409 no matter whether the source exists.
            if(!dest.getParentFile().exists()) {
                code = HttpURLConnection.HTTP_CONFLICT;
                request.sendError(code, "Non existing destination");
                WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), dest, false, code, "Non existing destination");
            } else if(source.exists() && code != HttpURLConnection.HTTP_PRECON_FAILED) {
                // The inner status reads 200 while the HTTP status sent is the 201 or 204 held in
                // code. The href is the raw Destination header, not the decoded path.
                if(source.isDirectory() && extendedOutput) {
                    copyDirectory(source, dest);
                    response.addContent(
                            new Element("href", ns).setText(
                                    request.headers.get("Destination")));
                    response.addContent(new Element("status", ns).setText("HTTP/1.1 200 OK"));
                    Util.writeToStream(request, this.xmlOut, code);
                    WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), dest, true, HttpURLConnection.HTTP_OK, "OK");
                } else {
                    // Without a body, a directory is copied recursively as well, and the reply is
                    // plain text.
                    if (!source.isDirectory())
                        copyFile(source, dest);
                    else
                        copyDirectory(source, dest);
                    request.sendResponse("Resource copied", "text/plain", code);
                    WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), dest, true, code, "Resource copied");
                }
            } else if(source.isDirectory() && extendedOutput && dest.getParentFile().exists()) {
                response.addContent(
                        new Element("href", ns).setText(
                                request.headers.get("Destination")));
                response.addContent(new Element("status", ns).setText("HTTP/1.1 412 Precondition Failed"));
                Util.writeToStream(request, this.xmlOut, code);
                WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), dest, false, HttpURLConnection.HTTP_PRECON_FAILED, "Precondition Failed");
            } else {
                // A missing source is not found, whatever the destination
                request.sendError(source.exists() ? code : HttpURLConnection.HTTP_NOT_FOUND, "Resource could not be copied");
            }
            // Every path that does not throw counts as handled.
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
     * An empty root, which is what "/" becomes after stripping, is treated as "/". The appended
     * separator keeps "/sdcard2" from passing as inside "/sdcard", while the root itself counts as
     * inside.
     */
    private static boolean isWithinRoot(String root, File file) throws IOException {
        String base = new File(root.length() == 0 ? "/" : root).getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    /**
     * The file is copied in 1 KB chunks. The input stream is opened before the try but is still
     * closed in the finally block, even if opening the output fails.
     */
    public static void copyFile(File in, File out) throws Exception {
        FileInputStream fis  = new FileInputStream(in);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(out);
            byte[] buf = new byte[1024];
            int i = 0;
            while ((i = fis.read(buf)) != -1) {
                fos.write(buf, 0, i);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (fis != null) fis.close();
            if (fos != null) fos.close();
        }
    }

    /**
     * This recurses depth first, creating each missing target directory with mkdir, whose result
     * is not checked. A non-directory source is copied as a single file.
     */
    public void copyDirectory(File sourceLocation , File targetLocation)
            throws Exception {

        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdir();
            }

            // Each child is copied under the same name into the matching target directory.
            String[] children = sourceLocation.list();
            for (int i=0; i<children.length; i++) {
                copyDirectory(new File(sourceLocation, children[i]),
                        new File(targetLocation, children[i]));
            }
        } else {
            copyFile(sourceLocation, targetLocation);
        }
    }

}
