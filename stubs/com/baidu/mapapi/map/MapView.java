package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * STAND-IN for the Baidu map SDK (not served here; a map renderer): only the members the app
 * calls. It keeps what the screen sets so a run can read it back.
 */
public class MapView extends View {

    private final BaiduMap map = new BaiduMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaiduMap getMap() {
        return map;
    }

    /** The stand-in holds nothing native to release. */
    public void onDestroy() {
    }

    /** A plain sheet: the centre, each marker as a dot with its title, and the info window. */
    @Override
    protected void onDraw(Canvas canvas) {
        // Unlike Baidu's MapView, which draws map tiles, this stub paints one flat colour, the
        // centre as text and each marker as a red dot with its title, never its icon.
        canvas.drawColor(Color.rgb(232, 240, 224));
        paint.setTextSize(14 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.DKGRAY);
        canvas.drawText(map.getMapStatus().target.toString(), 16, paint.getTextSize() + 8, paint);
        for (Marker marker : map.getMarkers()) {
            android.graphics.Point p = map.getProjection().toScreenLocation(marker.getPosition());
            float x = getWidth() / 2f + p.x, y = getHeight() / 2f + p.y;
            paint.setColor(Color.rgb(198, 40, 40));
            canvas.drawCircle(x, y, 12 * getResources().getDisplayMetrics().density, paint);
            paint.setColor(Color.BLACK);
            if (marker.getTitle() != null) {
                canvas.drawText(marker.getTitle(), x + 16 * getResources().getDisplayMetrics().density, y, paint);
            }
        }
        InfoWindow window = map.getInfoWindow();
        if (window != null && window.view.bitmap != null) {
            android.graphics.Point p = map.getProjection().toScreenLocation(window.position);
            canvas.drawBitmap(window.view.bitmap, getWidth() / 2f + p.x - window.view.bitmap.getWidth() / 2f,
                    getHeight() / 2f + p.y + window.yOffset - window.view.bitmap.getHeight(), null);
        }
    }
}
