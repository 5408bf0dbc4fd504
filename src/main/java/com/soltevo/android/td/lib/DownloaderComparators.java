/*
 * Holds comparators for Downloader objects. DownloaderOrder sorts them by their order field in
 * ascending numeric order.
 */
package com.soltevo.android.td.lib;

import java.util.Comparator;

public class DownloaderComparators {

    public static class DownloaderOrder implements Comparator {

        public int compare(Downloader f1,Downloader f2) {
            return Long.valueOf(f1.order).compareTo(Long.valueOf(f2.order));
        }

        @Override
        public int compare(Object a, Object b) {
            // The raw Comparator entry point casts both arguments, so only Downloader instances
            // may be compared.
            return compare((Downloader)a,(Downloader)b);
        }
    }

}
