/*
 * Holds one device configuration record and converts it to and from a fixed 112-byte layout.
 * setBytes first checks that a full record fits after the given offset, then decodes each field at
 * its fixed position. getBytes writes the same positions into a new zero-filled array. Text fields
 * take 32 bytes each and are trimmed on reading, and numbers go through DataHelper's integer
 * helpers. The remote server address can also be set from dotted text.
 */
package com.pd.cow_outletplugin.protocol;

import android.util.Log;

import com.pd.cow_outletplugin.util.DataHelper;

import java.io.UnsupportedEncodingException;

public class CmdRConfigEntity {
	/**
	 * Sum of the field widths: three 32-byte texts, three 4-byte ints, a 2-byte port and two
	 * single bytes, so 96 + 12 + 2 + 2 = 112.
	 */
	public static final int SIZE = 112;
	private String version; // 版本信息
	private String ssid; // SSID
	private String passwd; // 密码
	private int ip; // ip
	private int remote_server; // 远程服务器
	private int runtime; // 开机时间
	private short remote_port; // 远程服务器端口
	private byte mode; // 工作模式
	private byte rssi; // 接收信号强度

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getRuntime() {
		return runtime;
	}

	public void setRuntime(int runtime) {
		this.runtime = runtime;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public int getIp() {
		return ip;
	}

	public void setIp(int ip) {
		this.ip = ip;
	}

	/**
	 * The stored byte widens to int with its sign, so a mode byte of 0xFF reads as -1; getRssi
	 * behaves the same way.
	 */
	public int getMode() {
		return mode;
	}

	public void setMode(byte mode) {
		this.mode = mode;
	}

	public int getRssi() {
		return rssi;
	}

	public void setRssi(byte rssi) {
		this.rssi = rssi;
	}

	public int getRemote_server() {
		return remote_server;
	}

	public void setRemote_server(int remote_server) {
		this.remote_server = remote_server;
	}

	/**
	 * Packs the dotted address into the int through little_ipToBytesByReg and bytesToInt;
	 * getRemote_serverStr turns it back with little_intToIp.
	 */
	public void setRemote_server(String ip) {
		this.setRemote_server(DataHelper.bytesToInt(DataHelper.little_ipToBytesByReg(ip), 0));
	}

	public String getRemote_serverStr() {
		return DataHelper.little_intToIp(this.remote_server);
	}

	public int getRemote_port() {
		return remote_port;
	}

	public void setRemote_port(short remote_port) {
		this.remote_port = remote_port;
	}

	public void setBytes(byte[] data, int index) {
		Log.i("Dta", "config record at " + index);
		// A record at offset index needs index + 112 bytes, so a 112-byte array fits only index 0;
		// null or short input throws before any field changes.
		if (data == null || data.length < index + SIZE) {
			throw new ArrayIndexOutOfBoundsException("data length=" + (data == null ? "null" : data.length)
					+ ", index=" + index + ", SIZE=" + SIZE);
		}
		// Version and password decode with the platform default charset and the SSID with UTF-8;
		// trim strips the zero padding because NUL sorts below the space character.
		this.setVersion(new String(data, index, 32).trim());
		this.setRuntime(DataHelper.bytesToInt(data, index + 32));
		try {
			this.setSsid(new String(data, index + 36, 32, "UTF-8").trim());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		this.setPasswd(new String(data, index + 68, 32).trim());
		this.setIp(DataHelper.bytesToInt(data, index + 100));
		this.setRemote_server(DataHelper.bytesToInt(data, index + 104));
		// Reads four bytes starting at 108 and keeps only the low 16 bits of the result as the
		// port.
		this.setRemote_port((short) DataHelper.bytesToInt(data, index + 108));
		this.setMode(data[index + 110]);
		this.setRssi(data[index + 111]);
	}

	public byte[] getBytes() {
		// Each string must encode to at most 32 bytes, since its full length is copied from the
		// field start; shorter text leaves the zero padding that setBytes trims.
		byte[] data = new byte[SIZE];
		try {
			System.arraycopy(version.getBytes("UTF-8"), 0, data, 0, version.getBytes("UTF-8").length);
			System.arraycopy(DataHelper.intToBytes(runtime), 0, data, 32, 4);
			System.arraycopy(ssid.getBytes("UTF-8"), 0, data, 36, ssid.getBytes("UTF-8").length);
			System.arraycopy(passwd.getBytes("UTF-8"), 0, data, 68, passwd.getBytes("UTF-8").length);
			System.arraycopy(DataHelper.intToBytes(ip), 0, data, 100, 4);
			System.arraycopy(DataHelper.intToBytes(remote_server), 0, data, 104, 4);
			System.arraycopy(DataHelper.shortToBytesF(remote_port), 0, data, 108, 2);
			data[110] = this.mode;
			data[111] = this.rssi;
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this catch is not expected
			// to run.
			e.printStackTrace();
		}
		return data;
	}

	@Override
	public String toString() {
		// The labels differ from the fields: onoff shows version, addr shows runtime, conn shows
		// mode, system_time shows ssid and arg shows passwd; ip and rssi are not printed.
		return "CmdRConfigEntity [onoff=" + version + ", addr=" + runtime + ", conn={" + mode + "}"
				+ ", remote_server=" + getRemote_serverStr() + ", remote_port=" + remote_port + ", system_time="
				+ ssid + ", arg=" + passwd + "]";
	}

	/**
	 * Builds a sample record and prints its text form without encoding it.
	 */
	public static void main(String args[]) {
		CmdRConfigEntity configInfo = new CmdRConfigEntity();
		configInfo.setVersion("3.1 1445485339 X1");
		configInfo.setRuntime(111);
		configInfo.setSsid("ssid");
		configInfo.setPasswd("passwd");
		configInfo.setIp(1111);
		configInfo.setRemote_server("192.168.1.231");
		configInfo.setRemote_port((short) 22);
		configInfo.setMode((byte) 1);
		configInfo.setRssi((byte) 2);
		System.out.println(configInfo.toString());
	}
}
