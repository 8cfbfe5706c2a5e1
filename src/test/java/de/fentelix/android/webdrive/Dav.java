/*
 * An HTTP client for the tests that sends any WebDAV verb, with an optional body and headers, to
 * the running server, and captures status, body and response headers in a Reply. Credentials set
 * through login are answered when the server challenges.
 */
package de.fentelix.android.webdrive;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;

/** A WebDAV client for the tests, talking to the running app over a real socket. */
public class Dav {
	public final HttpClient client = new HttpClient();

	public static class Reply {
		public int status;
		public byte[] body;
		public EntityEnclosingMethod method;

		public String text() {
			return new String(body);
		}

		public String header(String name) {
			Header h = method.getResponseHeader(name);
			return h == null ? null : h.getValue();
		}
	}

	public Dav login(String user, String password) {
		client.getState().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, password));
		return this;
	}

	/** Sends method on path; body null for none; chunked sends the body without a length. */
	public Reply send(final String method, String path, byte[] body, boolean chunked, String... headers)
			throws IOException {
		// Overriding getName lets one class send any verb, such as PROPFIND or PUT, with or
		// without a body.
		EntityEnclosingMethod m = new EntityEnclosingMethod(Launcher.url(path)) {
			@Override
			public String getName() {
				return method;
			}
		};
		// headers holds name/value pairs in turn; a trailing name without a value is ignored.
		for (int i = 0; i + 1 < headers.length; i += 2) {
			m.setRequestHeader(headers[i], headers[i + 1]);
		}
		if (body != null) {
			// A length of -1 makes the entity go out chunked, without a Content-Length.
			m.setRequestEntity(new InputStreamRequestEntity(new ByteArrayInputStream(body), chunked ? -1 : body.length));
		}
		m.setDoAuthentication(true);
		Reply reply = new Reply();
		reply.method = m;
		try {
			reply.status = client.executeMethod(m);
			// A HEAD reply has no body. A missing body becomes an empty array, so text() never
			// sees null.
			byte[] got = "HEAD".equals(method) ? null : m.getResponseBody();
			reply.body = got == null ? new byte[0] : got;
		} finally {
			// The connection is released even when execution throws, so the shared client can
			// reuse it.
			m.releaseConnection();
		}
		return reply;
	}

	public Reply send(String method, String path, String... headers) throws IOException {
		return send(method, path, null, false, headers);
	}
}
