/*
 * Starts WebDriveService after the device finishes booting, but only when the AutoStart preference
 * is set, and flags that start as automatic.
 */
package de.fentelix.android.webdrive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class WebDriveReceiver extends BroadcastReceiver
{
	private final static String TAG = "DavDriveReceiver";
	private final static String ACTION = "android.intent.action.BOOT_COMPLETED";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other broadcast action returns without reading preferences.
		if(!intent.getAction().equals(ACTION)) return;

		// read the service preferences
		boolean autoStart = context.getSharedPreferences(WebDriveActivity.PREFS_NAME, 0).getBoolean(WebDriveActivity.AUTO_START, false);

		if(autoStart) {
			Log.i(TAG, "DavDriveReceiver started");
			WebDriveService.startedOnBoot = true; // DavDrive service was started automatically
			context.startService(new Intent(context, WebDriveService.class));
		}
	}
}
