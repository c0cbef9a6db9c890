/*
 * Carries a firmware upgrade URL as raw UTF-8 bytes of any length: setBytes decodes a given span
 * and getBytes returns the encoded text.
 */
package com.pd.cow_outletplugin.protocol;

import com.pd.cow_outletplugin.util.DataHelper;

import java.io.UnsupportedEncodingException;

/**
 * 远程升级URL
 */
public class CmdUpdateUrl {

	private String url;

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setBytes(byte[] data, int index, int length) {
		try {
			// Nothing is checked or trimmed here: the span must lie inside data, and any padding
			// stays in the URL.
			this.url = new String(data, index, length, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public byte[] getBytes() {

		try {
			return url.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Prints a sample URL as hex and as text.
	 */
	public static void main(String args[]) {
		CmdUpdateUrl urlUp = new CmdUpdateUrl();
		urlUp.setUrl("http://firmware.example/images/LPT200S2W_UPGRADE_V1.0.08.bin");
		System.out.println(DataHelper.byteArrayToHexString(urlUp.getBytes()));
		System.out.println(urlUp.toString());
	}

	@Override
	public String toString() {
		return "CmdUpdateUrl [url='" + url + "]";
	}
}
