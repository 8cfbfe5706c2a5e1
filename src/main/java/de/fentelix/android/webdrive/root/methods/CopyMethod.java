package de.fentelix.android.webdrive.root.methods;

import android.net.Uri;

import de.fentelix.android.webdrive.WebDriveService;
import de.fentelix.android.webdrive.root.RootFile;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import sunlabs.brazil.server.Request;

/**
 * This class implements a WebDAV handler for a copy request.
 */
public class CopyMethod {
  private Namespace ns = null;
  private Document xml = null;
  private Element response = null;
  private Document xmlOut = null;
  
  /**
   * Handles a copy request.
   * @param request Brazil Request object
   * @param root Path of document root directory as String
   * @return boolean <code>true</code> when the request has been catched and handled, otherwise <code>false</code>
   */
  public boolean handle(Request request, String root) {
    root = root.replaceAll("/$","");
    int code;
    boolean handled = false;
    try {
      code = HttpURLConnection.HTTP_CREATED;
      String href = Uri.decode(request.url);
      String destination = Uri.decode(request.headers.get("Destination")).replaceAll("^http.{0,1}://.*?(/.*)$", "$1");
      String postData = Util.getPostData(request);
      boolean extendedOutput = false;

      if (postData.length() > 0) {
        extendedOutput = true;
      }
      
      if (extendedOutput) {
        // parse the payload xml
        xml = Util.newSAXBuilder().build(new StringReader(postData));
        Element xmlRoot = xml.getRootElement();
        ns = xmlRoot.getNamespace();
      
        if(ns.getPrefix().equals("")) {
          List<Namespace> namespaces = Util.getAllNamespacesfromXml(postData);
          if(namespaces.size()>0) this.ns = namespaces.get(0);
        }
      }
      
      RootFile source = new RootFile(root + href);
      RootFile dest = new RootFile(root + destination);
      // a directory copied into itself would copy its own copy without end
      if (dest.getAbsolutePath().startsWith(source.getAbsolutePath() + "/")) {
        request.sendError(HttpURLConnection.HTTP_FORBIDDEN, "Resource could not be copied");
        return true;
      }
      String headerOverwrite = request.headers.get("Overwrite");
      boolean overwrite = true;
      
      // determine whether destination may be overwritten
      if (headerOverwrite != null && headerOverwrite.toUpperCase().equals("F") ){
        overwrite = false;
      }
      
      if (dest.exists() && overwrite) { code = HttpURLConnection.HTTP_NO_CONTENT; }
      else if (dest.exists()) { code = HttpURLConnection.HTTP_PRECON_FAILED; }
      
      if (extendedOutput) {
        // prepare the response doc
        this.xmlOut = new Document(new Element("multistatus", this.ns), xml.getDocType());
        response = new Element("response", this.ns);
        this.xmlOut.getRootElement().addContent(response);
      }
      
      // check for the existence of the destination folder/file
      if (!dest.getParentFile().exists()) {
        // when destinaton does not exist...
        code = HttpURLConnection.HTTP_CONFLICT;
        request.sendError(code, "Non existing destination");
        WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), dest, false, code, "Non existing destination");
        handled = true;
      }
      else if (!source.exists() || code == HttpURLConnection.HTTP_PRECON_FAILED ) {
        if (source.isDirectory() && extendedOutput && dest.getParentFile().exists()) {
          response.addContent(new Element("href", this.ns).setText(request.headers.get("Destination")));
          response.addContent(new Element("status", this.ns).setText("HTTP/1.1 412 Precondition Failed"));
          
          Util.writeToStream(request, this.xmlOut, code);
          WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), dest, false, HttpURLConnection.HTTP_PRECON_FAILED, "Precondition Failed");
        }
        else {
          // when source file does not exist (not found) or overwrite is false and file exists
          request.sendError(source.exists() ? code : HttpURLConnection.HTTP_NOT_FOUND, "Resource could not be copied");
        }
        handled = true;
      }
      else {
        if (source.isDirectory() && extendedOutput) {
          copyDirectory(source, dest);
          response.addContent(new Element("href", this.ns).setText(request.headers.get("Destination")));
          response.addContent(new Element("status", this.ns).setText("HTTP/1.1 200 OK"));
          Util.writeToStream(request, this.xmlOut, code);
          WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), dest, true, HttpURLConnection.HTTP_OK, "OK");
        }
        else {
          if (!source.isDirectory()) {
            copyFile(source, dest);
          }
          else {
            copyDirectory(source, dest);
          }
          request.sendResponse("Resource copied", "text/plain", code);
          WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), dest, true, code, "Resource copied");
        }
        handled = true;
      }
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
  * Helper method used for copying files/folders
  * @param in source RootFile
  * @param out target RootFile
  * @throws Exception IOException
  */
  public static void copyFile(RootFile in, RootFile out) throws Exception {
    InputStream fis = in.getInputStream();
    OutputStream fos = null;
    try {
      fos = out.getOutputStream();
      byte[] buf = new byte[1024];
      int i = 0;
      while ((i = fis.read(buf)) != -1) {
        fos.write(buf, 0, i);
      }
    }
    catch (Exception e) { throw e; }
    finally {
      if (fis != null) fis.close();
      if (fos != null) fos.close();
    }
  }
  
  /**
   * Helper method for recursive copying of directories
   * @param sourceLocation source RootFile object
   * @param targetLocation target RootFile object
   * @throws Exception Exception comes from copyFile
   */
  public void copyDirectory(RootFile sourceLocation , RootFile targetLocation) throws Exception {
   if (sourceLocation.isDirectory()) {
      if (!targetLocation.exists()) {
         targetLocation.mkdir();
      }
      RootFile[] children = sourceLocation.listFiles();
      for (int i = 0; children != null && i < children.length; i++) {
        copyDirectory(children[i], new RootFile(targetLocation.getAbsolutePath() + "/" + children[i].getName()));
      }
   }
   else {
      copyFile(sourceLocation, targetLocation);
   }
 }
}
