/*
 * Shows the clock timers stored on one outlet device and lets the user delete them, toggle their
 * lock, add a timer or open one for editing. On resume or pull-to-refresh, requestClockList sends
 * an rtimer read request. The reply reaches onProtocolMessage, which rebuilds timerEntities and
 * posts to handler2; the handler sorts the list, refreshes the adapter and re-enables the add
 * button. Deletes and lock toggles build a timer command and send it through sendProtocolEntity,
 * and a successful timer reply triggers another read so the list follows the device. For lock
 * toggles, the resolve methods write the delay to the next trigger and the run length into shared
 * fields, which the command then carries.
 */
package com.pd.cowoutletplugin.activity;

import android.annotation.SuppressLint;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pd.cowoutletplugin.entity.Cmd;
import com.pd.cowoutletplugin.entity.DeviceScanResult;
import com.pd.cowoutletplugin.network.ProtocolManager;
import com.pd.cowoutletplugin.network.TcpKeyObject;
import com.pd.cowoutletplugin.protocol.CmdSetTimer;
import com.pd.cowoutletplugin.protocol.CsTimerEntity;
import com.pd.cowoutletplugin.protocol.ErrorCodeInfo;
import com.pd.cowoutletplugin.protocol.OnOffState;
import com.pd.cowoutletplugin.protocol.ProtocolBodyUtils;
import com.pd.cowoutletplugin.protocol.ProtocolEntity;
import com.pd.cowoutletplugin.util.DataHelper;
import com.pd.cowoutletplugin.util.NetworkUtils;
import com.pd.cowoutletplugin.util.StringUtils;
import com.pd.cowoutletplugin.util.ToastUtils;
import com.pd.djn.R;
import com.pd.djn.common.Utils;
import com.pd.djn.engine.AppEngine;
import com.pd.djn.ui.widget.HAlertDialog;
import com.squareup.otto.Subscribe;

import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The lint check is suppressed because handler2 is an anonymous inner Handler that holds a
 * reference to this activity.
 */
@SuppressLint("HandlerLeak")
public class DeviceClockListActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	RelativeLayout emptyLayout;
	PtrClassicFrameLayout refreshLayout;
	private LoadMoreListViewContainer loadMoreContainer;
	ListView listView;
	ListAdapter adapter;
	/**
	 * Gates long-press delete, the lock toggle, the add button and item clicks; it is false when
	 * the launching intent lacks the extra.
	 */
	boolean canOperate;
	private String bssid;
	String deviceId, deviceMac, deviceNickname, deviceIp;
	boolean pendingDelete = false; // 准备删除钟控
	/**
	 * Filled only from an rtimer reply in onProtocolMessage and sorted in handler message 100;
	 * clicks, deletes and lock toggles all index it by the row position.
	 */
	List<CsTimerEntity> timerEntities = new ArrayList<CsTimerEntity>();
	DeviceScanResult device;

	/**
	 * Written by resolveNearestTrigger, resolveOnceTrigger and resolveWeeklyTrigger, then read
	 * straight after by sendSetTimerCommand; it is never reset, so a case that no branch handles
	 * leaves the previous value.
	 */
	long timeToNextTrigger;//距离该数据下一次触发的时长（毫秒）
	/**
	 * Written by resolveOnceTrigger and resolveWeeklyTrigger (case 4 of resolveOnceTrigger
	 * included) and sent as the command's last time.
	 */
	long durationMillis;//该数据执行时长，比如开启10分钟，durationMillis为600000

	@Override
	public int getLayoutId() {
		return R.layout.activity_device_clock_list;
	}

	/**
	 * Reads the device details from the launching intent before the views and handler are wired.
	 */
	@Override
	protected void initAfterLayout() {
		super.initAfterLayout();
		Intent intent = getIntent();
		device = (DeviceScanResult) intent.getSerializableExtra("device");
		deviceId = getIntent().getStringExtra("deviceId");
		deviceMac = getIntent().getStringExtra("deviceMac");
		deviceNickname = getIntent().getStringExtra("deviceNickname");
		deviceIp = getIntent().getStringExtra("deviceIp");
		bssid = getIntent().getStringExtra("bssid");
		canOperate = getIntent().getBooleanExtra("canOperate",false);

		// handler2 must exist before any request goes out; the first request comes from onResume
		// or a pull-to-refresh, and both happen after this method returns.
		initViews();
		initHandler();
	}

	private void initViews() {
		// 返回
		findViewById(R.id.ivLeft).setOnClickListener(this);
		// 添加按钮
		findViewById(R.id.ivAddClock).setEnabled(false);// 初始不可点击
		// The add button stays disabled until message 100 (or 104) arrives, so the 8-timer limit
		// in onClick is checked against a loaded list.
		findViewById(R.id.ivAddClock).setOnClickListener(this);
		// 无钟控提示
		emptyLayout = (RelativeLayout) findViewById(R.id.rlNodata);
		// 下拉刷新
		refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.load_more_list_view_ptr_frame);
		listView = (ListView) findViewById(R.id.load_more_small_image_list_view);
		// load more container
		loadMoreContainer = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view_container);
		// 下拉刷新设置
		// 默认最小时间1s
		refreshLayout.setLoadingMinTime(1000);
		refreshLayout.setLastUpdateTimeRelateObject(this);
		// A pull-down sends the same rtimer request as onResume; the header is reset only in the
		// message 100 branch.
		refreshLayout.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				requestClockList();
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {
				// 若LISTVIEW出现滚动条以外的情况(如段九状态),且第一条未显示齐,也禁止下拉
				return PtrDefaultHandler.b(frame, listView, header);
			}
		});
		// listview长按事件
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			// Returning true consumes the long press even when canOperate is false, so the item
			// click does not fire as well.
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(canOperate)
				   showDeleteDialog(position);
				return true;
			}
		});
		listView.setOnItemClickListener(this);
		adapter = new ListAdapter();
		listView.setAdapter(adapter);
	}

	private void initHandler() {
		// The no-argument Handler binds to the looper of the thread running initAfterLayout;
		// onProtocolMessage and requestClockList post their work here by message code.
		handler2 = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 100:
					/*
					 * 100: 接收插座返回的所有钟控信息
					 */
					refreshLayout.c(); // 下拉刷新复位
					// 排序
					sortTimers(timerEntities);
					// 判断是否有显示无钟控
					if (timerEntities.size() > 0) {
						// Sorting happens before the notify, so the adapter rows and the indexes
						// used by clicks and deletes match the sorted order.
						adapter.notifyDataSetChanged();
						emptyLayout.setVisibility(View.GONE);
					} else {
						emptyLayout.setVisibility(View.VISIBLE);
						adapter.notifyDataSetChanged(); // 否则列表会显示原最后1条数
					}
                    // Closes the loading dialog opened by onResume or by a delete or lock command.
                    dismissLoadingDialog();
					// 恢复添加按钮可点击
					findViewById(R.id.ivAddClock).setEnabled(true);
					break;
				case 101:
					/*
					 * 101: 接收插座"钟控操作成功"消息 (设置、删除)
					 */
					Utils.showToast(DeviceClockListActivity.this,
							getResources().getString(R.string.action_succ));
					// Deletes and lock toggles both produce a timer success reply; the flag makes
					// sure only a delete adds an entry to the message manager.
					if (pendingDelete) {
						String string = getResources().getString(
								R.string.device_del_clock1)
								+ " "
								+ deviceNickname
								+ " "
								+ getResources().getString(
										R.string.device_del_clock2);
						AppEngine.getInstance().getMessageManager()
								.addMessage(deviceId, 2, string, Utils.getCurrentTime());
						// 消息发送完毕 复位
						pendingDelete = false;
					}
					break;
				case 102:
					/* 接收到插座操作失败（ERROR）的消息 */
					dismissLoadingDialog();
					// msg.obj carries the error text that onProtocolMessage built.
					Utils.showToast(DeviceClockListActivity.this, (String) msg.obj);
					break;
				case 103: // 锁住添加按钮，避免列表未更新交互操作造成重复添加
					findViewById(R.id.ivAddClock).setEnabled(false);
					break;
				case 104: // 允许添加按钮，发出排列请求时会先锁住添加按钮
					findViewById(R.id.ivAddClock).setEnabled(true);
					break;
				default:
					break;
				}
			}

			;
		};
	}

	/**
	 * 删除对话框
	 */
	private void showDeleteDialog(final int position) {
		// The delete only goes ahead from the positive button; cancel just closes the dialog.
		final HAlertDialog dlg = new HAlertDialog(this);
		dlg.setMessage(getString(R.string.clock_delete));
		dlg.setNegativeButton(R.string.cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();

			}
		});
		dlg.setPositiveButton(R.string.delete, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				// The dialog is already dismissed here, so when the network is unavailable no
				// command is sent and the list is left as it is.
				if (!NetworkUtils.isNetworkAvailable(context)) {
					ToastUtils.showToast(context, resources.getString(R.string.no_network_first_login));
					return;
				}
				// 弹出等待对话框
				showLoadingDialog(DeviceClockListActivity.this,
						R.string.device_clock_deleting);
				// 获取指定的钟控
				CsTimerEntity tmp = timerEntities.get(position);
				// 设置删除命令模式
				CmdSetTimer cmdsettimer = new CmdSetTimer();
				// Mode 2 sends every field of the existing record unchanged; the device picks the
				// slot by tmp.getNumber(), and the row position is used only to find tmp.
				cmdsettimer.setMode((byte) 2); // 2删除
				cmdsettimer.setNumber(tmp.getNumber());
				cmdsettimer.setCarry(tmp.getStartTime());
				cmdsettimer.setLastTime(tmp.getDuration());
				cmdsettimer.setMark(tmp.getMark());
				cmdsettimer.setOnoff(tmp.getOnoff());
				cmdsettimer.setWeek(tmp.getWeek());
				// 发送
				ProtocolEntity entity = new ProtocolEntity();
				entity.setSn((byte) 1); // 默认1
				entity.setVersion((byte) 5); // 默认5
				entity.setType((byte) -1); // 设备端固定-1
				entity.setCmd(Cmd.timer); // cmd timer钟控系统
				entity.setFlag((byte) 1); // flag 1表示手机下发
				entity.setSrcMac(AppEngine.getInstance().getLocalMac()); // 源MAC
				entity.setDestMac(deviceMac); // 目标mac
				entity.setBody(cmdsettimer.toBytes());
				// The checksum is computed over getBytes(), so every header field and the body
				// have to be set before this line.
				entity.setCheckCode("D5AC");
				entity.setChecksum(ProtocolEntity.countCheckSum(entity.getBytes()));
				entity.setDeviceIp(deviceIp);
				sendProtocolEntity(entity);
				// Cleared again in message 101 once the success toast has been shown and the
				// delete has been logged.
				pendingDelete = true;
			}
		});
		dlg.show();
	}

	/**
	 * 点开钟控
	 */
	private void openClockSetPage(int clockindex, int ch, Date startDate,
			Date stopDate, boolean[] weekarray) {
		// clockIndex is the timer's device-side number rather than the list position; the add
		// button opens the same page without it.
		Intent intent = new Intent(context, DeviceClockSetActivity.class);
		intent.putExtra("deviceId", deviceId);
		intent.putExtra("deviceMac", deviceMac);
		intent.putExtra("deviceNickname", deviceNickname);
		intent.putExtra("deviceIp", deviceIp);
		intent.putExtra("bssid", bssid);
		intent.putExtra("clockIndex", clockindex);
		intent.putExtra("clockType", ch);
		intent.putExtra("openTime", startDate);
		intent.putExtra("closeTime", stopDate);
		intent.putExtra("weekArray", weekarray);
		intent.putExtra("device", device);

		startActivity(intent);
	}

	/**
	 * 设置钟控发送
	 *
	 * @param lock 命令模式
	 */
	private void sendSetTimerCommand(Date startDate, Date stopDate, int ch, int index, int lock) {
		// 检测网络不正常
		if (!NetworkUtils.isNetworkAvailable(context)) {
			ToastUtils.showToast(context, resources.getString(R.string.no_network_first_login));
			return;
		}
		// 弹出等待对话框
		showLoadingDialog(DeviceClockListActivity.this,
				R.string.device_clock_ac);
		// 获取指定的钟控
		CsTimerEntity tmp = timerEntities.get(index);
		// 设置钟控命令模式
		CmdSetTimer cmdsettimer = new CmdSetTimer();
		// index is a list position, and the weekday flags come from the stored record rather than
		// from the arguments; any set flag selects the weekly resolver, and none selects the
		// one-off resolver.
		boolean weekCheck = false;
		boolean[] weekFlags = tmp.getWeekFlags();
		int length = weekFlags.length;
		for (int i = 0; i < length; ++i) {
			if (weekFlags[i]) {
				weekCheck = true;
				break;
			}
		}
		// Each resolver returns whether the first action is ON and, as a side effect, sets
		// timeToNextTrigger and durationMillis.
		if (weekCheck) {
			if (resolveWeeklyTrigger(startDate, stopDate, weekFlags)) {
				cmdsettimer.setOnoffState(ch, OnOffState.ON); //先开后关
			} else {
				cmdsettimer.setOnoffState(ch, OnOffState.OFF); //先关后开
			}
		} else
		{
			//不重复
			if (resolveOnceTrigger(startDate, stopDate)) {
				cmdsettimer.setOnoffState(ch, OnOffState.ON); //先开后关
			} else {
				cmdsettimer.setOnoffState(ch, OnOffState.OFF); //先关后开
			}
		}
		// Must come after the resolver call above; the delay is sent in seconds, so 3,600,000 ms
		// becomes 3600.
		cmdsettimer.setCarry(timeToNextTrigger / 1000L);

		cmdsettimer.setNumber(tmp.getNumber());
		// The int cast keeps any duration below about 24.8 days intact; the largest weekly value,
		// 7 days, is 604,800,000 ms.
		cmdsettimer.setLastTime((int)durationMillis);
		// lock is 1 when SetClockOnClick found the timer locked and 3 when it found it unlocked.
		cmdsettimer.setMode((byte) lock);
		cmdsettimer.setMark("");
		cmdsettimer.setWeek(ProtocolBodyUtils.toWeekByte(weekFlags));

		// 发送
		ProtocolEntity entity = new ProtocolEntity();
		entity.setSn((byte) 1); // 默认1
		entity.setVersion((byte) 5); // 默认5
		entity.setType((byte) -1); // 设备端固定-1
		entity.setCmd(Cmd.timer); // cmd timer钟控系统
		entity.setFlag((byte) 1); // flag 1表示手机下发
		entity.setSrcMac(AppEngine.getInstance().getLocalMac()); // 源MAC
		entity.setDestMac(deviceMac); // 目标mac

		entity.setBody(cmdsettimer.toBytes());
		entity.setCheckCode("D5AC");
		entity.setChecksum(ProtocolEntity.countCheckSum(entity.getBytes()));
		entity.setDeviceIp(deviceIp);
		sendProtocolEntity(entity);
	}

	/**
	 * Reads timerEntities directly, so the list must only change on handler2's thread before
	 * notifyDataSetChanged is called.
	 */
	class ListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return timerEntities.size();
		}

		@Override
		public Object getItem(int position) {
			return timerEntities.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// 获取钟控条目信息
			final CsTimerEntity entity = timerEntities.get(position);
			View view = LayoutInflater.from(DeviceClockListActivity.this)
					.inflate(R.layout.device_clock_grid_item, parent, false);
			// 周循环
			boolean[] week_b = entity.getWeekFlags();
			// 开启时间
			TextView tvStart = (TextView) view.findViewById(R.id.tvClockStart);
			Calendar calendar = Calendar.getInstance();
			// startTime is treated as epoch milliseconds, and only the clock part is shown.
			calendar.setTimeInMillis(entity.getStartTime());
			tvStart.setText(StringUtils.formatDate(calendar.getTime(), "HH:mm"));
			// 关闭时间
			TextView tvStop = (TextView) view.findViewById(R.id.tvClockStop);
			// The stop label is start plus duration; start 22:00 with a 4-hour duration shows
			// 02:00.
			calendar.setTimeInMillis(entity.getStartTime() + entity.getDuration());
			tvStop.setText(StringUtils.formatDate(calendar.getTime(), "HH:mm"));

			// 重复周期
			TextView tvCycle = (TextView) view.findViewById(R.id.tvClockCycle);
			tvCycle.setText(StringUtils.formatRepeat(entity.getStartTime(), week_b,
					resources.getStringArray(R.array.week_strs),
					DeviceClockListActivity.this.getString(R.string.today),
					DeviceClockListActivity.this.getString(R.string.tomorrow),
					DeviceClockListActivity.this.getString(R.string.day_all)));
			// 获得开的通道及时间段、和关的通道及时间、通道类型
			int ch = 0;// 通道类型
			// The first channel whose state is not HOLD decides both the label (0 is socket, 1 is
			// USB) and whether the row shows ON first; when both are HOLD, it shows channel 0 with
			// ON first.
			boolean cs1DoOpen = false; // CSCS中一方执行的是开
			// 通道类型
			if (entity.getOnoffStates()[0] != OnOffState.HOLD) {
				ch = 0;
				cs1DoOpen = (entity.getOnoffStates()[0] == OnOffState.ON);
			} else if(entity.getOnoffStates()[1] != OnOffState.HOLD){
				ch = 1;
				cs1DoOpen = (entity.getOnoffStates()[1] == OnOffState.ON);
			}else{
				cs1DoOpen = true;
			}
			// 开关状态
			TextView tvChStart = (TextView) view
					.findViewById(R.id.tvClockStartStatus);
			TextView tvChStop = (TextView) view
					.findViewById(R.id.tvClockStopStatus);
			tvChStart
					.setText(cs1DoOpen ? R.string.device_open
							: R.string.device_close);
			tvChStop.setText(cs1DoOpen ? R.string.device_close
					: R.string.device_open);
			// 通道类型
			TextView tvCh = (TextView) view.findViewById(R.id.tvAc);
			tvCh.setText(ch == 0 ? getString(R.string.device_typename_socket) : "USB");
			// 上锁状态
			ImageView ivLock = (ImageView) view.findViewById(R.id.ivClose);
			// The lock icon shows the current state, and tapping it asks the device for the
			// opposite state.
			if (entity.isLocked()) {
				ivLock.setImageResource(R.drawable.device_locked);
			} else {
				ivLock.setImageResource(R.drawable.device_unlocked);
			}
			// Captures this row's entity and position, so the command targets the record that was
			// drawn.
			ivLock.setOnClickListener(new SetClockOnClick(entity, position));
			// 返回
			return view;
		}

		/**
		 * Toggles the lock state of one timer by resending its schedule with a lock or unlock
		 * mode.
		 */
		class SetClockOnClick implements View.OnClickListener {
			private final CsTimerEntity entity;
			private final int position;

			SetClockOnClick(CsTimerEntity entity, int pos) {
				this.entity = entity;
				this.position = pos;
			}

			@Override
			public void onClick(View v) {
				//open or close period

				int ch = entity.getOnoffStates()[0] == OnOffState.HOLD ? 1 : 0;// 通道类型
				// startDate always ends up as the ON time; with start 08:00, a 2-hour duration and
				// an OFF state, ON is 10:00 and OFF is 08:00.
				Date startDate = new Date();
				Date stopDate = new Date();
				if (entity.getOnoffStates()[ch] == OnOffState.ON) {
					startDate.setTime(entity.getStartTime());
					stopDate.setTime(entity.getStartTime() + entity.getDuration());
				} else {
					stopDate.setTime(entity.getStartTime());
					startDate.setTime(entity.getStartTime() + entity.getDuration());
				}

				if(canOperate) {

					// Mode 1 is sent for a locked timer and mode 3 for an unlocked one, so each
					// tap flips the state.
					if (entity.isLocked()) {
						// 之前已锁定，则现在解锁
						sendSetTimerCommand(startDate, stopDate, ch, position, 1);
					} else {
						// 之前未锁定，则现在加锁
						sendSetTimerCommand(startDate, stopDate, ch, position, 3);
					}
				}else {
					Utils.showToast(DeviceClockListActivity.this, getResources().getString(R.string.no_do));
				}
			}
		}
	}

	/**
	 * 发送获取钟控表的命令 rtimer
	 */
	final void requestClockList() {
		// 锁定按钮
		handler2.obtainMessage(103).sendToTarget();
		// 发送
		ProtocolEntity entity = new ProtocolEntity();
		// Message 103 disables the add button before the read is sent, and the reply's message 100
		// turns it back on; the rtimer body is empty.
		entity.setSn((byte) 1); // 默认1
		entity.setVersion((byte) 5); // 默认5
		entity.setType((byte) -1); // 设备端固定-1
		entity.setCmd(Cmd.rtimer); // cmd rtimer读取钟控表
		entity.setFlag((byte) 1); // flag 1表示手机下发
		entity.setSrcMac(AppEngine.getInstance().getLocalMac()); // 源MAC
		entity.setDestMac(deviceMac); // 目标mac
		entity.setBody(null);
		entity.setCheckCode("D5AC");
		entity.setChecksum(ProtocolEntity.countCheckSum(entity.getBytes()));
		entity.setDeviceIp(deviceIp);
		sendProtocolEntity(entity);
	}

	public void sendProtocolEntity(ProtocolEntity entity) {
		final TcpKeyObject object = new TcpKeyObject();
		// Every send path (read, delete, lock toggle) ends here, so device, taken from the
		// "device" intent extra, must be present.
		object.productId = 11;
		object.serverIp = device.getFirmware_tcp_ip();
		object.port = device.getFirmware_tcp_port();
		ProtocolManager.getInstance().autoMessage(entity, object, StringUtils.isCurrentMac(context, bssid));
	}

	protected void sortTimers(List<CsTimerEntity> rtimers) {
		// A null list, an empty list or a one-item list is returned untouched.
		if (rtimers == null || rtimers.size() < 2)
			return;
		TimerEntityComparator comparator = new TimerEntityComparator();
		Collections.sort(rtimers, comparator);
	}

	/**
	 * Orders timers by ascending start time; Collections.sort is stable, so equal start times keep
	 * their slot order from the reply.
	 */
	class TimerEntityComparator implements Comparator<CsTimerEntity> {
		@Override
		public int compare(CsTimerEntity p1, CsTimerEntity p2) {
			if (p1.getStartTime() > p2.getStartTime()) {
				return 1;
			} else if (p1.getStartTime() < p2.getStartTime()) {
				return -1;
			}
			return 0;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivLeft:
			finish();
			break;
		case R.id.ivAddClock:
			// The limit of 8 matches the 8 record slots parsed from an rtimer reply.
			if(canOperate) {
				// 判断是否小于最大级数
				if (timerEntities.size() >= 8) {
					ToastUtils.showToast(this, getString(R.string.clock_max));
					return;
				} else {
					try {
						Intent intent = new Intent(this, DeviceClockSetActivity.class);
						intent.putExtra("deviceId", deviceId);
						intent.putExtra("deviceMac", deviceMac);
						intent.putExtra("deviceNickname", deviceNickname);
						intent.putExtra("deviceIp", deviceIp);
						intent.putExtra("bssid", bssid);
						intent.putExtra("device", device);

						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}else {
				Utils.showToast(DeviceClockListActivity.this, getResources().getString(R.string.no_do));
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// 获取点击的对象
		CsTimerEntity entity = timerEntities.get(position);
		// The channel is chosen the same way as in SetClockOnClick: channel 1 when channel 0 is
		// HOLD, otherwise channel 0.
		int ch = entity.getOnoffStates()[0] == OnOffState.HOLD ? 1 : 0;
		Date startDate = new Date();
		Date stopDate = new Date();
		// 开启时间 关闭时间
		if (entity.getOnoffStates()[ch] == OnOffState.ON) {
			startDate.setTime(entity.getStartTime());
			stopDate.setTime(entity.getStartTime() + entity.getDuration());
		} else {
			stopDate.setTime(entity.getStartTime());
			startDate.setTime(entity.getStartTime() + entity.getDuration());
		}
		if(canOperate) // 设备共享，不允许修改状态(非用户自己的设备)
           openClockSetPage(entity.getNumber(), ch, startDate, stopDate, entity.getWeekFlags());
		else{
			Utils.showToast(DeviceClockListActivity.this, getResources().getString(R.string.no_do));
		}

	}

	/**
	 * Assigned in initHandler; every reply and request reaches the UI through it.
	 */
	private Handler handler2;

	@Subscribe
	public void onProtocolMessage(ProtocolEntity entity) {
		// A reply is routed in three ways: one whose formatted destination MAC equals deviceMac is
		// reported as a connection error, one with the error flag set is decoded by command, and
		// any other reply is a success.
		if (StringUtils.formatMacAddress(entity.getDestMac()).equalsIgnoreCase(deviceMac)) {
			handler2.obtainMessage(102, -1, -1,
					resources.getString(R.string.error_con)).sendToTarget();
		}
		// 出错的消息
		else if (entity.getFlagIsError()) {
			/* 请求钟控表出错的消息 */
			if (entity.getCmd() == Cmd.rtimer.num()) {
				// The device's error code is read as an int from the start of the body.
				int code = DataHelper
						.bytesToInt(entity.getBody(), 0);
				handler2.obtainMessage(102, 0, 0,
						ErrorCodeInfo.getErrorMessage(this, code))
						.sendToTarget();
			}
			/* 钟控命令的消息 */
			else if (entity.getCmd() == Cmd.timer.num()) {
				//加锁解锁也是由timer发送命令
				if (entity.getBody().length == 4) { // 说明是设备端错误
					// A 4-byte body holds only a device error code; any other length is reported
					// as a generic device error.
					int code = DataHelper
							.bytesToInt(entity.getBody(), 0);
					handler2.obtainMessage(
							102,
							0,
							0,
							getString(R.string.device_operate_failed)
									+ ErrorCodeInfo.getErrorMessage(
											this, code)).sendToTarget();
				} else { // 连接错误
					handler2.obtainMessage(102, 0, 0,
							getString(R.string.device_operate_failed)
									+ getResources().getString(R.string.device_error)
							).sendToTarget();
				}
			}
		} else {
			// 重改钟控列表后的返回 （所有的钟控列表
			if (entity.getCmd() == Cmd.rtimer.num()) {
				// 清空钟控列表
				timerEntities.clear();
				// 添加到钟控列表
				for (int i = 0; i < 8; i++) {
					// The body holds 8 records of 55 bytes, at offsets 0, 55 and so on up to 385;
					// a slot whose start or duration is 0 is treated as empty and skipped.
					CsTimerEntity tmp = new CsTimerEntity();
					tmp.parse(entity.getBody(), i * 55);
					if (tmp.getStartTime() == 0
							|| tmp.getDuration() == 0)
						continue;
					timerEntities.add(tmp);
				}
				// The UI work (sort, notify, empty view, button) is left to handler2.
				handler2.obtainMessage(100).sendToTarget(); // 更新了本地钟控表
			}
			/* 成功 */ // 说明是设置或删除钟控成功
			else if (entity.getCmd() == Cmd.timer.num()) {
				handler2.obtainMessage(101).sendToTarget();
				// After any successful set, delete or lock, the table is read again, so positions
				// and lock icons follow the device.
				requestClockList();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the return from DeviceClockSetActivity; when offline,
		// nothing is sent and no loading dialog appears.
		if (NetworkUtils.isNetworkAvailable(context)) {
			showLoadingDialog(this, R.string.loading_tip);
			requestClockList();
		}
	}

	// //////////时间计算///////////////////
	private boolean resolveNearestTrigger(boolean doOpen, long firstDelayMillis,
			long secondDelayMillis) {
		// Chooses the nearer event from two signed delays. If either delay is exactly 0, no branch
		// matches: doOpen comes back as passed and timeToNextTrigger keeps its old value. In case
		// 4, with delays of -4 h and -2 h, abs 4 h is greater than 2 h, so doOpen is true and
		// timeToNextTrigger is -4 h.
		if (firstDelayMillis > 0 && secondDelayMillis > 0) {
			// case 1, 两个都未越界
			// 如现在16点，定时17点和18点，是最普遍的情况
			if (firstDelayMillis > secondDelayMillis) {
				// 如现在16点，定时18点到20点
				doOpen = false;
				timeToNextTrigger = secondDelayMillis;
			} else {
				doOpen = true;
				timeToNextTrigger = firstDelayMillis;
			}

		} else if (firstDelayMillis > 0 && secondDelayMillis < 0) {
			// case 2， 第一个未越界，第二个越界
			// 如现在16点，定时17点满12点的情况
			doOpen = false;
			timeToNextTrigger = secondDelayMillis;
		} else if (firstDelayMillis < 0 && secondDelayMillis > 0) {
			// case 3， 第一个越界，第二个未越界
			// 如现在16点，定时16点满18点
			doOpen = true;
			timeToNextTrigger = firstDelayMillis;
		} else if (firstDelayMillis < 0 && secondDelayMillis < 0) {
			// case 4， 都越界，这个应该是次日了
			// 如现在16点，定时12点满14点
			if (Math.abs(firstDelayMillis) > Math.abs(secondDelayMillis)) {
				doOpen = true;
				timeToNextTrigger = firstDelayMillis;
			} else {
				doOpen = false;
				timeToNextTrigger = secondDelayMillis;
			}
		}
		return doOpen;
	}

	private boolean advanceByDays(boolean doOpen, int nDays,
			long firstDelayMillis,
			long secondDelayMillis) {
		doOpen = resolveNearestTrigger(doOpen, firstDelayMillis,
				secondDelayMillis);
		// The product is int arithmetic, and 7 days is 604,800,000, which fits; with the -4 h
		// example and 1 day, -14,400,000 + 86,400,000 = 72,000,000 (20 h).
		timeToNextTrigger += nDays * 24 * 3600 * 1000;
		return doOpen;
	}

	/**
	 * 分析执行事件
	 * @param openTime
	 * @param closeTime
	 * @return true为执行开启，false为执行关闭
	 */
	public boolean resolveOnceTrigger(final Date openTime, final Date closeTime) {
		// Works on full dates relative to now. At 16:00 with ON at 17:00 and OFF at 18:00, the
		// delays are 3,600,000 and 7,200,000, so doOpen is true, the delay is 1 h and the duration
		// is 1 h. A delay of exactly 0 matches no case and leaves both fields unchanged.
		boolean doOpen = false;
		long now = System.currentTimeMillis();
		long firstDelayMillis = openTime.getTime() - now;
		long secondDelayMillis = closeTime.getTime() - now;
		if (firstDelayMillis > 0 && secondDelayMillis > 0) {
			// case 1, 两个都未越界
			// 如现在16点，定时17点和18点，是最普遍的情况
			if (firstDelayMillis > secondDelayMillis) {
				// 如现在16点，定时18点到20点
				doOpen = false;
				timeToNextTrigger = secondDelayMillis;
				durationMillis = openTime.getTime() - closeTime.getTime();
			} else {
				doOpen = true;
				timeToNextTrigger = firstDelayMillis;
				durationMillis = closeTime.getTime() - openTime.getTime();
			}

		} else if (firstDelayMillis > 0 && secondDelayMillis < 0) {
			// case 2， 第一个未越界，第二个越界
			// 如现在16点，定时17点满12点的情况
			doOpen = true;
			timeToNextTrigger = firstDelayMillis;
			// ON at 17:00 and OFF at 12:00 the same day gives 86,400,000 - 18,000,000 =
			// 68,400,000, a 19-hour run ending at 12:00 the next day.
			durationMillis = 24 * 3600 * 1000 - (openTime.getTime() - closeTime.getTime());
		} else if (firstDelayMillis < 0 && secondDelayMillis > 0) {
			// case 3， 第一个越界，第二个未越界
			// 如现在16点，定时16点满18点
			doOpen = false;
			timeToNextTrigger = secondDelayMillis;
			durationMillis = 24 * 3600 * 1000 - (closeTime.getTime() - openTime.getTime());
		} else if (firstDelayMillis < 0 && secondDelayMillis < 0) {
			// case 4， 都越界，这个应该是次日了
			// 如现在16点，定时12点满14点
			timeToNextTrigger = Math.min(firstDelayMillis, secondDelayMillis)
					+ 24 * 3600 * 1000;
			// At 16:00 with ON 12:00 and OFF 14:00, the delays are -4 h and -2 h: the next trigger
			// is -4 h + 24 h = 20 h, ON comes first, and the duration is 2 h.
			if (firstDelayMillis >= secondDelayMillis) {
				doOpen = false; // 为关闭
				durationMillis = Math.abs(openTime.getTime() - closeTime.getTime());
			} else {
				doOpen = true;// 为开启
				durationMillis = Math.abs(openTime.getTime() - closeTime.getTime());
			}
		}

		return doOpen;
	}

	/**
	 *
	 * @param openTime
	 * @param closeTime
	 * @param weekFlags weekFlags[0]为周一，weekFlags[6]为周日
	 * @return true为执行开启，false为执行关闭
	 */
	public boolean resolveWeeklyTrigger(Date openTime, Date closeTime, boolean[] weekFlags) {
		boolean doOpen = false;
		// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so subtracting 2 gives Monday = 0;
		// Sunday's -1 becomes 6, matching the weekFlags order.
		int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		int today = dayOfWeek - 2;
		if (today == -1) {
			today = 6;
		}

		long now = System.currentTimeMillis();
		boolean todayToTrigger = false;
		int daysCanTrigger = 0;

		for (int i=0;i<7;i++)
		{
			if (weekFlags[i])
			{
				daysCanTrigger++;
			}
		}

		// 每个重复日距离今天的天数
		int[] daysToWeek = new int[daysCanTrigger];

		//计算每周的第一次距离今天多少天
		//如果包括今天，则需处理触发时间问题。
		int idx = 0;
		// Each flagged day's gap is counted forward from today, wrapping past Sunday; on a
		// Wednesday (index 2), Monday gives 5 and Friday gives 2.
		for (int i = 0; i < 7; i++) {
			if (weekFlags[i]) {
				if (i == today) {
					//如果包括今天，对这周是否执行分析一下
					todayToTrigger = true;
				}
				int gap = i - today;
				if (gap < 0) {
					gap += 7;
				}
				daysToWeek[idx++] = gap;
			}
		}

		//排序
		for (int i = 0; i < daysToWeek.length; i++) {
			// Sorts the gaps ascending, so daysToWeek[0] is the nearest repeat day (0 when today
			// is flagged) and daysToWeek[1] is the one after it.
			for (int j = i; j < daysToWeek.length; j++) {
				if (daysToWeek[i] > daysToWeek[j]) {
					int tmp = daysToWeek[i];
					daysToWeek[i] = daysToWeek[j];
					daysToWeek[j] = tmp;
				}
			}
		}

		long firstDelayMillis = openTime.getTime() - now;
		long secondDelayMillis = closeTime.getTime() - now;
		
		// Only true when today's weekday is flagged. Otherwise today's clock times are shifted to
		// the nearest repeat day.
		if (todayToTrigger) {
			// All four cases here use today's clock times; the cases where the second event has
			// already passed today stretch the duration to the next repeat day.
			if (firstDelayMillis > 0 && secondDelayMillis > 0) {
				// case 1, 两个都未越界
				// 如现在16点，定时17点和18点，是最普遍的情况
				durationMillis = Math.abs(openTime.getTime() - closeTime.getTime());
				if (firstDelayMillis > secondDelayMillis) {
					// 如现在16点，定时18点到20点
					doOpen = false;
					timeToNextTrigger = secondDelayMillis;
				} else {
					// 如现在16点，定时17点到18点
					doOpen = true;
					timeToNextTrigger = firstDelayMillis;
				}
			} else if (firstDelayMillis > 0 && secondDelayMillis < 0) {
				// case 2， 第一个未越界，第二个越界
				// 如现在16点，定时17点满18点 如现在16点，定时17点满12点的情况
				doOpen = true;
				timeToNextTrigger = firstDelayMillis;
				// Only today flagged gives 7 days; at 16:00 with ON 17:00 and OFF 12:00, that is
				// 604,800,000 - 18,000,000 = 586,800,000 ms.
				int daysAdvance = daysToWeek.length > 1 ? daysToWeek[1] : 7;
				durationMillis = 24 * 3600 * 1000 * daysAdvance - (openTime.getTime() - closeTime.getTime());
			} else if (firstDelayMillis < 0 && secondDelayMillis > 0) {
				// case 3， 第一个越界，第二个未越界
				// 如现在16点，定时10点满18点 如现在16点，定时16点满18点
				doOpen = false;
				timeToNextTrigger = secondDelayMillis;
				int daysAdvance1 = daysToWeek.length > 1 ? daysToWeek[1] : 7;
				durationMillis = 24 * 3600 * 1000 * daysAdvance1 - (closeTime.getTime() - openTime.getTime());
			} else if (firstDelayMillis < 0 && secondDelayMillis < 0) {
				// Both events have passed today, so the nearer one is moved ahead to the next
				// repeat day, or 7 days when only today is flagged.
				durationMillis = Math.abs(openTime.getTime() - closeTime.getTime());
				// case 4， 都越界，这个应该是次日了
				// 如现在16点，定时12点满14点 如现在7.11周六10点，定时10点满14点
				doOpen = advanceByDays(doOpen, daysToWeek.length > 1 ? daysToWeek[1] : 7, firstDelayMillis, secondDelayMillis);
			}
		} else {
			// 今天不在重复日内，按最近的重复日计算
			long durationMillis1 = Math.abs(openTime.getTime() - closeTime.getTime());
			// Written through the field because the local name above shadows nothing;
			// sendSetTimerCommand reads this field.
			this.durationMillis = durationMillis1;
			// The nearer trigger, worked out from today's times, is moved ahead to the nearest
			// repeat day, daysToWeek[0] days away.
			doOpen = advanceByDays(doOpen, daysToWeek.length > 0 ? daysToWeek[0] : 7, firstDelayMillis, secondDelayMillis);
		}

		// doOpen is still false here only when no case matched, for example when a delay is
		// exactly 0.
		return doOpen;
	}
}
