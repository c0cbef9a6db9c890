/*
 * Stores Wi-Fi passwords in the private "settings.data" preferences file, using the SSID itself as
 * the key. Saving again for the same SSID overwrites the earlier password.
 */
package com.pd.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePerenceUtils {

    /** The Wi-Fi password remembered for the SSID. */
    public static String getWifiPassWithSSID(Context context, String ssid) {
        return context.getSharedPreferences("settings.data", Context.MODE_PRIVATE).getString(ssid, "");
    }

    public static void saveWifiSSIDAndPass(Context context, String ssid, String pass) {
        SharedPreferences.Editor editor = context.getSharedPreferences("settings.data", Context.MODE_PRIVATE).edit();
        editor.putString(ssid, pass);
        // commit writes the change on the calling thread before returning.
        editor.commit();
    }
}
