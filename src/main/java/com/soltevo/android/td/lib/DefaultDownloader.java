/*
 * Subclass of Downloader that passes every constructor argument through unchanged and adds no
 * behaviour of its own.
 */
package com.soltevo.android.td.lib;

import android.content.Context;

public class DefaultDownloader extends Downloader {


    public DefaultDownloader(String url, String filePath, Context context, long position, long bytesEnd, long downloaded, int bufferSize, int index, long bytesStart, Download download) {
        super(url, filePath, context, position, bytesEnd, downloaded, bufferSize, index, bytesStart, download);
    }
}
