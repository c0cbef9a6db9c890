/*
 * One process-wide cached pool runs every task handed to excute, making threads as needed and
 * reusing idle ones, so tasks never wait for each other.
 */
package com.pd.communication;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The threads that run the HTTP tasks, of the app and of the plugin.
 */
public class ThreadPoolUtil {

    private static final ThreadPoolUtil instance = new ThreadPoolUtil();
    private final ExecutorService pool = Executors.newCachedThreadPool();

    public static ThreadPoolUtil getInstance() {
        return instance;
    }

    public void excute(Runnable task) {
        pool.execute(task);
    }
}
