/*
 * Builds, shows and returns a full-screen help dialog for the given page; the caller may keep it
 * to dismiss it early.
 */
package com.pd.djn.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pd.djn.R;

/**
 * The help shown over a page on its first visit: 1 the family page, 3 the device page. A tap
 * closes it.
 */
public class NewHelpWindow {

    public static Dialog show(Activity activity, int page) {
        final Dialog dialog = new Dialog(activity, R.style.NewHelpStyle);
        dialog.setContentView(R.layout.new_help_window);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ((TextView) dialog.findViewById(R.id.tvHelp)).setText(page == 3 ? R.string.new_help_device
                : R.string.new_help_family);
        // The close listener is on tvHelp, not on the dialog.
        dialog.findViewById(R.id.tvHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;
    }
}
