/*
 * Lets the user pick one of three language options, marking the choice with a check icon, and on
 * done saves it and applies the matching locale before returning to HomeActivity. status keeps the
 * stored choice, and status1 keeps the last tapped row, with 100 meaning none tapped. Option 0
 * follows the system language, 1 forces Chinese and 2 forces English.
 */
package com.pd.djn.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.pd.djn.R;
import com.pd.engine.AppEngine;
import com.umeng.analytics.MobclickAgent;

import java.util.Locale;

public class SetLanguageActivity extends BaseActivity {
	
	private ImageView img0,img1,img2;
	private int status;//初始的选中状态
	private int status1=100;//当前选中状态
	private Configuration config;//设置语言
	private int lang;
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		setContentView(R.layout.activity_set_language);
		super.onCreate(savedInstanceState);
		
		img0 = (ImageView) findViewById(R.id.ivLan0);
		img1 = (ImageView) findViewById(R.id.ivLan1);
		img2 = (ImageView) findViewById(R.id.ivLan2);
		// Stored values 0, 1 and 2 map to the three rows; any other value shows no check and
		// leaves status at its default 0.
		lang=AppEngine.getInstance().getSetting().getLanguage();
		if(lang==0){
			img0.setVisibility(View.VISIBLE);
			status=0;
		}else if(lang==1){
			img1.setVisibility(View.VISIBLE);
			status=1;
		}else if(lang==2){
			img2.setVisibility(View.VISIBLE);
			status=2;
		}
		
	}
	
	public void onItemClick(View v) {
		switch (v.getId()) {
		case R.id.rlLan0:
			img0.setVisibility(View.VISIBLE);
			img1.setVisibility(View.GONE);
			img2.setVisibility(View.GONE);
			status1=0;
			break;
		case R.id.rlLan1:
			img0.setVisibility(View.GONE);
			img1.setVisibility(View.VISIBLE);
			img2.setVisibility(View.GONE);
			status1=1;
			break;
		case R.id.rlLan2:
			img2.setVisibility(View.VISIBLE);
			img1.setVisibility(View.GONE);
			img0.setVisibility(View.GONE);
			status1=2;
			break;
	
			
		case R.id.btnRight://完成按钮
			if(status1==100){//如果当前选中的没有发生变化,返回
				finish();
				break;
			}
			if (status1 == status) {//如果当前选中的没有发生变化,返回
				finish();
			} else {
				config = getBaseContext().getResources().getConfiguration(); 
				
				if(status1==0){
					AppEngine.getInstance().getSetting().setLanguage(0);
					
					 // For option 0 a system language ending in "zh" gives Chinese and one ending
					 // in "en" gives English; any other language leaves the current locale in
					 // config unchanged.
					 if(Locale.getDefault().getLanguage().endsWith("zh")){
						 config.locale=Locale.CHINESE;
					 }
					 else if(Locale.getDefault().getLanguage().endsWith("en")){
						 config.locale=Locale.ENGLISH;
					 }
					 
				 }else if(status1==1){
					 AppEngine.getInstance().getSetting().setLanguage(1);
					 config.locale=Locale.CHINESE;
				 }else if(status1==2){
					 AppEngine.getInstance().getSetting().setLanguage(2);
					 config.locale=Locale.ENGLISH;
				 }
				// Applies the changed locale to this context's resources using the current display
				// metrics.
				getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
				Intent intent=new Intent();
				intent.setClass(this, HomeActivity.class);
    			// With CLEAR_TOP, if HomeActivity is already in the task, the activities above it,
    			// this one included, are closed and it comes to the front.
    			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			startActivity(intent);
			}

			break;
		default:
			break;
		}
	}
	
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(SetLanguageActivity.this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(SetLanguageActivity.this);
	}
}
