/*
 * A dialog using the loading layout, whose message can be set each time it is shown.
 */
package com.pd.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.pd.R;

/**
 * A spinner with a message while the screen waits.
 */
public class HLoadingDialog extends Dialog {

    private final TextView tvLoading;

    public HLoadingDialog(Context context) {
        super(context, R.style.AppDialogStyle);
        setContentView(R.layout.loading_dialog);
        tvLoading = (TextView) findViewById(R.id.tvLoading);
        // Touches outside do not dismiss it, but the back key still cancels it.
        setCanceledOnTouchOutside(false);
    }

    public void show(String message) {
        // The text is set before showing; plain show() keeps the text set last.
        tvLoading.setText(message);
        show();
    }
}
