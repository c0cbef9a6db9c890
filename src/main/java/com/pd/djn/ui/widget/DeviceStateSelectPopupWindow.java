/*
 * Inflates the filter rows, sends their clicks to the caller's listener, and sets the window to
 * take focus and to close on touches outside.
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
 * The device page's filter: all, online, offline (rows llAllDevice, llOnLineDevice,
 * llOffLineDevice); a row's click goes to the listener.
 */
public class DeviceStateSelectPopupWindow extends PopupWindow {

    /**
     * @param style
     *            the look of the list (2: the device page's filter)
     */
    public DeviceStateSelectPopupWindow(Activity activity, int style, View.OnClickListener listener) {
        super(LayoutInflater.from(activity).inflate(R.layout.popup_device_state, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        View view = getContentView();
        // The listener receives the row view and tells the three rows apart by id; it must dismiss
        // the window itself.
        for (int id : new int[] { R.id.llAllDevice, R.id.llOnLineDevice, R.id.llOffLineDevice }) {
            view.findViewById(id).setOnClickListener(listener);
        }
        // Colour 0 is fully transparent, so only the layout's own drawing shows.
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
    }
}
