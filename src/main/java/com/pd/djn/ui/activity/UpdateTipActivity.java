/*
 * Shown once before login: its only button records that the tip was seen, then replaces the tip
 * with LoadingActivity.
 */
package com.pd.djn.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pd.djn.R;
import com.pd.engine.AppEngine;

/**
 * The tip shown on the first launch; going on clears the first-launch flag and takes the login
 * path.
 */
public class UpdateTipActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_tip);
        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before the next screen starts, and finish takes the tip off the
                // back stack.
                AppEngine.getInstance().getSetting().setNotFirstFlag();
                startActivity(new Intent(UpdateTipActivity.this, LoadingActivity.class));
                finish();
            }
        });
    }
}
