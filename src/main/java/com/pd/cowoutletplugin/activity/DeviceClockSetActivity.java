/*
 * Lets the user edit one on/off timer of an outlet device and sends it over the device protocol.
 * The opening and closing times live in the Date fields open and close. The TimePicker listener
 * changes them live, and editingType chooses which one it changes. The weekday checkboxes feed the
 * shared week array. On save, computeDayDelay (no day checked) or computeTimer (some day checked)
 * fills the shared fields cha and lastTime and decides whether the first action turns power on,
 * and sendClockSetting packs them into a timer command. The reply arrives through the Otto
 * subscriber onProtocolMessage, which on success posts message 111 to the handler that logs a
 * message and closes the screen.
 */
package com.pd.cowoutletplugin.activity;

import android.annotation.SuppressLint;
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

import com.pd.cowoutletplugin.entity.Cmd;
import com.pd.cowoutletplugin.entity.DeviceScanResult;
import com.pd.cowoutletplugin.network.ProtocolManager;
import com.pd.cowoutletplugin.network.TcpKeyObject;
import com.pd.cowoutletplugin.protocol.CmdSetTimer;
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
import com.squareup.otto.Subscribe;

import java.util.Calendar;
import java.util.Date;

public class DeviceClockSetActivity extends BaseActivity implements
		View.OnClickListener {

	private RelativeLayout rl_open, rl_close;
	private TextView tv_open, tv_close, tvDaojishi;
	private LinearLayout llChooseTime;
	private TimePicker timepicker;
	private ImageView ivClock;
	private int weekRequestCode = 1001;
	DeviceScanResult deviceScanResult;
	private String deviceMac, deviceIp, bssid, srcMac;
	String deviceId, deviceNickname;
	Date open, close;
	/**
	 * Set while a send is in flight so repeated taps on save send only once; cleared on a reply,
	 * on a timeout, or when no network is available.
	 */
	boolean saving;
	private int clockIndex;
	/**
	 * Milliseconds from now until the first timer action, and milliseconds from that action to the
	 * opposite one; written by computeDayDelay, computeTimer and nearestDelay and read by
	 * sendClockSetting.
	 */
	long cha = 0, lastTime = 0;
	/**
	 * Checked repeat days in stored order, where index 0 matches the Monday value of the today
	 * index and box cbRepeatSun sits at index 6; only between initWeekChecks and the next
	 * readWeekFromBoxes does it hold checkbox order.
	 */
	private boolean[] week = new boolean[7];
	private int clockType = 0;// 0：插座 1：USB口

	int editingType;// 1开，2关

	/**
	 * Shows in tvDaojishi how long until the given time next fires, honoring the checked days;
	 * with no day checked, a time already past today moves to tomorrow.
	 */
	private void countdown(int type, long time) {

		// Reads the boxes first so the countdown reflects a box that was just toggled.
		readWeekFromBoxes();

		boolean here = true;
		for (boolean b : week) {
			if (b) {
				here = false;
				break;
			}
		}

		long delay = time - System.currentTimeMillis();

		if (!here) {
			// Calendar.SUNDAY is 1 and MONDAY is 2, so subtracting 2 gives Monday 0; Sunday lands
			// on -1 and is mapped to 6.
			int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 2;
			if (today == -1)
				today = 6;

			boolean include = false;
			int weekCount = 0;
			for (int i = 0; i < 7; i++) {
				if (week[i])
					weekCount++;
			}

			// Each checked day becomes its distance in days from today, 0 to 6.
			int[] diff = new int[weekCount];
			int n = 0;
			for (int i = 0; i < 7; i++) {
				if (week[i]) {
					if (i == today)
						include = true;
					int offset = i - today;
					if (offset < 0)
						offset += 7;
					diff[n] = offset;
					n++;
				}
			}
			// Sorts the offsets ascending so diff[0] is the nearest checked day and, when today is
			// checked, diff[1] is the next checked day after today.
			for (int i = 0; i < diff.length; i++) {
				for (int j = i; j < diff.length; j++) {
					if (diff[i] > diff[j]) {
						int temp = diff[i];
						diff[i] = diff[j];
						diff[j] = temp;
					}
				}
			}

			// E.g. today Wednesday (index 2) with Monday and Friday checked gives offsets 5 and 2,
			// sorted to [2, 5]; today is not included, so two days are added. If today is checked
			// and the time has passed, diff[1] days are added, or 7 when today is the only checked
			// day.
			if (!include) {
				delay += DateUtils.DAY_IN_MILLIS * diff[0];
			} else {

				if (delay < 0) {
					delay += DateUtils.DAY_IN_MILLIS
							* (diff.length == 1 ? 7 : diff[1]);
				}
			}
		} else {
			if (delay < 0) {
				delay += DateUtils.DAY_IN_MILLIS;
			}
		}

		String countdownText = Utils.formatCountdown(delay);
		tvDaojishi.setVisibility(View.VISIBLE);
		if (type == 1) {
			tvDaojishi.setText(countdownText + getResources().getString(R.string.open1));
		} else if (type == 2) {
			tvDaojishi.setText(countdownText
					+ getResources().getString(R.string.close1));
		}
	}

	/**
	 * Writes the picker's hour and minute into open or close as the picker moves, so the OK button
	 * has nothing left to apply; the date, seconds and milliseconds of that Date stay unchanged.
	 */
	TimePicker.OnTimeChangedListener listener = new TimePicker.OnTimeChangedListener() {

		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

			Integer hour = view.getCurrentHour();
			Integer min = view.getCurrentMinute();

			if (editingType == 1) {
				open.setHours(hour);
				open.setMinutes(min);
				countdown(1, open.getTime());
			} else if (editingType == 2) {
				close.setHours(hour);
				close.setMinutes(min);
				countdown(2, close.getTime());
			}
			refreshTimeTexts();
			readWeekFromBoxes();
		}
	};
	
	final void refreshTimeTexts() {
		tv_open.setText(StringUtils.formatDate(open, "HH:mm"));
		tv_close.setText(StringUtils.formatDate(close, "HH:mm"));
		ivClock.setImageResource(clockType == 1 ? R.drawable.clock_usb
				: R.drawable.clock_chazuo);
	}

	@Override
	public int getLayoutId() {
		return R.layout.activity_device_clock_set;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void initAfterLayout() {
		Intent intent = getIntent();
		deviceScanResult = (DeviceScanResult) intent
				.getSerializableExtra("device");
		deviceMac = intent.getStringExtra("deviceMac");
		deviceId = intent.getStringExtra("deviceId");
		deviceNickname = intent.getStringExtra("deviceNickname");
		deviceIp = intent.getStringExtra("deviceIp");
		bssid = intent.getStringExtra("bssid");
		srcMac = AppEngine.getInstance().getMac();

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
		ivClock.setOnClickListener(this);

		timepicker.setIs24HourView(true);

		clockIndex = intent.getIntExtra("clockIndex", -1);
		if (clockIndex != -1) {
			open = new Date();
			close = new Date();
			clockType = intent.getIntExtra("clockType", 0);
			Date date = (Date) intent.getSerializableExtra("openTime");
			open.setHours(date.getHours());
			open.setMinutes(date.getMinutes());
			date = (Date) intent.getSerializableExtra("closeTime");
			close.setHours(date.getHours());
			close.setMinutes(date.getMinutes());
			week = intent.getBooleanArrayExtra("weekArray");
		} else {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.MINUTE, 5);
			open = c.getTime();
			c.add(Calendar.MINUTE, 5);
			close = c.getTime();
		}

		// Attached only after open and close exist, because the listener writes into them.
		timepicker.setOnTimeChangedListener(listener);

		// Must run after week is filled, since it rotates week into checkbox order.
		initWeekChecks();
		refreshTimeTexts();
	}
	/**
	 * Rotates week from stored order into checkbox order (stored index 6 becomes box 0, stored
	 * index i becomes box i+1) and checks the boxes to match. It relies on the seven checkbox ids
	 * being consecutive integers starting at cbRepeatSun. Toggling a box refreshes the countdown
	 * for the time being edited; while editingType is 0, nothing is shown.
	 */
	private void initWeekChecks() {
		boolean[] tempWeek = new boolean[7];
		tempWeek[0] = week[6];
		for (int i = 1, j = 0; i < 7; i++, j++) {
			tempWeek[i] = week[j];
		}
		week = tempWeek;
		for (int i = 0; i < 7; i++) {
			CheckBox cb = (CheckBox) findViewById(R.id.cbRepeatSun + i);
			if (week[i]) {
				cb.setChecked(true);
			} else {
				cb.setChecked(false);
			}
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (editingType == 1) {
						countdown(editingType, open.getTime());
					} else if (editingType == 2) {
						countdown(editingType, close.getTime());
					}
				}
			});
		}

	}

	/**
	 * For a clock with no day checked, finds which of open and close fires first and fills cha and
	 * lastTime; a time already past today is counted from tomorrow. The first returned element is
	 * always false, and the second is true when the first action is opening.
	 */
	public boolean[] computeDayDelay() {
		boolean isOpen = false;
		long now = System.currentTimeMillis();
		long openTime = open.getTime() - now;// 开启时间距离当前时间的相差时间(可能是有正负的)
		long closeTime = close.getTime() - now;// 关闭时间距离当前时间的相差时间，(可能是有正负的

		// A delta of exactly zero matches no branch, which leaves cha and lastTime at their
		// earlier values and isOpen false.
		if (openTime > 0 && closeTime > 0) {// 都是正数的情况
			if (openTime > closeTime) {
				// 开启时间大于关闭时间的话。第一个闹钟执行关闭方法
				cha = closeTime;// 表示执行第一个闹钟的时间

				isOpen = false;
				// 那总的循环时间为 开始时间与结束时间的差值
				lastTime = open.getTime() - close.getTime();
			} else {
				cha = openTime;
				isOpen = true;
				lastTime = close.getTime() - open.getTime();
			}
		} else if (openTime > 0 && closeTime < 0) {
			cha = openTime;
			isOpen = true;
			// Open later today, close tomorrow: e.g. open 15:00 and close 08:00 give 24 h - 7 h =
			// 17 h between them.
			lastTime = DateUtils.DAY_IN_MILLIS
					- (open.getTime() - close.getTime());
		} else if (openTime < 0 && closeTime > 0) {
			cha = closeTime;
			isOpen = false;
			lastTime = DateUtils.DAY_IN_MILLIS
					- (close.getTime() - open.getTime());
		} else if (openTime < 0 && closeTime < 0) {
			// Both times have passed, so the one that is further past fires first tomorrow. E.g.
			// at 10:00 with open 09:00 and close 08:00, openTime is -1 h and closeTime is -2 h.
			// That gives cha = 24 h - 2 h = 22 h, closing first, and lastTime = 1 h.
			cha = DateUtils.DAY_IN_MILLIS + Math.min(openTime, closeTime);
			isOpen = openTime < closeTime;
			lastTime = Math.abs(open.getTime() - close.getTime());
		}
		return new boolean[] { false, isOpen };
	}
	/**
	 * 计算第一个闹钟的倒计时时间以及两次间隔时间
	 * 
	 * @param week
	 *            一周的哪几天需要设置闹钟
	 */

	public boolean computeTimer(boolean[] week) {
		// Today's index and the sorted day offsets are worked out the same way as in countdown.
		// cha ends as the milliseconds until the first action on a checked day, and lastTime as
		// the gap to the opposite action.
		boolean isOpen = false;
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 2;
		if (today == -1) {
			today = 6;
		}
		long now = System.currentTimeMillis();
		int weekCount = 0;
		boolean selfIncluded = false;
		for (int i = 0; i < 7; i++) {
			if (week[i])
				weekCount++;
		}
		int[] diff = new int[weekCount];
		int n = 0;
		for (int i = 0; i < 7; i++) {
			if (week[i]) {
				if (i == today) {
					selfIncluded = true;
				}
				int offset = i - today;
				if (offset < 0)
					offset += 7;
				diff[n] = offset;
				n++;
			}
		}
		for (int i = 0; i < diff.length; i++) {
			for (int j = i; j < diff.length; j++) {
				if (diff[i] > diff[j]) {
					int temp = diff[i];
					diff[i] = diff[j];
					diff[j] = temp;
				}
			}
		}

		long open_cha = open.getTime() - now;// 开启时间与当前时间的差值
		long close_cha = close.getTime() - now;// 关闭时间与当前时间的差值
		// Today is checked: actions still ahead today fire today, and an action that has already
		// passed next runs diff[1] days later, or 7 days later when today is the only checked day.
		if (selfIncluded) {// 周期中包括当天
			if (open_cha > 0 && close_cha > 0) {// 开关的倒计时时间都大于0
				// 总循环时间一定为 开关之间的时间间隔
				lastTime = Math.abs(open.getTime() - close.getTime());
				if (open_cha > close_cha) {
					// 开的时间> 关的时间 那最近一个闹钟执行的是关的操作
					cha = close_cha;
					isOpen = false;
				} else {
					cha = open_cha;
					isOpen = true;
				}
			} else if (open_cha > 0 && close_cha < 0) {
				cha = open_cha;
				isOpen = true;
				// E.g. diff[1] = 2, open 15:00 and close 08:00 give 48 h - 7 h = 41 h from opening
				// to the next closing.
				lastTime = ((diff.length > 1 ? diff[1] : 7) * DateUtils.DAY_IN_MILLIS)
						- (open.getTime() - close.getTime());
			} else if (open_cha < 0 && close_cha > 0) {
				cha = close_cha;
				isOpen = false;
				lastTime = ((diff.length > 1 ? diff[1] : 7) * DateUtils.DAY_IN_MILLIS)
						- (close.getTime() - open.getTime());
			} else if (open_cha < 0 && close_cha < 0) {
				lastTime = Math.abs(open.getTime() - close.getTime());
				isOpen = nearestWithDayOffset(isOpen, diff.length > 1 ? diff[1] : 7, open_cha, close_cha);
			}
		} else {
			// Today is not checked: both actions fall on the first checked day, diff[0] days away,
			// and nearestDelay picks the one earlier in that day. E.g. with diff[0] = 2 at 10:00,
			// open 09:00 and close 11:00 give open_cha = -1 h, so opening wins and cha = -1 h + 48
			// h = 47 h.
			lastTime = Math.abs(open.getTime() - close.getTime());
			isOpen = nearestWithDayOffset(isOpen, diff.length > 0 ? diff[0] : 7, open_cha, close_cha);
		}
		return isOpen;
	}
	/**
	 * 按 nearestDelay 选出时间差写入 cha 后，再把 day 天的偏移量加到 cha 中
	 */
	private boolean nearestWithDayOffset(boolean flag, int day, long t1, long t2) {
		// nearestDelay may leave cha negative; adding whole days moves it onto the target day.
		boolean isOpen = nearestDelay(flag, t1, t2);
		cha += day * DateUtils.DAY_IN_MILLIS;
		return isOpen;
	}

	/**
	 * Picks the action that comes earlier in the day; t1 is open's delta and t2 is close's. With
	 * mixed signs the negative one is earlier in the day, and with both negative the larger
	 * magnitude is earlier. Returns true for open. If either delta is exactly zero, cha is left
	 * untouched and flag is returned.
	 */
	private boolean nearestDelay(boolean flag, long t1, long t2) {
		if (t1 > 0 && t2 > 0) {
			if (t1 > t2) {
				cha = t2;
				return false;
			} else {
				cha = t1;
				return true;
			}
		} else if (t1 > 0 && t2 < 0) {
			cha = t2;
			return false;
		} else if (t1 < 0 && t2 > 0) {
			cha = t1;
			return true;
		} else if (t1 < 0 && t2 < 0) {
			if (Math.abs(t1) > Math.abs(t2)) {
				cha = t1;
				return true;
			} else {
				cha = t2;
				return false;
			}
		}
		return flag;
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 111:
				dismissLoadingDialog();
				saving = false;
				Utils.showToast(DeviceClockSetActivity.this,
						getResources().getString(R.string.action_succ));
				String text = getResources().getString(R.string.device_set_succ1)
						+ " "
						+ deviceNickname
						+ " "
						+ getResources().getString(
										R.string.device_set_succ2);
				AppEngine
						.getInstance()
						.getMessageManager()
						.addMessage(deviceId, 2,
								text, Utils.getNow());
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Takes the result's week array as it is, with no rotation.
		if (resultCode == RESULT_OK) {
			week = data.getExtras().getBooleanArray("week");
		}
	}

	/**
	 * Works out the first action and its delay, packs them into a timer command and sends it.
	 */
	private void sendClockSetting() {
		if (!saving) {
			saving = true;
			showLoadingDialog(context, R.string.device_clock_saveing);
			if (NetworkUtils.isNetworkAvailable(context)) {

				boolean firstOpen = false;

				// 先计算闹钟是不是一周
				boolean countWeek = false;
				for (boolean b : week) {
					if (b) {
						countWeek = true;
					}
				}

				if (!countWeek) {// 单日定时

					boolean[] jjj = computeDayDelay();

					if (jjj[0])// 第一个标志为真时不发送
						return;

					firstOpen = jjj[1];// 第一个定时器倒计时要执行的操作，true开，fALSE关
				} else {
					firstOpen = computeTimer(week);// 第一个闹钟倒计时要执行的动作
				}
				CmdSetTimer setTimer = new CmdSetTimer();
				// cha is in milliseconds, and the command carries seconds.
				setTimer.setCarry(cha / 1000);
				// A new clock has clockIndex -1, which is sent as byte -1.
				setTimer.setNumber((byte) clockIndex);
				// lastTime stays in milliseconds; seven days is 604,800,000 ms, within int range.
				setTimer.setLastTime((int) lastTime);
				setTimer.setDisable((byte) 3);// 00000000 00000000
												// 00000000 00000011
				setTimer.setMark("");
				if (firstOpen) {
					setTimer.setOnoffState(clockType, OnOffState.ON);
				} else {
					setTimer.setOnoffState(clockType, OnOffState.OFF);
				}
				// week must be in stored order here; the save path calls readWeekFromBoxes just
				// before.
				setTimer.setWeek(ProtocolBodyUtils.toWeekByte(week));

				ProtocolEntity request = new ProtocolEntity();
				request.setSn((byte) 1);
				request.setVersion((byte) 0x5);
				request.setType((byte) -1);
				request.setCmd(Cmd.timer);
				request.setFlag((byte) 1);
				request.setSrcMac(srcMac);
				request.setDestMac(deviceMac);
				request.setBody(setTimer.toBytes());
				request.setCheckCode("D5AC");
				// The checksum is taken over the request bytes as built so far, so every field
				// that is part of those bytes has to be set before this line.
				request.setChecksum(ProtocolEntity.countCheckSum(request
						.getBytes()));
				request.setDeviceIp(deviceIp);

				sendProtocolEntity(request);
			} else {
				ToastUtils.showToast(context,
						resources.getString(R.string.device_comm_err));
				dismissLoadingDialog();
				saving = false;
			}
		}
	}

	/**
	 * Reads the seven boxes in id order, then rotates them so box 0 goes to index 6 and box i goes
	 * to index i-1, giving the stored order that countdown and computeTimer index by today. A new
	 * array replaces week.
	 */
	final void readWeekFromBoxes() {
		for (int i = 0; i < 7; i++) {
			CheckBox cb = (CheckBox) findViewById(R.id.cbRepeatSun + i);
			if (cb.isChecked())
				week[i] = true;
			else
				week[i] = false;
		}
		boolean[] tempWeek = new boolean[7];
		for (int i = 1, j = 0; i < 7; i++, j++) {
			tempWeek[j] = week[i];
		}
		tempWeek[6] = week[0];
		week = tempWeek;
	}

	/**
	 * Sends through the TCP endpoint from the scan result in extra "device", which must be
	 * present; the last argument is StringUtils.isCurrentMac for bssid.
	 */
	public void sendProtocolEntity(ProtocolEntity request) {
		TcpKeyObject tko = new TcpKeyObject();
		tko.productId = 11;
		tko.serverIp = deviceScanResult.getFirmware_tcp_ip();
		tko.port = deviceScanResult.getFirmware_tcp_port();

		ProtocolManager.getInstance().autoMessage(request, tko,
				StringUtils.isCurrentMac(context, bssid));
	}

	/**
	 * Also used by onProtocolMessage for replies that do not qualify; resets the save state and
	 * shows a communication error.
	 */
	public void onSendTimeout() {
		postDelayed(new Runnable() {
			public void run() {
				dismissLoadingDialog();
				saving = false;
				ToastUtils.showToast(context,
						resources.getString(R.string.device_comm_err));
			}
		});
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.rl_open:
			editingType = 1;
			// The listener is detached while the picker is loaded from open, so setting the picker
			// fires no write-back or countdown.
			this.timepicker.setOnTimeChangedListener(null);
			this.timepicker.setCurrentHour(open.getHours());
			this.timepicker.setCurrentMinute(open.getMinutes());
			this.timepicker.setOnTimeChangedListener(listener);
			countdown(editingType, open.getTime());
			llChooseTime.setVisibility(View.VISIBLE);
			break;
		case R.id.rl_close:
			editingType = 2;
			this.timepicker.setOnTimeChangedListener(null);
			this.timepicker.setCurrentHour(close.getHours());
			this.timepicker.setCurrentMinute(close.getMinutes());
			this.timepicker.setOnTimeChangedListener(listener);
			countdown(editingType, close.getTime());
			llChooseTime.setVisibility(View.VISIBLE);
			break;
		// Cancel and OK only hide the picker; the listener has already written each change into
		// open or close, so cancel does not undo it.
		case R.id.btn_cancle:
			llChooseTime.setVisibility(View.GONE);
			tvDaojishi.setVisibility(View.GONE);
			break;
		case R.id.btn_ok:
			llChooseTime.setVisibility(View.GONE);
			tvDaojishi.setVisibility(View.GONE);
			break;
		case R.id.tv_save:
			// Date.equals compares full millisecond values, not just hour and minute.
			if (!open.equals(close)) {
				readWeekFromBoxes();
				sendClockSetting();
			} else {
				Toast.makeText(this, R.string.should_set_not_same,
						Toast.LENGTH_LONG).show();
			}
			llChooseTime.setVisibility(View.GONE);
			break;
		case R.id.tv_cancel:
			finish();
			break;
		case R.id.ivClock:
			if (clockType == 0) {
				clockType = 1;
			} else {
				clockType = 0;
			}
			ivClock.setImageResource(clockType == 1 ? R.drawable.clock_usb
					: R.drawable.clock_chazuo);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		if (isLoadingDialogShowing()) {
			dismissLoadingDialog();
		}
		super.onDestroy();
	}

	@Subscribe
	public void onProtocolMessage(final ProtocolEntity response) {
		dismissLoadingDialog();
		saving = false;

		if (response.getBody().length != 0
				&& !StringUtils.formatMacAddress(response.getDestMac())
						.equalsIgnoreCase(deviceMac)) {
			if (deviceMac.equalsIgnoreCase(StringUtils
					.formatMacAddress(response.getSrcMac()))) {
				if (response.getFlagIsError()) {
					// A 4-byte error body holds an error code read from offset 0, shown with its
					// message; any other error body gets a generic message.
					if (response.getBody().length == 4) {
						postDelayed(new Runnable() {
							public void run() {
								ToastUtils.showToast(context,
										resources.getString(R.string.device_operate_failed) +
										ErrorCodeInfo
												.getErrorMessage(
														DeviceClockSetActivity.this,
														DataHelper.getErrorCode(
																response.getBody(),
																0)));
							}
						});
						return;
					}
					postDelayed(new Runnable() {
						public void run() {
							ToastUtils
									.showToast(
											context,
											resources
													.getString(R.string.http_error_unknow));
						}
					});
					return;
				}

				// Only a timer reply counts as success; any other command from the device just
				// clears the dialog.
				if (response.getCmd() == Cmd.timer.num()) {
					handler.obtainMessage(111).sendToTarget();
				}
			}
		} else {
			onSendTimeout();
		}
	}
}
