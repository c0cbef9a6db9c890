/*
 * A process-wide singleton holding the application context, the Setting store, and one request
 * sender and one reply parser. init must run first: until it does, getSetting returns null and
 * getPhoneNum fails.
 */
package com.pd.engine;

import android.content.Context;

/**
 * The engine the app and the plugin share: settings, the phone's protocol id, and the senders
 * and parser of the cloud server's requests.
 */
public class AppEngine {

    private static final AppEngine instance = new AppEngine();

    private Context context;
    private Setting setting;
    private final ProtocolSendUtil sendUtil = new ProtocolSendUtil();
    private final ProtocolParserUtil parserUtil = new ProtocolParserUtil();

    public static AppEngine getInstance() {
        return instance;
    }

    /**
     * Safe to call again: each call takes the application context, which is the same one.
     */
    public synchronized void init(Context context) {
        // Keeping the application context means an activity passed in is not held after it closes.
        this.context = context.getApplicationContext();
        // Each call builds a new Setting over the same preferences file, so stored values carry
        // over.
        setting = new Setting(this.context);
    }

    /**
     * The second argument names the calling app (the app passes 2); one engine serves the app and
     * the plugin, so it is the same as init(context).
     */
    public void init(Context context, int appType) {
        init(context);
    }

    public Context getContext() {
        return context;
    }

    public Setting getSetting() {
        return setting;
    }

    /**
     * The phone's id in device frames: the hex digits of the stored phone, at most 16
     * ("+86-13800000000" gives "8613800000000").
     */
    public String getPhoneNum() {
        // Only hex digits are kept, so "+86-13800000000" becomes "8613800000000" (13 characters).
        // A longer result is cut to its first 16 characters.
        String id = setting.getPhoneNum().replaceAll("[^0-9a-fA-F]", "");
        return id.length() > 16 ? id.substring(0, 16) : id;
    }

    public ProtocolSendUtil getProtocolSendUtil() {
        return sendUtil;
    }

    public ProtocolParserUtil getProtocolParserUtil() {
        return parserUtil;
    }
}
