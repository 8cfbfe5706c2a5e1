/*
 * Answers a LOCK request by parsing the XML body and returning prop/lockdiscovery/activelock. The
 * reply echoes the request's locktype, lockscope and optional owner. It adds a fixed depth, a
 * fixed timeout and a token built from Util.getUUID of the resource. No lock is recorded: handle
 * writes the document with status 200 and logs a history entry. Any exception is only printed, and
 * handle then returns false without sending a reply.
 */
package de.fentelix.android.webdrive.root.methods;

import android.net.Uri;

import de.fentelix.android.webdrive.WebDriveService;
import de.fentelix.android.webdrive.root.RootFile;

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

import sunlabs.brazil.server.Request;

/**
 * This class implements a WebDAV handler for a lock request.
 */
public class LockMethod {
  /**
   * 604800 seconds is seven days (7 × 86400).
   */
  private static String TIMEOUT = "Second-604800";
  private static String DEPTH = "Infinity";
  private String root;
  
  /**
   * Handles a lock request.
   * @param request Brazil Request object
   * @param root Path of document root directory as String
   * @return boolean <code>true</code> when the request has been catched and handled, otherwise <code>false</code>
   */  
  public boolean handle(Request request, String root) {
    // Dropping a trailing slash keeps the join single: "/sdcard/" plus "/a.txt" gives
    // "/sdcard/a.txt".
    this.root = root = root.replaceAll("/$","");
    int code = HttpURLConnection.HTTP_OK;
    boolean handled = false;
    try {
      String href = Uri.decode(request.url);
      String postData = Util.getPostData(request);
      
      // An empty body is not null; it fails in the XML parser and ends in the catch below.
      if (postData == null) return false;
      
      Document xmlOut = buildXml(postData, new RootFile(root + href));
      Util.writeToStream(request, xmlOut, code);
      // The history entry uses the request path as given, not the root-joined path.
      WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), new File(href), true, code, "OK");
      handled = true;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return handled;
  }
  
  private Document buildXml(String postData, RootFile res) throws JDOMException,  IOException {
    // parse the payload xml
    Document xml = Util.newSAXBuilder().build(new StringReader(postData));
    Element xmlRoot = xml.getRootElement();
    Namespace ns = xmlRoot.getNamespace();
    DocType doctype = xml.getDocType();
        
    // When the root element has no prefix, the first namespace found in the raw body replaces it.
    // If that lookup fails, the root's namespace is kept.
    if (ns.getPrefix().equals("")) {
      try {
        List<Namespace> namespaces = Util.getAllNamespacesfromXml(postData);
        if(namespaces.size() > 0) ns = namespaces.get(0);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
        
    // Uses the request's namespace and doctype, so a request in "D:" gets "D:" elements back.
    Document xmlOut = new Document(new Element("prop", ns), doctype);
    // lockscope and locktype are required: if either is missing, getChild returns null, clone
    // throws, and handle returns false.
    Element lockscope = (Element)xmlRoot.getChild("lockscope", ns).clone();
    Element locktype = (Element)xmlRoot.getChild("locktype", ns).clone();
    // owner is optional
    Element owner = xmlRoot.getChild("owner", ns) == null ? null : (Element)xmlRoot.getChild("owner", ns).clone();

    Element lockdiscovery = new Element("lockdiscovery", ns);
    Element activelock = new Element("activelock", ns);
    // Children are added in this order: locktype, lockscope, depth, owner when present, timeout,
    // locktoken.
    activelock.addContent(locktype);
    activelock.addContent(lockscope);
    activelock.addContent(new Element("depth", ns).setText(DEPTH));
    if (owner != null) activelock.addContent(owner);
    activelock.addContent(new Element("timeout", ns).setText(TIMEOUT));
    activelock.addContent(new Element("locktoken", ns).addContent(new Element("href", ns).setText("opaquelocktoken:" + Util.getUUID(res))));
    lockdiscovery.addContent(activelock);
    xmlOut.getRootElement().addContent(lockdiscovery);
    
    return xmlOut;
  }
  
  /**
   * Builds the reply for a sample exclusive write lockinfo and discards it; only a thrown
   * exception shows any output.
   */
  public static void main (String[] args) {
    LockMethod lm = new LockMethod();
    RootFile res = new RootFile("/tmp/bla.txt");
    String xml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:lockinfo xmlns:D='DAV:'><D:lockscope><D:exclusive/></D:lockscope><D:locktype><D:write/></D:locktype><D:owner><D:href>http://owner.example/~user/contact.html</D:href></D:owner></D:lockinfo>";
    try {
      lm.buildXml(xml, res);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
