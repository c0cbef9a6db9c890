package com.baidu.mapapi.map;

import android.graphics.Bitmap;

/**
 * STAND-IN for the Baidu map SDK (not served here; a map renderer): only the members the app
 * calls. It keeps what the screen sets so a run can read it back.
 */
public class BitmapDescriptor {

    final Bitmap bitmap;
    final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }
}
