/*
 * Runs a WebDAV server as an Android service. onCreate reads the stored preferences, builds the
 * server on a worker thread and waits for that thread to finish. It then holds wake and wifi
 * locks, refreshes the widget and tells registered listeners whether the start worked. Static
 * fields such as running, service, serverPort and history are shared with other code through
 * static accessors, and addToHistory needs the instance set in onCreate. startUpLatch lets a
 * caller that ran setUpLatch before starting the service block in waitForService until setup has
 * been attempted.
 */
package de.fentelix.android.webdrive;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.provider.SafFile;
import android.util.Log;

import de.fentelix.android.webdrive.history.HistoryEntry;
import de.fentelix.android.webdrive.root.RootFile;
import de.fentelix.android.webdrive.root.ShellUtil;
import de.fentelix.android.webdrive.service.ServiceCompat;
import de.fentelix.android.webdrive.util.Constants;
import de.fentelix.android.webdrive.util.Utils;
import de.fentelix.webdav.WebDavServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Service for handling WebDAV server
 */
public class WebDriveService extends Service {
	public static final String TAG = "DavDriveService";

	private WebDavServer dav;
	/**
	 * Set to the current instance in onCreate and not cleared here; addToHistory, the notification
	 * helpers and runMediaScannerOnFile use it as their context.
	 */
	private static WebDriveService service = null;
	/**
	 * Becomes true only after dav.init and displayNotification both return without throwing, and
	 * is reset in onDestroy.
	 */
	private static boolean running = false;
	private static List<ServiceListener> serviceListeners = new ArrayList<>();
	/**
	 * Derived from the class string's hash, so starting and stopping the foreground notification
	 * always use the same id.
	 */
	private static final int NOTIFICATION_ID = WebDriveService.class.toString().hashCode();
	private NotificationManager notificationManager;
	private ServerSocket serverSocket;
	private String connectionType;
	/**
	 * Counted down at most once, by decrementLatch, after the setup thread ends, whether or not
	 * the server started.
	 */
	public static CountDownLatch startUpLatch;

	/**
	 * Used both to load the keystore and to unlock its key entries in createSSLServerSocket.
	 */
	private static final String PASSPHRASE = "android";

	private PowerManager.WakeLock wakeLock = null;
	private WifiManager.WifiLock wifiLock = null;
	/**
	 * Written on the setup thread and read in onCreate only after latch.await, which orders the
	 * write before the read.
	 */
	private boolean keepScreenOn = true;

	private static SharedPreferences settings;
	public static String ipAddress;
	public static boolean startedOnBoot = false;
	/**
	 * The configured port as a string; it is set before binding, so it holds a value even when the
	 * bind fails.
	 */
	private static String serverPort;
	private static String LOOPBACK_INTERFACE = "127.0.0.1";
	
	/**
	 * Kept so that exceptions not filtered by the handler installed in onCreate still reach the
	 * previous default handler.
	 */
	private Thread.UncaughtExceptionHandler orgUncaughtExceptionHandler = null;

	public static String HISTORY_INTENT_ADD = "de.fentelix.android.webdrive.history.intent.add";
    public static String HISTORY_LIST_EXTRA_METHOD = "Method";
    public static String HISTORY_LIST_EXTRA_TIMESTAMP = "Timestamp";
    public static String HISTORY_EXTRA_RESOURCE = "Resource";
    public static String HISTORY_EXTRA_SUCCESS = "Success";
    public static String HISTORY_EXTRA_CODE = "Code";
    public static String HISTORY_EXTRA_MESSAGE = "Message";
    public static String HISTORY_EXTRA_TARGET = "Target";
    /**
     * Capped at MAX_HISTORY_ENTRIES entries and replaced by an empty list in onDestroy.
     */
    private static List<HistoryEntry> history = new ArrayList<>();
    public static int MAX_HISTORY_ENTRIES = 100;


	@Override
	public void onCreate() {
		super.onCreate();

		if(orgUncaughtExceptionHandler == null) {
			orgUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				// Exceptions from threads whose name contains "ProcessManager" are only logged;
				// all other threads go on to the handler that was in place before.
				if (thread.getName().contains("ProcessManager")) {
					Log.e(TAG, ex.getMessage());
						
				}
				else {
					orgUncaughtExceptionHandler.uncaughtException(thread, ex);
				}
			}
		});
		
		wakeLock = getWakeLock();
		wifiLock = getWifiLock();
		service = this;
		ipAddress = Utils.getLocalIpAddress();

		// With no local address found, clients are shown the loopback address.
		if (ipAddress == null) {
			ipAddress = LOOPBACK_INTERFACE;
		}

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Log.d(TAG, "DavDriveService started");
		// The setup thread counts this down after both catch blocks, so onCreate carries on when
		// setup fails as well.
		CountDownLatch latch = new CountDownLatch(1);
		settings = getSharedPreferences("de.fentelix.android.webdrive", MODE_PRIVATE);

		// Server setup runs on this thread while onCreate blocks on the latch, so all fields it
		// sets are in place before the rest of onCreate reads them.
		new Thread() {
				public void run() {

					String authTypeStr = settings.getString("AuthType", "digest");
					String root = settings.getString("Root", "/sdcard");
					String user = settings.getString("User", "user");
					String passwd = Utils.getDecryptedPassword("Password", Constants.DEFAULT_PASSWD, settings);

					connectionType = settings.getString("ConnectionType", "http");
					// Port and log level are stored as strings (defaults 8888 and 1) and parsed
					// here.
					int port = Integer.parseInt(settings.getString("Port", "8888"));
					serverPort = Integer.toString(port);
					int logLevel = Integer.parseInt(settings.getString("LogLevel", "1"));

					keepScreenOn = settings.getBoolean("KeepScreenOn", true);

					int authType;

					// Any value other than "none" or "basic", including an unknown string, selects
					// digest authentication.
					if (authTypeStr.equals("none")) {
						authType = WebDavServer.AUTH_NONE;
					} else if (authTypeStr.equals("basic")) {
						authType = WebDavServer.AUTH_BASIC;
					} else {
						authType = WebDavServer.AUTH_DIGEST;
					}

					try {
						// Create server socket (normal or ssl)
						if (connectionType.equals("https")) {
							// A null address makes the TLS socket listen on all interfaces, as the
							// plain socket below does.
							serverSocket = createSSLServerSocket(port, WebDavServer.QUEUE, null);
						} else {
							serverSocket = new ServerSocket(port, WebDavServer.QUEUE);
						}

						// Gather flags
						int flags = WebDavServer.FLAG_NONE;
						// Flags combine by bitwise OR; for example, WindowsCompat and ReadOnly
						// both set give FLAG_WINDOWS_COMPAT | FLAG_READ_ONLY.
						flags |= settings.getBoolean("WindowsCompat", true) ?
								WebDavServer.FLAG_WINDOWS_COMPAT : WebDavServer.FLAG_NONE;

						if (settings.getBoolean("ReadOnly", false)) {
							flags |= WebDavServer.FLAG_READ_ONLY;
						}

						if (settings.getBoolean("KeepAlive", false)) {
							flags |= WebDavServer.FLAG_KEEP_ALIVE;
						}

						// Select suitable request handler
						String requesthandler = "de.fentelix.webdav.handler.WebDavHandler";
						
						// The handler is chosen by class name: default first, then SAF on API 21+
						// when UseSAF is on. Root access needs su, RootSupport and UseSAF off, so
						// SAF wins when both are enabled.
						if(Build.VERSION.SDK_INT >= 21 && settings.getBoolean("UseSAF", false))
							requesthandler = "de.fentelix.android.webdrive.saf.handler.WebDavHandler";

						ShellUtil shellUtil = new ShellUtil();
						
						if(shellUtil.isCommandAvailable(ShellUtil.SU_BIN) &&
						   settings.getBoolean("RootSupport", false) &&
						   !settings.getBoolean("UseSAF", false))
							requesthandler = "de.fentelix.android.webdrive.root.handler.WebDavHandler";

						// The server gets the already bound socket, so the port is taken before
						// init runs.
						dav = new WebDavServer(serverSocket, port, logLevel, root, user,
												passwd, authType, connectionType, flags,
												"DavDrive", requesthandler, Constants.SOCKET_TIMEOUT);
						
						dav.init();
						
						displayNotification();
						running = true;
					} catch (BindException be) {
						System.out.println("Port " + port
								+ " is already in use!");
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					latch.countDown();
				}
			}.start();

		try {
			latch.await();
			// Releases callers blocked in waitForService, whatever the result of setup.
			decrementLatch();
		} catch (InterruptedException e) {
			Log.e(TAG, e.getMessage());
		}

		// The screen wake lock depends on KeepScreenOn, while the wifi lock is taken whenever one
		// could be created.
		if (wakeLock != null && keepScreenOn) {
			wakeLock.acquire();
		}

		if (wifiLock != null) {
			wifiLock.acquire();
		}

		Intent msg = new Intent("de.fentelix.android.webdrive.widget.intent.update");
		sendBroadcast(msg);

		// Matched by substring, so a value containing "start" triggers a scan here and one
		// containing "stop" triggers one in onDestroy.
		String rescan = settings.getString("SdCardRescan", "never");

		// Run rescan if desired
		if (rescan.contains("start")) {
			rescanSdcard();
		}

		// onCreate still runs to the end, so listeners below hear onServiceStart(false) before the
		// service stops.
		if (!running) {
			stopSelf();
		}

		for (int i = 0; i < serviceListeners.size(); i++) {
			ServiceListener listener = serviceListeners.get(i);
			listener.onServiceStart(running);
		}
	}


	@Override
	public void onDestroy() {

		// For http the server and its socket are shut down here. For https this step is skipped
		// and the process is killed after the widget broadcast below.
		if (!connectionType.equals("https")) {
			try {
				if (dav != null) {
					dav.quit();
				}

				if (serverSocket != null) {
					serverSocket.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		Log.d(TAG, "DavDriveService stopped");
		running = false;
		// Starts a fresh history list, so a later start does not show entries from this run.
		history = new ArrayList<>();

		try {
			super.onDestroy();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		clearNotification();

		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}

		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}

		// A local copy of the preferences, read the same way as in onCreate, to get the rescan
		// mode at stop time.
		SharedPreferences settings = getSharedPreferences("de.fentelix.android.webdrive", MODE_PRIVATE);

		String rescan = settings.getString("SdCardRescan", "never");

		if (rescan.contains("stop")) {
			rescanSdcard();
		}

		if (connectionType.equals("https")) {
			// Kill the process once the widget update has been delivered
			Intent msg = new Intent("de.fentelix.android.webdrive.widget.intent.update");
			// The result receiver of an ordered broadcast runs after all other receivers have had
			// the intent, so the widget is updated before the process ends.
			sendOrderedBroadcast(msg, null, new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}, null, -1, null, null);
		} else {
			Intent msg = new Intent("de.fentelix.android.webdrive.widget.intent.update");
			sendBroadcast(msg);
		}

		// Listeners receive running, which is false at this point.
		for (int i = 0; i < serviceListeners.size(); i++) {
			ServiceListener listener = serviceListeners.get(i);
			listener.onServiceStop(running);
		}
	}


	/**
	 * Duplicates are detected with equals, so a listener registered twice is still notified only
	 * once per event.
	 */
	public static void registerServiceListener(ServiceListener listener) {
		if (!serviceListeners.contains(listener)) {
			serviceListeners.add(listener);
		}
	}

	public static void unregisterServiceListener(ServiceListener listener) {
		serviceListeners.remove(listener);
	}


	/**
	 * With ShowNotificationIcon off, no notification is shown and the service is not moved to the
	 * foreground.
	 */
	private void displayNotification() {
		if (settings.getBoolean("ShowNotificationIcon", true)) {
			int icon = R.drawable.icon_service;
			CharSequence tickerText = getText(R.string.notification_service_startup);
			long when = System.currentTimeMillis();
			Notification notification = new Notification(icon, tickerText, when);
			Context context = getApplicationContext();
			CharSequence contentText = getText(R.string.notification_service_switch);
			// The MAIN action and LAUNCHER category let a tap bring the app's main activity up the
			// way the launcher does.
			Intent notificationIntent = new Intent(this, WebDriveActivity.class);
			notificationIntent.setAction(Intent.ACTION_MAIN);
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);
			notification.setLatestEventInfo(context, getText(R.string.app_name),
					contentText, contentIntent);
			// The notification cannot be dismissed by the user and is listed as ongoing while the
			// service runs.
			notification.flags |= Notification.FLAG_NO_CLEAR;
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			ServiceCompat sc = new ServiceCompat(service);
			sc.startForegroundCompat(NOTIFICATION_ID, notification);
		}
	}


	private void clearNotification() {
		// notificationManager is set in onCreate, so this check skips stopping the foreground
		// state only if onCreate never got that far.
		if (notificationManager != null) {
			ServiceCompat sc = new ServiceCompat(service);
			sc.stopForegroundCompat(NOTIFICATION_ID);
		}
	}


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	public static boolean isRunning() {
		return running;
	}


	public static String getServerPort() {
		return serverPort;
	}


	public static WebDriveService getService() {
		return service;
	}


	private void decrementLatch() {
		// The count check keeps a second call from acting after the latch has already been
		// released.
		if (startUpLatch != null && startUpLatch.getCount() > 0) {
			startUpLatch.countDown();
		}
	}


	public static void setUpLatch() {
		startUpLatch = new CountDownLatch(1);
	}


	/**
	 * Returns after the timeout even if the service never started; setUpLatch must run first,
	 * because startUpLatch starts out null.
	 */
	public static void waitForService(long timeOutSec) {
		try {
			startUpLatch.await(timeOutSec, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Log.w(TAG, e.toString());
		}
	}

	/**
      * Creates a ServerSocket based on keystore data given
      */
    private ServerSocket createSSLServerSocket(int port, int queue,
											   InetAddress addr) throws NoSuchAlgorithmException,
		KeyStoreException, CertificateException, FileNotFoundException,
		IOException, UnrecoverableKeyException, KeyManagementException {
        char[] passphrase = PASSPHRASE.toCharArray();
	
        // Keys come from a BKS keystore in the raw resources; passing null trust managers and a
        // null random source to init uses the platform defaults.
        SSLContext ctx = SSLContext.getInstance("TLS");

        KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
        KeyStore ks = KeyStore.getInstance("BKS");

        // Access keystore from resources
        ks.load(getResources().openRawResource(R.raw.certs), passphrase);

        // Initialize SSL context
        kmf.init(ks, passphrase);
        ctx.init(kmf.getKeyManagers(), null, null);

        // Obtain ServerSocketFactory and create socket
        ServerSocketFactory ssf = ctx.getServerSocketFactory();
        return (addr != null) ? ssf.createServerSocket(port, queue, addr)
			: ssf.createServerSocket(port, queue);
    }


	/**
	 * Create a dim screen wakeLock instance
	 */
	@SuppressWarnings("deprecation")
	private PowerManager.WakeLock getWakeLock() {
		PowerManager.WakeLock wl;
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

		// SCREEN_DIM keeps the screen on at low brightness while the lock is held;
		// ON_AFTER_RELEASE resets the screen timeout on release.
		int levelAndFlags = PowerManager.ON_AFTER_RELEASE;

		levelAndFlags |= PowerManager.SCREEN_DIM_WAKE_LOCK;
		wl = pm.newWakeLock(levelAndFlags, "DavDriveService");

		return wl;
	}

	/**
	 * Create a full mode wifiLock instance
	 */
	@SuppressWarnings("deprecation")
	private WifiManager.WifiLock getWifiLock() {
		WifiManager.WifiLock wl;
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// WIFI_MODE_FULL keeps the wifi radio active while the lock is held.
		int type = WifiManager.WIFI_MODE_FULL;
		wl = wm.createWifiLock(type, "piratebox_lock");
		return wl;
	}


	private void rescanSdcard() {
		// Hands the served Root folder to the media scanner
		runMediaScannerOnFile(settings.getString("Root", "/sdcard"), null);
	}


	/**
	 * run only starts the connection; the scan starts in onMediaScannerConnected and the
	 * connection is closed in onScanCompleted, both called by the scanner after run has returned.
	 */
	class MediaScannerThread extends Thread implements MediaScannerConnection.MediaScannerConnectionClient {

		private String file;
		private String mimetype;
		private MediaScannerConnection msc;

		public MediaScannerThread(Context context, String file, String mimetype) {
			this.file = file;
			this.mimetype = mimetype;
			msc = new MediaScannerConnection(context, this);
		}

		@Override
		public void run() {
			msc.connect();
		}

		@Override
		public void onMediaScannerConnected() {
			Log.d(TAG, "Calling media scanner for file: " + file);
			msc.scanFile(file, mimetype);
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			msc.disconnect();
		}

	}
	
	/**
	 * Each overload turns its resource and target into path strings, mapping a null resource to
	 * "". The six-argument forms pass a null target, so no Target extra is added, while a null
	 * target object becomes "".
	 */
	public static void addToHistory(String method, Date dateTime, File resource, boolean success, int code, String message) {
		addToHistory(method, dateTime, resource != null ? resource.getAbsolutePath() : "", success, code, message, null);
	}
	
	public static void addToHistory(String method, Date dateTime, File resource, boolean success, int code, String message, File target) {
		addToHistory(method, dateTime, resource != null ? resource.getAbsolutePath() : "", success, code, message, target != null ? target.getAbsolutePath() : "");
	}
	
	public static void addToHistory(String method, Date dateTime, SafFile resource, boolean success, int code, String message) {
		addToHistory(method, dateTime, resource != null ? resource.getPath() : "", success, code, message, null);
	}
	
	public static void addToHistory(String method, Date dateTime, SafFile resource, boolean success, int code, String message, SafFile target) {
		addToHistory(method, dateTime, resource != null ? resource.getPath() : "", success, code, message, target != null ? target.getPath() : "");
	}
	
	public static void addToHistory(String method, Date dateTime, RootFile resource, boolean success, int code, String message) {
		addToHistory(method, dateTime, resource != null ? resource.getAbsolutePath() : "", success, code, message, null);
	}
	
	public static void addToHistory(String method, Date dateTime, RootFile resource, boolean success, int code, String message, SafFile target) {
		addToHistory(method, dateTime, resource != null ? resource.getAbsolutePath() : "", success, code, message, target != null ? target.getPath() : "");
	}
	
	/**
	 * Needs the service instance from onCreate. The broadcast goes only to this package, and the
	 * in-memory entry leaves out the target.
	 */
	public static void addToHistory(String method, Date dateTime, String path, boolean success, int code, String message, String target) {
        Intent msg = new Intent(HISTORY_INTENT_ADD);
        msg.setPackage(WebDriveService.service.getPackageName());
        msg.putExtra(HISTORY_LIST_EXTRA_METHOD, method);
        msg.putExtra(HISTORY_LIST_EXTRA_TIMESTAMP, dateTime.getTime());
        msg.putExtra(HISTORY_EXTRA_RESOURCE, path);
        msg.putExtra(HISTORY_EXTRA_SUCCESS, success);
        msg.putExtra(HISTORY_EXTRA_CODE, code);
        msg.putExtra(HISTORY_EXTRA_MESSAGE, message);
        if(target != null)
        	msg.putExtra(HISTORY_EXTRA_TARGET, target);
        WebDriveService.service.sendBroadcast(msg);

        history.add(new HistoryEntry(method, dateTime, path, success, code, message));
        
	    // Drop the oldest entries beyond the limit
	    while(history.size() > MAX_HISTORY_ENTRIES) {
	        history.remove(0);
	    }
    }
	
	public static List<HistoryEntry> getHistory() {
	    // Returns the live list, so callers see later additions and removals.
	    return history;
    }


	public void runMediaScannerOnFile(String file, String mimetype) {
		// Uses the static service instance as the context for the scanner connection.
		MediaScannerThread mst = new MediaScannerThread(service, file, mimetype);
		mst.start();
	}
}
