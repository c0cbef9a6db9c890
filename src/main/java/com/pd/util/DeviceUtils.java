/*
 * Reads the phone's current Wi-Fi connection: every public method fetches a fresh WifiInfo through
 * the application context's WifiManager and returns its SSID, BSSID or hidden-network flag, so
 * each call reflects the connection at that moment.
 */
package com.pd.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class DeviceUtils {
    private static WifiInfo getConnectionInfo(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo();
    }

    /**
     * Wi-Fi-名称
     */
    public static String getWifiSSID(Context context) {
        String ssid = getConnectionInfo(context).getSSID();
        // The platform's unknown-SSID placeholder is treated like missing text, so callers get an
        // empty string instead of it.
        if (StringUtils.isNull(ssid) || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return "";
        } else {
            // Strips every double quote, so a quoted SSID comes back bare. Null, blank or "null"
            // text gives "".
            return ssid.replaceAll("\"", "");
        }
    }

    /**
     * Wi-Fi-Address
     */
    public static String getWifiBSSID(Context context) {
        return getConnectionInfo(context).getBSSID();
    }

    public static boolean isWifiHiddenSSID(Context context) {
        return getConnectionInfo(context).getHiddenSSID();
    }
}
