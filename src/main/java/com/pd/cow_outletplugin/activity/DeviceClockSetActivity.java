/*
 * Lets the user create or edit one timer slot of an outlet device and sends it to the device as a
 * timer command. A slot has an open time and a close time (each can be switched off), a set of
 * repeat weekdays and a clock type. init loads the slot from Intent extras. The TimePicker
 * listener and the weekday checkboxes write into the shared openTime, closeTime and weekArr fields
 * and refresh a countdown, and tv_save turns them into absolute send times and a CmdSetTimer
 * packet. Replies arrive through the Otto subscriber, which clears the loading dialog and the
 * isClocked guard and, on success, posts to mHandler, which logs the change and closes the screen.
 */
package com.pd.cow_outletplugin.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pd.R;
import com.pd.cow_outletplugin.common.Utils;
import com.pd.cow_outletplugin.entity.Cmd;
import com.pd.cow_outletplugin.entity.DeviceScanResult;
import com.pd.cow_outletplugin.network.ProtocolManager;
import com.pd.cow_outletplugin.network.TcpKeyObject;
import com.pd.cow_outletplugin.protocol.CmdSetTimer;
import com.pd.cow_outletplugin.protocol.ErrorCodeInfo;
import com.pd.cow_outletplugin.protocol.ProtocolBodyUtils;
import com.pd.cow_outletplugin.protocol.ProtocolEntity;
import com.pd.cow_outletplugin.util.DataHelper;
import com.pd.engine.AppEngine;
import com.pd.util.NetworkUtils;
import com.pd.util.StringUtils;
import com.pd.util.ToastUtils;
import com.squareup.otto.Subscribe;

import java.util.Calendar;
import java.util.Date;

public class DeviceClockSetActivity extends BaseActivity implements View.OnClickListener {

    private TimePicker timepicker;

    /**
     * Timer slot from the clockIndex extra; -1 marks a new slot, and the (byte) cast in toSetClock
     * sends that as 0xFF.
     */
    private int index;

    /**
     * Seven weekday flags in two layouts: after updateWeek index 0 is the first checkbox (Sunday),
     * after caculateMill index 0 is Monday, so caculateMill must run before weekArr is read as
     * days of the week.
     */
    private boolean[] weekArr = new boolean[7];

    private TextView tv_close;

    private TextView tv_open;

    private ImageView ivClock;
    private ImageView ivOpen;
    private ImageView ivClose;

    /**
     * Either 1 or 2, flipped by ivClock and sent as the onoff field; 2 shows the clock_usb icon,
     * anything else clock_chazuo.
     */
    private int clockType = 1;

    /**
     * Which time the picker edits: 1 open, 2 close, 0 (the initial value) neither, in which case
     * the picker and checkbox listeners change nothing.
     */
    private int isOpenWhich;
    /**
     * A disabled half shows "— —" and is sent as 0 in the timer packet.
     */
    private boolean isOpen = true;

    private boolean isClose = true;

    /**
     * Absolute send times in epoch milliseconds, filled by handleOnce or handleRepeat just before
     * the packet is built.
     */
    private long openSTime;
    private long closeSTime;

    private String deviceMac;
    private String deviceName;
    private String deviceId;
    private String phoneMac;

    private TextView tvDaojishi;
    private RelativeLayout rl_open, rl_close;
    private LinearLayout llChooseTime;

    private String deviceIp;
    /**
     * Passed to StringUtils.isUdp in doHandle to choose the transport for the packet.
     */
    private String bssid;

    /**
     * Must be present in the Intent: doHandle reads the firmware TCP address and port from it.
     */
    DeviceScanResult device;

    /**
     * Writes the picker's hour and minute into whichever Date isOpenWhich selects, keeping that
     * Date's day, then refreshes labels and the countdown.
     */
    TimePicker.OnTimeChangedListener myTimeChangeListener = new TimePicker.OnTimeChangedListener() {
        public void onTimeChanged(TimePicker arg0, int arg1, int arg2) {
            // The callback arguments are not used; the values are read back from the picker
            // itself.
            Integer h = arg0.getCurrentHour();
            Integer m = arg0.getCurrentMinute();
            if (isOpenWhich == 1) {
                openTime.setHours(h);
                openTime.setMinutes(m);
                caculateDelay(isOpenWhich, openTime.getTime());
            } else if (isOpenWhich == 2) {
                closeTime.setHours(h);
                closeTime.setMinutes(m);
                caculateDelay(isOpenWhich, closeTime.getTime());
            }
            updateUI();
            caculateMill();
        }
    };

    /**
     * Shows the time left until chooseTime fires, prefixed to the open or close label. Example: no
     * weekday set, now 22:00, chosen 07:00 today gives -15 h, plus one day gives 9 h.
     */
    private void caculateDelay(int which, long chooseTime) {

        // Rebuilds weekArr from the checkboxes in Monday-first order, which the day arithmetic
        // below relies on.
        caculateMill();

        long current = System.currentTimeMillis();
        boolean isSingle = true;
        for (boolean flag : weekArr) {
            if (flag) {
                isSingle = false;
                break;
            }
        }

        long decrease = chooseTime - current;

        if (isSingle == false) {

            Calendar calendar = Calendar.getInstance();
            // Calendar counts Sunday as 1 and Monday as 2, so subtracting 2 maps Monday to 0 and
            // Sunday to -1, which becomes 6.
            int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
            currentDay = currentDay - 2;
            if (currentDay == -1) {
                currentDay = 6;
            }
            int size = 0;
            for (int i = 0; i < 7; i++) {
                if (weekArr[i] == true) {
                    size++;
                }
            }
            boolean containSelf = false;
            int[] tempArray = new int[size];
            // Local counter that hides the index field inside this method.
            int index = 0;
            // Each selected day becomes its distance in days from today, 0 to 6. Example: today
            // Wednesday (2), Monday and Friday selected give 5 and 2.
            for (int i = 0; i < 7; i++) {
                if (weekArr[i]) {
                    if (i == currentDay) {
                        containSelf = true;
                    }
                    int temp = i - currentDay;
                    if (temp < 0) {
                        temp = temp + 7;
                    }
                    tempArray[index] = temp;
                    index++;
                }
            }
            // Exchange sort so tempArray[0] is the nearest selected day; with the example above it
            // becomes [2, 5].
            for (int i = 0; i < tempArray.length; i++) {
                for (int j = i; j < tempArray.length; j++) {
                    if (tempArray[i] > tempArray[j]) {
                        int temp = tempArray[i];
                        tempArray[i] = tempArray[j];
                        tempArray[j] = temp;
                    }
                }
            }

            // Today not selected: move to the nearest selected day, +2 days in the example.
            if (containSelf == false) {
                decrease += tempArray[0] * DateUtils.DAY_IN_MILLIS;
            } else {
                // Today is selected but its time has passed: jump to the next selected day
                // (tempArray[1], since tempArray[0] is 0), or a full week if today is the only
                // one. If the time is still ahead, it fires later today.
                if (decrease < 0) {
                    int day = 0;
                    if (tempArray.length == 1) {
                        day = 7;
                    } else {
                        day = tempArray[1];
                    }
                    decrease += day * DateUtils.DAY_IN_MILLIS;
                }
            }
        } else {
            if (decrease < 0) {
                decrease += DateUtils.DAY_IN_MILLIS;
            }
        }

        String countdown = Utils.convertTimeToFormat(decrease);
        if (which == 1) {
            tvDaojishi.setText(countdown
                    + getResources().getString(R.string.open));
        } else if (which == 2) {
            tvDaojishi.setText(countdown
                    + getResources().getString(R.string.close));
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_device_clock_set;
    }

    @Override
    protected void init() {
        Intent intent = getIntent();
        device = (DeviceScanResult) intent.getSerializableExtra("device");
        deviceMac = intent.getStringExtra("deviceMac");
        deviceId = intent.getStringExtra("deviceId");
        deviceName = intent.getStringExtra("deviceNickname");
        deviceIp = intent.getStringExtra("deviceIp");
        bssid = intent.getStringExtra("bssid");
        phoneMac = AppEngine.getInstance().getPhoneNum();
        llChooseTime = (LinearLayout) findViewById(R.id.llChooseTime);
        timepicker = (TimePicker) findViewById(R.id.timepicker);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancle).setOnClickListener(this);
        findViewById(R.id.tv_save).setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        rl_open = (RelativeLayout) findViewById(R.id.rl_open);
        rl_open.setOnClickListener(this);
        rl_close = (RelativeLayout) findViewById(R.id.rl_close);
        rl_close.setOnClickListener(this);
        tv_open = (TextView) findViewById(R.id.tv_open);
        tv_close = (TextView) findViewById(R.id.tv_close);
        tvDaojishi = (TextView) findViewById(R.id.tvDaojishi);

        ivClock = (ImageView) findViewById(R.id.ivClock);
        ivOpen = (ImageView) findViewById(R.id.ivOpen);
        ivClose = (ImageView) findViewById(R.id.ivClose);
        ivClock.setOnClickListener(this);
        ivOpen.setOnClickListener(this);
        ivClose.setOnClickListener(this);

        timepicker.setIs24HourView(true);

        index = intent.getIntExtra("clockIndex", -1);
        // Editing an existing slot: only the hour and minute of each extra are copied onto today's
        // date.
        if (index != -1) {
            openTime = new Date();
            closeTime = new Date();

            clockType = intent.getIntExtra("clockType", 1);

            Date ot = (Date) intent.getSerializableExtra("openTime");
            // A time of 0 or less marks that half as disabled; the field is still set to now so
            // the picker has a value if the user turns it back on.
            if (ot.getTime() > 0) {
                openTime.setHours(ot.getHours());
                openTime.setMinutes(ot.getMinutes());
                isOpen = true;
            } else {
                isOpen = false;

                openTime = Calendar.getInstance().getTime();
            }

            Date ct = (Date) intent.getSerializableExtra("closeTime");
            if (ct.getTime() > 0) {
                isClose = true;
                closeTime.setHours(ct.getHours());
                closeTime.setMinutes(ct.getMinutes());
            } else {
                isClose = false;

                closeTime = Calendar.getInstance().getTime();
            }

            // Arrives Monday-first; updateWeek below rotates it into checkbox order.
            weekArr = intent.getBooleanArrayExtra("weekArray");
        } else {
            // A new slot defaults to opening 5 minutes and closing 10 minutes from now, with both
            // halves on and no weekday set.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MINUTE, 5);
            Date date = calendar.getTime();
            openTime = date;
            calendar.add(Calendar.MINUTE, 5);
            date = calendar.getTime();
            closeTime = date;
        }
        // Attached only after the times are set up, so loading them does not run the listener.
        timepicker.setOnTimeChangedListener(myTimeChangeListener);
        updateWeek();
        updateUI();
    }

    /**
     * Copies isOpen, isClose, the times and clockType onto the labels and icons.
     */
    private void updateUI() {
        //开关指示
        tv_open.setText(isOpen ? StringUtils.dateToStr(openTime, "HH:mm")
                : "— —");
        tv_close.setText(isClose ? StringUtils.dateToStr(closeTime, "HH:mm")
                : "— —");
        ivOpen.setImageResource(isOpen ? R.drawable.device_locked : R.drawable.device_unlocked);
        ivClose.setImageResource(isClose ? R.drawable.device_locked : R.drawable.device_unlocked);
        ivClock.setImageResource(clockType == 2 ? R.drawable.clock_usb : R.drawable.clock_chazuo);
    }

    /**
     * Shared by the picker listener, the checkbox listeners, the countdown and the send path; only
     * hour and minute are user-edited, the date comes from init.
     */
    private Date openTime;
    private Date closeTime;

    /**
     * Rotates weekArr from Monday-first into checkbox order and ticks the checkboxes to match.
     */
    private void updateWeek() {
        boolean[] temp = new boolean[7];
        // Example: Monday-first [Mon..Sun] becomes [Sun, Mon..Sat], so the Sunday flag lands on
        // the first checkbox.
        temp[0] = weekArr[6];
        int index = 1;
        for (int i = 0; i < 6; i++) {
            temp[index] = weekArr[i];
            index++;
        }
        weekArr = temp;
        for (int i = 0; i < 7; i++) {
            // Relies on the seven checkbox ids week_1 onward being consecutive integers.
            CheckBox checkBox = (CheckBox) findViewById(R.id.week_1 + i);
            if (weekArr[i]) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
            // Set after setChecked, so restoring the boxes does not trigger the countdown.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                    // Recomputes the countdown only for the half being edited, and only if that
                    // half is enabled.
                    if (isOpenWhich == 1) {
                        if (isOpen) {
                            caculateDelay(isOpenWhich, openTime.getTime());
                        }
                    } else if (isOpenWhich == 2) {
                        if (isClose) {
                            caculateDelay(isOpenWhich, closeTime.getTime());
                        }
                    }
                }
            });
        }
    }

    /**
     * For a one-shot timer, moves a time that has already passed today forward by one day.
     * Example: now 20:00, open 21:00, close 08:00 keeps open and moves close to 08:00 tomorrow.
     */
    public void handleOnce() {
        long cur = System.currentTimeMillis();
        long currentOn = openTime.getTime() - cur;
        long currentOff = closeTime.getTime() - cur;
        // If either difference is exactly zero, no branch matches and openSTime/closeSTime keep
        // their earlier values.
        if ((currentOn > 0) && (currentOff > 0)) {
            openSTime = openTime.getTime();
            closeSTime = closeTime.getTime();
        } else if ((currentOn > 0) && (currentOff < 0)) {
            openSTime = openTime.getTime();
            closeSTime = closeTime.getTime() + DateUtils.DAY_IN_MILLIS;
        } else if ((currentOn < 0) && (currentOff > 0)) {
            openSTime = openTime.getTime() + DateUtils.DAY_IN_MILLIS;
            closeSTime = closeTime.getTime();
        } else if ((currentOn < 0) && (currentOff < 0)) {
            openSTime = openTime.getTime() + DateUtils.DAY_IN_MILLIS;
            closeSTime = closeTime.getTime() + DateUtils.DAY_IN_MILLIS;
        }
    }

    /**
     * Repeating timers send today's times unchanged; the weekday flags travel separately in the
     * week field.
     */
    public void handleRepeat() {
        openSTime = openTime.getTime();
        closeSTime = closeTime.getTime();
    }

    /**
     * Blocks a second send while one is pending; cleared on network failure, on any received
     * protocol message and on timeout.
     */
    boolean isClocked;

    /**
     * Builds the timer packet from the current fields and sends it. Expects weekArr in
     * Monday-first order, which the tv_save path ensures by calling caculateMill first.
     */
    private void toSetClock() {
        if (isClocked) {
            return;
        }
        isClocked = true;
        showLoadingDialog(mContext, R.string.device_clock_saveing);
        if (NetworkUtils.isNetworkAvailable(mContext)) {
            //判断有没有选择星期
            boolean isRepeated = false;
            // Any selected weekday makes the timer repeating.
            for (boolean week : weekArr) {
                if (week) {
                    isRepeated = true;
                }
            }
            if (!isRepeated) {
                handleOnce();
            } else {
                handleRepeat();
            }
            CmdSetTimer timer = new CmdSetTimer();
            timer.setIndex((byte) index);
            timer.setUse((byte) 0x01);
            timer.setWeek(ProtocolBodyUtils.buildWeek(weekArr));
            // A disabled half is sent as 0, the same marker init reads back as "off".
            timer.setClose(isClose ? closeSTime : 0);
            timer.setOpen(isOpen ? openSTime : 0);
            timer.setMark("");
            timer.setOnoff((short) clockType);
            ProtocolEntity entity = new ProtocolEntity();
            entity.setSn((byte) 1);
            entity.setVersion((byte) 5);
            entity.setType(ProtocolEntity.TYPE_APP);
            entity.setCmd(Cmd.timer);
            entity.setFlag((byte) 0x21);
            entity.setSrcMac(phoneMac);
            entity.setDestMac(deviceMac);
            entity.setBody(timer.getBytes());
            entity.setCheckCode(ProtocolEntity.CHECKCODE);
            // countCheckSum is fed getBytes() only after the header, body and check code are set,
            // so those setters must stay before this line.
            entity.setChecksum(ProtocolEntity.countCheckSum(entity.getBytes()));
            entity.setDeviceIp(deviceIp);
            doHandle(entity);
        } else {
            ToastUtils.showText(mContext,
                    mResources.getString(R.string.device_comm_err));
            removeLoadingdialog();
            isClocked = false;
        }
    }

    /**
     * Sends the packet through ProtocolManager, using the scanned device's firmware TCP address
     * and the bssid-based UDP flag.
     */
    public void doHandle(ProtocolEntity entity) {
        TcpKeyObject keyObject = new TcpKeyObject();
        keyObject.productId = 0x0B;
        keyObject.serverIp = device.getFirmware_tcp_ip();
        keyObject.port = device.getFirmware_tcp_port();
        ProtocolManager.getInstance().autoMessage(entity, keyObject, StringUtils.isUdp(mContext, bssid));
    }

    /**
     * Dispatches the row, picker panel, save, cancel and toggle buttons.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.rl_open) {
            if (isOpen) {
                isOpenWhich = 1;
                // The listener is detached while hour and minute are set one after the other, so
                // it never writes a half-updated pair into the other Date.
                timepicker.setOnTimeChangedListener(null);
                timepicker.setCurrentHour(openTime.getHours());
                timepicker.setCurrentMinute(openTime.getMinutes());
                timepicker.setOnTimeChangedListener(myTimeChangeListener);
                caculateDelay(isOpenWhich, openTime.getTime());
                tvDaojishi.setVisibility(View.VISIBLE);
                llChooseTime.setVisibility(View.VISIBLE);
            }
        } else if (id == R.id.rl_close) {
            if (isClose) {
                isOpenWhich = 2;
                timepicker.setOnTimeChangedListener(null);
                timepicker.setCurrentHour(closeTime.getHours());
                timepicker.setCurrentMinute(closeTime.getMinutes());
                timepicker.setOnTimeChangedListener(myTimeChangeListener);
                caculateDelay(isOpenWhich, closeTime.getTime());
                tvDaojishi.setVisibility(View.VISIBLE);
                llChooseTime.setVisibility(View.VISIBLE);
            }
        } else if (id == R.id.btn_ok) {
            llChooseTime.setVisibility(View.GONE);
            tvDaojishi.setVisibility(View.GONE);
        } else if (id == R.id.btn_cancle) {
            llChooseTime.setVisibility(View.GONE);
            tvDaojishi.setVisibility(View.GONE);
        } else if (id == R.id.tv_save) {
            // Saving needs at least one enabled half.
            if (!isOpen && !isClose) {
                Toast.makeText(this, R.string.clock_error, Toast.LENGTH_LONG).show();
            } else {
                long oa = isOpen ? openTime.getTime() : 0;
                long ca = isClose ? closeTime.getTime() : 0;

                // Compares whole epoch minutes. Example: both halves at 08:30 on the same day
                // divide to the same value and are rejected; with one half off its value is 0 and
                // differs.
                if (oa / 60000 != ca / 60000) {
                    // Syncs weekArr from the checkboxes into Monday-first order before toSetClock
                    // reads it.
                    caculateMill();

                    toSetClock();
                } else {
                    //都相同
                    Toast.makeText(this, R.string.should_set_not_same,
                            Toast.LENGTH_LONG).show();
                }
                tvDaojishi.setVisibility(View.GONE);
                llChooseTime.setVisibility(View.GONE);
            }
        } else if (id == R.id.tv_cancel) {
            finish();
        } else if (id == R.id.ivClock) {
            // Flips between the two clock types 1 and 2.
            clockType = clockType == 1 ? 2 : 1;
            ivClock.setImageResource(clockType == 2 ? R.drawable.clock_usb : R.drawable.clock_chazuo);
        } else if (id == R.id.ivOpen) {
            // Turning the open half on loads openTime into the picker and shows the countdown;
            // turning it off hides the panel. isOpenWhich becomes 1 in both cases.
            isOpenWhich = 1;
            isOpen = !isOpen;
            ivOpen.setImageResource(isOpen ? R.drawable.device_locked : R.drawable.device_unlocked);
            if (isOpen) {
                timepicker.setOnTimeChangedListener(null);
                timepicker.setCurrentHour(openTime.getHours());
                timepicker.setCurrentMinute(openTime.getMinutes());
                timepicker.setOnTimeChangedListener(myTimeChangeListener);
                caculateDelay(isOpenWhich, openTime.getTime());
                tvDaojishi.setVisibility(View.VISIBLE);
                llChooseTime.setVisibility(View.VISIBLE);
            } else {
                tvDaojishi.setVisibility(View.GONE);
                llChooseTime.setVisibility(View.GONE);
            }
            tv_open.setText(isOpen ? StringUtils
                    .dateToStr(openTime, "HH:mm") : "— —");
        } else if (id == R.id.ivClose) {
            // Same as the open toggle, for the close half.
            isOpenWhich = 2;
            isClose = !isClose;
            ivClose.setImageResource(isClose ? R.drawable.device_locked : R.drawable.device_unlocked);
            if (isClose) {
                timepicker.setOnTimeChangedListener(null);
                timepicker.setCurrentHour(closeTime.getHours());
                timepicker.setCurrentMinute(closeTime.getMinutes());
                timepicker.setOnTimeChangedListener(myTimeChangeListener);
                caculateDelay(isOpenWhich, closeTime.getTime());
                tvDaojishi.setVisibility(View.VISIBLE);
                llChooseTime.setVisibility(View.VISIBLE);
            } else {
                tvDaojishi.setVisibility(View.GONE);
                llChooseTime.setVisibility(View.GONE);
            }
            tv_close.setText(isClose ? StringUtils.dateToStr(closeTime, "HH:mm")
                    : "— —");
        }
    }

    /**
     * Reads the seven checkboxes into weekArr, then rotates left so index 0 is Monday; this undoes
     * updateWeek's rotation, and running it twice gives the same result.
     */
    private void caculateMill() {
        for (int i = 0; i < 7; i++) {
            CheckBox checkBox = (CheckBox) findViewById(R.id.week_1 + i);
            if (checkBox.isChecked()) {
                weekArr[i] = true;
            } else {
                weekArr[i] = false;
            }
        }
        // Example: checkbox order [Sun, Mon..Sat] becomes [Mon..Sat, Sun].
        boolean[] temp = new boolean[7];
        int index = 0;
        for (int i = 1; i < 7; i++) {
            temp[index] = weekArr[i];
            index++;
        }
        temp[index] = weekArr[0];
        weekArr = temp;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            weekArr = data.getExtras().getBooleanArray("week");
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // 111 is the success code posted by onProtocolMessage: it clears the guard, reports
            // success, uploads a log line naming the device, then closes the screen.
            if (msg.what == 111) {
                removeLoadingdialog();
                isClocked = false;
                ToastUtils.showText(mContext, R.string.action_succ);

                String content = getResources().getString(
                        R.string.device_set_succ1)
                        + " " + deviceName + " " + getResources().getString(
                        R.string.device_set_succ2);
                AppEngine
                        .getInstance()
                        .getProtocolSendUtil()
                        .uploadDeviceHandle(deviceId, 2, content,
                                Utils.getNowTime());
                DeviceClockSetActivity.this.finish();
            }
        }

    };

    /**
     * Failure path for an exchange with no usable reply: drops the dialog, frees the guard and
     * shows the communication error through operateUpdateUI.
     */
    public void updateTimeOut() {
        operateUpdateUI(new Runnable() {

            @Override
            public void run() {
                removeLoadingdialog();
                isClocked = false;
                ToastUtils.showText(mContext,
                        mResources.getString(R.string.device_comm_err));
            }
        });
    }

    @Subscribe
    public void onProtocolMessage(final ProtocolEntity pe) {
        removeLoadingdialog();
        isClocked = false;
        // An empty body, or a packet addressed to the device itself, is handled as a failed
        // exchange.
        if (pe.getBody().length == 0
                || StringUtils.formatMac(pe.getDestMac())
                .equalsIgnoreCase(deviceMac)) {
            updateTimeOut();
        } else if (deviceMac.equalsIgnoreCase(StringUtils
                .formatMac(pe.getSrcMac()))) {
            if (pe.getFlagIsError()) {
                // An error reply with a 4-byte body carries an int error code at offset 0, which
                // ErrorCodeInfo turns into text; other error bodies show a generic message.
                if (pe.getBody().length == 4) {
                    operateUpdateUI(new Runnable() {

                        @Override
                        public void run() {
                            ToastUtils
                                    .showText(
                                            mContext,
                                            mResources
                                                    .getString(R.string.device_operate_failed)
                                                    + ErrorCodeInfo
                                                    .getError(
                                                            DeviceClockSetActivity.this,
                                                            DataHelper
                                                                    .bytesToInt(
                                                                            pe.getBody(),
                                                                            0)));
                        }
                    });
                    return;
                } else {
                    operateUpdateUI(new Runnable() {

                        @Override
                        public void run() {
                            ToastUtils
                                    .showText(
                                            mContext,
                                            mResources
                                                    .getString(R.string.http_error_unknow));
                        }
                    });
                    return;
                }
            }
            // Only a timer reply from the device counts as success; other replies from it stop
            // here after the reset above.
            if (pe.getCmd() == Cmd.timer.num()) {
                mHandler.obtainMessage(111).sendToTarget();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (isShowDialog()) {
            removeLoadingdialog();
        }
        super.onDestroy();
    }

}
