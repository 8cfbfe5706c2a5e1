package de.fentelix.android.webdrive.root.methods;

import android.net.Uri;

import de.fentelix.android.webdrive.WebDriveService;
import de.fentelix.android.webdrive.root.RootFile;

import java.io.IOException;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.CDATA;
import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import sunlabs.brazil.server.Request;

public class PropFindMethod {

    private static String[] DEFAULT_PROPS = {"resourcetype", "displayname",
        "iscollection", "getcontentlength", "getcontenttype", "getetag",
        "getlastmodified", "creationdate"};

    private String root;
    private Request request;

    /**
     * Processes an PROPFIND request (RFC 2518)
     * 
     * @param request
     * @param root
     * @return false if an exception occurred
     */
    public boolean handle(Request request, String root) {

        this.request = request;
        this.root = root.replaceAll("/$", "");

        boolean result = false;

        try {

            // Init
            int code = 207;
            String href = Uri.decode(request.url);
            if (hasParentSegment(href)) {
                request.sendError(403, "Forbidden");
                return true;
            }
            int depth = 0;
            // "infinity" lists the whole tree
            if (request.headers.get("depth") != null)
                depth = request.headers.get("depth").equalsIgnoreCase("infinity") ? Integer.MAX_VALUE : Integer.parseInt(request.headers.get("depth"));
            List<String> requestedProps = new ArrayList<String>();
            Namespace ns;
            DocType doctype = null;

            // Get POST data and build XML
            String postData = Util.getPostData(request);
            int postLen = 0;
            if (request.headers.get("Content-Length") != null)
                postLen = Integer.parseInt(request.headers.get("Content-Length"));
            // RFC 2518:
            // A client may choose not to submit a request body. An empty request
            // body
            // must be treated by the server as a request for the names and values
            // of all properties.
            if (postLen > 0) {
                // Build XML
                Document xml = Util.newSAXBuilder().build(new StringReader(postData));
                Element xmlRoot = xml.getRootElement();
                // Namespace declarations
                ns = xmlRoot.getNamespace();
                doctype = xml.getDocType();

                List<Element> props;
                try {
                    props = xmlRoot.getChild("prop", ns).getChildren();
                    for (Element element : props) {
                        requestedProps.add(element.getName());
                    }
                } catch (Exception e) {
                    for (String prop : DEFAULT_PROPS)
                        requestedProps.add(prop);
                }

            } else {
                ns = Namespace.getNamespace("D", "DAV:");
                for (String prop : DEFAULT_PROPS)
                    requestedProps.add(prop);
            }

            // Fix namespace for IE webfolders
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

            // Manage XML
            Element xmlRoot = null;
            Document xmlOut = new Document(new Element("multistatus", ns), doctype);
            xmlRoot = xmlOut.getRootElement();

            // Avoid '//' in req.url
            String startDir = root + href;
            startDir = startDir.replaceAll("//", "/");
            RootFile res = new RootFile(startDir);

            // Folder?
            if (res.isDirectory()) {
                // Walk filesystem
                walkFilesystem(res, requestedProps, xmlRoot, depth, 0);
            } else if (res.exists()) {
                // Just one item
                resourceToXml(res, xmlRoot, requestedProps);
            } else {
                // Not found
                request.sendError(404, "Not Found");
                WebDriveService.addToHistory(request.method.toUpperCase(), new Date(),
                                             res, false, 404, "Not Found");
                return true;
            }

            // Return results
            if (!Util.writeToStream(request, xmlOut, code)) {
                request.sendError(500, "Internal server error");
                WebDriveService.addToHistory(request.method.toUpperCase(), new Date(),
                                             res, false, 500, "Internal server error");
            } else {
                WebDriveService.addToHistory(request.method.toUpperCase(), new Date(),
                                             res, true, code, "OK");
            }

            result = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        // If there is an exception return false
        return result;
    }

    private static boolean hasParentSegment(String path) {
        for (String segment : path.split("/")) {
            if (segment.equals(".."))
                return true;
        }
        return false;
    }

    /**
     * Filesystem can be seen as a kind of 'tree'. For the simplicity reasons the
     * recursive
     * walk method is implemented as walking a 'tree'. (But you should know that is
     * not really true).
     * 
     * @param dir
     * @param props
     * @param xmlRoot
     * @param maxDepth
     * @param depth
     * @throws URISyntaxException
     * @throws IOException
     * @throws InterruptedException
     */
    private void walkFilesystem(RootFile dir, List<String> props, Element xmlRoot,
                                int maxDepth, int depth) throws URISyntaxException,
            IOException, InterruptedException {
        // Add data to xml
        resourceToXml(dir, xmlRoot, props);

        // Leave here if maxDepth is reached
        if (maxDepth == 0 || (depth + 1) > maxDepth)
            return;
        else
            depth++;

        // Read contents
        RootFile[] files = dir.listFiles();

        // If null is returned the directory could not be read
        if (files == null)
            return;

        for (RootFile file : files) {
            if (file.isDirectory()) {
                walkFilesystem(file, props, xmlRoot, maxDepth, depth);
            } else
                resourceToXml(file, xmlRoot, props);
        }
    }

    /**
     * Write data to XML tree
     * 
     * @param res
     * @param xmlRoot
     * @param props
     * @throws URISyntaxException
     * @throws IOException
     * @throws InterruptedException
     */
    private void resourceToXml(RootFile res, Element xmlRoot, List<String> props)
            throws URISyntaxException, IOException, InterruptedException {

        Namespace ns = xmlRoot.getNamespace();

        // Prepare data for XML
        Element propFound = new Element("prop", ns);
        Element propNotFound = new Element("prop", ns);
        Element element;

        boolean found;

        // Iterate trough requested WEBDAV property names
        for (String prop : props) {

            found = true;
            element = new Element(prop, ns);

            // Set required property values
            if (prop.equals("resourcetype")) {
                if (res.isDirectory()) {
                    element.addContent(new Element("collection", ns));
                }
            } else if (prop.equals("displayname")) {
                element = new Element(prop, ns).addContent(new CDATA(res.getName()));
            } else if (prop.equals("creationdate") && !res.isDirectory()) {
                element.setText(Util.getResourceCreationDate(res));
            } else if (prop.equals("getlastmodified") && !res.isDirectory()) {
                element.setText(Util.getResourceModificationDate(res));
            } else if (prop.equals("getcontentlength") && !res.isDirectory()) {
                element.setText(Long.toString(res.length()));
            } else if (prop.equals("getcontenttype") && !res.isDirectory()) {
                element.setText(Util.getResourceContentType(res));
            } else if (prop.equals("getetag")) {
                element.setText(Util.getResourceEtag(res));
            } else if (prop.equals("iscollection")) {
                element.setText(res.isDirectory() ? "1" : "0");
            } else {
                found = false;
            }

            if (found)
                propFound.addContent(element);
            else
                propNotFound.addContent(new Element(prop, ns));
        }

        // Build response XML
        // Init
        Element response = new Element("response", ns);

        // href
        String href = Util.getHref(request, res, root);
        response.addContent(new Element("href", ns).setText(href));

        // Add found properties
        Element propstatFound = new Element("propstat", ns);
        propstatFound.addContent(propFound);
        propstatFound.addContent(new Element("status", ns).setText("HTTP/1.1 200 OK"));
        response.addContent(propstatFound);

        // Add not found properties
        if (propNotFound.getChildren().size() > 0) {
            Element propstatNotFound = new Element("propstat", ns);
            propstatNotFound.addContent(propNotFound);
            propstatNotFound.addContent(new Element("status", ns)
                                            .setText("HTTP/1.1 404 Not Found"));
            response.addContent(propstatNotFound);
        }

        // Add response to xmlRoot
        xmlRoot.addContent(response);
    }

}
