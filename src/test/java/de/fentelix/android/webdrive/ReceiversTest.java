/*
 * Tests the app's reactions outside web requests. Boot broadcasts start the service only with
 * AutoStart. Files go to the media scanner under the two SdCardRescan modes. The server shows a
 * notification and holds a wake lock while it runs. MediaScanner is registered under the
 * MediaStore authority and records each path it is called with; waitForScans polls until enough
 * paths have arrived.
 */
package de.fentelix.android.webdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The platform's media scanner, as the host plays it: it records the scanned paths. */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Filled from call() while the test polls it, hence a concurrent list; it is static, so
		 * each test clears it before use.
		 */
		static final List<String> scanned = new CopyOnWriteArrayList<>();

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// arg is taken as the scanned path, and the reply bundle carries it back as a file Uri
			// in EXTRA_STREAM.
			scanned.add(arg);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@After
	public void tearDown() {
		Launcher.stop();
	}

	private static void waitForScans(int count) throws InterruptedException {
		// Stops once count paths are recorded or after 100 rounds of Launcher.idle(50), whichever
		// comes first. It never fails by itself; the assertions after it do.
		for (int i = 0; i < 100 && MediaScanner.scanned.size() < count; i++) {
			Launcher.idle(50);
		}
	}

	@Test
	public void bootStartsTheServiceOnlyWithAutoStart() {
		Context app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Launcher.idle(0);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		// With AutoStart stored, the same broadcast now starts WebDriveService and marks it as
		// started on boot.
		Launcher.applySettings(Launcher.parse("AutoStart=true"));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Launcher.idle(0);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(WebDriveService.class.getName(), started.getComponent().getClassName());
		assertTrue(WebDriveService.startedOnBoot);
	}

	@Test
	public void changedFilesGoToTheMediaScannerWithRescanAlways() throws Exception {
		MediaScanner.scanned.clear();
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		File root = tmp.getRoot();
		Launcher.start(Launcher.parse("Root=" + root + ";AuthType=none;SdCardRescan=always;Port=" + TestPorts.free()), null);
		Dav dav = new Dav();

		// The GET on a missing file must cause no scan; after the PUT, exactly one path, a.txt, is
		// recorded.
		dav.send("GET", "/missing.txt");
		dav.send("PUT", "/a.txt", "a".getBytes(), false);
		waitForScans(1);
		assertEquals(1, MediaScanner.scanned.size());
		assertEquals(new File(root, "a.txt").getAbsolutePath(), MediaScanner.scanned.get(0));

		dav.send("MOVE", "/a.txt", "Destination", Launcher.url("/b.txt"));
		// Waits for two scans beyond the PUT's, then checks only that the destination b.txt is
		// among them.
		waitForScans(3);
		assertTrue(MediaScanner.scanned.toString(), MediaScanner.scanned.contains(new File(root, "b.txt").getAbsolutePath()));
	}

	@Test
	public void rootIsScannedOnStartAndStop() throws Exception {
		MediaScanner.scanned.clear();
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		Launcher.start(Launcher.parse("Root=" + tmp.getRoot() + ";AuthType=none;SdCardRescan=start_stop;Port=" + TestPorts.free()), null);
		// With start_stop, the root folder is scanned once on start and once more on stop, two
		// entries in all.
		waitForScans(1);
		assertEquals(tmp.getRoot().getAbsolutePath(), MediaScanner.scanned.get(0));

		Launcher.stop();
		waitForScans(2);
		assertEquals(2, MediaScanner.scanned.size());
	}

	@Test
	public void runningServiceShowsNotificationAndHoldsWakeLock() throws Exception {
		Launcher.start(Launcher.parse("Root=" + tmp.getRoot() + ";AuthType=none;ShowNotificationIcon=true;KeepScreenOn=true;Port="
				+ TestPorts.free()), null);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// While the server runs there is one notification and a held wake lock; stop must remove
		// the notification and release the lock.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());

		Launcher.stop();
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		assertTrue(!lock.isHeld());
	}
}
