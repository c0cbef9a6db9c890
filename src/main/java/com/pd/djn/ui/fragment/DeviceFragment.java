/*
 * Shows the user's outlets in a pull-to-refresh grid that can be filtered to all, online or
 * offline devices, and keeps each cell's online, on/off and lock icons current. New device lists
 * arrive through setData, which carries over the live state of outlets already known and then
 * starts a LongConnectController. Status frames arrive as ProtocolEntity events on the Otto bus,
 * are matched to list positions by MAC, and are applied on mHandler before the grid is redrawn. A
 * cell opens the control screen, whose result is patched back in through updateDevice. Server
 * addresses are copied from cached plugin records into RestClient's static fields before
 * connections start.
 */
package com.pd.djn.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pd.cow_outletplugin.activity.DeviceAddActivity;
import com.pd.cow_outletplugin.activity.DeviceControlActivity;
import com.pd.cow_outletplugin.controller.LongConnectController;
import com.pd.cow_outletplugin.entity.Cmd;
import com.pd.cow_outletplugin.entity.DeviceScanResult;
import com.pd.cow_outletplugin.protocol.CmdStatusEntity;
import com.pd.cow_outletplugin.protocol.OnOffState;
import com.pd.cow_outletplugin.protocol.ProtocolEntity;
import com.pd.djn.R;
import com.pd.communication.RestClient;
import com.pd.daos.PluginDBManager;
import com.pd.engine.AppEngine;
import com.pd.model.FirmwareModel;
import com.pd.model.PluginModel;
import com.pd.djn.ui.widget.DeviceStateSelectPopupWindow;
import com.pd.util.StringUtils;
import com.pd.util.BusProvider;
import com.squareup.otto.Subscribe;
import com.uit.pullrefresh.listener.OnRefreshListener;
import com.uit.pullrefresh.scroller.impl.RefreshGridView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class DeviceFragment extends Fragment {

    private TextView tvNoDevice;
    private RefreshGridView refreshGridView;
    private ItemAdapter mItemAdapter;
    /**
     * Backing list for the grid; setData clears and refills this same object rather than replacing
     * it, so the adapter and a controller built in flushDevice keep pointing at the live list.
     */
    private List<DeviceScanResult> mDeviceList = new ArrayList<DeviceScanResult>();
    private TextView tvTitle;
    private DeviceStateSelectPopupWindow mHandleDeviceTypePopupWindow;

    /**
     * Read by ItemAdapter.shown() on every count and cell lookup, so changing it and notifying the
     * adapter is enough to refilter.
     */
    private int thisDeviceState = 3; // 1: 在线设备； 2:离线设备；3：所有设备


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Overwrites the support fragment state entry in this bundle with null.
        if (savedInstanceState != null) {
            savedInstanceState.putParcelable("android:support:fragments", null);
        }
        // A retained instance keeps mDeviceList, con and mHandler across configuration changes;
        // only the views are rebuilt here.
        setRetainInstance(true);
        final View view = inflater.inflate(R.layout.fragment_device, container, false);
        tvNoDevice = (TextView) view.findViewById(R.id.tvNoDevice);
        refreshGridView = (RefreshGridView) view.findViewById(R.id.gridView);
        mItemAdapter = new ItemAdapter();
        refreshGridView.setAdapter(mItemAdapter);
        refreshGridView.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                AppEngine.getInstance().getProtocolSendUtil().getFamilyDevices();
            }
        });
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        // the title names the filter: tapping it offers all, online or offline outlets
        tvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initPopupWindow(inflater, view);
            }
        });
        ImageView ivAdd = (ImageView) view.findViewById(R.id.ivAdd);
        ivAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    getActivity().startActivity(new Intent(getActivity(), DeviceAddActivity.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Fills RestClient's server fields before any device list arrives, so later connection
        // starts can find an address.
        getServerIpFromCache();

        // Registration is paired with the unregister in onDestroyView, so status events are only
        // received while the views exist.
        BusProvider.getInstance().register(this);

        return view;
    }

    public void initPopupWindow(LayoutInflater mInflater, View view) {
        // A new popup is built on every tap of the title and anchored below it, offset by the abb
        // and abc dimensions.
        mHandleDeviceTypePopupWindow = new DeviceStateSelectPopupWindow(getActivity(), 2, tvDeviceTypeListener);
        mHandleDeviceTypePopupWindow.showAsDropDown(view.findViewById(R.id.tvTitle), (int) getResources().getDimension(R.dimen.abb), (int) getResources().getDimension(R.dimen.abc));
    }

    private View.OnClickListener tvDeviceTypeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.llAllDevice://所有设备
                    // Each filter redraws the grid (and the empty-list hint) with the outlets it
                    // lets through; the online one also asks for a new device list.
                    thisDeviceState = 3;
                    tvTitle.setText(R.string.home_sx_device);
                    break;
                case R.id.llOnLineDevice://在线
                    thisDeviceState = 1;
                    AppEngine.getInstance().getProtocolSendUtil().getFamilyDevices();
                    tvTitle.setText(R.string.my_zx);
                    break;
                case R.id.llOffLineDevice://离线
                    thisDeviceState = 2;
                    tvTitle.setText(R.string.offline);
                    break;
                default:
                    break;
            }
            // The adapter's notifyDataSetChanged override also runs flushView, so the no-device
            // hint follows the new filter.
            mItemAdapter.notifyDataSetChanged();
            mHandleDeviceTypePopupWindow.dismiss();
        }
    };

    /**
     * Runs the database query only while the AO address is still null; if only the cow outlet
     * plugin is cached, the AO address stays null and the query repeats on each call.
     */
    private void getServerIpFromCache() {
        //从缓存加载插件的服务器配置（取第一个固件配置）
        if (null == RestClient.AO_TCP_SERVER_IP) {
            List<PluginModel> cacheList = PluginDBManager.getInstance(getActivity()).getQueryAll(PluginModel.class);
            // The first firmware entry of each matching plugin gives RestClient its address.
            for (PluginModel pluginEntity : cacheList) {
                // Plugins are told apart by plugin_entrance; any other entrance is ignored.
                if (pluginEntity.getPlugin_entrance().equals("com.pd.outletplugin")) {
                    FirmwareModel[] firmwareModels = pluginEntity.getNns_firmware_info();
                    // Only the first firmware entry is read, so each matching plugin must carry at
                    // least one.
                    RestClient.AO_TCP_SERVER_IP = firmwareModels[0].getFirmware_tcp_ip();
                    RestClient.AO_TCP_SERVER_PORT = firmwareModels[0].getFirmware_tcp_port();
                } else if (pluginEntity.getPlugin_entrance().equals("com.pd.cowoutletplugin")) {
                    FirmwareModel[] firmwareModels = pluginEntity.getNns_firmware_info();
                    RestClient.DJN_TCP_SERVER_IP = firmwareModels[0].getFirmware_tcp_ip();
                    RestClient.DJN_TCP_SERVER_PORT = firmwareModels[0].getFirmware_tcp_port();
                    RestClient.DJN_TCP_SERVER_ID = firmwareModels[0].getFirmware_server_id();
                }
            }
        }

    }


    /**
     * Otto delivers every ProtocolEntity here; only status frames are handled, and the work is
     * posted to mHandler so the list is changed on the handler's thread.
     */
    @Subscribe
    public void updateSingleStatus(ProtocolEntity entity) {

        if (entity.getCmd() == Cmd.status.num()) {
            int size = mDeviceList.size();
            for (int i = 0; i < size; i++) {
                DeviceScanResult scanResult = mDeviceList.get(i);
                // List MACs carry colons while the frame's source MAC does not, so
                // "AA:BB:CC:11:22:33" is compared as "AABBCC112233", ignoring case.
                String mac = scanResult.getMac().replace(":", "");//移除分隔符
                if (mac.equalsIgnoreCase(entity.getSrcMac())) {
                    boolean error = entity.getFlagIsError();
                    if (error) {
                        // A null payload tells the handler the frame reported an error, which
                        // marks that outlet offline and unlocked.
                        mHandler.obtainMessage(UPDATE_STATUS, i, 0, null).sendToTarget();
                    } else {
                        // The index is a position in mDeviceList, not in the filtered grid.
                        mHandler.obtainMessage(UPDATE_STATUS, i, 0, entity).sendToTarget();
                    }
                }
            }
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BusProvider.getInstance().unregister(this);
    }

    /**
     * A null or empty list clears the grid and stops the connection; otherwise the new list
     * replaces the old one.
     */
    public void setData(List<DeviceScanResult> dataList) {
        if (dataList != null && dataList.size() > 0) {

            List<DeviceScanResult> tempList = new ArrayList<DeviceScanResult>();
            // Snapshot of the old entries, taken before the list is cleared, so their runtime
            // state can be copied onto the new ones.
            tempList.addAll(mDeviceList);//保留已有设备的状态
            mDeviceList.clear();
            mDeviceList.addAll(dataList);
            int len = mDeviceList.size();
            for (int i = 0; i < len; i++) {
                for (DeviceScanResult item : tempList) {
                    // MACs are matched ignoring case; for example, an old "aa:bb:cc:dd:ee:ff" that
                    // was online and locked passes those flags to a new "AA:BB:CC:DD:EE:FF", while
                    // its nickname comes from the new list.
                    if (mDeviceList.get(i).getMac().equalsIgnoreCase(item.getMac())) {
                        mDeviceList.get(i).setStatus(item.getStatus());
                        mDeviceList.get(i).setRemoteOnLine(item.getRemoteOnLine());
                        mDeviceList.get(i).setLastFreshTime(item.getLastFreshTime());
                        mDeviceList.get(i).setIp(item.getIp());
                        mDeviceList.get(i).setLocked(item.isLocked());
                        mDeviceList.get(i).setTcpOnLine(item.isTcpOnLine());
                        mDeviceList.get(i).setUdpOnLine(item.isUdpOnLine());
                        mDeviceList.get(i).setTotalRuntime(item.getTotalRuntime());
                    }
                }
            }

            if (mItemAdapter != null) {
                mItemAdapter.notifyDataSetChanged();
            }
            if (refreshGridView != null) {
                refreshGridView.loadCompelte();
            }

            // The controller is built once and reused; later lists only replace its device list
            // before it restarts.
            if (con == null) {
                con = new LongConnectController(getActivity(), mHandler, dataList);
                firstCreated = true;
            }
            con.setDeviceScanResultList(dataList);
            con.startConn();

        } else {
            if (null != con) {
                con.stopConn();
            }

            if (mDeviceList != null) {
                mDeviceList.clear();
            }

            if (mItemAdapter != null) {
                mItemAdapter.notifyDataSetChanged();
            }

            if (refreshGridView != null) {
                refreshGridView.loadCompelte();
            }
        }
        // Called on both branches so the address fields and the empty-list hint are refreshed
        // whatever list arrived.
        getServerIpFromCache();
        flushView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks for the family device list each time the fragment comes back to the foreground.
        AppEngine.getInstance().getProtocolSendUtil().getFamilyDevices();
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseFlag = true;
        // The connection is paused here and fully stopped only in onDestroy.
        if (con != null)
            con.pauseConn();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (con != null) {
            con.stopConn();
        }
    }

    /**
     * Serves only the outlets the current filter lets through; positions passed in refer to that
     * filtered list, not to mDeviceList.
     */
    class ItemAdapter extends BaseAdapter {

        /** The outlets thisDeviceState lets through; online as the icon shows it. */
        List<DeviceScanResult> shown() {
            List<DeviceScanResult> shown = new ArrayList<DeviceScanResult>();
            for (DeviceScanResult device : mDeviceList) {
                // With the filter at 3 everything passes; otherwise an outlet passes when its
                // online state equals "filter is 1", so with filter 2 an offline outlet gives
                // false == false and is shown.
                if (thisDeviceState == 3 || (device.isTcpOnLine() || device.isUdpOnLine()) == (thisDeviceState == 1)) {
                    shown.add(device);
                }
            }
            return shown;
        }

        @Override
        public void notifyDataSetChanged() {
            // Every data change also updates the no-device hint.
            super.notifyDataSetChanged();
            flushView();
        }

        @Override
        public int getCount() {
            // The filtered list is rebuilt on every call, so the count always reflects the current
            // filter and list.
            return mDeviceList == null ? 0 : shown().size();
        }

        @Override
        public Object getItem(int position) {
            return shown().get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the filtered position, so it changes when the filter or the list changes.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;
            final DeviceScanResult device = shown().get(position);
            ViewHolder holder;
            // Checks the whole list, not the filtered one; flushView corrects the hint after each
            // data change.
            if(mDeviceList.size()>0) {
                tvNoDevice.setVisibility(View.GONE);
            }
            if (null == convertView) {
                view = LayoutInflater.from(AppEngine.getInstance().getContext()).inflate(R.layout.device_grid_item, parent, false);
                holder = new ViewHolder();
                holder.ivImg = (ImageView) view.findViewById(R.id.ivImg);
                holder.ivOnOffImg = (ImageView) view.findViewById(R.id.ivOnOffImg);
                holder.ivLockImg = (ImageView) view.findViewById(R.id.ivLockImg);
                holder.tvName = (TextView) view.findViewById(R.id.tvName);
                holder.rlItem = (RelativeLayout) view.findViewById(R.id.rlItem);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            // The listener is reset on every bind because recycled cells are reused for different
            // outlets.
            holder.rlItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    toPluginActivity(device);

                }
            });
            CmdStatusEntity cmdStatus = device.getStatus();
            if (cmdStatus != null) {
                // Only the first socket's state drives the cell's on/off icon; without a status
                // the icon keeps whatever a recycled cell last showed.
                if (cmdStatus.getOnoffStates()[0] == OnOffState.ON) {
                    holder.ivOnOffImg.setImageResource(R.drawable.device_state_on);
                } else {
                    holder.ivOnOffImg.setImageResource(R.drawable.device_state_off);
                }
            }
            // An outlet counts as online over either TCP or UDP; offline outlets hide the on/off
            // icon.
            if (device.isTcpOnLine() || device.isUdpOnLine()) {
                holder.ivImg.setImageResource(R.drawable.socket_online);
                holder.ivOnOffImg.setVisibility(View.VISIBLE);
            } else {
                holder.ivImg.setImageResource(R.drawable.socket_offline);
                holder.ivOnOffImg.setVisibility(View.GONE);
            }
            if (device.isLocked()) {
                holder.ivLockImg.setVisibility(View.VISIBLE);
            } else {
                holder.ivLockImg.setVisibility(View.GONE);
            }
            holder.tvName.setText(device.getNickName());

            return view;
        }
    }

    /**
     * Caches a cell's child views in its tag so recycled cells skip the view lookups.
     */
    class ViewHolder {
        ImageView ivImg;
        ImageView ivOnOffImg;
        ImageView ivLockImg;
        TextView tvName;
        RelativeLayout rlItem;
    }

    LongConnectController con;
    /**
     * Message code for a status update; arg1 carries the mDeviceList index and obj the
     * ProtocolEntity, or null on error.
     */
    public static final int UPDATE_STATUS = 0x200;
    boolean firstCreated = false;

    boolean pauseFlag = false;

    /**
     * Created without a Looper, so it runs on the thread that creates the fragment; the controller
     * receives it too.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            if (what == UPDATE_STATUS) {
                int index = msg.arg1;
                ProtocolEntity entity = (ProtocolEntity) msg.obj;
                // Guards against an index posted before setData shrank the list.
                if (index < mDeviceList.size()) {
                    DeviceScanResult scanResult = mDeviceList.get(index);
                    if (entity != null) {
                        // A frame without a device IP counts as arriving over TCP and one with an
                        // IP as arriving over UDP; exactly one of the two flags is set.
                        scanResult.setTcpOnLine(entity.getDeviceIp() == null);
                        scanResult.setUdpOnLine(entity.getDeviceIp() != null);
                        CmdStatusEntity cmdStatusEntity = new CmdStatusEntity();
                        // The switch states are decoded from the frame body starting at offset 0.
                        cmdStatusEntity.setBytes(entity.getBody(), 0);
                        scanResult.setStatus(cmdStatusEntity);
                        scanResult.setLocked(entity.getFlagIsBound());
                        scanResult.setIp(entity.getDeviceIp());
                    } else {
                        // On an error frame the last known on/off status is kept, but the outlet
                        // is shown offline and unlocked.
                        scanResult.setTcpOnLine(false);
                        scanResult.setUdpOnLine(false);
                        scanResult.setLocked(false);
                    }
                    scanResult.setLastFreshTime(System.currentTimeMillis());

                    if (mItemAdapter != null) {
                        mItemAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    public void onProtocolMsg(int type, JSONObject dataJson) {

    }

    /**
     * 用于更新设备的开关、锁定、在线状态以及名字
     *
     * @param deviceMac
     * @param isOnline
     * @param isAcOn
     * @param isUsbOn
     * @param isLocked
     * @param deviceNickname
     * @param time
     */
    public void updateDevice(String deviceMac,boolean isOnline,boolean isAcOn, boolean isUsbOn, boolean isLocked, String deviceNickname, long time) {
        // Drops every pending status message first, so updates queued before the control screen
        // returned cannot overwrite the values passed in.
        mHandler.removeCallbacksAndMessages(null);
        for (DeviceScanResult scanResult : mDeviceList) {
            // Only the first outlet with a matching MAC (ignoring case) is changed.
            if(scanResult.getMac().equalsIgnoreCase(deviceMac)){
                CmdStatusEntity status=scanResult.getStatus();
                // An outlet without a status is left untouched: its lock, name, time and online
                // flags are also skipped.
                if(status!=null){
                    OnOffState[] onOffStates= status.getOnoffStates();
                    // Index 0 holds the AC socket and index 1 the USB socket; the array is changed
                    // in place before being set back.
                    onOffStates[0]=isAcOn?OnOffState.ON:OnOffState.OFF;
                    onOffStates[1]=isUsbOn?OnOffState.ON:OnOffState.OFF;
                    status.setOnoffStates(onOffStates);
                    scanResult.setStatus(status);

                    scanResult.setLocked(isLocked);
                    scanResult.setNickName(deviceNickname);
                    scanResult.setLastFreshTime(time);

                    // The single online value is written to both transports, so either one makes
                    // the cell show online.
                    scanResult.setTcpOnLine(isOnline);
                    scanResult.setUdpOnLine(isOnline);
                }
                break;
            }
        }
        mItemAdapter.notifyDataSetChanged();

    }






    /**
     * Connections start only when there are outlets and the cow outlet server address is known; an
     * empty list stops any running connection.
     */
    public void flushDevice() {
        getServerIpFromCache();
        if (mDeviceList != null && mDeviceList.size() > 0) {
            if (RestClient.DJN_TCP_SERVER_IP != null) {
                if (con == null) {
                    con = new LongConnectController(getActivity(), mHandler, mDeviceList);
                }
                con.startConn();
            }
        } else {
            if (null != con) {
                con.stopConn();
            }
        }
        if (mItemAdapter != null) {
            flushView();
        }
    }


    /**
     * Shows the no-device hint exactly when the filtered grid is empty.
     */
    public void flushView() {

        if (null != tvNoDevice) {
            if (mItemAdapter.getCount() > 0) {
                tvNoDevice.setVisibility(View.GONE);
            } else {
                tvNoDevice.setVisibility(View.VISIBLE);
            }
        }

    }


    /**
     * 启动插座控制页面
     *
     * @param result
     */
    private void toPluginActivity(DeviceScanResult result) {
        // Any failure while building or launching the intent is printed and no screen opens.
        try {
            Activity activity = getActivity();
            Intent intent = new Intent(activity, DeviceControlActivity.class);
            intent.putExtra("deviceId", result.getDeviceId());
            intent.putExtra("device", result);
            // The device type is passed as a string by concatenating it with an empty string.
            intent.putExtra("deviceType", result.getDeviceType() + "");
            intent.putExtra("deviceMac", result.getMac());
            intent.putExtra("deviceNickname", result.getNickName());

            intent.putExtra("bssid", result.getBssid());//返回的mac地址:bssid
            intent.putExtra("deviceIp", result.getIp());
            // Non-short-circuit OR of two booleans gives the same result as ||.
            intent.putExtra("deviceIsonline", result.isTcpOnLine() | result.isUdpOnLine());

            CmdStatusEntity status = result.getStatus();
            if (status != null) {
                OnOffState[] onOffStates = status.getOnoffStates();
                //插座A状态
                intent.putExtra("deviceAC", onOffStates[0].ordinal());
                //插座B状态
                intent.putExtra("deviceUSB", onOffStates[1].ordinal());
                intent.putExtra("deviceClockCount", status.getTimerCount());
            }
            // Request code 256 is the one onActivityResult checks.
            startActivityForResult(intent, 256);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 256:
                    // The control screen returns booleans and a refresh time; missing extras
                    // default to false and 0.
                    String deviceMac = data.getStringExtra("deviceMac");
                    boolean isAcOn = data.getBooleanExtra("deviceAC", false);
                    boolean isUsbOn = data.getBooleanExtra("deviceUSB", false);
                    boolean isLocked = data.getBooleanExtra("deviceIslock", false);
                    boolean isOnline = data.getBooleanExtra("deviceIsonline", false);
                    String deviceNickname = data.getStringExtra("deviceNickname");
                    long time = data.getLongExtra("deviceLastRefreshTime", 0);
                    // Only a MAC that StringUtils.isNull does not flag reaches updateDevice.
                    if (!StringUtils.isNull(deviceMac)) {
                        updateDevice(deviceMac,isOnline,isAcOn,isUsbOn,isLocked,deviceNickname,time);
                    }
                    break;
            }
        }
    }
    @Override
    public void onDetach() {
        super.onDetach();

               try
        {
                     // After detaching, the support Fragment's private child manager is set to
                     // null so that the next call to getChildFragmentManager builds a new one
                     // rather than reusing the one tied to the old activity.
                     Field mChildFragmentManager = Fragment.class.getDeclaredField( "mChildFragmentManager" );
                        mChildFragmentManager.setAccessible( true );
                        mChildFragmentManager.set( this, null );
                    }
        catch ( NoSuchFieldException e )
         {
                    // The support library in use (r7) has no child fragment manager: nothing to
                    // clear.
             }
        catch ( IllegalAccessException e )
         {
                    // Access should be allowed after setAccessible, so this failure is rethrown
                    // unchecked.
                    throw new RuntimeException( e );
             }
    }

    /**
     * Ends the grid's refresh state for callers outside the fragment, as setData does, and does
     * nothing before the views exist.
     */
    public void refreshGridViewLoadCompelte() {
        if (refreshGridView != null) {
            refreshGridView.loadCompelte();
        }
    }
}
