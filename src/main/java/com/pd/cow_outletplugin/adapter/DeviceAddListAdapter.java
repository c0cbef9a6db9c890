/*
 * Lists scanned sockets for adding, lets the user select and rename them and send a test on/off
 * toggle, and shows the device's reply. getView draws each DeviceScanResult from the caller's list
 * and keeps mCheckedList in step with each item's checked flag. The test button goes through
 * testOnOff and doHandle as a one-shot UDP message. The adapter registers itself on the Otto bus
 * in its constructor, and getTestOnOff receives the answer, writes the new on/off state into the
 * matching list item and redraws. The Context passed in must be a BaseActivity, because replies
 * and errors are cast to it to update the UI.
 */
package com.pd.cow_outletplugin.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pd.R;
import com.pd.cow_outletplugin.activity.BaseActivity;
import com.pd.cow_outletplugin.entity.Cmd;
import com.pd.cow_outletplugin.entity.DeviceScanResult;
import com.pd.cow_outletplugin.network.ProtocolManager;
import com.pd.cow_outletplugin.network.UdpKeyObject;
import com.pd.cow_outletplugin.protocol.CmdStatusEntity;
import com.pd.cow_outletplugin.protocol.ErrorCodeInfo;
import com.pd.cow_outletplugin.protocol.OnOffState;
import com.pd.cow_outletplugin.protocol.ProtocolBodyUtils;
import com.pd.cow_outletplugin.protocol.ProtocolEntity;
import com.pd.cow_outletplugin.protocol.ProtocolUtils;
import com.pd.cow_outletplugin.util.DataHelper;
import com.pd.engine.AppEngine;
import com.pd.util.BusProvider;
import com.pd.util.NetworkUtils;
import com.pd.util.StringUtils;
import com.pd.util.ToastUtils;
import com.pd.widget.ModifyNameAlertDialog;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class DeviceAddListAdapter extends BaseAdapter {

	Context mContext;
	/**
	 * The caller's list itself, not a copy, so status and nickname changes made here are seen by
	 * the caller.
	 */
	List<DeviceScanResult> mList;
	/**
	 * Selected devices, kept unique by MAC (ignoring case) when filled from getView; callers read
	 * it through getCheckedList.
	 */
	List<DeviceScanResult> mCheckedList;
	LayoutInflater mInflater;
	Resources mResources;
	
	public DeviceAddListAdapter(Context context, List<DeviceScanResult> list) {
		this.mContext = context;
		this.mList = list;
		mResources = mContext.getResources();
		mCheckedList = new ArrayList<DeviceScanResult>();
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Registration makes getTestOnOff receive every ProtocolEntity posted on the shared bus,
		// not only replies to this adapter's requests.
		BusProvider.getInstance().register(this);
	}

	/**
	 * Sends the entity once over UDP to the device's IP on a fixed port; the reply arrives through
	 * the bus in getTestOnOff.
	 */
	private void doHandle(ProtocolEntity entity) {
		UdpKeyObject udpKeyObject = new UdpKeyObject();
		udpKeyObject.deviceIp = entity.getDeviceIp();
		udpKeyObject.port = 8997;
		
		ProtocolManager.getInstance().autoUDPOnceMessage(entity,udpKeyObject);
	}
	
	//测试电源插座通断电
	
	public void testOnOff(DeviceScanResult device){
	    // Per-channel actions by ordinal: the first entry asks the device to reverse its state,
	    // the second to hold it.
	    int[] stats = new int[] { OnOffState.REVERSE.ordinal(),OnOffState.HOLD.ordinal() };
		ProtocolEntity entity = ProtocolUtils.getEntityByOnOff(device.getIp(), AppEngine.getInstance().getPhoneNum(), device.getMac(), stats);
		doHandle(entity);
	}
	@Subscribe
	public void getTestOnOff(final ProtocolEntity entity) {
		// Only on/off replies are handled; other commands on the bus are ignored. On error, the
		// int read from the start of the body is turned into an error text appended to the failure
		// message.
		if(entity.getCmd() == Cmd.onoff.num()){//测试电源反转通断回调
			if (entity.getFlagIsError()) {
				((BaseActivity) mContext).operateUpdateUI(new Runnable() {

					@Override
					public void run() {
						ToastUtils.showText(mContext,AppEngine.getInstance().getContext().getResources().getString(R.string.device_operate_failed)+ErrorCodeInfo.getError(mContext,DataHelper.bytesToInt(entity.getBody(), 0)));
					}
				});
			} else {
				 // Every list item whose MAC matches the reply's source MAC, ignoring case, gets
				 // its own UI update. The index is copied into a final variable so the Runnable
				 // can use it.
				 int size = mList.size();
				 for (int i = 0; i < size; i++) {
					 DeviceScanResult scanResult = mList.get(i);
						if (entity.getSrcMac().equalsIgnoreCase(scanResult.getMac())) {
							final int index = i;
							((BaseActivity) mContext).operateUpdateUI(new Runnable() {
										@Override
										public void run() {
											// Only the first decoded channel decides the state.
											// The status object is replaced by a new one holding
											// just that on/off value, which getView then turns
											// into the on or off icon.
											boolean[] staArray = ProtocolBodyUtils
													.analyzeOnOff16Stat(DataHelper.bytesToInt(entity.getBody(), 0));
											if (staArray[0]) {
												CmdStatusEntity status = new CmdStatusEntity();
												status.setOnoff((short) OnOffState.ON.ordinal());
												mList.get(index).setStatus(status);
											} else {
												CmdStatusEntity status = new CmdStatusEntity();
												status.setOnoff((short) OnOffState.OFF.ordinal());
												mList.get(index).setStatus(status);
											}
											notifyDataSetChanged();
										}
									});
						}
					}
			}
		}
	}

	public List<DeviceScanResult> getCheckedList() {
		return mCheckedList;
	}
	
	@Override
	public int getCount() {
		return mList != null ? mList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = mInflater.inflate(R.layout.layout_device_add_list_item, parent, false);
		}
		
		// Views are looked up with ViewHolder.get on the recycled or freshly inflated row, so each
		// listener below is set again for the current position.
		final TextView tvMac = (TextView) ViewHolder.get(view, R.id.tvMac);
		ImageView ivImg = (ImageView) ViewHolder.get(view, R.id.ivImg);
		Button btnTest = (Button) ViewHolder.get(view, R.id.btnTest);
		final TextView tvName = (TextView) ViewHolder.get(view, R.id.tvName);
		final RelativeLayout rlChecked = (RelativeLayout) ViewHolder.get(view, R.id.rlChecked);
		ImageButton ibSetName = (ImageButton)ViewHolder.get(view, R.id.ibSetName);
		
		final DeviceScanResult entity = mList.get(position);
		
		// An unnamed device gets the socket label plus its 1-based position; for example, position
		// 0 gives the label followed by 1. The name is stored back on the entity so later redraws
		// and the checked list use it.
		if(entity.getNickName()!=null && !entity.getNickName().equals("")){
			tvName.setText(entity.getNickName());
		}else{
			String nickName = mResources.getString(R.string.device_typename_socket) + (position + 1);
			tvName.setText(nickName);
			entity.setNickName(nickName);
		}
		
		final String mac = entity.getMac();
		
		// A MAC without colons is passed through StringUtils.formatMac for display only; the
		// stored MAC stays unchanged.
		if(mac.contains(":")){
			tvMac.setText(mac);
		}else{
			tvMac.setText(StringUtils.formatMac(mac));
		}
		
		// A device with no status yet, as before any test reply, shows the off icon; otherwise the
		// first channel's state decides.
		boolean onoffFlag = false;
		if(entity.getStatus()!=null){
		     OnOffState acStatus = entity.getStatus().getOnoffStates()[0];
			if(acStatus== OnOffState.ON){
				onoffFlag = true;
			}
		}
		
		// 设置图标：true-开启 fasle-关闭 
		ivImg.setImageResource(onoffFlag ? R.drawable.add_chazuo : R.drawable.add_chazuo_off);
		
		// 图标测试
		btnTest.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Without a network the test is not sent and a toast tells the user.
				if (!NetworkUtils.isNetworkAvailable(mContext)) {
					
					ToastUtils.showText(mContext, AppEngine.getInstance().getContext().getResources().getString(R.string.device_add_nonet));
        			
				} else {
					testOnOff(entity);
				}
			}
		});

        // 如果选中的设备，则改变背景图片
		if (entity.isChecked()) {
			rlChecked.setBackgroundResource(R.drawable.device_add_selected);

			// Adds the entity to mCheckedList if no device with the same MAC is already there.
			// This collects items that were checked before this adapter saw them, and repeated
			// redraws do not add duplicates.
			boolean isExisted = false;
			if (!mCheckedList.isEmpty()) {
				for (int i = 0; i < mCheckedList.size(); i++) {
					if (mCheckedList.get(i).getMac().equalsIgnoreCase(entity.getMac())) {
						isExisted = true;
						break;
					}
				}
			}

			if (!isExisted) {
				mCheckedList.add(entity);
			}

		} else {
			rlChecked.setBackgroundResource(R.drawable.device_add_background);
		}
		
		rlChecked.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// Unchecking removes the first entry with the same MAC. Checking appends directly,
				// and the redraw from notifyDataSetChanged then finds the entry already present.
				if (entity.isChecked()) {
					entity.setChecked(false);
					rlChecked.setBackgroundResource(R.drawable.device_add_background);

					int len = mCheckedList.size();
					for (int i = 0; i < len; i++) {
						if (mCheckedList.get(i).getMac().equalsIgnoreCase(entity.getMac())) {
							mCheckedList.remove(i);
							break;
						}
					}
				} else {
					entity.setChecked(true);
					rlChecked.setBackgroundResource(R.drawable.device_add_selected);
					mCheckedList.add(entity);
				}

				notifyDataSetChanged();
			}
		});
		
		ibSetName.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				final ModifyNameAlertDialog dialog = new ModifyNameAlertDialog(mContext);
				// The dialog starts from the displayed name, which may be the generated default.
				dialog.setNickName(tvName.getText().toString());

				dialog.setCanceledOnTouchOutside(true);
				dialog.setMessage(R.string.fm_modify_name);

				dialog.setRightButton(R.string.ok, new View.OnClickListener() {

					public void onClick(View view) {
						// The new name is written to the entity and to the first entry with an
						// exactly equal MAC in each list; unlike the checks above, this comparison
						// is case-sensitive.
						entity.setNickName(dialog.getNickName());
						// 更新选中设备信息列表
						if (!mCheckedList.isEmpty()) {
							for (DeviceScanResult res : mCheckedList) {
								if (mac.equals(res.getMac())) {
									res.setNickName(dialog.getNickName());
									break;
								}
							}
						}
						// 更新页面界面列表
						if (!mList.isEmpty()) {
							for (DeviceScanResult res : mList) {
								if (mac.equals(res.getMac())) {
									res.setNickName(dialog.getNickName());
									break;
								}
							}
						}
						dialog.cancel();
						notifyDataSetChanged();
					}
				});

				dialog.setLeftButton(R.string.cancel, new View.OnClickListener() {

					public void onClick(View view) {
						dialog.cancel();
					}
				});

				dialog.show();
			}
		});
		
		return view;
	}
}
