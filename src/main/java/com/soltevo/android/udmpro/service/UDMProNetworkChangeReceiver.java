/*
 * Overrides the shared network-change receiver's library setup step so it logs a debug message,
 * then obtains the UDM Pro library instance.
 */
package com.soltevo.android.udmpro.service;

import android.content.Context;

import com.soltevo.android.td.lib.service.NetworkChangeReceiver;
import com.soltevo.android.udmpro.config.UDMProLib;
import com.soltevo.android.ui.UiUtils;

public class UDMProNetworkChangeReceiver extends NetworkChangeReceiver {
    @Override
    public void setupLib(Context applicationContext) {
        UiUtils.logDebug("UDMProNetworkChangeReceiver", "Setting up Lib");
        // The returned instance is discarded; only the call itself matters here.
        UDMProLib.getUDMProLibInstance(applicationContext);
    }
}
