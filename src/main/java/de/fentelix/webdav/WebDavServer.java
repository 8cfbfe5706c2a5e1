package de.fentelix.webdav;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.Properties;

import sunlabs.brazil.server.Server;

/**
 * Sets up a Brazil server on a given socket: a ChainHandler with the authentication handler of
 * the chosen type (prefix "auth."), then the WebDAV request handler (prefix "dav.").
 */
public class WebDavServer {
	public static final int AUTH_NONE = 0;
	public static final int AUTH_BASIC = 1;
	public static final int AUTH_DIGEST = 2;

	/** Listen backlog of the server socket. */
	public static final int QUEUE = 50;

	public static final int FLAG_NONE = 0;
	public static final int FLAG_WINDOWS_COMPAT = 1;
	public static final int FLAG_READ_ONLY = 2;
	public static final int FLAG_KEEP_ALIVE = 4;

	private ServerSocket serverSocket;
	private int logLevel;
	private String root;
	private String user;
	private String passwd;
	private int authType;
	private String connectionType;
	private int flags;
	private String name;
	private String requestHandler;
	private int socketTimeout;
	private Server server;
	private File credentials;

	public WebDavServer(ServerSocket serverSocket, int port, int logLevel, String root,
			String user, String passwd, int authType, String connectionType, int flags,
			String name, String requestHandler, int socketTimeout) {
		this.serverSocket = serverSocket;
		this.logLevel = logLevel;
		this.root = root;
		this.user = user;
		this.passwd = passwd;
		this.authType = authType;
		this.connectionType = connectionType;
		this.flags = flags;
		this.name = name;
		this.requestHandler = requestHandler;
		this.socketTimeout = socketTimeout;
	}

	public void init() throws IOException {
		Properties props = new Properties();
		String handlers = "dav";

		if (authType == AUTH_BASIC) {
			handlers = "auth dav";
			props.put("auth.class", "de.fentelix.webdav.handler.BasicAuthHandler");
			props.put("auth.user", user);
			props.put("auth.passwd", passwd);
		} else if (authType == AUTH_DIGEST) {
			handlers = "auth dav";
			// The digest handler reads its users from a properties file: user=password
			credentials = File.createTempFile("webdav", ".credentials");
			credentials.deleteOnExit();
			Properties users = new Properties();
			users.put(user, passwd);
			OutputStream out = new FileOutputStream(credentials);
			users.store(out, null);
			out.close();
			props.put("auth.class", "sunlabs.brazil.handler.DigestAuthHandler");
			props.put("auth.credentials", credentials.getAbsolutePath());
			props.put("auth.realm", name);
			if ((flags & FLAG_WINDOWS_COMPAT) != 0) {
				props.put("auth.allowBogusIE", "true");
			}
		}

		props.put("main.class", "sunlabs.brazil.server.ChainHandler");
		props.put("main.handlers", handlers);
		props.put("dav.class", requestHandler);
		props.put("dav.root", root);
		props.put("dav.readOnly", String.valueOf((flags & FLAG_READ_ONLY) != 0));
		props.put("dav.keepAlive", String.valueOf((flags & FLAG_KEEP_ALIVE) != 0));

		server = new Server(serverSocket, "main", props);
		server.name = name;
		server.protocol = connectionType;
		server.logLevel = logLevel;
		server.timeout = socketTimeout;
		// A PUT body with a Content-Length is read whole before the handlers run
		server.maxPost = Integer.MAX_VALUE;
		server.start();
	}

	public void quit() throws IOException {
		// Brazil's close waits for the server thread, which leaves accept only once the socket closes
		serverSocket.close();
		if (server != null) {
			server.close();
		}
		if (credentials != null) {
			credentials.delete();
		}
	}
}
