/*
 * Routes each request to one WebDAV method class, chosen by its HTTP method name, and passes that
 * class the configured root directory. init reads root, readOnly and keepAlive from the server
 * properties under the handler's prefix, and it has to run before respond. A new method object is
 * built for every request, except OPTIONS, which goes through a static call that is also told
 * about read-only mode. When readOnly is set, the writing methods are skipped and fall through the
 * chain, so respond returns false for them.
 */
package de.fentelix.webdav.handler;

import de.fentelix.webdav.methods.CopyMethod;
import de.fentelix.webdav.methods.DeleteMethod;
import de.fentelix.webdav.methods.GetMethod;
import de.fentelix.webdav.methods.HeadMethod;
import de.fentelix.webdav.methods.LockMethod;
import de.fentelix.webdav.methods.MkColMethod;
import de.fentelix.webdav.methods.MoveMethod;
import de.fentelix.webdav.methods.OptionsMethod;
import de.fentelix.webdav.methods.PropFindMethod;
import de.fentelix.webdav.methods.PropPatchMethod;
import de.fentelix.webdav.methods.PutMethod;
import de.fentelix.webdav.methods.UnlockMethod;

import java.io.IOException;
import java.util.Properties;

import sunlabs.brazil.server.Handler;
import sunlabs.brazil.server.Request;
import sunlabs.brazil.server.Server;

public class WebDavHandler implements Handler {

    /**
     * respond matches literal strings, not this array, so adding a name here does not make it
     * routable.
     */
    public static String[] AVAILABLE_METHODS = new String[] {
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

    /**
     * These are the read-only counterparts of the names above, without the methods that change
     * files.
     */
    public static String[] AVAILABLE_METHODS_READONLY = new String[] {
            "OPTIONS",
            "PROPFIND",
            "GET",
            "POST",
            "HEAD",
            "LOCK",
            "UNLOCK"
    };

    public static int DAV_COMPLIANCE_LEVEL = 2;

    private static final String ROOT = "root";

    private static final String READ_ONLY = "readOnly";

    private static final String KEEP_ALIVE = "keepAlive";

    /**
     * The root directory on the local file system of the resources will be found
     */
    public String root;

    private boolean readOnly;

    private String propsPrefix;

    private boolean keepAlive;

    @Override
    public boolean init(Server server, String prefix) {
        Properties props = server.props;
        this.propsPrefix = prefix;

        // The root defaults to "/" when the property is absent. Each method class strips one
        // trailing slash before joining it with the request path.
        root = props.getProperty(prefix + ROOT, "/");
        // Only the exact string "true" enables these flags; "TRUE" or "yes" leave them false.
        readOnly = props.getProperty(prefix + READ_ONLY, "false").equals("true");
        keepAlive = props.getProperty(prefix + KEEP_ALIVE, "false").equals("true");

        return true;
    }

    @Override
    public boolean respond(Request request) throws IOException {
        // The keep-alive flag is applied before dispatch, so it is set even when no branch
        // matches.
        request.keepAlive = keepAlive;
        request.log(5, propsPrefix, "WebDav Handler called (" + request.method + ")");
        boolean handled = false;
        // The comparisons are case-sensitive, so a request method of "get" matches no branch.
        if (request.method.equals("OPTIONS")) {
            handled = OptionsMethod.handle(request, readOnly);
        } else if (request.method.equals("PROPFIND")) {
            handled = (new PropFindMethod()).handle(request, root);
        } else if (!readOnly && request.method.equals("PROPPATCH")) {
            handled = (new PropPatchMethod()).handle(request, root);
        } else if (request.method.equals("GET")) {
            handled = (new GetMethod()).handle(request, root);
        } else if (!readOnly && request.method.equals("PUT")) {
            handled = (new PutMethod()).handle(request, root);
        } else if (request.method.equals("HEAD")) {
            handled = (new HeadMethod()).handle(request, root);
        } else if (!readOnly && request.method.equals("MKCOL")) {
            handled = (new MkColMethod()).handle(request, root);
        } else if (!readOnly && request.method.equals("COPY")) {
            handled = (new CopyMethod()).handle(request, root);
        } else if (!readOnly && request.method.equals("MOVE")) {
            handled = (new MoveMethod()).handle(request, root);
        } else if (!readOnly && request.method.equals("DELETE")) {
            handled = (new DeleteMethod()).handle(request, root);
        } else if (request.method.equals("LOCK")) {
            handled = (new LockMethod()).handle(request, root);
        } else if (request.method.equals("UNLOCK")) {
            handled = (new UnlockMethod()).handle(request, root);
        }
        // This is false when no branch matched.
        return handled;
    }

}
