package com.pd.cowoutletplugin.util;

import android.content.Context;

public class DeviceUtils {
    /**
     * Wi-Fi-名称
     */
    public static String getSsid(Context context) {
        WIFIAdmin mAdmin = new WIFIAdmin(context);
        mAdmin.refreshConnectionInfo();
        String ssid = mAdmin.getSsid();
        if (StringUtils.isEmpty(ssid)) {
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
    public static String getMacAddress(Context context) {
        WIFIAdmin mAdmin = new WIFIAdmin(context);
        mAdmin.refreshConnectionInfo();
        return mAdmin.getMacAddress();
    }
}
