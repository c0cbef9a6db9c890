/*
 * Builds a bottom sheet dialog from member_menu_dialog, whose title and buttons the caller sets
 * after construction. No button closes the dialog on its own: each listener the caller sets must
 * dismiss it, the cancel one too.
 */
package com.pd.djn.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pd.djn.R;

/**
 * The menu of a family member: the member's phone as its title, two actions and cancel.
 */
public class MemberMenuDialog extends Dialog {

    private final TextView tvMenu0;
    private final Button btnMenu1;
    private final Button btnMenu2;
    private final Button btnMenu3;
    private final Button btnCancel;

    public MemberMenuDialog(Context context) {
        super(context, R.style.AppDialogStyle);
        setContentView(R.layout.member_menu_dialog);
        // Pinned to the bottom edge and as wide as the screen.
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvMenu0 = (TextView) findViewById(R.id.tvMenu0);
        btnMenu1 = (Button) findViewById(R.id.btnMenu1);
        btnMenu2 = (Button) findViewById(R.id.btnMenu2);
        btnMenu3 = (Button) findViewById(R.id.btnMenu3);
        btnCancel = (Button) findViewById(R.id.btnCancel);
    }

    public void setMenu0(String text) {
        tvMenu0.setText(text);
    }

    /**
     * Sets the label only; the action comes from setMenu1Onclick.
     */
    public void setMenu1(int resId) {
        btnMenu1.setText(resId);
    }

    /**
     * Sets the label only; the action comes from setMenu2Onclick.
     */
    public void setMenu2(int resId) {
        btnMenu2.setText(resId);
    }

    /** A third action, hidden until set. */
    public void setMenu3(int resId, View.OnClickListener listener) {
        btnMenu3.setText(resId);
        btnMenu3.setOnClickListener(listener);
        // Once shown, it stays visible; nothing here hides it again.
        btnMenu3.setVisibility(View.VISIBLE);
    }

    /**
     * Hides btnMenu2 without leaving space (GONE), or shows it again.
     */
    public void hideMenu2(boolean hide) {
        btnMenu2.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    public void setMenu1Onclick(View.OnClickListener listener) {
        btnMenu1.setOnClickListener(listener);
    }

    public void setMenu2Onclick(View.OnClickListener listener) {
        btnMenu2.setOnClickListener(listener);
    }

    /**
     * Without this the cancel button does nothing.
     */
    public void setCanclOnclick(View.OnClickListener listener) {
        btnCancel.setOnClickListener(listener);
    }
}
