/*
 * Broadcast receiver for the retry alarm. It runs the setup hook, flags the service as woken by an
 * alarm and starts the batch service, without checking connectivity or settings.
 */
package com.soltevo.android.td.lib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soltevo.android.td.lib.DownloadHelper;

/**
 * Receives the retry alarm that DownloadHelper.scheduleRetryAlarm sets and has the download
 * service resume the failed downloads of the queue.
 */
public class ServiceAlarmReceiver extends BroadcastReceiver {

    /**
     * Sets up the configuration where no screen did; the app's receiver overrides it.
     */
    public void setupLib(Context applicationContext) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs before the service is started, so the library is configured by the time the service
        // comes up.
        setupLib(context.getApplicationContext());
        // Read by the service's onCreate, so it must be set before the service starts.
        DownloadService.alarmWake = true;
        DownloadHelper.startBatchService(context, true, false);
    }
}
