/*
 * Helpers for the WebDAV method handlers when documents come through the Storage Access Framework.
 * They build hrefs, dates, ETags and UUIDs from a SafFile, write XML or text replies onto a Brazil
 * request, and collect namespaces from a request body. Dates go through two shared static formats
 * that are set to GMT and guarded by synchronized methods. A Document reply is sent with a
 * Content-Length when request.version is below 11, and chunked otherwise.
 */
package de.fentelix.android.webdrive.saf.methods;

import android.net.Uri;
import android.support.v4.provider.DocumentFile;
import android.support.v4.provider.SafFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.httpclient.ChunkedOutputStream;
import org.jdom.Document;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import sunlabs.brazil.server.Request;

/**
 * The SAF twin of the root and plain Util classes, on SafFile.
 */
public class Util {
    public static SimpleDateFormat modificationDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
    public static SimpleDateFormat creationDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

    static {
        // Both formats share one GMT calendar, so output doesn't depend on the device's time zone.
        // The creation format's 'Z' is a literal, which is only true while that zone is GMT.
        Calendar cal = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
        creationDateFormat.setCalendar(cal);
        modificationDateFormat.setCalendar(cal);
    }

    /** A parser for request bodies that never resolves external entities. */
    public static SAXBuilder newSAXBuilder() {
        return de.fentelix.webdav.methods.Util.newSAXBuilder();
    }

    public static String getPostData(Request request) throws IOException {
        // An absent body gives "" rather than null. The bytes are decoded with the platform
        // default charset.
        return request.postData != null ? new String(request.postData) : "";
    }

    /**
     * The href of a document is the server URL followed by its path inside the granted tree.
     */
    public static String getHref(Request request, SafFile res) throws URISyntaxException, UnsupportedEncodingException {
        // Characters outside the listed set are percent-encoded; for example "/My Docs/a.txt"
        // becomes "/My%20Docs/a.txt". Slashes stay, so the path keeps its structure.
        String href = Uri.encode(res.getPath(), "/$-_.+!*'(),");
        // A folder gets a trailing slash, and "//" pairs collapse to one. For the root "/", the
        // result is "//", which collapses back to "/".
        href = (href + (res.isDirectory() ? "/" : "")).replaceAll("//", "/");
        return new URI(request.serverUrl() + href).toASCIIString();
    }

    /**
     * The method is synchronized because SimpleDateFormat keeps internal state and the format is a
     * shared static. res is not read: the result is always the epoch, "1970-01-01T00:00:00Z".
     */
    public static synchronized String getResourceCreationDate(SafFile res) {
        return creationDateFormat.format(new Date(0));
    }

    public static synchronized String getResourceModificationDate(SafFile res) {
        return modificationDateFormat.format(new Date(res.lastModified()));
    }

    /**
     * This is a weak ETag built from the modification time in milliseconds, e.g.
     * W/"1500000000000". It changes only when lastModified changes.
     */
    public static String getResourceEtag(SafFile res) {
        return "W/\"" + res.lastModified() + "\"";
    }

    /**
     * The Storage Access Framework offers no way to set a document's times, so the Win32 times
     * are accepted and left as they are.
     */
    public static void setResourceWin32CreationTime(DocumentFile res, String w32Date) {
    }

    public static void setResourceWin32LastAccessTime(DocumentFile res, String w32Date) {
    }

    public static void setResourceWin32LastModifiedTime(DocumentFile res, String w32Date) {
    }

    public static boolean writeToStream(Request request, String content, int code) throws IOException {
        OutputStreamWriter osw = new OutputStreamWriter(request.out, "UTF-8");
        // The length counts UTF-8 bytes, not characters: "ä" is one character but two bytes.
        int length = content.getBytes("UTF-8").length;
        request.addHeader("Content-Length", "" + length);
        request.sendHeaders(code, "text/xml; charset=utf-8", length);
        osw.write(content);
        // The writer is flushed but not closed, so request.out stays open for Brazil.
        osw.flush();
        return true;
    }

    public static boolean writeToStream(Request request, Document doc, int code) throws IOException {
        // Below HTTP/1.1 there is no chunked encoding, so the whole XML is built as a string and
        // sent with its length.
        if (request.version < 11) {
            return writeToStream(request, prepareXmlOutput(doc), code);
        }
        OutputStreamWriter osw = new OutputStreamWriter(new ChunkedOutputStream(request.out), "UTF-8");
        request.addHeader("Transfer-Encoding", "chunked");
        // A length of -1 sends no Content-Length, since the size is unknown while the XML is
        // streamed.
        request.sendHeaders(code, "text/xml; charset=utf-8", -1);
        try {
            XMLOutputter xmlout = new XMLOutputter();
            Format format = Format.getPrettyFormat();
            format.setEncoding("UTF-8");
            xmlout.setFormat(format);
            xmlout.output(doc, osw);
            // Closing the chunked stream ends the chunked body.
            osw.close();
            return true;
        } catch (Exception e) {
            request.out.write(e.getMessage().getBytes());
            return false;
        }
    }

    public static String prepareXmlOutput(Document doc) {
        XMLOutputter xmlout = new XMLOutputter();
        Format format = Format.getPrettyFormat();
        format.setEncoding("UTF-8");
        xmlout.setFormat(format);
        return xmlout.outputString(doc);
    }

    public static String getUUID(SafFile res) {
        // This is a name-based UUID of the path bytes, so the same path always yields the same
        // UUID.
        return UUID.nameUUIDFromBytes(res.getPath().getBytes()).toString();
    }

    public static List<Namespace> getAllNamespacesfromXml(String xml) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
        fact.setNamespaceAware(true);
        DocumentBuilder builder = fact.newDocumentBuilder();
        builder.setEntityResolver(de.fentelix.webdav.methods.Util.NO_EXTERNAL_ENTITIES);
        org.w3c.dom.Document doc = builder.parse(new ByteArrayInputStream(xml.getBytes()));
        ArrayList<Namespace> list = new ArrayList<Namespace>();
        getAllNS(doc.getDocumentElement(), list);
        // Duplicates, as Namespace.equals judges them, are dropped. The first occurrence keeps its
        // place, so document order is preserved.
        Set<Namespace> seen = new HashSet<Namespace>();
        for (Iterator<Namespace> iter = list.iterator(); iter.hasNext();) {
            if (!seen.add(iter.next())) {
                iter.remove();
            }
        }
        return list;
    }

    private static void getAllNS(Node element, List<Namespace> list) {
        NodeList nl = element.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            // Only prefixed nodes count. Default-namespace elements and text nodes (null prefix)
            // are skipped, and the recursion starts below the document element, so the root's own
            // prefix is not collected.
            if (nl.item(i).getPrefix() != null) {
                list.add(Namespace.getNamespace(nl.item(i).getPrefix(), nl.item(i).getNamespaceURI()));
            }
            getAllNS(nl.item(i), list);
        }
    }
}
