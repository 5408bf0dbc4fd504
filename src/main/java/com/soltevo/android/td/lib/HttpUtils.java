/*
 * Closes an HTTP connection and its streams without letting an exception reach the caller. The
 * steps depend on the platform version: below KitKat, the streams and the connection are closed in
 * order on the calling thread. From KitKat on, only the connection is disconnected, on a separate
 * low-priority thread, and the streams passed in are not closed here.
 */
package com.soltevo.android.td.lib;

import android.os.Build;

import com.soltevo.android.ui.UiUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class HttpUtils {

    /**
     * Any argument may be null; each close or disconnect is skipped when its target is null.
     */
    public static void disconnectQuietly(final HttpURLConnection connection, final InputStream inStream , final OutputStream outStream){
        final String TAG_LOCAL = "HttpUtils";
        UiUtils.logDebug(TAG_LOCAL,"disconnect Disconnecting");

        // Below KitKat, the input stream is closed first, then the output stream, then the
        // connection, all before this method returns.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

            if( inStream!=null) {

                UiUtils.logDebug(TAG_LOCAL, "Closing in stream");
                try {
                    // A failed close prints its stack trace and does not stop the later steps.
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(outStream!=null) {

                UiUtils.logDebug(TAG_LOCAL, "Closing out stream");
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(connection!=null){
                UiUtils.logDebug(TAG_LOCAL,"Closing disconnect Detected prior Kit Kat version disconnecting started");
                // The connection is disconnected last, after both streams are closed.
                connection.disconnect();
                UiUtils.logDebug(TAG_LOCAL,"Closing disconnect Detected prior Kit Kat version disconnecting finish");
            }

        } else{
            UiUtils.logDebug(TAG_LOCAL, "Closing disconnect Detected Kit Kat and above");

            // disconnect on a background thread so the caller is not blocked
            Thread disconnectThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    UiUtils.logDebug(TAG_LOCAL, "Closing Disconnect Thread started...");
                    if(connection!=null) {
                        UiUtils.logDebug(TAG_LOCAL, "Closing Conn Thread");
                        try {
                            // Any exception from disconnect is caught and dropped, so the thread
                            // always reaches its final log line.
                            connection.disconnect();

                        } catch (Exception e){

                        }

                    }

                    UiUtils.logDebug(TAG_LOCAL, "Closing Disconnect Thread finish...");
                }
            });
            // Minimum priority and a fixed name; the method returns as soon as the thread is
            // started, without waiting for the disconnect.
            disconnectThread.setPriority(Thread.MIN_PRIORITY);
            disconnectThread.setName("DisconnectThread");

            disconnectThread.start();
        }

    }

}
