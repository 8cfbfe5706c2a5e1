/*
 * Holds the WebDAV method cases shared by the plain, root and SAF runs; JUnit runs each @Test here
 * once per concrete subclass. setUp makes a fresh share folder holding hello.txt with the 11 bytes
 * "hello world". It then calls the subclass's start with no authentication and a free port, so
 * every case begins from the same served folder; tearDown stops the server. Requests go through
 * the dav client, or through raw when the exact bytes on one socket matter, and each case checks
 * both the reply and the files on disk. setsTimes lets a subclass skip the one check its handler
 * cannot meet.
 */
package de.fentelix.android.webdrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The WebDAV methods of job 3, run through the started app over real HTTP; each subclass starts
 * the app with one of the three handlers.
 */
public abstract class WebDavMethodsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The served folder, set in setUp before start runs; subclasses read it when they build their
	 * settings.
	 */
	protected File share;
	/**
	 * One client serves the whole test; cases that need other credentials make their own Dav.
	 */
	protected final Dav dav = new Dav();

	/**
	 * LOCK body that asks for an exclusive write lock with an owner; one case strips the owner
	 * element out.
	 */
	static final String LOCKINFO = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:lockinfo xmlns:D=\"DAV:\">"
			+ "<D:lockscope><D:exclusive/></D:lockscope><D:locktype><D:write/></D:locktype>"
			+ "<D:owner>tester</D:owner></D:lockinfo>";
	/**
	 * PROPPATCH body that sets a Win32LastModifiedTime property, which proppatchTakesWindowsTimes
	 * expects to become the file's modification time.
	 */
	static final String WIN32_PROPPATCH = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
			+ "<D:propertyupdate xmlns:D=\"DAV:\" xmlns:Z=\"urn:schemas-microsoft-com:\"><D:set><D:prop>"
			+ "<Z:Win32LastModifiedTime>Wed, 20 Jan 2010 10:00:00 GMT</Z:Win32LastModifiedTime>"
			+ "</D:prop></D:set></D:propertyupdate>";

	/** Starts the app serving share, with these settings added. */
	protected abstract void start(String settings) throws Exception;

	/** Whether PROPPATCH can set a file's times through this handler. */
	protected boolean setsTimes() {
		return true;
	}

	@Before
	public void setUp() throws Exception {
		// share is a folder inside the temporary root, so the root itself lies outside what is
		// served.
		share = tmp.newFolder("share");
		write("hello.txt", "hello world".getBytes());
		// Starting last means the file already exists when the server comes up.
		start("AuthType=none;Port=" + TestPorts.free());
	}

	@After
	public void tearDown() {
		Launcher.stop();
	}

	protected File write(String name, byte[] data) throws Exception {
		File file = new File(share, name);
		// Creates the parent folders, so a nested name like "c/deep/d.txt" works in one call.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return file;
	}

	/** Sends raw bytes on one connection and reads until the server closes it. */
	static String raw(String request) throws Exception {
		// Only the port is taken from the current URL; the socket always goes to 127.0.0.1.
		int port = new URL(Launcher.url("/")).getPort();
		try (Socket socket = new Socket("127.0.0.1", port)) {
			// A kept-alive connection stays open: what came within the timeout is all
			socket.setSoTimeout(3000);
			OutputStream out = socket.getOutputStream();
			out.write(request.getBytes());
			out.flush();
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream got = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			try {
				for (int n; (n = in.read(buf)) != -1;) {
					got.write(buf, 0, n);
				}
			} catch (java.net.SocketTimeoutException e) {
				// read what came
			}
			// Decoded with the platform default charset, which is enough for the status lines and
			// headers the tests look for.
			return got.toString();
		}
	}

	static byte[] random(int size) {
		byte[] data = new byte[size];
		// Seeded with the size, so each size gives the same bytes on every run and a failure can
		// be repeated.
		new Random(size).nextBytes(data);
		return data;
	}

	@Test
	public void optionsAnnouncesDavAndAllMethods() throws Exception {
		Dav.Reply reply = dav.send("OPTIONS", "/");
		assertEquals(200, reply.status);
		// The DAV header must name class 2, and Allow must list PROPPATCH, MKCOL and UNLOCK.
		assertTrue(reply.header("DAV").contains("2"));
		assertTrue(reply.header("Allow"), reply.header("Allow").contains("PROPPATCH")
				&& reply.header("Allow").contains("MKCOL") && reply.header("Allow").contains("UNLOCK"));
	}

	@Test
	public void propfindListsResourcesByDepth() throws Exception {
		// Depth 0 describes only the root itself, so hello.txt must not appear.
		Dav.Reply depth0 = dav.send("PROPFIND", "/", "Depth", "0");
		assertEquals(207, depth0.status);
		assertFalse(depth0.text().contains("hello.txt"));

		Dav.Reply depth1 = dav.send("PROPFIND", "/", "Depth", "1");
		assertEquals(207, depth1.status);
		assertTrue(depth1.text(), depth1.text().contains("/hello.txt</D:href>"));
		// 11 is the byte length of "hello world"; the root entry is marked as a collection.
		assertTrue(depth1.text(), depth1.text().contains("<D:getcontentlength>11</D:getcontentlength>"));
		assertTrue(depth1.text().contains("<D:collection />"));

		String body = "<?xml version=\"1.0\"?><D:propfind xmlns:D=\"DAV:\"><D:prop><D:getcontentlength/>"
				+ "<D:getlastmodified/></D:prop></D:propfind>";
		// With a propfind body that asks for two properties, the file's length and last-modified
		// time come back.
		Dav.Reply withBody = dav.send("PROPFIND", "/hello.txt", body.getBytes(), false, "Depth", "0");
		assertEquals(207, withBody.status);
		assertTrue(withBody.text(), withBody.text().contains("<D:getcontentlength>11</D:getcontentlength>"));
		assertTrue(withBody.text().contains("getlastmodified>"));

		assertEquals(404, dav.send("PROPFIND", "/missing.txt", "Depth", "0").status);
		// Sent through raw to see the whole 404 body, which must not be a multistatus.
		String missing = raw("PROPFIND /missing.txt HTTP/1.1\r\nHost: x\r\nDepth: 0\r\nConnection: close\r\n\r\n");
		assertFalse(missing, missing.contains("multistatus"));
	}

	@Test
	public void propfindWalksEveryFolderToTheDepthAsked() throws Exception {
		write("a/x.txt", "x".getBytes());
		write("b/y.txt", "y".getBytes());
		write("c/z.txt", "z".getBytes());
		write("c/deep/d.txt", "d".getBytes());
		new File(share, "empty").mkdir();

		String depth2 = dav.send("PROPFIND", "/", "Depth", "2").text();
		// Depth 2 from the root reaches files one folder down, like /a/x.txt, but not
		// /c/deep/d.txt three levels down. The trailing "<" makes each match end where the href
		// closes.
		assertTrue(depth2, depth2.contains("/a/x.txt<") && depth2.contains("/b/y.txt<") && depth2.contains("/c/z.txt<"));
		assertFalse(depth2, depth2.contains("/c/deep/d.txt<"));

		Dav.Reply infinity = dav.send("PROPFIND", "/", "Depth", "infinity");
		assertEquals(207, infinity.status);
		assertTrue(infinity.text(), infinity.text().contains("/c/deep/d.txt<"));

		String empty = dav.send("PROPFIND", "/empty/", "Depth", "1").text();
		// An empty folder at depth 1 yields exactly one response, for the folder itself; splitting
		// with -1 gives a count of pieces minus one.
		assertEquals(empty, 1, empty.split("<D:response>", -1).length - 1);
	}

	@Test
	public void getServesFileRangeAndListing() throws Exception {
		byte[] data = random(100000);
		write("sub/data.bin", data);

		Dav.Reply whole = dav.send("GET", "/sub/data.bin");
		assertEquals(200, whole.status);
		assertArrayEquals(data, whole.body);

		// Range ends are inclusive: bytes 1000 to 1999 are 1000 bytes, which is copyOfRange(data,
		// 1000, 2000).
		Dav.Reply range = dav.send("GET", "/sub/data.bin", "Range", "bytes=1000-1999");
		assertEquals(206, range.status);
		assertEquals("bytes 1000-1999/100000", range.header("Content-Range"));
		assertArrayEquals(java.util.Arrays.copyOfRange(data, 1000, 2000), range.body);
		// open end, last bytes, and an end past the file all stop at its last byte
		for (String form : new String[] { "bytes=99990-", "bytes=-10", "bytes=99990-200000" }) {
			Dav.Reply tail = dav.send("GET", "/sub/data.bin", "Range", form);
			assertEquals(form, 206, tail.status);
			// Each form ends on the last byte, 99999: "-10" means the last 10 of 100000, starting
			// at 99990, and the end 200000 is cut to 99999.
			assertEquals(form, "bytes 99990-99999/100000", tail.header("Content-Range"));
			assertArrayEquals(form, java.util.Arrays.copyOfRange(data, 99990, 100000), tail.body);
		}

		// The & in this file name must come out as &amp; in the listing's link text.
		write("sub/R&D.txt", "x".getBytes());
		Dav.Reply listing = dav.send("GET", "/sub/");
		assertEquals(200, listing.status);
		assertTrue(listing.text(), listing.text().contains("/sub/data.bin\">data.bin</a>"));
		assertTrue(listing.text(), listing.text().contains(">R&amp;D.txt</a>"));

		Dav.Reply head = dav.send("HEAD", "/sub/data.bin");
		assertEquals(200, head.status);
		assertEquals("100000", head.header("Content-Length"));
		// HEAD gives the length header but no body stream.
		assertNull(head.method.getResponseBodyAsStream());

		assertEquals(404, dav.send("GET", "/missing.txt").status);
	}

	@Test
	public void putStoresBodiesWithLengthAndChunked() throws Exception {
		// 3 MiB are sent with a length and 200000 bytes are sent chunked; both must be stored byte
		// for byte, and the chunked file must read back through GET.
		byte[] big = random(3 * 1024 * 1024);
		assertEquals(201, dav.send("PUT", "/big.bin", big, false).status);
		assertArrayEquals(big, Files.readAllBytes(new File(share, "big.bin").toPath()));

		byte[] chunked = random(200000);
		assertEquals(201, dav.send("PUT", "/chunked.bin", chunked, true).status);
		assertArrayEquals(chunked, Files.readAllBytes(new File(share, "chunked.bin").toPath()));

		assertArrayEquals(chunked, dav.send("GET", "/chunked.bin").body);
	}

	@Test
	public void mkcolCopyMoveDeleteChangeTheDisk() throws Exception {
		assertEquals(201, dav.send("MKCOL", "/dir").status);
		assertTrue(new File(share, "dir").isDirectory());

		assertEquals(201, dav.send("COPY", "/hello.txt", "Destination", Launcher.url("/dir/copy.txt")).status);
		assertEquals("hello world", new String(Files.readAllBytes(new File(share, "dir/copy.txt").toPath())));
		write("other.txt", "other".getBytes());
		// Overwrite F onto an existing file gives 412 and keeps the old content; Overwrite T
		// replaces it and gives 204.
		assertEquals(412, dav.send("COPY", "/other.txt", "Destination", Launcher.url("/dir/copy.txt"),
				"Overwrite", "F").status);
		assertEquals("hello world", new String(Files.readAllBytes(new File(share, "dir/copy.txt").toPath())));
		assertEquals(204, dav.send("COPY", "/other.txt", "Destination", Launcher.url("/dir/copy.txt"),
				"Overwrite", "T").status);
		assertEquals("other", new String(Files.readAllBytes(new File(share, "dir/copy.txt").toPath())));

		// Copying a folder brings its contents along, and moving one leaves nothing at the source.
		assertEquals(201, dav.send("COPY", "/dir", "Destination", Launcher.url("/dir2")).status);
		assertTrue(new File(share, "dir2/copy.txt").isFile());

		assertEquals(201, dav.send("MOVE", "/dir/copy.txt", "Destination", Launcher.url("/moved.txt")).status);
		assertFalse(new File(share, "dir/copy.txt").exists());
		assertEquals("other", new String(Files.readAllBytes(new File(share, "moved.txt").toPath())));

		assertEquals(201, dav.send("MOVE", "/dir2", "Destination", Launcher.url("/dir3")).status);
		assertFalse(new File(share, "dir2").exists());
		assertTrue(new File(share, "dir3/copy.txt").isFile());

		assertEquals(204, dav.send("DELETE", "/dir3").status);
		assertFalse(new File(share, "dir3").exists());
		assertEquals(204, dav.send("DELETE", "/moved.txt").status);
		assertFalse(new File(share, "moved.txt").exists());
	}

	@Test
	public void copyAndMoveRefuseWhatTheyCannotDo() throws Exception {
		assertEquals(404, dav.send("COPY", "/missing.txt", "Destination", Launcher.url("/copy.txt")).status);
		assertEquals(404, dav.send("MOVE", "/missing.txt", "Destination", Launcher.url("/moved.txt")).status);
		assertFalse(new File(share, "copy.txt").exists() || new File(share, "moved.txt").exists());

		write("dir/a.txt", "a".getBytes());
		// A folder cannot be copied into its own subfolder: the reply is 403 and nothing is made.
		assertEquals(403, dav.send("COPY", "/dir", "Destination", Launcher.url("/dir/sub")).status);
		assertFalse(new File(share, "dir/sub").exists());
	}

	@Test
	public void lockGivesTokenAndUnlockAnswers() throws Exception {
		Dav.Reply lock = dav.send("LOCK", "/hello.txt", LOCKINFO.getBytes(), false);
		assertEquals(200, lock.status);
		assertTrue(lock.text(), lock.text().contains("opaquelocktoken:"));

		// UNLOCK is answered with 204 even for a token the test wrote itself.
		assertEquals(204, dav.send("UNLOCK", "/hello.txt", "Lock-Token", "<opaquelocktoken:x>").status);

		String noOwner = LOCKINFO.replace("<D:owner>tester</D:owner>", "");
		// A LOCK body with no owner element still gets a token.
		Dav.Reply anonymous = dav.send("LOCK", "/hello.txt", noOwner.getBytes(), false);
		assertEquals(200, anonymous.status);
		assertTrue(anonymous.text(), anonymous.text().contains("opaquelocktoken:"));
	}

	@Test
	public void proppatchTakesWindowsTimes() throws Exception {
		Dav.Reply reply = dav.send("PROPPATCH", "/hello.txt", WIN32_PROPPATCH.getBytes(), false);
		assertEquals(200, reply.status);
		assertTrue(reply.text(), reply.text().contains("multistatus"));
		if (setsTimes()) {
			// The millisecond value of the Win32LastModifiedTime sent in WIN32_PROPPATCH.
			assertEquals(1263981600000L, new File(share, "hello.txt").lastModified());
		}

		String davOnly = "<?xml version=\"1.0\"?><D:propertyupdate xmlns:D=\"DAV:\"><D:set><D:prop>"
				+ "<D:displayname>hello</D:displayname></D:prop></D:set></D:propertyupdate>";
		// A PROPPATCH with only a DAV: property is answered 200, and the reply names that
		// property.
		Dav.Reply plain = dav.send("PROPPATCH", "/hello.txt", davOnly.getBytes(), false);
		assertEquals(200, plain.status);
		assertTrue(plain.text(), plain.text().contains("displayname"));
	}
}
