/*
 * Maps wheel positions to the numbers min to max inclusive, each formatted with a printf pattern.
 */
package com.pd.util;

import android.content.Context;

/**
 * The numbers min to max for a wheel, each formatted, and the one the wheel shows as current.
 */
public class MyNumericAdapter {

    private final int min;
    private final int max;
    private final String format;
    private int currentItem;

    public MyNumericAdapter(Context context, int min, int max, int current) {
        this(context, min, max, "%d", current);
    }

    public MyNumericAdapter(Context context, int min, int max, String format, int current) {
        this.min = min;
        this.max = max;
        this.format = format;
        this.currentItem = current;
    }

    public int getItemsCount() {
        // The count is inclusive: min 1 and max 12 give 12 items, and index 3 shows "4" with the
        // default "%d".
        return max - min + 1;
    }

    public String getItemText(int index) {
        return String.format(format, min + index);
    }

    public boolean isCurrentItem(int index) {
        // currentItem is a wheel position, not a number: with min 1, position 0 is the item
        // showing "1".
        return index == currentItem;
    }

    public void setCurrentItem(int currentItem) {
        this.currentItem = currentItem;
    }
}
