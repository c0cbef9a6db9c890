/*
 * Shows the cycle timers of one outlet device in a pull-to-refresh list, and lets the user switch
 * each timer on or off or open it for editing. The device's identity comes from the launching
 * Intent in init. getClockList and toSetClock build protocol frames, and doHandle sends them
 * through ProtocolManager. Replies come back to the Otto subscriber onProtocolMessage, which
 * filters them by device MAC, rebuilds timeList from a timer-list reply, and posts code 222 or 111
 * to mHandler. mHandler then redraws the list or reloads it. timeList is shared by the subscriber,
 * the handler and ListAdapter.
 */
package com.pd.cow_outletplugin.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pd.R;
import com.pd.cow_outletplugin.common.Utils;
import com.pd.cow_outletplugin.entity.Cmd;
import com.pd.cow_outletplugin.entity.DeviceScanResult;
import com.pd.cow_outletplugin.network.ProtocolManager;
import com.pd.cow_outletplugin.network.TcpKeyObject;
import com.pd.cow_outletplugin.protocol.CmdCycleTimerEntity;
import com.pd.cow_outletplugin.protocol.ErrorCodeInfo;
import com.pd.cow_outletplugin.protocol.ProtocolEntity;
import com.pd.cow_outletplugin.util.DataHelper;
import com.pd.engine.AppEngine;
import com.pd.util.NetworkUtils;
import com.pd.util.StringUtils;
import com.pd.util.ToastUtils;
import com.squareup.otto.Subscribe;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives back-button clicks through onClick and row taps through onItemClick.
 */
public class DeviceCycleClockListActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private ListView mListView;
    private ListAdapter listAdapter;
    private PtrClassicFrameLayout mPtrFrame;
    private String deviceMac;
    private String deviceIp;
    private String phoneMac;
    private String deviceId;
    private String bssid;
    private String deviceName;
    /**
     * Supplies the firmware TCP server address and port used by doHandle, so it must be present in
     * the Intent before any request is sent.
     */
    DeviceScanResult device;
    /**
     * Cleared and refilled only by onProtocolMessage, and read by position in ListAdapter and
     * onItemClick.
     */
    private List<CmdCycleTimerEntity> timeList = new ArrayList<CmdCycleTimerEntity>();
    /**
     * Controls both row editing in onItemClick and the on/off switch in each row.
     */
    private boolean canOperate;
    /**
     * Code 222 follows a parsed timer list: it ends the pull-refresh animation, redraws the rows
     * and drops the loading dialog. Code 111 follows a set reply: it shows a success toast and
     * requests the list again, so the rows show what the device stored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 222) {
                mPtrFrame.refreshComplete();
                if (timeList.size() > 0) {
                    listAdapter.notifyDataSetChanged();
                } else {
                    listAdapter.notifyDataSetChanged();
                }
                removeLoadingdialog();
            } else if (msg.what == 111) {
                ToastUtils.showText(mContext, R.string.action_succ);
                getClockList();
            }
        }

    };

    @Override
    public int getLayoutResId() {
        return R.layout.activity_cycle_clock_list;
    }

    @Override
    protected void init() {
        super.init();
        // The value from getPhoneNum becomes the source MAC of every frame this screen sends.
        phoneMac = AppEngine.getInstance().getPhoneNum();
        device = (DeviceScanResult) getIntent().getSerializableExtra("device");
        deviceId = getIntent().getStringExtra("deviceId");
        deviceMac = getIntent().getStringExtra("deviceMac");
        deviceName = getIntent().getStringExtra("deviceNickname");
        deviceIp = getIntent().getStringExtra("deviceIp");
        bssid = getIntent().getStringExtra("bssid");
        // If the extra is missing, canOperate defaults to false, so taps only show the
        // no-permission toast.
        canOperate = getIntent().getBooleanExtra("canOperate", false);
        initView();
    }

    private void initView() {
        findViewById(R.id.ivBack).setOnClickListener(this);
        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.load_more_list_view_ptr_frame);
        mListView = (ListView) findViewById(R.id.load_more_small_image_list_view);
        // Keeps the refresh header visible for at least 1000 ms, even when the reply arrives
        // sooner.
        mPtrFrame.setLoadingMinTime(1000);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                getClockList();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Allows a pull only when the list can't scroll further up, that is, when it is
                // already at its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mListView, header);
            }
        });
        // Returning true marks the long press as handled, so it does nothing and isn't also
        // delivered as an item click.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                return true;
            }
        });
        mListView.setOnItemClickListener(this);
        listAdapter = new ListAdapter();
        mListView.setAdapter(listAdapter);
    }

    /** 获取列表 */
    private void getClockList() {
        showLoadingDialog(this, R.string.loading_tip);
        ProtocolEntity entity = new ProtocolEntity();
        // A query frame has flag 1 and an empty body, while toSetClock sends flag 33 with a timer
        // body.
        entity.setSn((byte) 1);
        entity.setVersion((byte) 5);
        entity.setType(ProtocolEntity.TYPE_APP);
        entity.setCmd(Cmd.get_round_timer);
        entity.setFlag((byte) 1);
        entity.setSrcMac(phoneMac);
        entity.setDestMac(deviceMac);
        entity.setBody(null);
        entity.setCheckCode(ProtocolEntity.CHECKCODE);
        // The checksum is computed over getBytes of the frame as built so far, so any header or
        // body change must come before this line.
        entity.setChecksum(ProtocolEntity.countCheckSum(entity.getBytes()));
        entity.setDeviceIp(deviceIp);

        doHandle(entity);
    }

    /**
     * Builds the connection key from the device's firmware TCP address with productId 11, and
     * passes StringUtils.isUdp for the saved bssid as autoMessage's third argument.
     */
    public void doHandle(ProtocolEntity entity) {
        TcpKeyObject keyObject = new TcpKeyObject();
        keyObject.productId = 11;
        keyObject.serverIp = device.getFirmware_tcp_ip();
        keyObject.port = device.getFirmware_tcp_port();
        ProtocolManager.getInstance().autoMessage(entity, keyObject, StringUtils.isUdp(this.mContext, bssid));
    }

    @Override
    protected void onDestroy() {
        // Removes the dialog only if one is showing.
        if (isShowDialog())
            removeLoadingdialog();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a network no query is sent, so the list keeps whatever it last showed.
        if (NetworkUtils.isNetworkAvailable(mContext)) {
            showLoadingDialog(this, R.string.loading_tip);
            getClockList();
        }
    }

    /**
     * Handles frames in this order: a timeout for this device, then frames from other MACs, then
     * error replies, and finally the timer get and set replies. Every branch before the last one
     * dismisses the loading dialog.
     */
    @Subscribe
    public void onProtocolMessage(final ProtocolEntity pe) {
        // A timeout of a frame whose destination MAC matches this device ends here with the
        // loading dialog removed and the communication-error toast.
        if (pe.isOutTime() && StringUtils.formatMac(pe.getDestMac()).equalsIgnoreCase(deviceMac)) { // 超时
            removeLoadingdialog();
            updateTimeOut();
            return;
        }
        // MACs are normalised by formatMac and compared without regard to case. A frame from any
        // other device only closes the dialog.
        if (!deviceMac.equalsIgnoreCase(StringUtils.formatMac(pe.getSrcMac()))) {
            removeLoadingdialog();
            return;
        }

        if (pe.getFlagIsError()) {
            removeLoadingdialog();
            // A 4-byte error body holds an error code, read as an int from offset 0 and turned
            // into text by ErrorCodeInfo. Any other length gives the generic unknown-error toast.
            if (pe.getBody().length == 4) {
                operateUpdateUI(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showText(mContext, mResources.getString(R.string.device_operate_failed)
                                + ErrorCodeInfo.getError(DeviceCycleClockListActivity.this, DataHelper.bytesToInt(pe.getBody(), 0)));
                    }
                });
                return;
            } else {
                operateUpdateUI(new Runnable() {

                    @Override
                    public void run() {
                        ToastUtils.showText(mContext, mResources.getString(R.string.http_error_unknow));
                    }
                });
                return;
            }
        }

        // Command numbers other than these two cause no action, and the loading dialog stays as it
        // is.
        if (pe.getCmd() == Cmd.get_round_timer.num()) {
            timeList.clear();
            // Each timer takes 50 bytes of the body, and integer division drops any tail. For
            // example, a 150-byte body gives three timers at offsets 0, 50 and 100, a 120-byte
            // body gives two, and an empty body clears the list.
            int j = pe.getBody().length / 50;
            for (int i = 0; i < j; i++) {
                CmdCycleTimerEntity cycleTimer = new CmdCycleTimerEntity();
                cycleTimer.setBytes(pe.getBody(), (i * 50));
                timeList.add(cycleTimer);
            }
            // The list is only redrawn through mHandler, so the adapter is notified after timeList
            // has been fully rebuilt.
            mHandler.obtainMessage(222).sendToTarget();
        } else if (pe.getCmd() == Cmd.set_round_timer.num()) {
            // A set reply triggers the success toast and a reload, which redraws each row from the
            // device's data.
            mHandler.obtainMessage(111).sendToTarget();
        }
    }

    /*
     * 超时执行
     */
    public void updateTimeOut() {
        // Closes the dialog and shows the communication-error toast.
        operateUpdateUI(new Runnable() {
            @Override
            public void run() {
                DeviceCycleClockListActivity.this.removeLoadingdialog();
                ToastUtils.showText(mContext, mResources.getString(R.string.device_comm_err));
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ivBack) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
        // Reads the row's timer before the permission check, so the position must be within
        // timeList.
        CmdCycleTimerEntity timerEntity = timeList.get(position);
        if (canOperate) {
            Intent intent = new Intent(this, CycleClockActivity.class);
            intent.putExtra("deviceId", deviceId);
            intent.putExtra("deviceMac", deviceMac);
            intent.putExtra("deviceNickname", deviceName);
            intent.putExtra("bssid", bssid);
            intent.putExtra("deviceIp", deviceIp);
            intent.putExtra("device", device);
            intent.putExtra("clockType", timerEntity.getOnoff());
            intent.putExtra("status", timerEntity.getUse());
            intent.putExtra("openToCloseTime", timerEntity.getOpenToCloseTime());
            intent.putExtra("closeToOpenTime", timerEntity.getCloseToOpenTime());
            // Only the low eight bits of the count are passed on. For example, -1 becomes 255,
            // which the list shows as infinite.
            intent.putExtra("count", timerEntity.getCount() & 0xff);
            intent.putExtra("index", (int) timerEntity.getIndex());
            intent.putExtra("currentOprate", (int) timerEntity.getCurrentOprate());
            startActivity(intent);
        } else {
            ToastUtils.showText(this.mContext, R.string.no_do);
        }
    }

    /*
     * 更改是否启用、禁用
     */
    private void toSetClock(int status, int position) {
        showLoadingDialog(this.mContext, R.string.device_clock_saveing);
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            ToastUtils.showText(mContext, mResources.getString(R.string.device_comm_err));
            removeLoadingdialog();
            return;
        }
        CmdCycleTimerEntity item = timeList.get(position);
        CmdCycleTimerEntity cycleTimer = new CmdCycleTimerEntity();
        cycleTimer.setIndex(item.getIndex());
        cycleTimer.setUse((byte) status);
        cycleTimer.setCount(item.getCount());
        cycleTimer.setCurrentOprate(item.getCurrentOprate());
        // The current delay matches the running phase: for example, with operation 0 and
        // openToCloseTime 600 the delay is 600. Any operation value other than 0 or 1 leaves the
        // delay unset.
        if (item.getCurrentOprate() == 0) {
            cycleTimer.setCurrentDelayTime(item.getOpenToCloseTime());
        } else if (item.getCurrentOprate() == 1) {
            cycleTimer.setCurrentDelayTime(item.getCloseToOpenTime());
        }
        cycleTimer.setOpenToCloseTime(item.getOpenToCloseTime());
        cycleTimer.setCloseToOpenTime(item.getCloseToOpenTime());
        cycleTimer.setMark("");
        cycleTimer.setOnoff((short) item.getOnoff());

        ProtocolEntity entity = new ProtocolEntity();
        entity.setSn((byte) 1);
        entity.setVersion((byte) 5);
        entity.setType(ProtocolEntity.TYPE_APP);
        entity.setCmd(Cmd.set_round_timer);
        // The set request uses flag 33 instead of the query's flag 1.
        entity.setFlag((byte) 33);
        entity.setSrcMac(phoneMac);
        entity.setDestMac(deviceMac);
        entity.setBody(cycleTimer.getBytes());
        entity.setCheckCode(ProtocolEntity.CHECKCODE);
        entity.setChecksum(ProtocolEntity.countCheckSum(entity.getBytes()));
        entity.setDeviceIp(deviceIp);

        doHandle(entity);
    }

    /**
     * Reads timeList directly, using each position as the item id, and needs notifyDataSetChanged,
     * sent from mHandler, after each rebuild.
     */
    private class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return timeList.size();
        }

        @Override
        public Object getItem(int position) {
            return timeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final CmdCycleTimerEntity item = timeList.get(position);
            View view = LayoutInflater.from(DeviceCycleClockListActivity.this).inflate(R.layout.item_cycle_clock, parent, false);
            int clockType = item.getOnoff();
            TextView tvClockType = (TextView) view.findViewById(R.id.tvClockType);
            // On/off type 1 shows the socket label and type 2 the USB label. Any other value keeps
            // the layout's default text.
            if (clockType == 1) {
                tvClockType.setText(getResources().getString(R.string.device_typename_socket));
            } else if (clockType == 2) {
                tvClockType.setText(getResources().getString(R.string.device_typename_usb));
            }

            final int openToCloseTime = item.getOpenToCloseTime();
            final int closeToOpenTime = item.getCloseToOpenTime();
            TextView tvOnOffTime = (TextView) view.findViewById(R.id.tvOnOffTime);
            TextView tvOffOnTime = (TextView) view.findViewById(R.id.tvOffOnTime);
            tvOnOffTime.setText(Utils.getTimeOnOffBySeconds(openToCloseTime));
            tvOffOnTime.setText(Utils.getTimeOnOffBySeconds(closeToOpenTime));

            final int currentOprate = item.getCurrentOprate();
            ImageView ivOn = (ImageView) view.findViewById(R.id.ivOn);
            ImageView ivOnOff = (ImageView) view.findViewById(R.id.ivOnOff);
            ImageView ivOff = (ImageView) view.findViewById(R.id.ivOff);
            ImageView ivOffOn = (ImageView) view.findViewById(R.id.ivOffOn);
            // Operation 1 shows the on and on-to-off images as normal and the off and off-to-on
            // images as down. Every other value, 0 included, uses the reverse images.
            if (currentOprate == 1) {
                ivOn.setImageResource(R.drawable.cycle_on_normal);
                ivOnOff.setImageResource(R.drawable.cycle_onoff_normal);
                ivOff.setImageResource(R.drawable.cycle_off_down);
                ivOffOn.setImageResource(R.drawable.cycle_offon_down);
            } else {
                ivOn.setImageResource(R.drawable.cycle_on_down);
                ivOnOff.setImageResource(R.drawable.cycle_onoff_down);
                ivOff.setImageResource(R.drawable.cycle_off_normal);
                ivOffOn.setImageResource(R.drawable.cycle_offon_normal);
            }

            final int status = item.getUse();
            final int currentDelayTime = item.getCurrentDelayTime();
            final TextView tvSwitch = (TextView) view.findViewById(R.id.tvSwitch);
            final TextView tvCountdown = (TextView) view.findViewById(R.id.tvCountdown);
            // Use 1 shows the on switch and the countdown, and use 0 shows the off switch and the
            // disabled text. Any other value leaves both views as inflated.
            if (status == 1) {
                tvSwitch.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cycle_switch_on, 0);
                tvCountdown.setText(Utils.getCountDownOnOffBySeconds(currentDelayTime, currentOprate));
            } else if (status == 0) {
                tvSwitch.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cycle_switch_off, 0);
                tvCountdown.setText(getResources().getString(R.string.cycle_cycle_disabled));
            }
            // The switch view changes at once, before the device replies. The next state is worked
            // out from status as it was when the row was drawn, so any value other than 1 becomes
            // 1. A successful reply reloads the list, which redraws the row from the device's
            // state.
            tvSwitch.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!canOperate) {
                        ToastUtils.showText(DeviceCycleClockListActivity.this.mContext, R.string.no_do);
                    } else {
                        int newStatus = 0;
                        if (status == 1) {
                            newStatus = 0;
                            tvSwitch.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cycle_switch_off, 0);
                            tvCountdown.setText(getResources().getString(R.string.cycle_cycle_disabled));
                        } else {
                            newStatus = 1;
                            tvSwitch.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cycle_switch_on, 0);
                            tvCountdown.setText(Utils.getCountDownOnOffBySeconds(currentDelayTime, currentOprate));
                        }
                        toSetClock(newStatus, position);
                    }
                }
            });
            // The count is masked to 0 to 255. A value of 255 shows as infinite, and any other
            // value shows as its number, for example 10 shows as 10.
            int count = item.getCount() & 0xff;
            TextView tvCycleNum = (TextView) view.findViewById(R.id.tvCycleNum);
            if (count == 0xff) {
                tvCycleNum.setText(getResources().getString(R.string.cycle_infinite));
            } else {
                tvCycleNum.setText(count + "");
            }
            return view;
        }

    }
}
