/*
 * Shows the AC outlet and USB port of one plug chosen on an earlier screen, lets the user toggle
 * them, and runs a firmware upgrade over the plug protocol. Intent extras seed the state, then
 * onResume sends a config read and starts the long connection. Replies reach onProtocolMessage,
 * which updates the shared fields and posts numbered messages to myHandler for all drawing and
 * follow-up sends. The first config reply leads to a bound-owner query, and that reply may offer
 * an upgrade. Once the device accepts the firmware URL, the config is re-read every 2 s until the
 * version matches newVersion or readNum passes 23.
 */
package com.pd.cow_outletplugin.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.pd.R;
import com.pd.cow_outletplugin.common.Utils;
import com.pd.cow_outletplugin.controller.LongConnectController;
import com.pd.cow_outletplugin.entity.Cmd;
import com.pd.cow_outletplugin.entity.DeviceScanResult;
import com.pd.cow_outletplugin.network.ProtocolManager;
import com.pd.cow_outletplugin.network.TcpKeyObject;
import com.pd.cow_outletplugin.protocol.CmdRConfigEntity;
import com.pd.cow_outletplugin.protocol.CmdStatusEntity;
import com.pd.cow_outletplugin.protocol.CmdUpdateUrl;
import com.pd.cow_outletplugin.protocol.ErrorCodeInfo;
import com.pd.cow_outletplugin.protocol.OnOffState;
import com.pd.cow_outletplugin.protocol.ProtocolBodyUtils;
import com.pd.cow_outletplugin.protocol.ProtocolEntity;
import com.pd.cow_outletplugin.protocol.ProtocolUtils;
import com.pd.cow_outletplugin.util.DataHelper;
import com.pd.daos.PluginDBManager;
import com.pd.engine.AppEngine;
import com.pd.model.FirmwareModel;
import com.pd.model.PluginModel;
import com.pd.util.StringUtils;
import com.pd.util.ToastUtils;
import com.pd.widget.UpdateRomDialog;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

/**
 * One OnClickListener, this activity, serves both switches, the title-bar buttons and both clock
 * rows, and onClick tells them apart by view id.
 */
public class DeviceControlActivity extends BaseActivity implements OnClickListener {

	private ImageView ivOnOff;
	private ImageView ivUSBOnOff;
	private TextView tvBind, tvTitle, tvTipOpen, tvUSBTipOpen,tv;
    private SoundPool duang;
    /**
     * Read again from the app settings in every onResume; toDuang plays the click sound only while
     * it is true.
     */
    private boolean isDuang;

	private UpdateRomDialog dialog;

	/**
	 * Request code for the settings screen; onActivityResult acts only on this code.
	 */
	private static final int REQ_SET = 111;

	/**
	 * Local mirror of the device state: set from intent extras, then from status and onoff
	 * replies, cleared by updateTimeOut, and handed back to the caller in onBackPressed.
	 */
	private boolean isAcOn, isUsbOn, isOnline, isLocked;

	private String deviceId, deviceType, deviceMac, deviceNickname, deviceIp,
			bssid;
	private String phoneMac;
	/**
	 * Defaults to -1 when the extra is absent; the counter view shows it only when it is above 0.
	 */
	private int clockCount;
	private int timerCount;
	DeviceScanResult device;

	/**
	 * Message codes for myHandler; the literal 222 used below is one more code, and it opens the
	 * upgrade offer.
	 */
	private final int UPDATE_CONFIG = 32;
	private final int UPDATE_UPGRADE_STATUS_FAILED = 33;
	private final int UPDATE_UPGRADE_STATUS_DELAY = 34;
	private final int UPDATE_SWITCH_STATUS = 23;
	private final int UPDATE_BIND = 24;
	private final int UPDATE_UPGRADE_STATUS_SUCCESS = 25;
	private final int UPDATE_OLD = 26;
	private final int UPDATE_OLD_TCP = 27;

	/**
	 * Set to true whenever a config read is sent, and set back to false by any error reply from
	 * the device.
	 */
	boolean isReadConfig;
	private String version, newVersion = null,firmwareUrl = null;
	/**
	 * firstReconfig is true for the read from doRconfig and false for upgrade polls from
	 * updateRconfig, which picks the branch a config reply takes. isDailog is only ever set to
	 * true, and once set it stops further upgrade or old-firmware prompts.
	 */
	private boolean firstReconfig,isDailog = false;
	
	boolean pauseFlag;
	LongConnectController conn;

	/**
	 * True when the last toggle tapped was AC and false for USB; it picks the wording of the log
	 * text built from the onoff reply.
	 */
	private boolean isWhich;
	/**
	 * Set to false when the bound reply names another owner; it blocks both toggles and is passed
	 * to the child screens.
	 */
	private boolean canOperate = true;

	/**
	 * Set when a status body is not 4 bytes long; from then on the settings and clock screens only
	 * show a tip.
	 */
	private boolean isOld=false;

	String errMsg = "";
	private boolean firstFlag = true;
	
	@Override
	public int getLayoutResId() {
		return R.layout.activity_device_control;
	}

	@Override
	protected void init() {
		super.init();
		// myHandler checks only that this is non-null, so messages handled before init are
		// dropped.
		mOuter=new WeakReference<Activity>(this);
		initView();
		initData();
		// Built after initData because it needs the device, deviceMac and bssid that initData
		// reads from the intent.
		conn = new LongConnectController(this, mBaseHandler, device, deviceMac,bssid);
        // Pool of up to 2 streams on the system stream; toDuang plays id 1 at full volume on both
        // channels, with no loop and at normal rate.
        duang= new SoundPool(2, AudioManager.STREAM_SYSTEM, 5);
        duang.load(this,R.raw.duang,1);

	}
	
	private void toDuang(){
        if(isDuang){
            duang.play(1, 1, 1, 0, 0, 1);
        }
    }
	private void initData() {
		// The device extra must be present: isLocked here and doHandle for every packet
		// dereference it.
		device = (DeviceScanResult) getIntent().getSerializableExtra("device");
		deviceId = getIntent().getStringExtra("deviceId");
		deviceType = getIntent().getStringExtra("deviceType");
		deviceMac = getIntent().getStringExtra("deviceMac");
		deviceNickname = getIntent().getStringExtra("deviceNickname");
		bssid = getIntent().getStringExtra("bssid");
		deviceIp = getIntent().getStringExtra("deviceIp");
		isOnline = getIntent().getBooleanExtra("deviceIsonline", false);
		// Both sockets arrive as ints, and any value above 0 counts as on; when the extra is
		// missing the OFF ordinal is used.
		isAcOn = getIntent().getIntExtra("deviceAC", OnOffState.OFF.ordinal()) > 0;
		isUsbOn = getIntent().getIntExtra("deviceUSB",OnOffState.OFF.ordinal()) > 0;
		clockCount = getIntent().getIntExtra("deviceClockCount", -1);

		phoneMac = AppEngine.getInstance().getPhoneNum();
		tvTitle.setText(deviceNickname);
		isLocked=device.isLocked();
		// The screen is drawn from the intent state first; an offline device then has its switches
		// cleared and disabled through updateTimeOut.
		changView();
		queryVersion();
		if(!isOnline){
			updateTimeOut();
		}
	}
	/**
	 * Scans the stored plugin records for the entrance "com.pd.cowoutletplugin" and keeps the
	 * first firmware entry's version and URL, so the last matching record wins. With no records
	 * both stay null, and the upgrade offer in the bound branch never fires. A matching record
	 * must carry at least one firmware entry, because index 0 is read without a check.
	 */
	private void queryVersion(){
		List<PluginModel> models =PluginDBManager.getInstance(mContext).getQueryAll(PluginModel.class);
	 if (models==null||models.isEmpty())return;
		for (PluginModel pe:models
				) {
			if(pe.getPlugin_entrance().equalsIgnoreCase("com.pd.cowoutletplugin")){
				FirmwareModel model=pe.getNns_firmware_info()[0];
				newVersion=model.getFirmware_ver();
				firmwareUrl=model.getFirmware_url();
			}

		}
	}

	private void initView() {
		tvBind = (TextView) findViewById(R.id.tvBind);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTipOpen = (TextView) findViewById(R.id.tvTipOpen);
		tvUSBTipOpen = (TextView) findViewById(R.id.tvUSBTipOpen);
        tv= (TextView) findViewById(R.id.tv_count);
		ivOnOff = (ImageView) findViewById(R.id.ivOnOff);
		ivUSBOnOff = (ImageView) findViewById(R.id.ivUSBOnOff);
		ivOnOff.setOnClickListener(this);
		ivUSBOnOff.setOnClickListener(this);
		findViewById(R.id.ivLeft).setOnClickListener(this);
		findViewById(R.id.ivRight).setOnClickListener(this);
		findViewById(R.id.rlClock1).setOnClickListener(this);
		findViewById(R.id.rlClock2).setOnClickListener(this);
	}

	/**
	 * Redraws both switch images and tip texts from isAcOn and isUsbOn. The counter is hidden when
	 * clockCount is 0 or less, and only updataSwichStatus makes it visible again.
	 */
	public void changView() {
		int resOutlet = R.drawable.outlet_off;
		if (isAcOn) {
			resOutlet = R.drawable.outlet_on;
			tvTipOpen.setText(getResources().getString(R.string.device_click_off));
		} else {
			tvTipOpen.setText(getResources().getString(R.string.device_click_on));
		}
		ivOnOff.setImageResource(resOutlet);
		int resUSB = R.drawable.usb_off;
		if (isUsbOn) {
			resUSB = R.drawable.usb_on;
            tvUSBTipOpen.setText(getResources().getString(R.string.device_click_off));
		} else {
            tvUSBTipOpen.setText(getResources().getString(R.string.device_click_on));
		}
		ivUSBOnOff.setImageResource(resUSB);
        if(clockCount>0){
            tv.setText(clockCount+"");
        }else{
            tv.setVisibility(View.GONE);
        }

	}

	/**
	 * Opens the one-off clock list with the device identity and canOperate; any exception is only
	 * printed.
	 */
	private void toClockListActivity() {
		try {
			Intent toDeviceClock = new Intent(this,DeviceClockListActivity.class);
			toDeviceClock.putExtra("deviceId", deviceId);
			toDeviceClock.putExtra("deviceMac", deviceMac);
			toDeviceClock.putExtra("deviceNickname", deviceNickname);
			toDeviceClock.putExtra("deviceIp", deviceIp);
			toDeviceClock.putExtra("bssid", bssid);
			toDeviceClock.putExtra("device", device);
			toDeviceClock.putExtra("canOperate", canOperate);
			startActivity(toDeviceClock);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same extras as toClockListActivity, but opens the cycle clock list.
	 */
	private void toCycleClockListActivity(){
		try {
			Intent toDeviceClock = new Intent(this,DeviceCycleClockListActivity.class);
			toDeviceClock.putExtra("deviceId", deviceId);
			toDeviceClock.putExtra("deviceMac", deviceMac);
			toDeviceClock.putExtra("deviceNickname", deviceNickname);
			toDeviceClock.putExtra("deviceIp", deviceIp);
			toDeviceClock.putExtra("bssid", bssid);
			toDeviceClock.putExtra("device", device);
			toDeviceClock.putExtra("canOperate", canOperate);
			startActivity(toDeviceClock);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	@Override
	protected void onResume() {
		super.onResume();
        isDuang= AppEngine.getInstance().getSetting().getIsDuang();
		// Each resume re-reads the config with firstReconfig set to true, so the reply goes on to
		// the bound query and not to upgrade polling.
		doRconfig();
		if (conn != null)
			conn.startConn();
	}

	final class Result {
		boolean acOnOff, usbOnOff;
		int timerCount;

		Result(boolean acOnOff, boolean usbOnOff, int timerCount) {
			this.acOnOff = acOnOff;
			this.usbOnOff = usbOnOff;
			this.timerCount = timerCount;
		}

	}
	
	/**
	 * Asks the device who it is bound to, with a fixed 8-byte body; the reply is handled in the
	 * bound branch of onProtocolMessage. The checksum is computed only after every header and body
	 * field is set.
	 */
	private void getBond() {
		ProtocolEntity entity = new ProtocolEntity();
		entity.setSn((byte) 0x01);
		entity.setVersion((byte) 0x05);
		entity.setType(ProtocolEntity.TYPE_APP);
		entity.setCmd(Cmd.bound);
		entity.setFlag((byte) 0x01);
		entity.setSrcMac(AppEngine.getInstance().getPhoneNum());
		entity.setDestMac(deviceMac);
		entity.setBody(DataHelper.hexStringToByteArray("ffffffffffffffff"));
		entity.setCheckCode(ProtocolEntity.CHECKCODE);
		entity.setChecksum(ProtocolEntity.countCheckSum(entity.getBytes()));
		entity.setDeviceIp(deviceIp);
		doHandle(entity);
	}

	/**
	 * Sends the same packet as updateRconfig, but marks it as the initial read and leaves readNum
	 * alone.
	 */
	private void doRconfig() {
		isReadConfig = true;
		firstReconfig=true;
		

		ProtocolEntity entity = new ProtocolEntity();
		entity.setSn((byte) 0x01);
		entity.setVersion((byte) 0x05);
		entity.setType(ProtocolEntity.TYPE_APP);
		entity.setCmd(Cmd.rconfig);
		entity.setFlag((byte) 0x01);
		entity.setSrcMac(phoneMac);
		entity.setDestMac(deviceMac);
		entity.setCheckCode(ProtocolEntity.CHECKCODE);
		entity.setBody(null);
		entity.setChecksum(ProtocolEntity.countCheckSum(entity.getBytes()));
		entity.setDeviceIp(deviceIp);
		doHandle(entity);
	}
	/**
	 * Counts upgrade polls. Each UPDATE_UPGRADE_STATUS_DELAY message calls updateRconfig once, so
	 * after the 24th poll readNum is 24, which is over 23, and the next outcome that is not a
	 * match shows the failure dialog.
	 */
	private int readNum=0;

	private void updateRconfig() {
		isReadConfig = true;
		firstReconfig=false;
		readNum++;

		ProtocolEntity entity = new ProtocolEntity();
		entity.setSn((byte) 0x01);
		entity.setVersion((byte) 0x05);
		entity.setType(ProtocolEntity.TYPE_APP);
		entity.setCmd(Cmd.rconfig);
		entity.setFlag((byte) 0x01);
		entity.setSrcMac(phoneMac);
		entity.setDestMac(deviceMac);
		entity.setCheckCode(ProtocolEntity.CHECKCODE);
		entity.setBody(null);
		entity.setChecksum(ProtocolEntity.countCheckSum(entity.getBytes()));
		entity.setDeviceIp(deviceIp);
		doHandle(entity);
	}

	/**
	 * Every outgoing packet goes through here. The TCP target comes from the device's firmware IP
	 * and port, and StringUtils.isUdp on bssid picks the mode passed to autoMessage.
	 */
	public void doHandle(ProtocolEntity entity) {
		TcpKeyObject obj = new TcpKeyObject();
		obj.productId = 11;
		obj.serverIp = device.getFirmware_tcp_ip();
		obj.port = device.getFirmware_tcp_port();
		ProtocolManager.getInstance().autoMessage(entity,obj, StringUtils.isUdp(mContext, bssid));
	}

	@Override
	public void onBackPressed() {
		// The latest state and a millisecond timestamp go back to the caller; setResult runs
		// before super so the result is set when the activity finishes.
		Intent i = new Intent();
		i.putExtra("deviceMac", deviceMac);
		i.putExtra("deviceAC", isAcOn);
		i.putExtra("deviceUSB", isUsbOn);
		i.putExtra("deviceNickname", deviceNickname);
		i.putExtra("deviceLastRefreshTime", new Date().getTime());
		i.putExtra("deviceIslock", isLocked);
		i.putExtra("deviceIsonline", isOnline);
		setResult(RESULT_OK, i);
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		pauseFlag = true;
		// Pauses the connection that onResume started; the two calls pair up on each pause and
		// resume.
		conn.pauseConn();
	}

	@Override
	protected void onDestroy() {
		duang.release();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivLeft:
			onBackPressed();
			break;
		case R.id.iv_cancel:
			dialog.dismiss();
			break;
		case R.id.ivRight:
			// Old firmware is refused first. Then an online device whose version has not been read
			// yet gets a loading tip, because the settings screen receives deviceVersion.
			if (isOld){
				Utils.showToast(this,getResources().getString(R.string.device_updating_tip_tcp));
				return;
			}
			if(isOnline&&version==null){
				ToastUtils.showText(mContext,mResources.getString(R.string.loading_tip));
				return;
			}
			try {
				Intent toDeviceSet = new Intent(this, DeviceSetActivity.class);
				toDeviceSet.putExtra("deviceId", deviceId);
				toDeviceSet.putExtra("deviceMac", deviceMac);
				toDeviceSet.putExtra("deviceNickname", deviceNickname);
				toDeviceSet.putExtra("bssid", bssid);
				toDeviceSet.putExtra("deviceVersion",version);
				toDeviceSet.putExtra("deviceIp", deviceIp);
				toDeviceSet.putExtra("deviceIslock", isLocked);
				toDeviceSet.putExtra("deviceIsonline", isOnline);
				toDeviceSet.putExtra("canOperate", canOperate);
				toDeviceSet.putExtra("device", device);
				// The result comes back in onActivityResult under REQ_SET.
				startActivityForResult(toDeviceSet, REQ_SET);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.rlClock1:
			if (isOld){
				Utils.showToast(this,getResources().getString(R.string.device_updating_tip_tcp));
				return;
			}
			if (isOnline){
				toClockListActivity();
			}else{
				ToastUtils.showText(this, getResources().getString(R.string.device_offline));
			}
			break;
		case R.id.rlClock2:
			if (isOld){
				Utils.showToast(this,getResources().getString(R.string.device_updating_tip_tcp));
				return;
			}
			if (isOnline){
				toCycleClockListActivity();
			}else{
				ToastUtils.showText(this, getResources().getString(R.string.device_offline));
			}
			break;
		case R.id.ivOnOff:
			// Called before the online check, so it runs on offline taps too.
			Utils.avoidDuplicateSubmit(ivOnOff, 300);
			if (isOnline) {
				if (!canOperate) {
					ToastUtils.showText(this,getResources().getString(R.string.no_do));
					return;
				}
				// Set before sending so that the onoff reply handler words its log text for the AC
				// outlet.
				isWhich = true;
				// The tip stays on the operating text until a reply or a timeout redraws it
				// through changView.
				tvTipOpen.setText(getResources().getString(R.string.device_operate));
                toDuang();
				// One state per socket, in the order AC then USB, the same order as onoff[0] and
				// onoff[1] in replies; REVERSE goes to the tapped socket and HOLD to the other.
				int[] opends = { OnOffState.REVERSE.ordinal(),OnOffState.HOLD.ordinal() };
				ProtocolEntity entity = ProtocolUtils.getEntityByOnOff(
						deviceIp, AppEngine.getInstance().getPhoneNum(),
						deviceMac, opends);
				doHandle(entity);
			} else {
				ToastUtils.showText(this,getResources().getString(R.string.error_offline));
			}
			break;
		case R.id.ivUSBOnOff:
			Utils.avoidDuplicateSubmit(ivUSBOnOff, 300);
			if (isOnline) {
				if (!canOperate) {
					ToastUtils.showText(this,getResources().getString(R.string.no_do));
					return;
				}
				// Marks USB as the tapped socket, so the reply's log text names the USB port.
				isWhich = false;
                tvUSBTipOpen.setText(getResources().getString(R.string.device_operate));
                toDuang();
				int[] opends = { OnOffState.HOLD.ordinal(),OnOffState.REVERSE.ordinal() };
				ProtocolEntity entity = ProtocolUtils.getEntityByOnOff(
						deviceIp, AppEngine.getInstance().getPhoneNum(),
						deviceMac, opends);
				doHandle(entity);
			} else {
				ToastUtils.showText(this,getResources().getString(R.string.error_offline));
			}
			break;
		default:
			break;
		}
	}

	private void changeUpgradeDialog(String message) {
		dialog.setBtnCancelVisible(true);

		dialog.setMessage(mResources.getString(R.string.device_updating));
	}
	
	/**
	 * Online: enables both switches and shows the counter only when clockCount is above 0.
	 * Offline: sets both tips to the offline text, disables the switches and hides the counter.
	 */
	private void updataSwichStatus() {
		if (isOnline) {
			ivOnOff.setEnabled(true);
			ivUSBOnOff.setEnabled(true);
            tv.setVisibility(View.VISIBLE);
            if(clockCount>0){
                tv.setText(clockCount+"");
            }else{
                tv.setVisibility(View.GONE);
            }
		} else {
			tvTipOpen.setText(getResources().getString(R.string.error_offline));
			tvUSBTipOpen.setText(getResources().getString(R.string.error_offline));
			ivOnOff.setEnabled(false);
			ivUSBOnOff.setEnabled(false);
            tv.setVisibility(View.GONE);
		}
	}
	/**
	 * Runs in two stages. Packets addressed to the device, that is outgoing ones reported back,
	 * are checked first; then packets sent from the device are handled. An onoff packet that
	 * reports a timeout marks the device offline. An rconfig packet seen while polling goes
	 * straight to the retry-or-fail decision, and both of these return before stage two.
	 */
	@Subscribe
	public void onProtocolMessage(final ProtocolEntity pe) {
		if (StringUtils.formatMac(pe.getDestMac()).equalsIgnoreCase(deviceMac)) {
			if (pe.getCmd() == Cmd.onoff.num()) {
				if (pe.isOutTime()) {
					updateTimeOut();
					return;
				}
			} else if (pe.getCmd() == Cmd.rconfig.num() && !firstReconfig) {
				// The retry here is posted without a delay, so updateRconfig runs at once.
				if(readNum>23){
					myHandler.obtainMessage(UPDATE_UPGRADE_STATUS_FAILED).sendToTarget();
				}else{
					myHandler.obtainMessage(UPDATE_UPGRADE_STATUS_DELAY).sendToTarget();
				}
				return;
			}
		}
		if (StringUtils.formatMac(pe.getSrcMac()).equalsIgnoreCase(deviceMac)) {
			// Error replies carry an int code in the first 4 bytes of the body. Code -10005 on any
			// command except rconfig is handled like a timeout. Other codes show a toast: the bare
			// error text for rconfig, or the operation-failed text plus the error text for other
			// commands.
			if (pe.getFlagIsError()) {
				isReadConfig = false;
				if (-10005 == DataHelper.bytesToInt(pe.getBody(), 0)
						&& pe.getCmd() != Cmd.rconfig.num()) {
					updateTimeOut();
				} else {
					operateUpdateUI(new Runnable() {
						@Override
						public void run() {
							if(pe.getCmd()==Cmd.rconfig.num()){
								ToastUtils.showText(
										mContext,ErrorCodeInfo.getError(DeviceControlActivity.this,
												DataHelper.bytesToInt(pe.getBody(), 0)));
							}else{
								
								ToastUtils.showText(
										mContext,getResources().getString(R.string.device_operate_failed)+ErrorCodeInfo.getError(DeviceControlActivity.this,
												DataHelper.bytesToInt(pe.getBody(), 0)));
							}
							
						}
					});
				}

			} else {
				// Any reply without the error flag marks the device online and re-enables the
				// switches, whatever the command.
				isOnline = true;
                myHandler.obtainMessage(UPDATE_SWITCH_STATUS).sendToTarget();
				if (pe.getCmd() == Cmd.update_url.num()) {
					// The device accepted the firmware URL, so the first config poll is sent 5 s
					// later.
					myHandler.sendEmptyMessageDelayed(UPDATE_UPGRADE_STATUS_DELAY, 5000);
				} else if (pe.getCmd() == Cmd.status.num()) {

					// A body length other than 4 marks old firmware further down.
					int bodylength = pe.getBody().length;

					CmdStatusEntity statusEntity = new CmdStatusEntity();
					statusEntity.setBytes(pe.getBody(), 0);
					boolean[] onoff=ProtocolBodyUtils.analyzeOnOff16Stat(statusEntity.getOnoff());
					clockCount = statusEntity.getTimerCount();
					deviceIp = pe.getDeviceIp();
					isLocked = pe.getFlagIsBound();
					isAcOn = onoff[0];
					isUsbOn = onoff[1];
					myHandler.obtainMessage(UPDATE_CONFIG).sendToTarget();
					// A set bound flag leads to a query for the owner. Otherwise the controls are
					// unlocked and the binding text is cleared through UPDATE_BIND with an empty
					// string.
					if (pe.getFlagIsBound()) {
						getBond();
					} else {
						canOperate = true;
						myHandler.obtainMessage(UPDATE_BIND, "").sendToTarget();
					}
					// a status body that is not 4 bytes long comes from old firmware
					if (bodylength != 4 && !isDailog) {
						isOld=true;
						isDailog=true;
						if (StringUtils.isUdp(mContext, bssid)) {
							myHandler.obtainMessage(UPDATE_OLD).sendToTarget();
						}else{
							myHandler.obtainMessage(UPDATE_OLD_TCP).sendToTarget();
						}
					}

				} else if (pe.getCmd() == Cmd.onoff.num()) {
					// The first 4 bytes of the body form the new on/off word. Its flags and
					// isWhich pick the log text, which is uploaded with type 2 and the current
					// time before the local state is updated and redrawn.
					boolean[] onoff=ProtocolBodyUtils.analyzeOnOff16Stat(DataHelper.bytesToInt(pe.getBody(), 0));
					String content="";
					if(isWhich){
						if(onoff[0]){
							content=getResources().getString(R.string.device_operate_acon1)+" "+deviceNickname+" "+getResources().getString(R.string.device_operate_acon2);
						}else{
							content=getResources().getString(R.string.device_operate_acoff1)+" "+deviceNickname+" "+getResources().getString(R.string.device_operate_acon2);
						}
					}else{
						if(onoff[1]){
							content=getResources().getString(R.string.device_operate_acon1)+" "+deviceNickname+" "+getResources().getString(R.string.device_operate_acusb2);
						}else{
							content=getResources().getString(R.string.device_operate_acoff1)+" "+deviceNickname+" "+getResources().getString(R.string.device_operate_acusb2);
						}
					}
					AppEngine.getInstance().getProtocolSendUtil()
							.uploadDeviceHandle(deviceId, 2, content,
									Utils.getNowTime());
					isAcOn=onoff[0];
					isUsbOn=onoff[1];
					myHandler.obtainMessage(UPDATE_CONFIG).sendToTarget();
				} else if (pe.getCmd() == Cmd.rconfig.num()) {


					// Only bodies of exactly 112 bytes are parsed. In polling mode the text before
					// the first space of the version is compared with newVersion, so the version
					// must contain a space, and a device version of the form "X Y" is compared as
					// "X".
					if (pe.getBody().length == 112) {
						CmdRConfigEntity configEntity = new CmdRConfigEntity();
						configEntity.setBytes(pe.getBody(), 0);
						version = configEntity.getVersion();
						if(firstReconfig){
							getBond();
						}else{

							String v=version.substring(0, version.indexOf(" "));
							if(v.equals(newVersion)){
								myHandler.obtainMessage(UPDATE_UPGRADE_STATUS_SUCCESS).sendToTarget();

							}else{
								if(readNum>23){
									myHandler.obtainMessage(UPDATE_UPGRADE_STATUS_FAILED).sendToTarget();
								}else{
									myHandler.sendEmptyMessageDelayed(UPDATE_UPGRADE_STATUS_DELAY,2000);
								}
							}
						}
					}else{
						// A short body during polling counts as one more failed try, so it either
						// retries after 2 s or fails once readNum is over 23.
						if(!firstReconfig){
							if(readNum>23) {
								myHandler.obtainMessage(UPDATE_UPGRADE_STATUS_FAILED).sendToTarget();
							}else{
								myHandler.sendEmptyMessageDelayed(UPDATE_UPGRADE_STATUS_DELAY,2000);
							}
						}
					}
				} else if (pe.getCmd() == Cmd.bound.num()) {
					// The owner read from the body locks the controls only when the bound flag is
					// set and the owner is neither the zero string checked here nor phoneMac.
					String str = ProtocolBodyUtils.analyzeMac(pe.getBody(), 0);
					if (pe.getFlagIsBound()
							&& !str.equals("0000000000000000")
							&& !str.equals(phoneMac)) {
						canOperate = false;
					} else {
						// The upgrade offer needs a known target version and URL, the device's
						// version read, differing from it, no earlier prompt, and a UDP link.
						if(firmwareUrl!=null&&!firmwareUrl.isEmpty()&&newVersion!=null&&version!=null){
							String v=version.substring(0, version.indexOf(" "));
							if(!v.equals(newVersion)&&!isDailog&& StringUtils.isUdp(mContext, bssid)){
								isDailog=true;
								// Code 222 makes the handler call tipUpdateRom("") on the main
								// thread.
								myHandler.obtainMessage(222, null).sendToTarget();
							}
						}
						canOperate = true;
					}
					
					// The owner string is sent every time, but the handler shows it only while
					// canOperate is false.
					myHandler.obtainMessage(UPDATE_BIND, str).sendToTarget();
				}
			}
		}
	}

	/**
	 * Clears the online and on flags and posts both redraws instead of drawing directly, so
	 * onProtocolMessage and initData can both call it.
	 */
	public void updateTimeOut() {
		isOnline = false;
		isAcOn = false;
		isUsbOn = false;
		myHandler.obtainMessage(UPDATE_CONFIG).sendToTarget();
		myHandler.obtainMessage(UPDATE_SWITCH_STATUS).sendToTarget();
	}

	private WeakReference<Activity> mOuter;
	/**
	 * Needs the dialog created by tipUpdateRom. It swaps the loading state for the failure text
	 * and a single OK button that dismisses the dialog.
	 */
	private void upgradeFailed() {
		dialog.setTipVisible(false);
		dialog.setBtnLoadingVisible(false);
		dialog.setLLVisible(true);

		dialog.setLeftButtonHide();
		dialog.setMessage(mResources.getString(R.string.device_updating_failed));
		dialog.setLeftButton(mResources.getString(R.string.ok), new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Like upgradeFailed, but it also hides the cancel button and puts OK on the right-hand
	 * button.
	 */
	private void upgradeSuccess() {
		dialog.setTipVisible(false);
		dialog.setBtnLoadingVisible(false);
		dialog.setLLVisible(true);


		dialog.setLeftButtonHide();
		dialog.setBtnCancelVisible(false);
		dialog.setMessage(mResources.getString(R.string.device_updating_success));
		dialog.setRightButton(R.string.ok, new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

	}
	
	/**
	 * Built in a field initializer, so it belongs to the main thread's looper. All UI changes from
	 * protocol replies are dispatched here by message code.
	 */
	private Handler myHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(mOuter!=null){
				if(msg.what==UPDATE_CONFIG){
					// Also stamps the device's last refresh time, and that device object is passed
					// on to the child screens.
					device.setLastFreshTime(System.currentTimeMillis());
					changView();
				}else if(msg.what==222){
					tipUpdateRom("");
				}else if(msg.what==UPDATE_UPGRADE_STATUS_DELAY){
					updateRconfig();
				}else if(msg.what==UPDATE_UPGRADE_STATUS_FAILED){
					upgradeFailed();
				}else if(msg.what==UPDATE_UPGRADE_STATUS_SUCCESS){
					upgradeSuccess();
				}else if (msg.what == UPDATE_SWITCH_STATUS) {
					updataSwichStatus();
				}else if(msg.what == UPDATE_OLD){
					tipUpdateRom("1.3");
				}else if(msg.what == UPDATE_OLD_TCP){
					tcpUpdateRom();
				}else if (msg.what == UPDATE_BIND) {

					if (!canOperate) {
						tvBind.setText(getResources().getString(R.string.device_bind1)+ msg.obj
								+ getResources().getString(R.string.device_bind2));
					} else {
						tvBind.setText("");
					}
				}
			}
			
		}
	};

	/**
	 * An empty vers shows the device's own version, taken as the text before its first space, and
	 * offers a cancel button. A non-empty vers, such as the "1.3" passed for old firmware, is
	 * shown as given and hides the cancel button. The message is tip0, newVersion, a comma, tip1,
	 * the version, then a blank line and tip2.
	 */
	private void tipUpdateRom(String vers) {
		try {

			dialog = new UpdateRomDialog(this);

			String message = getResources().getString(R.string.device_updating_tip0);
			message+=newVersion;
			message+="，";
			if(vers.isEmpty()){
				message += getResources().getString(R.string.device_updating_tip1) + version.substring(0,version.indexOf(" "));
				message+="。\n\n" + getResources().getString(R.string.device_updating_tip2);
				dialog.setLeftButton(R.string.device_updating_cancel, new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
					}
				});
			}else{
				message += getResources().getString(R.string.device_updating_tip1) +vers;
				message+="。\n\n" + getResources().getString(R.string.device_updating_tip2);
				dialog.setLeftButtonHide();
			}

			dialog.setMessage(message);

			// The dialog switches to its loading state and the device is sent an update_url packet
			// carrying firmwareUrl. Its acceptance in onProtocolMessage starts the polling.
			dialog.setRightButton(R.string.update, new OnClickListener() {

				@Override
				public void onClick(View arg0) {

					String  message = getResources().getString(R.string.device_updating);
					dialog.setMessage(message);
					dialog.setLLVisible(false);
					dialog.setTipVisible(true);
					dialog.setBtnLoadingVisible(true);
					ProtocolEntity entity=new ProtocolEntity();

					entity.setSn((byte) 0x01);
					entity.setVersion((byte) 0x05);
					entity.setType(ProtocolEntity.TYPE_APP);
					entity.setCmd(Cmd.update_url);
					entity.setFlag((byte) 0x01);
					entity.setSrcMac(phoneMac);
					entity.setDestMac(deviceMac);
					entity.setCheckCode(ProtocolEntity.CHECKCODE);
					CmdUpdateUrl cmdUpdateUrl=new CmdUpdateUrl();
					cmdUpdateUrl.setUrl(firmwareUrl);
					entity.setBody(cmdUpdateUrl.getBytes());
					entity.setChecksum(ProtocolEntity.countCheckSum(entity.getBytes()));
					entity.setDeviceIp(deviceIp);
					doHandle(entity);
				}
			});

			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Only informs the user for the TCP case and sends no packet; the single OK button dismisses
	 * the dialog.
	 */
	private void tcpUpdateRom(){
		try {

			dialog = new UpdateRomDialog(this);

			String message = getResources().getString(R.string.device_updating_tip_tcp);

			dialog.setLeftButtonHide();

			dialog.setMessage(message);

			dialog.setRightButton(R.string.ok, new OnClickListener() {

				@Override
				public void onClick(View arg0) {

					dialog.dismiss();
				}
			});

			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}


	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results that are cancelled or not RESULT_OK are ignored, and nothing from them is
		// applied.
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode) {
		case REQ_SET:
			boolean isDelete=data.getBooleanExtra("isDelete", false);
			if(isDelete){
				// finish() skips onBackPressed, so no result is set for the caller in this case.
				finish();
				return;
			}
			// An empty or missing nickname keeps the current title.
			String nickname = data.getStringExtra("nickname");
			if(!TextUtils.isEmpty(nickname)){
				deviceNickname= nickname;
				tvTitle.setText(deviceNickname);
			}
			// When the extra is missing the lock state falls back to false.
			isLocked=data.getBooleanExtra("deviceIslock", false);
			break;

		default:
			break;
		}


	}

}
