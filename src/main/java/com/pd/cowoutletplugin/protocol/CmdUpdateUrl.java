/*
 * Holds a firmware update URL and returns it as UTF-8 bytes; getUrlBytes throws
 * NullPointerException if no URL was set.
 */
package com.pd.cowoutletplugin.protocol;

import java.io.UnsupportedEncodingException;

/**
 * 固件升级
 */
public class CmdUpdateUrl {

	private String url;
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public byte[] getUrlBytes() {
		byte[] b = null;
	    try {
	    	b = url.getBytes("UTF-8");
	    } catch (UnsupportedEncodingException e) {
	        e.printStackTrace();
	    }

		return b;
	}

	@Override
	public String toString() {
		return "CmdUpdateUrl [url='" + url + "]";
	}

	
}
