/*
 * Sorts history rows by their "filename" value; the static ascending flag flips the sign of the
 * result.
 */
package com.soltevo.android.td.lib.sort;

import com.soltevo.android.ui.ParamMap;

import java.util.Comparator;

/**
 * Orders history rows by file name, ignoring case. The direction is shared by every user.
 */
public class NameComparator implements Comparator<ParamMap> {
    public static boolean ascending = true;

    @Override
    public int compare(ParamMap a, ParamMap b) {
        // A missing name compares as the text "null" instead of throwing.
        int r = String.valueOf(a.get("filename")).compareToIgnoreCase(String.valueOf(b.get("filename")));
        return ascending ? r : -r;
    }
}
