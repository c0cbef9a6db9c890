/*
 * Decodes image files at a power-of-two sample size to save memory, and crops a bitmap to its
 * centre square drawn as an anti-aliased circle on a transparent background.
 */
package com.pd.djn.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Pictures read small and drawn round.
 */
public class ImageUtil {

    /**
     * Reads the picture scaled down by powers of two until its shorter side is at most
     * minSideLength (when positive) and it has at most maxNumOfPixels pixels (when positive).
     */
    public static Bitmap tryGetBitmap(String path, int minSideLength, int maxNumOfPixels) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode only fills outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles while halving again would still leave the shorter side at least minSideLength,
        // or while the pixel count is above maxNumOfPixels. For 4000x3000 with minSideLength 500
        // the result is 4, since 3000/8 = 375 is below 500; maxNumOfPixels 1000000 also gives 4,
        // since 12000000/16 = 750000. If neither limit is positive, sample stays 1.
        while ((minSideLength > 0 && Math.min(options.outWidth, options.outHeight) / (sample * 2) >= minSideLength)
                || (maxNumOfPixels > 0 && (long) options.outWidth * options.outHeight / (sample * sample) > maxNumOfPixels)) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /** The middle square of the picture inside a circle; null for a picture that could not be read. */
    public static Bitmap toRoundBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap round = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        // Shifts the shader by half the excess so that the centred square starts at the origin: a
        // 300x200 bitmap gives side 200 and a shift of -50, 0.
        matrix.setTranslate(-(bitmap.getWidth() - side) / 2f, -(bitmap.getHeight() - side) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        new Canvas(round).drawCircle(side / 2f, side / 2f, side / 2f, paint);
        return round;
    }
}
