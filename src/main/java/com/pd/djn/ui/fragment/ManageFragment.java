/*
 * Inflates the Manage tab and sends a tap on any of its three rows to onClick, which opens the
 * matching screen.
 */
package com.pd.djn.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pd.djn.R;
import com.pd.djn.ui.activity.FeedbackActivity;
import com.pd.djn.ui.activity.SysMessageActivity;
import com.pd.djn.ui.activity.SysSetActivity;

/**
 * The Manage tab: system messages, system settings and feedback.
 */
public class ManageFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manage, container, false);
        view.findViewById(R.id.rlSysMessage).setOnClickListener(this);
        view.findViewById(R.id.rlSysSet).setOnClickListener(this);
        view.findViewById(R.id.rlFeedback).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the three rows have this listener, so the last case is the feedback row; a new row
        // needs its own case, or it would open FeedbackActivity.
        Class<?> screen = v.getId() == R.id.rlSysMessage ? SysMessageActivity.class
                : v.getId() == R.id.rlSysSet ? SysSetActivity.class : FeedbackActivity.class;
        startActivity(new Intent(getActivity(), screen));
    }
}
