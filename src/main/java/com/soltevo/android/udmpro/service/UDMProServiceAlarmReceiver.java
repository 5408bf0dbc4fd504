/*
 * Fills in the base alarm receiver's setupLib hook with the same steps as the network-change
 * receiver: log, then obtain the library instance.
 */
package com.soltevo.android.udmpro.service;

import android.content.Context;

import com.soltevo.android.td.lib.service.ServiceAlarmReceiver;
import com.soltevo.android.udmpro.config.UDMProLib;
import com.soltevo.android.ui.UiUtils;

/**
 * Receives alarm broadcasts and sets up the library.
 */
public class UDMProServiceAlarmReceiver extends ServiceAlarmReceiver {
    @Override
    public void setupLib(Context applicationContext) {
        UiUtils.logDebug("UDMProServiceAlarmReceiver", "Setting up Lib");
        // The returned instance is ignored.
        UDMProLib.getUDMProLibInstance(applicationContext);
    }
}
