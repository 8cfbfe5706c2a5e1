/*
 * Handles a WebDAV MOVE request within one root directory. The source comes from the decoded
 * request URL and the target from the Destination header, which has any scheme and host prefix
 * stripped so that both resolve under the same root. Paths with a ".." segment get 403. The
 * Overwrite header and the target's state choose the status, and a missing target parent ends with
 * 409. A directory moved onto an existing directory is merged by recursive copy followed by
 * deletion of the source, while other moves use a rename. With a request body the reply is a
 * multistatus XML document held in the instance fields; otherwise it is plain text, and any
 * exception becomes a 500 reply.
 */
package de.fentelix.android.webdrive.root.methods;

import android.net.Uri;

import de.fentelix.android.webdrive.WebDriveService;
import de.fentelix.android.webdrive.root.RootFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Date;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import sunlabs.brazil.server.Request;

public class MoveMethod {

    // XML Elements to store out put data
    private Namespace ns = null;
    /**
     * Per-request state set in handle: the parsed body, whose doctype is reused for the reply.
     */
    private Document xml = null;
    /**
     * The single response element of xmlOut, later filled with the href and status of the move.
     */
    private Element response = null;
    private Document xmlOut = null;

    /**
     * Processes a MOVE request (RFC 2518)
     * <ul>
     * <li>Moves a resource to the new URL specified in the "Destiniation" header
     * <ul>
     * <li>In case of overwriting a collection the complete contents of both
     * collections gets merged</li>
     * <li>In case of overwriting a file, the old file is deleted completely</li>
     * <li>Destiniation must be on the same machine/server</li>
     * <li>Cross server moves are not supported</li>
     * </ul>
     * </li>
     * </ul>
     * 
     * @param request
     * @param root
     * @return true if the request was handled
     */
    public boolean handle(Request request, String root) {

        // Drops one trailing slash so root + href and root + destination join with a single
        // separator.
        root = root.replaceAll("/$", "");

        boolean result = false;

        try {

            // Init
            int code = 201;
            String href = Uri.decode(request.url);
            String destination = Uri.decode(request.headers.get("Destination"));
            // Destination can be a complete URL including protocol and host or just
            // an url relativ to the root. We have to clean it up. But the prefix
            // including protocol and host gets ignored for cross host move operations
            destination = destination.replaceAll("^http.{0,1}://.*?(/.*)$", "$1");
            // Both paths are checked after decoding and, for the destination, after the prefix was
            // stripped.
            if (hasParentSegment(href) || hasParentSegment(destination)) {
                request.sendError(403, "Forbidden");
                return true;
            }

            // Get POST data and build XML
            boolean extendedOutput = false;
            String postData = Util.getPostData(request);
            if (postData.length() > 0)
                extendedOutput = true;
            if (extendedOutput) {
                // Only the namespace and doctype of the body are used later; its content does not
                // steer the move.
                xml = Util.newSAXBuilder().build(new StringReader(postData));
                Element xmlRoot = xml.getRootElement();
                ns = xmlRoot.getNamespace();
                // An empty prefix means the root uses a default namespace. The first namespace
                // that Util extracts from the raw text replaces it, and a failure there keeps the
                // root's own namespace.
                if (ns.getPrefix().equals("")) {
                    // Try to retrieve namespace from xml manulally
                    try {
                        List<Namespace> nss = Util.getAllNamespacesfromXml(postData);
                        if (nss.size() > 0)
                            ns = nss.get(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            RootFile source = new RootFile(root + href);
            RootFile dest = new RootFile(root + destination);

            // Check 'Overwrite' header (if not set assume 'T')
            boolean overwrite = true;
            // Only "F" in any case disables overwriting; a missing header or any other value keeps
            // the default of true.
            String headerOverwrite = request.headers.get("Overwrite");
            if (headerOverwrite != null)
                if (headerOverwrite.toUpperCase().equals("F"))
                    overwrite = false;

            // Check status
            if (dest.exists() && overwrite) {
                // The target exists and may be replaced, so the reply is 204 instead of 201.
                code = 204;
            } else if (dest.exists()) {
                // The target exists but Overwrite is F; status 412 stops the move below.
                code = 412;
            }
            // Checked before any file is touched; the history entry here names the destination,
            // not the source.
            if (!dest.getParentFile().exists()) {
                code = 409;
                request.sendError(code, "Non existing collection");
                WebDriveService.addToHistory(request.method.toUpperCase(),
                                             new Date(), dest, false, code,
                                             "Non existing collection");
                return true;
            }
            // Build Output XML
            if (extendedOutput) {
                // The multistatus root reuses the request's namespace and doctype, so the reply's
                // prefixes match those the client sent.
                xmlOut = new Document(new Element("multistatus", ns),
                                      xml.getDocType());
                response = new Element("response", ns);
                xmlOut.getRootElement().addContent(response);
            }

            // Move
            if (source.exists() && code != 412) {
                // Folder?
                if (source.isDirectory() && extendedOutput) {
                    // Merging applies only when the target is also a directory. copyDirectory
                    // writes every source entry into it, replacing same-named files and keeping
                    // target entries that are absent from the source, and then the source tree is
                    // deleted.
                    if (source.isDirectory() && dest.isDirectory()) {
                        copyDirectory(source, dest);
                        deleteDirectory(source);
                    } else {
                        source.renameTo(dest);
                    }
                    // Status
                    response.addContent(new Element("href", ns)
                                            .setText(request.headers.get("Destination")));
                    response.addContent(new Element("status", ns)
                                            .setText("HTTP/1.1 200 OK"));
                    // Return results
                    Util.writeToStream(request, xmlOut, code);
                    WebDriveService.addToHistory(request.method.toUpperCase(),
                                                 new Date(), new File(root + href), true,
                                                 200, "Resource moved to " + root
                                                     + destination,
                                                 new File(root + destination));

                } else {
                    // Folder overwrite?
                    if (source.isDirectory() && dest.isDirectory()) {
                        // Same merge-or-rename choice as above, used for plain files and for
                        // requests without a body; the reply is plain text carrying 201 or 204.
                        copyDirectory(source, dest);
                        deleteDirectory(source);
                    } else {
                        source.renameTo(dest);
                    }
                    request.sendResponse("Resource moved", "text/plain", code);
                    WebDriveService.addToHistory(request.method.toUpperCase(),
                                                 new Date(), new File(root + href), true,
                                                 code, "Resource moved to " + root
                                                     + destination,
                                                 new File(root + destination));
                }
            } else {
                // isDirectory is false for a missing source, so this XML branch only serves an
                // existing directory blocked by Overwrite F.
                if (source.isDirectory() && extendedOutput) {
                    // Status
                    response.addContent(new Element("href", ns)
                                            .setText(request.headers.get("Destination")));
                    response.addContent(new Element("status", ns)
                                            .setText("HTTP/1.1 412 Precondition Failed"));
                    // Return error response
                    Util.writeToStream(request, xmlOut, code);
                    WebDriveService.addToHistory(request.method.toUpperCase(),
                                                 new Date(), new File(root + href), false,
                                                 412, "Precondigion Failed");
                } else {
                    // a missing source is not found, whatever the destination
                    request.sendError(source.exists() ? code : 404, "Resource could not moved");
                }

            }

            result = true;

        } catch (Exception e) {
            // Any failure, such as a body that is not XML, ends in a 500 reply and still counts as
            // handled.
            e.printStackTrace();
            request.sendError(500, e.getMessage());
            WebDriveService.addToHistory(request.method.toUpperCase(), new Date(),
                                         new File(root + Uri.decode(request.url)), false, 500, e.getMessage());
            result = true;
        }
        return result;
    }

    /**
     * Splits on '/' and matches only a segment exactly equal to "..": "/../x" counts, but "a..b"
     * and "..." do not.
     */
    private static boolean hasParentSegment(String path) {
        for (String segment : path.split("/")) {
            if (segment.equals(".."))
                return true;
        }
        return false;
    }

    /**
     * Copies bytes in chunks of 1024 from in's stream to out's, closing both in the finally block
     * even when a read or write fails, and rethrows the exception unchanged.
     */
    public static void copyFile(RootFile in, RootFile out) throws Exception {
        InputStream fis = in.getInputStream();
        OutputStream fos = null;
        try {
            fos = out.getOutputStream();
            byte[] buf = new byte[1024];
            int i = 0;
            while ((i = fis.read(buf)) != -1) {
                fos.write(buf, 0, i);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (fis != null)
                fis.close();
            if (fos != null)
                fos.close();
        }
    }

    /**
     * Recurses over the source tree, creating each missing target directory and copying files
     * through copyFile. Each child's target is the target's absolute path plus '/' plus the
     * child's name, and a null listing is treated as an empty directory.
     */
    public void copyDirectory(RootFile sourceLocation, RootFile targetLocation)
            throws Exception {

        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdir();
            }

            RootFile[] children = sourceLocation.listFiles();
            for (int i = 0; children != null && i < children.length; i++) {
                copyDirectory(children[i], new RootFile(targetLocation.getAbsolutePath()
                    + "/" + children[i].getName()));
            }
        } else {

            copyFile(sourceLocation, targetLocation);
        }
    }

    /**
     * Deletes the children depth-first before the directory itself, since a directory must be
     * emptied before it can be deleted. The returned value reflects only the final delete of path.
     */
    private boolean deleteDirectory(RootFile path) throws IOException,
            InterruptedException {
        if (path.exists()) {
            RootFile[] files = path.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return path.delete();
    }

}
