/*
 * Main settings screen: it adds the settings_main XML preferences, then passes ten category keys
 * to the inherited bindPreferenceClick.
 */
package com.soltevo.android.udmpro.config;

import com.soltevo.android.td.base.SettingsMainActivity;
import com.soltevo.android.udmpro.R;

public class UDMProSettingsMain extends SettingsMainActivity {

    @Override
    public void onPreferencesSetup() {
        addPreferencesFromResource(R.xml.settings_main);
    }


    @Override
    public void bindPreferenceCategories() {
        // Keys are passed in this order; renaming a category key in settings_main requires the
        // same change here.
        bindPreferenceClick("speedOptPrefCat");
        bindPreferenceClick("autoRetryPrefCat");
        bindPreferenceClick("webbrowserPrefCat");
        bindPreferenceClick("userInterfaceCatPref");
        bindPreferenceClick("thumbnailsPrefCat");
        bindPreferenceClick("webpagePrefCat");
        bindPreferenceClick("notificationsPrefCat");
        bindPreferenceClick("filesPrefCat");
        bindPreferenceClick("servicePrefCat");
        bindPreferenceClick("advancedSettingsPrefCat");
    }
}
