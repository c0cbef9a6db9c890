package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * STAND-IN for the Baidu map SDK (not served here; a map renderer): only the members the app
 * calls. It keeps what the screen sets so a run can read it back.
 */
public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        // Keeps only the id and loads no bitmap, unlike the SDK, which decodes the resource.
        return new BitmapDescriptor(null, resourceId);
    }

    /** Draws the view, measured to its content, into a bitmap. */
    public static BitmapDescriptor fromView(View view) {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getMeasuredWidth()), Math.max(1, view.getMeasuredHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return new BitmapDescriptor(bitmap, 0);
    }
}
