package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * STAND-IN for the Umeng analytics SDK (not served here): it only logs what the app reports.
 */
public class MobclickAgent {

    public static void onResume(Context context) {
        Log.d("MobclickAgent", "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.d("MobclickAgent", "pause " + context.getClass().getSimpleName());
    }

    public static void onEvent(Context context, String event) {
        Log.d("MobclickAgent", "event " + event);
    }
}
