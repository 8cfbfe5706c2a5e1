/*
 * Shared helpers for handlers that serve a RootFile tree: date formats, hrefs, content types,
 * etags, UUIDs, Win32 timestamps, XML response writing and namespace collection. The
 * SimpleDateFormat instances are static and shared, so the methods that format or parse with them
 * are synchronized. The creation and modification formats are fixed to GMT in the static block;
 * the Win32 format keeps the default zone and relies on the zone in the parsed text. XML goes out
 * either as one string with Content-Length or as a chunked stream, chosen by HTTP version.
 */
package de.fentelix.android.webdrive.root.methods;

import android.net.Uri;

import de.fentelix.android.webdrive.root.RootFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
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
import java.util.ResourceBundle;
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
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import sunlabs.brazil.server.Request;

public class Util {
    /**
     * Maps lowercase file extensions to MIME types; getBundle throws at class load if the bundle
     * cannot be found.
     */
    private static ResourceBundle mimetypes = ResourceBundle.getBundle("de.fentelix.webdav.mimetypes");
    /**
     * Produces dates like "Thu, 01 Jan 1970 00:00:00 GMT" once the static block sets its calendar
     * to GMT.
     */
    public static SimpleDateFormat modificationDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
    /**
     * The "Z" is a literal, so the output is only correct because the calendar is set to GMT
     * below.
     */
    public static SimpleDateFormat creationDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    /**
     * Used only for parsing; "d" also accepts single-digit days.
     */
    public static SimpleDateFormat win32DateFormat = new SimpleDateFormat( "EEE, d MMM yyyy HH:mm:ss z", Locale.US );

    static {
        // A zero offset makes both output formats print GMT times regardless of the device's zone.
        Calendar cal = Calendar.getInstance(new SimpleTimeZone(0,"GMT"));
        creationDateFormat.setCalendar(cal);
        modificationDateFormat.setCalendar(cal);
    }

    /** A parser for request bodies that never resolves external entities. */
    public static SAXBuilder newSAXBuilder() {
        return de.fentelix.webdav.methods.Util.newSAXBuilder();
    }

    /**
     * Returns "" when there is no body; bytes are decoded with the platform default charset.
     */
    public static String getPostData( Request request ) throws IOException {
        // Brazil has read a body with a Content-Length into postData before the handlers run
        return request.postData != null ? new String(request.postData) : "";
    }

    /**
     * Example: path "/sdcard/My File.txt" with root "/sdcard" becomes "/My%20File.txt", then gets
     * the server URL prefixed. Backslashes become "/" first, root is used as a regular expression
     * anchored at the start, a directory gets "/" appended, and any "//" is collapsed to "/".
     */
    public static String getHref( Request request, RootFile res, String root ) throws URISyntaxException, IOException, InterruptedException {
        String href = res.getAbsolutePath().replaceAll("\\\\","/");
        href = Uri.encode(href.replaceAll("^"+root,""),"/$-_.+!*'(),");
        href = ( (href+(res.isDirectory()?"/":"")) ).replaceAll("//","/");
        href = request.serverUrl() + href;
        return new URI(href).toASCIIString();
    }

    public static synchronized String getResourceCreationDate(RootFile res) {
        return creationDateFormat.format(new Date(0));
    }

    /**
     * Synchronized because the formatter is shared across requests.
     */
    public static synchronized String getResourceModificationDate(RootFile res) throws IOException, InterruptedException {
        return modificationDateFormat.format(res.getModificationTime());
    }

    /**
     * The extension is the text after the last dot, e.g. "Photo.JPG" gives "jpg"; a name with no
     * dot is used whole as the key. A missing key throws, which is caught, so the type falls back
     * to "text/plain".
     */
    public static String getResourceContentType(RootFile res){
        String type = null;
        String ext = res.getName().replaceAll("^.*\\.","");
        try {
            type = mimetypes.getString(ext.toLowerCase());
        } catch( Exception e ) { }
        if(type==null)
            type = "text/plain";
        return type;
    }

    /**
     * A weak tag built from String.hashCode of the absolute path, so it depends on the path alone.
     */
    public static String getResourceEtag(RootFile res) throws IOException, InterruptedException {
        return "W/\""+res.getAbsolutePath().hashCode()+"\"";
    }

    public static void setResourceWin32CreationTime(RootFile res, String w32Date) {

    }

    /**
     * Only existing regular files are changed; unparsable dates are printed and ignored.
     */
    public static synchronized void setResourceWin32LastAccessTime(RootFile res, String w32Date) throws IOException, InterruptedException {
        if(res!=null && res.exists() && !res.isDirectory()) {
            try {
                Date date = win32DateFormat.parse(w32Date);
                res.setAccessTime(date);
            } catch( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same rules as the access-time setter: existing regular files only, and parse errors are
     * printed and skipped.
     */
    public static synchronized void setResourceWin32LastModifiedTime(RootFile res,String w32Date) throws IOException, InterruptedException {
        if(res!=null && res.exists() && !res.isDirectory()) {
            try {
                Date date = win32DateFormat.parse(w32Date);
                res.setModificationTime(date);
            } catch( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Headers are sent before the body is written, so the false return after a second
     * OutOfMemoryError cannot change the status already sent. The retry runs garbage collection
     * and finalization once before writing again.
     */
    public static boolean writeToStream(Request request, String content, int code) throws IOException {
        OutputStreamWriter osw = new OutputStreamWriter(request.out, "UTF-8");

        // Content-Length counts the encoded UTF-8 bytes, not the characters
        int length = content.getBytes("UTF-8").length;
        // Content-Length counts UTF-8 bytes, e.g. "é" is 1 character but 2 bytes.
        request.addHeader("Content-Length", ""+length);
        request.sendHeaders(code,"text/xml; charset=utf-8",length);

        try {
            osw.write(content);
        } catch (OutOfMemoryError e) {
            try {
                System.gc();
                System.runFinalization();
                System.gc();
                osw.write(content);
            } catch (OutOfMemoryError e2) {
                return false;
            }
        }

        osw.flush();

        return true;
    }

    public static boolean writeToStream(Request request, Document doc, int code) throws IOException {
        boolean result;
        // HTTP/1.0 clients get the whole document as one string with Content-Length; HTTP/1.1
        // clients get it streamed with chunked encoding and length -1.
        if(request.version<11) {
            result = Util.writeToStream(request, Util.prepareXmlOutput(doc), code);
        }else{
            OutputStreamWriter osw = new OutputStreamWriter(new ChunkedOutputStream(request.out), "UTF-8");

            request.addHeader("Transfer-Encoding", "chunked");
            request.sendHeaders(code,"text/xml; charset=utf-8",-1);

            try {
                XMLOutputter xmlout = new XMLOutputter();
                Format format = Format.getPrettyFormat();
                format.setEncoding("UTF-8");
                xmlout.setFormat(format);
                xmlout.output(doc,osw);
                // Closing the writer makes the ChunkedOutputStream write its final zero-size
                // chunk, which ends the response body.
                osw.close();
                result = true;
            } catch (Exception e) {
                request.out.write(e.getMessage().getBytes());
                result = false;
            }
        }
        return result;
    }

    /**
     * Renders the whole document in memory as pretty-printed UTF-8.
     */
    public static String prepareXmlOutput(Document doc){
        XMLOutputter xmlout = new XMLOutputter();

        Format format  = Format.getPrettyFormat();
        format.setEncoding("UTF-8");
        xmlout.setFormat(format);

        String xml = xmlout.outputString(doc);

        return xml;
    }

    /**
     * A name-based UUID from the path bytes, so the same path always yields the same UUID.
     */
    public static String getUUID(RootFile res) {
        return UUID.nameUUIDFromBytes(res.getAbsolutePath().getBytes()).toString();
    }

    public static List<Namespace> getAllNamespacesfromXml(String xml) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
        fact.setNamespaceAware(true);

        DocumentBuilder builder = fact.newDocumentBuilder();
        // The resolver from the shared WebDAV Util keeps the parser from loading external
        // entities.
        builder.setEntityResolver(de.fentelix.webdav.methods.Util.NO_EXTERNAL_ENTITIES);

        ByteArrayInputStream bis = new ByteArrayInputStream(xml.getBytes());

        org.w3c.dom.Document doc = builder.parse(bis);

        Element node = doc.getDocumentElement();
        ArrayList<Namespace> list = new ArrayList<Namespace>();
        // Only descendants of the root element are examined, not the root itself.
        getAllNS(node, list);
        removeDuplicateFromArrayList(list);
        return list;
    }

    /**
     * Recurses depth-first through child nodes; nodes without a prefix, such as text, add nothing.
     */
    private static void getAllNS(Node element, List<Namespace> list){
        NodeList nl = element.getChildNodes();
        for (int i=0;i<nl.getLength();i++){
            if(nl.item(i).getPrefix()!=null) {
                list.add(Namespace.getNamespace(nl.item(i).getPrefix(),
                        nl.item(i).getNamespaceURI()));
            }
            getAllNS(nl.item(i),list);
        }
    }

    /**
     * Removes duplicates in place using equals and hashCode, keeping the first occurrence and the
     * original order.
     */
    private static void removeDuplicateFromArrayList(ArrayList arlList){
        Set set = new HashSet();
        List newList = new ArrayList();
        for (Iterator iter = arlList.iterator(); iter.hasNext();) {
            Object element = iter.next();
            if (set.add(element))
                newList.add(element);
        }
        arlList.clear();
        arlList.addAll(newList);
    }
}
