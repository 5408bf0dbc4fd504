/*
 * Broadcast receiver for connectivity changes. It runs the setup hook, then starts the batch
 * download service only when the internet is reachable and the retry-when-online setting is on.
 */
package com.soltevo.android.td.lib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soltevo.android.td.base.SettingsActivity;
import com.soltevo.android.td.lib.DownloadHelper;

/**
 * Receives connectivity changes. When the network is back and the retry-when-online setting is
 * on, the download service resumes the failed downloads of the queue.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * Sets up the configuration where no screen did; the app's receiver overrides it.
     */
    public void setupLib(Context applicationContext) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs first, because the broadcast can arrive when no screen has configured the library;
        // it is given the application context, which outlives the receiver.
        setupLib(context.getApplicationContext());
        if (DownloadService.isInternetAvailable(context) && SettingsActivity.isAutoRetryWhenInternetAvail(context)) {
            DownloadHelper.startBatchService(context, true, false);
        }
    }
}
