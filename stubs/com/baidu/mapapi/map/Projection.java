package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

/**
 * STAND-IN for the Baidu map SDK (not served here; a map renderer): only the members the app
 * calls. It keeps what the screen sets so a run can read it back.
 */
public class Projection {

    private final BaiduMap map;

    Projection(BaiduMap map) {
        this.map = map;
    }

    /** Pixels per degree at the map's zoom: 256 * 2^zoom / 360. */
    private double scale() {
        return 256 * Math.pow(2, map.getMapStatus().zoom) / 360;
    }

    public Point toScreenLocation(LatLng position) {
        LatLng centre = map.getMapStatus().target;
        // Baidu measures the point from the view's top-left; this stub gives a linear offset from
        // the map's centre.
        return new Point((int) Math.round((position.longitude - centre.longitude) * scale()),
                (int) Math.round((centre.latitude - position.latitude) * scale()));
    }

    public LatLng fromScreenLocation(Point point) {
        LatLng centre = map.getMapStatus().target;
        return new LatLng(centre.latitude - point.y / scale(), centre.longitude + point.x / scale());
    }
}
