/*
 * Checked exception that carries only a message string and no cause or extra fields.
 */
package com.soltevo.android.td.lib;

public class DownloadException extends Exception {

    public DownloadException(String theMessage) {
        super(theMessage);
    }
}
