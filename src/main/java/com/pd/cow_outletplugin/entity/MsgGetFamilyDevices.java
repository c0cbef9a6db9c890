/*
 * Mutable holder of four request fields: method code, user id, author code and version. Each has a
 * plain getter and setter with no checks, so an unset string stays null and the method code stays
 * 0.
 */
package com.pd.cow_outletplugin.entity;

public class MsgGetFamilyDevices {
 
	private int nns_method;
	private String nns_user_id;
	private String nns_author_code;
	private String nns_version;
	
	
	public int getNns_method() {
		return nns_method;
	}
	public void setNns_method(int nns_method) {
		this.nns_method = nns_method;
	}
	public String getNns_user_id() {
		return nns_user_id;
	}
	public void setNns_user_id(String nns_user_id) {
		this.nns_user_id = nns_user_id;
	}
	public String getNns_author_code() {
		return nns_author_code;
	}
	public void setNns_author_code(String nns_author_code) {
		this.nns_author_code = nns_author_code;
	}
	public String getNns_version() {
		return nns_version;
	}
	public void setNns_version(String nns_version) {
		this.nns_version = nns_version;
	}
	
	
	
}
