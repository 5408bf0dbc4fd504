/*
 * Keeps one lazily created UDMProLib per process behind a synchronized static getter, and runs the
 * settings initialization on every call, even when the instance already exists.
 */
package com.soltevo.android.udmpro.config;

import android.content.Context;

/**
 * The app's configuration where no screen has set it up: the download service and the broadcast
 * receivers get it before they read any setting.
 */
public class UDMProLib {
    private static UDMProLib instance;

    public static synchronized UDMProLib getUDMProLibInstance(Context context) {
        if (instance == null) {
            instance = new UDMProLib();
        }
        // Runs once per process; later calls return at once.
        AppSettingsInitializer.initialize(context);
        return instance;
    }
}
