package com.litesuits.orm.log;

import android.util.Log;

/**
 * STAND-IN for LiteOrm's logger (the library is not served here).
 */
public class OrmLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
