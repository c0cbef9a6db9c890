/*
 * Inflates the photo actions as a full-width, focusable popup; save and delete go to the caller's
 * listener, while cancel is handled here.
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
 * What can be done to a photo: save it to the gallery (btnSave), delete it (btnShare; only for a
 * family photo, whose id is given; "123456" stands for none), or cancel.
 */
public class SavePhotoPopupWindow extends PopupWindow {

    public SavePhotoPopupWindow(Activity activity, View.OnClickListener listener, String id) {
        super(LayoutInflater.from(activity).inflate(R.layout.popup_save_photo, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        View view = getContentView();
        view.findViewById(R.id.btnSave).setOnClickListener(listener);
        // The listener gets btnSave or btnShare and tells them apart by id; it also has to dismiss
        // the window.
        view.findViewById(R.id.btnShare).setOnClickListener(listener);
        // The literal comes first in the test, so a null id shows the delete button.
        view.findViewById(R.id.btnShare).setVisibility("123456".equals(id) ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setBackgroundDrawable(new ColorDrawable(0));
    }
}
