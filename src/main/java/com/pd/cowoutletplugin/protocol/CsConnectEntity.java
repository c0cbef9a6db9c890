/*
 * Decodes an 86-byte network settings block from a device reply: six one-byte mode fields, SSID
 * and password strings, and four IPv4 values. parse fills every field at a fixed offset. The
 * getters and toString return the IPv4 values as dotted strings through DataHelper.intToIp.
 * CmdRConfigEntity embeds this block at offset 12 of its reply.
 */
package com.pd.cowoutletplugin.protocol;

import com.pd.cowoutletplugin.util.DataHelper;

import java.io.UnsupportedEncodingException;

/**
 * 查询设备详情时的返回码
 */
public class CsConnectEntity {
	private byte save; // 是否保存标志。 1表示保存设置到config文件中。否则0表示不保存到config文件中
	private byte mode; // 工作模式：表示使用WIFI还是AP
	// OPMODE_WIFI        0x0                     /* 在开机后WIFI模块WIFI模式 */
	// OPMODE_AP           0x1                     /* 在开机后WIFI模块AP模式 */
	private byte enathMode; // ether net模式。以太网模式
	// ETHERNET_MODE_DHCP     0x0                     /* 以太网处于DHCP模式 */
	// ETHERNET_MODE_STATIC    0x1                     /* 以太网处于固定地址模式 */
	private byte enencryptMode; // 加密模式。WIFI加密模式
										// AUTH_OPEN          0 /* OPEN */
										// AUTH_WEP             1 /* WEP */
										// AUTH_WPA             2 /* WPA */
										// AUTH_WPA2            3 /* WPA """2 */
	private byte channel; // 使用哪个通道通信
	private byte indexKey; // 加密秘钥索引
	private String ssid; // Your ssid name
	private String passwd; // Your password
	private int ip; // 设备的ip 000 000 000 000 netorder
	private int mask; // 设备的 netmask 000 000 000 000 netorder
	private int gw; // 设备的 gateway 000 000 000 000 netorder
	private int dns; // 有些没有使用的dns（用设备第一路由）

	/**
	 * Formats the stored int as a dotted address through intToIp, as getMask, getGw and getDns
	 * also do.
	 */
	public String getIp() {
		return DataHelper.intToIp(ip);
	}

	public void setSave(byte save) {
		this.save = save;
	}

	public void setIp(int ip) {
		this.ip = ip;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public void parse(byte[] data, int index) {
		// Layout from index: save, mode, ethernet mode, encryption mode, channel and key index at
		// bytes 0-5, SSID at 6-37, password at 38-69, then ip at 70, mask at 74, gateway at 78 and
		// DNS at 82, ending at 86.
		if (data == null || data.length < index + 86) {
			throw new ArrayIndexOutOfBoundsException("data length="
					+ data.length + ", index=" + index + ", SIZE=" + 86);
		}

		// Single-byte fields are copied as signed Java bytes, so raw values above 127 read as
		// negative numbers.
		setSave(data[index]);
		setMode(data[index + 1]);
		setEnathMode(data[index + 2]);
		setEnencryptMode(data[index + 3]);
		setChannel(data[index + 4]);
		setIndexKey(data[index + 5]);
		try {
			// Both strings are read as fixed 32-byte UTF-8 slots; trim() removes the NUL padding
			// and any surrounding spaces, since it strips every char up to U+0020.
			setSsid(new String(data, index + 6, 32, "UTF-8").trim());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		try {
			setPasswd(new String(data, index + 6 + 32, 32, "UTF-8").trim());
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		// IPv4 fields are kept as the raw ints that bytesToInt returns and are only formatted when
		// read, so their setters expect that same int form rather than a dotted string.
		setIp(DataHelper.bytesToInt(data, index + 6 + 32 + 32));
		setMask(DataHelper.bytesToInt(data, index + 6 + 32 + 32 + 4));
		setGw(DataHelper.bytesToInt(data, index + 6 + 32 + 32 + 4 + 4));
		setDns(DataHelper.bytesToInt(data, index + 6 + 32 + 32 + 4 + 4 + 4));
	}

	/**
	 * @return the mask
	 */
	public String getMask() {
		return DataHelper.intToIp(mask);
	}

	/**
	 * @param mode
	 *            the mode to set
	 */
	public void setMode(byte mode) {
		this.mode = mode;
	}

	/**
	 * @param passwd
	 *            the passwd to set
	 */
	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	/**
	 * @param mask
	 *            the mask to set
	 */
	public void setMask(int mask) {
		this.mask = mask;
	}

	/**
	 * @return the gw
	 */
	public String getGw() {
		return DataHelper.intToIp(gw);
	}

	/**
	 * @param enath_mode
	 *            the enath_mode to set
	 */
	public void setEnathMode(byte enath_mode) {
		this.enathMode = enath_mode;
	}

	/**
	 * @param gw
	 *            the gw to set
	 */
	public void setGw(int gw) {
		this.gw = gw;
	}

	/**
	 * @return the dns
	 */
	public String getDns() {
		return DataHelper.intToIp(dns);
	}

	/**
	 * @param enencrypt_mode
	 *            the enencrypt_mode to set
	 */
	public void setEnencryptMode(byte enencrypt_mode) {
		this.enencryptMode = enencrypt_mode;
	}

	/**
	 * @param dns
	 *            the dns to set
	 */
	public void setDns(int dns) {
		this.dns = dns;
	}

	/**
	 * @param channel
	 *            the channel to set
	 */
	public void setChannel(byte channel) {
		this.channel = channel;
	}

	/**
	 * @param index_key
	 *            the index_key to set
	 */
	public void setIndexKey(byte index_key) {
		this.indexKey = index_key;
	}

	@Override
	public String toString() {
		return "CsConnectEntity [save=" + save + ", mode=" + mode
				+ ", enath_mode=" + enathMode + ", enencrypt_mode="
				+ enencryptMode + ", channel=" + channel + ", index_key="
				+ indexKey + ", ssid=" + ssid + ", passwd=" + passwd + ", ip="
				+ getIp() + ", mask=" + getMask() + ", gw=" + getGw()
				+ ", dns=" + getDns() + "]";
	}

}
