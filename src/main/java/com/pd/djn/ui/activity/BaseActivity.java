/*
 * Base of the screens: it registers each screen with D5ActivityManager, marks it current from
 * onCreate and onResume, and clears that in onPause. It also wires the title bar's back and right
 * buttons and a shared loading dialog. Replies come in through receive, which queues them in early
 * until a task posted in the first onResume swaps the list for null and replays it. From then on
 * receive calls onProtocolMsg straight away, on the caller's thread.
 */
package com.pd.djn.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.pd.djn.R;
import com.pd.djn.manager.D5ActivityManager;
import com.pd.djn.util.ImageLoaderUtils;
import com.pd.util.D5Logger;
import com.pd.widget.HLoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The app's screens. Each sets its own content view, before or after super.onCreate; the title
 * bar's back button (ivLeft) closes the screen. From its onCreate on, while in front, a screen
 * receives the cloud server's replies in onProtocolMsg; those that come before its first layout
 * are kept until then, when its views (and its fragments' views) exist.
 */
public class BaseActivity extends FragmentActivity {

    protected D5Logger log = new D5Logger(getClass());
    private HLoadingDialog loadingDialog;
    /** Replies kept until the first layout; null from then on. */
    private List<Object[]> early = new ArrayList<Object[]>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageLoaderUtils.init(this);
        D5ActivityManager.getInstance().addActivity(this);
        // the screen being created is the one in front, and asks from here on
        D5ActivityManager.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        D5ActivityManager.getInstance().setCurrentActivity(this);
        // runs after the window's first layout
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                List<Object[]> kept;
                // The swap happens under the lock that receive takes. A reply therefore either
                // joins the list before it is read or sees null and is delivered directly, so none
                // is lost or given twice.
                synchronized (BaseActivity.this) {
                    kept = early;
                    early = null;
                }
                // Replayed outside the lock, in the order received; on later resumes early is
                // already null and nothing happens.
                if (kept != null) {
                    for (Object[] reply : kept) {
                        onProtocolMsg((Integer) reply[0], (JSONObject) reply[1]);
                    }
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        D5ActivityManager.getInstance().clearCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        D5ActivityManager.getInstance().removeActivity(this);
    }

    @Override
    public void onContentChanged() {
        // Called after every setContentView, so the back button is wired whichever side of
        // super.onCreate a screen sets its view; a layout without ivLeft is left alone.
        super.onContentChanged();
        View back = findViewById(R.id.ivLeft);
        if (back != null) {
            back.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * Hands a reply to onProtocolMsg, or keeps it until the screen's first layout.
     */
    public void receive(int action, JSONObject json) {
        synchronized (this) {
            if (early != null) {
                early.add(new Object[] { action, json });
                return;
            }
        }
        onProtocolMsg(action, json);
    }

    /**
     * A reply of the cloud server to the request with this action.
     */
    public void onProtocolMsg(int action, JSONObject json) {
    }

    public void setTitleBarText(String text) {
        ((TextView) findViewById(R.id.tvTitle)).setText(text);
    }

    public void setRightButton(int resId, OnClickListener listener) {
        // Makes the right button visible; the layout must have ivRight.
        ImageView right = (ImageView) findViewById(R.id.ivRight);
        right.setImageResource(resId);
        right.setVisibility(View.VISIBLE);
        right.setOnClickListener(listener);
    }

    public void showLoadingDialog(Context context, int message) {
        // One dialog is reused for the screen's life, built with the first context given; later
        // calls only change its text and show it.
        if (loadingDialog == null) {
            loadingDialog = new HLoadingDialog(context);
        }
        loadingDialog.show(context.getString(message));
    }

    public void removeLoadingdialog() {
        // Does nothing if no dialog was ever shown.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
