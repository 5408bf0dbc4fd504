/*
 * Checked exception that carries only a message string and no cause or extra fields.
 */
package com.soltevo.android.td.lib;

public class DownloadStateException extends Exception {

    public DownloadStateException(String theMessage) {
        super(theMessage);
    }

}
