/*
 * Queues location-share messages from the push reply as JSON text, and opens one
 * LocationDialogActivity for each over the last activity given to showDialog. Delivery may come on
 * any thread, so the queue has its own lock and the display step is posted to the main thread.
 */
package com.pd.djn.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.pd.djn.ui.activity.LocationDialogActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The push messages the push service delivered (with the reply to updatePushId) until they are
 * shown: a member's shared location (type 2) opens LocationDialogActivity over the screen given
 * to showDialog, now or when it arrives.
 */
public class PushUtils {

    private static final PushUtils instance = new PushUtils();
    private final List<String> pending = new ArrayList<String>();
    private Activity host;

    public static PushUtils getInstance() {
        return instance;
    }

    /** The push service's delivery: the "data" of the reply holds the messages. */
    public void onPushMessages(JSONObject reply) {
        JSONArray data = reply.optJSONArray("data");
        synchronized (pending) {
            for (int i = 0; data != null && i < data.length(); i++) {
                JSONObject message = data.optJSONObject(i);
                // optString yields the type as text whether the server sent 2 or "2". Messages of
                // every other type are dropped.
                if (message != null && "2".equals(message.optString("type"))) {
                    pending.add(message.toString());
                }
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showPending();
            }
        });
    }

    public void showDialog(Activity activity) {
        host = activity;
        showPending();
    }

    private void showPending() {
        // With no host, or a finishing one, messages stay queued until the next showDialog call.
        if (host == null || host.isFinishing()) {
            return;
        }
        synchronized (pending) {
            for (String json : pending) {
                Intent intent = new Intent(host, LocationDialogActivity.class);
                intent.putExtra("json", json);
                host.startActivity(intent);
            }
            // Cleared under the same lock as the loop, so a message added by a delivery waits for
            // the lock and is not lost.
            pending.clear();
        }
    }
}
