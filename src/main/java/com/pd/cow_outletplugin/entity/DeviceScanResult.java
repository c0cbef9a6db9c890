/*
 * Serializable per-device record holding identity, network address, online flags and latest
 * status, exposed through plain getters and setters with no validation. LongConnectController
 * reads bssid to choose UDP or TCP polling and uses the firmware TCP IP and port as the TCP
 * target. It also reads mac to build the status entity and lastFreshTime to detect stale devices.
 */
package com.pd.cow_outletplugin.entity;

import com.pd.cow_outletplugin.protocol.CmdStatusEntity;
import com.pd.cow_outletplugin.protocol.ProtocolEntity;

import java.io.Serializable;

public class DeviceScanResult implements Serializable {

	/**
	 * Fixed serial version, so changing field types or removing fields can make previously
	 * serialized instances unreadable.
	 */
	private static final long serialVersionUID = 17273456L;
	/**
	 * Defaults to true, so a new record starts checked.
	 */
	private boolean isChecked=true;
	private String mac;
	private String ip;
	private String name;
	/**
	 * New records report type 3 until setDeviceType is called.
	 */
	private int deviceType = 3;
	private String phoneMac;
	/**
	 * Millisecond timestamp; LongConnectController subtracts it from System.currentTimeMillis()
	 * and compares with 10000 ms, so the default 0 makes a new record count as stale at once.
	 */
	private long lastFreshTime;
	/**
	 * CmdStatusEntity and ProtocolEntity must themselves be Serializable, or serializing a record
	 * with these fields set throws NotSerializableException.
	 */
	private CmdStatusEntity status;
	private ProtocolEntity entity;
	/**
	 * Used with firmware_tcp_port as the serverIp and port for TCP status polling.
	 */
	private String firmware_tcp_ip;
	private int firmware_tcp_port;
	private int remoteOnLine = 0;
	private boolean isTcpOnLine;  //用来判断是否tcp在线
	private boolean isUdpOnLine;  //用来标记是否是UDPOnline
	private boolean isLocked;    //是否被锁住
	/**
	 * Shared by two accessor pairs, getDevice_id/setDevice_id and getDeviceId/setDeviceId, which
	 * read and write this same value.
	 */
	private String device_id;
	private String bind_phone;
	/**
	 * Separate from total_runtime: getTotalRuntime and getTotal_runtime read different fields, so
	 * a value set through one pair is not seen by the other.
	 */
	private String totalRuntime;
	private String nickname;
	private String version;
	/**
	 * Public as well as behind isErrPass/setErrPass, so callers can change it without the setter.
	 */
	public boolean isErrPass;
	private String total_runtime;
	/**
	 * LongConnectController passes this to StringUtils.isUdp to pick UDP or TCP polling.
	 */
	private String bssid;
	private int corporationId;
	private String model;
	private int product_id;

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public String getFirmware_tcp_ip() {
		return firmware_tcp_ip;
	}

	public void setFirmware_tcp_ip(String firmware_tcp_ip) {
		this.firmware_tcp_ip = firmware_tcp_ip;
	}

	public int getFirmware_tcp_port() {
		return firmware_tcp_port;
	}

	public void setFirmware_tcp_port(int firmware_tcp_port) {
		this.firmware_tcp_port = firmware_tcp_port;
	}

	public String getTotal_runtime() {
		return total_runtime;
	}

	public void setTotal_runtime(String total_runtime) {
		this.total_runtime = total_runtime;
	}
	
	public String getBindPhone() {
		return bind_phone;
	}

	public void setBindPhone(String bind_phone) {
		this.bind_phone = bind_phone;
	}

	public String getBssid() {
		return bssid;
	}

	public void setBssid(String bssid) {
		this.bssid = bssid;
	}

	public String getDevice_id() {
		return device_id;
	}

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}

	public String getNickName() {
		return nickname;
	}

	public void setNickName(String nickname) {
		this.nickname = nickname;
	}

	public ProtocolEntity getEntity() {
		return entity;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setEntity(ProtocolEntity entity) {
		this.entity = entity;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoneMac() {
		return phoneMac;
	}

	public void setPhoneMac(String phoneMac) {
		this.phoneMac = phoneMac;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public long getLastFreshTime() {
		return lastFreshTime;
	}

	public void setLastFreshTime(long lastFreshTime) {
		this.lastFreshTime = lastFreshTime;
	}

	public CmdStatusEntity getStatus() {
		return status;
	}

	public void setStatus(CmdStatusEntity status) {
		this.status = status;
	}

	public int getRemoteOnLine() {
		return remoteOnLine;
	}

	public void setRemoteOnLine(int remoteOnLine) {
		this.remoteOnLine = remoteOnLine;
	}

	public boolean isTcpOnLine() {
		return isTcpOnLine;
	}

	public void setTcpOnLine(boolean isTcpOnLine) {
		this.isTcpOnLine = isTcpOnLine;
	}

	public boolean isUdpOnLine() {
		return isUdpOnLine;
	}

	public void setUdpOnLine(boolean isUdpOnLine) {
		this.isUdpOnLine = isUdpOnLine;
	}

	public boolean isLocked() {
		return isLocked;
	}

	public void setLocked(boolean isLocked) {
		this.isLocked = isLocked;
	}

	public String getDeviceId() {
		return device_id;
	}

	public void setDeviceId(String deviceId) {
		this.device_id = deviceId;
	}

	public String getTotalRuntime() {
		return totalRuntime;
	}

	public void setTotalRuntime(String totalRuntime) {
		this.totalRuntime = totalRuntime;
	}

	public boolean isErrPass() {
		return isErrPass;
	}

	public void setErrPass(boolean isErrPass) {
		this.isErrPass = isErrPass;
	}

	public int getCorporationId() {
		return corporationId;
	}

	public void setCorporationId(int corporationId) {
		this.corporationId = corporationId;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public int getProductId() {
		return product_id;
	}

	public void setProductId(int product_id) {
		this.product_id = product_id;
	}
}
