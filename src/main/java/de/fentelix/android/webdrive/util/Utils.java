package de.fentelix.android.webdrive.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import de.fentelix.android.webdrive.R;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.Collections;

public final class Utils {

	private Utils() { }

	/**
	 * A non-loopback IPv4 address of this device, or null when there is none.
	 */
	public static String getLocalIpAddress() {
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(nif.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			Log.e(Constants.TAG, e.toString());
		}
		return null;
	}

	/**
	 * The stored value of key decrypted, or defaultValue when nothing is stored or it can't be
	 * decrypted.
	 */
	public static String getDecryptedPassword(String key, String defaultValue, SharedPreferences prefs) {
		String stored = prefs.getString(key, null);
		if (stored == null) {
			return defaultValue;
		}
		try {
			return CryptUtil.decrypt(Constants.SEC_KEY, stored);
		} catch (Exception e) {
			Log.e(Constants.TAG, e.toString());
			return defaultValue;
		}
	}

	public static boolean isPortAvailable(int port) {
		try {
			new ServerSocket(port).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * An alert with one OK button. Every caller passes null for cancelListener; it is not used.
	 */
	public static void showAlert(Context context, CharSequence title, CharSequence message,
			DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.ok, okListener)
				.show();
	}
}
