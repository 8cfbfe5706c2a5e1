/*
 * Checks the main screen against a real server start. The logo, start/stop button, label, URL and
 * info views must switch with the server state. A busy port or a failed start must raise an alert
 * instead of starting. The menu must open history, preferences and a help dialog. Launcher.stop
 * runs after each test, so no server carries over into the next.
 */
package de.fentelix.android.webdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.security.Security;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		Launcher.stop();
	}

	private static String text(WebDriveActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the resource id the ImageView's drawable was built from, so icon checks compare
	 * R.drawable ids rather than images.
	 */
	private static int image(WebDriveActivity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void startAndStopSwitchTheScreen() throws Exception {
		int port = TestPorts.free();
		// Root points at a fresh temporary folder and the port was free a moment ago, so the
		// expected URL text can be built from the port.
		WebDriveActivity activity = Launcher.start(Launcher.parse("Root=" + tmp.getRoot() + ";AuthType=none;Port=" + port), null);

		assertTrue(WebDriveService.isRunning());
		assertEquals(Integer.toString(port), WebDriveService.getServerPort());
		assertEquals(R.drawable.logo_on, image(activity, R.id.imageViewLogo));
		assertEquals(R.drawable.stop, image(activity, R.id.buttonStartStop));
		assertEquals("Stop", text(activity, R.id.textStartStop));
		assertEquals("http://" + WebDriveService.ipAddress + ":" + port + "/", text(activity, R.id.textUrl));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textInfo).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.sslNote).getVisibility());

		// A second click on the same button stops the server; the URL text empties and the info
		// text is hidden.
		activity.findViewById(R.id.buttonStartStop).performClick();
		assertEquals(R.drawable.logo_off, image(activity, R.id.imageViewLogo));
		assertEquals(R.drawable.start, image(activity, R.id.buttonStartStop));
		assertEquals("Start", text(activity, R.id.textStartStop));
		assertEquals("", text(activity, R.id.textUrl));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.textInfo).getVisibility());
	}

	@Test
	public void busyPortShowsAlertAndStartsNothing() throws Exception {
		// The try-with-resources socket holds the port for the whole test, so the start finds it
		// in use.
		try (ServerSocket busy = new ServerSocket(0)) {
			Launcher.applySettings(Launcher.parse("Port=" + busy.getLocalPort()));
			WebDriveActivity activity = Robolectric.setupActivity(WebDriveActivity.class);
			activity.findViewById(R.id.buttonStartStop).performClick();

			// No service start is recorded, so the refusal comes before any service is started.
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
			assertEquals(activity.getText(R.string.alert_message_port_not_available),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
	}

	@Test
	public void failedStartShowsErrorAlert() throws Exception {
		// Without a BKS keystore provider the https socket can't be made, so the service reports false
		Security.removeProvider("BC");
		Launcher.applySettings(Launcher.parse("ConnectionType=https;Port=" + TestPorts.free()));
		// The controller is kept in Launcher.main, and the assertions below fetch the activity
		// from it.
		Launcher.main = Robolectric.buildActivity(WebDriveActivity.class).setup();
		Launcher.main.get().findViewById(R.id.buttonStartStop).performClick();
		Launcher.createStartedService();

		assertEquals(Launcher.main.get().getText(R.string.alert_message_error_service_not_started),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// After the failure the button shows the start icon again.
		assertEquals(R.drawable.start, image(Launcher.main.get(), R.id.buttonStartStop));
	}

	@Test
	public void versionAndMenu() throws Exception {
		WebDriveActivity activity = Robolectric.setupActivity(WebDriveActivity.class);
		assertEquals("Version 1.0", text(activity, R.id.textDavDriveVersion));

		// getNextStartedActivity takes the intent off the queue, so the preferences check below
		// sees only its own intent.
		shadowOf(activity).clickMenuItem(R.id.action_history);
		Intent history = shadowOf(activity).getNextStartedActivity();
		assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.action_preferences);
		assertEquals(Preferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		shadowOf(activity).clickMenuItem(R.id.action_help);
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		assertEquals("Help", shadowOf(help).getTitle().toString());
		// The help dialog's content view holds a WebView as its first child, and the data loaded
		// into it must mention WebDAV.
		WebView page = (WebView) ((android.view.ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shadowOf(page).getLastLoadData().data.contains("WebDAV"));
	}
}
