package de.fentelix.android.webdrive.root.methods;

import android.net.Uri;

import de.fentelix.android.webdrive.WebDriveService;
import de.fentelix.android.webdrive.root.RootFile;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import sunlabs.brazil.server.Request;

/**
 * This class implements a WebDAV handler for a delete request.
 */
public class DeleteMethod {
  private Namespace ns = null;
  private Document xml = null;
  private Element response = null;
  private Document xmlOut = null;

  /**
   * Handles a delete request.
   * @param request Brazil Request object
   * @param root Path of document root directory as String
   * @return boolean <code>true</code> when the request has been catched and handled, otherwise <code>false</code>
   */
  public boolean handle(Request request, String root) {
    root = root.replaceAll("/$","");
    int code;
    boolean handled = false;
    try {
      code = HttpURLConnection.HTTP_NO_CONTENT;
      String href = Uri.decode(request.url);
      RootFile res = new RootFile(root + href);
      String postData = Util.getPostData(request);
      boolean extendedOutput = false;

      if (postData.length() > 0) {
        extendedOutput = true;
      }
      
      if (res.isDirectory() && extendedOutput) {
        // parse the payload xml
        xml = Util.newSAXBuilder().build(new StringReader(postData));
        Element xmlRoot = xml.getRootElement();
        ns = xmlRoot.getNamespace();
        
        if (ns.getPrefix().equals("")) {
          List<Namespace> namespaces = Util.getAllNamespacesfromXml(postData);
          if(namespaces.size()>0) this.ns = namespaces.get(0);
        }

        this.xmlOut = new Document(new Element("multistatus", this.ns), xml.getDocType());
        this.response = new Element("response", this.ns);
        this.xmlOut.getRootElement().addContent(this.response);
      }
      
      // check for existence of source file/folder
      if (res.exists()) { 
        if (res.isDirectory() && extendedOutput && deleteDirectory(res)) {
          this.response.addContent(new Element("href", this.ns).setText(request.serverUrl() + href));
          this.response.addContent(new Element("status", this.ns).setText("HTTP/1.1 200 OK"));
          
          Util.writeToStream(request, this.xmlOut, code);
          WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, true, HttpURLConnection.HTTP_OK, "OK");
        }
        else {
          // delete resource when it can be deleted; a directory with a body comes here only
          // when it could not be deleted
          if (res.isDirectory() ? extendedOutput || !deleteDirectory(res) : !res.delete()) {
            // otherwise send error
            request.sendError(HttpURLConnection.HTTP_NOT_FOUND, "Resource could not be deleted");
            WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, false, HttpURLConnection.HTTP_NOT_FOUND, "Resource could not be deleted");
            handled = true;
            return handled;
          }
          request.sendResponse("Resource has been deleted","text/plain", code);
          WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, true, code, "Resource has been deleted");
        }
      }
      else {
        // when source file does not exist
        if (res.isDirectory() && extendedOutput){
          this.response.addContent(new Element("href", this.ns).setText(request.serverUrl() + href));
          this.response.addContent(new Element("status", this.ns).setText("HTTP/1.1 412 Precondition Failed"));
          Util.writeToStream(request, this.xmlOut, HttpURLConnection.HTTP_PRECON_FAILED);
          WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, false, HttpURLConnection.HTTP_PRECON_FAILED, "Precondition Failed");
        }
        else {
          request.sendError(HttpURLConnection.HTTP_NOT_FOUND, "Resource could not be deleted");
          WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, false, HttpURLConnection.HTTP_NOT_FOUND, "Resource could not be deleted");
        }
      }
      handled = true;
    }
    catch (Exception e) {
      e.printStackTrace();
      request.sendError(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
      WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), new RootFile(root + Uri.decode(request.url)), false, HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
      handled = true;
    }
    return handled;
  }
  
  /**
   * Helper method for deleting directories
   * @param path Directory to be deleted
   * @return boolean <code>true</code> on success, otherwise <code>false</code>
   * @throws IOException IOException
   * @throws InterruptedException InterruptedException
   */
  private boolean deleteDirectory(RootFile path) throws IOException, InterruptedException {
    if (path.exists()) {
      RootFile[] files = path.listFiles();
      for (int i = 0; files != null && i < files.length; i++) {
        if (files[i].isDirectory()) deleteDirectory(files[i]);
        else files[i].delete();
      }
    }
    return path.delete();
  }
}
