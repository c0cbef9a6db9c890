/*
 * Gives subclass activities a shared lifecycle. onCreate sets the layout id from getLayoutId,
 * caches the inflater, resources and context, then calls the initAfterLayout hook. The activity is
 * on the shared event bus only between onResume and onPause, so bus events reach it only while it
 * is in the foreground.
 */
package com.pd.cowoutletplugin.activity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;

import com.pd.cowoutletplugin.util.BusProvider;
import com.pd.djn.ui.widget.HLoadingDialog;

/**
 * 所有activity的基类
 */
public abstract class BaseActivity extends FragmentActivity {

    protected int layoutId;
    protected LayoutInflater layoutInflater;
    protected Resources resources;
    protected Context context;
    /**
     * 加载对话框
     */
    private HLoadingDialog loadingDialog;


    /**
     * Creates the dialog on first use and reuses it afterwards; if it is already showing, its text
     * stays, so a second call with another string id changes nothing.
     */
    public void showLoadingDialog(Context context, int id) {
        if (loadingDialog == null) {
            loadingDialog = new HLoadingDialog(context);
        }
        if (!loadingDialog.isShowing())
            loadingDialog.show(context.getString(id));
    }
    /**
     * Only the first delay is used; with no delay given, the runnable is posted to run as soon as
     * possible.
     */
    public void postDelayed(Runnable runnable, Long... time) {
        if(time!=null&&time.length>0){
            handler.postDelayed(runnable, time[0]);
        }
        else handler.post(runnable);
    }
    public boolean isLoadingDialogShowing() {
        return loadingDialog != null && loadingDialog.isShowing();
    }
    public void dismissLoadingDialog() {
        if(loadingDialog!=null){
          loadingDialog.dismiss();
        }
    }

    /**
     * Built while the activity is constructed, so it runs posted work on that thread's looper.
     */
    protected Handler handler = new Handler();

    public abstract int getLayoutId();

    protected void initAfterLayout() {
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = getLayoutId();
        setContentView(layoutId);
        layoutInflater = getLayoutInflater();
        resources = getResources();
        context = this;
        initAfterLayout();
    }

    @Override
    protected void onDestroy() {
        dismissLoadingDialog();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    protected void onResume() {
        BusProvider.getInstance().register(this);
        super.onResume();
    }


}
