/*
 * Main screen that starts and stops WebDriveService and mirrors its running state in the logo,
 * start/stop button, caption, server URL and info texts. A button click either calls startService,
 * which checks the configured port, registers this activity as a ServiceListener and launches the
 * service, or calls stopService, which stops it and resets the views at once. The service later
 * calls onServiceStart, which unregisters the activity and updates the views through
 * runOnUiThread. A broadcast from the widget and onCreate both redraw the views from
 * WebDriveService.isRunning(). The options menu opens the history and preferences screens, or a
 * help dialog rendered from a raw HTML resource.
 */
package de.fentelix.android.webdrive;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.fentelix.android.webdrive.util.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class WebDriveActivity extends Activity implements ServiceListener
{
	// preference constants
	public final static String PREFS_NAME  = "de.fentelix.android.webdrive";

	/**
	 * Preference keys; this activity reads only PORT and CONNECTION_TYPE, with defaults "8888" and
	 * "http".
	 */
	public static final String USER               = "User";
	public static final String PASSWORD           = "Password";
	public static final String AUTH_TYPE          = "AuthType";
	public static final String CONNECTION_TYPE    = "ConnectionType";
	public static final String ROOT               = "Root";
	public static final String PORT               = "Port";
	public static final String AUTO_START         = "AutoStart";
	public static final String READ_ONLY          = "ReadOnly";
	public static final String KEEP_ALIVE         = "KeepAlive";
	public static final String WINDOWS_COMPAT     = "WindowsCompat";
	public static final String SHOW_NOTIFICATION_ICON = "ShowNotificationIcon";
	public static final String RESCAN_SD_CARD     = "SdCardRescan";
	public static final String KEEP_SCREEN_ON     = "KeepScreenOn";
	public static final String LOG_LEVEL          = "LogLevel";

	private Context ctx;

	public final static String TAG  = "DavDriveServer";

	/**
	 * Shown in the URL when Utils.getLocalIpAddress returns null, and compared against the chosen
	 * address to decide whether to warn about a missing network.
	 */
	private static String LOOPBACK_INTERFACE = "127.0.0.1";

	private Dialog helpDialog;

	private ImageView imageViewLogo;
	private ImageButton buttonStartStop;
	private TextView textStartStop;
	private TextView textUrl;
	private TextView textInfo;
	private TextView textUserPwInfo;
	private TextView textSslNote;

	/**
	 * Redraws every state-dependent view when the widget broadcasts its update action; other
	 * actions are ignored.
	 */
	private BroadcastReceiver intentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("de.fentelix.android.webdrive.widget.intent.update")) {
				setLogo();
				setButtonStartStop();
				setTextStartStop();
				setUrl();
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Kept so the anonymous Runnables can pass the activity to Utils.showAlert.
		ctx = this;

		// Register Intent receiver to handle command triggered by the widget
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("de.fentelix.android.webdrive.widget.intent.update");
		// Paired with unregisterReceiver in onDestroy, so the receiver lives exactly as long as
		// the activity.
		registerReceiver(intentReceiver,intentFilter);

		imageViewLogo    = (ImageView) findViewById(R.id.imageViewLogo);
		textStartStop    = (TextView) findViewById(R.id.textStartStop);
		textUrl          = (TextView) findViewById(R.id.textUrl);
		textInfo         = (TextView) findViewById(R.id.textInfo);
		textUserPwInfo   = (TextView) findViewById(R.id.userPwInfo);
		textSslNote      = (TextView) findViewById(R.id.sslNote);
		TextView textVersion = (TextView) findViewById(R.id.textDavDriveVersion);

		// Stays empty, and the version label stays blank, if the package lookup fails.
		String versionName = "";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pInfo.versionName;
			versionName = getText(R.string.textVersion) + " " + versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		textVersion.setText(versionName);

		buttonStartStop  = (ImageButton) findViewById(R.id.buttonStartStop);
		buttonStartStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				// 20 ms of haptic feedback on each press.
				vibrator.vibrate(20);

				// The pressed image is only a temporary state; the final image is set by
				// onServiceStart, by the port-busy branch of startService, or by stopService.
				if(!WebDriveService.isRunning()) {
					buttonStartStop.setImageResource(R.drawable.start_pressed);
				} else {
					buttonStartStop.setImageResource(R.drawable.stop_pressed);
				}
				if(!WebDriveService.isRunning()) {
					startService();
				} else {
					stopService();
				}
			}
		});

		// Syncs the views with the service's current state, for example when the screen is
		// reopened while the service is already running.
		setLogo();
		setButtonStartStop();
		setTextStartStop();
		setUrl();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(intentReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent intent;

		switch (item.getItemId()) {
		// Handle item selection
		case R.id.action_history:
			intent = new Intent(getBaseContext(), HistoryActivity.class);
			startActivity(intent);
			return true;
		case R.id.action_preferences:
			intent = new Intent(getBaseContext(), Preferences.class);
			startActivity(intent);
			return true;
		case R.id.action_help:
			// Built lazily and cached; if getHelpDialog returned null the field stays null, so
			// building is retried on the next selection and nothing is shown now.
			if (helpDialog == null) {
				helpDialog = getHelpDialog();
			}
	        if (helpDialog != null) {
	        	helpDialog.show();
	        }
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * No-op button handler for alerts that only need to be dismissed.
	 */
	class EmptyListener implements DialogInterface.OnClickListener
	{
		public void onClick(DialogInterface dialog, int which){}
	}

	/**
	 * Unregistering first means a later start of the service will not call back into this activity
	 * unless startService registers it again. The success flag is ignored; the outcome is re-read
	 * from isRunning().
	 */
	public void onServiceStart(boolean success) {
		WebDriveService.unregisterServiceListener(this);
		// Fall back to the loopback address if no network address is available
		String ipAddress = Utils.getLocalIpAddress();
		if(ipAddress == null) ipAddress = LOOPBACK_INTERFACE;

		final String ip = ipAddress;
		// To modify the GUI we need to run methods on the UI thread
		if(WebDriveService.isRunning()) {
			runOnUiThread(new Runnable() {
				public void run() {
					imageViewLogo.setImageResource(R.drawable.logo_on);
					buttonStartStop.setImageResource(R.drawable.stop);
					textStartStop.setText(getText(R.string.textStop));
					// Built from a fresh address lookup, whereas setUrl uses
					// WebDriveService.ipAddress.
					textUrl.setText(getServerConnectionType() + "://" + ip + ":" + getServerPort() + "/");
					textInfo.setVisibility(View.VISIBLE);
					textUserPwInfo.setVisibility(View.VISIBLE);
					if(getServerConnectionType().equals("https")) {
						textSslNote.setVisibility(View.VISIBLE);
					} else {
						textSslNote.setVisibility(View.INVISIBLE);
					}
				}
			});
			if(ip.equals(LOOPBACK_INTERFACE)) {
				runOnUiThread(new Runnable() {
					public void run() {
						Utils.showAlert(ctx, getText(R.string.alert_title_warning), getText(R.string.alert_message_warning_network), null, new EmptyListener());
					}
				});
			}
		} else {
			// Show error and reset button
			runOnUiThread(new Runnable() {
				public void run() {
					Utils.showAlert(ctx, getText(R.string.alert_title_error), getText(R.string.alert_message_error_service_not_started), null, new EmptyListener());
					buttonStartStop.setImageResource(R.drawable.start);
				}
			});
		}
	}

	/**
	 * Stopping needs no callback because stopService updates the views synchronously.
	 */
	public void onServiceStop(boolean success) {
		// Do nothing, all in onCLickListener
	}

	/**
	 * This setter and the three below each derive their view from isRunning(), so calling them
	 * together fully redraws the screen.
	 */
	private void setLogo() {
		imageViewLogo.setImageResource(WebDriveService.isRunning() ? R.drawable.logo_on : R.drawable.logo_off);
	}

	private void setButtonStartStop() {
		buttonStartStop.setImageResource(WebDriveService.isRunning() ? R.drawable.stop : R.drawable.start);
	}

	private void setTextStartStop() {
		textStartStop.setText(WebDriveService.isRunning() ? getText(R.string.textStop) : getText(R.string.textStart));
	}

	private void setUrl() {
		textUrl.setText(WebDriveService.isRunning() ? getServerConnectionType() + "://" + WebDriveService.ipAddress + ":" + getServerPort() + "/" : "");
		textInfo.setVisibility(WebDriveService.isRunning() ? View.VISIBLE : View.INVISIBLE);
		textUserPwInfo.setVisibility(WebDriveService.isRunning() ? View.VISIBLE:View.INVISIBLE);
		if(WebDriveService.isRunning() && getServerConnectionType().equals("https")) {
			textSslNote.setVisibility(View.VISIBLE);
		} else {
			textSslNote.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * If the port is busy the listener is never registered, so no onServiceStart callback follows
	 * and the button is reset here instead.
	 */
	private void startService() {
		// Check if port is available
		if(!Utils.isPortAvailable(Integer.valueOf(getServerPort()))) {
			runOnUiThread(new Runnable() {
				public void run() {
					Utils.showAlert(ctx, getText(R.string.alert_title_error), getText(R.string.alert_message_port_not_available), null, new EmptyListener());
					buttonStartStop.setImageResource(R.drawable.start);
				}
			});
		} else {
			WebDriveService.registerServiceListener(this);
			// Marks the start as manual; WebDriveReceiver sets the same flag to true on boot.
			WebDriveService.startedOnBoot = false;
			Intent serviceIntent = new Intent(this, WebDriveService.class);
			Log.d(TAG, "Start service");
			startService(serviceIntent);
		}
	}

	private void stopService() {
		Intent serviceIntent = new Intent(getApplicationContext(), WebDriveService.class);
		Log.d(TAG, "Stop service");
		// True only if a running service was stopped; the views are reset either way.
		if(stopService(serviceIntent)) {
			Log.d(TAG, "Service Stopped!");
		}
		imageViewLogo.setImageResource(R.drawable.logo_off);
		buttonStartStop.setImageResource(R.drawable.start);
		textStartStop.setText(getText(R.string.textStart));
		textUrl.setText("");
		textInfo.setVisibility(View.INVISIBLE);
		textUserPwInfo.setVisibility(View.INVISIBLE);
		textSslNote.setVisibility(View.INVISIBLE);
	}

	private int getServerPort() {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		// The port is stored as a string preference; a non-numeric value makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(prefs.getString(PORT,"8888"));
	}

	private String getServerConnectionType() {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		// Only the value "https" makes the SSL note visible.
		return prefs.getString(CONNECTION_TYPE,"http");
	}

	private void showToastMessage(String message, int length) {
		Toast toast = Toast.makeText(getApplicationContext(), message, length);
		toast.show();
	}

	/**
	 * Reads the raw help resource line by line as UTF-8, adding a newline after each line, and
	 * returns null on any read failure so the caller shows nothing.
	 */
	private Dialog getHelpDialog() {

		// Show help in a WebView
		WebView webView = new WebView(this);

		InputStream inputStream;

		//Read in raw text file
		inputStream = this.getResources().openRawResource(R.raw.help);

		BufferedReader in = null;
		String line;

		StringBuilder text = new StringBuilder();

		try {
			in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			while (( line = in.readLine() ) != null)
				text.append( line ).append("\n");
			inputStream.close();
		} catch (Exception e) {
			return null;
		}

		// WebView uses this HTML string, no http request needed
		String html = text.toString();
		// The HTML is passed as a string, so no request is made.
		webView.loadData(html, "text/html", "utf-8");

		Dialog helpDialog = new Dialog(this) {
			// Returning true consumes every key; DPAD left leaves the dialog open, and any other
			// key dismisses it.
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				// Any key except DPAD left closes the dialog
				if(keyCode != KeyEvent.KEYCODE_DPAD_LEFT) dismiss();
				return true;
			}
		};

		helpDialog.setTitle(getText(R.string.help_title));
		// The WebView fills the dialog's width and wraps its content's height.
		helpDialog.addContentView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		return helpDialog;
	}
}
