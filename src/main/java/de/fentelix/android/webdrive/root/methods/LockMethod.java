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

import sunlabs.brazil.server.Request;

/**
 * This class implements a WebDAV handler for a lock request.
 */
public class LockMethod {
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
    this.root = root = root.replaceAll("/$","");
    int code = HttpURLConnection.HTTP_OK;
    boolean handled = false;
    try {
      String href = Uri.decode(request.url);
      String postData = Util.getPostData(request);
      
      if (postData == null) return false;
      
      org.jdom.Document xmlOut = buildXml(postData, new RootFile(root + href));
      Util.writeToStream(request, xmlOut, code);
      WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), new File(href), true, code, "OK");
      handled = true;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return handled;
  }
  
  private org.jdom.Document buildXml(String postData, RootFile res) throws org.jdom.JDOMException,  IOException {
    // parse the payload xml
    org.jdom.Document xml = Util.newSAXBuilder().build(new StringReader(postData));
    org.jdom.Element xmlRoot = xml.getRootElement();
    org.jdom.Namespace ns = xmlRoot.getNamespace();
    org.jdom.DocType doctype = xml.getDocType();
        
    if (ns.getPrefix().equals("")) {
      try {
        List<org.jdom.Namespace> namespaces = Util.getAllNamespacesfromXml(postData);
        if(namespaces.size() > 0) ns = namespaces.get(0);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
        
    org.jdom.Document xmlOut = new org.jdom.Document(new org.jdom.Element("prop", ns), doctype);
    org.jdom.Element lockscope = (org.jdom.Element)xmlRoot.getChild("lockscope", ns).clone();
    org.jdom.Element locktype = (org.jdom.Element)xmlRoot.getChild("locktype", ns).clone();
    // owner is optional
    org.jdom.Element owner = xmlRoot.getChild("owner", ns) == null ? null : (org.jdom.Element)xmlRoot.getChild("owner", ns).clone();

    org.jdom.Element lockdiscovery = new org.jdom.Element("lockdiscovery", ns);
    org.jdom.Element activelock = new org.jdom.Element("activelock", ns);
    activelock.addContent(locktype);
    activelock.addContent(lockscope);
    activelock.addContent(new org.jdom.Element("depth", ns).setText(DEPTH));
    if (owner != null) activelock.addContent(owner);
    activelock.addContent(new org.jdom.Element("timeout", ns).setText(TIMEOUT));
    activelock.addContent((new org.jdom.Element("locktoken", ns)).addContent(new org.jdom.Element("href", ns).setText("opaquelocktoken:" + Util.getUUID(res))));
    lockdiscovery.addContent(activelock);
    xmlOut.getRootElement().addContent(lockdiscovery);
    
    return xmlOut;
  }
  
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
