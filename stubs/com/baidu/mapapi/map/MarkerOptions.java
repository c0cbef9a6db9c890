package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * STAND-IN for the Baidu map SDK (not served here; a map renderer): only the members the app
 * calls. It keeps what the screen sets so a run can read it back.
 */
public class MarkerOptions extends OverlayOptions {

    LatLng position;
    BitmapDescriptor icon;
    String title;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }
}
