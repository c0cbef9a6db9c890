/*
 * Holds the single Otto bus. ThreadEnforcer.ANY lets any thread post, and subscribers run on the
 * posting thread.
 */
package com.pd.util;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The one event bus of the app and the plugin; network threads post to it.
 */
public class BusProvider {

    private static final Bus BUS = new Bus(ThreadEnforcer.ANY);

    public static Bus getInstance() {
        return BUS;
    }
}
