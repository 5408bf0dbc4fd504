/*
 * Keeps per-version flags in the default shared preferences. resetVersionFlag stores false under
 * key + ":" + the named package's versionName. showVersionNotice passes a fixed version label to
 * UiUtils.showEulaDialog.
 */
package com.soltevo.android.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.preference.PreferenceManager;

public class VersionPreferences {

	public void resetVersionFlag(Activity a, String key, String pageName)
	{
		PackageInfo pInfo = null;
		try {
			pInfo = a.getPackageManager().getPackageInfo(pageName, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(a);
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean(key+":"+pInfo.versionName, false);
		ed.commit();
		
	}

	/*
	 * Show version message if it's the first time this version is run.
	 */
	static public void showVersionNotice(Activity a, Handler h, boolean showOldVersions) {
		String ver = "v1.2";


		// The dialog shows whenever showOldVersions is false, and otherwise only when the flag for
		// ver reads true.
		if (UiUtils.getBooleanPreference(a, ver) || !showOldVersions) {
			UiUtils.showEulaDialog(a, ver, h);
		}
	}

}
