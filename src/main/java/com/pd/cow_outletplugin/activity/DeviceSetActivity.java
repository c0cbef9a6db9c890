/*
 * Runs the settings screen for one outlet device. It takes the device's details from the launching
 * intent and shows its MAC and firmware version. From there the user can rename the device, lock
 * or unlock it, toggle the stored Duang setting, or delete it. Lock and reset commands are built
 * as ProtocolEntity packets and sent through doHandle. Their replies reach entity(), and server
 * answers for rename and delete reach onHttpProtocolMessage, both through @Subscribe. isLock is
 * flipped as soon as the user taps, flipped back when a reply reports failure or timeout, and the
 * icon is redrawn through myHandler.
 */
package com.pd.cow_outletplugin.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pd.R;
import com.pd.cow_outletplugin.common.Utils;
import com.pd.cow_outletplugin.entity.Cmd;
import com.pd.cow_outletplugin.entity.DeviceScanResult;
import com.pd.cow_outletplugin.network.ProtocolManager;
import com.pd.cow_outletplugin.network.TcpKeyObject;
import com.pd.cow_outletplugin.protocol.ErrorCodeInfo;
import com.pd.cow_outletplugin.protocol.ProtocolBodyUtils;
import com.pd.cow_outletplugin.protocol.ProtocolEntity;
import com.pd.cow_outletplugin.util.DataHelper;
import com.pd.engine.AppEngine;
import com.pd.util.RecodeUtil;
import com.pd.util.StringUtils;
import com.pd.util.ToastUtils;
import com.pd.widget.HAlertDialog;
import com.pd.widget.ModifyNameAlertDialog;
import com.squareup.otto.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 壁插设置
 */
@SuppressLint("HandlerLeak")
public class DeviceSetActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Message codes handled by myHandler. WHAT_TOAST carries its text in msg.obj.
	 */
	private static final int WHAT_TOAST = 100;
	private static final int WHAT_BIND = 101;

	private String deviceId;
	private String deviceIp;
	private String deviceNickname;
	private String deviceMac;
	private String version;
	private String bssid;
	private boolean isOnline;
	private boolean isLock;
	private boolean isDuang;
	/**
	 * Defaults to true when the intent omits it. When false, the lock toggle and delete are
	 * refused with a toast.
	 */
	private boolean canOperate;

	/**
	 * Created in onCreate on the main thread, so it is bound to the main looper. Subscriber
	 * callbacks post toasts and icon updates through it instead of touching views directly.
	 */
	private Handler myHandler;

	private TextView tvMac;
	private TextView tvVersion;
	private ImageView ivLockDeviceBtn;
	private ImageView ivDuang;

	private static final int WHAT_BIND_FAILED=102;
	/**
	 * doHandle reads the server address from this, so the launching intent must carry a "device"
	 * extra before any lock or reset is sent.
	 */
	DeviceScanResult device;

	@Override
	public int getLayoutResId() {
		return R.layout.activity_device_set;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		device = (DeviceScanResult) getIntent().getSerializableExtra("device");
		deviceId=getIntent().getStringExtra("deviceId");
		deviceMac=getIntent().getStringExtra("deviceMac");
		version=getIntent().getStringExtra("deviceVersion");
		deviceNickname=getIntent().getStringExtra("deviceNickname");
		deviceIp=getIntent().getStringExtra("deviceIp");
		bssid=getIntent().getStringExtra("bssid");
		isLock = getIntent().getBooleanExtra("deviceIslock", false);
		canOperate = getIntent().getBooleanExtra("canOperate", true);
		isOnline=getIntent().getBooleanExtra("deviceIsonline", false);

		findViewById(R.id.rlRenameDevice).setOnClickListener(this);
		findViewById(R.id.rlDeviceDel).setOnClickListener(this);

		findViewById(R.id.rlLockDeviceBtn).setOnClickListener(this);

		ivLockDeviceBtn = (ImageView) findViewById(R.id.ivLockDeviceBtn);
		ivLockDeviceBtn.setOnClickListener(this);
		findViewById(R.id.iv_back).setOnClickListener(this);
		
		findViewById(R.id.rlDuang).setOnClickListener(this);
		ivDuang = (ImageView) findViewById(R.id.ivDuang);
		tvMac=(TextView) findViewById(R.id.tvMac);
		tvVersion=(TextView) findViewById(R.id.tvVersion);

		ivLockDeviceBtn.setImageResource(isLock ? R.drawable.device_locked
				: R.drawable.device_unlocked);
		tvMac.setText(getResources().getString(R.string.device_mac)+deviceMac);
		if(version==null||version.isEmpty())
		{
			tvVersion.setText(getResources().getString(R.string.device_firmware_ver_error));
		}else{
			// 只显示第一个空格之前的版本号
			int spaceIndex = version.indexOf(" ");
			// Shows only the text before the first space. For example, "1.2.3 build5" is shown as
			// "1.2.3"; a version with no space is shown whole.
			tvVersion.setText(getResources().getString(R.string.device_firmware_ver)+(spaceIndex >= 0 ? version.substring(0, spaceIndex) : version));
		}
		// Reads the persisted flag. Only the off state changes the background here; when on, the
		// view keeps the background it was declared with.
		isDuang=AppEngine.getInstance().getSetting().getIsDuang();
		if(!isDuang){
			ivDuang.setBackgroundResource(R.drawable.device_unlocked);
		}
		if(!isLock) {
			ivLockDeviceBtn.setImageResource(R.drawable.device_unlocked);
		} else {
			ivLockDeviceBtn.setImageResource(R.drawable.device_locked);
		}
		// Runs on the main thread whatever thread sent the message. The icon cases redraw from the
		// current isLock, which callers have already put back to its pre-tap value before sending
		// WHAT_BIND_FAILED.
		myHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case WHAT_TOAST:
					ToastUtils.showText(DeviceSetActivity.this, (String) msg.obj);
					break;
				case WHAT_BIND:
					ivLockDeviceBtn.setImageResource(isLock ? R.drawable.device_unlocked
							: R.drawable.device_locked);
					// falls through
				case WHAT_BIND_FAILED:
					ivLockDeviceBtn.setImageResource(isLock ? R.drawable.device_locked
							: R.drawable.device_unlocked);

					break;

				default:
					break;
				}
			}
		};
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.rlRenameDevice) {
			toRename();
		} else if (id == R.id.iv_back) {
			// Returns the possibly renamed nickname and the current lock state to the caller. This
			// result replaces any result set earlier by a rename.
			Intent intent=new Intent();
			intent.putExtra("nickname", deviceNickname);
			intent.putExtra("deviceIslock", isLock);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else if (id == R.id.rlDuang) {
			// Each tap inverts the flag, stores it in the app settings right away and updates the
			// background to match.
			if(isDuang){
				ivDuang.setBackgroundResource(R.drawable.device_unlocked);
				AppEngine.getInstance().getSetting().setIsDuang(false);
				isDuang=false;
			}else{
				ivDuang.setBackgroundResource(R.drawable.device_locked);
				AppEngine.getInstance().getSetting().setIsDuang(true);
				isDuang=true;
			}
		} else if (id == R.id.ivLockDeviceBtn || id == R.id.rlLockDeviceBtn) {
			// The lock can only change when the device is online and canOperate is true. When
			// offline, nothing is sent and only a toast appears.
			if(isOnline) {
				if(!canOperate)
				{
					ToastUtils.showText(mContext, R.string.no_do);
					return;
				}

				// isLock and the icon change before any reply arrives. entity() flips isLock back
				// if the device reports an error or the request times out.
				if(isLock) {
					isLock = false;
					ivLockDeviceBtn.setImageResource(R.drawable.device_unlocked);
					toLock(false);
				} else {
					isLock = true;
					ivLockDeviceBtn.setImageResource(R.drawable.device_locked);
					toLock(true);
				}
			} else {
				myHandler.obtainMessage(WHAT_TOAST, getString(R.string.error_offline))
						.sendToTarget();
			}
		} else if (id == R.id.rlDeviceDel) {
			if(!canOperate)
			{
				ToastUtils.showText(this, R.string.no_do);
				return;
			}
			toDelete();
		}
	}

	@Subscribe
	public void entity(ProtocolEntity entity) {

		// A timed-out bound packet is matched by its destination MAC, since no reply came from the
		// device. The device is then treated as offline and isLock is flipped back so the icon
		// shows the old state.
		if ( StringUtils.formatMac(entity.getDestMac())
				.equalsIgnoreCase(deviceMac)
				&& entity.getCmd() == Cmd.bound.num()
				&& entity.isOutTime()) {
			isOnline = false;
			isLock = !isLock;
			myHandler.obtainMessage(WHAT_TOAST,
					ErrorCodeInfo.getError(mContext, -10008)).sendToTarget();
			myHandler.obtainMessage(WHAT_BIND_FAILED).sendToTarget();

		} else if (StringUtils.formatMac(entity.getSrcMac()).equalsIgnoreCase(deviceMac)) {
			//有回复
			byte cmdNumber = entity.getCmd();
			// The remaining branch handles replies whose source MAC is this device. The error flag
			// decides between the failure and success paths.
			boolean fError = entity.getFlagIsError();
			if (fError) {				// 失败

				// Reads an integer error code from the reply body starting at offset 0. It is
				// shown to the user after the generic failure text.
				int result = DataHelper.bytesToInt(entity.getBody(),0);
				myHandler.obtainMessage(WHAT_TOAST,
						getString(R.string.device_operate_failed) + ErrorCodeInfo.getError(mContext,result)).sendToTarget();
				if(cmdNumber==Cmd.bound.num())
				{
					isLock = !isLock;
					myHandler.obtainMessage(WHAT_BIND_FAILED).sendToTarget();
				}

			} else {
				// On a successful lock or unlock, isLock already holds the new state. It picks
				// both the toast and the text of the history record uploaded with the current
				// time.
				if(cmdNumber==Cmd.bound.num())
				{
					myHandler.obtainMessage(WHAT_TOAST,
							getString(isLock ? R.string.device_bind_succ
									: R.string.device_unbind_succ)).sendToTarget();
					String content;
					if(isLock)
					{
						content=getResources().getString(
								R.string.device_bind_text1)+" "+deviceNickname+" "+getResources().getString(R.string.device_bind_text2);

					}else{
						content=getResources().getString(
								R.string.device_unbind_text1)+" "+deviceNickname+" "+getResources().getString(R.string.device_bind_text2);

					}
					AppEngine.getInstance().getProtocolSendUtil().uploadDeviceHandle(deviceId,2 , content,Utils.getNowTime());
				}else if(cmdNumber==Cmd.init.num())
				{
					// A successful reset reply is the second step of deleting an online device.
					// Only then is the server-side delete requested, and its HTTP answer closes
					// the screen.
					AppEngine.getInstance().getProtocolSendUtil().deleteDevice(deviceId,0);
				}

			}
		}

	}

	/** 发送协议（UDP或TCP） */
	public void doHandle(ProtocolEntity entity) {
		// 进行协议处理
		TcpKeyObject keyObject=new TcpKeyObject();
		keyObject.productId=11;
		// The TCP target comes from the scanned device. StringUtils.isUdp, given bssid, decides
		// whether autoMessage uses UDP instead.
		keyObject.serverIp=device.getFirmware_tcp_ip();
		keyObject.port=device.getFirmware_tcp_port();
		ProtocolManager.getInstance().autoMessage(entity, keyObject,
				StringUtils.isUdp(mContext, bssid));
		
	}
	
	/**
	 * Builds and sends a bound packet. Locking puts a body built from the phone number into the
	 * packet; unlocking sends a fixed zero-filled body instead.
	 */
	private void toLock(boolean lock) {
		
		ProtocolEntity entity=new ProtocolEntity();
		entity.setSn((byte) 1);// 协议包编号
		entity.setVersion((byte) 5);// 协议版本
		entity.setType(ProtocolEntity.TYPE_APP);// 业务数据
		entity.setCmd(Cmd.bound);//锁定/解锁设备
		entity.setFlag((byte) 1 );//发送
		entity.setSrcMac(AppEngine.getInstance().getPhoneNum());// 源MAC
		entity.setDestMac(deviceMac);// 目的MAC
		// Body
		if(lock)
		{
			entity.setBody(ProtocolBodyUtils.buildMacBytes(AppEngine
							.getInstance().getPhoneNum()));
		}else{
			entity.setBody(DataHelper.hexStringToByteArray("0000000000000000"));
		}

		// The checksum is computed over getBytes() only after every other field is set. A field
		// changed after this line would not be covered by the checksum.
		entity.setCheckCode(ProtocolEntity.CHECKCODE);// 校验码
		entity.setChecksum(ProtocolEntity.countCheckSum(entity
				.getBytes()));// 计算校验和
		entity.setDeviceIp(deviceIp);
		doHandle(entity);
		
	}

	/**
	 * An empty name leaves everything unchanged. Otherwise deviceNickname is updated before the
	 * server confirms, and it is the value returned to the caller.
	 */
	private void toRename(){
		final ModifyNameAlertDialog emDialog = new ModifyNameAlertDialog(this);
		emDialog.setMessage(R.string.device_rename);
		emDialog.setRightButton(R.string.ok, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				emDialog.dismiss();
				String nickName = emDialog.getNickName();
				if(!nickName.isEmpty()){
					deviceNickname= nickName;
					AppEngine.getInstance().getProtocolSendUtil().renameDevice(deviceId, nickName);
				}
			}
		});
		emDialog.show();
	}
	
	/**
	 * The confirmation text depends on isOnline. Online deletion first resets the device and waits
	 * for its reply in entity(); offline deletion goes straight to the server.
	 */
	private void toDelete() {
		final HAlertDialog dialog = new HAlertDialog(this);
		if(isOnline)
		{
			dialog.setMessage(R.string.device_online_del_tip);
		}else{
			dialog.setMessage(R.string.device_offline_del_tip);
		}
		dialog.setLeftButton(R.string.cancel, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setRightButton(R.string.device_delete, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isOnline)
				{
					ProtocolEntity resetEntity=new ProtocolEntity();
					resetEntity.setSn((byte) 1);// 协议包编号
					resetEntity.setVersion((byte) 5);// 协议版本
					resetEntity.setType(ProtocolEntity.TYPE_APP);// 业务数据
					resetEntity.setCmd(Cmd.init);//设备复位
					// Unlike the lock packet, which sends a flag of 1, the reset packet sends a
					// different flag value and has no body.
					resetEntity.setFlag((byte) (0x20+0x01 ));//发送
					resetEntity.setSrcMac(AppEngine.getInstance().getPhoneNum());// 源MAC
					resetEntity.setDestMac(deviceMac);// 目的MAC
					// Body
					resetEntity.setBody(null);

					resetEntity.setCheckCode(ProtocolEntity.CHECKCODE);// 校验码
					resetEntity.setChecksum(ProtocolEntity.countCheckSum(resetEntity
							.getBytes()));// 计算校验和
					resetEntity.setDeviceIp(deviceIp);
					doHandle(resetEntity);
				}else{
					// Offline devices cannot answer a reset, so only the server record is removed.
					AppEngine.getInstance().getProtocolSendUtil().deleteDevice(deviceId,0);
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Only a status string equal to "111" counts as success. Any other status is shown as a server
	 * error looked up by its numeric code.
	 */
	@Subscribe
	public void onHttpProtocolMessage(JSONObject json) {
		try {
			if(json.getString("status").equals("111")){
				if(json.get("cmd").equals("delete_device")){
					myHandler.obtainMessage(WHAT_TOAST, getString(R.string.delete_ok)).sendToTarget();
					Intent intent=new Intent();
					intent.putExtra("isDelete", true);
					setResult(Activity.RESULT_OK,intent);
					// Deletion sets isDelete to true and finishes at once. A rename only sets the
					// result and keeps the screen open.
					finish();
				}else if(json.get("cmd").equals("rename_device")){
					myHandler.obtainMessage(WHAT_TOAST, getString(R.string.modify_succ)).sendToTarget();
					Intent intent=new Intent();
					intent.putExtra("isDelete", false);
					intent.putExtra("nickname", deviceNickname);
					setResult(Activity.RESULT_OK,intent);
				}
			}else{
				myHandler.obtainMessage(WHAT_TOAST, getString(R.string.server_error)+":"+RecodeUtil.getStringByCode(this, Integer.parseInt(json.getString("status")),"")).sendToTarget();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
