/*
 * Shows one device's timers in a list and lets the user add, edit, delete or enable and disable
 * them. Every request is a ProtocolEntity built here and sent by doHandle through ProtocolManager.
 * Replies come back as Otto events to onProtocolMessage, which posts them to mHandler so that
 * timeList and the views change only on the handler's thread. The list is fetched on each resume
 * and on each pull-to-refresh, and the add button stays disabled until a list reply arrives. The
 * row toggle sets isOpen and isClose, then toCloseClock reads them along with the openSTime and
 * closeSTime that handleOnce or handleRepeat compute.
 */
package com.pd.cow_outletplugin.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pd.R;
import com.pd.cow_outletplugin.common.Utils;
import com.pd.cow_outletplugin.entity.Cmd;
import com.pd.cow_outletplugin.entity.DeviceScanResult;
import com.pd.cow_outletplugin.network.ProtocolManager;
import com.pd.cow_outletplugin.network.TcpKeyObject;
import com.pd.cow_outletplugin.protocol.CmdSetTimer;
import com.pd.cow_outletplugin.protocol.CsTimerEntity;
import com.pd.cow_outletplugin.protocol.ErrorCodeInfo;
import com.pd.cow_outletplugin.protocol.ProtocolEntity;
import com.pd.cow_outletplugin.util.DataHelper;
import com.pd.engine.AppEngine;
import com.pd.util.NetworkUtils;
import com.pd.util.StringUtils;
import com.pd.util.ToastUtils;
import com.pd.widget.HAlertDialog;
import com.squareup.otto.Subscribe;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 定时列表
 */
@SuppressLint("HandlerLeak")
public class DeviceClockListActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Posted with the parsed timers as obj. The handler swaps them into timeList, ends the refresh
	 * and loading dialog, and enables the add button.
	 */
	private static final int WHAT_UPDATE_LIST = 100;

	/**
	 * Posted after every successful timer-set reply, delete or toggle. It shows a success toast
	 * and logs a deletion only when isDeleteTimer is set.
	 */
	private static final int WHAT_DELETE_LIST = 101;

	/**
	 * Carries the text to show in obj. The handler removes the loading dialog before toasting it.
	 */
	private static final int WHAT_ERROR = 102;

	/** 禁用添加按钮 */
	private static final int WHAT_UPDATE_ENABLE = 103;

	/** 启用添加按钮 */
	private static final int WHAT_UPDATE_ABLE = 104;

	/** 时钟列表 */
	private List<CsTimerEntity> timeList = new ArrayList<CsTimerEntity>();

	/** 定时页ListView适配器 */
	private ListAdapter listAdapter;

	/** 无数据 */
	private RelativeLayout rlNodata;

	/**
	 * A pull on this frame calls getClockList through the PtrHandler set in initView.
	 */
	private PtrClassicFrameLayout mPtrFrame;

	private ListView mListView;

	/**
	 * These extras are read from the launching Intent in init. deviceMac addresses every request,
	 * deviceIp and bssid go to the protocol layer, and all of them are passed on to
	 * DeviceClockSetActivity.
	 */
	private String deviceId;

	private String deviceMac;

	private String deviceNickname;

	private String deviceIp;

	private String bssid;

	/**
	 * Created in initData. Otto callbacks post to it instead of touching views, so every UI update
	 * runs on the thread that built it.
	 */
	private Handler mHandler;

	/** 是否可操作 */
	private boolean canOperate;

	/** 设备 */
	DeviceScanResult device;

	/**
	 * Set once a delete request has been sent. The next WHAT_DELETE_LIST uploads a deletion record
	 * and clears it.
	 */
	private boolean isDeleteTimer = false;

	/**
	 * Copied from the tapped row just before toCloseClock runs. When a timer is enabled, a false
	 * value sends 0 in place of that time.
	 */
	private boolean isOpen = true, isClose = true;

	/**
	 * Filled by handleOnce or handleRepeat inside toCloseClock and read only when use is being set
	 * to 1.
	 */
	private long openSTime, closeSTime;

	@Override
	public int getLayoutResId() {
		return R.layout.activity_device_clock_list;
	}

	@Override
	protected void init() {
		super.init();
		// doHandle reads this object's TCP address and port for every request, so this extra must
		// be present.
		device = (DeviceScanResult) getIntent().getSerializableExtra("device");
		deviceId = getIntent().getStringExtra("deviceId");
		deviceMac = getIntent().getStringExtra("deviceMac");
		deviceNickname = getIntent().getStringExtra("deviceNickname");
		deviceIp = getIntent().getStringExtra("deviceIp");
		bssid = getIntent().getStringExtra("bssid");
		// Defaults to false. Without the extra, adding, editing, deleting and toggling only show
		// the R.string.no_do toast.
		canOperate = getIntent().getBooleanExtra("canOperate", false);
		initView();
		initData();
	}

	private void initView() {
		findViewById(R.id.ivLeft).setOnClickListener(this);
		// The button is enabled again only by WHAT_UPDATE_LIST or WHAT_UPDATE_ABLE. This keeps the
		// 8-timer check in onClick from running against a list that has not loaded yet.
		findViewById(R.id.ivAddClock).setEnabled(false);
		findViewById(R.id.ivAddClock).setOnClickListener(this);
		rlNodata = (RelativeLayout) findViewById(R.id.rlNodata);
		mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.load_more_list_view_ptr_frame);
		mListView = (ListView) findViewById(R.id.load_more_small_image_list_view);
		// The refresh header stays visible for at least 1000 ms, even when the reply is faster.
		mPtrFrame.setLoadingMinTime(1000);
		mPtrFrame.setLastUpdateTimeRelateObject(this);
		mPtrFrame.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
				getClockList();
			}
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// A pull starts a refresh only while the list is scrolled to its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, mListView, header);
			}
		});

		/** 长按删除 */
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int pos, long id) {
				if (canOperate) {
					toDeleteClock(pos);
				}
				// Returning true consumes the long press, so onItemClick does not also open the
				// edit screen.
				return true;
			}
		});
		mListView.setOnItemClickListener(this);
		listAdapter = new ListAdapter();
		mListView.setAdapter(listAdapter);
	}

	private void initData() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				switch (msg.what) {
				case WHAT_UPDATE_LIST:
					// The reply's timers replace the list here, on the thread that draws it.
					timeList.clear();
					timeList.addAll((List<CsTimerEntity>) msg.obj);
					mPtrFrame.refreshComplete();
					// Both branches notify the adapter. Only the visibility of the empty-state
					// layout differs.
					if (timeList.size() > 0) {
						listAdapter.notifyDataSetChanged();
						rlNodata.setVisibility(View.GONE);
					} else {
						rlNodata.setVisibility(View.VISIBLE);
						listAdapter.notifyDataSetChanged();
					}
					removeLoadingdialog();
					findViewById(R.id.ivAddClock).setEnabled(true);
					break;
				case WHAT_DELETE_LIST:
					ToastUtils.showText(mContext, getResources().getString(R.string.action_succ));
					// Toggle replies also arrive here. The flag limits the upload to deletions.
					if (isDeleteTimer) {
						String content = getResources().getString(R.string.device_del_clock1) + " " + deviceNickname
								+ " " + getResources().getString(R.string.device_del_clock2);
						AppEngine.getInstance().getProtocolSendUtil()
								.uploadDeviceHandle(deviceId, 2, content, Utils.getNowTime());
						isDeleteTimer = false;
					}
					break;
				case WHAT_ERROR:
					removeLoadingdialog();
					ToastUtils.showText(mContext, (String) msg.obj);
					break;
				case WHAT_UPDATE_ENABLE:
					findViewById(R.id.ivAddClock).setEnabled(false);
					break;
				case WHAT_UPDATE_ABLE:
					findViewById(R.id.ivAddClock).setEnabled(true);
					break;
				}
			}
		};

	}

	/** 列表长按==》删除定时 */
	private void toDeleteClock(final int position) {
		final HAlertDialog dialog = new HAlertDialog(this);
		dialog.setMessage(getString(R.string.clock_delete));
		dialog.setLeftButton(R.string.cancel, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setRightButton(R.string.device_delete, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// When offline, nothing is sent and isDeleteTimer stays false.
				if (!NetworkUtils.isNetworkAvailable(mContext)) {
					ToastUtils.showText(mContext, mResources.getString(R.string.no_network_first_login));
				} else {
					showLoadingDialog(DeviceClockListActivity.this, R.string.device_clock_deleting);
					CsTimerEntity timerSet = timeList.get(position);
					// The delete request resends the stored timer's index, weekdays, times and
					// on/off type with use set to 2 and an empty mark.
					CmdSetTimer timer = new CmdSetTimer();
					timer.setIndex(timerSet.getIndex());
					timer.setUse((byte) 2);
					timer.setWeek(timerSet.getWeek());
					timer.setOpen(timerSet.getOpen());
					timer.setClose(timerSet.getClose());
					timer.setMark("");
					timer.setOnoff((short) timerSet.getOnoff());
					ProtocolEntity entity = new ProtocolEntity();
					entity.setSn((byte) 1);
					entity.setVersion((byte) 5);
					entity.setType(ProtocolEntity.TYPE_APP);
					entity.setCmd(Cmd.timer);
					entity.setFlag((byte) 0x21);
					entity.setSrcMac(AppEngine.getInstance().getPhoneNum());
					entity.setDestMac(deviceMac);
					entity.setBody(timer.getBytes());
					entity.setCheckCode(ProtocolEntity.CHECKCODE);
					// This call must follow the other setters, because the checksum is computed
					// from entity.getBytes().
					entity.setChecksum(ProtocolEntity.countCheckSum(entity.getBytes()));
					entity.setDeviceIp(deviceIp);
					doHandle(entity);
					isDeleteTimer = true;
				}
			}
		});
		dialog.show();
	}

	/**
	 * Builds the TCP key from the device's firmware address and port. It then hands the entity to
	 * ProtocolManager along with the flag StringUtils.isUdp returns for the context and bssid,
	 * which picks the transport.
	 */
	public void doHandle(ProtocolEntity entity) {
		TcpKeyObject keyObject = new TcpKeyObject();
		keyObject.productId = 11;
		keyObject.serverIp = device.getFirmware_tcp_ip();
		keyObject.port = device.getFirmware_tcp_port();
		ProtocolManager.getInstance().autoMessage(entity, keyObject, StringUtils.isUdp(mContext, bssid));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.ivLeft) {
			finish();
		} else if (id == R.id.ivAddClock) {
			if (canOperate) {
				// The list holds at most 8 timers. With 8 or more already shown, the clock_max
				// toast appears instead of the set screen.
				if (timeList.size() >= 8) {
					ToastUtils.showText(this, getString(R.string.clock_max));
				} else {
					try {
						// Adding passes no clockIndex or times. That is how this differs from
						// toDeviceClockSetActivity, which opens the same screen to edit an
						// existing timer.
						Intent i = new Intent(this, DeviceClockSetActivity.class);
						i.putExtra("deviceId", deviceId);
						i.putExtra("deviceMac", deviceMac);
						i.putExtra("deviceNickname", deviceNickname);
						i.putExtra("deviceIp", deviceIp);
						i.putExtra("bssid", bssid);
						i.putExtra("device", device);
						startActivity(i);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				ToastUtils.showText(mContext, R.string.no_do);
			}
		}
	}

	@Subscribe
	public void onProtocolMessage(ProtocolEntity pe) {
		final String destMAC = StringUtils.formatMac(pe.getDestMac());
		if (destMAC.equalsIgnoreCase(deviceMac)) {
			mHandler.obtainMessage(WHAT_ERROR, -1, -1, mResources.getString(R.string.error_con)).sendToTarget();
		} else if (pe.getFlagIsError()) {
			if (pe.getCmd() == Cmd.rtimer.num()) {// 错误
				mHandler.obtainMessage(WHAT_ERROR, 0, 0,
						ErrorCodeInfo.getError(this, DataHelper.bytesToInt(pe.getBody(), 0))).sendToTarget();
			} else if (pe.getCmd() == Cmd.timer.num()) {
				if (pe.getBody().length == 4) {
					mHandler.obtainMessage(WHAT_ERROR, 0, 0,
							getString(R.string.device_operate_failed)
									+ ErrorCodeInfo.getError(this, DataHelper.bytesToInt(pe.getBody(), 0)))
							.sendToTarget();
				} else {
					mHandler.obtainMessage(WHAT_ERROR, 0, 0,
							getString(R.string.device_operate_failed)
									+ getResources().getString(R.string.device_error)).sendToTarget();
				}
			}
		} else {
			// 返回定时列表数据
			if (pe.getCmd() == Cmd.rtimer.num()) {
				List<CsTimerEntity> timers = new ArrayList<CsTimerEntity>();
				// The body is a run of 53-byte records, each parsed from offset i * 53. A 106-byte
				// body gives 2 timers, and a 60-byte body gives 1 with its last 7 bytes ignored.
				int num = pe.getBody().length / 53;
				for (int i = 0; i < num; i++) {
					CsTimerEntity timer = new CsTimerEntity();
					timer.setBytes(pe.getBody(), i * 53);
					timers.add(timer);
				}
				// The return keeps a list reply from reaching the timer-set branch below.
				mHandler.obtainMessage(WHAT_UPDATE_LIST, timers).sendToTarget();
				return;
			}
			// 定时设置返回
			if (pe.getCmd() == Cmd.timer.num()) {
				// After a successful delete or toggle, the list is fetched again so the rows show
				// the device's current state.
				mHandler.obtainMessage(WHAT_DELETE_LIST).sendToTarget();
				getClockList();
			}
		}
	}

	/**
	 * Opens the set screen in edit mode. It passes the timer's index, on/off type, open and close
	 * times as Dates, and the weekday flags.
	 */
	private void toDeviceClockSetActivity(int index, int clockType, Date openTime, Date closeTime, boolean[] weekArr) {
		Intent i = new Intent(mContext, DeviceClockSetActivity.class);
		i.putExtra("deviceId", deviceId);
		i.putExtra("deviceMac", deviceMac);
		i.putExtra("deviceNickname", deviceNickname);
		i.putExtra("deviceIp", deviceIp);
		i.putExtra("bssid", bssid);
		i.putExtra("clockIndex", index);
		i.putExtra("clockType", clockType);
		i.putExtra("openTime", openTime);
		i.putExtra("closeTime", closeTime);
		i.putExtra("weekArray", weekArr);
		i.putExtra("device", device);
		startActivity(i);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CsTimerEntity timerEntity = timeList.get(position);
		int clockType = timerEntity.getOnoff();
		// getOpen and getClose are epoch milliseconds, which is why they wrap directly into Date.
		Date openTime = new Date(timerEntity.getOpen());
		Date closeTime = new Date(timerEntity.getClose());
		if (canOperate) {
			toDeviceClockSetActivity(timerEntity.getIndex(), clockType, openTime, closeTime, timerEntity.getWeekStatus());
		} else {
			ToastUtils.showText(mContext, R.string.no_do);
		}
	}

	/** 切换定时启用状态 */
	private void toCloseClock(int p, int num) {
		// p is the row position and num is the use value to send. The row listener passes 0 when
		// use is 1 and 1 when use is 0.
		if (NetworkUtils.isNetworkAvailable(mContext)) {
			showLoadingDialog(this, R.string.device_clock_ac);
			boolean isRepeated = false;
			CsTimerEntity timerSet = timeList.get(p);
			// A timer counts as repeating when any weekday flag is true. With no flags it is
			// one-shot and goes through handleOnce.
			for (boolean week : timerSet.getWeekStatus()) {
				if (week) {
					isRepeated = true;
				}
			}
			if (!isRepeated) {
				handleOnce(timerSet);
			} else {
				handleRepeat(timerSet);
			}
			CmdSetTimer timer = new CmdSetTimer();
			timer.setIndex(timerSet.getIndex());
			timer.setUse((byte) num);
			timer.setWeek(timerSet.getWeek());
			// Only enabling sends the adjusted times. Disabling resends the stored ones unchanged.
			if (num == 1) {
				timer.setOpen(isOpen ? openSTime : 0);
				timer.setClose(isClose ? closeSTime : 0);
			} else {
				timer.setOpen(timerSet.getOpen());
				timer.setClose(timerSet.getClose());
			}
			timer.setMark("");
			timer.setOnoff((short) timerSet.getOnoff());
			ProtocolEntity entity = new ProtocolEntity();
			entity.setSn((byte) 1);
			entity.setVersion((byte) 5);
			entity.setType(ProtocolEntity.TYPE_APP);
			entity.setCmd(Cmd.timer);
			entity.setFlag((byte) 0x21);
			entity.setSrcMac(AppEngine.getInstance().getPhoneNum());
			entity.setDestMac(deviceMac);
			entity.setBody(timer.getBytes());
			entity.setCheckCode(ProtocolEntity.CHECKCODE);
			entity.setChecksum(ProtocolEntity.countCheckSum(entity.getBytes()));
			entity.setDeviceIp(deviceIp);
			doHandle(entity);
		} else {
			ToastUtils.showText(mContext, mResources.getString(R.string.no_network_first_login));
		}
	}

	/**
	 * Moves each one-shot time that has already passed forward by one day so the enabled timer
	 * lands in the future. With open at 08:00 today, close at 22:00 today and now 12:00, currentOn
	 * is negative and currentOff positive, so open becomes 08:00 tomorrow and close stays 22:00
	 * today.
	 */
	public void handleOnce(CsTimerEntity timerSet) {
		long cur = System.currentTimeMillis();
		long currentOn = timerSet.getOpen() - cur;
		long currentOff = timerSet.getClose() - cur;
		if (currentOn > 0 && currentOff > 0) {
			openSTime = timerSet.getOpen();
			closeSTime = timerSet.getClose();
		} else if (currentOn > 0 && currentOff < 0) {
			openSTime = timerSet.getOpen();
			closeSTime = timerSet.getClose() + DateUtils.DAY_IN_MILLIS;
		} else if (currentOn < 0 && currentOff > 0) {
			openSTime = timerSet.getOpen() + DateUtils.DAY_IN_MILLIS;
			closeSTime = timerSet.getClose();
		} else if (currentOn < 0 && currentOff < 0) {
			openSTime = timerSet.getOpen() + DateUtils.DAY_IN_MILLIS;
			closeSTime = timerSet.getClose() + DateUtils.DAY_IN_MILLIS;
		}
	}

	/**
	 * Repeating timers keep their stored times when enabled. Only one-shot timers are shifted.
	 */
	public void handleRepeat(CsTimerEntity timerSet) {
		openSTime = timerSet.getOpen();
		closeSTime = timerSet.getClose();
	}

	/** 定时列表适配器 */
	private class ListAdapter extends BaseAdapter {
		/**
		 * Reads timeList directly. Any change to the list must be followed by notifyDataSetChanged
		 * on the handler's thread, as WHAT_UPDATE_LIST does.
		 */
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
			final CsTimerEntity item = timeList.get(position);
			LayoutInflater inflater = LayoutInflater.from(DeviceClockListActivity.this);
			// A fresh row is inflated on every call, so no earlier view state carries over.
			convertView = inflater.inflate(R.layout.device_clock_grid_item, parent, false);

			/** 是否重复及各重复时间 */
			boolean[] weekArr = item.getWeekStatus();

			final TextView firstStatus = (TextView) convertView.findViewById(R.id.tvClockStartStatus);
			final TextView endStatus = (TextView) convertView.findViewById(R.id.tvClockStopStatus);

			// 时间显示文本（HH:mm）
			String clocktime = "";
			// 只关机
			if (item.getOpen() == 0 && item.getClose() > 0) {
				TextView tvClockStart = (TextView) convertView.findViewById(R.id.tvClockStart);
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(item.getClose());
				firstStatus.setText(R.string.device_close);
				clocktime = StringUtils.dateToStr(calendar.getTime(), "HH:mm");
				tvClockStart.setText(clocktime);
				TextView tvClockStop = (TextView) convertView.findViewById(R.id.tvClockStop);
				endStatus.setText(R.string.device_open);
				clocktime = "— —";
				tvClockStop.setText(clocktime);
			} else if (item.getOpen() > 0 && item.getClose() == 0) {
				// 只开机
				TextView tvClockStart = (TextView) convertView.findViewById(R.id.tvClockStart);
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(item.getOpen());
				firstStatus.setText(R.string.device_open);
				clocktime = StringUtils.dateToStr(calendar.getTime(), "HH:mm");
				tvClockStart.setText(clocktime);
				TextView tvClockStop = (TextView) convertView.findViewById(R.id.tvClockStop);
				endStatus.setText(R.string.device_close);
				clocktime = "— —";
				tvClockStop.setText(clocktime);
				// 同时有开关机
			} else if (item.getOpen() > 0 && item.getClose() > 0) {
				TextView tvClockStart = (TextView) convertView.findViewById(R.id.tvClockStart);
				Calendar calendar = Calendar.getInstance();
				// With both times set, the earlier one goes in the start slot. For open 900 and
				// close 500, close is shown first and open second.
				if (item.getOpen() > item.getClose()) {
					calendar.setTimeInMillis(item.getClose());
					firstStatus.setText(R.string.device_close);
				} else {
					calendar.setTimeInMillis(item.getOpen());
					firstStatus.setText(R.string.device_open);
				}
				clocktime = StringUtils.dateToStr(calendar.getTime(), "HH:mm");
				tvClockStart.setText(clocktime);
				TextView tvClockStop = (TextView) convertView.findViewById(R.id.tvClockStop);
				if (item.getOpen() > item.getClose()) {
					calendar.setTimeInMillis(item.getOpen());
					endStatus.setText(R.string.device_open);
				} else {
					calendar.setTimeInMillis(item.getClose());
					endStatus.setText(R.string.device_close);
				}
				clocktime = StringUtils.dateToStr(calendar.getTime(), "HH:mm");
				tvClockStop.setText(clocktime);
			}

			// 显示日期（例：今天、明日、工作日重复、周·重复）
			TextView tvClockCycle = (TextView) convertView.findViewById(R.id.tvClockCycle);
			// The date label is based on the earlier nonzero time. With open greater than close
			// but close equal to 0, it falls back to open.
			if (item.getOpen() > item.getClose()) {
				tvClockCycle.setText(StringUtils
						.getWeekStr(item.getClose() > 0 ? item.getClose() : item.getOpen(),
								weekArr,
								mResources.getStringArray(R.array.week_strs),
								getString(R.string.today), getString(R.string.tomorrow),
								getString(R.string.day_all)));
			} else {
				tvClockCycle.setText(StringUtils
						.getWeekStr(item.getOpen() > 0 ? item.getOpen() : item.getClose(),
								weekArr,
								mResources.getStringArray(R.array.week_strs),
								getString(R.string.today), getString(R.string.tomorrow),
								getString(R.string.day_all)));
			}

			int clockType = item.getOnoff();
			TextView tvAc = (TextView) convertView.findViewById(R.id.tvAc);
			// An on/off type of 1 is labelled as the socket, and any other value as USB.
			tvAc.setText(clockType == 1 ? getString(R.string.device_typename_socket) : "USB");

			ImageView ivClose = (ImageView) convertView.findViewById(R.id.ivClose);
			// A use value of 1 shows the locked icon, and any other value shows the unlocked one.
			if (item.getUse() == 1) {
				ivClose.setImageResource(R.drawable.device_locked);
			} else {
				ivClose.setImageResource(R.drawable.device_unlocked);
			}
			ivClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (canOperate) {
						// These shared fields must be set before toCloseClock, which reads them to
						// decide whether to send each time or 0.
						isOpen = item.getOpen() > 0;
						isClose = item.getClose() > 0;
						// A use of 1 sends 0 and a use of 0 sends 1. Any other use value sends
						// nothing.
						if (item.getUse() == 1) {
							toCloseClock(position, 0);
						} else if (item.getUse() == 0) {
							toCloseClock(position, 1);
						}
					} else {
						ToastUtils.showText(mContext, R.string.no_do);
					}
				}
			});
			return convertView;
		}
	}

	/** 获取设备定时列表 */
	private void getClockList() {
		// 获取期间禁用添加按钮
		mHandler.obtainMessage(WHAT_UPDATE_ENABLE).sendToTarget();
		// The list request uses the rtimer command with an empty body. Its reply returns through
		// onProtocolMessage as WHAT_UPDATE_LIST, or as WHAT_ERROR on failure.
		ProtocolEntity entity = new ProtocolEntity();
		entity.setSn((byte) 1);
		entity.setVersion((byte) 5);
		entity.setType(ProtocolEntity.TYPE_APP);
		entity.setCmd(Cmd.rtimer);
		entity.setFlag((byte) 0x01);
		entity.setSrcMac(AppEngine.getInstance().getPhoneNum());
		entity.setDestMac(deviceMac);
		entity.setBody(null);
		entity.setCheckCode(ProtocolEntity.CHECKCODE);
		entity.setChecksum(ProtocolEntity.countCheckSum(entity.getBytes()));
		entity.setDeviceIp(deviceIp);
		doHandle(entity);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the return from the set screen, so edits show at once.
		// When offline, the current list is left as it is.
		if (NetworkUtils.isNetworkAvailable(mContext)) {
			showLoadingDialog(this, R.string.loading_tip);
			getClockList();
		}
	}

}
