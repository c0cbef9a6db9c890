package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * STAND-IN for the Baidu map SDK (not served here; a map renderer): only the members the app
 * calls. It keeps what the screen sets so a run can read it back.
 */
public class Marker {

    private final MarkerOptions options;

    Marker(MarkerOptions options) {
        this.options = options;
    }

    public String getTitle() {
        return options.title;
    }

    public LatLng getPosition() {
        return options.position;
    }
}
