/*
 * Runs the control screen for one outlet device. It reads the device's identity and last known
 * state from the launching Intent, shows the AC and USB on/off state, the timer count and the bind
 * text, and sends protocol commands through ProtocolManager. Replies reach onProtocolMessage,
 * which checks the device MAC, updates the shared fields (online, acOn, usbOn, locked, canOperate,
 * version, clockCount) and posts codes to handler3, which redraws the views. Each onResume sends
 * an rconfig query and starts the LongConnectController, and onPause stops it. An rconfig reply
 * decides whether this app may operate the device and may offer a firmware update, whose progress
 * is then polled with update_status commands.
 */
package com.pd.cowoutletplugin.activity;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pd.cowoutletplugin.controller.LongConnectController;
import com.pd.cowoutletplugin.entity.Cmd;
import com.pd.cowoutletplugin.entity.DeviceScanResult;
import com.pd.cowoutletplugin.network.ProtocolManager;
import com.pd.cowoutletplugin.network.TcpKeyObject;
import com.pd.cowoutletplugin.protocol.CmdRConfigEntity;
import com.pd.cowoutletplugin.protocol.CmdStatusEntity;
import com.pd.cowoutletplugin.protocol.CmdUpdateUrl;
import com.pd.cowoutletplugin.protocol.ErrorCodeInfo;
import com.pd.cowoutletplugin.protocol.OnOffState;
import com.pd.cowoutletplugin.protocol.ProtocolBodyUtils;
import com.pd.cowoutletplugin.protocol.ProtocolEntity;
import com.pd.cowoutletplugin.util.DataHelper;
import com.pd.cowoutletplugin.util.ProtocolUtils;
import com.pd.cowoutletplugin.util.StringUtils;
import com.pd.cowoutletplugin.util.ToastUtils;
import com.pd.djn.R;
import com.pd.djn.common.Utils;
import com.pd.djn.daos.PluginDBManager;
import com.pd.djn.engine.AppEngine;
import com.pd.djn.model.FirmwareModel;
import com.pd.djn.model.PluginModel;
import com.pd.djn.ui.widget.UpdateRomDialog;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.List;

public class DeviceControlActivity extends BaseActivity implements OnClickListener {

    /**
     * Shows which controller MAC holds the device when this app may not operate it. The
     * msgBindText branch of handler3 clears it whenever canOperate is true.
     */
    TextView bindView;//设备当前被绑定的状态
    private String deviceId;// 设备云id
    private String deviceType;// 设备类型
    String deviceMac;// 插座mac
    String localMac;// App mac
    private String bssid;
    String deviceIp;// 设备ip
    /**
     * Set false when an rconfig reply names another controller. Set true when the device reports
     * itself unbound or bound to this app. It gates the two on/off buttons and stops a bound-flag
     * reply from sending another rconfig.
     */
    boolean canOperate = true;// whether this app may operate the device
    /**
     * Starts from the Intent extra. Any non-error reply from the device sets it true, and
     * resetState sets it false.
     */
    private boolean online;
    private String nickname;// 设备昵称
    /**
     * Version reported by the device, taken from the scan status or from later status replies. The
     * update check compares it with firmwareVersion, which comes from the plugin database.
     */
    private String version;//firmware version
    private String firmwareVersion = null;// firmware version
    String firmwareUrl = null;// firmware url
    /**
     * Latched true when the update dialog is requested and never cleared in this class.
     */
    private boolean updatePrompted = false;
    private TextView titleView, tipOpenView, usbTipOpenView;
    private RelativeLayout clockLayout;
    private TextView clockCountView;// 定时数量
    private ImageView onOffView;// on off
    private ImageView usbOnOffView;// on off

    /**
     * Records which button was tapped last. The next onoff reply uses it to choose between the AC
     * wording and the USB wording for the history record.
     */
    private boolean lastOpIsAc = false;
    private boolean acOn = false;// ac on or not
    private boolean usbOn = false;// usb on or not
    private boolean locked = false;// locked or not
    private int clockCount = 0;// clock count
    String extraText = "";
    /**
     * Set in initAfterLayout. Until it is set, handler3 drops every message.
     */
    WeakReference<Activity> activityRef;
    DeviceScanResult scanResult;// 设备插座对象
    LongConnectController longConnectController;
    boolean paused;
    private boolean soundEnabled;
    private SoundPool soundPool;
    UpdateRomDialog updateDialog;

    /**
     * Message codes for handler3. They must stay distinct from each other and from the literal
     * 222, which requests the update dialog.
     */
    private final int msgRefresh = 32;
    private final int msgProgress = 33;
    private final int msgUpdateResult = 25;
    private final int msgUpdateStatus = 34;
    private final int msgRefreshOnOff = 23;
    private final int msgBindText = 24;

    /**
     * Must run after initViews, because it writes titleView and calls refreshViews. The extras
     * deviceAC and deviceUSB are read as ints, and any value above zero counts as on. A missing
     * deviceClockCount defaults to -1, which refreshViews treats as "hide the count". scanResult
     * must be present, because isLocked is called on it directly.
     */
    private void loadIntentData() {
        scanResult = (DeviceScanResult) getIntent().getSerializableExtra("device");
        deviceId = getIntent().getStringExtra("deviceId");
        deviceType = getIntent().getStringExtra("deviceType");
        deviceMac = getIntent().getStringExtra("deviceMac");
        nickname = getIntent().getStringExtra("deviceNickname");
        bssid = getIntent().getStringExtra("bssid");
        deviceIp = getIntent().getStringExtra("deviceIp");
        online = getIntent().getBooleanExtra("deviceIsonline", false);
        acOn = getIntent().getIntExtra("deviceAC", OnOffState.OFF.ordinal()) > 0;
        usbOn = getIntent().getIntExtra("deviceUSB", OnOffState.OFF.ordinal()) > 0;
        clockCount = getIntent().getIntExtra("deviceClockCount", -1);
        localMac = AppEngine.getInstance().getLocalMac();
        titleView.setText(nickname);
        locked = scanResult.isLocked();

        // When the scan result has no status, version stays null. While the device is online, that
        // blocks the settings page, and it also blocks the update prompt until a status reply
        // arrives.
        if (scanResult.getStatus() != null) {
            version = scanResult.getStatus().getVersion();
        }

        refreshViews();
        loadFirmwareInfo();
        // When the device is offline at start, resetState posts the two refresh messages, so the
        // buttons are disabled and show the offline text.
        if (!online) {
            resetState();
        }
    }
    
    /**
     * Plays sample id 1 at full left and right volume, priority 0, with no loop and normal rate.
     * It plays only when the sound setting read in onResume is on.
     */
    private void playSound(){
        if(soundEnabled){
            soundPool.play(1, 1, 1, 0, 0, 1);
        }
    }

    /**
     * Each plugin row whose entrance matches "com.pd.cowoutletplugin", ignoring case, overwrites
     * firmwareVersion and firmwareUrl with its first firmware entry, so the last match wins. With
     * no rows or no match, both stay null and no update is ever offered.
     */
    private void loadFirmwareInfo() {
        // load plugin from db.
        List<PluginModel> temp = PluginDBManager.getInstance(context).queryAll(PluginModel.class);
        if (temp == null || temp.isEmpty()) {
            return;
        }

        for (PluginModel p : temp) {
            if (p.getPlugin_entrance().equalsIgnoreCase("com.pd.cowoutletplugin")) {
                FirmwareModel f = p.getNns_firmware_info()[0];
                firmwareVersion = f.getFirmware_ver();
                firmwareUrl = f.getFirmware_url();
            }
        }
    }

    /**
     * Binds the views and routes the taps on the two switches, the back and settings icons and the
     * clock area to onClick.
     */
    private void initViews() {
        bindView = (TextView) findViewById(R.id.tvBind);
        titleView = (TextView) findViewById(R.id.tvTitle);
        tipOpenView = (TextView) findViewById(R.id.tvTipOpen);
        usbTipOpenView = (TextView) findViewById(R.id.tvUSBTipOpen);
        clockLayout = (RelativeLayout) findViewById(R.id.ll_clock);
        clockCountView = (TextView) findViewById(R.id.tv_count);
        onOffView = (ImageView) findViewById(R.id.ivOnOff);
        usbOnOffView = (ImageView) findViewById(R.id.ivUSBOnOff);
        onOffView.setOnClickListener(this);
        usbOnOffView.setOnClickListener(this);
        findViewById(R.id.ivLeft).setOnClickListener(this);
        findViewById(R.id.ivRight).setOnClickListener(this);
        findViewById(R.id.ll_clock).setOnClickListener(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_device_control;
    }

    @Override
    protected void initAfterLayout() {
        // activityRef is set before loadIntentData, so the messages that resetState may post there
        // are not dropped by handler3. The controller is created after loadIntentData because it
        // needs scanResult, deviceMac and bssid. The pool allows two streams on the system stream,
        // and the sample is loaded here so playSound can use it.
        super.initAfterLayout();
        activityRef = new WeakReference<Activity>(this);
        initViews();
        loadIntentData();
        longConnectController = new LongConnectController(this, handler, scanResult, deviceMac, bssid);
        soundPool = new SoundPool(2, AudioManager.STREAM_SYSTEM, 5);
        soundPool.load(this, R.raw.duang, 1);
    }

    /**
     * Picks the image and tap hint for each switch from acOn and usbOn. This method only hides the
     * timer count. Making it visible again is left to refreshOnOffState, which runs for
     * msgRefreshOnOff.
     */
    public void refreshViews() {
        int resId = R.drawable.outlet_off;
        if (acOn) {
            resId = R.drawable.outlet_on;
            tipOpenView.setText(getResources().getString(R.string.device_click_off));
        } else {
            tipOpenView.setText(getResources().getString(R.string.device_click_on));
        }
        onOffView.setImageResource(resId);

        int resId1 = R.drawable.usb_off;
        if (usbOn) {
            resId1 = R.drawable.usb_on;
            usbTipOpenView.setText(getResources().getString(R.string.device_click_off));
        } else {
            usbTipOpenView.setText(getResources().getString(R.string.device_click_on));
        }
        usbOnOffView.setImageResource(resId1);

        if (clockCount > 0) {
            clockCountView.setText(clockCount + "");
        } else {
            clockCountView.setVisibility(View.GONE);
        }
    }

    /**
     * msgRefresh is posted before msgRefreshOnOff, and handler3 handles them in that order. As a
     * result, the offline text from refreshOnOffState replaces the tap hints that refreshViews
     * writes.
     */
    public void resetState() {
        online = false;
        acOn = false;
        usbOn = false;
        handler3.obtainMessage(msgRefresh).sendToTarget();
        handler3.obtainMessage(msgRefreshOnOff).sendToTarget();
    }

    /**
     * All view updates triggered by onProtocolMessage are funnelled through this handler. Because
     * the handler is created as a field of the activity, it uses the looper of the thread that
     * builds the activity.
     */
    Handler handler3 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (activityRef == null) {
                return;
            }
            if (msg.what == msgRefresh) {
                // Stamps the scan result's refresh time, which onBackPressed returns to the caller
                // as deviceLastRefreshTime.
                scanResult.setLastFreshTime(System.currentTimeMillis());
                refreshViews();
            } else if (msg.what == 222) {
                showUpdateDialog();
            } else if (msg.what == msgUpdateResult) {
                // arg1 carries the reported progress. For 40, the text is formatted with "40%" and
                // another update_status poll is scheduled one second later. A value of 100, or -1
                // once the first status has passed, ends the polling and switches the dialog to
                // the success text with an OK button.
                if (msg.arg1 != -1 && msg.arg1 != 100) {
                    String str = String.format(getResources().getString(R.string.device_updating_doing), msg.arg1 + "%");
                    showUpdatingProgress(str);
                    handler3.sendEmptyMessageDelayed(msgUpdateStatus, 1000);
                } else {
                    showUpdatingProgress(getString(R.string.device_updating_success));
                    updateDialog.setProgressVisible(false);
                    updateDialog.setLoadingVisible(false);
                    updateDialog.setButtonsVisible(true);
                    updateDialog.refreshLayout();
                    updateDialog.setProgressTextVisible(false);
                    updateDialog.setMessage(resources.getString(R.string.device_updating_success));
                    updateDialog.setPositiveButton(R.string.ok, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateDialog.dismiss();
                        }
                    });
                }
            } else if (msg.what == msgUpdateStatus) {
                sendUpdateStatus();
            } else if (msg.what == msgProgress) {
                showUpdateFailed();
            } else if (msg.what == msgRefreshOnOff) {
                refreshOnOffState();
            } else if (msg.what == msgBindText) {
                // msg.obj is the bind MAC, or the string "null" when the device is unbound. It is
                // placed between two resource texts only while canOperate is false.
                if (!canOperate) {
                    bindView.setText(getResources().getString(R.string.device_bind1) + msg.obj + getResources().getString(R.string.device_bind2));
                } else {
                    bindView.setText("");
                }
            }
        }
    };

    /**
     * Enables the switches and the clock area only when the device is online. The count view is
     * first made visible and then hidden again when clockCount is zero or negative, so a count of
     * 3 shows "3" and a count of 0 shows nothing.
     */
    final void refreshOnOffState() {
        if (online) {
            onOffView.setEnabled(true);
            usbOnOffView.setEnabled(true);
            clockLayout.setBackgroundResource(R.drawable.device_clock_count_bg);
            clockCountView.setVisibility(View.VISIBLE);
            if (clockCount > 0) {
                clockCountView.setText(clockCount + "");
            } else {
                clockCountView.setVisibility(View.GONE);
            }
        } else {
            tipOpenView.setText(getResources().getString(R.string.error_offline));
            usbTipOpenView.setText(getResources().getString(R.string.error_offline));
            onOffView.setEnabled(false);
            usbOnOffView.setEnabled(false);
            clockLayout.setBackgroundResource(R.drawable.device_clock_count_offbg);
            clockCountView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 111 matches the settings page opened from onClick. That page either reports
        // a delete, which closes this screen, or returns a new nickname and lock state. An empty
        // nickname keeps the current one.
        if (resultCode == RESULT_OK && requestCode == 111) {
            boolean isDel = data.getBooleanExtra("isDelete", false);
            if (isDel) {
                finish();
            } else {
                String tempName = data.getStringExtra("nickname");
                if (!TextUtils.isEmpty(tempName)) {
                    nickname = tempName;
                    titleView.setText(nickname);
                }
                locked = data.getBooleanExtra("deviceIslock", false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Hands the current state back to the screen that opened this one, before super finishes
        // the activity.
        Intent intent = new Intent();
        intent.putExtra("deviceMac", deviceMac);
        intent.putExtra("deviceAC", acOn);
        intent.putExtra("deviceUSB", usbOn);
        intent.putExtra("deviceNickname", nickname);
        intent.putExtra("deviceLastRefreshTime", scanResult.getLastFreshTime());
        intent.putExtra("deviceIslock", locked);
        intent.putExtra("deviceIsonline", online);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivLeft:
                onBackPressed();
                break;
            case R.id.ivRight:
                // The settings page receives version, so the page is refused while the device is
                // online but has not yet reported its version.
                if (online && version == null) {
                    ToastUtils.showToast(context, resources.getString(R.string.loading_tip));
                    break;
                }
                try {
                    Intent intent = new Intent(this, DeviceSetActivity.class);
                    intent.putExtra("deviceId", deviceId);
                    intent.putExtra("deviceMac", deviceMac);
                    intent.putExtra("deviceNickname", nickname);
                    intent.putExtra("bssid", bssid);
                    intent.putExtra("deviceVersion", version);
                    intent.putExtra("deviceIp", deviceIp);
                    intent.putExtra("deviceIslock", locked);
                    intent.putExtra("deviceIsonline", online);
                    intent.putExtra("canOperate", canOperate);
                    intent.putExtra("device", scanResult);
                    startActivityForResult(intent, 111);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.ivOnOff:
                // The click animation plays even when the tap is then refused for being offline or
                // not permitted.
                Utils.animateClick(onOffView, 300);
                if (!online) {
                    Utils.showToast(this, getResources().getString(R.string.error_offline));
                    return;
                }
                if (!canOperate) {
                    Utils.showToast(this, getResources().getString(R.string.no_do));
                    return;
                }
                lastOpIsAc = true;
                tipOpenView.setText(getResources().getString(R.string.device_operate));
                // operate on off
                playSound();
                // Index 0 drives the AC outlet and index 1 drives the USB outlet, the same order
                // as the bits unpacked from status and onoff replies. Here AC is flipped and USB
                // is held. The tip text stays "operating" until a reply triggers a refresh.
                int[] types = new int[2];
                types[0] = OnOffState.REVERSE.ordinal();
                types[1] = OnOffState.HOLD.ordinal();
                ProtocolEntity entity_on = ProtocolUtils.createOnOffProtocol(deviceIp, AppEngine.getInstance().getLocalMac(), deviceMac, types);
                sendEntity(entity_on);
                break;
            case R.id.ivUSBOnOff:
                Utils.animateClick(usbOnOffView, 300);
                if (!online) {
                    Utils.showToast(this, getResources().getString(R.string.error_offline));
                    return;
                }
                if (!canOperate) {
                    Utils.showToast(this, getResources().getString(R.string.no_do));
                    return;
                }
                lastOpIsAc = false;
                usbTipOpenView.setText(getResources().getString(R.string.device_operate));
                // operate on off
                playSound();
                // Mirror of the AC case: AC is held and USB is flipped.
                int[] types1 = new int[2];
                types1[0] = OnOffState.HOLD.ordinal();
                types1[1] = OnOffState.REVERSE.ordinal();
                ProtocolEntity entity_on1 = ProtocolUtils.createOnOffProtocol(deviceIp, AppEngine.getInstance().getLocalMac(), deviceMac, types1);
                sendEntity(entity_on1);
                break;
            // The timer list is opened only while the device is online.
            case R.id.ll_clock:
                if (online) {
                    // open plug clock page, and online
                    openClockList();
                } else {
                    // open plug clock page, and offline
                    Utils.showToast(this, getResources().getString(R.string.device_offline));
                }
                break;
            case R.id.iv_cancel:
                updateDialog.dismiss();
                break;
        }

    }

    private void openClockList() {
        try {
            Intent intent = new Intent(this, DeviceClockListActivity.class);
            intent.putExtra("deviceId", deviceId);
            intent.putExtra("deviceMac", deviceMac);
            intent.putExtra("deviceNickname", nickname);
            intent.putExtra("deviceIp", deviceIp);
            intent.putExtra("bssid", bssid);
            intent.putExtra("device", scanResult);
            intent.putExtra("canOperate", canOperate);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True while an rconfig query is outstanding. It is cleared by an rconfig reply, an unbound
     * reply or any error reply, so that each bound-flag reply in between does not send another
     * query.
     */
    boolean rconfigPending;

    /**
     * Builds an rconfig query with an empty body. The checksum is computed from getBytes after the
     * header and body are set, so any field changed after that point would need a new checksum.
     */
    private void sendRConfig() {
        rconfigPending = true;
        ProtocolEntity entity = new ProtocolEntity();
        entity.setSn((byte) 0x01);
        entity.setVersion((byte) 0x05);
        entity.setType((byte) 0xFF);
        entity.setCmd(Cmd.rconfig);
        entity.setFlag((byte) 0x01);
        entity.setSrcMac(localMac);
        entity.setDestMac(deviceMac);
        entity.setCheckCode("D5AC");
        entity.setBody(null);
        entity.setChecksum(ProtocolEntity.countCheckSum(entity.getBytes()));
        entity.setDeviceIp(deviceIp);
        sendEntity(entity);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the long connection while the screen is hidden. onResume starts it again.
        paused = true;
        longConnectController.stop();
    }

    @Override
    protected void onDestroy() {
        // Frees the sound pool loaded in initAfterLayout.
        soundPool.release();
        super.onDestroy();
    }

    @Subscribe
    public void onProtocolMessage(final ProtocolEntity entity) {
        // Entities addressed to this device are handled first. An onoff that timed out marks the
        // device offline. An update_status triggers another status poll through handler3. Both
        // cases return before the reply handling below, and other commands fall through to it.
        if (StringUtils.formatMacAddress(entity.getDestMac()).equalsIgnoreCase(deviceMac)) {
            if (entity.getCmd() == Cmd.onoff.num()) {
                if (entity.isOutTime()) {
                    resetState();
                    return;
                }
            } else if (entity.getCmd() == Cmd.update_status.num()) {
                handler3.sendEmptyMessage(msgUpdateStatus);
                return;
            }
        }
        // From here on, only replies sent by this device are handled. Each reply refreshes
        // deviceIp and the bound flag.
        if (StringUtils.formatMacAddress(entity.getSrcMac()).equalsIgnoreCase(deviceMac)) {
            deviceIp = entity.getDeviceIp();
            // update bind status.
            locked = entity.getFlagIsBound();
            // A bound device prompts an rconfig query to learn which controller holds it, unless a
            // query is already pending or this app is already barred.
            if (locked) {
                if (!rconfigPending && canOperate)
                    sendRConfig();
            } else {
                // An unbound device can be operated by anyone, so the bind text is cleared by
                // sending the "null" string while canOperate is true.
                rconfigPending = false;
                canOperate = true;
                handler3.obtainMessage(msgBindText, "null").sendToTarget();
            }

            if (entity.getFlagIsError()) {
                rconfigPending = false;
                // The error code is the first int of the body. -10005 on any command other than
                // rconfig marks the device offline and shows nothing else.
                int errorCode = DataHelper.bytesToInt(entity.getBody(), 0);
                if (-10005 == errorCode && entity.getCmd() != Cmd.rconfig.num()) {
                    resetState();
                    return;
                }
                // Every other error is shown from a Runnable given to BaseActivity's postDelayed.
                // An rconfig error becomes a toast with the error message. -10009 on another
                // command turns the existing update dialog into a failure view with a retry label
                // and a cancel button. Any other code becomes an "operate failed" toast.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (entity.getCmd() == Cmd.rconfig.num()) {
                            ToastUtils.showToast(context, ErrorCodeInfo.getErrorMessage(DeviceControlActivity.this, DataHelper.bytesToInt(entity.getBody(), 0)));
                        } else {
                            int error = DataHelper.bytesToInt(entity.getBody(), 0);
                            if (error == -10009) {
                                // show again update dialog
                                updateDialog.setProgressVisible(false);
                                updateDialog.setLoadingVisible(false);
                                updateDialog.setButtonsVisible(true);
                                updateDialog.refreshLayout();
                                updateDialog.setMessage(resources.getString(R.string.device_updating_failed));
                                updateDialog.setPositiveText(resources.getString(R.string.device_updating_again));
                                updateDialog.setNegativeButtonText(resources.getString(R.string.cancel), new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        updateDialog.dismiss();
                                    }
                                });
                            } else
                                ToastUtils.showToast(context, getResources().getString(R.string.device_operate_failed) + ErrorCodeInfo.getErrorMessage(DeviceControlActivity.this, error));
                        }
                    }
                });
            } else {
                // A successful reply proves the device is reachable, so the switches are
                // re-enabled before the command is handled.
                online = true;
                handler3.obtainMessage(msgRefreshOnOff).sendToTarget();
                // The device accepted the update URL, so progress polling starts.
                if (entity.getCmd() == Cmd.update_url.num()) {
                    sendUpdateStatus();
                } else if (entity.getCmd() == Cmd.update_status.num()) {
                    // update _ result
                    int tempProgress = DataHelper.bytesToInt(entity.getBody(), 0);
                    // The first status value decides the outcome: -1 shows the failure dialog.
                    // After any other first value, firstStatus is cleared and later values up to
                    // 100, including -1, go to msgUpdateResult. Values above 100 are dropped.
                    if (tempProgress == -1 && firstStatus) {
                        handler3.obtainMessage(msgProgress).sendToTarget();
                    } else {
                        firstStatus = false;
                        if (tempProgress <= 100) {
                            handler3.obtainMessage(msgUpdateResult, tempProgress, 0).sendToTarget();
                        }
                    }
                } else if (entity.getCmd() == Cmd.status.num()) {
                    // The status body carries the on/off bits, the timer count and the version.
                    // Bit 0 becomes acOn and bit 1 becomes usbOn.
                    CmdStatusEntity tempEntity = new CmdStatusEntity();
                    tempEntity.setBytes(entity.getBody(), 0);
                    boolean[] onOff = ProtocolBodyUtils.unpackBits(tempEntity.getOnoff());
                    // clock count, shown in UI
                    clockCount = tempEntity.getOnoffTimerCount();
                    // update version
                    version = tempEntity.getVersion();
                    // update lock status
                    locked = entity.getFlagIsBound();
                    acOn = onOff[0];
                    usbOn = onOff[1];
                    handler3.obtainMessage(msgRefresh).sendToTarget();
                } else if (entity.getCmd() == Cmd.onoff.num()) {
                    // onoff, notice operate state.
                    int tempState = DataHelper.bytesToInt(entity.getBody(), 0);
                    boolean[] onoff = ProtocolBodyUtils.unpackBits(tempState);
                    String status;
                    if (lastOpIsAc) {
                        status = onoff[0] ? getResources().getString(R.string.device_operate_acon1) + " " + nickname + " " + getResources().getString(R.string.device_operate_acon2) : getResources().getString(R.string.device_operate_acoff1) + " " + nickname + " " + getResources().getString(R.string.device_operate_acon2);
                    } else {
                        status = onoff[1] ? getResources().getString(R.string.device_operate_acon1) + " " + nickname + " " + getResources().getString(R.string.device_operate_acusb2) : getResources().getString(R.string.device_operate_acoff1) + " " + nickname + " " + getResources().getString(R.string.device_operate_acusb2);
                    }
                    AppEngine.getInstance().getRecordManager().addRecord(deviceId, 2, status, Utils.getCurrentTime());
                    acOn = onoff[0];
                    usbOn = onoff[1];
                    handler3.obtainMessage(msgRefresh).sendToTarget();
                } else if (entity.getCmd() == Cmd.rconfig.num()) {
                    // return control mac, refresh UI
                    CmdRConfigEntity tempRconfig = new CmdRConfigEntity();
                    tempRconfig.parse(entity.getBody(), 0);
                    String bindMac = tempRconfig.getAddr();
                    System.err.println("bind mac=" + bindMac);
                    if (!entity.getFlagIsBound() || bindMac.equals("0000000000000000") || bindMac.equals(localMac)) {
                        // Offers a firmware update at most once per screen instance, and only when
                        // this app may operate the device, a firmware URL and version are known,
                        // the phone is on the device's bssid, and the device version differs.
                        // version must already be set by a status reply; only the text before the
                        // first space is compared, so "1.2 build7" is compared as "1.2".
                        if (!TextUtils.isEmpty(firmwareUrl) && firmwareVersion != null && version != null && !version.split(" ")[0].equals(firmwareVersion) && !updatePrompted && StringUtils.isCurrentMac(context, bssid)) {
                            updatePrompted = true;
                            handler3.obtainMessage(222, null).sendToTarget();
                        }
                        canOperate = true;
                    } else {
                        canOperate = false;
                    }
                    // The query is answered, so the next bound-flag reply may send a new one.
                    rconfigPending = false;
                    handler3.obtainMessage(msgBindText, bindMac).sendToTarget();
                }
            }
        }
    }

    /**
     * receive firmware update status
     * 接收升级状态
     */
    final void showUpdatingProgress(String progress) {
        updateDialog.setProgressTextVisible(true);
        updateDialog.setMessage(resources.getString(R.string.device_updating));
    }

    /**
     * Only cleared, when a status value other than the first -1 arrives. It lets an immediate -1
     * count as failure instead of completion.
     */
    private boolean firstStatus = true;

    /**
     * send firmware update status
     * 发送升级状态
     */
    final void sendUpdateStatus() {
        // Empty-body update_status query. The reply carries the progress in its body's first int
        // and is handled in onProtocolMessage, which continues the polling loop through handler3.
        ProtocolEntity entity = new ProtocolEntity();
        entity.setSn((byte) 0x01);
        entity.setVersion((byte) 0x05);
        entity.setType((byte) 0xFF);
        entity.setCmd(Cmd.update_status);
        entity.setFlag((byte) 0x01);
        entity.setSrcMac(localMac);
        entity.setDestMac(deviceMac);
        entity.setDeviceIp(deviceIp);
        entity.setBody(null);
        entity.setChecksum(ProtocolEntity.countCheckSum(entity.getBytes()));
        sendEntity(entity);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The sound setting is read again on each resume. An rconfig query is sent each time so
        // that the bind state and canOperate are current before any switch is tapped.
        soundEnabled = AppEngine.getInstance().getSettings().isSoundEnabled();
        sendRConfig();
        if (longConnectController != null) {
            longConnectController.start();
        }
    }

    /**
     * Reached through msgProgress when the first polled status is -1. It replaces the progress
     * view with the failure text and an OK button that closes the dialog.
     */
    final void showUpdateFailed() {
        // use dialog for update
        updateDialog.setProgressVisible(false);
        updateDialog.setLoadingVisible(false);
        updateDialog.setButtonsVisible(true);
        updateDialog.refreshLayout();
        updateDialog.setMessage(resources.getString(R.string.device_updating_failed));
        updateDialog.setNegativeButtonText(resources.getString(R.string.ok), new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateDialog.dismiss();
            }
        });
    }

    /**
     * update
     * 升级
     */
    final void showUpdateDialog() {
        // Reached only through handler message 222, which the rconfig reply posts when the update
        // check passes.
        try {
            // A new dialog is built on each call. version is shown up to its first space, as in the
            // prompt check.
            updateDialog = new UpdateRomDialog(this);
            String text = getResources().getString(R.string.device_updating_tip0);
            text = text + firmwareVersion + "，";
            text = text + getResources().getString(R.string.device_updating_tip1);
            text = text + version.split(" ")[0] + "。\n\n";
            text = text + getResources().getString(R.string.device_updating_tip2);
            updateDialog.setMessage(text);
            updateDialog.setPositiveButton(R.string.update, new OnClickListener() {
                @Override
                public void onClick(View view) {
                    String progress = getResources().getString(R.string.device_updating);
                    updateDialog.setMessage(progress);
                    updateDialog.setButtonsVisible(false);
                    updateDialog.setProgressVisible(true);
                    updateDialog.setLoadingVisible(true);
                    // send firmware update command.
                    ProtocolEntity entity = new ProtocolEntity();
                    entity.setSn((byte) 0x01);
                    entity.setVersion((byte) 0x05);
                    entity.setType((byte) 0xFF);
                    entity.setCmd(Cmd.update_url);
                    entity.setFlag((byte) 0x01);
                    entity.setSrcMac(localMac);
                    entity.setDestMac(deviceMac);
                    entity.setCheckCode("D5AC");
                    CmdUpdateUrl body = new CmdUpdateUrl();
                    body.setUrl(firmwareUrl);
                    entity.setBody(body.getUrlBytes());
                    entity.setChecksum(ProtocolEntity.countCheckSum(entity.getBytes()));
                    entity.setDeviceIp(deviceIp);
                    sendEntity(entity);
                }
            });
            updateDialog.setNegativeButton(R.string.device_updating_cancel, new OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateDialog.dismiss();
                }
            });
            updateDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every command goes out here. The routing key uses product id 11 and the device's TCP server
     * address and port from scanResult. The third argument tells ProtocolManager whether
     * StringUtils.isCurrentMac matches the phone to the device's bssid.
     */
    public void sendEntity(ProtocolEntity entity) {
        TcpKeyObject tempKey = new TcpKeyObject();
        tempKey.productId = 11;
        tempKey.serverIp = scanResult.getFirmware_tcp_ip();
        tempKey.port = scanResult.getFirmware_tcp_port();
        ProtocolManager.getInstance().autoMessage(entity, tempKey, StringUtils.isCurrentMac(context, bssid));
    }

}
