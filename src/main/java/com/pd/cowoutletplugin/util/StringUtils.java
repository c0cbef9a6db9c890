package com.pd.cowoutletplugin.util;

import android.content.Context;

import com.pd.djn.common.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtils {

    /**
     * Treats null, blank text and the word "null" in any case, ignoring surrounding spaces, as
     * empty.
     */
    public static boolean isEmpty(String str) {
        return (str == null || str.trim().equals("")
                || str.trim().equalsIgnoreCase("null"));
    }

    /**
     * weekdays and week need at least 7 entries. With no day chosen, the result is strToday if
     * Utils.getCurrentSeconds() is at most time/1000, else strOnce. With all seven chosen it is
     * strEveryday. Otherwise the chosen day names are joined with no separator.
     */
    public static String formatRepeat(long time, boolean[] weekdays, String[] week, String strOnce, String strToday, String strEveryday) {
        StringBuffer strbuf = new StringBuffer();
        String _text = strOnce;// 默认一次性任务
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
            if (Utils.getCurrentSeconds() <= (int) (time / 1000)) {
                _text = strToday;
            } else {
                _text = strOnce;
            }
        } else if (arrayFlag) {
            _text = strEveryday;
        } else {
            _text = strbuf.toString();
        }
        return _text;
    }

    /**
     * Formats the date with the given pattern, or returns null on failure.
     */
    public static String formatDate(Date date, String format) {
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
     * Exact, case-sensitive match. Gives false when the local MAC reads as empty.
     */
    public static boolean isCurrentMac(Context context, String macAddress) {
        WIFIAdmin mAdmin = new WIFIAdmin(context);
        String mac = mAdmin.getMacAddress();
        if (!isEmpty(mac)) {
            return mac.equals(macAddress);
        } else {
            return false;
        }

    }

    /**
     * Puts a colon after every second character except at the end, e.g. "AABBCCDDEEFF" ->
     * "AA:BB:CC:DD:EE:FF". An odd length leaves one trailing character, e.g. "ABC" -> "AB:C". A
     * null mac throws.
     */
    public static String formatMacAddress(String mac) {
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
