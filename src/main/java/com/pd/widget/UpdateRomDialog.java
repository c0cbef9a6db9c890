/*
 * Builds a dialog from a fixed layout and keeps references to its message, cancel icon, tip, busy
 * button, button row and the two action buttons. Every other method either sets text and a
 * listener on one of these views or switches it between VISIBLE and GONE. The caller picks which
 * pieces show for each stage of an upgrade, so the same dialog can first offer a choice and later
 * show progress.
 */
package com.pd.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pd.R;

/**
 * The firmware upgrade dialog: a message, the two buttons in the row ll, and while upgrading the
 * tip and the busy button btnLoading. The cancel icon iv_cancel reports to the screen that opened
 * it, when the screen listens for clicks.
 */
public class UpdateRomDialog extends Dialog {

    private final TextView tvContent;
    private final View ivCancel;
    private final View tvLoading;
    private final View btnLoading;
    private final View ll;
    private final Button btnLeft;
    private final Button btnRight;

    public UpdateRomDialog(Context context) {
        super(context, R.style.AppDialogStyle);
        setContentView(R.layout.layout_update_rom_dialog);
        // Only a touch outside the window is ignored; the dialog stays cancelable otherwise, so
        // the back key can still close it.
        setCanceledOnTouchOutside(false);
        tvContent = (TextView) findViewById(R.id.tvContent);
        ivCancel = findViewById(R.id.iv_cancel);
        tvLoading = findViewById(R.id.tvLoading);
        btnLoading = findViewById(R.id.btnLoading);
        ll = findViewById(R.id.ll);
        btnLeft = (Button) findViewById(R.id.btnLeft);
        btnRight = (Button) findViewById(R.id.btnRight);
        // The instanceof check keeps a plain Context from causing a ClassCastException; without a
        // listening context the cancel icon gets no click handler here.
        if (context instanceof View.OnClickListener) {
            ivCancel.setOnClickListener((View.OnClickListener) context);
        }
    }

    public void setMessage(String message) {
        tvContent.setText(message);
    }

    /**
     * Resolves the string through the dialog's context and delegates, so both overloads also make
     * the button visible.
     */
    public void setLeftButton(int resId, View.OnClickListener listener) {
        setLeftButton(getContext().getString(resId), listener);
    }

    public void setLeftButton(String text, View.OnClickListener listener) {
        btnLeft.setText(text);
        btnLeft.setOnClickListener(listener);
        btnLeft.setVisibility(View.VISIBLE);
    }

    /**
     * The right button takes only a resource id, which setText(int) resolves itself.
     */
    public void setRightButton(int resId, View.OnClickListener listener) {
        btnRight.setText(resId);
        btnRight.setOnClickListener(listener);
        btnRight.setVisibility(View.VISIBLE);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden button takes no room in the row.
     */
    public void setLeftButtonHide() {
        btnLeft.setVisibility(View.GONE);
    }

    public void setBtnCancelVisible(boolean visible) {
        ivCancel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setTipVisible(boolean visible) {
        tvLoading.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setBtnLoadingVisible(boolean visible) {
        btnLoading.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setLLVisible(boolean visible) {
        ll.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
