/*
 * Polls device status on a fixed timer. startConn schedules MyTask on a Timer background thread to
 * run every six seconds, and each tick polls either one device or the whole device list. A MAC
 * passed to the first constructor selects the one device; the list constructor leaves the MAC
 * unset and selects the list. For each device, the bssid decides whether a UDP or a TCP status
 * request goes through ProtocolManager. When there is no network, and for list devices not
 * refreshed within ten seconds, message 512 is posted to the handler with the device index as
 * arg1. pauseConn and stopConn cancel the timer and pause or remove all protocol controllers.
 */
package com.pd.cow_outletplugin.controller;

import android.app.Activity;
import android.os.Handler;

import com.pd.communication.RestClient;
import com.pd.cow_outletplugin.activity.DeviceControlActivity;
import com.pd.cow_outletplugin.entity.DeviceScanResult;
import com.pd.cow_outletplugin.network.ProtocolManager;
import com.pd.cow_outletplugin.network.ProtocolTcpController;
import com.pd.cow_outletplugin.network.ProtocolUdpController;
import com.pd.cow_outletplugin.network.TcpKeyObject;
import com.pd.cow_outletplugin.network.UdpKeyObject;
import com.pd.cow_outletplugin.protocol.ProtocolEntity;
import com.pd.cow_outletplugin.protocol.ProtocolUtils;
import com.pd.engine.AppEngine;
import com.pd.util.NetworkUtils;
import com.pd.util.StringUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LongConnectController {
	private Activity mActivity;
	private Handler mHandler;
	DeviceScanResult device;
	String mDeviceMac;
	String mBssid;

	private List<DeviceScanResult> deviceScanResultList;

	public List<DeviceScanResult> getDeviceScanResultList() {
		return deviceScanResultList;
	}

	public void setDeviceScanResultList(
			List<DeviceScanResult> deviceScanResultList) {
		this.deviceScanResultList = deviceScanResultList;
	}

	/**
	 * Timer period in milliseconds: MyTask runs at once and then every 6000 ms.
	 */
	private final long outTime = 6 * 1000;
	
	/**
	 * A list device whose lastFreshTime is more than 10000 ms old gets message 512 on each tick.
	 */
	private final long resetStatuTime = 10 * 1000;

	private Timer mTimer;
	private MyTask myTask;
	/**
	 * Set true only inside MyTask.run, so startConn's guard blocks a second timer only after the
	 * first tick has run; pauseConn and stopConn clear it.
	 */
	boolean isStart;

	public LongConnectController(Activity activity, Handler handler,
			DeviceScanResult device, String deviceMac,String bssid) {
		mActivity = activity;
		this.device = device;
		mHandler = handler;
		mDeviceMac = deviceMac;
		mBssid = bssid;

	}

	public LongConnectController(Activity activity, Handler handler,
			List<DeviceScanResult> deviceScanResultList) {
		mActivity = activity;
		mHandler = handler;
		this.deviceScanResultList = deviceScanResultList;
	}

	/**
	 * Builds a fresh Timer and task each time, since a cancelled Timer cannot be scheduled again.
	 */
	public void startConn() {
		if (!isStart) {
			mTimer = new Timer();
			myTask = new MyTask();
			mTimer.schedule(myTask, 0, outTime);
		}
	}

	/**
	 * Pauses the protocol controllers, whereas stopConn removes them; both drop the timer so
	 * startConn can build a new one.
	 */
	public void pauseConn() {
		isStart = false;
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		ProtocolTcpController.pauseAllController();
		ProtocolUdpController.pauseAllController();
	}

	public void stopConn() {
		 isStart = false;
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		ProtocolTcpController.removeAllController();
		ProtocolUdpController.removeAllController();
	}

	/**
	 * UDP status poll on port 8997 with no entity; it is not tied to any one device.
	 */
	private void doUdpHandle() {
		UdpKeyObject keyObject = new UdpKeyObject();
		keyObject.port = 8997;
		ProtocolManager.getInstance().autoUDPStatusMessage(null, keyObject);
	}

	/**
	 * The TCP target is the device's firmware IP and port; in single mode this is the device
	 * passed to the first constructor.
	 */
	private void doTcpHandle(ProtocolEntity entity, DeviceScanResult device) {
		TcpKeyObject keyObject = new TcpKeyObject();
		keyObject.productId = 11;
		keyObject.serverIp = device.getFirmware_tcp_ip();
		keyObject.port = device.getFirmware_tcp_port();
		ProtocolManager.getInstance().autoTCPStatusMessage(entity, keyObject);
	}

	class MyTask extends TimerTask {

		@Override
		public void run() {
		    isStart = true;
			// No server IP yet: skip this tick without sending anything.
			if (RestClient.DJN_TCP_SERVER_IP == null) {
				return;
			}
			if (NetworkUtils.isNetworkAvailable(mActivity)) {
				// A null mDeviceMac selects list mode; the list constructor never sets it.
				if (mDeviceMac == null) {
					//局域网或广域网
					handleList();
				} else {
					//单个设备控制
					handleSingle();
				}
			} else {
				// Offline: in list mode every index gets message 512; in single mode the activity
				// must be a DeviceControlActivity, and updateTimeOut is called on the timer
				// thread.
				if (mDeviceMac == null) {
					int size = deviceScanResultList.size();
					for (int i = 0; i < size; i++) {
				        mHandler.obtainMessage(512, i, 0, null).sendToTarget();
					}
				} else {
					((DeviceControlActivity) mActivity).updateTimeOut();
				}
			}
		}
	};

	private void handleSingle() {
			if (StringUtils.isUdp(mActivity, mBssid)) {
				doUdpHandle();
			} else {
				ProtocolEntity entity = ProtocolUtils.getEntityByCmdStatus(
						AppEngine.getInstance().getPhoneNum(), mDeviceMac);
				doTcpHandle(entity, device);
			}
	}

	private long lastTime;

	private void handleList() {
		boolean useUdp = false;
		boolean useTcp = false;
		long currentTime = System.currentTimeMillis();
		lastTime = currentTime;
		int size = deviceScanResultList.size();
		for (int i = 0; i < size; i++) {
			DeviceScanResult device = deviceScanResultList.get(i);
			// Example: a lastFreshTime 10001 ms before now gives diff 10001, which is over 10000,
			// so message 512 with arg1 = i is sent; the status request below is sent either way.
			long diff = currentTime - device.getLastFreshTime();
			if (diff > resetStatuTime) {
			    mHandler.obtainMessage(512, i, 0, null).sendToTarget();
			}
			if (StringUtils.isUdp(mActivity, device.getBssid())) {
				useUdp = true;
				doUdpHandle();
			} else {
				useTcp = true;
				ProtocolEntity entity = ProtocolUtils.getEntityByCmdStatus(
						AppEngine.getInstance().getPhoneNum(), device.getMac());
				doTcpHandle(entity, device);
			}
		}
		// Drops the controllers of any protocol that no device used this tick; with an empty list
		// both the UDP and TCP controllers are removed.
		if (!useUdp) {
			ProtocolUdpController.removeAllController();
		}
		if (!useTcp) {
			ProtocolTcpController.removeAllController();
		}
	}

}
