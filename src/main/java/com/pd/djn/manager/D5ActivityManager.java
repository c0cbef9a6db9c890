/*
 * Tracks open screens in the order they were added and, apart from them, the one screen that gets
 * replies. Every method is synchronized on the single instance, so callers on any thread see one
 * state.
 */
package com.pd.djn.manager;

import android.app.Activity;

import com.pd.djn.ui.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's open screens, and the one in front, which receives the cloud server's replies.
 */
public class D5ActivityManager {

    private static final D5ActivityManager instance = new D5ActivityManager();

    private final List<Activity> activities = new ArrayList<Activity>();
    /**
     * Set and cleared by the screens themselves; null while no screen is in front.
     */
    private BaseActivity current;

    public static D5ActivityManager getInstance() {
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        // Duplicates are not checked: adding a screen twice keeps two entries, and remove takes
        // out only the first.
        activities.add(activity);
    }

    public synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * The most recently opened screen of that class that is still open, or null.
     */
    public synchronized Activity getActivity(String className) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i).getClass().getName().equals(className)) {
                return activities.get(i);
            }
        }
        return null;
    }

    public synchronized BaseActivity getCurrentActivity() {
        return current;
    }

    public synchronized void setCurrentActivity(BaseActivity activity) {
        current = activity;
    }

    /**
     * Clears the screen in front only if it is still this one.
     */
    public synchronized void clearCurrentActivity(BaseActivity activity) {
        // Compares identity, so a screen leaving after another has taken the front does not clear
        // the newer one.
        if (current == activity) {
            current = null;
        }
    }
}
