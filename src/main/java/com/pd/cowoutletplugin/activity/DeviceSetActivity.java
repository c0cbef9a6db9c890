/*
 * Shows settings for one outlet device passed in through the launching Intent, and lets the user
 * rename, delete or lock it and toggle the app-wide duang setting. Lock and online delete go to
 * the device as ProtocolEntity commands through sendEntity, while rename, offline delete and
 * notification messages go through the HTTP manager. Replies arrive through the two Otto
 * @Subscribe methods: entity handles device replies and send timeouts, and onHttpProtocolMessage
 * handles server results. Both post toasts and lock-icon updates to handler4, which onCreate must
 * build before any reply arrives; results return to the caller as Intent extras.
 */
package com.pd.cowoutletplugin.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pd.cowoutletplugin.entity.Cmd;
import com.pd.cowoutletplugin.entity.DeviceScanResult;
import com.pd.cowoutletplugin.network.ProtocolManager;
import com.pd.cowoutletplugin.network.TcpKeyObject;
import com.pd.cowoutletplugin.protocol.ErrorCodeInfo;
import com.pd.cowoutletplugin.protocol.ProtocolEntity;
import com.pd.cowoutletplugin.util.DataHelper;
import com.pd.cowoutletplugin.util.ProtocolUtils;
import com.pd.cowoutletplugin.util.StringUtils;
import com.pd.cowoutletplugin.util.ToastUtils;
import com.pd.cowoutletplugin.view.HAlertDialog;
import com.pd.cowoutletplugin.view.ModifyNameAlertDialog;
import com.pd.djn.R;
import com.pd.djn.common.Utils;
import com.pd.djn.engine.AppEngine;
import com.pd.djn.util.RecodeUtil;
import com.squareup.otto.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class DeviceSetActivity extends BaseActivity implements
		View.OnClickListener {
	// handler message types
	private static final int MSG_TOAST = 100;
	private static final int MSG_UPDATE_LOCK = 101;
	private static final int MSG_UPDATE_LOCK_VIEW = 102;

	/**
	 * Created in onCreate with the main thread's Looper, so its messages run there; click handlers
	 * and subscriber callbacks post MSG_TOAST and MSG_UPDATE_LOCK_VIEW to it rather than updating
	 * the views themselves.
	 */
	private Handler handler4;

	DeviceScanResult scanResult;

	String deviceId, deviceMac, nickname, deviceIp;
	private String deviceVersion;
	private String bssid;
	private TextView macText, versionText;
	private ImageView duangView;
	ImageView lockImage;
	// about duang
	private boolean duangEnabled;
	/**
	 * deviceLocked is the state the icon shows, and it is flipped before the device confirms;
	 * entity flips it back when the command fails or times out. online and canOperate come from
	 * the Intent and gate the lock and delete actions, and online is also cleared on a lock
	 * timeout.
	 */
	boolean deviceLocked, online, canOperate;

	@Override
	public int getLayoutId() {
		return R.layout.activity_device_set;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlDeviceDel:
			if (canOperate) {
				showDeleteDialog();
			} else {
				Utils.showToast(this, R.string.no_do);
			}
			break;
		// Locking is optimistic: the field and icon change at once and the command follows. For
		// example, tapping an unlocked online device sets deviceLocked to true, shows
		// device_locked and calls sendLockCommand(true); a timeout or error reply later restores
		// false.
		case R.id.rlLockDeviceBtn:
		case R.id.ivLockDeviceBtn:
			if (online) {
				if (!canOperate) {
					Utils.showToast(this, R.string.no_do);
					return;
				}
				if (deviceLocked) {
					deviceLocked = false;
					lockImage.setImageResource(R.drawable.device_unlocked);
					sendLockCommand(false);

				} else {
					deviceLocked = true;
					lockImage.setImageResource(R.drawable.device_locked);
					sendLockCommand(true);
				}
			} else {
				handler4.obtainMessage(MSG_TOAST,
						getString(R.string.error_offline)).sendToTarget();
			}
			break;
		// The duang state lives in the app settings, not on the device, so this case sends nothing
		// and works offline.
		case R.id.rlDuang:
			if (duangEnabled) {
				duangView.setBackgroundResource(R.drawable.device_unlocked);
				AppEngine.getInstance().getSettings().setDuangEnabled(false);
				duangEnabled = false;
			} else {
				duangView.setBackgroundResource(R.drawable.device_locked);
				AppEngine.getInstance().getSettings().setDuangEnabled(true);
				duangEnabled = true;
			}
			break;
		case R.id.rlRenameDevice:
			showRenameDialog();
			break;
		// Returns the possibly renamed nickname and the current lock state so the caller can
		// refresh its own copy.
		case R.id.iv_back:
			Intent data = new Intent();
			data.putExtra("nickname", nickname);
			data.putExtra("deviceIslock", deviceLocked);
			setResult(RESULT_OK, data);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		scanResult = (DeviceScanResult) getIntent().getSerializableExtra(
				"device");
		deviceId = getIntent().getStringExtra("deviceId");
		deviceMac = getIntent().getStringExtra("deviceMac");
		deviceVersion = getIntent().getStringExtra("deviceVersion");
		nickname = getIntent().getStringExtra("deviceNickname");
		deviceIp = getIntent().getStringExtra("deviceIp");
		bssid = getIntent().getStringExtra("bssid");

		// Defaults when extras are absent are unlocked, operable and offline, so a missing online
		// flag blocks locking.
		deviceLocked = getIntent().getBooleanExtra("deviceIslock", false);
		canOperate = getIntent().getBooleanExtra("canOperate", true);
		online = getIntent().getBooleanExtra("deviceIsonline", false);

		// rename
		findViewById(R.id.rlRenameDevice).setOnClickListener(this);
		findViewById(R.id.rlDeviceDel).setOnClickListener(this);
		findViewById(R.id.rlLockDeviceBtn).setOnClickListener(this);
		lockImage = (ImageView) findViewById(R.id.ivLockDeviceBtn);
		lockImage.setOnClickListener(this);
		findViewById(R.id.iv_back).setOnClickListener(this);
		findViewById(R.id.rlDuang).setOnClickListener(this);
		duangView = (ImageView) findViewById(R.id.ivDuang);
		macText = (TextView) findViewById(R.id.tvMac);
		versionText = (TextView) findViewById(R.id.tvVersion);
		lockImage
				.setImageResource(deviceLocked ? R.drawable.device_locked
						: R.drawable.device_unlocked);
		macText.setText(getResources().getString(R.string.device_mac)
				+ deviceMac);
		// Only the text before the first space is shown, e.g. "1.2.3 build" displays as "1.2.3"; a
		// null or empty version shows the error string instead.
		if (deviceVersion != null && !deviceVersion.isEmpty()) {
			versionText.setText(getResources().getString(
					R.string.device_firmware_ver)
					+ deviceVersion.split(" ")[0]);
		} else {
			versionText.setText(getResources().getString(
					R.string.device_firmware_ver_error));
		}
		// Reads the shared setting so the toggle starts from the value saved by earlier taps.
		duangEnabled = AppEngine.getInstance().getSettings().isDuangEnabled();
		if (!duangEnabled)
			duangView.setBackgroundResource(R.drawable.device_unlocked);

		if (!deviceLocked)
			lockImage.setImageResource(R.drawable.device_unlocked);
		else
			lockImage.setImageResource(R.drawable.device_locked);

		handler4 = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {

				case MSG_UPDATE_LOCK:
					lockImage
							.setImageResource(deviceLocked ? R.drawable.device_unlocked
									: R.drawable.device_locked);
				case MSG_UPDATE_LOCK_VIEW:
					lockImage
							.setImageResource(deviceLocked ? R.drawable.device_locked
									: R.drawable.device_unlocked);
					break;
				case MSG_TOAST:
					String text = (String) msg.obj;
					ToastUtils.showToast(DeviceSetActivity.this, text);
					break;
				}
			}

		};

	}

	private void showRenameDialog() {
		final ModifyNameAlertDialog dialog = new ModifyNameAlertDialog(
				this);
		dialog.setContentRes(R.string.device_renames);
		dialog.setRightButtonRes(R.string.ok,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						String name = dialog.getName();
						// Empty names are ignored; nickname changes before the server confirms,
						// and onHttpProtocolMessage returns it on a "rename_device" success.
						if (!name.isEmpty()) {
							nickname = name;
							AppEngine.getInstance().getHttpManager()
									.renameDevice(deviceId, name);
						}
					}
				});
		dialog.show();

	}

	/**
	 * An online device is first sent a TCP init command, and its server record is removed only
	 * after the device replies without error (see entity); an offline device is deleted over HTTP
	 * at once. The dialog text differs to match.
	 */
	private void showDeleteDialog() {
		final HAlertDialog dialog1 = new HAlertDialog(this);
		if (!online)
			dialog1.setContentRes(R.string.device_offline_del_tip);
		else
			dialog1.setContentRes(R.string.device_online_del_tip);
		dialog1.setLeftButtonRes(R.string.cancel,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog1.dismiss();
					}
				});
		dialog1.setRightButtonRes(R.string.device_delete,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (online) {
							ProtocolEntity entity = new ProtocolEntity();
							entity.setSn((byte) 1);
							entity.setVersion((byte) 5);
							entity.setType((byte) -1);
							entity.setCmd(Cmd.init);
							entity.setFlag((byte) 1);
							entity.setSrcMac(AppEngine.getInstance().getLocalMac());
							entity.setDestMac(deviceMac);
							entity.setBody(null);
							entity.setCheckCode("D5AC");
							// The checksum is computed from getBytes() after the header, MAC and
							// body fields are set, so any change to those fields must come before
							// this line.
							entity.setChecksum(ProtocolEntity
									.countCheckSum(entity.getBytes()));
							entity.setDeviceIp(deviceIp);
							sendEntity(entity);
						} else {
							AppEngine.getInstance().getHttpManager()
									.deleteDevice(deviceId, 0);
						}
						dialog1.dismiss();
					}
				});
		dialog1.show();
	}

	/**
	 * deviceLocked already holds the new state when this runs; lockFlag is that state, passed to
	 * ProtocolUtils.createBoundProtocol to build the frame.
	 */
	private void sendLockCommand(boolean lockFlag) {
		ProtocolEntity bound = ProtocolUtils.createBoundProtocol(deviceIp,
				AppEngine.getInstance().getLocalMac(), deviceMac, lockFlag);
		sendEntity(bound);
	}

	/*
	 * send entity to device
	 */
	public void sendEntity(ProtocolEntity entity) {
		// Requires the "device" extra, since scanResult supplies the firmware TCP address and
		// port; the third argument is the bssid check from StringUtils.isCurrentMac, passed
		// through to ProtocolManager.autoMessage.
		TcpKeyObject key = new TcpKeyObject();
		key.productId = 11;
		key.serverIp = scanResult.getFirmware_tcp_ip();
		key.port = scanResult.getFirmware_tcp_port();
		ProtocolManager.getInstance().autoMessage(entity, key,
				StringUtils.isCurrentMac(context, bssid));
	}

	@Subscribe
	public void entity(ProtocolEntity entity) {
		// sent protocol timed out
		if (StringUtils.formatMacAddress(entity.getDestMac()).equalsIgnoreCase(
				deviceMac)) {
			byte cmd = entity.getCmd();
			if (cmd == Cmd.bound.num()) {
				if (entity.isOutTime()) {
					online = false;
					// Undoes the optimistic toggle from onClick and marks the device offline, so
					// further lock taps show error_offline instead of sending.
					deviceLocked = !deviceLocked;
					handler4
							.obtainMessage(
									MSG_TOAST,
									ErrorCodeInfo
											.getErrorMessage(
													context,
													-10008))
							.sendToTarget();
					handler4.obtainMessage(MSG_UPDATE_LOCK_VIEW)
							.sendToTarget();
				}
			}
		} else if (StringUtils.formatMacAddress(entity.getSrcMac())
				.equalsIgnoreCase(deviceMac)) {
			byte cmd = entity.getCmd();
			if (!entity.getFlagIsError()) {
				if (cmd == Cmd.bound.num()) {
					handler4
							.obtainMessage(
									MSG_TOAST,
									deviceLocked ? getString(R.string.device_bind_succ)
											: getString(R.string.device_unbind_succ))
							.sendToTarget();
					// deviceLocked already holds the confirmed state, so it picks both the toast
					// and the bind or unbind text; the text is stored on the server via addMessage
					// with type 2 and the current time.
					String notifyText = deviceLocked ? getResources()
							.getString(R.string.device_bind_text1)
							+ " "
							+ nickname
							+ " "
							+ getResources().getString(
									R.string.device_bind_text2) : getResources()
							.getString(R.string.device_unbind_text1)
							+ " "
							+ nickname
							+ " "
							+ getResources().getString(
									R.string.device_bind_text2);
					AppEngine.getInstance().getHttpManager()
							.addMessage(deviceId,
									2, notifyText,
									Utils.getCurrentTime());
				} else if (cmd == Cmd.init.num()) {
					// A successful init reply acknowledges the delete command sent from
					// showDeleteDialog, so the server record is deleted now.
					AppEngine.getInstance().getHttpManager()
							.deleteDevice(deviceId, 0);
				}
			} else { // error: toast the failure text followed by the error message

				StringBuilder text = new StringBuilder(
						getString(R.string.device_operate_failed));
				// The error code is the integer DataHelper.bytesToInt reads from the start of the
				// reply body, turned into text by ErrorCodeInfo.
				text.append(ErrorCodeInfo.getErrorMessage(context,
						DataHelper.bytesToInt(entity.getBody(), 0)));
				handler4.obtainMessage(MSG_TOAST, text.toString())
						.sendToTarget();
				// Only lock failures roll back deviceLocked; a failed init leaves the device in
				// place and just shows the toast.
				if (cmd == Cmd.bound.num()) {
					deviceLocked = !deviceLocked;
					handler4.obtainMessage(MSG_UPDATE_LOCK_VIEW)
							.sendToTarget();
				}
			}
		}
	}

	@Subscribe
	public void onHttpProtocolMessage(JSONObject jsonObj) {
		try {
			// Status "111" marks success; any other status is parsed as an integer code and shown
			// through RecodeUtil.
			if (jsonObj.getString("status").equals("111")) {
				if (jsonObj.get("cmd").equals("delete_device")) {
					handler4.obtainMessage(MSG_TOAST,
							getString(R.string.delete_ok)).sendToTarget();
					Intent data = new Intent();
					data.putExtra("isDelete", true);
					setResult(RESULT_OK, data);
					// Delete success finishes with isDelete true; rename success sets the result
					// but keeps the screen open, so a later back tap replaces it with nickname and
					// lock state.
					finish();
				} else if (jsonObj.get("cmd").equals("rename_device")) {
					handler4.obtainMessage(MSG_TOAST,
							getString(R.string.modify_succ)).sendToTarget();
					Intent data = new Intent();
					data.putExtra("isDelete", false);
					data.putExtra("nickname", nickname);
					setResult(RESULT_OK, data);
				}
			} else {
				handler4.obtainMessage(
						MSG_TOAST,
						getString(R.string.server_error)
								+ ":"
								+ RecodeUtil.getMessage(this, Integer.parseInt(jsonObj.getString("status")), ""))
						.sendToTarget();

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
