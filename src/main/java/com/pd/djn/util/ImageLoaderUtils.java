/*
 * Keeps one Universal Image Loader set up for the whole app, with memory and disk caching on by
 * default. Every later displayImage call uses those options, so init must run before the first
 * image is shown.
 */
package com.pd.djn.util;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The image loader, set up once for the app.
 */
public class ImageLoaderUtils {

    public static void init(Context context) {
        // The isInited check lets every screen call init freely, and only the first call builds
        // the configuration.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                    .defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                            .build())
                    .build());
        }
    }

    public static void displayImage(String url, ImageView view) {
        ImageLoader.getInstance().displayImage(url, view);
    }
}
