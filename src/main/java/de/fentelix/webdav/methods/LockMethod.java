/*
 * Answers LOCK by echoing the requested lock scope, lock type and optional owner back inside a
 * lockdiscovery document, adding a fixed depth and timeout and a lock token built from
 * Util.getUUID for the target file. No lock state is kept; each reply is built only from the
 * request body. Any failure, including a body that cannot be parsed or lacks a required element,
 * makes handle return false without sending a reply.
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

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

import sunlabs.brazil.server.Request;

public class LockMethod {
    /**
     * This is the WebDAV "Second-n" timeout form; 604800 seconds are seven days.
     */
    private static String TIMEOUT = "Second-604800";
    private static String DEPTH = "Infinity";

    private String root;

    public boolean handle(Request request, String root) {
        // The field and the local variable both receive the root without its trailing slash.
        this.root = root = root.replaceAll("/$","");
        boolean handled;
        int code = HttpURLConnection.HTTP_OK;
        try {
            String href = Uri.decode(request.url);
            String postData = Util.getPostData(request);
            // A null body returns false. An empty body reaches the parser, which throws, so the
            // result is also false.
            if(postData == null) {
                return false;
            }
            Document xmlOut = buildXml(postData, new File(root + href));
            Util.writeToStream(request, xmlOut, code);
            // The history entry uses the bare href, not the path joined with root.
            WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), new File(href), true, code, "OK");
            handled = true;
        } catch (Exception e) {
            handled = false;
            e.printStackTrace();
        }
        return handled;
    }

    private Document buildXml(String postData, File res) throws JDOMException, IOException {
        // external entities are never resolved
        SAXBuilder builder = Util.newSAXBuilder();
        Document xml = builder.build(new StringReader(postData));
        Element xmlRoot = xml.getRootElement();
        Namespace ns = xmlRoot.getNamespace();
        DocType doctype = xml.getDocType();

        // When the root element has no prefix, the first namespace found in the raw body is used;
        // failures in that lookup are only printed.
        if(ns.getPrefix().equals("")) {
            try {
                List<Namespace> namespaces = Util.getAllNamespacesfromXml(postData);
                if (namespaces.size() > 0)
                    ns = namespaces.get(0);
            } catch (Exception e) { e.printStackTrace(); }
        }

        // The reply's root element is "prop", in the request's namespace and with the request's
        // doctype.
        Document xmlOut = new Document(new Element("prop", ns), doctype);
        // lockscope and locktype must be present in this namespace; a missing one throws here.
        // owner is optional.
        Element lockscope = (Element) xmlRoot.getChild("lockscope", ns).clone();
        Element locktype = (Element) xmlRoot.getChild("locktype", ns).clone();
        Element owner = xmlRoot.getChild("owner", ns) == null ? null : (Element) xmlRoot.getChild("owner", ns).clone();

        Element lockdiscovery = new Element("lockdiscovery", ns);
        Element activelock = new Element("activelock", ns);

        // The elements are added in this order: locktype, lockscope, depth, owner if present,
        // timeout, then locktoken.
        activelock.addContent(locktype);
        activelock.addContent(lockscope);
        activelock.addContent(new Element("depth", ns).setText(DEPTH));
        if (owner != null) activelock.addContent(owner);
        activelock.addContent(new Element("timeout", ns).setText(TIMEOUT));
        // The token is "opaquelocktoken:" followed by the value Util.getUUID returns for the
        // target file.
        activelock.addContent(new Element("locktoken", ns).addContent(new Element("href", ns).setText("opaquelocktoken:" + Util.getUUID(res))));
        lockdiscovery.addContent(activelock);
        xmlOut.getRootElement().addContent(lockdiscovery);

        return xmlOut;
    }

    /**
     * This builds a reply from a sample lockinfo body for a fixed path and discards the result;
     * only exceptions are printed.
     */
    public static void main(String[] args) {
        LockMethod lm = new LockMethod();
        File res = new File("/tmp/bla.txt");

        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:lockinfo xmlns:D='DAV:'><D:lockscope><D:exclusive/></D:lockscope><D:locktype><D:write/></D:locktype><D:owner><D:href>http://owner.example/contact.html</D:href></D:owner></D:lockinfo>";
        try {
            lm.buildXml(xml, res);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
