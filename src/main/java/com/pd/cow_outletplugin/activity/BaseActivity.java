/*
 * Base for the plugin's screens. onCreate asks the subclass for its layout id, sets it, caches the
 * inflater, resources and context, and then calls the init hook. While the activity is resumed it
 * is registered on the shared event bus, so its @Subscribe methods receive events only between
 * onResume and onPause. It also owns one lazily built loading dialog and a handler whose queued
 * work is dropped on destroy.
 */
package com.pd.cow_outletplugin.activity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;

import com.pd.util.BusProvider;
import com.pd.widget.HLoadingDialog;

public abstract class BaseActivity extends FragmentActivity {
	private HLoadingDialog dialog;
	protected LayoutInflater mLayoutInflater;

	protected Resources mResources;

	protected Context mContext;

	protected int mContentResId;

	protected Handler mBaseHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view is set before init runs, so subclasses can look up views inside init.
		mContentResId = getLayoutResId();
		setContentView(mContentResId);
		mLayoutInflater = getLayoutInflater();
		mResources = getResources();
		mContext = this;
		init();
	}

	@Override
	protected void onResume() {
		BusProvider.getInstance().register(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
	}

	protected void init() {

	}

	@SuppressWarnings("unchecked")
	public void operateUpdateUI(Runnable runnable, Long... delayMillis) {
		if (delayMillis == null || delayMillis.length == 0)
			mBaseHandler.post(runnable);
		else
			mBaseHandler.postDelayed(runnable, delayMillis[0]);
	}

	public abstract int getLayoutResId();

	@Override
	protected void onDestroy() {
		removeLoadingdialog();
		// Dropping queued runnables keeps delayed UI updates from running after the activity is
		// gone.
		mBaseHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	public void showLoadingDialog(Context context, int message) {
		// The dialog is built once with the first context given and reused for later calls.
		if (dialog == null) {
			dialog = new HLoadingDialog(context);
		}
		if (!dialog.isShowing()) {
			dialog.show(context.getString(message));
		}
	}

	public boolean isShowDialog() {
		if (dialog != null && dialog.isShowing()) {
			return true;
		} else {
			return false;
		}
	}

	public void removeLoadingdialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

}
