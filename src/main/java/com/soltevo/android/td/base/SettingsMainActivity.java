/*
 * Main settings screen. On creation it flags other screens for a refresh and gives each category
 * preference a click handler. A click opens DownloadConfig.settingsActivityClass and passes that
 * category's preference XML resource in the "xml_res" extra. onPreferencesSetup and
 * onSettingsLoaded are empty hooks for a subclass, and the order of calls in onCreate decides
 * which preferences each hook can see or change.
 */
package com.soltevo.android.td.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import com.soltevo.android.udmpro.R;
import com.soltevo.android.search.core.viewer.SearchFileManager;
import com.soltevo.android.td.ui.DownloadQueueFragment;
import com.soltevo.android.td.ui.HistoryFragment;
import com.soltevo.android.ui.LocalizedPreferenceActivity;

public class SettingsMainActivity extends LocalizedPreferenceActivity
{

	/**
	 * Holds this same instance; the anonymous click listeners start the category screens through
	 * it.
	 */
	public Activity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Set before super.onCreate so that the click listeners, which start activities through
		// this field, never see it null.
		activity = this;

		super.onCreate(savedInstanceState);

		Intent intent = new Intent();

		// Result 1001 is set up front, so the caller receives it however this screen is left.
		setResult(RequestCodes.requestDownloadStartLegacy, intent);

		// Runs before bindPreferenceCategories, because binding only finds preferences that exist
		// in the hierarchy at that point. onSettingsLoaded runs after binding.
		onPreferencesSetup();

		// These flags are raised on every creation of this screen, not only when a setting
		// changes.
		HistoryFragment.reloadPending=true;
		DownloadQueueFragment.refreshOnResume=true;

		SearchFileManager.hasDates = true;

		bindPreferenceCategories();

		onSettingsLoaded();

		// Looked up after onSettingsLoaded, so a summary set by that hook is the one that gets the
		// networks note appended.
		Preference advancedPref= findPreference("advancedSettingsPrefCat");
		if (advancedPref!=null && DownloadConfig.rootedNetworkOptions)
			advancedPref.setSummary(advancedPref.getSummary()+", Networks (Wifi & Cell - Rooted Devices)");

	}

    /**
     * Hook that runs after the categories are bound; it is empty here, so a subclass can change
     * preferences once the click handlers are in place.
     */
    public void onSettingsLoaded() {

    }

	/**
	 * Categories missing from the loaded hierarchy are skipped by bindPreferenceClick.
	 */
	public void bindPreferenceCategories() {

		// Each key here also needs a branch in getPreferenceXmlRes, or its screen opens with an
		// "xml_res" of 0.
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

	// Opens the settings screen for the given category when it is clicked
	public void bindPreferenceClick(final String prefKey){
		
		// Null when no preference has this key; the click binding is then skipped.
		Preference pref= findPreference(prefKey);

		if (pref!=null){

			Preference.OnPreferenceClickListener clk = new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(final Preference preference) {
					// Both are resolved at click time, so changes to
					// DownloadConfig.settingsActivityClass made after binding still apply.
					int xmlRes = getPreferenceXmlRes(prefKey);
					Class actClass = getTargetActivity(prefKey);
					// The screen is started through the base context of the activity field, with
					// the resource id as the only extra.
					Intent intent = new Intent(activity.getBaseContext(), actClass);
					Bundle extras = new Bundle();
					extras.putInt("xml_res", xmlRes);
					intent.putExtras(extras);

					activity.startActivity(intent);

					// Returning true marks the click as handled, so the preference does no default
					// handling of its own.
					return true;
				}
			};

			pref.setOnPreferenceClickListener(clk);
		}
	}
	
	/**
	 * The key is ignored: every category opens DownloadConfig.settingsActivityClass.
	 */
	private Class<?> getTargetActivity(final String prefKey)
	{
		return DownloadConfig.settingsActivityClass;
	}

	/**
	 * An unrecognised key yields 0, which is passed on as the "xml_res" extra.
	 */
	public int getPreferenceXmlRes(final String prefKey){
		// Keys are compared with exact, case-sensitive equals, one after another; for example
		// "filesPrefCat" fails the first seven tests and yields R.xml.settings_file.
		return (prefKey.equals("speedOptPrefCat")) ? R.xml.settings_speedopt :
				(prefKey.equals("autoRetryPrefCat")) ? R.xml.settings_autoretry :
						(prefKey.equals("webbrowserPrefCat")) ? R.xml.settings_webbrowser :
								(prefKey.equals("userInterfaceCatPref")) ? R.xml.settings_userinterface :
										(prefKey.equals("thumbnailsPrefCat")) ? R.xml.settings_thumbnails :
												(prefKey.equals("webpagePrefCat")) ? R.xml.settings_searchwebpages :
														(prefKey.equals("notificationsPrefCat")) ? R.xml.settings_notifications :
																(prefKey.equals("filesPrefCat")) ? R.xml.settings_file :
																		(prefKey.equals("servicePrefCat")) ? R.xml.settings_service :
																				(prefKey.equals("advancedSettingsPrefCat")) ? R.xml.settings_advanced : 0 ;
	}

	/**
	 * Hook that runs before binding; preferences must exist by the end of it for their category
	 * keys to get click handlers.
	 */
	public void onPreferencesSetup()
	{
		
	}
}
