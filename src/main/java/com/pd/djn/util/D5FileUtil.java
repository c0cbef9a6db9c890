/*
 * Copies a file into D5Home on external storage under a new name, creating the folder on demand.
 */
package com.pd.djn.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The upload folder D5Home on the external storage, where files are copied before upload.
 */
public class D5FileUtil {

    public static File getUploadDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "D5Home");
        // Made on each call if absent; the result is not checked, so a failure shows up only when
        // a file is opened inside.
        dir.mkdirs();
        return dir;
    }

    /**
     * Copies the file into the upload folder under the new name; false when it cannot.
     */
    public static boolean copyFileAndRename(String path, String newName) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(path);
            // An existing file of that name is overwritten.
            out = new FileOutputStream(new File(getUploadDir(), newName));
            byte[] buf = new byte[8192];
            // read returns -1 at the end of the file, which stops the loop; the copy goes in 8 KB
            // blocks.
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // A missing source or an unwritable target ends up here as false.
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
