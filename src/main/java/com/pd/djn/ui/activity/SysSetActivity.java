/*
 * Settings screen showing the stored language label and three on/off icons read from the stored
 * "1"/"0" strings. Of the three switches, only the callback icon has a case in onItemClick. A tap
 * there sends the opposite value to the server. The local flag, stored setting and icon change
 * only when the action 10 reply, posted through mHandler, has status "111". The language and
 * password rows open their own activities.
 */
package com.pd.djn.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pd.djn.R;
import com.pd.cow_outletplugin.common.Utils;
import com.pd.engine.AppEngine;
import com.pd.util.RecodeUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

/***
 * 系统设置
 * 
 * 
 */
public class SysSetActivity extends BaseActivity {

	private ImageView ivCallBtn, ivTrackBtn, ivUseBtn;

	private TextView tvLaging;

	/**
	 * Switch states as last confirmed; "1" in the stored setting means on.
	 */
	private boolean mIsCallback, mIsTrack, mIsUse;

	private Handler mHandler = new Handler() {
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			try {
				int action = msg.what;
				JSONObject response = (JSONObject) msg.obj;
				switch (action) {
				// callback setting response
				case 10: {
					if (response.getString("status").equals("111")) {
						// Flipping here rather than on click keeps the flag matched to the server:
						// with mIsCallback false a tap sends "1", and success turns it true and
						// stores "1".
						mIsCallback = !mIsCallback;
						AppEngine.getInstance().getSetting()
								.setCallback(mIsCallback ? "1" : "0");
						ivCallBtn.setImageResource(mIsCallback ? R.drawable.button_on
								: R.drawable.button_off);
						Utils.showToast(SysSetActivity.this, R.string.action_succ);
					} else {
						Utils.showToast(SysSetActivity.this, RecodeUtil
								.getStringByCode(SysSetActivity.this,
										Integer.parseInt(response
												.getString("status")),
										response.optString("phone_model")));

					}
					// Runs for both success and error replies, closing the dialog opened by the
					// click.
					removeLoadingdialog();

					break;
				}

				}
			} catch (Exception e) {
				// Any exception from reading the reply is only logged, and the dialog then stays
				// open.
				Utils.debug(e.getMessage());
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_sysset);
		super.onCreate(savedInstanceState);
		setTitleBarText(getString(R.string.set));
		ivCallBtn = (ImageView) findViewById(R.id.ivCallBtn);
		ivTrackBtn = (ImageView) findViewById(R.id.ivTrackBtn);
		ivUseBtn = (ImageView) findViewById(R.id.ivUseBtn);
		tvLaging = (TextView) findViewById(R.id.tvLaging);
		int lag = AppEngine.getInstance().getSetting().getLanguage();
		// Only the values 0, 1 and 2 set a label; any other index leaves the text as laid out.
		if (lag == 0) {
			tvLaging.setText(getResources().getString(R.string.lan0));
		} else if (lag == 1) {
			tvLaging.setText(getResources().getString(R.string.lan1));
		} else if (lag == 2) {
			tvLaging.setText(getResources().getString(R.string.lan2));
		}
		
		

		String callback = AppEngine.getInstance().getSetting().getCallback();
		String track = AppEngine.getInstance().getSetting().getTrackrecord();

		String use = AppEngine.getInstance().getSetting().getAppuse();

		// Any stored string other than "1", ignoring case, counts as off.
		mIsCallback = callback.equalsIgnoreCase("1");
		mIsTrack = track.equalsIgnoreCase("1");
		mIsUse = use.equalsIgnoreCase("1");
		ivCallBtn.setImageResource(mIsCallback ? R.drawable.button_on
				: R.drawable.button_off);
		ivTrackBtn.setImageResource(mIsTrack ? R.drawable.button_on
				: R.drawable.button_off);
		ivUseBtn.setImageResource(mIsUse ? R.drawable.button_on
				: R.drawable.button_off);

	}

	/**
	 * Dispatches by the id of the clicked view; ids without a case do nothing.
	 */
	public void onItemClick(View v) {
		switch (v.getId()) {
		case R.id.rlSetLag:
			try {
				Intent intent = new Intent(this,
						SetLanguageActivity.class);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.ivCallBtn:
			// The dialog stays until the action 10 reply arrives.
			showLoadingDialog(this, R.string.loading_tip);
			AppEngine.getInstance().getProtocolSendUtil().setCallback(mIsCallback ? "0" : "1");
			break;
		case R.id.rlSetPwd:
			try {
				Intent intent = new Intent(this,
						SetPassActivity.class);
				startActivity(intent);
				
			} catch (Exception e) {
				e.printStackTrace();
			}

			
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onProtocolMsg(int action, JSONObject response) {
		// Replies are handed to mHandler so the switch state and icon are updated in
		// handleMessage.
		mHandler.sendMessage(mHandler.obtainMessage(action, response));
	}

}
