/*
 * Screen for editing one cycle timer of a device. It reads the timer's slot, count, both durations
 * in seconds, status, output type and current phase from the intent. The user then picks two
 * hour/minute values, a finite count or the unlimited mode, and which phase is current. On save
 * these are encoded into a set_round_timer frame sent through ProtocolManager. Replies come back
 * over the event bus into onProtocolMessage; a success goes through mHandler, which reports the
 * change upstream and closes the screen.
 */
package com.pd.cow_outletplugin.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.pd.widget.HourAndMinuteDialog;
import com.squareup.otto.Subscribe;

public class CycleClockActivity extends BaseActivity implements
		View.OnClickListener {
	private LinearLayout llOpen;
	private LinearLayout llClose;
	private TextView tvSwitch;
	private TextView tvOpenTime;
	private TextView tvCloseTime;
	private TextView tvCycleManual;
	private TextView tvCycleInfinite;
	private ImageView ivSwitch;

	private EditText etCycleNum;
	private int index;
	/**
	 * Durations in seconds, defaulting to 300, and rebuilt by getAllTime from the hour/minute
	 * fields before each save.
	 */
	private int closeToOpenTime;
	private int openToCloseTime;
	DeviceScanResult device;
	private String deviceMac;
	private String deviceId;
	private String deviceIp, deviceName;
	private String bssid;
	private boolean isManual;
	private int count;
	private int status;
	private int clockType;
	private String phoneMac;
	private boolean isSwitch;
	/**
	 * Set by getAllTime to one of the two durations, depending on the chosen phase.
	 */
	private int currentDelayTime;
	private int currentOprate;
	private int openH;
	private int openM;
	private int closeH;
	private int closeM;
	/**
	 * True while llClose's dialog edits openH/openM, false while llOpen's dialog edits
	 * closeH/closeM.
	 */
	private boolean isWhich;
	/**
	 * Guards against a second save while one is waiting for its answer, its timeout or a network
	 * failure.
	 */
	private boolean isSave;

	@Override
	public int getLayoutResId() {
		return R.layout.activity_cycle_clock;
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
		index = intent.getIntExtra("index", 1);
		count = intent.getIntExtra("count", 1);
		closeToOpenTime = intent.getIntExtra("closeToOpenTime", 300);
		openToCloseTime = intent.getIntExtra("openToCloseTime", 300);
		status = intent.getIntExtra("status", 1);
		clockType = intent.getIntExtra("clockType", 1);
		currentOprate = intent.getIntExtra("currentOprate", 0);
		isSave=false;
		// Seconds are split into hours and whole minutes, and leftover seconds are dropped: 300
		// gives 0 h 5 min, and 3725 gives 1 h 2 min.
		openH=closeToOpenTime/3600;
		openM=(closeToOpenTime%3600)/60;
		closeH=openToCloseTime/3600;
		closeM=(openToCloseTime%3600)/60;
		
		isManual = true;
		isSwitch = false;
		initView();
	}

	public void initView() {
		tvSwitch = (TextView) findViewById(R.id.tvSwitch);
		tvOpenTime = (TextView) findViewById(R.id.tvOpenTime);
		tvCloseTime = (TextView) findViewById(R.id.tvCloseTime);
		tvCycleManual = (TextView) findViewById(R.id.tvCycleManual);
		tvCycleInfinite = (TextView) findViewById(R.id.tvCycleInfinite);
		etCycleNum = (EditText) findViewById(R.id.etCycleNum);
		llOpen = (LinearLayout) findViewById(R.id.llOpen);
		llClose = (LinearLayout) findViewById(R.id.llClose);
		ivSwitch = (ImageView) findViewById(R.id.ivSwitch);

		tvCycleManual.setOnClickListener(this);
		tvCycleInfinite.setOnClickListener(this);
		llOpen.setOnClickListener(this);
		llClose.setOnClickListener(this);
		ivSwitch.setOnClickListener(this);
		findViewById(R.id.ivBack).setOnClickListener(this);
		findViewById(R.id.tvSave).setOnClickListener(this);

	}

	/**
	 * Runs on every resume, so the views are rebuilt from the current fields each time. Measuring
	 * with UNSPECIFIED gives the rows a height before layout, which changeSwitch uses as its slide
	 * distance.
	 */
	@SuppressLint("NewApi")
	public void initData() {
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		llOpen.measure(w, h);
		llClose.measure(w, h);
		if (clockType == 1) {
			tvSwitch.setText(getResources().getString(R.string.device_ac));
		} else if (clockType == 2) {
			tvSwitch.setText(getResources().getString(R.string.device_usb));
		} else {
			tvSwitch.setText("定时类型错误，不属于AC或者USB");
		}

		tvOpenTime.setText(Utils.getTimeOnOff(closeH, closeM));
		tvCloseTime.setText(Utils.getTimeOnOff(openH, openM));

		// A count of 255 is shown as the unlimited mode with an empty count field.
		if (count == 255) {
			isManual = false;
			etCycleNum.setText("");
			tvCycleManual.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.cycle_unselected, 0, 0, 0);
			tvCycleInfinite.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.cycle_selected, 0, 0, 0);
		} else {
			isManual = true;
			etCycleNum.setText(count + "");
			tvCycleManual.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.cycle_selected, 0, 0, 0);
			tvCycleInfinite.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.cycle_unselected, 0, 0, 0);
		}
		// The watcher is removed before it is added, so repeated resumes do not stack copies of
		// it.
		etCycleNum.removeTextChangedListener(mTextWatcher);
		etCycleNum.addTextChangedListener(mTextWatcher);

		// Any other currentOprate value leaves isSwitch unchanged.
		if (currentOprate == 0) {
			isSwitch = false;
		} else if (currentOprate == 1) {
			isSwitch = true;
		}
		changeSwitch(isSwitch);
	}

	@Override
	@SuppressLint("NewApi")
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.ivBack) {
			finish();
		} else if (id == R.id.tvCycleManual) {//设置循环次数
			if (!isManual) {
				isManual = true;
				tvCycleManual.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.cycle_selected, 0, 0, 0);
				tvCycleInfinite.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.cycle_unselected, 0, 0, 0);
			}
		} else if (id == R.id.tvCycleInfinite) {
			if (isManual) {
				isManual = false;
				tvCycleManual.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.cycle_unselected, 0, 0, 0);
				tvCycleInfinite.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.cycle_selected, 0, 0, 0);
			}
		} else if (id == R.id.tvSave) {
			// An empty field reads as 0, which manual mode rejects; unlimited mode ignores the
			// count.
			if (etCycleNum.getText().toString().isEmpty()) {
				count = 0;
			} else {
				count = Integer.parseInt(etCycleNum.getText().toString());
			}
			if (isManual) {
				if (count > 0) {
					toSetClock();
				} else {
					Utils.showToast(CycleClockActivity.this,
							getResources().getString(R.string.cycle_error_time));
				}
			} else {
				toSetClock();
			}
		} else if (id == R.id.llOpen) {
			isWhich = false;
			getTimeFromDialog(isWhich, closeH, closeM);
		} else if (id == R.id.llClose) {
			isWhich = true;
			getTimeFromDialog(isWhich, openH, openM);
		} else if (id == R.id.ivSwitch) {
			if (isSwitch) {
				isSwitch = false;
				changeSwitch(isSwitch);
			} else {
				isSwitch = true;
				changeSwitch(isSwitch);
			}
		}
	}

	public void toSetClock() {
		// The flag is set before the network check and cleared again on each path that ends
		// without sending.
		if(!isSave){
			isSave=true;
			showLoadingDialog(mContext, R.string.device_clock_saveing);
			if (!NetworkUtils.isNetworkAvailable(mContext)) {
				ToastUtils.showText(mContext,
						mResources.getString(R.string.device_comm_err));
				removeLoadingdialog();
				isSave=false;
			} else {
				// getAllTime must run first, because it turns the picked hours and minutes back
				// into the second values written below.
				getAllTime();
				CmdCycleTimerEntity cycleTimer = new CmdCycleTimerEntity();
				cycleTimer.setIndex((byte) index);
				cycleTimer.setUse((byte) status);
				if (isManual) {
					// The count is cast to a byte, keeping its low 8 bits.
					cycleTimer.setCount((byte) count);
				} else {
					// 255 marks an unlimited cycle count
					cycleTimer.setCount((byte) -1);
				}
				cycleTimer.setCurrentOprate((byte) currentOprate);
				cycleTimer.setCurrentDelayTime(currentDelayTime);
				cycleTimer.setOpenToCloseTime(openToCloseTime);
				cycleTimer.setCloseToOpenTime(closeToOpenTime);
				cycleTimer.setMark("");
				// clockType 1 or 2, the values initData labels as AC or USB.
				cycleTimer.setOnoff((short) clockType);
				ProtocolEntity entity = new ProtocolEntity();
				entity.setSn((byte) 1);
				entity.setVersion((byte) 5);
				entity.setType(ProtocolEntity.TYPE_APP);
				entity.setCmd(Cmd.set_round_timer);
				entity.setFlag((byte) 0x21);
				entity.setSrcMac(phoneMac);
				entity.setDestMac(deviceMac);
				entity.setBody(cycleTimer.getBytes());
				entity.setCheckCode(ProtocolEntity.CHECKCODE);
				// The checksum is taken over the bytes built so far, so the header and body fields
				// are set before it.
				entity.setChecksum(ProtocolEntity.countCheckSum(entity
						.getBytes()));
				entity.setDeviceIp(deviceIp);
				doHandle(entity);
			}
		}		
	}

	/**
	 * For example, open 1 h 30 and close 0 h 5 give closeToOpenTime 5400 and openToCloseTime 300.
	 * With isSwitch true, currentOprate is 1 and the delay is 5400; otherwise they are 0 and 300.
	 */
	private void getAllTime() {
		if (isSwitch) {
			currentOprate = 1;
			closeToOpenTime=openH*60*60+openM*60;
			openToCloseTime=closeH*60*60+closeM*60;
			currentDelayTime=closeToOpenTime;
		} else {
			currentOprate = 0;
			closeToOpenTime=openH*60*60+openM*60;
			openToCloseTime=closeH*60*60+closeM*60;
			currentDelayTime = openToCloseTime;
		}
	}

	/**
	 * device comes from the intent extra and supplies the TCP address. The third argument is
	 * StringUtils.isUdp evaluated for the stored bssid.
	 */
	public void doHandle(ProtocolEntity entity) {
		TcpKeyObject keyObject = new TcpKeyObject();
		keyObject.productId = 11;
		keyObject.serverIp = device.getFirmware_tcp_ip();
		keyObject.port = device.getFirmware_tcp_port();
		ProtocolManager.getInstance().autoMessage(entity, keyObject,
				StringUtils.isUdp(mContext, bssid));
	}

	/**
	 * The right button reads the isWhich field rather than openOrClose; onClick sets isWhich just
	 * before calling, so the two match.
	 */
	public void getTimeFromDialog(final boolean openOrClose, int h, int m) {
		final HourAndMinuteDialog hmDialog = new HourAndMinuteDialog(this,
				isWhich, h, m);
		hmDialog.setLeftButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hmDialog.dismiss();
			}
		});
		hmDialog.setRightButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int hour = hmDialog.getHour();
				int minute = hmDialog.getMinute();
				// The true branch fills tvCloseTime from openH/openM, and the false branch fills
				// tvOpenTime from closeH/closeM, the same pairing initData uses.
				if (isWhich) {					
					openH = hour;
					openM = minute;
					tvCloseTime
							.setText(Utils.getTimeOnOff(hour, minute));
				} else if (!isWhich) {					
					closeH = hour;
					closeM = minute;
					tvOpenTime
							.setText(Utils.getTimeOnOff(hour, minute));
				}
				hmDialog.dismiss();
			}
		});
		hmDialog.show();
	}

	@Override
	protected void onDestroy() {
		if (isShowDialog()) {
			removeLoadingdialog();
		}
		super.onDestroy();
	}

	/**
	 * Posting through operateUpdateUI applies the dialog, flag and toast changes on the base
	 * handler's thread and releases the save guard.
	 */
	public void updateTimeOut() {
		operateUpdateUI(new Runnable() {
			@Override
			public void run() {
				removeLoadingdialog();
				isSave=false;
				ToastUtils.showText(mContext,
						mResources.getString(R.string.device_comm_err));
			}
		});
	}

	/**
	 * This method is reached only while the screen is resumed, because BaseActivity registers on
	 * the bus in onResume and unregisters in onPause.
	 */
	@Subscribe
	public void onProtocolMessage(final ProtocolEntity pe) {
		// a timeout of a frame addressed to this device
		if (pe.isOutTime()
				&& StringUtils
						.formatMac(pe.getDestMac())
						.equalsIgnoreCase(
								deviceMac)) {
			updateTimeOut();
			return;
		}
		// MACs from frames are normalised by formatMac before comparing without case.
		if (deviceMac.equalsIgnoreCase(StringUtils.formatMac(pe.getSrcMac()))) {
			// Only this device's answer clears the saving state.
			removeLoadingdialog();
			isSave=false;
			if (pe.getFlagIsError()) {
				// A 4-byte error body is read as an int from offset 0 and turned into text by
				// ErrorCodeInfo; any other error body gives the unknown-error toast.
				if (pe.getBody().length == 4) {
					operateUpdateUI(new Runnable() {
						@Override
						public void run() {
							ToastUtils.showText(
									mContext,
									mResources
											.getString(R.string.device_operate_failed)
											+ ErrorCodeInfo.getError(
													CycleClockActivity.this,
													DataHelper.bytesToInt(
															pe.getBody(), 0)));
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
			// Only a set_round_timer reply counts as success; other commands from the device just
			// clear the saving state.
			if (pe.getCmd() == Cmd.set_round_timer.num()) {
				mHandler.obtainMessage(111).sendToTarget();
			}

		}
	}

	/**
	 * Message 111 is the only one handled: it confirms the save, uploads a record of type 2 whose
	 * text is the two success strings around the device nickname, and closes the screen.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 111: {
				removeLoadingdialog();
				isSave=false;
				ToastUtils.showText(mContext, R.string.action_succ);
				String content = getResources().getString(
						R.string.device_set_succ1)
						+ " "
						+ deviceName
						+ " "
						+ getResources().getString(R.string.device_set_succ2);
				AppEngine
						.getInstance()
						.getProtocolSendUtil()
						.uploadDeviceHandle(deviceId, 2, content,
								Utils.getNowTime());
				finish();
			}
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// initData runs after super.onResume, so the bus registration and the refreshed views are
		// both in place once the screen is shown.
		initData();
	}

	/**
	 * Keeps the typed count between 1 and 254; 255 is the value initData shows as unlimited.
	 */
	TextWatcher mTextWatcher = new TextWatcher() {
		private int editStart;
		private int editEnd;
		private CharSequence temp;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			temp = s;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The selection is read before any edit so the cursor can be restored afterwards.
			editStart = etCycleNum.getSelectionStart();
			editEnd = etCycleNum.getSelectionEnd();
			// An empty previous text skips the check, so clearing the field is allowed.
			if (temp.toString().isEmpty()) {
				return;
			}
			if (Integer.parseInt(temp.toString()) > 254
					|| Integer.parseInt(temp.toString()) < 1) {
				// The character just before the cursor is deleted, the text is put back, and the
				// cursor is returned to its old offset.
				s.delete(editStart - 1, editEnd);
				int tempSelection = editStart;
				etCycleNum.setText(s);
				etCycleNum.setSelection(tempSelection);
				Utils.showToast(
						CycleClockActivity.this,
						getResources().getString(R.string.cycle_error_time));
			}
		}
	};

	/**
	 * True highlights tvCloseTime, slides llClose up and llOpen down by their measured heights
	 * plus 1 px over 500 ms, and so swaps the two rows. False highlights tvOpenTime and moves both
	 * rows back to offset 0. The measurements come from initData, which runs before the first
	 * call.
	 */
	@SuppressLint("NewApi")
	private void changeSwitch(boolean isSwitch) {
		if (isSwitch) {
			tvCloseTime.setTextColor(getResources().getColor(
					R.color.cycle_text_down));
			tvCloseTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
					R.drawable.cycle_line_down);
			tvOpenTime.setTextColor(getResources().getColor(
					R.color.cycle_text_normal));
			tvOpenTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
					R.drawable.cycle_line_normal);
			ObjectAnimator.ofFloat(llClose, "TranslationY",
					-llClose.getMeasuredHeight() - 1).setDuration(500).start();
			ObjectAnimator.ofFloat(llOpen, "TranslationY",
					llOpen.getMeasuredHeight() + 1).setDuration(500).start();
		} else {
			tvOpenTime.setTextColor(getResources().getColor(
					R.color.cycle_text_down));
			tvOpenTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
					R.drawable.cycle_line_down);
			tvCloseTime.setTextColor(getResources().getColor(
					R.color.cycle_text_normal));
			tvCloseTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
					R.drawable.cycle_line_normal);
			ObjectAnimator.ofFloat(llOpen, "TranslationY", 0).setDuration(500)
					.start();
			ObjectAnimator.ofFloat(llClose, "TranslationY", 0).setDuration(500)
					.start();
		}
	}

}
