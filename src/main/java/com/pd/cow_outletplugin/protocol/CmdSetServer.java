/*
 * Encodes a server address and port as a 6-byte record, with the address int at offset 0 and the
 * port short at offset 4. The record is built with DataHelper helpers and read back through
 * setBytes.
 */
package com.pd.cow_outletplugin.protocol;

import com.pd.cow_outletplugin.util.DataHelper;

/**
 * 设置服务器ip及端口
 */
public class CmdSetServer {
	public static final int SIZE = 6;
	private int ip;
	private short port;

	public int getIp() {
		return ip;
	}

	public void setIp(int ip) {
		this.ip = ip;
	}

	public short getPort() {
		return port;
	}

	public void setPort(short port) {
		this.port = port;
	}

	public void setBytes(byte[] data, int index) {
		if (data == null || data.length < index + SIZE) {
			throw new ArrayIndexOutOfBoundsException("data length=" + (data == null ? "null" : data.length)
					+ ", index=" + index + ", SIZE=" + SIZE);
		}
		this.setIp(DataHelper.bytesToInt(data, index));
		this.setPort(DataHelper.bytesToShort(data, index + 4));
	}

	public byte[] getBytes() {
		byte[] data = new byte[SIZE];

		System.arraycopy(DataHelper.intToBytes(this.ip), 0, data, 0, 4);
		System.arraycopy(DataHelper.shortToByteArray(port), 0, data, 4, 2);

		return data;
	}

	public CmdSetServer() {

	}

	/**
	 * The port is cast to short, so values above 32767 wrap: 65535 is stored and printed as -1.
	 */
	public CmdSetServer(String ip, int port) {
		setIp(ip);
		setPort((short) port);

	}

	/**
	 * Converts dotted text the same way as CmdRConfigEntity does, through little_ipToBytesByReg
	 * and bytesToInt.
	 */
	public void setIp(String ip) {
		this.setIp(DataHelper.bytesToInt(DataHelper.little_ipToBytesByReg(ip), 0));
	}

	@Override
	public String toString() {
		return "CmdSetServer [ip=" + DataHelper.little_intToIp(ip) + ", port=" + port + "]";
	}
}
