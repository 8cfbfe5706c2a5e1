/*
 * Callback contract for reporting whether a service start or stop succeeded.
 */
package de.fentelix.android.webdrive;

public interface ServiceListener
{
	public void onServiceStart(boolean success);
	public void onServiceStop(boolean success);
}
