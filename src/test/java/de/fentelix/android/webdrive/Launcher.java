package de.fentelix.android.webdrive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.DocumentsContract;
import android.widget.TextView;

import com.android.externalstorage.ExternalStorageProvider;

import java.io.File;
import java.security.Security;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app as Android would and keeps it serving for a while:
 * {@code mvn test -Dtest=Launcher -Dwebdrive.settings="Root=/some/folder;AuthType=none"
 * -Dwebdrive.seconds=300}, with {@code -Dwebdrive.saf=/some/folder} to serve that folder through
 * the Storage Access Framework.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	public static ActivityController<WebDriveActivity> main;
	public static ServiceController<WebDriveService> service;

	@Test
	public void run() throws Exception {
		String saf = System.getProperty("webdrive.saf", "");
		WebDriveActivity activity = start(parse(System.getProperty("webdrive.settings", "")),
				saf.isEmpty() ? null : new File(saf));
		System.out.println("WebDrive serves " + ((TextView) activity.findViewById(R.id.textUrl)).getText()
				+ " (this machine: " + url("/") + ")");
		long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("webdrive.seconds", "60"));
		while (System.currentTimeMillis() < end) {
			idle(100);
		}
		stop();
	}

	/** "Key=value;Key=value" */
	public static Map<String, String> parse(String settings) {
		Map<String, String> map = new LinkedHashMap<>();
		for (String pair : settings.split(";")) {
			if (pair.contains("=")) {
				map.put(pair.substring(0, pair.indexOf('=')).trim(), pair.substring(pair.indexOf('=') + 1).trim());
			}
		}
		return map;
	}

	/**
	 * Applies the settings through the settings screen, grants the SAF tree when safFolder is
	 * given, opens the main screen from its launcher intent and taps start.
	 */
	public static WebDriveActivity start(Map<String, String> settings, File safFolder) {
		// The Android platform has a BKS keystore provider; the JVM needs Bouncy Castle's
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		applySettings(settings);
		if (safFolder != null) {
			grantSafTree(safFolder);
		}
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		main = Robolectric.buildActivity(WebDriveActivity.class, launch).setup();
		main.get().findViewById(R.id.buttonStartStop).performClick();
		createStartedService();
		return main.get();
	}

	public static void applySettings(Map<String, String> settings) {
		ActivityController<Preferences> controller = Robolectric.buildActivity(Preferences.class).setup();
		for (Map.Entry<String, String> setting : settings.entrySet()) {
			Preference pref = controller.get().findPreference(setting.getKey());
			if (pref instanceof CheckBoxPreference) {
				((CheckBoxPreference) pref).setChecked(Boolean.parseBoolean(setting.getValue()));
			} else if (pref instanceof ListPreference) {
				((ListPreference) pref).setValue(setting.getValue());
			} else if (pref instanceof EditTextPreference) {
				((EditTextPreference) pref).setText(setting.getValue());
			} else {
				throw new IllegalArgumentException("No setting " + setting.getKey());
			}
		}
		controller.pause().stop().destroy();
	}

	/**
	 * Plays the system's part of the SAF tree picker: the provider stand-in serves folder, the
	 * user turns UseSAF on and picks the tree, and Preferences gets the result.
	 */
	public static void grantSafTree(File folder) {
		ProviderInfo info = new ProviderInfo();
		info.authority = ExternalStorageProvider.AUTHORITY;
		info.exported = true;
		info.grantUriPermissions = true;
		info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
		info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
		Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info).get().serve(folder);

		ActivityController<Preferences> controller = Robolectric.buildActivity(Preferences.class).setup();
		Preferences prefs = controller.get();
		CheckBoxPreference useSaf = (CheckBoxPreference) prefs.findPreference("UseSAF");
		if (!useSaf.isChecked()) {
			useSaf.performClick(prefs.getPreferenceScreen());
		}
		ShadowActivity.IntentForResult picker = shadowOf(prefs).getNextStartedActivityForResult();
		Uri tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY,
				ExternalStorageProvider.ROOT_ID + ":");
		prefs.onActivityResult(picker.requestCode, Activity.RESULT_OK,
				new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
						| Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
		controller.pause().stop().destroy();
	}

	/** Creates the service that Android would create for the last startService call. */
	public static void createStartedService() {
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (started != null) {
			service = Robolectric.buildService(WebDriveService.class, started).create().startCommand(0, 1);
		}
	}

	/** Taps stop on the main screen and destroys the service as Android would. */
	public static void stop() {
		if (main != null && WebDriveService.isRunning()) {
			main.get().findViewById(R.id.buttonStartStop).performClick();
		}
		if (service != null) {
			service.destroy();
			service = null;
		}
		if (main != null) {
			main.pause().stop().destroy();
			main = null;
		}
		idle(0);
	}

	/** Runs the main looper, delivering broadcasts, for about ms milliseconds. */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(Math.min(20, ms));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} while (System.currentTimeMillis() < end);
	}

	/** The URL of path on the running server, on this machine's loopback address. */
	public static String url(String path) {
		android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication()
				.getSharedPreferences(WebDriveActivity.PREFS_NAME, 0);
		return prefs.getString("ConnectionType", "http") + "://127.0.0.1:" + prefs.getString("Port", "8888") + path;
	}
}
