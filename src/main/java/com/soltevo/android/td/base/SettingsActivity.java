/*
 * Runs the settings screen of the download library and acts as the static store that the rest of
 * the program reads its download options from. On creation it takes an XML resource id from the
 * launching intent or saved state and passes it to subclass hooks. It then records each list
 * preference's original summary and rewrites the summaries to show the current value above that
 * original text. A listener, registered in onResume and removed in onPause, reacts to edits: it
 * reschedules or cancels the retry alarm, asks to restart the app, or switches the custom network
 * adapter list on or off, and then refreshes the summaries. The static prefs field is shared by
 * the screen and the static getters; getters that don't null-check it need it assigned first,
 * either by onCreate or by one of the accessors that fill it lazily. Folder choices come back
 * through onActivityResult and are stored under "lastDir", and adapter choices are stored as one
 * comma-joined list of network type names.
 */
package com.soltevo.android.td.base;

import android.app.Activity;
import com.soltevo.android.udmpro.R;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.v4.provider.DocumentFile;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.soltevo.android.search.core.viewer.SearchFileManager;
import com.soltevo.android.td.lib.DownloadHelper;
import com.soltevo.android.td.lib.service.DownloadService;
import com.soltevo.android.td.ui.DownloadQueueFragment;
import com.soltevo.android.td.ui.HistoryFragment;
import com.soltevo.android.ui.FileUtils;
import com.soltevo.android.ui.LocalizedPreferenceActivity;
import com.soltevo.android.ui.OkyApplication;
import com.soltevo.android.ui.UiUtils;

import java.util.ArrayList;

public class SettingsActivity extends LocalizedPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Shared by every instance and every static accessor. It is assigned from the default
	 * SharedPreferences and never cleared in this class, so all readers of this field see the same
	 * store.
	 */
	static public SharedPreferences prefs;

	/**
	 * Original summaries from the XML, recorded in onCreate before updateSummaries first
	 * overwrites them. updateSummaries appends them after a newline, so keeping the originals
	 * stops the text from growing on each refresh.
	 */
	private CharSequence prioSummary;
	private CharSequence connTimeoutSummary;
	private CharSequence numChunkSummary;
	private CharSequence bufferSizeSummary;
	private CharSequence numDownSummary;
	private CharSequence autoRetryTrialsSummary;
	/**
	 * Set to this at the start of onCreate. The listener and updateSummaries use it for resources
	 * and as the context for helper calls.
	 */
	public Activity activity;
	/**
	 * Resource id read from the "xml_res" extra or from saved state. It stays 0 when neither is
	 * present and is handed to onXmlResLoaded.
	 */
	private int xmlRes;

	
	/**
	 * Stops listening before the screen leaves the foreground, because the listener calls
	 * findPreference on this screen. Summaries are refreshed once more on the way out.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(prefs!=null)
			prefs.unregisterOnSharedPreferenceChangeListener(
                prefsListener);
		updateSummaries();
	}

	/**
	 * Pairs with onPause so the listener is active only while the screen is visible. Summaries are
	 * rebuilt in case values changed while the screen was paused.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (prefs != null)
			prefs.registerOnSharedPreferenceChangeListener(prefsListener);
		updateSummaries();
	}


	/**
	 * Checks whether the Wifi option is enabled
	 */
	public static boolean isWifiOnEnabled(Context act) {
		// Reads the static prefs without filling it, so prefs must already be set. The context is
		// unused and the default is true.
		return prefs.getBoolean("wifiOnPref", true);
	}


	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set first so every later step in this method, and the listeners created below, can use
		// the field.
		activity = this;

		super.onCreate(savedInstanceState);
		
		// The result intent carries no data; the caller learns only the result code passed to
		// setResult.
		Intent mIntent = new Intent();
    	Bundle extras = getIntent().getExtras();
        // The launching intent's extra takes priority over saved state; with neither, xmlRes keeps
        // its default of 0.
        if (extras != null) {
        	xmlRes = extras.getInt("xml_res");        	
        } else
        	if (savedInstanceState != null) {
        		xmlRes = savedInstanceState.getInt("xml_res");
        	}
        setResult(RequestCodes.requestDownloadStartLegacy, mIntent);        		        	
    	// Hook, empty here, that receives the resource id. It runs before the debug preferences
    	// are appended and before any findPreference call below, so preferences it adds are found
    	// by them.
    	onXmlResLoaded(xmlRes);
    	
		if(DownloadConfig.debugEnabled){
			addDebugPreferences();
		}        			
		// Only the first instance fills the shared field; later instances reuse it.
		if (prefs == null)
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		HistoryFragment.reloadPending = true;
        DownloadQueueFragment.refreshOnResume = true;
		SearchFileManager.hasDates = true;				
		// Subclass hook, empty here, that runs after prefs is available and before the click
		// listeners and summaries are set up.
		setupPrefs();
		
		Preference pref = findPreference("showDownloadDir");
		if (pref != null) {
			// A stored tree URI is converted to a readable path for the summary. If the conversion
			// throws, the raw stored string is shown instead by the setSummary after the block.
			String downloadDir = SettingsActivity.getLastDir(SettingsActivity.this);
				if (downloadDir.startsWith("content:")) {				
					try {
						DocumentFile df = DocumentFile.fromTreeUri(this, Uri.parse(downloadDir));
						downloadDir = FileUtils.getDocumentPath(df);
						pref.setSummary(downloadDir);
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			pref.setSummary(downloadDir);
			// Tapping the folder entry hands off to DownloadHelper.requestStorageAccess and
			// consumes the click.
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					 DownloadHelper.requestStorageAccess(SettingsActivity.this);
					 return true;
				 }
			});
		}

		Preference networkAdapterTypeCustomListPref = findPreference("networkAdapterTypeCustomListPref");
		if(networkAdapterTypeCustomListPref!=null){
			// Opens the multi-choice dialog with the interfaces detected at tap time, so the row
			// labels match the current hardware.
			networkAdapterTypeCustomListPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					showAdapterSelectionDialog(SettingsActivity.this, DownloadHelper.getNetworkInterfaces(SettingsActivity.this));
					return true;
				}
			});
		}
		ListPreference listPref;
		listPref = (ListPreference) findPreference("numChunkPref");
		if (listPref != null) {
			// Clears the first-time flag on the first tap only. Returning false lets the default
			// list dialog still open.
			listPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					if(SettingsActivity.isFirstNumChunks(SettingsActivity.this)){
						SettingsActivity.setFirstNumChunks(SettingsActivity.this, false);
					}
			    	return false;
				}
			});
			CharSequence[] entries = listPref.getEntries();
			// Example: a thread count of 4 (if below maxConnections) labels entries[3]. This
			// assumes the list entries run 1, 2, 3 and so on in order. value must be at least 1
			// and no more than the number of entries, or the index is out of bounds.
			int value = Math.min(DownloadHelper.getThreadCount(), DownloadConfig.maxConnections);

			if(DownloadConfig.markRecommended){
				//Add a "Recommended" for the value
				entries[value-1] = entries[value-1] + " (Recommended)";
			}
			listPref.setEntries(entries);
			// Recorded after setEntries but before updateSummaries replaces the summary.
			numChunkSummary = listPref.getSummary();
		}
		listPref = (ListPreference) findPreference("bufferSizePref");
		if (listPref != null) {
			CharSequence[] entries = listPref.getEntries();
			// Index 6 is the seventh entry, so this list needs at least seven entries. Unlike the
			// other two lists, the suffix here comes from a string resource.
			if(DownloadConfig.markRecommended){
				//Add a "Recommended" for the value
				entries[6] = entries[6] + " (" + getString(R.string.Recommended) + ")";
			}
			listPref.setEntries(entries);
			bufferSizeSummary = listPref.getSummary();
		}
		listPref = (ListPreference) findPreference("numDownPref");
		if (listPref != null) {
			CharSequence[] entries = listPref.getEntries();
			// Marks the second entry, so the list needs at least two entries.
			if(DownloadConfig.markRecommended){
				//Add a "Recommended" for the value
				entries[1] = entries[1] + " (Recommended)";
			}
			listPref.setEntries(entries);
			numDownSummary = listPref.getSummary();
		}
		// These lists keep their original summaries and get no recommended marker.
		listPref = (ListPreference) findPreference("autoRetryTrialsPref");
		if (listPref != null) {
			autoRetryTrialsSummary = listPref.getSummary();
		}		
		listPref = (ListPreference) findPreference("connTimeoutIntervalPref");
		if (listPref != null) {			
			connTimeoutSummary = listPref.getSummary();
		}		
		listPref = (ListPreference) findPreference("prioPref");
		if (listPref != null) {
			prioSummary = listPref.getSummary();
		}
		// Runs only after every original summary is recorded. Running it earlier would record the
		// rewritten text and repeat it on each refresh.
		updateSummaries();

		// Removal runs before the refresh. When the adapter preferences are gone, the refresh
		// finds them missing and returns early.
		hideNetworkPrefs();
		refreshNetworkAdapterPrefs();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The first branch tests the result code and the second tests the request code. A 10001
		// result reads the folder from the "currDir" extra, so data must be non-null in that
		// branch.
		if (resultCode == 10001) {
			
			String currentDir = SettingsActivity.getLastDir(this);
			
			Bundle extras = data.getExtras();
			// Without extras nothing is stored, and the trailing updateSummaries is skipped as
			// well.
			if (extras == null) {
				return;
			}
		
			String viewDirPath = extras.getString("currDir");
			
			// A blank or missing path leaves the stored folder unchanged.
			if (viewDirPath != null && !viewDirPath.trim().equals("")) {
			
				SettingsActivity.setLastDir(this, viewDirPath);
				
				Preference pref = findPreference("showDownloadDir");
				if (pref != null) {
					String downloadDir = SettingsActivity.getLastDir(SettingsActivity.this);
						if (downloadDir.startsWith("content:")) {				
							try {
								DocumentFile df = DocumentFile.fromTreeUri(this, Uri.parse(downloadDir));
								downloadDir = FileUtils.getDocumentPath(df);
									
							}catch (Exception e) {
								e.printStackTrace();
							}
						}				
					pref.setSummary(downloadDir);
				}
			}
		} else if (requestCode == 10004 && data != null) {
				// The picked tree URI is stored in string form, so later reads take the branches
				// that test for the "content:" prefix.
				Uri url = data.getData();
				DocumentFile df = DocumentFile.fromTreeUri(activity, url);
				String path = url.toString();
				
				setLastDir(activity, path);
				
				// takePersistableUriPermission accepts only the read and write grant bits, so
				// every other flag from the result intent is masked out. Keeping the grant lets
				// the stored folder stay usable after the app restarts.
				int takeFlags = data.getFlags();
		        takeFlags &= 
		                (Intent.FLAG_GRANT_READ_URI_PERMISSION | 
		                 Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		        getContentResolver().takePersistableUriPermission(url, takeFlags);
				
				// In this branch the summary changes only when the stored value is a content URI
				// that converts without error.
				Preference pref = findPreference("showDownloadDir");
				if (pref != null) {
					String downloadDir = SettingsActivity.getLastDir(SettingsActivity.this);
						if (downloadDir.startsWith("content:")) {				
							try {
								df = DocumentFile.fromTreeUri(this, Uri.parse(downloadDir));
								downloadDir = FileUtils.getDocumentPath(df);							
								pref.setSummary(downloadDir);
							}catch (Exception e) {
								e.printStackTrace();
							}
						}				
				}			
		}			
		// Runs for every result except the early return on missing extras.
		updateSummaries();
	}

	/**
	 * Rebuilds each summary from the current stored value. Count lists pick a singular or plural
	 * word by whether the value equals "1", then add a newline and the original summary recorded
	 * in onCreate.
	 */
	public void updateSummaries() {
		Preference pref = findPreference("autoRetryIntervalPref");		
		if(pref!=null){
		// getAutoRetryInterval ignores its context argument and reads the static prefs, so passing
		// null works here.
		pref.setSummary(activity.getResources().getString(R.string.AutoRetryEvery) + " "
				 + SettingsActivity.getAutoRetryInterval(null) +" mins");
		}


		ListPreference numChunkPref = (ListPreference) findPreference("numChunkPref");
		if (numChunkPref != null) {
			final String value = numChunkPref.getValue();
			// For a value of "4" the summary becomes "4", a space, the plural connections string,
			// a newline and numChunkSummary. Only "1" selects the singular word.
			numChunkPref.setSummary(value
					+ (value.equals("1") ? " "
							+ activity.getResources().getString(
									R.string.ConnectionSingular) : " "
							+ activity.getResources().getString(
									R.string.ConnectionsPlural)) + "\n" + numChunkSummary);
		}
		// Built from the value, the concurrent word and then the singular or plural download noun,
		// with the singular noun used for "1".
		ListPreference listPref = (ListPreference) findPreference("numDownPref");
		if (listPref != null) {
			final String value = listPref.getValue();
			listPref.setSummary(value
					+ " "
					+ activity.getResources().getString(R.string.Concurrent)
					+ (value.equals("1") ? " "
							+ activity.getResources().getString(
									R.string.DownloadNounSingular) : " "
							+ activity.getResources().getString(
									R.string.DownloadsNounPlural)
					)
					+ "\n" + numDownSummary);
		}
		ListPreference bufferSizePref = (ListPreference) findPreference("bufferSizePref");
		if (bufferSizePref != null) {
			final String value = bufferSizePref.getValue();
			// The unit words are fixed English text; a value of "32768" shows "32768 Bytes"
			// followed by the original summary.
			bufferSizePref.setSummary(value + ""
					+ (value.equals("1") ? " Byte" : " Bytes"
							) + "\n" + bufferSizeSummary);
		}
		ListPreference autoRetryTrialsPref = (ListPreference) findPreference("autoRetryTrialsPref");
		if (autoRetryTrialsPref != null) {
			final String value = autoRetryTrialsPref.getValue();
			
			autoRetryTrialsPref.setSummary(value
					+ (value.equals("1") ? " "
							+ activity.getResources().getString(
									R.string.TrialSingular) : " "
							+ activity.getResources().getString(
									R.string.TrialsPlural)) + "\n" + autoRetryTrialsSummary);
		}
		// These lists show only the readable entry that matches the stored value, with no original
		// text.
		listPref = (ListPreference) findPreference("completionPref");
		if (listPref != null) {
			listPref.setSummary((String) listPref.getEntry());
		}			
		listPref = (ListPreference) findPreference("speedPref");
		if (listPref != null) {
			listPref.setSummary((String) listPref.getEntry());
		}					
		listPref = (ListPreference) findPreference("exitPref");
		if (listPref != null) {
			listPref.setSummary((String) listPref.getEntry());
		}					
		listPref = (ListPreference) findPreference("overwritePref");
		if (listPref != null) {
			listPref.setSummary((String) listPref.getEntry());
		}
		listPref = (ListPreference) findPreference("iconSizePref");
		if (listPref != null) {
			listPref.setSummary((String) listPref.getEntry());
		}
		listPref = (ListPreference) findPreference("thumbnailQualityPref");
		if (listPref != null) {
			listPref.setSummary((String) listPref.getEntry());
		}		
		listPref = (ListPreference) findPreference("prioPref");
		if (listPref != null) {
			// Priority pairs its entry label with its recorded original summary.
			listPref.setSummary((String) listPref.getEntry() + "\n" + prioSummary);
		}
		listPref = (ListPreference) findPreference("modePref");
		if (listPref != null) {
			listPref.setSummary((String) listPref.getEntry());
		}		

	}

	/**
	 * Empty hook for subclasses, called from onCreate once prefs is available.
	 */
	public void setupPrefs(){
	}
	
	/**
	 * Returns whether multiple notifications or a single updated notification
	 * should be shown.
	 */
	public static boolean isMultiNotif(Context act) {
		return prefs.getBoolean("multiNotifPref", DownloadConfig.defaultMultiNotif);

	}

	/**
	 * Returns the priority option
	 */
	public static int getPriority(Context act) {
		// List preferences store strings, so the value is parsed on each call. A stored text that
		// isn't a number makes parseInt throw.
		return Integer
				.parseInt(prefs.getString("prioPref", DownloadConfig.defaultPriority));
	}
	
	
	public static boolean isCookiesEnabled(Context act) {
		return prefs.getBoolean("enableCookiesPref",
				DownloadConfig.defaultCookiesEnabled);
	}

	public static boolean isThirdPartyCookiesEnabled(Context act) {
		return prefs.getBoolean("enableThirdPartyCookiesPref",
				DownloadConfig.defaultThirdPartyCookiesEnabled);
	}

	public static boolean isHttpAuthEnabled(Context act) {
		return prefs.getBoolean("enableHTTPAuthPref", DownloadConfig.defaultHttpAuthEnabled);
	}

	public static boolean isDownloadProgressShown(Context act) {
		return prefs.getBoolean("showDownloadProgressPref",
				DownloadConfig.defaultDownloadProgressShown);
	}

	public static boolean isForeground(Context act) {
		return prefs.getBoolean("foregroundPref", true);
	}


	public static boolean isStopServiceEnabled(Context act) {
		return prefs.getBoolean("stopServicePref", DownloadConfig.defaultStopService);
	}


	public static boolean isReserved(Context act) {
		// Fixed answer that ignores both the context and the stored preferences, as does
		// isDeprecated below.
		return false;
	}

	public static boolean isDeprecated(Context act) {
		return false;
	}

	public static boolean isJavaEnabled(Context act) {
		return prefs.getBoolean("javasPref", DownloadConfig.defaultJavaEnabled);
	}

	public static boolean isPluginsEnabled(Context act) {
		return prefs.getBoolean("pluginsPref", DownloadConfig.defaultPluginsEnabled);
	}

	public static boolean isNotifEnabled(Context act) {
		return prefs.getBoolean("notifPref", true);
	}

	public static boolean isNotifyOnStart(Context act) {
		return prefs.getBoolean("notifStartedPref", DownloadConfig.defaultNotifyOnStart);
	}

	public static boolean isNotifyOnComplete(Context act) {
		return prefs.getBoolean("notifCompletedPref", DownloadConfig.defaultNotifyOnComplete);
	}

	public static boolean isNotifyOnFail(Context act) {
		return prefs.getBoolean("notifFailedPref", DownloadConfig.defaultNotifyOnFail);
	}

	public static boolean isSoundNotif(Context act) {
		return prefs.getBoolean("soundNotifPref", DownloadConfig.defaultSoundNotif);
	}

	public static boolean isVibrationNotif(Context act) {
		return prefs.getBoolean("vibrationNotifPref",
				DownloadConfig.defaultVibrationNotif);
	}

	public static boolean isLightsNotif(Context act) {
		return prefs.getBoolean("lightsNotifPref",
				DownloadConfig.defaultLightsNotif);
	}

	public static boolean isNoPopups(Context act) {
		return prefs.getBoolean("noPopupsPref",
				DownloadConfig.defaultNoPopups);
	}

	public static int getBufferSizeBytes(Context act) {
		return Integer.parseInt(prefs.getString("bufferSizePref",  "32768"));
	}

	/**
	 * Stored as a string because the list preference that edits this key works with string values.
	 * commit writes synchronously before returning.
	 */
	public static void setNumChunks(Context act, int val) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("numChunkPref", "" + val);
		edit.commit();
	}

	public static int getNumChunks(Context act) {
		return Integer.parseInt(prefs.getString("numChunkPref",
				DownloadConfig.defaultNumChunks));
	}

	
	public void confirmRestart() {
		// While any download is active, a toast is shown instead of the dialog.
		if(DownloadService.countActive()>0){
			UiUtils.showLongCenterToast(activity, getResources().getString(R.string.downloadsAreRunningPleasePauseAndClearCacheAgain));
			return;
		}else{
			AlertDialog ad = new AlertDialog.Builder(activity).create();
			ad.setTitle(getResources().getString(R.string.restart));
	
			// The message view is empty, so the dialog shows only its title and buttons.
			TextView messageView = new TextView(activity);
			messageView.setTextSize(15);
			messageView.setPadding(10, 10, 10, 10);
			messageView.setText("");
	
			ad.setView(messageView);
	
			ad.setButton(AlertDialog.BUTTON_POSITIVE,
					getResources().getString(R.string.restartNow), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Checked again on confirm because downloads can start while the
							// dialog is open.
							if(DownloadService.countActive()>0){
								UiUtils.showLongCenterToast(activity, activity.getResources().getString(R.string.downloadsAreRunningPleasePauseAndClearCacheAgain));
								return;
							}
							// The service is shut down before the restart is scheduled.
							DownloadService.shutdownService(false);
							restartApp(activity);
						}
					});
			// Cancel only dismisses the dialog; the setting that triggered it stays saved.
			ad.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
	
						}
					});
			ad.show();
		}
	}
	
	
	
	/**
	 * Shows a toast, then runs the restart 3000 ms later on the main looper, so the toast appears
	 * before the restart begins.
	 */
	private void restartApp(final Activity act) {
		 //force a complete restart
		 UiUtils.showShortCenterToast(act, act.getResources().getString(R.string.PleaseWaitRestartingApp)); 
		 new Handler(Looper.getMainLooper()).postDelayed(new Runnable() { 
			    @Override 
			        public void run() { 
			        OkyApplication.restartApp(act);
			    }	
		    },3000);
	}
		
	/**
	 * Returns the user agent option to use for http requests
	 */
	public static int getUserAgent(Context act) {
		return Integer.parseInt(prefs.getString("userAgentPref", "1"));
	}


	public static int getNumDownloads(Context act) {
		return Integer
				.parseInt(prefs.getString("numDownPref", DownloadConfig.defaultNumDownloads));
	}

	/**
	 * Returns the completion action to use on download complete
	 */
	public static int getCompletion(Context act) {
		return Integer.parseInt(prefs.getString("completionPref", "1"));
	}

	/**
	 * Returns the overwrite action to use on file clash
	 */
	public static int getOverwrite(Context act) {
		return Integer.parseInt(prefs.getString("overwritePref", DownloadConfig.defaultOverwrite));
	}


	public static int getIconSize(Context act) {
		return Integer.parseInt(prefs.getString("iconSizePref", DownloadConfig.defaultIconSize));
	}
	
	public static int getSpeed(Context act) {
		return Integer.parseInt(prefs.getString("speedPref", "1"));
	}

	public static boolean isThumbnailsEnabled(Context act) {
		return prefs.getBoolean("enableThumbnailsPref", DownloadConfig.defaultThumbnailsEnabled);
	}
	
	public static boolean isThumbnailsNotifEnabled(Context act) {
		return prefs.getBoolean("enableThumbnailsNotifPref", DownloadConfig.defaultThumbnailsNotifEnabled);
	}

	/**
	 * Returns the download handler mode
	 */
	public static int getMode(Context act) {
		return Integer.parseInt(prefs.getString("modePref", "1"));
	}
	
	
	public static int getThumbnailQuality(Context act) {
		return Integer.parseInt(prefs.getString("thumbnailQualityPref", "1"));
	}
	
	

	public static void setLastDir(Context act, String dir) {
		// Holds either a file path or a content URI string; readers in this class tell them apart
		// by the "content:" prefix.
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("lastDir", dir);
		edit.commit();
	}

	public static String getLastDir(Context act) {
		return prefs.getString("lastDir", DownloadConfig.defaultDownloadDir);
	}

	public static int getConnTimeout(Context act) {
		// The default socket timeout is turned into a string so both cases go through parseInt.
		return Integer.parseInt(prefs.getString("connTimeoutIntervalPref",
				""+DownloadConfig.socketTimeoutMillis));
	}

	public static boolean isChainedModeEnabled(Context act) {
		return prefs.getBoolean(DownloadConfig.connectionModePrefKey, DownloadConfig.defaultConnModeDef);
	}

/**
 * Empty hook that receives the resource id from onCreate.
 */
public void onXmlResLoaded(int res){
}
 
 
/**
 * Appends the debug screen to whatever is already loaded; onCreate calls it only when debug is
 * enabled.
 */
public void addDebugPreferences(){
	addPreferencesFromResource(R.xml.settings_debug);	
}

public static boolean isScreenOn(Activity act) {
	return prefs.getBoolean("screenOnPref", false);
	}

/**
 * Whether adding a download goes back to the queue page of the Downloads window.
 */
public static boolean isSwitchToQueueEnabled(Activity act) {
	return prefs.getBoolean("switchToQueuePref", true);
	}

public static boolean isAlwaysEnabled(Activity act) {
	// Always true, independent of the stored preferences.
	return true;
	}

public static void setPromptPref(Activity act, boolean val) {

	SharedPreferences.Editor edit = prefs.edit();
	edit.putBoolean("promptPref", val);
	edit.commit();

	return;
	}

public static int getExitAction(Activity act) {
	return Integer.parseInt(prefs.getString("exitPref", "3"));
	}

public static int getNotificationOpen(Context act) {
	return Integer.parseInt(prefs.getString("notificationOpenPref", DownloadConfig.defaultNotificationOpen));
	}

public static boolean isPauseEnabled(Activity act) {
	return prefs.getBoolean("enablePausePref", DownloadConfig.defaultPauseEnabled);
	}

public static boolean isFlashMsgEnabled(Context act) {
	return prefs.getBoolean("enableFlashMsgPref", DownloadConfig.defaultFlashMsgEnabled);
}

public static boolean isTurboModeEnabled(Context act) {
	return prefs.getBoolean("enableTurboModePref", DownloadConfig.defaultTurboModeEnabled);
}
			
public static boolean isAutoRetryOnInterval(Context act) {		
	
		// Unlike the simple getters, this one fills the static prefs when it is still null, so it
		// works before the settings screen has ever been created.
		if(prefs == null){
			prefs = PreferenceManager.getDefaultSharedPreferences(act);
		}				
		return prefs.getBoolean("autoRetryOnIntervalPref", DownloadConfig.defaultAutoRetryOnInterval);
	}

public static long getAutoRetryInterval(Context act) {
	// Parsed as an int and widened to long on return.
	return Integer.parseInt(prefs.getString("autoRetryIntervalPref", DownloadConfig.defaultAutoRetryInterval));
}

public static long getAutoRetryTrials(Context act) {
	return Integer.parseInt(prefs.getString("autoRetryTrialsPref", DownloadConfig.defaultAutoRetryTrials));
		}

public static boolean isAutoRetryForceReconnectWifi(Context act) {
		
		if(prefs == null){
			prefs = PreferenceManager.getDefaultSharedPreferences(act);
		}				
		return prefs.getBoolean("autoRetryForceReconnectWifiPref", DownloadConfig.defaultAutoRetryForceReconnectWifi);
}

public static boolean isAutoRetryOnlyWifi(Context act) {		
		
		if(prefs == null){
			prefs = PreferenceManager.getDefaultSharedPreferences(act);
		}				
		return prefs.getBoolean("autoRetryOnlyWifiPref", DownloadConfig.defaultAutoRetryOnlyWifi);
}

	public static boolean isAutoRetryWhenInternetAvail(Context act) {
		
		if(prefs == null){
			prefs = PreferenceManager.getDefaultSharedPreferences(act);
		}				
		return prefs.getBoolean("autoRetryWhenInternetAvailPref", DownloadConfig.defaultAutoRetryWhenInternetAvail);
	}
	
	/**
	 * Empty. Change handling lives in prefsListener, which is the listener actually registered in
	 * onResume.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
	}

	/**
	 * Registered only while the screen is resumed. Every change first recomputes the thumbnail
	 * size, then branches on the key, and finally refreshes the summaries.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		public void onSharedPreferenceChanged(SharedPreferences prefs,
				String key) {
			SearchFileManager.iconSize = DownloadHelper.getThumbnailSize(activity);

			// A change to either the switch or the interval schedules the alarm when retrying is
			// on and cancels it when retrying is off.
			if(key.equals("autoRetryOnIntervalPref")||key.equals("autoRetryIntervalPref")) {
			    	if (isAutoRetryOnInterval(activity)) {
						DownloadHelper.scheduleRetryAlarm(activity);
					} else {
						DownloadHelper.cancelRetryAlarm(activity);
					}
			}else if(key.equals("autoRetryIncludePausedAndQueuedPref")) {
					// This branch only schedules. Turning the include-paused option off leaves any
					// existing alarm in place.
					if (isAutoRetryOnInterval(activity)&&isAutoRetryIncludePaused(activity)) {
						DownloadHelper.scheduleRetryAlarm(activity);
					}
			} else if (key.equals("uiModePref")) {
				// The new UI mode is already saved when this runs, so it stays saved even if the
				// restart is refused or cancelled.
				confirmRestart();
			}else if (key.equals("networkAdapterTypePref")) {
				// Type 3 enables the custom list and opens the picker at once; any other type
				// disables it.
				int networkType = getNetworkAdapterType(activity);
				Preference adapterCustomPref = findPreference("networkAdapterTypeCustomListPref");
				if (networkType == 3) {//Custom List
					if (adapterCustomPref != null) {
						adapterCustomPref.setEnabled(true);
					}
					//Also Force Detection and presentation of selection dialog
					ArrayList<DownloadHelper.LocalAddress> detectedNetworkInterfaces = DownloadHelper.getNetworkInterfaces(SettingsActivity.this);
					showAdapterSelectionDialog(SettingsActivity.this, detectedNetworkInterfaces);
				} else {
					if (adapterCustomPref != null) {
						adapterCustomPref.setEnabled(false);
					}
				}
				// Rebuilds both adapter summaries after the enabled state changes.
				refreshNetworkAdapterPrefs();
				
			}

			updateSummaries();
		}
	};
	

	public static boolean isShowSegmentsDetail(Context act) {
		// Fills prefs lazily when null, as the next accessor also does.
		if(prefs == null){
			prefs = PreferenceManager.getDefaultSharedPreferences(act);
		}				
		return prefs.getBoolean("showDownloaderSegmentsDetailPref", DownloadConfig.defaultShowSegmentsDetail);
	}
	
	public static boolean isAutoRetryIncludePaused(Context act) {
			if(prefs == null){
				prefs = PreferenceManager.getDefaultSharedPreferences(act);
			}
			return prefs.getBoolean("autoRetryIncludePausedAndQueuedPref", DownloadConfig.defaultAutoRetryIncludePaused);
	}

	public static boolean isDebugConsoleShown(Context context) {
		// This and the following accessors read a fresh default SharedPreferences from the context
		// instead of the static field, so they don't depend on prefs being set.
		return PreferenceManager
				.getDefaultSharedPreferences(context).getBoolean("showDebugConsolePref", false);
	}

	public static boolean isAlwaysResolveFileInfo(Context act) {
		return PreferenceManager.getDefaultSharedPreferences(act).getBoolean("alwaysResolveFileInfoPref", DownloadConfig.defaultAlwaysResolveFileInfo);
	}

	public static boolean isPreallocateFileSize(Context act) {
		return PreferenceManager.getDefaultSharedPreferences(act).getBoolean("preallocateFileSizePref", DownloadConfig.defaultPreallocateFileSize);
	}

	public static boolean isOkHttpAltDownloadsEnabled(Context act) {
		return PreferenceManager.getDefaultSharedPreferences(act).getBoolean("enableOkHttpAltDownloadsPref", DownloadConfig.defaultOkHttpAltDownloads);
	}
	
	public static boolean isOkHttpUploadsEnabled(Context act) {
		return PreferenceManager.getDefaultSharedPreferences(act).getBoolean("enableOkHttpUploadsPref", DownloadConfig.defaultOkHttpUploads);
	}
	
	public static boolean isOkHttpOverrideBufferSize(Context act) {
		return PreferenceManager.getDefaultSharedPreferences(act).getBoolean("enableOkHttpOverrideBufferSizePref", DownloadConfig.defaultOkHttpOverrideBufferSize);
	}
	
	public static int getOkHttpConnectionType(Context act) {
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(act).getString("enableOkHttpConnectionTypePref", DownloadConfig.defaultOkHttpConnectionType));
	}
	
	public static boolean isChunkSplittingEnabled(Context act) {
		return PreferenceManager.getDefaultSharedPreferences(act).getBoolean("enableChunkSplitingPref", DownloadConfig.defaultChunkSplitting);
	}

	public static boolean isKeepAliveEnabled(Context act) {
		return PreferenceManager.getDefaultSharedPreferences(act).getBoolean("enableKeepAlivePref", DownloadConfig.defaultKeepAlive);
	}
	
	public static boolean isRated(Context act) {
		return PreferenceManager.getDefaultSharedPreferences(act).getBoolean("rated", DownloadConfig.defaultRated);
	}
	
	public static void setRated(Activity act, boolean val) {

		// Writes through the static prefs, so prefs must be set before calling; the activity
		// argument is unused.
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("rated", val);
		edit.commit();

		return ;
	}
	
	public static boolean isFirstNumChunks(Context act) {
		// Defaults to true until setFirstNumChunks stores false on the first tap of the
		// connections list.
		return PreferenceManager.getDefaultSharedPreferences(act).getBoolean("firstNumChunks", true);
	}
	
	public static void setFirstNumChunks(Activity act, boolean val) {

		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("firstNumChunks", val);
		edit.commit();

		return ;
	}

	public static int getNetworkAdapterType(Context act) {
		// Parsed from the stored string; the code in this class handles the values 1, 2 and 3.
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(act).getString("networkAdapterTypePref", DownloadConfig.defaultNetworkAdapterType));
	}
	public static String getNetworkAdaptersList(Context act) {
		// Holds the comma-joined toString values of the chosen network types, or an empty string
		// when nothing was saved.
		return PreferenceManager.getDefaultSharedPreferences(act).getString("networkAdaptersListPref", "");
	}
	public static void setNetworkAdaptersList(Context act, String val) {

		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("networkAdaptersListPref", val);
		edit.commit();
	}
	public void refreshNetworkAdapterPrefs(){
		// Below Lollipop nothing is refreshed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return;
		}
		ArrayList<DownloadHelper.LocalAddress> networkInterfaces = DownloadHelper.getNetworkInterfaces(this);

		Preference adapterPref = findPreference("networkAdapterTypePref");
		Preference adapterCustomPref = findPreference("networkAdapterTypeCustomListPref");
		// Both preferences must still be on the screen; hideNetworkPrefs may have removed them.
		if (adapterPref == null || adapterCustomPref == null) {
			return;//refresh not possible
		}
		String typesList = getNetworkAdaptersList(this);
		int networkType = getNetworkAdapterType(this);
		ArrayList<DownloadHelper.NetworkType> adapterTypes = getAdapterTypes();
		// For the custom type, only saved types that match a detected interface are shown.
		// Example: saved Wifi and Cellular with detected interfaces of type Wifi and Vpn gives the
		// text for Wifi alone. A type with two detected interfaces appears twice, because the
		// outer loop runs over interfaces.
		if (networkType == 3 && typesList != null) {
			String typesCountText = null;
			if (!typesList.trim().equals("")) {
				String[] splitTypesCount = typesList.split(",");
				for (DownloadHelper.LocalAddress ad : networkInterfaces) {
					for (String typeCount : splitTypesCount) {
						String type = typeCount;
						if (ad.type.toString().equals(type)) {
							if (typesCountText == null) {
								typesCountText = ad.type.toString();
							} else {
								typesCountText = typesCountText + "," + ad.type.toString();
							}
						}
					}
				}
			}
			
			// With no matching interface, the summary says no selection was made, even when types
			// were saved.
			if (typesCountText == null)
				adapterCustomPref.setSummary(getResources().getString(R.string.noSelectionsMade));
			else
				adapterCustomPref.setSummary(getResources().getString(R.string.Network) + ": " + typesCountText);
			adapterPref.setSummary(getResources().getString(R.string.CustomMultiple));
			adapterCustomPref.setEnabled(true);
		}else if (networkType == 1) {
			// Types 1 and 2 disable the custom list; any other value leaves both summaries and the
			// enabled state as they were.
			adapterPref.setSummary(getResources().getString(R.string.networkTypeAdapterPrefSummary));
			adapterCustomPref.setEnabled(false);
		}else if (networkType == 2) {
			adapterPref.setSummary(getResources().getString(R.string.AllMultiple));
			adapterCustomPref.setEnabled(false);
		}
	}

	/**
	 * Holds the selection in progress while the dialog is open and is shared by the click listener
	 * and the OK and cancel handlers. Because it is static, only one dialog's choice is kept at a
	 * time.
	 */
	static String selectedAdapters;
	/**
	 * Shows one checkable row per type from getAdapterTypes, in that fixed order, so row i maps to
	 * adapterTypes.get(i). Rows start checked from the saved list. The dialog saves the selection
	 * on both OK and cancel, then refreshes the adapter summaries when the context is this
	 * activity.
	 */
	public static void showAdapterSelectionDialog(final Context context, final ArrayList<DownloadHelper.LocalAddress> detectedAdapters){
		final ArrayList<DownloadHelper.NetworkType> adapterTypes = getAdapterTypes();
		ArrayList<SpannableString> adapterLabels = new ArrayList<>();
		int adapterCnt = 0;
		for (DownloadHelper.NetworkType nt : adapterTypes) {
			adapterCnt++;
			SpannableString adapterLabel = new SpannableString("" + nt);
			SpannableString listAdapterName = null, listInterfaceName = null;
			// Only the first detected interface of each type labels the row.
			for (int i=0; i<detectedAdapters.size(); i++) {

				if (detectedAdapters.get(i).type != nt) continue;
				
				// When the interface has no host address, the label keeps the type name. With an
				// address, the label becomes the bracketed interface name followed by the address,
				// without the type name.
				listAdapterName = new SpannableString(" (" + detectedAdapters.get(i).name  + ")");
				if (detectedAdapters.get(i).hostAddress != null) {
					listInterfaceName = new SpannableString(detectedAdapters.get(i).hostAddress);
				}
				//Combine address and ip if there is one
				if (listInterfaceName != null) {
					adapterLabel = new SpannableString(TextUtils.concat(listAdapterName, listInterfaceName));
				}

				break;
			}
			// Types with no detected interface are shown grey italic and detected ones bold.
			// Wrapping the label in a new SpannableString first gives a fresh text to style.
			if (listAdapterName == null) {
				adapterLabel = new SpannableString("" + adapterLabel);
				adapterLabel.setSpan(new ForegroundColorSpan(Color.GRAY), 0, adapterLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				adapterLabel.setSpan(new StyleSpan(Typeface.ITALIC), 0, adapterLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				adapterLabel = new SpannableString("" + adapterLabel);
				adapterLabel.setSpan(new StyleSpan(Typeface.BOLD), 0, adapterLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			adapterLabels.add(adapterLabel);
		}

		final CharSequence[] items = adapterLabels.toArray(new CharSequence[adapterLabels.size()]);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle("Networks");

		// Pre-checks the rows whose type string appears in the saved comma list. The cast requires
		// the context to be an Activity.
		final boolean[] checked = new boolean[items.length];
		selectedAdapters = getNetworkAdaptersList((Activity)context);
		if (selectedAdapters != null && !selectedAdapters.trim().equals("")) {
			String[] splitAdapters = selectedAdapters.split(",");
			for (int i=0; i<items.length; i++) {
				for (String typeCntStr : splitAdapters) {
					if (typeCntStr.equals(adapterTypes.get(i).toString())) {
						checked[i] = true;
					}
				}
			}
		}
		// The dialog writes each tap into the checked array before calling this, so the whole
		// selection is rebuilt from that array in row order. With rows 0 and 2 checked, the result
		// is the first and third types joined by a comma.
		builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int done, boolean cancel) {

			
				selectedAdapters = "";
				for(int i=0; i<checked.length; i++){
					if(checked[i]){
						if (!selectedAdapters.equals("")) {
							selectedAdapters += ",";
						}
						selectedAdapters += adapterTypes.get(i).toString();
					}
				}
			}
		});


		AlertDialog alert = builder.create();
		// OK and cancel both save the current selection, so backing out of the dialog still keeps
		// the taps made.
		alert.setButton(AlertDialog.BUTTON_POSITIVE, context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				//save preferences
				setNetworkAdaptersList(context, selectedAdapters);
				if (context instanceof SettingsActivity) {
					((SettingsActivity)context).refreshNetworkAdapterPrefs();
				}
			}
		});
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				//save preferences
				setNetworkAdaptersList(context, selectedAdapters);
				if (context instanceof SettingsActivity) {
					((SettingsActivity)context).refreshNetworkAdapterPrefs();
				}
			}
		});
		alert.show();
	}

	/**
	 * Fixed order of the seven types; the dialog's row indices and its checked array depend on
	 * this order.
	 */
	private static ArrayList<DownloadHelper.NetworkType> getAdapterTypes () {
		ArrayList<DownloadHelper.NetworkType> adapterTypes = new ArrayList<>();
		adapterTypes.add(DownloadHelper.NetworkType.Wifi);
		adapterTypes.add(DownloadHelper.NetworkType.Cellular);
		adapterTypes.add(DownloadHelper.NetworkType.Bluetooth);
		adapterTypes.add(DownloadHelper.NetworkType.Vpn);
		adapterTypes.add(DownloadHelper.NetworkType.WiMax);
		adapterTypes.add(DownloadHelper.NetworkType.Ethernet);
		adapterTypes.add(DownloadHelper.NetworkType.Other);
		return adapterTypes;
	}

	public static boolean isSslTrustAllEnabled(Context act) {
		return prefs.getBoolean("enableSslTrustAllPref", DownloadConfig.defaultSslTrustAll);
	}

	protected void hideNetworkPrefs() {
		//remove the network adapter prefs when they are not supported
		if(!DownloadConfig.rootedNetworkOptions ||Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			Preference adapterPref = findPreference("networkAdapterTypePref");
			
			Preference adapterCustomPref = findPreference("networkAdapterTypeCustomListPref");
			PreferenceCategory advancedSettings = (PreferenceCategory)findPreference("advancedSettingsPrefCat");
			if(advancedSettings!=null&&adapterPref!=null){
				boolean res = advancedSettings.removePreference(adapterPref);
				UiUtils.logDebug("TDLibSettings", "Removing Network Interface Pref: "+res+"" );
			}
			
			if(advancedSettings!=null&&adapterCustomPref!=null){
				boolean resC = advancedSettings.removePreference(adapterCustomPref);
				UiUtils.logDebug("TDLibSettings", "Removing Network Interface List Pref: "+resC+"" );
			}
		}
	}
}
