/*
 * Reports the freshest last-known fix from the enabled system providers, wrapped in a BDLocation
 * and sent through a Handler message. No new fix is requested, so the answer can be old or
 * missing. AppEngine.init must have run, since the context comes from it.
 */
package com.pd.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;

import com.baidu.location.BDLocation;
import com.pd.engine.AppEngine;

/**
 * The phone's last known place: message 10010 with a BDLocation, or 10011 when there is none.
 */
public class BaiduLocation {

    public static final int WHAT_LOCATION = 10010;
    public static final int WHAT_LOCATION_FAILED = 10011;

    public void getLocation(Handler handler) {
        LocationManager manager = (LocationManager) AppEngine.getInstance().getContext()
                .getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        try {
            // Only enabled providers are listed, and the fix with the newest timestamp wins.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
        } catch (SecurityException e) {
            // Without location permission the lookup throws SecurityException, which counts as no
            // fix.
            last = null;
        }
        if (last == null) {
            handler.obtainMessage(WHAT_LOCATION_FAILED).sendToTarget();
            return;
        }
        BDLocation location = new BDLocation();
        location.setLatitude(last.getLatitude());
        location.setLongitude(last.getLongitude());
        location.setAltitude(last.getAltitude());
        // Only latitude, longitude and altitude are copied. The message is sent before getLocation
        // returns.
        handler.obtainMessage(WHAT_LOCATION, location).sendToTarget();
    }
}
