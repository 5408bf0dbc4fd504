/*
 * Settings screen that adds its preferences from whichever XML resource the base class reports
 * loaded.
 */
package com.soltevo.android.udmpro.config;

import com.soltevo.android.td.base.SettingsActivity;

public class UDMProSettings extends SettingsActivity {

    @SuppressWarnings("deprecation")
    @Override
    public void onXmlResLoaded(int xmlRes) {
        addPreferencesFromResource(xmlRes);
    }

}
