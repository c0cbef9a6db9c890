/*
 * Takes a new password twice, checks it locally, and sends it to the server, then handles the
 * reply as action 12. Both fields must be filled, the first must be at least 6 characters, and the
 * two must match. Status "111" shows a success toast and closes the screen. "1002" clears the
 * stored phone number, opens LoginByCodeActivity, and closes this screen plus HomeActivity and
 * SysSetActivity if registered. Any other status shows RecodeUtil's text.
 */
package com.pd.djn.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pd.djn.R;
import com.pd.cow_outletplugin.common.Utils;
import com.pd.engine.AppEngine;
import com.pd.djn.manager.D5ActivityManager;
import com.pd.util.RecodeUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class SetPassActivity extends BaseActivity {

	private EditText etPass1,etPass2;
	private TextView pass1,pass2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_set_pass);
		super.onCreate(savedInstanceState);
		initView();
		init();
	}
	
	private void initView() {
		etPass1 = (EditText) findViewById(R.id.etPass1);
		etPass2 = (EditText) findViewById(R.id.etPass2);
		pass1 = (TextView) findViewById(R.id.tv_mima1);
		pass2 = (TextView) findViewById(R.id.tv_mima2);
		// A red asterisk in front of each label marks both fields as required.
		pass1.setText(Html.fromHtml("<font color=red>* </font>" + getResources().getString(R.string.set_pass_new)));
		pass2.setText(Html.fromHtml("<font color=red>* </font>" + getResources().getString(R.string.set_pass_agin)));
	}
	
	private void init() {
		setTitleBarText(getString(R.string.set_pass_title));
	}
	
	public void onItemClick(View v) {
		switch (v.getId()) {
		  case R.id.btnSetPass:
			// These local strings shadow the TextView fields of the same names within this case.
			String pass1 = etPass1.getText().toString();
			String pass2 = etPass2.getText().toString();
			
			if(!TextUtils.isEmpty(pass1) && !TextUtils.isEmpty(pass2)){
				// Only the first entry's length is checked because equality is required next:
				// "abc12" (5 chars) is rejected, "abc123" moves on to the match check.
				if(pass1.length() < 6){
					Utils.showToast(SetPassActivity.this, getString(R.string.set_pass_6_tip));
				}else{
					if(!pass1.equals(pass2)){
						Utils.showToast(SetPassActivity.this, getString(R.string.set_pass_2_tip));
					}else{
						//调用设置密码
						AppEngine.getInstance().getProtocolSendUtil()
						.setPass(pass1, pass2);
					}
				}
			}else{
				Utils.showToast(SetPassActivity.this, getString(R.string.set_pass_null_tip));
			}
			break;

		default:
			break;
		}
	}
	
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(SetPassActivity.this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(SetPassActivity.this);
	}
	
	
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				int action = msg.what;
				JSONObject json = (JSONObject) msg.obj;
				
				switch (action) {
				case 12:// 设置密码返回
					
					if(!json.getString("status").equals("111")){
						if(json.getString("status").equals("1002")){
							Utils.showToast(SetPassActivity.this, RecodeUtil.getStringByCode(SetPassActivity.this, Integer.parseInt(json.getString("status")), json.getString("phone_model")));
							// The stored phone number is cleared before the login screen opens.
							AppEngine.getInstance().getSetting().setPhoneNum("");
							SetPassActivity.this.startActivity(new Intent(SetPassActivity.this,LoginByCodeActivity.class));
							SetPassActivity.this.finish();
							// Looked up by class name; each is closed only when it is still
							// registered with D5ActivityManager.
							HomeActivity home = (HomeActivity)D5ActivityManager.getInstance().getActivity(HomeActivity.class.getName());
							if(home != null){
								home.finish();
							}
							
							SysSetActivity sysSet = (SysSetActivity)D5ActivityManager.getInstance().getActivity(SysSetActivity.class.getName());
							if(sysSet != null){
								sysSet.finish();
							}
						}else{
							// For other failures RecodeUtil gets an empty phone model instead of
							// the reply's field.
							Utils.showToast(SetPassActivity.this, RecodeUtil.getStringByCode(SetPassActivity.this, Integer.parseInt(json.getString("status")), ""));
						}
					}else{
						Utils.showToast(SetPassActivity.this, SetPassActivity.this.getResources().getString(R.string.set_pass_succ));
						SetPassActivity.this.finish();
					}
					
					break;
				}
			} catch (Exception e) {
				Utils.debug(e.getMessage());
				e.printStackTrace();
			}

		}
	};
	
	@Override
	public void onProtocolMsg(int action, JSONObject json) {
		// Passes action and json through the handler so the reply is handled on the main thread.
		mHandler.sendMessage(mHandler.obtainMessage(action, json));
	}
	
}
