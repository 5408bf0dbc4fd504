/*
 * Reads and writes search preferences in the app's default SharedPreferences and, as a
 * PreferenceActivity, shows them. Each getter returns a stored boolean with a fixed default, false
 * for all but embedded links, which defaults to true. The last folder is saved under lastDir and
 * falls back to SearchConfig.rootFolder. onCreate sets result code 1001 and then calls
 * onResultReady, an empty hook that subclasses can override.
 */
package com.soltevo.android.search.core.options;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class SearchSettings extends PreferenceActivity  {

	public static boolean isScreenOnEnabled(Activity ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).
				getBoolean("screenOnPref", false);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
	    super.onCreate(savedInstanceState);
	        
	    Intent resultIntent = new Intent();
	    // Set at creation, so the caller receives code 1001 however the screen is closed, unless a
	    // later setResult replaces it.
	    setResult(1001, resultIntent);
	    
	    onResultReady();
	}
	public void onResultReady() {}
	public static void saveLastDir(Context ctx,String dir)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor edit=settings.edit();
		edit.putString("lastDir", dir);
		// commit writes synchronously, so the folder is stored by the time this returns.
		edit.commit();
	}
	
	public static String getLastDir(Context ctx)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		return settings.getString("lastDir", SearchConfig.rootFolder);
	}
	
	public static boolean isCacheEnabled(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).
				getBoolean("enableCachePref", false);
	}
	public static boolean isTextViewerEnabled(Activity ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).
				getBoolean("enableTextViewerPref", false);
	}
	public static boolean isImagePreviewEnabled(Activity ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).
				getBoolean("enableImagePreviewPref", false);
	}
	public static boolean isVideoPreviewEnabled(Activity ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).
				getBoolean("enableVideoPreviewPref", false);
	}
	/**
	 * Defaults to true, so embedded links are included unless the user turns them off;
	 * SearchService passes this value to LinkFetcher.
	 */
	public static boolean isShowEmbeddedLinks(Activity ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).
				getBoolean("enableShowEmbeddedLinks", true);
	}
	
	

}
