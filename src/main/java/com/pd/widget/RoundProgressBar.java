/*
 * Reads colours, sizes, max and style once from the layout attributes. onDraw draws every shape
 * with one reused Paint, resetting its stroke, style and colour before each shape.
 */
package com.pd.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.pd.R;

/**
 * A ring that fills clockwise with the progress, the percentage in its middle. setProgress may be
 * called from any thread.
 */
public class RoundProgressBar extends View {

    public static final int STROKE = 0;
    public static final int FILL = 1;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int roundColor;
    private final int roundProgressColor;
    private final int textColor;
    private final float textSize;
    private final float roundWidth;
    private final int max;
    private final boolean textIsDisplayable;
    private final int style;
    private volatile int progress;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // getDimension's defaults are raw pixels, so when these attributes are absent, textSize 15
        // and roundWidth 5 are pixels, not sp or dp.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
        roundColor = a.getColor(R.styleable.RoundProgressBar_roundColor, Color.LTGRAY);
        roundProgressColor = a.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.GREEN);
        textColor = a.getColor(R.styleable.RoundProgressBar_textColor, Color.DKGRAY);
        textSize = a.getDimension(R.styleable.RoundProgressBar_textSize, 15);
        roundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth, 5);
        max = a.getInteger(R.styleable.RoundProgressBar_max, 100);
        textIsDisplayable = a.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
        style = a.getInt(R.styleable.RoundProgressBar_style, STROKE);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The centre is taken from the width alone, so the view must be square. Pulling the radius
        // in by half the stroke keeps the ring inside the bounds.
        float centre = getWidth() / 2f;
        float radius = centre - roundWidth / 2;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(roundWidth);
        paint.setColor(roundColor);
        canvas.drawCircle(centre, centre, radius, paint);

        // Progress above max draws a full ring showing "100%". With max 100 and progress 25, the
        // arc sweeps 90 degrees from the top (-90) and the text shows "25%".
        int shown = Math.min(progress, max);
        paint.setColor(roundProgressColor);
        paint.setStyle(style == FILL ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        RectF oval = new RectF(centre - radius, centre - radius, centre + radius, centre + radius);
        // In FILL style useCenter is true, so the arc becomes a filled pie slice rather than a
        // band.
        canvas.drawArc(oval, -90, 360f * shown / max, style == FILL, paint);

        if (textIsDisplayable && style == STROKE) {
            // The stroke width is reset and the style set to FILL so the text is drawn solid, not
            // outlined at the ring's width.
            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(textColor);
            paint.setTextSize(textSize);
            String percent = (int) (100f * shown / max) + "%";
            canvas.drawText(percent, centre - paint.measureText(percent) / 2, centre + textSize / 2, paint);
        }
    }

    public void setProgress(int progress) {
        // Negative values become 0. The field is volatile and postInvalidate may be called off the
        // UI thread, so a worker thread can report progress directly.
        this.progress = Math.max(0, progress);
        postInvalidate();
    }
}
