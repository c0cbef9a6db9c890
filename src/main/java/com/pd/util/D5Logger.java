/*
 * Writes to Android's log at info or error level, tagged with the given class's simple name, with
 * an optional stack trace.
 */
package com.pd.util;

import android.util.Log;

public class D5Logger {

    private final String tag;

    public D5Logger(Class<?> cls) {
        tag = cls.getSimpleName();
    }

    public void info(String msg) {
        Log.i(tag, msg);
    }

    public void error(String msg) {
        Log.e(tag, msg);
    }

    public void error(String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
