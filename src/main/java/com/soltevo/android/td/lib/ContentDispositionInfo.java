/*
 * Value holder filled from one HEAD response. The constructor only copies the four values, so the
 * -1 and null conventions depend on whoever builds it.
 */
package com.soltevo.android.td.lib;

/**
 * What a HEAD answer tells of a download: the file name from Content-Disposition, the URL it
 * redirects to (null when it does not), the content length (-1 when unknown) and the content type.
 */
public class ContentDispositionInfo {
    public String resolvedName;
    public String redirectUrl;
    public long contentLength;
    public String contentType;

    public ContentDispositionInfo(String resolvedName, String redirectUrl, long contentLength, String contentType) {
        this.resolvedName = resolvedName;
        this.redirectUrl = redirectUrl;
        this.contentLength = contentLength;
        this.contentType = contentType;
    }
}
