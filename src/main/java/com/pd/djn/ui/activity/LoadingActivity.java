/*
 * Startup screen that records the screen size, initialises the SMS SDK and the engine, applies the
 * chosen interface language and then decides where to go next. On a first run it stores the device
 * language and opens UpdateTipActivity. Otherwise, after a short delay, it sends an auto-login
 * with the saved or SIM phone number, goes straight to HomeActivity when offline with a matching
 * saved number, or opens LoginByCodeActivity. The login reply reaches mHandler through
 * onProtocolMsg, and mHandler copies account fields into HomeActivity statics and settings before
 * opening HomeActivity. mPhone, currentCountry and language are set in onCreate and its delayed
 * task and read again when that reply is handled.
 */
package com.pd.djn.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;

import cn.smssdk.SMSSDK;

import com.pd.djn.R;
import com.pd.cow_outletplugin.common.Utils;
import com.pd.engine.AppEngine;
import com.pd.djn.util.CountriesUtils;
import com.pd.util.NetworkUtils;
import com.pd.util.RecodeUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Locale;

import org.json.JSONObject;

public class LoadingActivity extends BaseActivity {
    /**
     * Delay in milliseconds before the delayed task runs the login decision.
     */
    private static final int DELAYED_TIME = 500;
    /**
     * Country data from CountriesUtils. Index 1 is the code written after "+" in a stored number,
     * and index 4 is a regular expression that a number without the prefix must match.
     */
    private String[] currentCountry;
    private String language;
    private String mPhone;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg){
            try {
                int action = msg.what;
                JSONObject json = (JSONObject)msg.obj;
                switch(action){
                case 45:{
                    // The flag is cleared first, so that every reply except status "111" leaves
                    // HomeActivity treating the user as logged out.
                    HomeActivity.IS_LOGIN = false;
                    if (json.getString("status").equals("111")) {
                    	Utils.showToast(LoadingActivity.this, R.string.login_succ);
						HomeActivity.IS_LOGIN = true;
						HomeActivity.USER_HEAD = json.getString("user_head");
						String userId = json.getString("user_id");
						String callBack = json.getString("is_callback");
						String appuse = json.getString("is_trace");
						String track = json.getString("is_trajectory");
						String authorCode=json.getString("author_code");
						HomeActivity.ACCOUNT_TYPE = json.getInt("type");
						HomeActivity.VERSION_CODE = json.getString("version_num");
						HomeActivity.VERSION_URL=json.getString("version_url");
						HomeActivity.FORCE_UPGRADE=json.getString("force_upgrade");
						HomeActivity.VERSION_TIP=json.getString("version_content");
						// ---是否接听回拨电话
						AppEngine.getInstance().getSetting().setCallback(callBack);
						// ----app是否被使用过
						AppEngine.getInstance().getSetting().setAppuse(appuse);
						// ---是否开启轨迹记录
						AppEngine.getInstance().getSetting().setTrackrecord(track);
						// An empty userId or authorCode leaves the value already in settings
						// untouched. A missing key throws instead, and the outer catch then skips
						// everything below, including opening HomeActivity.
						if (!TextUtils.isEmpty(userId)) {
							AppEngine.getInstance().getSetting().setUserId(userId);
						}
						if(!TextUtils.isEmpty(authorCode)){
							AppEngine.getInstance().getSetting().setAuthorCode(authorCode);
						}
						// mPhone is the number the delayed task used. It is stored as it is if it
						// already has a dash. For example, with currentCountry[1] "44",
						// "7700900000" becomes "+44-7700900000", while "+44-7700900000" is kept
						// unchanged.
						AppEngine.getInstance().getSetting().setPhoneNum(mPhone.contains("-")? mPhone: "+" +currentCountry[1]+"-" +mPhone);
                        AppEngine.getInstance().getProtocolSendUtil().updatePushId();
					} else {
						String phone_model = null;
						// The phone model is read only for the login-elsewhere code. For every
						// other code, null is passed to RecodeUtil.
						if(Integer.parseInt(json.getString("status")) == RecodeUtil.LOGIN_ELSEWHERE){
							phone_model = json.getString("phone_model");
						}
						Utils.showToast(
								LoadingActivity.this,
								RecodeUtil.getStringByCode(
										LoadingActivity.this,
										Integer.parseInt(json
												.getString("status")),
										phone_model));
					}
                    // Reached for any status, so both a successful and a failed login end on
                    // HomeActivity. CLEAR_TOP keeps it from being stacked above an existing copy.
                    Intent i = new Intent(LoadingActivity.this, HomeActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();	
                }
                default:
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
		Display dis = getWindowManager().getDefaultDisplay();
        // Screen size is recorded before anything else, so later code that reads it through Utils
        // sees this display's width and height.
        Utils.setScreenSize(dis.getWidth(), dis.getHeight());
        SMSSDK.initSDK(this, "YOUR_SMSSDK_APP_KEY", "YOUR_SMSSDK_APP_SECRET");
        currentCountry = CountriesUtils.getCurrentCountry(this);
        // The engine is initialised before the language setting is read below.
        AppEngine.getInstance().init(this);
        AppEngine.getInstance().init(this,2);
        
        Configuration config = getBaseContext().getResources().getConfiguration();
        // A stored language of 1 or 2 forces Chinese or English. The resource configuration is
        // updated here, so strings loaded afterwards use that locale.
        if (AppEngine.getInstance().getSetting().getLanguage() == 1) { // 1,zh
            config.locale = Locale.CHINESE;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            language = "zh";
            
        } else if (AppEngine.getInstance().getSetting().getLanguage() == 2) { // 2,en
            config.locale = Locale.ENGLISH;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            language = "en";
            
        } else {
        	// With no stored choice, the system language decides. If it is neither zh nor en, the
        	// locale is left unchanged and language stays null when it is sent with autoLogin.
        	if (Locale.getDefault().getLanguage().endsWith("zh")) {
            config.locale = Locale.CHINESE;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            language = "zh";
            
            } else if (Locale.getDefault().getLanguage().endsWith("en")) {
                config.locale = Locale.ENGLISH;
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                language = "en";
               
            }
        }
        // On a first run, no login is tried: the device language is saved as 1 or 2, and the
        // update tip screen replaces this one.
        if(AppEngine.getInstance().getSetting().getIsFirstFlag()){
            if (Locale.getDefault().getLanguage().endsWith("zh")) {
                AppEngine.getInstance().getSetting().setLocalLanguage(1);
            } else if (Locale.getDefault().getLanguage().endsWith("en")) {
                AppEngine.getInstance().getSetting().setLocalLanguage(2);
            }
            startActivity(new Intent(this,UpdateTipActivity.class));
            finish();
        }else{
            // The login decision runs after DELAYED_TIME on the main thread, and any exception in
            // it is only printed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try{
                        mPhone = AppEngine.getInstance().getSetting().getPhoneNum();
                        if(NetworkUtils.isNetworkAvailable(getApplicationContext())){
                            // A saved number that contains a dash already carries its country
                            // prefix, so it is sent without being checked against
                            // currentCountry[4].
                            if(!TextUtils.isEmpty(mPhone) && mPhone.contains("-")){
                                AppEngine.getInstance().getProtocolSendUtil().autoLogin(mPhone,"", "", language);
                            }else{
                                // With nothing saved, the SIM number from Utils is tried instead.
                                if(TextUtils.isEmpty(mPhone)){
                                    mPhone = Utils.getPhoneNumber();
                                }
                                // A number without a prefix must fully match the country pattern
                                // before "+", currentCountry[1] and a dash are added. Otherwise
                                // the user is sent to code login.
                                if(!TextUtils.isEmpty(mPhone) && mPhone.matches(currentCountry[4])){
                                    AppEngine.getInstance().getProtocolSendUtil().autoLogin("+" + currentCountry[1] +"-" + mPhone,"", "", language);
                                }else{
                                    startActivity(new Intent(LoadingActivity.this,LoginByCodeActivity.class));
                                    finish();
                                }
                            }
                        }else{
                            // Offline, the part after the first dash is checked. For
                            // "+44-7700900000", indexOf gives 3 and "7700900000" is matched. With
                            // no dash, indexOf returns -1, so the whole string is checked. If the
                            // check fails, only a toast appears and this screen stays open.
                            if(!TextUtils.isEmpty(mPhone) && mPhone.substring(mPhone.indexOf("-") + 1).matches(currentCountry[4])){
                                Intent i = new Intent(LoadingActivity.this, HomeActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                                finish();
                            }else{
                                Utils.showToast(getApplicationContext(), R.string.no_network_first_login);
                            }
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }, DELAYED_TIME);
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
    public void onProtocolMsg(int action, JSONObject json) {
        // Posts the reply to mHandler with action as what and json as obj, so the login handling
        // above runs on the main thread.
        mHandler.sendMessage(mHandler.obtainMessage(action, json));
    }
    
}
