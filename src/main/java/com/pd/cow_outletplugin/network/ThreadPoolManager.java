package com.pd.cow_outletplugin.network;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The threads that run the plugin's HTTP tasks.
 */
public class ThreadPoolManager {

    private static final ThreadPoolManager instance = new ThreadPoolManager();
    private final ExecutorService pool = Executors.newCachedThreadPool();

    public static ThreadPoolManager getInstance() {
        return instance;
    }

    public void excuteTask(Runnable task) {
        pool.execute(task);
    }
}
