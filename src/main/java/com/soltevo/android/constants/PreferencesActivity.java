/*
 * Adds the preferences of each XML resource id passed to onXmlResLoaded.
 */
package com.soltevo.android.constants;

import com.soltevo.android.td.base.SettingsActivity;

public class PreferencesActivity extends SettingsActivity {
	@Override
	public void onXmlResLoaded(int id) {
		addPreferencesFromResource(id);
	}

}
