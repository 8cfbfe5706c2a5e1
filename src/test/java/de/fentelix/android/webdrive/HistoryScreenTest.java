/*
 * Checks the history screen against a real server run. Three requests are made before the screen
 * opens, and one more arrives while it is open through the broadcast. The test then checks the
 * newest-first order, the switch to all activities, which also shows PROPFIND, the info dialog's
 * Open button, and clearing.
 */
package de.fentelix.android.webdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import de.fentelix.android.webdrive.history.HistoryEntry;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryScreenTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		// Stops the server and the service after each test, so the next start finds no running
		// instance.
		Launcher.stop();
	}

	private static HistoryEntry entry(ListView list, int position) {
		return (HistoryEntry) list.getItemAtPosition(position);
	}

	@Test
	public void historyListsRequestsNewestFirstWithFilterClearAndInfo() throws Exception {
		Files.write(new File(tmp.getRoot(), "a.txt").toPath(), "a".getBytes());
		// Starts with no authentication on a free port, serving the temporary folder that holds
		// a.txt.
		Launcher.start(Launcher.parse("Root=" + tmp.getRoot() + ";AuthType=none;Port=" + TestPorts.free()), null);
		Dav dav = new Dav();
		dav.send("GET", "/a.txt");
		dav.send("PROPFIND", "/", "Depth", "0");
		dav.send("PUT", "/b.txt", "b".getBytes(), false);

		ActivityController<HistoryActivity> controller = Robolectric.buildActivity(HistoryActivity.class).setup();
		HistoryActivity activity = controller.get();
		ListView list = (ListView) activity.findViewById(R.id.filelist);
		assertEquals(activity.getText(R.string.context_title_fileActivities),
				((TextView) activity.findViewById(R.id.filelistTitle)).getText());
		// Only GET and PUT are listed at first; the PROPFIND shows up only under all activities.
		assertEquals(2, list.getCount());
		assertEquals("PUT", entry(list, 0).getMethod());
		assertEquals("GET", entry(list, 1).getMethod());

		// A request while the screen is open comes in through the history broadcast
		dav.send("GET", "/b.txt");
		// Runs the main looper for about 200 ms so the history broadcast is delivered to the open
		// screen.
		Launcher.idle(200);
		assertEquals(3, list.getCount());
		// The entry's resource is the absolute path of the file on disk, not the request path.
		assertEquals(new File(tmp.getRoot(), "b.txt").getAbsolutePath(), entry(list, 0).getResource());

		activity.onContextItemSelected(new RoboMenuItem(R.id.allActivities));
		// Newest first, the list is: GET b.txt, PUT b.txt, PROPFIND /, GET a.txt. That puts
		// PROPFIND at index 2.
		assertEquals(4, list.getCount());
		assertEquals("PROPFIND", entry(list, 2).getMethod());

		// Item 0 is GET b.txt, a file, so its info dialog offers Open as the negative button.
		shadowOf(list).performItemClick(0);
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(info).getMessage().toString().contains("Method: GET"));
		assertTrue(info.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString().equals("Open"));
		// PROPFIND on the root folder: no file to open
		shadowOf(list).performItemClick(2);
		assertEquals(android.view.View.GONE, ShadowAlertDialog.getLatestAlertDialog()
				.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

		shadowOf(activity).clickMenuItem(R.id.action_clear);
		// Clearing empties the list shown in the current view.
		assertEquals(0, list.getCount());
	}
}
