package com.pd.cowoutletplugin.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePerenceUtils {

    public static String getSetting(Context context, String key) {
        // A missing key reads as "" rather than null.
        return context.getSharedPreferences("settings.data", Context.MODE_PRIVATE).getString(key, "");
    }

    public static void putSetting(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("settings.data", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // commit() writes synchronously, so the value is stored before this returns.
        editor.commit();
    }
}
