/*
 * Specialises NewDownloadActivity with this app's hooks: onCreate registers itself as the activity
 * and copies AppConfig.updateAvailable into adsEnabled before the base onCreate runs, and the
 * settings and browse intents open the classes named in DownloadConfig.
 */
package com.soltevo.android.turbobrowserlib;

import android.content.Intent;
import android.os.Bundle;

import com.soltevo.android.constants.PreferencesActivity;
import com.soltevo.android.config.AppConfig;
import com.soltevo.android.td.base.DownloadConfig;
import com.soltevo.android.td.ui.NewDownloadActivity;

public class BrowserActivity extends NewDownloadActivity {

    @Override
    public void captureActivity(){
        this.activity = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the base class already sees activity and adsEnabled set.
        captureActivity();
        adsEnabled = AppConfig.updateAvailable;
        super.onCreate(savedInstanceState);

    }

    @Override
    public Intent createSettingsIntent() {
        return new Intent(getBaseContext(), DownloadConfig.settingsMainClass);

    }

    @Override
    public Intent createBrowseIntent() {
        return new Intent(this, DownloadConfig.directoryManagerClass);
    }



    @Override
    public void onDontShowChanged(boolean dontShow) {
        // Stored inverted, so ticking don't-show switches the prompt off.
        PreferencesActivity.setPromptPref(activity, !dontShow);

    }
}
