/*
 * Shared helpers for the WebDAV method handlers: date strings, hrefs and content types for files,
 * weak ETags, response writing and namespace extraction from request XML. The date formats are
 * shared static SimpleDateFormat instances, so the methods that use them are synchronized. XML
 * responses go out with a Content-Length to HTTP/1.0 clients and chunked otherwise. Both XML
 * parsers here use NO_EXTERNAL_ENTITIES.
 */
package de.fentelix.webdav.methods;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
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
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import sunlabs.brazil.server.Request;

public class Util {

	/**
	 * Maps lowercase file extensions to MIME types; read by getResourceContentType.
	 */
	private static ResourceBundle mimetypes = ResourceBundle.getBundle("de.fentelix.webdav.mimetypes");

	public static SimpleDateFormat modificationDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
	public static SimpleDateFormat creationDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

	public static SimpleDateFormat win32DateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);

	static {

		// Both formats share one GMT calendar, which the literal 'Z' in creationDateFormat relies
		// on.
		Calendar cal = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
		creationDateFormat.setCalendar(cal);
		modificationDateFormat.setCalendar(cal);

	}

	/** Resolves every external entity and DTD to nothing, so a request body reads no file or URL. */
	public static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
	};

	/** A parser for request bodies that never resolves external entities. */
	public static SAXBuilder newSAXBuilder() {
		SAXBuilder builder = new SAXBuilder();
		builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
		return builder;
	}

	/**
	 * Decodes with the platform default charset; a request without a body gives an empty string.
	 */
	public static String getPostData(Request request) throws IOException {
		
		// Brazil has read a body with a Content-Length into postData before the handlers run
		return request.postData != null ? new String(request.postData) : "";
	}

	public static String getHref(Request request, File res, String path) throws UnsupportedEncodingException, URISyntaxException {

		// Normalises Windows separators, cuts the served root off the front, percent-encodes all
		// but the listed characters, adds a slash for directories and collapses doubled slashes
		// before the server URL is prepended, so the scheme's // is untouched. For root /sdcard
		// and directory /sdcard/My Docs this yields serverUrl + /My%20Docs/.
		String href = res.getAbsolutePath().replaceAll("\\\\", "/");
		href = Uri.encode(href.replaceAll("^"+ path, ""), "/$-_.+!*'(),");
		href = (href + (res.isDirectory() ? "/" : "")).replaceAll("//", "/");
		href = request.serverUrl() + href;

		// toASCIIString escapes any remaining non-ASCII characters.
		URI uri = new URI(href);

		return uri.toASCIIString();
	}

	public static synchronized String getResourceCreationDate(File res) {	
		// Formats the epoch, 1970-01-01T00:00:00Z, whatever file is passed.
		return creationDateFormat.format(new Date(0));
	}

	public static synchronized String getResourceModificationDate(File res) {
		return modificationDateFormat.format(new Date(res.lastModified()));
	}
	
	public static String getResourceContentType(File res) {

		String type = null;

		// Strips everything up to the last dot, so Photo.JPG gives jpg; a name without a dot is
		// used whole as the key. A missing key throws and falls through to text/plain.
		String ext = res.getName().replaceAll("^.*\\.", "");

		try {
			type =  mimetypes.getString(ext.toLowerCase());
		} catch (Exception e) {
		}

		if (type == null) {
			type = "text/plain";
		}

		return type;
	}
	
	public static String getResourceEtag(File res) {
		// Weak ETag from the modification time in milliseconds, such as W/"12345", so it changes
		// whenever the file's timestamp does.
		return "W/\"" + res.lastModified() + "\"";
	}
	
	public static void setResourceWin32CreationTime(File res, String w32Date) {
	}

	public static void setResourceWin32LastAccessTime(File res, String w32Date) {
	}

	public static synchronized void setResourceWin32LastModifiedTime(File res, String w32Date) {
		// set last modification time
		if (res != null && res.exists() && !res.isDirectory()) {			
			try {
				
				SimpleDateFormat dateFormat = win32DateFormat;
				Date date = dateFormat.parse(w32Date);
				
				res.setLastModified(date.getTime());

			} catch (Exception e) {		
				e.printStackTrace();
			}

		}
	}

	public static boolean writeToStream(Request request, String content, int code) throws IOException {
		
		OutputStreamWriter osw = new OutputStreamWriter(request.out, "UTF-8");

		// length in encoded bytes, not characters
		int length = content.getBytes("UTF-8").length;
		request.addHeader("Content-Length", "" + length);
		// Headers are sent before writing, so a false return after a second OutOfMemoryError
		// leaves the client with headers but no body.
		request.sendHeaders(code, "text/xml; charset=utf-8", length);

		try {
			osw.write(content); 
		} catch (OutOfMemoryError e) {	
			
			try {
				// Clean memory ...
				System.gc();
				System.runFinalization();
				System.gc();
				osw.write(content); 
			} catch (OutOfMemoryError e2) {
				return false;
			}
			
		}

		// Flushes without closing, leaving request.out open for the server.
		osw.flush();
		
		return true;
	}
	
	public static boolean writeToStream(Request request, Document doc, int code) throws IOException {
		
		boolean ret = true; 
		
		// Versions below 11 cannot take a chunked body, so the document is built as one string and
		// sent with its length.
		if (request.version < 11) {
			
			ret = writeToStream(request, prepareXmlOutput(doc), code);
			
		} else {
			// chunked
			OutputStreamWriter osw = new OutputStreamWriter(new ChunkedOutputStream(request.out), "UTF-8");

			request.addHeader("Transfer-Encoding", "chunked");
			request.sendHeaders(code, "text/xml; charset=utf-8", -1);

			try {
				XMLOutputter xmlout = new XMLOutputter();
				org.jdom.output.Format format = org.jdom.output.Format.getPrettyFormat();
				
				format.setEncoding("UTF-8");			
				xmlout.setFormat(format);
				xmlout.output(doc, osw);
				
				// Closing the writer ends the chunked body.
				osw.close();
				ret = true;
			} catch (Exception e) {
				// The headers are already sent, so the error text goes raw into the response
				// stream.
				byte msg[] = e.getMessage().getBytes();
				request.out.write(msg);
				ret = false;
			}
			
		}
		
		return ret;
		
	}
	
	public static String prepareXmlOutput(Document doc)  {
		
		XMLOutputter xmlout = new XMLOutputter();
		org.jdom.output.Format format = org.jdom.output.Format.getPrettyFormat();
		
		format.setEncoding("UTF-8");			
		xmlout.setFormat(format);

        String xml = xmlout.outputString(doc);
        return xml;	
	}
	
	public static String getUUID(File res) {
		// Name-based MD5 (version 3) UUID, so the same absolute path always gives the same id.
		return UUID.nameUUIDFromBytes(res.getAbsolutePath().getBytes()).toString();
	}
	

	public static List <Namespace> getAllNamespacesfromXml(String xml) throws ParserConfigurationException, SAXException, IOException {  
       
		DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
	    fact.setNamespaceAware(true);
	    // do not resolve external entities where the parser supports it
	    try {
	    	fact.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	fact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    } catch (ParserConfigurationException e) {
	    }
	    fact.setExpandEntityReferences(false);
	    DocumentBuilder builder = fact.newDocumentBuilder();
	    builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
	    // The string is encoded with the platform default charset before parsing.
	    ByteArrayInputStream bis = new ByteArrayInputStream(xml.getBytes());  
	    org.w3c.dom.Document doc = builder.parse(bis);
		
		Element node = doc.getDocumentElement();
		ArrayList<Namespace> list = new ArrayList<Namespace>();
		
		// Collects prefixed namespaces from the root's descendants only; the root element's own
		// prefix is not added.
		getAllNS(node, list);
		removeDuplicateFromArrayList(list);
		
    	return list;    	
	}
	
	/**
	 * Walks child nodes depth-first; attributes are not child nodes, so a prefix used only on
	 * attributes is not collected.
	 */
	private static void getAllNS(Node element, List<Namespace> list) {
				
		NodeList nl = element.getChildNodes();
		
		for (int i = 0; i < nl.getLength(); i++) {			
			if (nl.item(i).getPrefix() != null) {
				list.add(Namespace.getNamespace(nl.item(i).getPrefix(), nl.item(i).getNamespaceURI()));
			}
			getAllNS(nl.item(i), list);
		}
		
	}
	/**
	 * Keeps the first occurrence of each element by equals and hashCode and rewrites the list in
	 * place, preserving order.
	 */
	private static void removeDuplicateFromArrayList(ArrayList arlList)
	{
		Set set = new HashSet();
		List newList = new ArrayList();
		
		for (Iterator iter = arlList.iterator(); iter.hasNext();)
		{
			Object element = iter.next();
			if (set.add(element))
				newList.add(element);
		}		
		
		arlList.clear();
		arlList.addAll(newList);
	}	

}
