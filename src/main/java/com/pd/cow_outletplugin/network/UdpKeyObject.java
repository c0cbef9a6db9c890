/*
 * Pairs a device IP with a port as a key whose equality compares both fields, where two null IPs
 * count as equal.
 */
package com.pd.cow_outletplugin.network;

public class UdpKeyObject {

	public UdpKeyObject() {
	}

	public String deviceIp;
	public int port;

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof UdpKeyObject) {
			UdpKeyObject info = (UdpKeyObject) obj;
			boolean sameIp = deviceIp == null ? info.deviceIp == null
					: deviceIp.equals(info.deviceIp);
			return (sameIp && info.port == port);

		} else {
			return false;
		}
		

	}

	@Override
	public String toString() {
		return "UdpKeyObject [deviceIp=" + deviceIp + ", port=" + port + "]";
	}
	
	

}
