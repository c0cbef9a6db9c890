/*
 * Shows short-duration toasts, either from literal text or from a string resource that the context
 * resolves before delegating.
 */
package com.pd.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void showText(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showText(Context context, int resId) {
        showText(context, context.getString(resId));
    }
}
