/*
 * Runs a five-step Android flow that puts smart plugs on the phone's Wi-Fi and lets the user pick
 * which of the found devices to add. The start button checks Wi-Fi, and the second step takes the
 * network name and password. An Esptouch broadcast then sends these on a background task while a
 * UDP thread runs and status replies arrive through the Otto bus in receiveDevice. Found devices
 * are merged by MAC into mScanList on the main thread, and a one-second TimerTask counts down 120
 * seconds and posts codes to the Handler, which switches panels and refreshes the list. The
 * checked devices are then handed to AddPDCZDeviceManager, which was built with the same Handler.
 */
package com.pd.cow_outletplugin.activity;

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

import com.pd.R;
import com.pd.cow_outletplugin.adapter.DeviceAddListAdapter;
import com.pd.cow_outletplugin.entity.Cmd;
import com.pd.cow_outletplugin.entity.DeviceScanResult;
import com.pd.cow_outletplugin.esptouch.EsptouchTask;
import com.pd.cow_outletplugin.esptouch.IEsptouchResult;
import com.pd.cow_outletplugin.esptouch.IEsptouchTask;
import com.pd.cow_outletplugin.network.ProtocolUdpController;
import com.pd.cow_outletplugin.network.UdpHandleThread;
import com.pd.cow_outletplugin.protocol.AddPDCZDeviceManager;
import com.pd.cow_outletplugin.protocol.CmdStatusEntity;
import com.pd.cow_outletplugin.protocol.ProtocolEntity;
import com.pd.cow_outletplugin.view.AddDeviceStepView;
import com.pd.engine.AppEngine;
import com.pd.util.BusProvider;
import com.pd.util.DensityUtils;
import com.pd.util.DeviceUtils;
import com.pd.util.NetworkUtils;
import com.pd.util.SharePerenceUtils;
import com.pd.util.StringUtils;
import com.pd.util.ToastUtils;
import com.pd.widget.RoundProgressBar;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 添加设备页面
 */
public class DeviceAddActivity extends BaseActivity implements View.OnClickListener {

    View mBack;
    /**
     * Panels for the five steps; the click handlers and the handler switch move from first to
     * second to third, then to the fourth (device list) or the fifth (failure).
     */
    View mStepFirstLL, mStepSecondLL, mStepThirdLL, mStepFourLL, mStepFiveLL;
    View mStartAdd;
    View btnOk;
    View btnFailed;
    View mNext;
    EditText mWifi;
    EditText mWifiPsd;
    ProgressBar mProgressBar;
    TextView tvResult, tvResult1;
    AddDeviceStepView mStepView;
    /**
     * Set true in init; each tap on tvHide flips it, and startLinkConfig turns it into the text
     * "YES" or "NO" for the Esptouch task.
     */
    private boolean isHide;
    /**
     * Filled from the current Wi-Fi and its saved password on resume, then overwritten from the
     * input fields when configuration starts.
     */
    String ssidString, sspwdString;
    //设备列表
    List<DeviceScanResult> mScanList;
    /**
     * Starts as an empty list and is replaced by the adapter's checked list when the user confirms
     * in addDevice.
     */
    List<DeviceScanResult> mChoosedList;
    ListView mListView;
    //添加设备适配器
    DeviceAddListAdapter mAddListAdapter;

    /**
     * Built in init with this activity's handler and given the chosen devices in addDevice.
     */
    AddPDCZDeviceManager addPDCZDeviceManager;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_device_add_lib;
    }

    /**
     * Drops every pending message and posted runnable on the shared handler, including the delayed
     * restore of the confirm button.
     */
    public void removeMsg() {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void init() {
        super.init();
        isHide = true;
        initView();
        initListener();
        initData();
        addPDCZDeviceManager = new AddPDCZDeviceManager(this, handler);
    }

    @Override
    protected void onResume() {
        // Rereads the network name and saved password each time the page returns, so a network
        // changed while it was hidden is shown.
        super.onResume();
        updateWifiInfo();
    }

    private void initData() {
        mScanList = new ArrayList<>();
        mChoosedList = new ArrayList<>();
        mAddListAdapter = new DeviceAddListAdapter(mContext, mScanList);
        mListView.setAdapter(mAddListAdapter);
        mStepView.setStep(0);
        updateWifiInfo();
        tvFailedTip3.setText(Html.fromHtml(mResources.getString(R.string.add_device_failed_tip3)));
        handleFontSize();
    }

    private void updateWifiInfo() {
        ssidString = DeviceUtils.getWifiSSID(mContext);
        sspwdString = SharePerenceUtils.getWifiPassWithSSID(mContext, ssidString);
        // The name field is only overwritten when a name was read, so an empty result keeps what
        // the user typed; the password field is always replaced with whatever is stored for that
        // name.
        if (!ssidString.isEmpty())
            mWifi.setText(ssidString);
        mWifiPsd.setText(sspwdString);
    }

    /**
     * Enlarges fixed character ranges of the two tips to 22dp, using the app language setting when
     * it is 1 or 2 and the system locale otherwise; offsets are start-inclusive, end-exclusive,
     * and setSpan throws if one lies past the string's end. With a Chinese locale, characters 10
     * to 11 and 15 to 16 of tip0 are enlarged; a locale that is neither Chinese nor English gets
     * no enlarged text.
     */
    private void handleFontSize() {
        SpannableString span0 = new SpannableString(getResources().getString(R.string.add_device_tip0));
        if (AppEngine.getInstance().getSetting().getLanguage() == 1) {
            span0.setSpan(new AbsoluteSizeSpan(DensityUtils.dp2px(this, 22)), 10, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span0.setSpan(new AbsoluteSizeSpan(DensityUtils.dp2px(this, 22)), 15, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        } else if (AppEngine.getInstance().getSetting().getLanguage() == 2) {
            span0.setSpan(new AbsoluteSizeSpan(DensityUtils.dp2px(this, 22)), 38, 47, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span0.setSpan(new AbsoluteSizeSpan(DensityUtils.dp2px(this, 22)), 56, 66, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            if (Locale.getDefault().getLanguage().endsWith("zh")) {
                span0.setSpan(new AbsoluteSizeSpan(DensityUtils.dp2px(this, 22)), 10, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                span0.setSpan(new AbsoluteSizeSpan(DensityUtils.dp2px(this, 22)), 15, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (Locale.getDefault().getLanguage().endsWith("en")) {
                span0.setSpan(new AbsoluteSizeSpan(DensityUtils.dp2px(this, 22)), 33, 38, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                span0.setSpan(new AbsoluteSizeSpan(DensityUtils.dp2px(this, 22)), 56, 66, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        tvTip0.setText(span0);

        SpannableString span1 = new SpannableString(getResources().getString(R.string.add_device_tip1));
        if (AppEngine.getInstance().getSetting().getLanguage() == 1) {
            span1.setSpan(new AbsoluteSizeSpan(DensityUtils.dp2px(this, 22)), 2, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (AppEngine.getInstance().getSetting().getLanguage() == 2) {
            span1.setSpan(new AbsoluteSizeSpan(DensityUtils.dp2px(this, 22)), 6, 19, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            if (Locale.getDefault().getLanguage().endsWith("zh")) {
                span1.setSpan(new AbsoluteSizeSpan(DensityUtils.dp2px(this, 22)), 2, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (Locale.getDefault().getLanguage().endsWith("en")) {
                span1.setSpan(new AbsoluteSizeSpan(DensityUtils.dp2px(this, 22)), 6, 19, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        tvTip1.setText(span1);
    }

    private void initListener() {
        // All step buttons and tvHide share onClick, which dispatches on the view id.
        mBack.setOnClickListener(this);
        mStartAdd.setOnClickListener(this);
        mNext.setOnClickListener(this);
        btnFailed.setOnClickListener(this);
        btnOk.setOnClickListener(this);
        tvHide.setOnClickListener(this);
    }

    private void initView() {
        mBack = findViewById(R.id.iv_back);
        mStepView = (AddDeviceStepView) findViewById(R.id.stepview);
        mStepFirstLL = findViewById(R.id.step_first);
        mStepSecondLL = findViewById(R.id.step_second);
        mStepThirdLL = findViewById(R.id.step_third);
        mStepFourLL = findViewById(R.id.step_four);
        mStepFiveLL = findViewById(R.id.step_five);
        // Step widgets are looked up inside their own panel, while the two tips and the round
        // progress bar are looked up in the whole layout.
        mStartAdd = mStepFirstLL.findViewById(R.id.btn_start);
        mWifi = (EditText) mStepSecondLL.findViewById(R.id.tvSsid);
        mWifiPsd = (EditText) mStepSecondLL.findViewById(R.id.sspwd);
        mNext = mStepSecondLL.findViewById(R.id.btn_add_device);
        findingTv = (TextView) mStepThirdLL.findViewById(R.id.tv_finding);
        tvHide = (TextView) mStepSecondLL.findViewById(R.id.tvHide);
        tvResult = (TextView) mStepFourLL.findViewById(R.id.tvResult);
        tvResult1 = (TextView) mStepFourLL.findViewById(R.id.tvResult1);
        mListView = (ListView) mStepFourLL.findViewById(R.id.listView);
        mProgressBar = (ProgressBar) mStepFourLL.findViewById(R.id.progress);
        btnOk = mStepFourLL.findViewById(R.id.btn_ok);
        tvFailed = (TextView) mStepFiveLL.findViewById(R.id.tvFailed);
        tvFailedTip3 = (TextView) mStepFiveLL.findViewById(R.id.tvFailedTip3);
        btnFailed = mStepFiveLL.findViewById(R.id.btnFailed);

        tvTip0 = (TextView) findViewById(R.id.tvTip0);
        tvTip1 = (TextView) findViewById(R.id.tvTip1);
        mRoundProgressBar4 = (RoundProgressBar) findViewById(R.id.roundProgressBar4);
    }

    /**
     * 判断列表中是否存在指定设备
     *
     * @param device 设备对象
     * @return 索引 index =-1代表没找到
     */
    private int judgeContain(DeviceScanResult device) {
        // Linear scan comparing MACs regardless of case, so "AA:BB" and "aa:bb" count as one
        // device; the first match wins.
        int index = -1;
        int size = mScanList.size();
        for (int i = 0; i < size; i++) {
            if (device.getMac().equalsIgnoreCase(mScanList.get(i).getMac())) {
                index = i;
                break;
            }
        }
        return index;
    }

    private void putOrNot(DeviceScanResult result) {
        // A new MAC is appended; for a known MAC the stored entry is kept and only its status is
        // replaced, so the IP and lock flag of the first report stay.
        int index = judgeContain(result);
        if (index == -1)
            mScanList.add(result);
        else {
            DeviceScanResult temp = mScanList.get(index);
            temp.setStatus(result.getStatus());
            mScanList.set(index, temp);
        }
        // While the countdown runs, the timer's findingDeviceSuccess ticks refresh the list every
        // second; once it has reached zero, each new report triggers the refresh here instead.
        if (currentLoadTime <= 0) {
            handler.obtainMessage(findingDeviceRefresh).sendToTarget();
        }
    }

    /**
     * 已绑定的设备发下来指令，则从列表中删除
     *
     * @param mac 设备 MAC
     */
    private void deleteDevice(String mac) {
        // Goes through the handler so the list changes on the main thread; arg1 = 1 tells the
        // handler to show the already-bound toast.
        Message message = Message.obtain();
        message.what = removeAddSuccessedDevice;
        message.arg1 = 1;
        message.obj = mac;
        handler.sendMessage(message);
    }

    private void startConfig() {
        //开启配置
        startLinkConfig();
        //开启 udp 搜索服务器遍历局域网已存在的设备
        startUdpServer();
    }

    @Subscribe
    public void receiveDevice(ProtocolEntity entity) {
        if (!entity.isOutTime()) {
            boolean isError = entity.getFlagIsError();
            boolean isBinding = entity.getFlagIsUsed();
            if (isError || entity.getCmd() != Cmd.status.num())
                return;
            if (isBinding) {
                deleteDevice(entity.getSrcMac());
                return;
            }
            if (entity.getType() == ProtocolEntity.TYPE_DEVICE) {
                CmdStatusEntity statusEntity = new CmdStatusEntity();
                // The status body is decoded from offset 0 into a fresh entity attached to the new
                // result.
                statusEntity.setBytes(entity.getBody(), 0);
                final DeviceScanResult device = new DeviceScanResult();
                device.setIp(entity.getDeviceIp());
                device.setMac(entity.getSrcMac());
                device.setStatus(statusEntity);
                device.setDeviceType(entity.getType());
                device.setLocked(entity.getFlagIsBound());
                // The list behind the adapter changes only on the main thread.
                operateUpdateUI(new Runnable() {
                    @Override
                    public void run() {
                        putOrNot(device);
                    }
                });
            }
        }
    }

    /**
     * Created once and reused; a Thread may be started only once, so startUdpServer must run only
     * once per page.
     */
    UdpHandleThread udpHandleThread;

    private void startUdpServer() {
        // Clears all registered protocol controllers before the UDP thread on port 8997 starts.
        ProtocolUdpController.removeAllController();
        if (udpHandleThread == null) {
            udpHandleThread = new UdpHandleThread(8997);
        }
        udpHandleThread.start();
    }

    private void startLinkConfig() {
        // The network name as the field shows it, so a name the user typed or corrected is sent.
        ssidString = mWifi.getText().toString();
        // A password that StringUtils.isNull does not reject replaces the stored one and is saved
        // under the network name; otherwise the one loaded in updateWifiInfo is sent.
        if (mWifiPsd.getText() != null) {
            String psd = mWifiPsd.getText().toString();
            if (!StringUtils.isNull(psd)) {
                sspwdString = psd;
                SharePerenceUtils.saveWifiSSIDAndPass(mContext, ssidString, sspwdString);
            }
        }
        if (DeviceUtils.isWifiHiddenSSID(mContext)) {
        }
        // AsyncTask takes one String varargs, so the hidden flag travels as text and
        // doInBackground turns it back into a boolean.
        String isSsidHiddenStr;
        if (isHide)
            isSsidHiddenStr = "YES";
        else
            isSsidHiddenStr = "NO";

        // Arguments are positional: name, BSSID of the current access point, password, hidden
        // flag; doInBackground reads them by index 0 to 3.
        new EsptouchAsyncTask().execute(ssidString, DeviceUtils.getWifiBSSID(mContext), sspwdString, isSsidHiddenStr);
    }

    /**
     * Written on the worker thread in doInBackground and read by stopConfig on the main thread;
     * null before a broadcast starts and after it is stopped.
     */
    private IEsptouchTask mEsptouchTask;

    /**
     * Runs the blocking Esptouch broadcast off the main thread and handles its outcome on the main
     * thread.
     */
    private class EsptouchAsyncTask extends AsyncTask<String, Void, IEsptouchResult> {

        @Override
        protected IEsptouchResult doInBackground(String... params) {
            String apSsid = params[0];
            String apBssid = params[1];
            String apPassword = params[2];
            String isSsidHiddenStr = params[3];
            boolean isSsidHidden = false;
            // Any text other than exactly "YES" counts as a visible network.
            if (isSsidHiddenStr.equals("YES")) {
                isSsidHidden = true;
            }
            mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword,
                    isSsidHidden, DeviceAddActivity.this);
            // executeForResult blocks this worker thread; the result is delivered to
            // onPostExecute.
            return mEsptouchTask.executeForResult();
        }

        @Override
        protected void onPostExecute(IEsptouchResult result) {
            // Failure and cancellation both end in stopConfig, which interrupts and drops the
            // task.
            if (!result.isCancelled()) {
                if (result.isSuc()) {
                    DeviceScanResult deviceScanResult = new DeviceScanResult();
                    deviceScanResult.setMac(result.getBssid());
                    deviceScanResult.setIp(result.getInetAddress().getHostAddress());
                } else {
                    System.err.println("Esptouch fail");
                    stopConfig();
                }
            } else {
                System.err.println("esptouch is canceled");
                stopConfig();
            }
        }
    }

    /**
     * A second call finds the field null and does nothing; addDevice calls it so the broadcast
     * stops once the user confirms.
     */
    private void stopConfig() {
        if (mEsptouchTask != null) {
            mEsptouchTask.interrupt();
            mEsptouchTask = null;
        }
    }

    private void stopReadConfig() {
        // Called from onDestroy; the thread reference is kept after the interrupt.
        if (udpHandleThread != null) {
            udpHandleThread.interrupt();
        }
    }

    private void toStart() {
        // Step index 0 is the first step, so 1 marks the credentials step as the second panel
        // replaces the first.
        mStepView.setStep(1);
        mStepFirstLL.setVisibility(View.GONE);
        mStepSecondLL.setVisibility(View.VISIBLE);
    }

    private void toNext() {
        // Starts broadcast and listener, runs the countdown at once with a one-second period,
        // shows the searching panel and grows the round bar by one every 1.2 s, reaching 101 after
        // about 121 s, just past the 120 s search window.
        if (mTimer == null) {
            mTimer = new Timer();
        }
        startConfig();
        // timerTask is one field instance and a TimerTask can be scheduled only once, so toNext
        // must run only once per page.
        mTimer.schedule(timerTask, 0, 1000);
        mStepView.setStep(2);
        mStepSecondLL.setVisibility(View.GONE);
        mStepThirdLL.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (progress <= 100) {
                    progress++;
                    mRoundProgressBar4.setProgress(progress);
                    try {
                        Thread.sleep(1200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    private void addDevice() {
        // The broadcast is stopped first; then a network and at least one checked device are
        // required, otherwise a toast is shown and nothing is sent.
        stopConfig();
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            ToastUtils.showText(mContext, mResources.getString(R.string.device_comm_err));
            return;
        }
        mChoosedList = mAddListAdapter.getCheckedList();
        if (mChoosedList == null || mChoosedList.size() <= 0) {
            ToastUtils.showText(mContext, mResources.getString(R.string.choose_device_tip));
            return;
        }

        // The button turns unclickable with the pressed background and is restored after 4 * 1000
        // = 4000 ms; the check keeps a second restore from being posted.
        if (btnOk.isClickable()) {
            btnOk.setClickable(false);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    btnOk.setClickable(true);
                    btnOk.setBackgroundResource(R.drawable.add_go_normal);
                }
            }, 4 * 1000);
        }
        btnOk.setBackgroundResource(R.drawable.add_go_down);
        // Hands the chosen devices to the manager, which was built with this activity's handler.
        addPDCZDeviceManager.setDeviceList(mChoosedList);
    }

    /**
     * Codes for the one handler switch, so each must differ; 4 * 0x1000 is 0x4000.
     */
    final int findingDevice = 0x9000;//寻找中……
    final int findingDeviceError = 4 * 0x1000;//没有发现设备
    final int findingDeviceSuccess = 0x1000;//发现设备
    final int findingDeviceRefresh = 0x7700;//设备列表刷新数量
    /**
     * Public and static, so other classes can post a removal with this code.
     */
    public static final int removeAddSuccessedDevice = 0x2001;//从列表中移除添加成功的已绑定设备
    final int findingDeviceTimeOut = 0x2000;//设备搜索超时
    final int findingDeviceTimeComplete = 0x6666;//设备搜索结束
    TextView findingTv;
    /**
     * Search window of 120 * 1000 = 120000 ms; the timer subtracts 1000 per tick, so
     * currentLoadTime reaches 0 on the 121st tick, 120 s after the first.
     */
    long addOutTime = 120 * 1000L;
    long currentLoadTime = addOutTime;
    Timer mTimer;

    TextView tvTip0, tvTip1;
    private RoundProgressBar mRoundProgressBar4;
    /**
     * Changed only by the animation thread in toNext, from 0 up to 101.
     */
    private int progress = 0;
    TextView tvFailed, tvFailedTip3;
    private TextView tvHide;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.btn_start) {
            // The first step moves on only on Wi-Fi whose BSSID differs from the all-zero address;
            // that address shows the wifi_denied toast instead.
            if (!NetworkUtils.isWifi(mContext)) {
                ToastUtils.showText(mContext, mResources.getString(R.string.add_device_tip2));
            } else {
                String bssid = DeviceUtils.getWifiBSSID(mContext);
                if ("00:00:00:00:00:00".equalsIgnoreCase(bssid)) {
                    ToastUtils.showText(mContext, mResources.getString(R.string.wifi_denied));
                } else {
                    toStart();
                }
            }
        } else if (id == R.id.btn_add_device) {
            toNext();
        } else if (id == R.id.btnFailed) {
            finish();
        } else if (id == R.id.btn_ok) {
            addDevice();
        } else if (id == R.id.tvHide) {
            // Each tap flips isHide and swaps the icon: checked_wifi when it becomes false,
            // unchecked_wifi when it becomes true.
            if (isHide) {
                isHide = false;
                tvHide.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checked_wifi, 0, 0, 0);
            } else {
                isHide = true;
                tvHide.setCompoundDrawablesWithIntrinsicBounds(R.drawable.unchecked_wifi, 0, 0, 0);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the manager and the adapter from the bus, interrupts the UDP thread and ends
        // the search countdown.
        if (mTimer != null)
            mTimer.cancel();
        // Clearing the handler drops queued step messages and the delayed button restore, so none
        // run after the page is gone.
        handler.removeCallbacksAndMessages(null);
        if (addPDCZDeviceManager != null)
            BusProvider.getInstance().unregister(addPDCZDeviceManager);
        stopReadConfig();
        BusProvider.getInstance().unregister(mAddListAdapter);
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case findingDevice:
                    findingTv.setText(getResources().getString(R.string.add_ing));
                    break;
                // Sent by putOrNot after the countdown; shows the list panel and the count, with
                // tvResult1 visible only when at least one device is listed.
                case findingDeviceRefresh:
                    mStepThirdLL.setVisibility(View.GONE);
                    mStepFourLL.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                    tvResult.setText(String.format(getResources().getString(R.string.add_device_tip6), mScanList.size()));
                    if (mScanList.size() > 0)
                        tvResult1.setVisibility(View.VISIBLE);
                    else
                        tvResult1.setVisibility(View.GONE);
                    mAddListAdapter.notifyDataSetChanged();
                    break;
                // Posted only when the countdown ends with an empty list; replaces the searching
                // panel with the failure panel.
                case findingDeviceError:
                    mStepThirdLL.setVisibility(View.GONE);
                    mStepFiveLL.setVisibility(View.VISIBLE);
                    tvFailed.setText(getResources().getString(R.string.find_no_device));
                    break;
                // Both end codes only hide the spinner; the list panel stays as it is.
                case findingDeviceTimeOut:
                    mProgressBar.setVisibility(View.GONE);
                    break;
                case findingDeviceTimeComplete:
                    mProgressBar.setVisibility(View.GONE);
                    break;
                // Posted every second while the countdown runs and devices exist; with 3 devices
                // both texts are formatted with 3.
                case findingDeviceSuccess:
                    mStepThirdLL.setVisibility(View.GONE);
                    mStepFourLL.setVisibility(View.VISIBLE);
                    int size = mScanList.size();
                    tvResult.setText(String.format(getResources().getString(R.string.add_device_tip6), size));
                    tvResult1.setText(String.format(getResources().getString(R.string.add_device_tip60), size));
                    mAddListAdapter.notifyDataSetChanged();
                    break;
                // Removes the MAC, matched regardless of case, from the scan list and the
                // adapter's checked list; an index left at -1 skips that removal.
                case removeAddSuccessedDevice:
                    int index = -1;
                    int indexChoosed = -1;
                    String deviceMac = (String) msg.obj;
                    for (int i = 0; i < mScanList.size(); i++) {
                        if (mScanList.get(i).getMac().equalsIgnoreCase(deviceMac)) {
                            index = i;
                            break;
                        }
                    }
                    for (int i = 0; i < mAddListAdapter.getCheckedList().size(); i++) {
                        if (mAddListAdapter.getCheckedList().get(i).getMac().equalsIgnoreCase(deviceMac)) {
                            indexChoosed = i;
                            break;
                        }
                    }
                    if (index != -1)
                        mScanList.remove(index);
                    if (indexChoosed != -1)
                        mAddListAdapter.getCheckedList().remove(indexChoosed);
                    if (mScanList.size() > 0)
                        tvResult1.setVisibility(View.VISIBLE);
                    else
                        tvResult1.setVisibility(View.GONE);
                    tvResult.setText(String.format(getResources().getString(R.string.add_device_tip6), mScanList.size()));
                    // deleteDevice sets arg1 to 1; the toast appears only if the device was
                    // actually listed.
                    if (msg.arg1 == 1) {
                        //已绑定设备被删除
                        if (index != -1)
                            ToastUtils.showText(DeviceAddActivity.this, R.string.device_bind3);
                    }
                    mAddListAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    /**
     * Runs once per second on the Timer's thread. Ticks at 0 s to 119 s see a positive time and
     * post success or searching; the tick at 120 s sees 0, posts error (list empty) or timeout,
     * then complete, and cancels the timer.
     */
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            if (currentLoadTime <= 0) {
                if (mScanList.size() == 0)
                    handler.sendEmptyMessage(findingDeviceError);
                else
                    handler.sendEmptyMessage(findingDeviceTimeOut);
                handler.sendEmptyMessage(findingDeviceTimeComplete);
                mTimer.cancel();
            } else {
                if (mScanList.size() > 0) {
                    handler.sendEmptyMessage(findingDeviceSuccess);
                } else {
                    handler.sendEmptyMessage(findingDevice);
                }
            }
            // Subtracted after the check, so the first tick sees the full 120000 ms and the value
            // ends at -1000, which still counts as finished in putOrNot.
            currentLoadTime -= 1000;
        }
    };
}
