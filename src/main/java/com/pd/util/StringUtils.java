package com.pd.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtils {

    /**
     * Treats null, blank text and the word "null" in any case, ignoring surrounding spaces, as
     * empty.
     */
    public static boolean isNull(String str) {
        return (str == null || str.trim().equals("")
                || str.trim().equalsIgnoreCase("null"));
    }

    /**
     * weekdays and week need at least 7 entries. With no day chosen, the result is strToday if
     * time falls on today's date, else strTomorrow. With all seven chosen it is
     * strEveryday. Otherwise the chosen day names are joined with no separator.
     */
    public static String getWeekStr(long time, boolean[] weekdays, String[] week, String strToday, String strTomorrow, String strEveryday) {
        StringBuffer strbuf = new StringBuffer();
        String text = strTomorrow;// 默认一次性任务
        boolean arrayFlag = true;
        boolean nullFlag = true;
        for (int i = 0; i < 7; i++) {
            if (weekdays[i]) {
                strbuf.append(week[i]);
                nullFlag = false;
            } else {
                arrayFlag = false;
            }
        }
        if (nullFlag) {
            if (dateToStr(new Date(time), "yyyyMMdd").equals(dateToStr(new Date(), "yyyyMMdd"))) {
                text = strToday;
            } else {
                text = strTomorrow;
            }
        } else if (arrayFlag) {
            text = strEveryday;
        } else {
            text = strbuf.toString();
        }
        return text;
    }

    /**
     * Formats the date with the given pattern, or returns null on failure.
     */
    public static String dateToStr(Date date, String format) {
        String result = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            result = sdf.format(date);
        } catch (Exception e) {
            System.out.println("dateToStr" + " Exception:" + e.getMessage());

        }
        return result;
    }

    /**
     * True when the phone's Wi-Fi BSSID is the device's (ignoring case): then the device is on the
     * LAN and is reached by UDP, else through the TCP relay. Gives false when no BSSID reads.
     */
    public static boolean isUdp(Context context, String bssid) {
        String mac = DeviceUtils.getWifiBSSID(context);
        if (!isNull(mac)) {
            return mac.equalsIgnoreCase(bssid);
        } else {
            return false;
        }

    }

    /**
     * Puts a colon after every second character except at the end, e.g. "AABBCCDDEEFF" ->
     * "AA:BB:CC:DD:EE:FF". An odd length leaves one trailing character, e.g. "ABC" -> "AB:C". A
     * null mac throws.
     */
    public static String formatMac(String mac) {
        int index = 1;
        StringBuffer buf = new StringBuffer();
        for (int i = 0, size = mac.toCharArray().length; i < size; i++) {
            char c = mac.toCharArray()[i];
            buf.append(c);
            if (index % 2 == 0 && index != mac.toCharArray().length) {
                buf.append(":");
            }
            index++;
        }
        return buf.toString();
    }
}
