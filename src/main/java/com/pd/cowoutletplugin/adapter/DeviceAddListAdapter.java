/*
 * Shows a list of scanned devices, one row each, with a name, a MAC address, an on/off image, a
 * test button, a selection checkbox and a rename button. The test button sends a one-shot UDP
 * on/off command to the device. The adapter registers on the Otto bus, so getTestOnOff receives
 * replies. It stores the new state in each row whose MAC matches the reply's source and then
 * redraws the list. Checked rows are collected in selectedResults, which getSelectedResults hands
 * to callers. The context must be a BaseActivity, because replies are posted through it.
 */
package com.pd.cowoutletplugin.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pd.cowoutletplugin.activity.BaseActivity;
import com.pd.cowoutletplugin.entity.Cmd;
import com.pd.cowoutletplugin.entity.DeviceScanResult;
import com.pd.cowoutletplugin.network.ProtocolManager;
import com.pd.cowoutletplugin.network.UdpKeyObject;
import com.pd.cowoutletplugin.protocol.CmdStatusEntity;
import com.pd.cowoutletplugin.protocol.ErrorCodeInfo;
import com.pd.cowoutletplugin.protocol.OnOffState;
import com.pd.cowoutletplugin.protocol.ProtocolBodyUtils;
import com.pd.cowoutletplugin.protocol.ProtocolEntity;
import com.pd.cowoutletplugin.util.BusProvider;
import com.pd.cowoutletplugin.util.DataHelper;
import com.pd.cowoutletplugin.util.NetworkUtils;
import com.pd.cowoutletplugin.util.ProtocolUtils;
import com.pd.cowoutletplugin.util.StringUtils;
import com.pd.cowoutletplugin.util.ToastUtils;
import com.pd.cowoutletplugin.view.ModifyNameAlertDialog;
import com.pd.djn.R;
import com.pd.djn.engine.AppEngine;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class DeviceAddListAdapter extends BaseAdapter {

	Context context;
	LayoutInflater inflater;
	/**
	 * The caller's own list: defaults, renames and status updates change its entries in place.
	 */
	List<DeviceScanResult> scanResults;
	List<DeviceScanResult> selectedResults;
	Resources resources;

	public DeviceAddListAdapter(Context context,
			List<DeviceScanResult> scanResults) {
		this.context = context;
		this.scanResults = scanResults;
		resources = context.getResources();
		selectedResults = new ArrayList<DeviceScanResult>();
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Without this registration getTestOnOff never receives protocol replies.
		BusProvider.getInstance().register(this);
	}
	
	/**
	 * Targets the packet's device IP on fixed port 8997 and hands sending to ProtocolManager as a
	 * single UDP message.
	 */
	private void sendUdpOnce(ProtocolEntity p) {
		UdpKeyObject obj = new UdpKeyObject();
		obj.deviceIp = p.getDeviceIp();
		obj.port = 8997;
		ProtocolManager.getInstance().autoUDPOnceMessage(p, obj);
	}

	public List<DeviceScanResult> getSelectedResults() {
		return selectedResults;
	}

	/**
	 * Builds the two-entry state array from enum ordinals: REVERSE for the first switch and HOLD
	 * for the second.
	 */
	public void sendToggleCommand(DeviceScanResult result){
			// 发送开停命令..
			int[] onoffs = { OnOffState.REVERSE.ordinal(),
					OnOffState.HOLD.ordinal() };
			ProtocolEntity p = ProtocolUtils.createOnOffProtocol(
					result.getIp(), AppEngine.getInstance().getLocalId(), result.getMac(),
					onoffs);
			sendUdpOnce(p);
	}


	@Override
	public int getCount() {
		// A null list is shown as zero rows instead of throwing.
		return scanResults != null ? scanResults.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return scanResults.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The bus delivers every ProtocolEntity here, so replies other than onoff are dropped first.
	 */
	@Subscribe
	public void getTestOnOff(final ProtocolEntity entity) {
		if (entity.getCmd() != Cmd.onoff.num())
			return;
		// An error reply shows a toast with the failure text, followed by the message for the
		// error code in the body's first byte.
		if (entity.getFlagIsError()) {
			((BaseActivity) context).postDelayed(new Runnable() {
				public void run() {
					ToastUtils.showToast(context, AppEngine.getInstance().getContext().getResources()
							.getString(R.string.device_operate_failed)
							+ ErrorCodeInfo.getErrorMessage(context,
									DataHelper.readByte(entity.getBody(), 0)));
				}
			});
			return;
		}

		int size = scanResults.size();
		for (int i = 0; i < size; i++) {
			// Copied to a final local so the Runnable can read this index when it runs.
			final int position = i;
			DeviceScanResult result = scanResults.get(position);
			// MACs are compared ignoring case, and the loop has no break, so every matching row is
			// updated.
			if (entity.getSrcMac().equalsIgnoreCase(result.getMac())) {
				((BaseActivity) context).postDelayed(new Runnable() {
					public void run() {
						// The first flag that unpackBits returns from body byte 0 decides ON or
						// OFF.
						if (ProtocolBodyUtils.unpackBits(DataHelper.readByte(
								entity.getBody(), 0))[0]) {// 开关
							CmdStatusEntity status = new CmdStatusEntity();
							status.setOnoff(OnOffState.ON.ordinal());
							// Replaces the whole status with one that holds only the on/off value.
							scanResults.get(position).setStatus(status);
						} else {
							CmdStatusEntity status = new CmdStatusEntity();
							status.setOnoff(OnOffState.OFF.ordinal());
							scanResults.get(position).setStatus(status);		
						}
						DeviceAddListAdapter.this.notifyDataSetChanged();
					}
				});
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row view is reused, and only a new one is inflated.
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.layout_device_add_list_item, parent, false);
		}
		final TextView tvMac = ViewHolder.findCachedView(convertView,
				R.id.tvMac);
		final ImageView ivImg = ViewHolder.findCachedView(convertView,
				R.id.ivImg);
		final Button btnTest = ViewHolder.findCachedView(convertView,
				R.id.btnTest);
		final TextView tvName = ViewHolder.findCachedView(convertView,
				R.id.tvName);
		final CheckBox cbSelect = ViewHolder.findCachedView(convertView,
				R.id.cbSelect);
		final ImageButton ibSetName = ViewHolder.findCachedView(convertView,
				R.id.ibSetName);

		final DeviceScanResult result = scanResults.get(position);
		// A null or empty nickname becomes the type name plus the 1-based row number, for example
		// row 0 gets "…1". It is written back so the name stays the same on later binds.
		if (result.getNickName() == null || result.getNickName().equals("")) {
			String defaultName = resources.getString(R.string.device_typename_socket)
					+ (position + 1);
			tvName.setText(defaultName);
			result.setNickName(defaultName);
		} else {
			tvName.setText(result.getNickName());
		}
		final String mac = result.getMac();
		// A MAC that already has colons is shown as is; otherwise StringUtils formats it.
		if (mac.contains(":")) {
			tvMac.setText(mac);
		} else {
			tvMac.setText(StringUtils.formatMacAddress(mac));
		}
		// The image shows "on" only when a status exists and its first switch state is ON.
		boolean onoff = false;
		if (result.getStatus() != null) {
			OnOffState oo1 = result.getStatus().getOnoffStates()[0];
			OnOffState oo2 = result.getStatus().getOnoffStates()[1];
			onoff = oo1 == OnOffState.ON;
		}
		ivImg.setImageResource(onoff ? R.drawable.add_chazuo
				: R.drawable.add_chazuo_off);

		// Set again on every bind so the click acts on this row's device, not on the one the
		// recycled view showed before.
		btnTest.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!NetworkUtils.isNetworkAvailable(context)) {
					ToastUtils.showToast(
							context,
							AppEngine.getInstance().getContext().getResources()
									.getString(R.string.device_add_nonet));
					return;
				}
				sendToggleCommand(result);
			}
		});

		// A recycled row first shows this device's own selection, not that of the device it
		// showed before, and without calling the old row's listener.
		cbSelect.setOnCheckedChangeListener(null);
		cbSelect.setChecked(selectedResults.contains(result));
		// Adds the device only when no selected entry has the same MAC, ignoring case.
		if (cbSelect.isChecked()) {
			boolean isContain = false;
			if (!selectedResults.isEmpty()) {
				for (DeviceScanResult r : selectedResults) {
					if (r.getMac().equalsIgnoreCase(result.getMac())) {
						isContain = true;
						break;
					}
				}
			}
			if (!isContain) {
				selectedResults.add(result);
			}
		}
		// Keeps selectedResults in step with later user clicks: checking adds the device and
		// unchecking removes it.
		cbSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					selectedResults.add(result);
				} else {
					selectedResults.remove(result);
				}
			}
		});

		ibSetName.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final ModifyNameAlertDialog dialog = new ModifyNameAlertDialog(
						context);
				// The dialog starts with the name currently shown in the row.
				dialog.setName(tvName.getText().toString());
				dialog.setCanceledOnTouchOutside(true);
				dialog.setContentRes(R.string.fm_modify_name);
				dialog.setRightButtonRes(R.string.ok, new View.OnClickListener() {
					public void onClick(View view) {
						// The new name is set on this device and on the first entry with the exact
						// same MAC in each list.
						result.setNickName(dialog.getName());
						for (DeviceScanResult r : selectedResults) {
							if (mac.equals(r.getMac())) {
								r.setNickName(dialog.getName());
								break;
							}
						}
						for (DeviceScanResult r : scanResults) {
							if (mac.equals(r.getMac())) {
								r.setNickName(dialog.getName());
								break;
							}
						}
						dialog.cancel();
						// Redraws the rows so the new name appears.
						notifyDataSetChanged();
					}
				});
				dialog.setLeftButtonRes(R.string.cancel, new View.OnClickListener() {
					public void onClick(View v) {
						dialog.cancel();
					}
				});
				dialog.show();
			}
		});

		return convertView;
	}

}
