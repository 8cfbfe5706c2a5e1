/*
 * Checks the settings screen and its stored values. Parsed settings are written to the named
 * preferences file, and the password is stored encrypted but shown decrypted on the screen.
 * RootSupport can be switched on. Choosing UseSAF disables Root and RootSupport, and UseSAF turns
 * itself back off when the folder picker is cancelled.
 */
package de.fentelix.android.webdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;

import de.fentelix.android.webdrive.util.Constants;
import de.fentelix.android.webdrive.util.CryptUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static SharedPreferences prefs() {
		// The file named WebDriveActivity.PREFS_NAME, opened with mode 0 (private).
		return RuntimeEnvironment.getApplication().getSharedPreferences(WebDriveActivity.PREFS_NAME, 0);
	}

	@Test
	public void everySettingLandsInTheNamedFileWithThePasswordEncrypted() throws Exception {
		Launcher.applySettings(Launcher.parse("Root=/data;Port=9999;User=bob;Password=secret;AuthType=basic;"
				+ "ConnectionType=https;ReadOnly=true;KeepAlive=true;WindowsCompat=false;AutoStart=true;"
				+ "SdCardRescan=always;ShowNotificationIcon=false;KeepScreenOn=false;LogLevel=5"));

		SharedPreferences prefs = prefs();
		assertEquals("/data", prefs.getString("Root", null));
		// Port and LogLevel are stored as strings, not numbers.
		assertEquals("9999", prefs.getString("Port", null));
		assertEquals("bob", prefs.getString("User", null));
		assertEquals("basic", prefs.getString("AuthType", null));
		assertEquals("https", prefs.getString("ConnectionType", null));
		assertEquals("always", prefs.getString("SdCardRescan", null));
		assertEquals("5", prefs.getString("LogLevel", null));
		// Each boolean is read with a default opposite to the expected value, so a missing key
		// fails the test.
		assertTrue(prefs.getBoolean("ReadOnly", false) && prefs.getBoolean("KeepAlive", false)
				&& prefs.getBoolean("AutoStart", false));
		assertFalse(prefs.getBoolean("WindowsCompat", true) || prefs.getBoolean("ShowNotificationIcon", true)
				|| prefs.getBoolean("KeepScreenOn", true));
		String stored = prefs.getString("Password", null);
		// The stored password differs from the plain one, yet it decrypts back to it with
		// Constants.SEC_KEY.
		assertNotEquals("secret", stored);
		assertEquals("secret", CryptUtil.decrypt(Constants.SEC_KEY, stored));

		// The screen shows the stored values again, the password decrypted
		Preferences screen = Robolectric.setupActivity(Preferences.class);
		assertEquals("secret", ((CustomEditTextPreference) screen.findPreference("Password")).getText());
		assertEquals("https", ((CustomListPreference) screen.findPreference("ConnectionType")).getValue());
		assertTrue(((CheckBoxPreference) screen.findPreference("ReadOnly")).isChecked());
	}

	@Test
	public void rootSupportIsCheckedThroughSu() {
		Preferences screen = Robolectric.setupActivity(Preferences.class);
		CheckBoxPreference root = (CheckBoxPreference) screen.findPreference("RootSupport");
		// Enabled here because su is found in this run; NoSuTest covers the case without it.
		assertTrue(root.isEnabled());

		root.performClick(screen.getPreferenceScreen());

		assertTrue(root.isChecked());
		// The click both checks the box and writes true to the preferences file.
		assertTrue(prefs().getBoolean("RootSupport", false));
	}

	@Test
	public void useSafDisablesRootAndRootSupport() throws Exception {
		// After the grant, UseSAF is stored as true and both Root and RootSupport are disabled.
		Launcher.grantSafTree(tmp.getRoot());

		Preferences screen = Robolectric.setupActivity(Preferences.class);
		assertTrue(prefs().getBoolean("UseSAF", false));
		assertFalse(screen.findPreference("Root").isEnabled());
		assertFalse(screen.findPreference("RootSupport").isEnabled());
	}

	@Test
	public void cancelledPickerTurnsUseSafOff() {
		Preferences screen = Robolectric.setupActivity(Preferences.class);
		CheckBoxPreference useSaf = (CheckBoxPreference) screen.findPreference("UseSAF");
		useSaf.performClick(screen.getPreferenceScreen());
		assertTrue(useSaf.isChecked());
		assertFalse(screen.findPreference("Root").isEnabled());
		// Checking UseSAF opens the document tree picker; peek leaves the request queued, so
		// getNextStartedActivityForResult below can take its request code.
		assertEquals("android.intent.action.OPEN_DOCUMENT_TREE",
				shadowOf(screen).peekNextStartedActivityForResult().intent.getAction());

		// Answering that request with RESULT_CANCELED and no data must undo the choice, both on
		// screen and in the file, and enable Root and RootSupport again.
		screen.onActivityResult(shadowOf(screen).getNextStartedActivityForResult().requestCode,
				Activity.RESULT_CANCELED, null);

		assertFalse(useSaf.isChecked());
		assertFalse(prefs().getBoolean("UseSAF", true));
		assertTrue(screen.findPreference("Root").isEnabled());
		assertTrue(screen.findPreference("RootSupport").isEnabled());
	}
}
