/*
 * Application subclass that, at process start, loads AsyncTask and applies the saved locale when
 * it differs from the device default, then reapplies it on each configuration change. restartApp
 * relaunches the app's launch activity by scheduling it through AlarmManager and then ending the
 * current process.
 */
package com.soltevo.android.ui;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import java.util.Locale;

public class OkyApplication extends Application {

    public static void restartApp(Context context)
    {
        try {
            if (context != null) {
                PackageManager mPackageManager = context.getPackageManager();
                if (mPackageManager != null) {
                    Intent mStartActivity = mPackageManager.getLaunchIntentForPackage(context.getPackageName());
                    if (mStartActivity != null) {
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Request code for the PendingIntent; with FLAG_CANCEL_CURRENT, any
                        // earlier pending intent with the same code and intent is replaced.
                        int mPendingIntentId = 223344;
                        PendingIntent mPendingIntent = PendingIntent.getActivity(context.getApplicationContext(), mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // The alarm fires about 100 ms later in wall-clock time, after System.exit
                        // has ended this process, so the launch intent starts a fresh process.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                        System.exit(0);
                    } else {
                        UiUtils.logError("OkyApplication", "Was not able to restart application, mStartActivity null");
                    }
                } else {
                    UiUtils.logError("OkyApplication", "Was not able to restart application, PM null");
                }
            } else {
                UiUtils.logError("OkyApplication", "Was not able to restart application, Context null");
            }
        } catch (Exception ex) {
            UiUtils.logError("OkyApplication", "Was not able to restart application");
        }
    }
    @Override
    public void onCreate() {
        try {
            // Forces AsyncTask's class to load and initialize on the thread running onCreate; any
            // failure is swallowed.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
        }

        applyLocale();

    }

    private void applyLocale() {
        String appLocal = UiUtils.readSavedLocale(this);
        String defMobileLocal = Locale.getDefault().toString();
        // The saved value is compared with the default's toString form, such as en_US, and the
        // locale is changed only when they differ.
        if (!appLocal.equals(defMobileLocal)) {
            UiUtils.logDebug("OkyApplication", "Setting Locale: " + UiUtils.getSavedLocale(this).toString());
            UiUtils.changeLocale(this, new Locale(UiUtils.getSavedLocale(this)), false);
            UiUtils.applyLocaleToApplication(this,getBaseContext().getResources().getConfiguration());
        }

    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs after the superclass handling, so the saved locale is laid onto the configuration
        // the system just delivered.
        UiUtils.applyLocaleToApplication(this,newConfig);

    }

}
