package de.fentelix.android.webdrive.service;

import android.app.Notification;
import android.app.Service;

/**
 * Moves a service to the foreground with its notification and back.
 */
public class ServiceCompat {
	private Service service;

	public ServiceCompat(Service service) {
		this.service = service;
	}

	public void startForegroundCompat(int id, Notification notification) {
		service.startForeground(id, notification);
	}

	public void stopForegroundCompat(int id) {
		service.stopForeground(true);
	}
}
