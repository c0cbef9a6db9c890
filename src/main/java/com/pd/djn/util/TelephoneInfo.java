/*
 * Looks up a number in the contacts provider and returns the first matching display name, falling
 * back to the number itself.
 */
package com.pd.djn.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Lookups in the phone's contacts.
 */
public class TelephoneInfo {

    /** The contact's name for the number, or the number itself when no contact has it. */
    public static String getContactNameByPhoneNumber(Context context, String number) {
        // Encoding keeps characters such as + intact inside the filter URI's path.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME },
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            // Runs on the early return too, so the cursor is always closed.
            if (cursor != null) {
                cursor.close();
            }
        }
        return number;
    }
}
