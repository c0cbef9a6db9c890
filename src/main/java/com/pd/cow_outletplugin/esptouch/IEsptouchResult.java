/*
 * Outcome of an esptouch task: success, cancellation, a BSSID string and an InetAddress.
 */
package com.pd.cow_outletplugin.esptouch;

import java.net.InetAddress;

public interface IEsptouchResult
{
	public boolean isSuc();

	public boolean isCancelled();

	public String getBssid();

	public InetAddress getInetAddress();
}
