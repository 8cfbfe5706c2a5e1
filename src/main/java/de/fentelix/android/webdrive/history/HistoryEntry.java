/*
 * Holds one line of the request history: the WebDAV method, when it was answered, the resource,
 * whether it succeeded, and the status code and message.
 */
package de.fentelix.android.webdrive.history;

import java.util.Date;

/**
 * One answered WebDAV request.
 */
public class HistoryEntry {
	private String method;
	private Date date;
	private String resource;
	private boolean success;
	private int code;
	private String message;

	/**
	 * Every field is set only here, and no setter follows. The Date is stored and returned as the
	 * same object.
	 */
	public HistoryEntry(String method, Date date, String resource, boolean success, int code, String message) {
		this.method = method;
		this.date = date;
		this.resource = resource;
		this.success = success;
		this.code = code;
		this.message = message;
	}

	public String getMethod() {
		return method;
	}

	public Date getDate() {
		return date;
	}

	public String getResource() {
		return resource;
	}

	public boolean isSuccess() {
		return success;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
