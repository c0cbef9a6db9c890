/*
 * Shows a dialog where the user picks an hour and a minute on two wheels for an opening or closing
 * countdown. The constructor stores the mode and start time, builds the views, fills the wheels
 * and writes the first summary. Each wheel change refreshes the summary text and enables OK only
 * when the time is not 0:00. Both buttons dismiss the dialog by default, and callers can swap in
 * their own listeners and read the chosen values back.
 */
package com.pd.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.pd.R;
import com.pd.cow_outletplugin.common.Utils;
import com.pd.cow_outletplugin.view.wheel.OnWheelChangedListener;
import com.pd.cow_outletplugin.view.wheel.WheelView;
import com.pd.util.MyNumericAdapter;

/**
 * 自定义dialog
 * 
 */
public class HourAndMinuteDialog extends Dialog implements View.OnClickListener {
	private ViewGroup vgContent;
	private Button btnOk, btnCancle;
	private WheelView hourWheel, minuWheel;
	private TextView tvTime;
	private final Context mContext;
	private MyNumericAdapter hourAdapter, minuAdapter;
	private boolean isWhich;// true 开启 fasle 关闭
	private int hh, mm;

	/**
	 * Uses R.style.AppDialogStyle as the theme.
	 */
	public HourAndMinuteDialog(Context context, boolean openOrClose, int hour, int minute) {
		this(context, R.style.AppDialogStyle, openOrClose, hour, minute);

	}

	public HourAndMinuteDialog(Context context, int theme, boolean openOrClose, int hour, int minute) {
		super(context, theme);

		this.mContext = context;
		this.isWhich = openOrClose;
		this.hh = hour;
		this.mm = minute;

		// Order matters: the wheels must exist before they are filled, and updateTime reads them
		// and writes tvTime and btnOk, so it runs last to set the first summary and OK state.
		initView();
		initTimePickerData();
		updateTime();
	}

	@Override
	protected void onStart() {
		super.onStart();

		WindowManager manager = getWindow().getWindowManager();
		Display dis = manager.getDefaultDisplay();
		int width = dis.getWidth();
		int height = dis.getHeight();
		// Takes 90% of the shorter screen side, so the width stays the same in either orientation;
		// for example, 1080x1920 gives 972 px, while height wraps the content.
		getWindow().setLayout((int) (Math.min(width, height) * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private void initView() {
		LayoutInflater factory = getLayoutInflater();
		vgContent = (ViewGroup) factory.inflate(R.layout.dialog_hour_and_minute, null);
		setContentView(vgContent);

		btnCancle = (Button) vgContent.findViewById(R.id.btnCancle);
		btnCancle.setOnClickListener(this);
		btnOk = (Button) vgContent.findViewById(R.id.btnOk);
		btnOk.setOnClickListener(this);

		// Dialog.findViewById works here because setContentView has already run.
		hourWheel = (WheelView) findViewById(R.id.wvHour);
		minuWheel = (WheelView) findViewById(R.id.wvMinu);

		tvTime = (TextView) findViewById(R.id.tvTime);
	}

	private void updateTime() {
		int h = hourWheel.getCurrentItem();
		int m = minuWheel.getCurrentItem();

		// A 0:00 countdown is rejected: an error text is shown and OK is disabled until a wheel
		// moves.
		if ((h == 0) && (m == 0)) {
			tvTime.setText(getContext().getResources().getString(R.string.error_clock));
			btnOk.setEnabled(false);
		} else {
			// getCountDownOnOff takes 0 for the "on" texts: an opening countdown ends by
			// switching on, a closing one by switching off.
			if (isWhich) {
				tvTime.setText(Utils.getCountDownOnOff(h, m, 0));
			} else {
				tvTime.setText(Utils.getCountDownOnOff(h, m, 1));
			}

			btnOk.setEnabled(true);
		}

	}

	// 初始化时间选择器数据
	private void initTimePickerData() {
		int hour = hh;
		int minute = mm;		
		// Both ranges start at 0, so a wheel index equals its value, and getHour and getMinute can
		// return getCurrentItem directly. Minutes use two digits, so 5 shows as "05".
		hourAdapter = new MyNumericAdapter(mContext, 0, 23, hour);		
		minuAdapter = new MyNumericAdapter(mContext, 0, 59, "%02d", minute);
		hourWheel.setViewAdapter(hourAdapter);
		hourWheel.setCyclic(true);
		hourWheel.setCurrentItem(hour);
		hourWheel.setDrawShadows(false);
		minuWheel.setViewAdapter(minuAdapter);
		minuWheel.setCyclic(true);
		minuWheel.setCurrentItem(minute);
		minuWheel.setDrawShadows(false);

		// One listener serves both wheels: it passes the new index to the adapter, redraws that
		// wheel, then refreshes the summary.
		OnWheelChangedListener listener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {

				if (wheel.getViewAdapter() instanceof MyNumericAdapter) {
					((MyNumericAdapter) wheel.getViewAdapter())
							.setCurrentItem(newValue);
					wheel.invalidateWheel(true);
					updateTime();
				}

			}
		};

		hourWheel.addChangingListener(listener);
		minuWheel.addChangingListener(listener);
	}

	/**
	 * Replaces the default dismissing listener, so the given one must dismiss the dialog itself if
	 * needed. A null listener keeps the default.
	 */
	public void setRightButton(View.OnClickListener listener) {
		if (listener != null) {
			btnOk.setOnClickListener(listener);
		}
	}

	public void setLeftButton(View.OnClickListener listener) {
		if (listener != null) {
			btnCancle.setOnClickListener(listener);
		}
	}

	public int getHour() {
		return hourWheel.getCurrentItem();
	}

	public void setHour(int hh) {
		hourWheel.setCurrentItem(hh);
	}

	public int getMinute() {
		return minuWheel.getCurrentItem();
	}

	public void setMinute(int mm) {
		minuWheel.setCurrentItem(mm);
	}

	/**
	 * Default action for both buttons until they are replaced.
	 */
	@Override
	public void onClick(View v) {
		this.dismiss();
	}

}
