/*
 * Sorts history rows by their "date" text, in the direction given by a static flag that every
 * instance shares.
 */
package com.soltevo.android.td.lib.sort;

import com.soltevo.android.ui.ParamMap;

import java.util.Comparator;

/**
 * Orders history rows by their "yyyy-MM-dd HH:mm:ss" date, whose text order is time order.
 */
public class DateComparator implements Comparator<ParamMap> {
    public static boolean ascending = true;

    @Override
    public int compare(ParamMap a, ParamMap b) {
        // String.valueOf turns a missing date into the text "null", so such a row sorts among the
        // dates instead of throwing.
        int r = String.valueOf(a.get("date")).compareTo(String.valueOf(b.get("date")));
        return ascending ? r : -r;
    }
}
