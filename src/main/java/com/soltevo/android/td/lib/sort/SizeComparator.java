/*
 * Sorts history rows by the contentLength of the Download stored under "download"; the static
 * ascending flag flips the sign of the result.
 */
package com.soltevo.android.td.lib.sort;

import com.soltevo.android.td.lib.Download;
import com.soltevo.android.ui.ParamMap;

import java.util.Comparator;

/**
 * Orders history rows by the size of their download.
 */
public class SizeComparator implements Comparator<ParamMap> {
    public static boolean ascending = true;

    @Override
    public int compare(ParamMap a, ParamMap b) {
        // Long.compare gives the sign without subtracting the two lengths, so large lengths cannot
        // overflow the result.
        int r = Long.compare(((Download) a.get("download")).contentLength, ((Download) b.get("download")).contentLength);
        return ascending ? r : -r;
    }
}
