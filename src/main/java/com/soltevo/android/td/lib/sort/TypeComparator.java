/*
 * Sorts history rows by extension, ignoring case, and falls back to the full name so that rows of
 * one type stay in name order; the static flag reverses both keys.
 */
package com.soltevo.android.td.lib.sort;

import com.soltevo.android.ui.FileUtils;
import com.soltevo.android.ui.ParamMap;

import java.util.Comparator;

/**
 * Orders history rows by file extension, then by name.
 */
public class TypeComparator implements Comparator<ParamMap> {
    public static boolean ascending = true;

    @Override
    public int compare(ParamMap a, ParamMap b) {
        String nameA = String.valueOf(a.get("filename"));
        String nameB = String.valueOf(b.get("filename"));
        int r = FileUtils.getPathExtension(nameA).compareToIgnoreCase(FileUtils.getPathExtension(nameB));
        // Example: "b.mp3" and "A.MP3" share an extension, so the names decide and "A.MP3" comes
        // first.
        if (r == 0) r = nameA.compareToIgnoreCase(nameB);
        return ascending ? r : -r;
    }
}
