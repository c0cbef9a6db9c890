/*
 * Wraps the private "setting" SharedPreferences file with one getter and one setter per key. Every
 * setter commits synchronously on the calling thread, so the next getter sees the value. Getters
 * read the shared in-memory copy each time, so every Setting over this file agrees.
 */
package com.pd.engine;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The settings the app and the plugin share, kept in SharedPreferences and read live. String
 * getters give "" for a value never set.
 */
public class Setting {

    private final SharedPreferences sp;

    /**
     * Package-private; AppEngine.init creates one on each call.
     */
    Setting(Context context) {
        sp = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    /**
     * With "" as the default, a caller cannot tell an unset key from one stored as "". For
     * example, getUserId returns "" before login.
     */
    private String get(String key) {
        return sp.getString(key, "");
    }

    private void put(String key, String value) {
        // commit blocks until the write finishes, and its success result is ignored.
        sp.edit().putString(key, value).commit();
    }

    private void put(String key, int value) {
        sp.edit().putInt(key, value).commit();
    }

    private void put(String key, boolean value) {
        sp.edit().putBoolean(key, value).commit();
    }

    public String getUserId() {
        return get("user_id");
    }

    public void setUserId(String userId) {
        put("user_id", userId);
    }

    public String getAuthorCode() {
        return get("author_code");
    }

    public void setAuthorCode(String authorCode) {
        put("author_code", authorCode);
    }

    /** The full phone, "+86-13800000000", or "" when no one is logged in. */
    public String getPhoneNum() {
        return get("phone_num");
    }

    public void setPhoneNum(String phoneNum) {
        put("phone_num", phoneNum);
    }

    /** 0 the system's language, 1 Chinese, 2 English. */
    public int getLanguage() {
        // Read with getInt, so the key must have been written with putInt, as setLanguage does.
        return sp.getInt("language", 0);
    }

    public void setLanguage(int language) {
        put("language", language);
    }

    public void setLocalLanguage(int language) {
        // Stored under its own key, separate from the language read by getLanguage.
        put("local_language", language);
    }

    /** Whether switching an outlet plays its sound; on until turned off. */
    public boolean getIsDuang() {
        return sp.getBoolean("is_duang", true);
    }

    public void setIsDuang(boolean isDuang) {
        put("is_duang", isDuang);
    }

    /** "1" on. */
    public String getCallback() {
        return get("callback");
    }

    public void setCallback(String callback) {
        put("callback", callback);
    }

    public String getAppuse() {
        return get("appuse");
    }

    public void setAppuse(String appuse) {
        put("appuse", appuse);
    }

    public String getTrackrecord() {
        return get("trackrecord");
    }

    public void setTrackrecord(String trackrecord) {
        put("trackrecord", trackrecord);
    }

    /** The family members as the server's JSON text. */
    public String getMember() {
        return get("member");
    }

    public void setMember(String member) {
        put("member", member);
    }

    /** True until the first-launch tip has been shown. */
    public boolean getIsFirstFlag() {
        // Only setNotFirstFlag flips this flag, by writing false; clearing the app's data brings
        // the tip back.
        return sp.getBoolean("first", true);
    }

    public void setNotFirstFlag() {
        put("first", false);
    }

    /** True until the family page's help has been shown. */
    public boolean getIsFirstFlag4NewHelp() {
        return sp.getBoolean("first_help_family", true);
    }

    public void setNotFirstFlag4NewHelp() {
        put("first_help_family", false);
    }

    /** True until the device page's help has been shown. */
    public boolean getIsFirstFlag5NewHelp() {
        return sp.getBoolean("first_help_device", true);
    }

    public void setNotFirstFlag5NewHelp() {
        put("first_help_device", false);
    }
}
