/*
 * Reads a phone number, checks it against the current country's pattern and sends the invitation.
 * The reply comes back through onProtocolMsg and is posted to a Handler created with the screen;
 * on success it is passed to the open home screen before this one closes. country is read once at
 * creation and serves both the shown dialling code and the check, so they always agree.
 */
package com.pd.djn.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pd.cow_outletplugin.common.Utils;
import com.pd.djn.R;
import com.pd.djn.manager.D5ActivityManager;
import com.pd.djn.util.CountriesUtils;
import com.pd.engine.AppEngine;
import com.pd.util.RecodeUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Invites a member by phone number (action 16); the home screen then shows the family anew.
 */
public class AddFamilyMemberActivity extends BaseActivity {

    /**
     * The current country's fields: index 1 is the dialling code without "+", and index 4 is a
     * pattern for local numbers.
     */
    private String[] country;

    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            JSONObject json = (JSONObject) msg.obj;
            try {
                if (msg.what != 16) {
                    return;
                }
                // Status "111" means the invitation went through.
                if (json.getString("status").equals("111")) {
                    // Looked up by class name among the open screens; null if the home screen has
                    // closed, and then only this screen closes.
                    HomeActivity home = (HomeActivity) D5ActivityManager.getInstance()
                            .getActivity(HomeActivity.class.getName());
                    if (home != null) {
                        // The home screen gets the same action 16 reply, as if it had come to it
                        // directly.
                        home.onProtocolMsg(16, json);
                    }
                    finish();
                } else {
                    Utils.showToast(AddFamilyMemberActivity.this, RecodeUtil.getStringByCode(
                            AddFamilyMemberActivity.this, Integer.parseInt(json.getString("status")),
                            json.optString("phone_model")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_family_member);
        super.onCreate(savedInstanceState);
        setTitleBarText(getString(R.string.invite_member));
        country = CountriesUtils.getCurrentCountry(this);
        ((TextView) findViewById(R.id.tvCountry)).setText("+" + country[1]);
        final EditText etPhone = (EditText) findViewById(R.id.etPhone);
        findViewById(R.id.btnInvite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = etPhone.getText().toString().trim();
                // matches needs the whole trimmed number to fit the pattern, not just a part of
                // it.
                if (!phone.matches(country[4])) {
                    Utils.showToast(AddFamilyMemberActivity.this, R.string.phone_error);
                } else {
                    // The number goes as +code-number: code 1 and 5550100 give "+1-5550100".
                    AppEngine.getInstance().getProtocolSendUtil().inviteMember("+" + country[1] + "-" + phone);
                }
            }
        });
    }

    @Override
    public void onProtocolMsg(int action, JSONObject json) {
        // Every reply is posted to the Handler, which acts only on action 16.
        mHandler.sendMessage(mHandler.obtainMessage(action, json));
    }
}
