package de.fentelix.android.webdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		Launcher.stop();
	}

	@Test
	public void startedAppAnswersPropfindOnRoot() throws Exception {
		File root = tmp.newFolder("share");
		Files.write(new File(root, "a.txt").toPath(), "hello".getBytes());
		Map<String, String> settings = Launcher.parse("Root=" + root + ";AuthType=none;Port=" + TestPorts.free());
		Launcher.start(settings, null);

		Dav.Reply reply = new Dav().send("PROPFIND", "/", "Depth", "1");

		assertEquals(207, reply.status);
		assertTrue(reply.text(), reply.text().contains("a.txt"));
	}
}
