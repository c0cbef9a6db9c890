package com.uit.pullrefresh.listener;

/**
 * STAND-IN for the pull-refresh library's listener (the library is not served here).
 */
public interface OnRefreshListener {

    void onRefresh();
}
