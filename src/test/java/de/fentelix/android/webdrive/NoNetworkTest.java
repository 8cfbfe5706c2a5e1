/*
 * Starts the server with no root setting and a free port. It then checks that the URL shown on
 * screen falls back to the loopback address, and that the network warning is the latest alert
 * raised. Launcher.stop after the test shuts the server down.
 */
package de.fentelix.android.webdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs with loopback as the only interface (the pom's without-network execution). */
@RunWith(RobolectricTestRunner.class)
public class NoNetworkTest {
	@After
	public void tearDown() {
		Launcher.stop();
	}

	@Test
	public void loopbackOnlyShowsTheNetworkWarning() throws Exception {
		WebDriveActivity activity = Launcher.start(Launcher.parse("AuthType=none;Port=" + TestPorts.free()), null);

		assertTrue(((TextView) activity.findViewById(R.id.textUrl)).getText().toString().startsWith("http://127.0.0.1:"));
		assertEquals(activity.getText(R.string.alert_message_warning_network),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
