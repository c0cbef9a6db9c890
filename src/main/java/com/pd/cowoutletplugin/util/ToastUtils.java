package com.pd.cowoutletplugin.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void showToast(Context context, String text) {
        // Always uses the short duration. Call from a thread with a Looper, normally the main
        // thread.
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
