/*
 * Immutable outcome of one provisioning run: EsptouchTask builds it either from a device's answer
 * (success, its MAC as BSSID, its address) or, with no answer, as a failure that records only
 * whether the run was cancelled.
 */
package com.pd.cow_outletplugin.esptouch;

import java.net.InetAddress;

public class EsptouchResult implements IEsptouchResult {

	private final boolean suc;
	private final boolean cancelled;
	private final String bssid;
	private final InetAddress inetAddress;

	public EsptouchResult(boolean suc, boolean cancelled, String bssid, InetAddress inetAddress) {
		this.suc = suc;
		this.cancelled = cancelled;
		this.bssid = bssid;
		this.inetAddress = inetAddress;
	}

	@Override
	public boolean isSuc() {
		return suc;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public String getBssid() {
		return bssid;
	}

	@Override
	public InetAddress getInetAddress() {
		return inetAddress;
	}
}
