/*
 * Runs every inherited WebDAV method test against the share served as a plain folder, then adds
 * cases for this setup: the request history, read-only mode, keep-alive, requests that climb above
 * the root, basic and digest login, and https. start puts Root=share in front of the given
 * settings. restart stops the server started in setUp and starts again with a fresh port and other
 * settings.
 */
package de.fentelix.android.webdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import de.fentelix.android.webdrive.history.HistoryEntry;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlainFilesTest extends WebDavMethodsTest {
	@Override
	protected void start(String settings) throws Exception {
		Launcher.start(Launcher.parse("Root=" + share + ";" + settings), null);
	}

	/**
	 * Stops the server from setUp and starts another with these settings and a new free port.
	 */
	private void restart(String settings) throws Exception {
		Launcher.stop();
		start("Port=" + TestPorts.free() + ";" + settings);
	}

	private static int count(String text, String part) {
		// Counts occurrences by splitting; limit -1 keeps trailing empty pieces, so "x200y200"
		// split on "200" gives three pieces and a count of 2.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void requestsEnterTheHistory() throws Exception {
		dav.send("PUT", "/new.txt", "x".getBytes(), false);
		dav.send("GET", "/missing.txt");

		List<HistoryEntry> history = WebDriveService.getHistory();
		// The PUT and the GET are the two newest entries, in that order; the resource is recorded
		// as the absolute path on disk.
		HistoryEntry put = history.get(history.size() - 2);
		assertEquals("PUT", put.getMethod());
		assertEquals(new File(share, "new.txt").getAbsolutePath(), put.getResource());
		assertEquals(201, put.getCode());
		assertTrue(put.isSuccess());
		HistoryEntry get = history.get(history.size() - 1);
		assertEquals(404, get.getCode());
		assertFalse(get.isSuccess());
	}

	@Test
	public void readOnlyChangesNothing() throws Exception {
		restart("AuthType=none;ReadOnly=true");
		String allow = dav.send("OPTIONS", "/").header("Allow");
		assertTrue(allow, allow.contains("PROPFIND") && allow.contains("GET"));
		assertFalse(allow, allow.contains("PUT") || allow.contains("MKCOL") || allow.contains("DELETE"));
		long modified = new File(share, "hello.txt").lastModified();

		// Only the PUT status is checked. For the other write methods, the disk checks below show
		// that nothing changed: one file, same text, same modification time.
		assertEquals(404, dav.send("PUT", "/new.txt", "x".getBytes(), false).status);
		dav.send("MKCOL", "/dir");
		dav.send("COPY", "/hello.txt", "Destination", Launcher.url("/copy.txt"));
		dav.send("MOVE", "/hello.txt", "Destination", Launcher.url("/moved.txt"));
		dav.send("DELETE", "/hello.txt");
		dav.send("PROPPATCH", "/hello.txt", WIN32_PROPPATCH.getBytes(), false);

		assertEquals(1, share.list().length);
		assertEquals("hello world", new String(Files.readAllBytes(new File(share, "hello.txt").toPath())));
		assertEquals(modified, new File(share, "hello.txt").lastModified());
		assertEquals(200, dav.send("GET", "/hello.txt").status);
	}

	@Test
	public void keepAliveAnswersTwoRequestsOnOneConnection() throws Exception {
		// Two requests go out in one write, and the second asks the server to close. Without
		// KeepAlive only the first is answered; with it, both are.
		String two = "GET /hello.txt HTTP/1.1\r\nHost: x\r\n\r\nGET /hello.txt HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n";
		assertEquals(1, count(raw(two), "HTTP/1.1 200"));

		restart("AuthType=none;KeepAlive=true");
		assertEquals(2, count(raw(two), "HTTP/1.1 200"));
	}

	@Test
	public void climbingOutOfRootIsRefused() throws Exception {
		// The secret file sits in the temporary root, which is the parent of share, so
		// "/../secret.txt" names it from the served root.
		File secret = tmp.newFile("secret.txt");
		Files.write(secret.toPath(), "secret".getBytes());

		// Sent through raw so that the ".." reaches the server byte for byte.
		String get = raw("GET /../secret.txt HTTP/1.0\r\n\r\n");
		assertTrue(get, get.startsWith("HTTP/1.0 403"));
		String put = raw("PUT /../escaped.txt HTTP/1.0\r\nContent-Length: 1\r\n\r\nx");
		assertTrue(put, put.startsWith("HTTP/1.0 403"));
		// The refused PUT must not have created a file outside share.
		assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
	}

	@Test
	public void basicAuthenticationRefusesWrongPasswords() throws Exception {
		restart("AuthType=basic;User=bob;Password=secret");
		Dav.Reply none = dav.send("GET", "/hello.txt");
		assertEquals(401, none.status);
		assertTrue(none.header("WWW-Authenticate").toLowerCase().startsWith("basic"));
		assertEquals(401, new Dav().login("bob", "wrong").send("GET", "/hello.txt").status);
		assertEquals(200, new Dav().login("bob", "secret").send("GET", "/hello.txt").status);

		// A bearer token is refused and must not appear in the error body.
		Dav.Reply bearer = dav.send("GET", "/hello.txt", "Authorization", "Bearer token-123");
		assertEquals(401, bearer.status);
		assertFalse(bearer.text(), bearer.text().contains("token-123"));
	}

	@Test
	public void digestAuthenticationRefusesWrongPasswords() throws Exception {
		restart("AuthType=digest;User=bob;Password=secret");
		Dav.Reply none = dav.send("GET", "/hello.txt");
		assertEquals(401, none.status);
		assertTrue(none.header("WWW-Authenticate").startsWith("Digest"));
		assertEquals(401, new Dav().login("bob", "wrong").send("GET", "/hello.txt").status);
		Dav.Reply right = new Dav().login("bob", "secret").send("PROPFIND", "/", "Depth", "1");
		assertEquals(207, right.status);
	}

	@Test
	public void httpsSpeaksTlsWithTheBundledKeystore() throws Exception {
		restart("AuthType=none;ConnectionType=https");
		assertEquals(View.VISIBLE, Launcher.main.get().findViewById(R.id.sslNote).getVisibility());

		SSLContext tls = SSLContext.getInstance("TLS");
		// This trust manager and the hostname verifier below accept any certificate and host, so
		// the connection succeeds with whatever certificate the bundled keystore holds.
		tls.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String type) { }
			public void checkServerTrusted(X509Certificate[] chain, String type) { }
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		} }, null);
		HttpsURLConnection connection = (HttpsURLConnection) new URL(Launcher.url("/hello.txt")).openConnection();
		connection.setSSLSocketFactory(tls.getSocketFactory());
		connection.setHostnameVerifier((host, session) -> true);
		assertEquals(200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			assertEquals("hello world", new String(in.readAllBytes()));
		}
	}
}
