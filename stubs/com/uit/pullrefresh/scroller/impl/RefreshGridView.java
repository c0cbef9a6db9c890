package com.uit.pullrefresh.scroller.impl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

import com.uit.pullrefresh.listener.OnRefreshListener;

/**
 * STAND-IN for the pull-refresh library's grid (not served here): a grid that, pulled down by
 * more than 64dp while at its top, calls onRefresh once until loadCompelte is called.
 */
public class RefreshGridView extends GridView {

    private OnRefreshListener listener;
    private float downY;
    private boolean refreshing;

    public RefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void loadCompelte() {
        refreshing = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            boolean atTop = getChildCount() == 0 || (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= 0);
            if (atTop && !refreshing && listener != null
                    && event.getY() - downY > 64 * getResources().getDisplayMetrics().density) {
                refreshing = true;
                listener.onRefresh();
            }
        }
        return super.onTouchEvent(event);
    }
}
