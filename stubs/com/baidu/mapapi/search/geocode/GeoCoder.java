package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

/**
 * STAND-IN for the Baidu map SDK (not served here; a map renderer): only the members the app
 * calls. It keeps what the screen sets so a run can read it back.
 */
public class GeoCoder {

    /** The places this geocoder knows: a name found in the address, and its latitude and longitude. */
    private static final Object[][] PLACES = { { "Beijing", 39.9042, 116.4074 }, { "北京", 39.9042, 116.4074 },
            { "Shanghai", 31.2304, 121.4737 }, { "上海", 31.2304, 121.4737 }, { "Guangzhou", 23.1291, 113.2644 },
            { "广州", 23.1291, 113.2644 }, { "Shenzhen", 22.5431, 114.0579 }, { "深圳", 22.5431, 114.0579 },
            { "Hong Kong", 22.3193, 114.1694 }, { "London", 51.5072, -0.1276 } };

    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    /** Answers on the main thread, as the SDK does; an address naming no known place is not found. */
    public boolean geocode(GeoCodeOption option) {
        // Baidu's geocoder asks its online service; this stub only matches the address text
        // against the fixed names above, first in table order, and reports any other address as
        // not found.
        LatLng found = null;
        String text = option.city + " " + option.address;
        for (Object[] place : PLACES) {
            if (text.contains((String) place[0])) {
                found = new LatLng((Double) place[1], (Double) place[2]);
                break;
            }
        }
        final GeoCodeResult result = new GeoCodeResult(found);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetGeoCodeResult(result);
                }
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
