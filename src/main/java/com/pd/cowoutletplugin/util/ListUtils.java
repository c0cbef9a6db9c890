/*
 * Null-safe emptiness check: false for a null list or an empty one.
 */
package com.pd.cowoutletplugin.util;

import java.util.List;

public class ListUtils {
    public static boolean isNotEmpty(List<?> data) {
        return (data != null && data.size() > 0);
    }
}
