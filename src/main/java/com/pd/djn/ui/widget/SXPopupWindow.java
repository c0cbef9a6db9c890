/*
 * Inflates the feed's four filter rows, routes their clicks to the caller's listener, and sets the
 * window focusable and closed by outside touches.
 */
package com.pd.djn.ui.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.pd.djn.R;

/**
 * The feed's filter: all, notes, photos, devices (rows llXSAll, llXSLiuYan, llXSPhoto,
 * llXSDevice); a row's click goes to the listener.
 */
public class SXPopupWindow extends PopupWindow {

    /**
     * @param style
     *            the look of the list (1: the feed's filter)
     */
    public SXPopupWindow(Activity activity, int style, View.OnClickListener listener) {
        super(LayoutInflater.from(activity).inflate(R.layout.popup_sx_message, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        View view = getContentView();
        // The listener gets the clicked row and tells the rows apart by id; it also has to dismiss
        // the window.
        for (int id : new int[] { R.id.llXSAll, R.id.llXSLiuYan, R.id.llXSPhoto, R.id.llXSDevice }) {
            view.findViewById(id).setOnClickListener(listener);
        }
        // Colour 0 is transparent, so only the layout's own drawing shows.
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
    }
}
