/*
 * Reads the document root, read-only flag and keep-alive flag from the server properties in init,
 * so init must run before respond. respond applies keep-alive, logs the call, and refuses with 403
 * any request whose decoded URL or Destination header has a ".." segment. It then matches the
 * method name and passes the request and root to a method object. In read-only mode the six
 * writing methods match no branch, and respond returns false for them.
 */
package de.fentelix.android.webdrive.root.handler;

import de.fentelix.android.webdrive.root.methods.CopyMethod;
import de.fentelix.android.webdrive.root.methods.DeleteMethod;
import de.fentelix.android.webdrive.root.methods.GetMethod;
import de.fentelix.android.webdrive.root.methods.HeadMethod;
import de.fentelix.android.webdrive.root.methods.LockMethod;
import de.fentelix.android.webdrive.root.methods.MkColMethod;
import de.fentelix.android.webdrive.root.methods.MoveMethod;
import de.fentelix.android.webdrive.root.methods.OptionsMethod;
import de.fentelix.android.webdrive.root.methods.PropFindMethod;
import de.fentelix.android.webdrive.root.methods.PropPatchMethod;
import de.fentelix.android.webdrive.root.methods.PutMethod;
import de.fentelix.android.webdrive.root.methods.UnlockMethod;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Properties;

import android.net.Uri;

import sunlabs.brazil.server.Handler;
import sunlabs.brazil.server.Request;
import sunlabs.brazil.server.Server;

/**
 * This class implements a WebDAV handler with the Brazil WebServer for Android.
 */
public class WebDavHandler implements Handler {
  
  /**
   * The read-only set leaves out PROPPATCH, PUT, MKCOL, COPY, MOVE and DELETE, which are the same
   * methods respond guards with readOnly.
   */
  public static String[] AVAILABLE_METHODS = new String[] { "OPTIONS", "PROPFIND", "PROPPATCH", "GET", "POST", "HEAD", "PUT", "MKCOL", "COPY", "MOVE", "DELETE", "LOCK", "UNLOCK" };
  public static String[] AVAILABLE_METHODS_READONLY = new String[] { "OPTIONS", "PROPFIND", "GET", "POST", "HEAD", "LOCK", "UNLOCK" };
  public static int DAV_COMPLIANCE_LEVEL = 2;

  /**
   * Suffixes added to the handler prefix, so a prefix "dav." reads the keys "dav.root",
   * "dav.readOnly" and "dav.keepAlive".
   */
  private final static String ROOT = "root";
  private final static String READ_ONLY = "readOnly";
  private final static String KEEP_ALIVE = "keepAlive";

  public String root;
  private boolean readOnly;
  private boolean keepAlive;
  private String propsPrefix;
  
  @Override
  public boolean init(Server server, String prefix) {
    Properties props = server.props;
    this.propsPrefix = prefix;

    this.root = props.getProperty(prefix + ROOT,"/");
    // Only the exact text "true" turns a flag on; "TRUE" or "yes" leave it false.
    this.readOnly = props.getProperty(prefix + READ_ONLY, "false").equals("true");
    this.keepAlive = props.getProperty(prefix + KEEP_ALIVE, "false").equals("true");

    return true;
  }

  @Override
  public boolean respond(Request request) throws IOException {

    boolean handled = false;
     // Set before anything is sent, so the 403 below and each method's reply follow the same
     // keep-alive setting.
     request.keepAlive = this.keepAlive;
    request.log(5, this.propsPrefix, "WebDav Handler called (" + request.method + ")");

    // Runs before dispatch, so every method is covered, read-only ones included. A request without
    // a Destination header passes null, which the check treats as harmless.
    if (containsParentSegment(request.url) || containsParentSegment(request.headers.get("Destination"))) {
      request.sendError(HttpURLConnection.HTTP_FORBIDDEN, "Invalid path");
      return true;
    }

    if (request.method.equals("OPTIONS")) {
      handled = OptionsMethod.handle(request, this.readOnly);
    }
    else if (request.method.equals("PROPFIND")) {
      // Each call gets a new instance, because method classes such as CopyMethod keep per-request
      // XML state in fields.
      handled = (new PropFindMethod()).handle(request, this.root);
    }
    else if (!this.readOnly && request.method.equals("PROPPATCH")) {
      handled = (new PropPatchMethod()).handle(request, this.root);
    }
    else if (request.method.equals("GET")) {
      handled = (new GetMethod()).handle(request, this.root);
    }
    else if (!this.readOnly && request.method.equals("PUT")) {
      handled = (new PutMethod()).handle(request, this.root);
    }
    else if (request.method.equals("HEAD")) {
      handled = (new HeadMethod()).handle(request, this.root);
    }
    else if (!this.readOnly && request.method.equals("MKCOL")) {
      handled = (new MkColMethod()).handle(request, this.root);
    }
    else if (!this.readOnly && request.method.equals("COPY")) {
      handled =  (new CopyMethod()).handle(request, this.root);
    }
    else if (!this.readOnly && request.method.equals("MOVE")) {
      handled =  (new MoveMethod()).handle(request, this.root);
    }
    else if (!this.readOnly && request.method.equals("DELETE")) {
      handled = (new DeleteMethod()).handle(request, this.root);
    }
    else if (request.method.equals("LOCK")) {
      handled = (new LockMethod()).handle(request, this.root);
    }
    else if (request.method.equals("UNLOCK")) {
      handled = (new UnlockMethod()).handle(request, this.root);
    }
    // Stays false for unknown method names and for writing methods in read-only mode.
    return handled;
  }

  /**
   * Checks whether the decoded path contains a ".." segment.
   * @param path request path or URL
   * @return <code>true</code> if a parent directory segment is present
   */
  private static boolean containsParentSegment(String path) {
    if (path == null) return false;
    // Decoding first also catches encoded dots: "/a/%2E%2E/b" becomes "/a/../b", splits into "",
    // "a", "..", "b", and returns true. A name such as "..x" does not match.
    String decoded = Uri.decode(path);
    if (decoded == null) return false;
    for (String segment : decoded.split("/")) {
      if (segment.equals("..")) return true;
    }
    return false;
  }
}
