/*
 * Routes each WebDAV request to a per-method handler class according to its HTTP method. The
 * server calls init once with a property prefix, which reads root, readOnly and keepAlive from the
 * server properties. respond then uses these for every request: it applies keepAlive to the
 * request, passes root to each method handler and passes readOnly to OPTIONS. In read-only mode
 * the write methods skip their branch, so respond returns false for them, as it does for any
 * method with no branch.
 */
package de.fentelix.android.webdrive.saf.handler;

import de.fentelix.android.webdrive.saf.methods.CopyMethod;
import de.fentelix.android.webdrive.saf.methods.DeleteMethod;
import de.fentelix.android.webdrive.saf.methods.GetMethod;
import de.fentelix.android.webdrive.saf.methods.HeadMethod;
import de.fentelix.android.webdrive.saf.methods.LockMethod;
import de.fentelix.android.webdrive.saf.methods.MkColMethod;
import de.fentelix.android.webdrive.saf.methods.MoveMethod;
import de.fentelix.android.webdrive.saf.methods.OptionsMethod;
import de.fentelix.android.webdrive.saf.methods.PropFindMethod;
import de.fentelix.android.webdrive.saf.methods.PropPatchMethod;
import de.fentelix.android.webdrive.saf.methods.PutMethod;
import de.fentelix.android.webdrive.saf.methods.UnlockMethod;

import java.io.IOException;
import java.util.Properties;

import sunlabs.brazil.server.Handler;
import sunlabs.brazil.server.Request;
import sunlabs.brazil.server.Server;

/**
 * This Handler implements the needed methods, headers, etc. to ensure a basic WebDAV support.
 */
@SuppressWarnings({"unchecked"})
public class WebDavHandler implements Handler {

    private static final String KEEP_ALIVE = "keepAlive";
    private static final String READ_ONLY  = "readOnly";
    private static final String ROOT       = "root";

    // Full method list; the read-only list below leaves out exactly PROPPATCH, PUT, MKCOL, COPY,
    // MOVE and DELETE, which are the methods respond gates on readOnly.
    public static String[] AVAILABLE_METHODS = {
            "OPTIONS",
            "PROPFIND",
            "PROPPATCH",
            "GET",
            "POST",
            "HEAD",
            "PUT",
            "MKCOL",
            "COPY",
            "MOVE",
            "DELETE",
            "LOCK",
            "UNLOCK"
    };

    public static String[] AVAILABLE_METHODS_READONLY = {
            "OPTIONS",
            "PROPFIND",
            "GET",
            "POST",
            "HEAD",
            "LOCK",
            "UNLOCK"
    };

    // Base path handed to each method handler; it defaults to "/" when the prefix plus root
    // property is missing.
    public String root;
    private boolean keepAlive;
    private boolean readOnly;
    private String  propsPrefix;

    public static int DAV_COMPLIANCE_LEVEL = 2;

    @Override
    public boolean init(Server server, String prefix) {

        // Get server properties
        Properties props = server.props;

        // Remember the properties prefix
        propsPrefix = prefix;

        // set root, readOnly and keepAlive in handler
        this.root     = props.getProperty(prefix + ROOT,      "/");
        // Only the exact string "true" enables the flag, so "TRUE" or "yes" leave it false;
        // keepAlive below follows the same rule.
        this.readOnly = props.getProperty(prefix + READ_ONLY, "false").equals("true");
        this.keepAlive = props.getProperty(prefix + KEEP_ALIVE, "false").equals("true");

        return true;
	}

    @Override
    public boolean respond(Request request)
            throws IOException {

        // Set before dispatch so that every method's response uses the configured keep-alive
        // setting.
        request.keepAlive = keepAlive;

        request.log(5, propsPrefix, "WebDav Handler called (" + request.method + ")");

        boolean handled = false;

        if (request.method.equals("OPTIONS")) {
            handled = OptionsMethod.handle(request,readOnly);
        }
        else if (request.method.equals("PROPFIND")) {
            // Each branch below builds a fresh handler object, so the per-request fields held by
            // those method classes are not shared between requests.
            handled = new PropFindMethod().handle(request,root);
        }
        else if (!readOnly && request.method.equals("PROPPATCH")) {
          handled = new PropPatchMethod().handle(request,root);
        }
        else if (request.method.equals("GET")) {
          handled = new GetMethod().handle(request,root);
        }
        else if (!readOnly && request.method.equals("PUT")) {
          handled = new PutMethod().handle(request,root);
        }
        else if (request.method.equals("HEAD")) {
          handled = new HeadMethod().handle(request,root);
        }
        else if (!readOnly && request.method.equals("MKCOL")) {
            handled = new MkColMethod().handle(request,root);
        }
        else if (!readOnly && request.method.equals("COPY")) {
            handled = new CopyMethod().handle(request,root);
        }
        else if (!readOnly && request.method.equals("MOVE")) {
            handled = new MoveMethod().handle(request,root);
        }
        else if (!readOnly && request.method.equals("DELETE")) {
            handled = new DeleteMethod().handle(request,root);
        }
        else if (request.method.equals("LOCK")) {
            handled = new LockMethod().handle(request,root);
        }
        else if (request.method.equals("UNLOCK")) {
            handled = new UnlockMethod().handle(request,root);
        }

        // False when no branch matched, for example POST, or a write method while readOnly is
        // true.
        return handled;
	}

}
