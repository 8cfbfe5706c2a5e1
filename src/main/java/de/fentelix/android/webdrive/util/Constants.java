package de.fentelix.android.webdrive.util;

public final class Constants {
	public static final String TAG = "DavDrive";

	/** Password used while none is stored in the settings. */
	public static final String DEFAULT_PASSWD = "passwd";

	/** Key that the stored password is encrypted with. */
	public static final String SEC_KEY = "de.fentelix.android.webdrive";

	/** Socket timeout of the WebDAV server in milliseconds. */
	public static final int SOCKET_TIMEOUT = 60000;

	private Constants() { }
}
