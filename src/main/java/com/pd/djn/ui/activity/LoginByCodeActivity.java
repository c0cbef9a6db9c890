/*
 * Drives an SMS code login through SMSSDK. The two buttons check the number against the country's
 * pattern, then ask for or submit a code. The SDK's results come back through eventHandler, which
 * passes them to mHandler. The handler is made on the main thread, so the toasts, the stored
 * number and the next screen all happen there. The event handler is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.pd.djn.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.pd.cow_outletplugin.common.Utils;
import com.pd.djn.R;
import com.pd.djn.util.CountriesUtils;
import com.pd.engine.AppEngine;

/**
 * Login by SMS code: the phone number gets a code, and a right code stores the full number
 * ("+CC-number") and takes the login path of LoadingActivity, which logs in and opens home.
 */
public class LoginByCodeActivity extends BaseActivity {

    private String[] country;
    private EditText etPhone;
    private EditText etCode;

    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                Utils.showToast(LoginByCodeActivity.this,
                        msg.arg1 == SMSSDK.RESULT_COMPLETE ? R.string.sms_send_succ : R.string.sms_send_error);
            } else if (msg.what == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                if (msg.arg1 == SMSSDK.RESULT_COMPLETE) {
                    // Stored as "+", the dialling code, "-" and the event's data; with the China
                    // entry that starts "+86-".
                    AppEngine.getInstance().getSetting().setPhoneNum("+" + country[1] + "-" + msg.obj);
                    startActivity(new Intent(LoginByCodeActivity.this, LoadingActivity.class));
                    // Finished so that going back does not return to the login form.
                    finish();
                } else {
                    Utils.showToast(LoginByCodeActivity.this, R.string.sms_code_error);
                }
            }
        }
    };

    private final EventHandler eventHandler = new EventHandler() {
        @Override
        public void afterEvent(int event, int result, Object data) {
            // The event becomes what, the result becomes arg1 and the data becomes obj.
            mHandler.obtainMessage(event, result, 0, data).sendToTarget();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_by_code);
        // A row of CountriesUtils: [1] is the dialling code and [4] the number pattern.
        country = CountriesUtils.getCurrentCountry(this);
        ((TextView) findViewById(R.id.tvCountry)).setText("+" + country[1]);
        etPhone = (EditText) findViewById(R.id.etPhone);
        etCode = (EditText) findViewById(R.id.etCode);
        SMSSDK.registerEventHandler(eventHandler);
        findViewById(R.id.btnGetCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = phone();
                // With the China entry a number passes only as 11 digits: a 1, then 3 to 9, then
                // nine more. Leading and trailing spaces were already trimmed.
                if (phone.matches(country[4])) {
                    SMSSDK.getVerificationCode(country[1], phone);
                } else {
                    Utils.showToast(LoginByCodeActivity.this, R.string.phone_error);
                }
            }
        });
        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = phone();
                String code = etCode.getText().toString().trim();
                // The number is checked again because it may have been edited since the code was
                // asked for, and an empty code never reaches the SDK.
                if (!phone.matches(country[4])) {
                    Utils.showToast(LoginByCodeActivity.this, R.string.phone_error);
                } else if (code.isEmpty()) {
                    Utils.showToast(LoginByCodeActivity.this, R.string.no_sms_code);
                } else {
                    SMSSDK.submitVerificationCode(country[1], phone, code);
                }
            }
        });
    }

    private String phone() {
        return etPhone.getText().toString().trim();
    }

    @Override
    protected void onDestroy() {
        SMSSDK.unregisterEventHandler(eventHandler);
        super.onDestroy();
    }
}
