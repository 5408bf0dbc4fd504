/*
 * Static actions shared by the base activities' menus: each takes the calling activity and starts
 * an intent, opens a URL through FileUtils, ends the process or shows the language picker.
 */
package com.soltevo.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Locale;

import com.soltevo.android.config.AppConfig;

public class CommonActions {

	//Website related
	public static void openWebsite(Activity activity) {
		Uri uri = Uri.parse(AppConfig.upgradeUrl);
		activity.startActivity(new Intent(Intent.ACTION_VIEW,uri));
	}
	public static void openDeveloperPage(Activity activity) {
		FileUtils.openUrl(activity, AppConfig.helpUrl, null);
	}
	
	
	//Market related
	public static void rateApp(Activity activity){
		UiUtils.logDebug("OkyActivityCommon","Rate app: "+FileUtils.getMarketUrl(activity));
	    FileUtils.openUrl(activity, FileUtils.getMarketUrl(activity),null);
	}

	// Exit App related
	public static void exitApp(Activity activity){
		activity.finish();
		// System.exit ends the whole process after finish, so every other activity of the app goes
		// with it.
		System.exit(0);
	}
		
	public static void shareApp(Activity activity) {	
		// The first text is the display name, a colon and a newline, then the Play Store link and
		// a newline; the localized string is passed as the other argument.
		FileUtils.sendEmail(activity, AppConfig.appDisplayName+":\n"+FileUtils.getPlayStoreUrl(activity) + "\n", activity.getResources().getString(R.string.check_out_this_android_app));
	}
	
	public static void showLanguageDialog(final Activity activity){
		ArrayList<String> languages = UiUtils.getSupportedLanguages();
		final CharSequence[] items = languages.toArray(new CharSequence[languages.size()]);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getResources().getString(R.string.Language));
		String savedLocale = UiUtils.getSavedLocale(activity);

		builder.setSingleChoiceItems(items, UiUtils.languageIndexFor(savedLocale), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
					String language = UiUtils.languageCodeFor(id);
					// Compares the picked code with the first two characters of the default locale
					// string: de_DE gives de, so picking German on a German device changes
					// nothing. The dialog closes either way.
					if (!language.equals(Locale.getDefault().toString().substring(0, 2))) {
						UiUtils.changeLocale(activity, new Locale(language), true);
					}
					dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();  
	}
}
