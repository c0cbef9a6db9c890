/*
 * Builds the 6-byte body that sets a device's server address: the IPv4 address as a 4-byte int,
 * followed by the port as a 2-byte short.
 */
package com.pd.cowoutletplugin.protocol;

import com.pd.cowoutletplugin.util.DataHelper;

public class CmdSetServer {
    private int ip;
    private short port;

    public CmdSetServer() {
    }

    public CmdSetServer(String ip, int port) {
        setIpString(ip);
        // Ports above 32767 become negative shorts but keep their 16 bits; for example, 50000 is
        // stored as -15536, and toString masks it with 0xFFFF to print 50000 again.
        setPort((short) port);
    }

    public void setIp(int ip) {
        this.ip = ip;
    }

    public void setIpString(String ip) {
        byte[] addressBytes = DataHelper.ipToBytes(ip);
        setIp(DataHelper.bytesToInt(addressBytes, 0));
    }

    public void setPort(short port) {
        this.port = port;
    }

    public byte[] toBytes() {
        byte[] data = new byte[4 + 2];
        System.arraycopy(DataHelper.intToBytes(ip), 0, data, 0, 4);
        System.arraycopy(DataHelper.shortToBytes(port), 0, data, 4, 2);
        return data;
    }

	@Override
	public String toString() {
		return "CmdSetServer [ip=" + DataHelper.intToIp(ip) + ", port=" + (port & 0xFFFF) + "]";
	}

}
