/*
 * Handles a WebDAV PROPPATCH request on the file named by the decoded request URL. The body is
 * parsed as XML, and buildXml walks its set and remove blocks. It applies any Win32 time
 * properties found under set to the file through Util and collects every property name. It answers
 * with one multistatus response that reports 200 for each collected name, in the request's second
 * namespace when there is one. Paths containing ".." are refused with 403, and a failure to parse
 * or build makes handle return false.
 */
package de.fentelix.android.webdrive.root.methods;

import android.net.Uri;

import de.fentelix.android.webdrive.WebDriveService;
import de.fentelix.android.webdrive.root.RootFile;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

import sunlabs.brazil.server.Request;

public class PropPatchMethod {

    private static String TIMEOUT = "Second-604800";
    private static String DEPTH = "Infinity";
    private String root;

    /**
     * Processes an PROPPATCH request (RFC 2518)
     * 
     * @param request
     * @param root
     * @return false if there is no post data or an exception occurred
     */
    public boolean handle(Request request, String root) {

        root = root.replaceAll("/$", "");

        this.root = root;

        int code = 200;
        boolean result = false;

        try {
            // Init
            String href = Uri.decode(request.url);
            // The check runs on the decoded path, so encoded ".." segments are refused as well.
            if (hasParentSegment(href)) {
                request.sendError(403, "Forbidden");
                return true;
            }

            // Get POST data and build XML
            String postData = Util.getPostData(request);
            // A null body returns false without any reply; an empty string goes on to the parser,
            // which fails on it and also yields false.
            if (postData == null)
                return false;

            // Build XML
            SAXBuilder builder = Util.newSAXBuilder();
            Document xml = builder.build(new StringReader(postData));

            // Util.getHref derives the href that the client sees in the reply from the request,
            // the file and the root.
            Document xmlOut = buildXml(xml,
                                       new RootFile(root + href),
                                       Util.getHref(request,
                                                    new RootFile(root + href),
                                                    root));
            Util.writeToStream(request, xmlOut, code);

            WebDriveService.addToHistory(request.method.toUpperCase(), new Date(),
                                         new RootFile(root + href), true, code, "OK");

            result = true;

        } catch (Exception e) {
            // If there is an exception return false
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Matches only a segment exactly equal to "..", so names like "a..b" pass.
     */
    private static boolean hasParentSegment(String path) {
        for (String segment : path.split("/")) {
            if (segment.equals(".."))
                return true;
        }
        return false;
    }

    /**
     * Builds result document
     * 
     * @param xml
     * @param file
     * @param href
     * @return
     * @throws IOException
     * @throws InterruptedException
     */
    private Document buildXml(Document xml, RootFile file, String href)
            throws IOException, InterruptedException {

        Element xmlRoot = xml.getRootElement();

        Namespace ns = xmlRoot.getNamespace();
        // without a further namespace on the root the properties take the root's own
        Namespace ans = xmlRoot.getAdditionalNamespaces().isEmpty() ? ns : (Namespace) xmlRoot.getAdditionalNamespaces().get(0);
        DocType doctype = xml.getDocType();

        // Try to retrieve namespace from xml manulally
        if (ns.getPrefix().equals("")) {
            try {
                // With a default namespace on the root, the document is serialised again; its
                // first extracted namespace becomes ns and its second becomes ans, and on failure
                // the earlier values stay.
                List<Namespace> nss = Util.getAllNamespacesfromXml(Util.prepareXmlOutput(xml));
                if (nss.size() > 0)
                    ns = nss.get(0);
                if (nss.size() > 1)
                    ans = nss.get(1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Init XML for output
        Element multistatus = new Element("multistatus", ns);
        Document xmlOut = new Document(multistatus, doctype);

        // Declaring ans on multistatus makes its prefix available to every property element added
        // below it.
        multistatus.addNamespaceDeclaration(ans);

        List<String> props = new ArrayList<String>();

        // Only direct children named set or remove in namespace ns are read; any other child of
        // the root is ignored.
        List<Element> setElements = xmlRoot.getChildren("set", ns);
        List<Element> removeElements = xmlRoot.getChildren("remove", ns);

        for (Element set : setElements) {
            // Each child of set is expected to be a prop in ns, because i counts all children but
            // indexes only the prop list; with the usual single prop child, i stays 0.
            for (int i = 0; i < set.getChildren().size(); i++) {
                List<Element> items = set.getChildren("prop", ns);
                Element item = items.get(i);
                List<Element> list = item.getChildren();
                for (Element propElement : list) {
                    props.add(propElement.getName());

                    // Each name is recorded for the reply whether or not inspectProp changes
                    // anything, so Win32FileAttributes still gets 200.
                    inspectProp(propElement, file);
                }
            }
        }
        // Removals are only listed for the reply; nothing is removed from the file.
        for (Element remove : removeElements) {
            for (int i = 0; i < remove.getChildren().size(); i++) {
                List<Element> items = remove.getChildren("prop", ns);
                Element item = items.get(i);
                List<Element> list = item.getChildren();
                for (Element element : list) {
                    props.add(element.getName());
                }
            }
        }

        // Build response XML
        Element response = new Element("response", ns);
        response.addContent(new Element("href", ns).setText(href));

        // Check properties
        for (String propStr : props) {

            // Build HTTP Status
            Element propstat = new Element("propstat", ns);
            Element prop = new Element("prop", ns);
            Element property = new Element(propStr, ans);
            prop.addContent(property);
            propstat.addContent(prop);
            propstat.addContent(new Element("status", ns).setText("HTTP/1.1 200 OK"));
            response.addContent(propstat);

        }
        // Created without a namespace, unlike its sibling elements, which use ns.
        response.addContent(new Element("responsedescription"));
        xmlOut.getRootElement().addContent(response);

        return xmlOut;
    }

    /**
     * Inspects properties in PROPPATCH request and tries to change values
     * 
     * @param element
     * @param file
     * @throws IOException
     * @throws InterruptedException
     */
    private void inspectProp(Element element, RootFile file) throws IOException,
            InterruptedException {

        // Matches on the local name only, so a Win32 time property in any namespace is applied,
        // and its text is passed to Util as given.
        String name = element.getName();

        // Only the Win32 time properties are applied to the file

        if (name.equals("Win32CreationTime")) {
            Util.setResourceWin32CreationTime(file, element.getText());
        } else if (name.equals("Win32LastAccessTime")) {
            Util.setResourceWin32LastAccessTime(file, element.getText());
        } else if (name.equals("Win32LastModifiedTime")) {
            Util.setResourceWin32LastModifiedTime(file, element.getText());
        }

    }

    /**
     * Runs buildXml on a fixed propertyupdate that holds three Win32 time properties and one
     * attribute property. The document it returns is discarded, and exceptions are only printed.
     */
    @SuppressWarnings("unused")
    public static void main(String[] args) {

        PropPatchMethod lm = new PropPatchMethod();

        RootFile file = new RootFile("/tmp/bla.txt");

        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:propertyupdate xmlns:D=\"DAV:\" xmlns:Z=\"urn:schemas-microsoft-com:\"><D:set><D:prop><Z:Win32CreationTime>Wed, 23 Feb 2011 19:39:44 GMT</Z:Win32CreationTime><Z:Win32LastAccessTime>Sun, 14 Aug 2011 16:47:21 GMT</Z:Win32LastAccessTime><Z:Win32LastModifiedTime>Wed, 23 Feb 2011 19:39:44 GMT</Z:Win32LastModifiedTime><Z:Win32FileAttributes>00000000</Z:Win32FileAttributes></D:prop></D:set></D:propertyupdate>";

        // Build XML
        try {
            Document xmlDoc = new SAXBuilder().build(new StringReader(xml));
            lm.buildXml(xmlDoc, new RootFile("C:/temp/debug.txt"), "URI");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
