/*
 * Serves picture rows from a static in-memory list as a ContentProvider. add and insert append
 * rows with a numbered _ID, query returns every row cut to the requested columns, and openFile
 * opens the file stored under a row's id. The list is static, so the registered provider and the
 * instances add creates share it. Nothing here clears it between tests.
 */
package com.pd.testing;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The phone's media store for a test: pictures with their file and album, kept in memory. */
public class MediaStoreProvider extends ContentProvider {

    /**
     * Row n (counting from 0) holds _ID n + 1, and openFile relies on that.
     */
    public static final List<Map<String, Object>> ROWS = new ArrayList<Map<String, Object>>();

    /** A picture already on the phone. */
    public static void add(File file, String album) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, album);
        // This fresh instance is not attached, so its getContext() would give null. The cache-dir
        // branch that calls it is never reached, because DATA is always set above.
        new MediaStoreProvider().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The Uri, selection, arguments and sort order are ignored. A column a row lacks reads as
        // null, and projection must not be null since its length is read.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : ROWS) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Map<String, Object> row = new HashMap<String, Object>();
        for (String key : values.keySet()) {
            row.put(key, values.get(key));
        }
        // Ids follow the list size: the first row gets 1, the fourth gets 4. Nothing here removes
        // rows, so the ids stay unique.
        long id = ROWS.size() + 1;
        row.put(MediaStore.Images.Media._ID, id);
        if (!row.containsKey(MediaStore.Images.Media.DATA)) {
            // A row inserted without a file gets a cache-dir path named media plus its id, such as
            // media4. The file itself is not created.
            row.put(MediaStore.Images.Media.DATA, new File(getContext().getCacheDir(), "media" + id).getAbsolutePath());
        }
        ROWS.add(row);
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The Uri's id picks row id - 1, so id 3 opens ROWS.get(2). An id outside the list throws
        // IndexOutOfBoundsException.
        File file = new File((String) ROWS.get((int) ContentUris.parseId(uri) - 1).get(MediaStore.Images.Media.DATA));
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Reports one row changed but changes nothing. Below, delete removes nothing and getType
        // calls every Uri a PNG.
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }
}
