/*
 * Walks the user through adding smart sockets in five panels: start, Wi-Fi entry, a search
 * countdown, a result list and a failure screen, with the step view tracking the stage. Starting
 * the search launches Esptouch provisioning in a background task and a UDP thread, and a
 * one-second timer counts down 40 seconds. Devices arrive from the provisioning result and from
 * status replies on the event bus; both pass through addOrUpdateDevice into scanResults, which the
 * adapter shows. Timer ticks and bus events post codes to messageHandler, which makes the panel
 * changes, and confirming hands the adapter's selection to the add manager.
 */
package com.pd.cowoutletplugin.activity;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pd.cowoutletplugin.adapter.DeviceAddListAdapter;
import com.pd.cowoutletplugin.entity.Cmd;
import com.pd.cowoutletplugin.entity.DeviceScanResult;
import com.pd.cowoutletplugin.esptouch.EsptouchTask;
import com.pd.cowoutletplugin.esptouch.IEsptouchResult;
import com.pd.cowoutletplugin.esptouch.IEsptouchTask;
import com.pd.cowoutletplugin.network.ProtocolUdpController;
import com.pd.cowoutletplugin.network.UdpHandleThread;
import com.pd.cowoutletplugin.protocol.AddPDCZDeviceManager;
import com.pd.cowoutletplugin.protocol.CmdStatusEntity;
import com.pd.cowoutletplugin.protocol.ProtocolEntity;
import com.pd.cowoutletplugin.util.BusProvider;
import com.pd.cowoutletplugin.util.DeviceUtils;
import com.pd.cowoutletplugin.util.ListUtils;
import com.pd.cowoutletplugin.util.NetworkUtils;
import com.pd.cowoutletplugin.util.SharePerenceUtils;
import com.pd.cowoutletplugin.util.StringUtils;
import com.pd.cowoutletplugin.util.ToastUtils;
import com.pd.cowoutletplugin.view.AddDeviceStepView;
import com.pd.djn.R;
import com.pd.djn.common.Utils;
import com.pd.djn.engine.AppEngine;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 添加设备
 */
public class DeviceAddActivity extends BaseActivity implements View.OnClickListener {

    View ivBack;//返回按钮
    AddDeviceStepView stepView;//添加步骤视图
    /**
     * 打开智能插座
     */
    View stepFirst;
    /**
     * 配置WiFi
     */
    View stepSecond;
    /**
     * 开始扫描
     */
    View stepThird;
    /**
     * 添加设备
     */
    View stepFour;
    /**
     * 添加失败
     */
    View stepFive;
    /**
     * 开始按钮
     */
    View btnStart;
    /**
     * 手机WiFi名称
     */
    EditText etSsid;//手机ssid
    /**
     * WiFi密码
     */
    EditText etPassword;
    /**
     * 开始配置的按钮
     */
    View btnAddDevice;

    /**
     * 提示文字
     */
    TextView tvTip0;
    TextView tvTip1;
    TextView tvFinding;
    /**
     * 搜索结果
     */
    TextView tvResult;
    TextView tvResult1;
    TextView tvFailed;
    TextView tvFailedTip3;
    ListView listView;

    ProgressBar progress;
    View btnOk;

    View btnFailed;

    /**
     * 手机的SSID 和Wifi的密码
     */
    String ssid;
    String password;
    Timer timer;

    UdpHandleThread udpThread;
    /**
     * 扫描结果列表的适配器
     */
    DeviceAddListAdapter adapter;
    /**
     * Shared by the adapter, the countdown task and messageHandler; entries are matched by MAC,
     * ignoring case.
     */
    List<DeviceScanResult> scanResults;
    /**
     * 选中的扫描结果
     */
    List<DeviceScanResult> selectedDevices;
    /**
     * 添加设备管理类
     */
    AddPDCZDeviceManager addDeviceManager;

    /**
     * Set by the background task while provisioning runs, so cancelEsptouchTask can interrupt it;
     * null when none is running or after cancellation.
     */
    IEsptouchTask esptouchTask;

    @Override
    public int getLayoutId() {
        return R.layout.activity_device_add;
    }

    @Override
    protected void initAfterLayout() {
        super.initAfterLayout();
        findViews();
        setClickListeners();
        initData();
        // The manager gets messageHandler, the same handler that makes every panel change here.
        addDeviceManager = new AddPDCZDeviceManager(this, messageHandler);
    }

    private void findViews() {
        ivBack = findViewById(R.id.iv_back);
        stepView = (AddDeviceStepView) findViewById(R.id.stepview);
        stepFirst = findViewById(R.id.step_first);
        stepSecond = findViewById(R.id.step_second);
        stepThird = findViewById(R.id.step_third);
        stepFour = findViewById(R.id.step_four);
        stepFive = findViewById(R.id.step_five);

        btnStart = stepFirst.findViewById(R.id.btn_start);
        etSsid = (EditText) stepSecond.findViewById(R.id.tvSsid);
        etPassword = (EditText) stepSecond.findViewById(R.id.sspwd);
        btnAddDevice = stepSecond.findViewById(R.id.btn_add_device);

        tvFinding = (TextView) stepThird.findViewById(R.id.tv_finding);
        tvResult = (TextView) stepFour.findViewById(R.id.tvResult);
        tvResult1 = (TextView) stepFour.findViewById(R.id.tvResult1);
        listView = (ListView) stepFour.findViewById(R.id.listView);
        progress = (ProgressBar) stepFour.findViewById(R.id.progress);
        btnOk = stepFour.findViewById(R.id.btn_ok);

        tvFailed = (TextView) stepFive.findViewById(R.id.tvFailed);
        tvFailedTip3 = (TextView)stepFive.findViewById(R.id.tvFailedTip3);
        btnFailed = stepFive.findViewById(R.id.btnFailed);
        tvTip0 = (TextView) findViewById(R.id.tvTip0);
        tvTip1 = (TextView) findViewById(R.id.tvTip1);
    }

    private void setClickListeners() {
        ivBack.setOnClickListener(this);
        btnStart.setOnClickListener(this);
        btnAddDevice.setOnClickListener(this);
        btnFailed.setOnClickListener(this);
        btnOk.setOnClickListener(this);
    }

    private void initData() {
        scanResults = new ArrayList<>();
        selectedDevices = new ArrayList<>();
        adapter = new DeviceAddListAdapter(context, scanResults);
        listView.setAdapter(adapter);
        // Step 0 is the start panel; showStepConfig and startAddDevice move it to 1 and 2.
        stepView.setStep(0);
        loadWifiInfo();
        // 按HTML格式显示
        tvFailedTip3.setText(Html.fromHtml(resources.getString(R.string.add_device_failed_tip3)));
        setTipText();
    }

    private void loadWifiInfo() {
        //这里获得的是设备的SSID
        ssid = DeviceUtils.getSsid(context);
        // The saved password is looked up with the SSID as key, the same key startEsptouch writes
        // under, so each network keeps its own password.
        password = SharePerenceUtils.getSetting(context, ssid);
        // An empty SSID leaves the field as it was; the password field is always set to the stored
        // value.
        if (!ssid.isEmpty())
            etSsid.setText(ssid);
        etPassword.setText(password);
    }

    /**
     * Enlarges chosen character ranges of the two tip strings to 22 dp. The offsets are fixed
     * positions in the string resources, picked by the app language setting first and the device
     * locale otherwise, so editing either string needs matching offsets; an end past the string
     * length makes setSpan throw. With no match, the text is shown without spans.
     */
    private void setTipText() {
        SpannableString tip0, tip1;
        tip0 = new SpannableString(getResources().getString(R.string.add_device_tip0));
        // Setting 1 and a locale ending in "zh" use the same ranges, and setting 2 and "en" share
        // the second tip0 range and the tip1 range.
        if (AppEngine.getInstance().getSettings().getLanguage() == 1) {
            tip0.setSpan(new AbsoluteSizeSpan(Utils.dip2px(this, 22.0F)), 10, 12,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tip0.setSpan(new AbsoluteSizeSpan(Utils.dip2px(this, 22.0F)), 15, 17,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (AppEngine.getInstance().getSettings().getLanguage() == 2) {
            tip0.setSpan(new AbsoluteSizeSpan(Utils.dip2px(this, 22.0F)), 38, 47,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tip0.setSpan(new AbsoluteSizeSpan(Utils.dip2px(this, 22.0F)), 56, 66,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        } else if (Locale.getDefault().getLanguage().endsWith("zh")) {
            tip0.setSpan(new AbsoluteSizeSpan(Utils.dip2px(this, 22.0F)), 10, 12,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tip0.setSpan(new AbsoluteSizeSpan(Utils.dip2px(this, 22.0F)), 15, 17,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (Locale.getDefault().getLanguage().endsWith("en")) {
            tip0.setSpan(new AbsoluteSizeSpan(Utils.dip2px(this, 22.0F)), 33, 38,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tip0.setSpan(new AbsoluteSizeSpan(Utils.dip2px(this, 22.0F)), 56, 66,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tvTip0.setText(tip0);
        tip1 = new SpannableString(getResources().getString(R.string.add_device_tip1));
        if (AppEngine.getInstance().getSettings().getLanguage() == 1) {
            tip1.setSpan(new AbsoluteSizeSpan(Utils.dip2px(this, 22.0F)), 2, 4,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (AppEngine.getInstance().getSettings().getLanguage() == 2) {
            tip1.setSpan(new AbsoluteSizeSpan(Utils.dip2px(this, 22.0F)), 6, 19,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (Locale.getDefault().getLanguage().endsWith("zh")) {
            tip1.setSpan(new AbsoluteSizeSpan(Utils.dip2px(this, 22.0F)), 2, 4,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (Locale.getDefault().getLanguage().endsWith("en")) {
            tip1.setSpan(new AbsoluteSizeSpan(Utils.dip2px(this, 22.0F)), 6, 19,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tvTip1.setText(tip1);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_start:
                // The config panel is reached only when the phone is on Wi-Fi and its MAC is
                // readable.
                if (!NetworkUtils.isWifiConnected(context)) {
                    ToastUtils.showToast(context, resources.getString(R.string.add_device_tip2));
                } else {
                    // An all-zero MAC gets the Wi-Fi permission message, and the screen stays on
                    // the first step.
                    if ("00:00:00:00:00:00".equalsIgnoreCase(DeviceUtils.getMacAddress(context))) {
                        ToastUtils.showToast(context, resources.getString(R.string.wifi_denied));
                        return;
                    }
                    showStepConfig();
                }
                break;
            case R.id.btn_add_device:
                startAddDevice();
                break;
            case R.id.btn_ok:
                confirmAddDevices();
                break;
            case R.id.btnFailed:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 开启扫描
     */
    private void startScan() {
        // Provisioning starts before the UDP listener, and both run alongside the countdown
        // scheduled in startAddDevice.
        startEsptouch();
        startUdpThread();
    }

    /**
     * 开启UDP接收线程
     */
    private void startUdpThread() {
        // Existing protocol controllers are cleared before the listener starts; the thread is
        // built once with port 8997 and then reused.
        ProtocolUdpController.removeAllController();
        if (udpThread == null) {
            udpThread = new UdpHandleThread(8997);
        }
        udpThread.start();
    }

    private void stopUdpThread() {
        if (udpThread != null) {
            // Only interrupts the thread; the field keeps its reference.
            udpThread.interrupt();
        }
    }

    /**
     * 进行步骤切换
     */
    private void showStepConfig() {
        stepView.setStep(1);
        stepFirst.setVisibility(View.GONE);
        stepSecond.setVisibility(View.VISIBLE);
    }

    /**
     * Starts scanning, begins the countdown at once with a tick every second, and switches from
     * the Wi-Fi panel to the searching panel.
     */
    private void startAddDevice() {
        if (timer == null) {
            timer = new Timer();
        }
        startScan();
        timer.schedule(timerTask, 0, 1000);
        stepView.setStep(2);
        stepSecond.setVisibility(View.GONE);
        stepThird.setVisibility(View.VISIBLE);
    }

    /**
     * Search length in milliseconds; the countdown task lowers remainingMillis by one second per
     * tick.
     */
    long timeoutMillis = 40000;
    long remainingMillis = 40000;
    /**
     * 查找设备倒计时
     */
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            // Runs on the Timer's thread, so it only posts messages and leaves view changes to
            // messageHandler. Trace: the first tick sees 40000 and posts 40, the fortieth sees
            // 1000 and posts 1, and the forty-first sees 0, then reports no device or hides the
            // progress bar, posts scan done and cancels the timer.
            if (remainingMillis <= 0) {
                //倒计时结束
                if (scanResults.size() == 0) {
                    //在没有扫描到设备的情况下
                    //这里设定倒计时间作一个未搜索到的判断
                    messageHandler.sendEmptyMessage(msgNoDevice);
                } else {
                    messageHandler.sendEmptyMessage(msgHideProgress);
                }
                messageHandler.sendEmptyMessage(msgScanDone);
                timer.cancel();
            } else {
                // Once any device is listed, each tick posts msgDeviceFound instead of the
                // countdown, which refreshes the result panel while the search continues.
                if (scanResults.size() > 0) {
                    messageHandler.sendEmptyMessage(msgDeviceFound);
                } else {
                    messageHandler.obtainMessage(msgCountdown, (int) (remainingMillis / 1000), 0).sendToTarget();
                }
            }
            remainingMillis -= 1000;
        }
    };

    /**
     * Message codes for messageHandler; each must be distinct because the switch dispatches on
     * them.
     */
    final int msgCountdown = 0x9000;
    final int msgNoDevice = 0x4000;
    final int msgDeviceFound = 0x1000;
    final int msgShowResults = 0x7700;
    final int msgHideProgress = 0x2000;
    final int msgScanDone = 0x6666;
    final int msgRemove = 0x2001;
    /**
     * Created when the activity is constructed, so it runs on the main thread, where every panel
     * switch and list refresh happens.
     */
    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                // Reached only when the countdown ends with an empty list, and goes from searching
                // straight to the failure panel.
                case msgNoDevice:
                    stepThird.setVisibility(View.GONE);
                    stepFive.setVisibility(View.VISIBLE);
                    tvFailed.setText(getResources().getString(R.string.find_no_device));
                    break;
                case msgCountdown:
                    // Whole seconds when the tick posted it, e.g. 37000 gives 37.
                    tvFinding.setText(String.format(getResources().getString(R.string.add_ing), message.arg1));
                    break;
                // Shows the result panel with the current count in both result texts, while the
                // progress bar stays visible.
                case msgDeviceFound:
                    stepThird.setVisibility(View.GONE);
                    stepFour.setVisibility(View.VISIBLE);
                    int count = scanResults.size();
                    tvResult.setText(String.format(getResources().getString(R.string.add_device_tip6), count));
                    tvResult1.setText(String.format(getResources().getString(R.string.add_device_tip60), count));
                    adapter.notifyDataSetChanged();
                    break;
                // Posted by addOrUpdateDevice after the countdown has ended, so devices that
                // arrive late still update the panel. It hides the progress bar, and it hides the
                // second result text when the list is empty.
                case msgShowResults:
                    stepThird.setVisibility(View.GONE);
                    stepFour.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.GONE);
                    tvResult.setText(String.format(getResources().getString(R.string.add_device_tip6), scanResults.size()));
                    if (scanResults.size() > 0) {
                        tvResult1.setVisibility(View.VISIBLE);
                    } else {
                        tvResult1.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged();
                    break;
                case msgHideProgress:
                    progress.setVisibility(View.GONE);
                    break;
                // Removes the device whose MAC is in obj from both the result list and the
                // adapter's selection, matching without case; entries not found are skipped. The
                // toast shows only when arg1 is 1 and the device was in the result list.
                case msgRemove: {
                    String mac = (String) message.obj;
                    int index = -1;
                    for (int i = 0; i < scanResults.size(); i++) {
                        if (scanResults.get(i).getMac().equalsIgnoreCase(mac)) {
                            index = i;
                            break;
                        }
                    }
                    int index1 = -1;
                    for (int i = 0; i < adapter.getSelectedResults().size(); i++) {
                        if (((DeviceScanResult) adapter.getSelectedResults().get(i)).getMac().equalsIgnoreCase(mac)) {
                            index1 = i;
                            break;
                        }
                    }
                    if (index != -1)
                        scanResults.remove(index);
                    if (index1 != -1)
                        adapter.getSelectedResults().remove(index1);
                    if (scanResults.size() > 0) {
                        tvResult1.setVisibility(View.VISIBLE);
                    } else {
                        tvResult1.setVisibility(View.GONE);
                    }
                    tvResult.setText(String.format(getResources().getString(R.string.add_device_tip6), scanResults.size()));
                    if (message.arg1 == 1 && index != -1) {
                        Utils.showToast(DeviceAddActivity.this, R.string.device_bind3);
                    }
                    adapter.notifyDataSetChanged();
                }
                break;
                case msgScanDone:
                    progress.setVisibility(View.GONE);
                    break;
                default:

                    break;
            }
        }
    };

    /**
     * 停止配网
     */
    final void cancelEsptouchTask() {
        // Interrupts provisioning if it is running and clears the field, so a later call does
        // nothing.
        if (esptouchTask != null) {
            esptouchTask.interrupt();
            esptouchTask = null;
        }
    }

    /**
     * 配网后更新列表
     *
     * @param result 扫描到的设备
     */
    void addOrUpdateDevice(DeviceScanResult result) {
        // MAC matching keeps one entry per device. An existing entry keeps its IP and takes status,
        // version, type and lock from a status reply; a provisioning result carries none of them.
        int index = indexOfDevice(result);
        if (index == -1) {
            scanResults.add(result);
        } else if (result.getStatus() != null) {
            DeviceScanResult r = scanResults.get(index);
            r.setStatus(result.getStatus());
            r.setVersion(result.getVersion());
            r.setDeviceType(result.getDeviceType());
            r.setLocked(result.isLocked());
            scanResults.set(index, r);
        }
        // Before the countdown ends, the next timer tick refreshes the panel; after it ends no
        // tick runs, so the refresh is posted here.
        if (remainingMillis <= 0) {
            messageHandler.obtainMessage(msgShowResults).sendToTarget();
        }
    }

    /**
     * 查找设备
     *
     * @return 设备在列表中的位置，未找到时为-1
     */
    private int indexOfDevice(DeviceScanResult result) {
        // The first case-insensitive MAC match wins; result must carry a MAC.
        int index = -1;
        int count = scanResults.size();
        for (int i = 0; i < count; i++) {
            DeviceScanResult one = scanResults.get(i);
            if (result.getMac().equalsIgnoreCase(one.getMac())) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * 配网
     */
    private void startEsptouch() {
        // A non-empty password field replaces the loaded password and is saved under the current
        // SSID; an empty field sends the password loaded by loadWifiInfo. The SSID sent is the one
        // read from the phone, not the edit text.
        if (etPassword.getText() != null) {
            String pwd = etPassword.getText().toString();
            if (!StringUtils.isEmpty(pwd)) {
                password = pwd;
                SharePerenceUtils.putSetting(context, ssid, password);
            }
        }
        // Arguments in order: SSID, the value from DeviceUtils.getMacAddress used as BSSID,
        // password, and "NO", which runEsptouch reads as a visible SSID.
        new EsptouchAsyncTask(this).execute(new String[]{ssid, DeviceUtils.getMacAddress(context), password, "NO"});
    }

    /**
     * 开启异步任务，完成配网处理
     */
    static class EsptouchAsyncTask extends AsyncTask {

        private DeviceAddActivity activity;

        EsptouchAsyncTask(DeviceAddActivity ac) {
            activity = ac;
        }

        /**
         * Runs provisioning off the main thread; the result is handled in onPostExecute on the
         * main thread.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            return runEsptouch((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            IEsptouchResult result = (IEsptouchResult) o;
            handleEsptouchResult(result);
        }

        private IEsptouchResult runEsptouch(String... params) {
            IEsptouchResult result;
            String ssid = params[0];
            String bssid = params[1];
            String password = params[2];
            boolean isSsidHiddenB = params[3].equals("YES");
            // Stored on the activity before executing, so cancelEsptouchTask, for example from
            // confirmAddDevices, can interrupt the blocking executeForResult.
            activity.esptouchTask = new EsptouchTask(ssid, bssid, password, isSsidHiddenB, activity);
            result = activity.esptouchTask.executeForResult();
            return result;
        }

        private void handleEsptouchResult(IEsptouchResult result) {
            if (!result.isCancelled()) {
                if (result.isSuccess()) {
                    // A successful result gives an entry with only MAC and IP. addOrUpdateDevice
                    // adds it if the MAC is new and otherwise leaves the existing entry alone,
                    // because it has no status.
                    DeviceScanResult r = new DeviceScanResult();
                    r.setMac(result.getMac());
                    r.setIp(result.getInetAddress().getHostAddress());
                    activity.addOrUpdateDevice(r);
                } else {
                    System.err.println("Esptouch fail");
                    // Failure or cancellation clears the stored task; the UDP listener and
                    // countdown keep running.
                    activity.cancelEsptouchTask();
                }
            } else {
                System.err.println("esptouch is canceled");
                activity.cancelEsptouchTask();
            }
        }
    }

    /**
     * 确定配网
     */
    private void confirmAddDevices() {
        // Provisioning is stopped first, even when the checks below reject the request.
        cancelEsptouchTask();
        if (!NetworkUtils.isNetworkAvailable(context)) {
            ToastUtils.showToast(context, resources.getString(R.string.device_comm_err));
            return;
        }
        // Uses the adapter's own selection list, the same list msgRemove edits.
        this.selectedDevices = adapter.getSelectedResults();
        if (ListUtils.isNotEmpty(this.selectedDevices)) {
            // Debounce: the button becomes unclickable and shows as pressed; 4000 ms later it is
            // clickable again with its normal background.
            if (btnOk.isClickable()) {
                btnOk.setClickable(false);
                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnOk.setClickable(true);
                        btnOk.setBackgroundResource(R.drawable.add_go_normal);
                    }
                }, 4000L);
            }
            btnOk.setBackgroundResource(R.drawable.add_go_down);
            // Hands the chosen devices to the manager created in initAfterLayout.
            addDeviceManager.startAddDevices(this.selectedDevices);
        } else {
            ToastUtils.showToast(context, resources.getString(R.string.choose_device_tip));
        }
    }

    @Override
    protected void onDestroy() {
        // The superclass dismisses the loading dialog first. Then the countdown is cancelled, the
        // manager and adapter are unregistered from the bus, and the UDP thread is interrupted.
        super.onDestroy();
        if (timer != null)
            timer.cancel();
        if (addDeviceManager != null)
            BusProvider.getInstance().unregister(addDeviceManager);
        stopUdpThread();
        BusProvider.getInstance().unregister(adapter);
    }

    @Override
    protected void onResume() {
        // Reloads the SSID and stored password on each resume, after the superclass registers on
        // the bus, so a Wi-Fi change made elsewhere shows on return.
        super.onResume();
        loadWifiInfo();
    }

    /**
     * Bus subscriber for protocol packets; it uses only status replies that have not timed out and
     * carry no error flag. An unused device is parsed from the body at offset 0 into an entry with
     * status and merged by MAC. A device with the used flag is removed from the list through
     * msgRemove.
     */
    @Subscribe
    public void receiveDevice(ProtocolEntity entity) {
        if (!entity.isOutTime()) {
            boolean isError = entity.getFlagIsError();
            boolean isUsed = entity.getFlagIsUsed();
            if ( !isError && entity.getCmd() == Cmd.status.num()) {
                if (!isUsed) {
                    CmdStatusEntity status = new CmdStatusEntity();
                    status.setBytes(entity.getBody(), 0);
                    DeviceScanResult r = new DeviceScanResult();
                    r.setIp(entity.getDeviceIp());
                    r.setMac(entity.getSrcMac());
                    r.setStatus(status);
                    r.setVersion(status.getVersion());
                    r.setDeviceType(entity.getType());
                    r.setLocked(entity.getFlagIsBound());
                    addOrUpdateDevice(r);
                } else {
                    sendRemoveMessage(entity.getSrcMac());
                }
            }
        }
    }

    /**
     * arg1 is always 1 here, so msgRemove shows its toast whenever the MAC was listed.
     */
    private void sendRemoveMessage(String mac) {
        Message message = Message.obtain();
        message.what = msgRemove;
        message.arg1 = 1;
        message.obj = mac;
        messageHandler.sendMessage(message);
    }


}
