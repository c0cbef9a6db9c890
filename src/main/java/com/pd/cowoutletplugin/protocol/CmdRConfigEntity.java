/*
 * Decodes a 146-byte configuration reply into a status word, an address, a nested network settings
 * block and the remote server settings. parse reads every field at a fixed offset from index, and
 * toString prints them with the remote server shown as a dotted IP.
 */
package com.pd.cowoutletplugin.protocol;

import com.pd.cowoutletplugin.util.DataHelper;

/**
 * 解析设备返回到手机的返回码
 */
public class CmdRConfigEntity {

	private int onOff;
	private String addr;
	CsConnectEntity conn = new CsConnectEntity();
	private int remoteServer;
	private int remotePort;
	private long systemTime;
	private String arg;
	public String getAddr() {
		return addr;
	}

	public void setOnOff(int onoff) {
		this.onOff = onoff;
	}

	public void setSystemTime(long systemTime) {
		this.systemTime = systemTime;
	}

	public void setConn(CsConnectEntity conn) {
		this.conn = conn;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public void parse(byte[] data, int index) {
		// Layout from index: word at 0, address at 4, 86-byte CsConnectEntity at 12, server at 98,
		// port at 102, 8-byte time at 106, 32-byte arg at 114, ending at 146.
		if (data == null || data.length < index + 146) {
			throw new ArrayIndexOutOfBoundsException("data length="
					+ data.length + ", index=" + index + ", SIZE=146");
		}

		setOnOff(DataHelper.bytesToInt(data, index));
		setAddr(ProtocolBodyUtils.readMac(data, index + 4));
		if (conn == null) {
			conn = new CsConnectEntity();
		}
		// A new CsConnectEntity is parsed on every call and replaces conn.
		CsConnectEntity entitiy = new CsConnectEntity();
		entitiy.parse(data, index + 12);
		setConn(entitiy);

		setRemoteServer(DataHelper.bytesToInt(data, index + 12 + 86));
		setRemotePort(DataHelper.bytesToInt(data, index + 16 + 86));
		setSystemTime(DataHelper.bytesToLong(data, index + 20 + 86));
		setArg(DataHelper.bytesToString(data, index + 28 + 86, 32));

	}

	public String getRemoteServer() {
		return DataHelper.intToIp(remoteServer);

	}

	public void setRemoteServer(int remote_server) {
		this.remoteServer = remote_server;
	}

	public void setArg(String arg) {
		this.arg = arg;
	}

	@Override
	public String toString() {
		return "CmdRConfigEntity [onoff=" + onOff + ", addr=" + addr
				+ ", conn={" + conn.toString() + "}, remote_server=" + getRemoteServer()
				+ ", remote_port=" + remotePort + ", system_time="
				+ systemTime + ", arg=" + arg + "]";
	}

	public void setRemotePort(int remote_port) {
		this.remotePort = remote_port;
	}

}
