/*
 * Gives an absolute path to a named folder under the app's cache directory, creating it with any
 * missing parents; when it already exists, the same path comes back.
 */
package com.pd.djn.common;

import android.content.Context;

import java.io.File;

/**
 * The app's folders for files it keeps.
 */
public class FileManager {

    /** The folder of that name in the app's cache, made if missing. */
    public static String getPathRoot(Context context, String name) {
        File dir = new File(context.getCacheDir(), name);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
