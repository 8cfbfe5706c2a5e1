package de.fentelix.webdav.handler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.codec.binary.Base64;

import sunlabs.brazil.server.Handler;
import sunlabs.brazil.server.Request;
import sunlabs.brazil.server.Server;
import sunlabs.brazil.util.Format;

/**
 * A Brazil Handler for Basic Authentication
 *
 */
public class BasicAuthHandler implements Handler {
	/**
	 * Property suffix; with prefix "auth." the key read is "auth.user".
	 */
	private static final String USER = "user";
	private String user;
	
	/**
	 * Property suffix; with prefix "auth." the key read is "auth.passwd".
	 */
	private static final String PASSWD = "passwd";
	private String passwd;
	
	/**
	 * HTTP return code, if no login. Default is 401 UNAUTHORIZED
	 */
 	public int code = HttpURLConnection.HTTP_UNAUTHORIZED;
 	/**
 	 * HTTP header field name for client authentication information
 	 * 
 	 * Defaults to "Authorization"
 	 */
 	public String authorization = "Authorization";
 	/**
 	 * HTTP header field name sent to client if no login
 	 * 
 	 * Defaults to "WWW-Authenticate"
 	 */
 	public String authenticate = "WWW-Authenticate";
	/**
 	 * HTTP authentication realm
 	 * 
 	 * Defaults to "WebDAV"
 	 */
  	public String realm = "WebDAV";
 	/**
 	 * HTTP authentication scheme
 	 * 
 	 * Defaults to "Basic"
 	 */
 	public String type = "Basic";
 	/**
 	 * Reason presented to the client if the access is denied
 	 * 
 	 * Defaults to "Invalid credentials supplied"
 	 */
 	public String message = "Invalid credentials supplied";
 	private String propsPrefix;
	
	/**
	 * Reads the expected user and password for this handler's prefix. Both stay null when the
	 * properties are absent.
	 */
	public boolean init(Server server, String prefix) {
		Properties props = server.props;
		
		this.propsPrefix = prefix;
		user = props.getProperty(prefix + USER, null);
		passwd = props.getProperty(prefix + PASSWD, null);
		return true;
	}
	
	public boolean respond(Request request) throws IOException {
		boolean handled = false;
		
		// Without a configured password no check is made and every request passes through.
		if (passwd != null) {
		
			String auth = request.headers.get(authorization);
		
			if (auth == null) {
				handled = unauthorized(request,"Missing http header: "+authorization);
			} else {		
				StringTokenizer st = new StringTokenizer(auth);
				// The scheme is compared case-insensitively, so "basic" and "BASIC" are both
				// accepted.
				// The header itself is not echoed: the message goes out as HTML after ${...}
				// substitution. An empty header or a scheme without a token is challenged too.
				if (!st.hasMoreTokens() || !"basic".equalsIgnoreCase(st.nextToken())) {
					handled = unauthorized(request,"Non-basic realm");
				} else {				
					auth =  st.hasMoreTokens() ? st.nextToken() : "";
					String credentials = new String(Base64.decodeBase64(auth.getBytes()));
					
					// The whole decoded string must match; user "u" with passwd "p" requires
					// exactly "u:p".
					if (!credentials.equals(user+":"+passwd)) {
						handled = unauthorized(request,message);
					}
						
				}
			}
		}
		
		// False means the credentials were accepted or not checked, leaving the request to later
		// handlers. True means a challenge was already sent.
		return handled;
	}

	public boolean unauthorized(Request request, String message) throws IOException {
		boolean handled = false;
		
		// Closes the connection after the challenge.
		request.keepAlive = false;
		// With an empty header name nothing is sent and false is returned, so the request
		// continues unauthenticated.
		if (authenticate.length() == 0) {
			request.log(5, propsPrefix, "no authenticate?");
		} else {
			request.addHeader(authenticate, "basic realm=\""+realm+"\"");
			request.sendResponse(Format.subst(request.props, message), "text/html", code);
			request.log(5, propsPrefix, message);
			handled = true;
		}
		
		return handled;
	}

}
