/*
 * Picks one row of a fixed country table for the phone; callers use that row for the dialling code
 * and the number pattern.
 */
package com.pd.djn.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * The countries the app signs in from: name, dialling code, ISO code, and the pattern of a
 * national mobile number ([4]).
 */
public class CountriesUtils {

    private static final String[][] COUNTRIES = {
            { "China", "86", "CN", "11", "^1[3-9][0-9]{9}$" },
            { "Hong Kong", "852", "HK", "8", "^[5-9][0-9]{7}$" },
            { "Taiwan", "886", "TW", "9", "^9[0-9]{8}$" },
            { "United States", "1", "US", "10", "^[2-9][0-9]{9}$" },
            { "United Kingdom", "44", "GB", "10", "^7[0-9]{9}$" } };

    /**
     * The country of the SIM, else of the phone's locale, else China.
     */
    public static String[] getCurrentCountry(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Takes an ISO code from the SIM; a missing service or an empty code falls back to the
        // locale's country.
        String iso = tm == null ? "" : tm.getSimCountryIso();
        if (iso == null || iso.isEmpty()) {
            iso = Locale.getDefault().getCountry();
        }
        for (String[] country : COUNTRIES) {
            // Case is ignored, so a SIM code "hk" finds Hong Kong; a code not in the table, say
            // "FR", ends at the China row.
            if (country[2].equalsIgnoreCase(iso)) {
                return country;
            }
        }
        return COUNTRIES[0];
    }
}
