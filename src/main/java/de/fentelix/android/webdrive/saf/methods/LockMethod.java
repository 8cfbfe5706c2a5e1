/*
 * Answers a LOCK request by echoing the requested lock back as a lockdiscovery document, keeping
 * no lock state of its own. handle reads the body, buildXml parses it and assembles
 * prop/lockdiscovery/activelock, and Util.writeToStream sends the result with status 200. Any
 * exception, such as a body that is not XML or one that lacks lockscope or locktype, is printed
 * and makes handle return false.
 */
package de.fentelix.android.webdrive.saf.methods;

import android.net.Uri;
import android.support.v4.provider.SafFile;

import de.fentelix.android.webdrive.WebDriveService;
import de.fentelix.android.webdrive.saf.SafUtil;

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

import sunlabs.brazil.server.Request;

/**
 * Lock implementation
 */
@SuppressWarnings({"unchecked"})
public class LockMethod {
    // Reported in every response regardless of the request: 604800 seconds is seven days, and the
    // depth is always Infinity.
    private static String TIMEOUT = "Second-604800";
    private static String DEPTH = "Infinity";

    public boolean handle(Request request, String root) {

        root = root.replaceAll("/$","");

        boolean handled = false;

        try {
            int code = HttpURLConnection.HTTP_OK;

            String href = Uri.decode(request.url);
            SafFile res = SafUtil.getSafFileFromPath(href);

            String postData = Util.getPostData(request);

            // A null body returns false without sending a response; an empty body reaches the XML
            // parser and fails there.
            if (postData == null) {
                handled = false;
            } else {
                Document xmlOut = buildXml(postData, res);

                Util.writeToStream(request,xmlOut,code);

                WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, true, code, "OK");

                handled = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return handled;
    }

    /**
     * Build the XML doc for delivery to the client
     *
     * @param postData
     * @param res
     *
     * @return Document
     *
     * @throws JDOMException
     * @throws IOException
     */
    private Document buildXml(String postData, SafFile res) throws JDOMException, IOException {

        Document xml = Util.newSAXBuilder().build(new StringReader(postData));
        Element xmlRoot = xml.getRootElement();

        Namespace ns = xmlRoot.getNamespace();
        DocType doctype = xml.getDocType();

        // If no namespace, try to find namespace from all elements
        if (ns.getPrefix().equals("")) {
            try {
                List<Namespace> namespaces = Util.getAllNamespacesfromXml(postData);
                if (namespaces.size() > 0) {
                    ns = namespaces.get(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Document xmlOut = new Document(new Element("prop", ns),doctype);

        // Build up XML
        Element lockscope = (Element) xmlRoot.getChild("lockscope",ns).clone();
        Element locktype = (Element) xmlRoot.getChild("locktype",ns).clone();
        // owner is optional
        Element owner = xmlRoot.getChild("owner",ns) == null ? null : (Element) xmlRoot.getChild("owner",ns).clone();

        Element lockdiscovery = new Element("lockdiscovery", ns);
        Element activelock = new Element("activelock", ns);
        // Clones are added because, in JDOM, elements still attached to the request document
        // cannot join another parent.
        activelock.addContent(locktype);
        activelock.addContent(lockscope);
        activelock.addContent(new Element("depth", ns).setText(DEPTH));
        if (owner != null) activelock.addContent(owner);
        activelock.addContent(new Element("timeout", ns).setText(TIMEOUT));
        // The token comes from Util.getUUID for the resource, prefixed with the opaquelocktoken
        // scheme.
        activelock.addContent(new Element("locktoken",ns)
                .addContent(new Element("href",ns)
                        .setText("opaquelocktoken:"+ Util.getUUID((res)))));

        lockdiscovery.addContent(activelock);
        xmlOut.getRootElement().addContent(lockdiscovery);

        return xmlOut;
    }
}
