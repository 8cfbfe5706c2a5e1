/*
 * Starts a media scan for files changed through the server, reacting to HISTORY_INTENT_ADD
 * broadcasts. It continues only when the SdCardRescan preference contains "always", the method is
 * POST, PUT, COPY, MOVE or DELETE, and the request succeeded. It then asks the WebDriveService
 * instance to scan the resource, and for MOVE the target as well.
 */
package de.fentelix.android.webdrive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class MediaScanReceiver extends BroadcastReceiver {
	private static final String TAG = "DavDriveMediaScanReceiver";
	private static String[] TRIGGER_METHODS = new String[] { "POST", "PUT",
			"COPY", "MOVE", "DELETE" };

	@Override
	public void onReceive(Context context, Intent intent) {

		if (!intent.getAction().equals(WebDriveService.HISTORY_INTENT_ADD)) {
			return;
		}

		SharedPreferences mPrefs = context.getSharedPreferences(
				"de.fentelix.android.webdrive", Context.MODE_PRIVATE);
		String rescanMode = mPrefs.getString("SdCardRescan", "never");

		// This is a contains check, so any stored mode that includes "always" enables scanning,
		// while the default "never" does not.
		if (!rescanMode.contains("always")) {
			return;
		}

		String method = intent
				.getStringExtra(WebDriveService.HISTORY_LIST_EXTRA_METHOD);
		boolean runScanner = false;
		// The method is upper-cased before matching, so the trigger check ignores case.
		for (String triggerMethod : TRIGGER_METHODS) {
			if (method.toUpperCase().equals(triggerMethod)) {
				runScanner = true;
				break;
			}
		}

		if (runScanner
				&& intent.getBooleanExtra(
						WebDriveService.HISTORY_EXTRA_SUCCESS, false)) {
			String resource = intent
					.getStringExtra(WebDriveService.HISTORY_EXTRA_RESOURCE);
			WebDriveService.getService().runMediaScannerOnFile(resource, null);
			// This comparison is case-sensitive, so the target is also scanned only when the
			// method is exactly "MOVE".
			if (method.equals("MOVE")) {
				// Make sure that we rescan target directory in case of MOVE
				String target = intent
						.getStringExtra(WebDriveService.HISTORY_EXTRA_TARGET);
				WebDriveService.getService().runMediaScannerOnFile(target, null);
			}
		}

	}

}
