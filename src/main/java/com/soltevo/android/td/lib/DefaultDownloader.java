package com.soltevo.android.td.lib;

import android.content.Context;

/**
 * Passes every argument to Downloader unchanged and adds nothing.
 */
public class DefaultDownloader extends Downloader {


    public DefaultDownloader(String theURL, String theLocalFile, Context theContext, long rangeStart, long rangeEnd, long startOffset, int remoteIndex, int loopTimes, long order, Download theDownload) {
        super(theURL, theLocalFile, theContext, rangeStart, rangeEnd, startOffset, remoteIndex, loopTimes, order, theDownload);
    }
}
