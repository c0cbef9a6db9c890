/*
 * Adds scanned outlet devices one at a time. startAddDevices queues the scan results and sends the
 * server address to the first device. setServer, called by the event bus for each server-command
 * reply, then either moves on to the next device or registers the current one with the REST
 * backend. addFamilyResult handles the backend reply, reports the added MAC to resultHandler and
 * continues until the queue is empty. index is always 0, so scanResults works as a queue whose
 * head is the device being handled. The constructor registers the subscribers and starts the
 * location lookup, so it must run before any of this.
 */
package com.pd.cowoutletplugin.protocol;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.baidu.location.BDLocation;
import com.pd.cowoutletplugin.activity.BaseActivity;
import com.pd.cowoutletplugin.entity.Cmd;
import com.pd.cowoutletplugin.entity.DeviceScanResult;
import com.pd.cowoutletplugin.network.ProtocolManager;
import com.pd.cowoutletplugin.network.UdpKeyObject;
import com.pd.cowoutletplugin.util.BusProvider;
import com.pd.cowoutletplugin.util.DataHelper;
import com.pd.cowoutletplugin.util.DeviceUtils;
import com.pd.cowoutletplugin.util.StringUtils;
import com.pd.cowoutletplugin.util.ToastUtils;
import com.pd.djn.R;
import com.pd.djn.communication.RestClient;
import com.pd.djn.engine.AppEngine;
import com.pd.djn.plugin.baidu.map.BaiduLocation;
import com.pd.djn.util.RecodeUtil;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加插座设备的逻辑处理
 */
public class AddPDCZDeviceManager {

	/**
	 * Copied from RestClient when the manager is built, so later reassignments of
	 * RestClient.serverIp or serverPort are not seen here.
	 */
	private String serverIp;

	private int serverPort;

	private int index;

	private List<DeviceScanResult> scanResults;

	BaseActivity activity;

	public AddPDCZDeviceManager(BaseActivity activity, Handler resultHandler) {
		serverIp = RestClient.serverIp;
		serverPort = RestClient.serverPort;
		this.activity = activity;
		this.index = 0;
		this.resultHandler = resultHandler;
		BaiduLocation baiduLocation = new BaiduLocation();
		baiduLocation.getLocation(locationHandler);
		scanResults = new ArrayList<DeviceScanResult>();
		BusProvider.getInstance().register(this);

	}

	/**
	 * 设备添加结果处理
	 */
	private Handler resultHandler;

	BDLocation location;

	@SuppressLint("HandlerLeak")
	private Handler locationHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// 定位结果
			case 10010:
				location = (BDLocation) msg.obj;
				coordinates = location.getLongitude() + ","
						+ location.getLatitude();

				break;

			default:
				break;
			}

		};
	};

	String coordinates;

	/**
	 * 通过UDP发送
	 * 
	 * @param pe
	 */
	private void sendAutoUdp(ProtocolEntity pe) {
		UdpKeyObject key = new UdpKeyObject();
		key.deviceIp = pe.getDeviceIp();
		key.port = 8997;
		ProtocolManager.getInstance().autoUDPOnceMessage(pe, key);
	}

	public void sendServerConfig(DeviceScanResult result) {
		// Builds a server-command packet whose 6-byte body carries serverIp and serverPort; the
		// checksum is computed last from getBytes so that it covers every field set before it.
		ProtocolEntity pe = new ProtocolEntity();
		pe.setDeviceIp(result.getIp());
		pe.setSrcMac(AppEngine.getInstance().getLocalMac());
		pe.setDestMac(result.getMac());

		pe.setCmd(Cmd.server);
		pe.setFlag((byte) 1);
		pe.setBody(new CmdSetServer(serverIp, serverPort).toBytes());
		pe.setSn((byte) 1);
		pe.setVersion((byte) 5);
		pe.setType((byte) 0xFF);
		pe.setCheckCode("D5AC");
		pe.setChecksum(ProtocolEntity.countCheckSum(pe.getBytes()));
		sendAutoUdp(pe);
	}

	/**
	 * New results are appended to any still queued, but the first packet goes to results.get(0),
	 * not to the queue head.
	 */
	public void startAddDevices(List<DeviceScanResult> results) {
		scanResults.addAll(results);
		index = 0;
		sendServerConfig(results.get(index));
	}

	/**
	 * 获取添加家庭设备结果
	 * 
	 * @param object
	 */
	@Subscribe
	public void addFamilyResult(JSONObject object) {
		// If the cmd key is missing, cmd stays null and the failure branch below shows a toast and
		// closes the activity.
		String cmd = null;
		try {
			cmd = object.getString("cmd");
			final String string = object.getString("status");
			// Any status other than "111" is shown as the message RecodeUtil maps it to, and the
			// queue is left untouched.
			if (!string.equals("111")) {

				activity.postDelayed(new Runnable() {

					public void run() {
						String str = RecodeUtil.getMessage(activity,
								Integer.parseInt(string), "");
						ToastUtils.showToast(activity, str);
					}
				});
				return;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (cmd != null && cmd.equals("add_family_device")) {
			// 通知设备添加成功
			resultHandler
					.obtainMessage(8193,
							0, 0, scanResults.get(index).getMac())
					.sendToTarget();
			
			// Removing the head makes the next device the new scanResults.get(0).
			scanResults.remove(index);
			System.err
					.println("addFamilyResult======================"
							+ scanResults.size());
			if (scanResults.size() > 0) {
				sendServerConfig(scanResults.get(index));
			} else {

				activity.postDelayed(new Runnable() {

					public void run() {
						ToastUtils.showToast(activity, activity.getResources()
								.getString(R.string.add_device_success));
						activity.finish();
					}
				});
			}
		} else {
			activity.postDelayed(new Runnable() {

				public void run() {
					ToastUtils.showToast(activity, activity.getResources()
							.getString(R.string.caozuo_failed));
					activity.finish();
				}
			});
		}
	}

	@Subscribe
	public void setServer(final ProtocolEntity entity) {
		if (entity.getCmd() == Cmd.server.num()) {
			if (entity.getFlag() == 0x01) {
				// 成功
				if (scanResults.size() == 0) {
					return;
				}

				scanResults.remove(index);

				if (scanResults.size() > 0) {
					sendServerConfig(scanResults.get(index));
				}
				activity.postDelayed(new Runnable() {

					public void run() {
						ToastUtils.showToast(activity, activity.getResources()
								.getString(R.string.device_off1));
					}
				});

				
			} else {
				// 失败
				if (entity.getFlagIsError()) {
					activity.postDelayed(new Runnable() {

						public void run() {
							ToastUtils.showToast(
									activity,
									activity.getResources().getString(
											R.string.caozuo_failed)
											+ ":"
											+ ErrorCodeInfo.getErrorMessage(
													activity, DataHelper.bytesToInt(
															entity.getBody(), 0)));
						}
					});
				} else {
					// Otherwise the head device is registered with the backend; addFamilyResult is
					// the subscriber that handles a JSONObject whose cmd is add_family_device.
					DeviceScanResult result = scanResults.get(index);
					String userid = DeviceUtils.getMacAddress(activity);
					AppEngine
							.getInstance()
							.getRestClient()
							.addFamilyDevice(result.getDeviceType(),
									RestClient.familyId,
									StringUtils
											.formatMacAddress(result.getMac()),
									result.getNickName(),
									142, "X1",
									coordinates, userid);
					
				}

			}
		}
	}

}
