/*
 * Preference screen whose constructor applies the locale held in UiUtils, and which accepts no
 * fragment name as valid.
 */
package com.soltevo.android.ui;

import android.preference.PreferenceActivity;

public class LocalizedPreferenceActivity extends PreferenceActivity {

	public  LocalizedPreferenceActivity(){
		UiUtils.applyLocaleConfiguration(this, null);
	}
	@Override
	public boolean isValidFragment(String fragmentName) {
		return false;
	}

}
