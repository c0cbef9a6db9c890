/*
 * Adds a batch of scanned smart-socket devices one at a time. configDevice sends the head device a
 * set-server command over UDP. The reply comes back through the event bus to setServer, which asks
 * the server to add the device to the family. The server's JSON answer reaches addFamilyResult,
 * which removes that device and either configures the next one or ends the activity. deviceList
 * and currentIndex are shared across these steps, and gps is filled in later by the location
 * handler.
 */
package com.pd.cow_outletplugin.protocol;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.baidu.location.BDLocation;
import com.pd.R;
import com.pd.communication.RestClient;
import com.pd.cow_outletplugin.activity.BaseActivity;
import com.pd.cow_outletplugin.activity.DeviceAddActivity;
import com.pd.cow_outletplugin.entity.Cmd;
import com.pd.cow_outletplugin.entity.DeviceScanResult;
import com.pd.cow_outletplugin.network.ProtocolManager;
import com.pd.cow_outletplugin.network.UdpKeyObject;
import com.pd.cow_outletplugin.util.DataHelper;
import com.pd.engine.AppEngine;
import com.pd.util.BaiduLocation;
import com.pd.util.BusProvider;
import com.pd.util.DeviceUtils;
import com.pd.util.StringUtils;
import com.pd.util.ToastUtils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: AddPDCZDeviceManager
 * @Description: 智能插座设备添加管理
 * 
 */
public class AddPDCZDeviceManager {

	private List<DeviceScanResult> deviceList;// 设备列表
	private Handler updateDeviceListHandler;// 更新设备列表处理类
	private BaseActivity mBaseActivity;
	/**
	 * Only ever set to 0, so the device being configured is always the list head, and removing it
	 * moves on to the next.
	 */
	private int currentIndex;// 当前配置的设备下标
	/**
	 * "longitude,latitude" text. It stays null until mHandler receives message
	 * BaiduLocation.WHAT_LOCATION.
	 */
	String gps;
	/**
	 * Server address and port written into the set-server command body.
	 */
	private String ip = RestClient.DJN_TCP_SERVER_IP; 
	private int port = RestClient.DJN_TCP_SERVER_PORT; 

	/**
	 * 构造函数
	 * 
	 * @param baseActivity
	 * @param updateDeviceListHandler
	 *            更新UI的handler
	 */
	public AddPDCZDeviceManager(BaseActivity baseActivity,
			Handler updateDeviceListHandler) {
		mBaseActivity = baseActivity;
		currentIndex = 0;
		this.updateDeviceListHandler = updateDeviceListHandler;

		// The location arrives later through mHandler, so gps can still be null if a device is
		// added first.
		BaiduLocation mBaiduLocation = new BaiduLocation();
		mBaiduLocation.getLocation(mHandler);
		deviceList = new ArrayList<DeviceScanResult>();
		// Registering makes addFamilyResult receive every posted JSONObject and setServer every
		// posted ProtocolEntity.
		BusProvider.getInstance().register(this);
	}

	/**
	 * 设置设备列表
	 * 
	 * @param deviceList
	 */
	public void setDeviceList(List<DeviceScanResult> deviceList) {
		// The list passed in must not be empty, because its first element is read at once.
		this.deviceList.addAll(deviceList);
		currentIndex = 0;
		configDevice(deviceList.get(currentIndex));
	}

	/**
	 * 执行UDP协议处理
	 * 
	 * @param entity
	 */
	private void doUdpHandle(ProtocolEntity entity) {
		UdpKeyObject key = new UdpKeyObject();
		key.deviceIp = entity.getDeviceIp();
		// Matches the fixed destination port that UdpOnceHandleThread sends to.
		key.port = 8997;
		ProtocolManager.getInstance().autoUDPOnceMessage(entity, key);
	}

	/**
	 * 配置设备
	 * 
	 * @param mScanResult
	 *            设备扫描结果
	 */
	public void configDevice(DeviceScanResult mScanResult) {

		ProtocolEntity entity = new ProtocolEntity();
		entity.setDeviceIp(mScanResult.getIp());
		entity.setSrcMac(AppEngine.getInstance().getPhoneNum());
		entity.setDestMac(mScanResult.getMac());
		entity.setCmd(Cmd.server);
		entity.setFlag((byte) 1);

		CmdSetServer server = new CmdSetServer(ip, port);
		entity.setBody(server.getBytes());
		entity.setSn((byte) 0x01);
		entity.setVersion((byte) 0x05);
		entity.setType(ProtocolEntity.TYPE_APP);
		entity.setCheckCode(ProtocolEntity.CHECKCODE);
		// The checksum covers the bytes of all fields set above, so it has to be computed after
		// they are set.
		byte[] check = ProtocolEntity.countCheckSum(entity.getBytes());
		entity.setChecksum(check);
		doUdpHandle(entity);
	}

	/**
	 * 服务器添加设备结果
	 * 
	 * @param json
	 */
	@Subscribe
	public void addFamilyResult(JSONObject json) {

		String cmd = null;
		String status = null;
		try {
			// If either key is missing, the exception leaves that value null, and a null cmd or
			// status leads to a failure branch below.
			cmd = json.getString("cmd");
			status = json.getString("status");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Any posted JSON whose cmd is not add_family_device is treated as a failure and ends the
		// activity.
		if (cmd == null || !cmd.equals("add_family_device")) {
			mBaseActivity.operateUpdateUI(new Runnable() {

				@Override
				public void run() {
					ToastUtils.showText(mBaseActivity, mBaseActivity
							.getResources().getString(R.string.caozuo_failed));
					mBaseActivity.finish();
				}
			});
		} else {
			// 更新成功后进行刷新
			updateDeviceListHandler
					.obtainMessage(DeviceAddActivity.removeAddSuccessedDevice,
							0, 0, deviceList.get(currentIndex).getMac())
					.sendToTarget();
			// The current device is removed whatever the status, before the status is checked.
			deviceList.remove(currentIndex);

			// Only the status string "111" goes on to the next device or to the success message.
			if ("111".equals(status)) {
				
				
				
				
				
				if (deviceList.size() > 0) {
					configDevice(deviceList.get(currentIndex));
				} else {
					mBaseActivity.operateUpdateUI(new Runnable() {

						@Override
						public void run() {
							ToastUtils.showText(mBaseActivity, mBaseActivity
									.getResources().getString(
											R.string.add_device_success));
							mBaseActivity.finish();
						}
					});
				}
			} else {
				mBaseActivity.operateUpdateUI(new Runnable() {

					@Override
					public void run() {
						ToastUtils.showText(
								mBaseActivity,
								mBaseActivity.getResources().getString(
										R.string.caozuo_failed)
										+ ":"
										+ mBaseActivity.getResources()
												.getString(
														R.string.http_net_error));
						mBaseActivity.finish();
					}
				});
			}

		}

	}

	/**
	 * 设置局域网服务器信息
	 * 
	 * @param entity
	 */
	@Subscribe
	public void setServer(final ProtocolEntity entity) {
		// Posted entities with any other command are ignored.
		if (entity.getCmd() == Cmd.server.num()) {
			// An entity rebuilt from the outgoing packet, as UdpOnceHandleThread posts after a
			// timeout, still carries the flag 1 set in configDevice and takes this branch. That
			// device is then skipped and the next one is configured.
			if (entity.getFlag() == 1) {

				// Checked because the list may already be empty by the time this event arrives.
				if (deviceList.size() > 0) {
					deviceList.remove(currentIndex);
				}
				if (deviceList.size() > 0) {
					configDevice(deviceList.get(currentIndex));

				}

				mBaseActivity.operateUpdateUI(new Runnable() {

					@Override
					public void run() {
						ToastUtils.showText(
								mBaseActivity,
								mBaseActivity.getResources().getString(
										R.string.device_off1));

					}
				});

			} else {
				// The error code is the first int of the reply body, turned into text by
				// ErrorCodeInfo.
				if (entity.getFlagIsError()) {
					mBaseActivity.operateUpdateUI(new Runnable() {

						@Override
						public void run() {
							ToastUtils.showText(
									mBaseActivity,

									mBaseActivity.getResources().getString(
											R.string.caozuo_failed)
											+ ":"
											+ ErrorCodeInfo.getError(
													mBaseActivity,
													DataHelper.bytesToInt(
															entity.getBody(), 0)));
						}
					});

				} else {

					// On a good reply, the head device is registered with the server, and the
					// answer arrives at addFamilyResult.
					DeviceScanResult scanResult = deviceList
							.get(currentIndex);
					String bssid = DeviceUtils.getWifiBSSID(mBaseActivity);
					AppEngine
							.getInstance()
							.getProtocolSendUtil()
							.addFamilyDevice(
									scanResult.getDeviceType(),
									RestClient.DJN_TCP_SERVER_ID, StringUtils
											.formatMac(scanResult.getMac()),
									scanResult.getNickName(), 142, "X1", gps,
									bssid);

				}
			}
		}
	}

	BDLocation mLocation;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// gps takes the form "longitude,latitude", for example "116.3,39.9".
			if (msg.what == BaiduLocation.WHAT_LOCATION) {
				mLocation = (BDLocation) msg.obj;
				gps = mLocation.getLongitude() + "," + mLocation.getLatitude();
			}
		}
	};
}
