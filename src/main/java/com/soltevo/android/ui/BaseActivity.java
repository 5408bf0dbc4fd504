/*
 * Base screen for the app's plain activities. onCreate stores the activity in a field, runs the
 * onSetupComplete hook, installs a process-wide uncaught-exception handler once, makes an
 * ActivityHelper when ads are enabled and records whether the default locale is US English. The
 * options menu is built by the static addOptionsMenu, which other activities can call with their
 * own menu, and a chosen item is dispatched by comparing its id with Action ordinals. The US
 * locale flag reaches the menu as the switch for the upgrade item, and most actions hand the
 * captured activity to CommonActions.
 */
package com.soltevo.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.Locale;

import com.soltevo.android.config.ActionTypes.Action;
import com.soltevo.android.config.AppConfig;

public class BaseActivity extends Activity{
	
	/**
	 * An instance field, unlike the static one in the action-bar base; it is passed to
	 * showVersionNotice for the license item.
	 */
	public Handler handler;
	public Activity activity;
	public View adView;
	protected ActivityHelper adHelper;
	/**
	 * Checked in onCreate after onSetupComplete, so a subclass must set it there or earlier.
	 */
	public  boolean adsEnabled;
	// =========================================================
	// Class variables
	// =========================================================
	/**
	 * if the activity has setting to show them in the general menu
	 */
	public boolean showSettings=false;
	
	/**
	 * Passed to addOptionsMenu as enableUpgrade, so only a device whose default locale is exactly
	 * en_US can show the upgrade item.
	 */
	private boolean isUsLocale;
	
	/**
	 * Static, so it lives for the whole process and is shared by every activity built on this
	 * class.
	 */
	private static boolean crashHandlerInstalled;
		
	
	// =========================================================
	// Class sub-methods
	// =========================================================
	
	public BaseActivity(){
		UiUtils.applyLocaleConfiguration(this, null);
	}
	
	public void captureActivity() {
		activity=this;
	}
				
	/** Called when the activity is first created. */@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Set before super.onCreate so code reached from the superclass or from onSetupComplete
		// finds the activity field filled.
		captureActivity();
		
		super.onCreate(savedInstanceState);
		
		
		onSetupComplete();
			
		// Installed once per process: the handler holds no activity, and later activities add no
		// further handler around it.
		installCrashHandler();
		
		// The null check keeps a helper that a subclass already made in onSetupComplete or
		// earlier.
		if(adsEnabled && adHelper==null)
		{
			adHelper = new ActivityHelper(this);
		}
		
		detectUsLocale();
	}
	
	/**
	 * Opens the language dialog once: "firstLang" is true on a fresh install and is committed as
	 * false before the dialog opens, so every later call finds false.
	 */
	public void checkFirstLanguage(){
		if(AppConfig.languageOptionEnabled){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			boolean firstLang = prefs.getBoolean("firstLang", true);
			if(firstLang){
				SharedPreferences.Editor editor=prefs.edit();
				editor.putBoolean("firstLang", false);
				editor.commit();
				openLanguage();
			}
		}
	}

	private void detectUsLocale() {
		Locale current=Locale.getDefault();
		if (current.toString().equals((Locale.US.toString()))) {
			isUsLocale = true;
		}
	}

	private static void installCrashHandler() {
		if(crashHandlerInstalled)
			return;
		// The flag is set before the try block, so a failed install is not retried by later
		// activities.
		crashHandlerInstalled=true;
		try {
	    	// The handler present at install time is captured here and receives every exception
	    	// that does not come from an ad thread, so the earlier default behaviour still applies
	    	// to those.
	    	final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();        	
	        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
	            public void uncaughtException(final Thread thread, final Throwable ex) {
	            	// exceptions from the ad worker thread are only logged
	            	if(thread.getName().startsWith("AdWorker"))
	            	{
	       			 // Returning here drops the exception: the thread ends, but the previous
	       			 // handler never sees it.
	       			 UiUtils.logDebug("ADMOB","AdWorker thread thrown an exception."+ex);
	       			 return;
	            	}
	       		 else
	       		 {
	       			if (previousHandler == null) {
		                // With no earlier handler, the exception is wrapped and rethrown from
		                // inside the handler.
		                throw new RuntimeException("No default uncaught exception handler.",ex);
		            } else {
		            	previousHandler.uncaughtException(thread, ex);
		            }
	       		 }
	            }
	        });
	    } catch (Exception e) {
	    }
	}

	// =========================================================
	// Class methods to override
	// =========================================================
	   
    /**
     * Called from onCreate() after super.onCreate()
     */
    public void onSetupComplete(){}
    
    // =========================================================
	// Callbacks
	// =========================================================
    
    /**
     * Called before showing menu items.  
     */ 
    public boolean onPrepareOptionsMenu(Menu menu) {
       return addOptionsMenu(activity, menu, showSettings, isUsLocale);
    }
      
    /**
     * Static so that activities not derived from this class can build the same menu; enableUpgrade
     * is the caller's gate for the upgrade item.
     */
    public static boolean addOptionsMenu(Activity activity,Menu menu,boolean showSettings,boolean enableUpgrade)
    {
        // A menu shown again still holds the items of its last prepare; they are not added twice.
        if(menu.findItem(Action.QUIT.ordinal())!=null)
            return true;
        // Items go in with Action ordinals as ids in a fixed order, QUIT last, which is what the
        // early return above relies on.
        if(showSettings)
            menu.add(Menu.NONE,Action.SETTINGS.ordinal(), Menu.NONE, activity.getResources().getString(R.string.settings)).setIcon(android.R.drawable.ic_menu_preferences);
        if(AppConfig.languageOptionEnabled)
            menu.add(Menu.NONE,Action.LANGUAGE.ordinal(), Menu.NONE, activity.getResources().getString(R.string.Language)).setIcon(R.drawable.language);
        menu.add(Menu.NONE,Action.HELP.ordinal(), Menu.NONE, activity.getResources().getString(R.string.help)).setIcon(android.R.drawable.ic_menu_help);
        // FROYO is API level 8, so the item needs API 9 or later: a US-locale device on API 10
        // with sdcardAllowed shows it, while the same device set to en_GB does not.
        if(AppConfig.sdcardAllowed && enableUpgrade && Build.VERSION.SDK_INT>Build.VERSION_CODES.FROYO)
            menu.add(Menu.NONE,Action.UPGRADE.ordinal(), Menu.NONE, activity.getResources().getString(R.string.upgrade)).setIcon(android.R.drawable.ic_menu_agenda);
        // Rate and share are both tied to rateAndShareEnabled.
        if(AppConfig.rateAndShareEnabled)
            menu.add(Menu.NONE,Action.RATE_APP.ordinal(), Menu.NONE, activity.getResources().getString(R.string.rate_this_app)).setIcon(R.drawable.star);
        if(AppConfig.rateAndShareEnabled)
            menu.add(Menu.NONE,Action.SHARE.ordinal(), Menu.NONE, activity.getResources().getString(R.string.share)).setIcon(android.R.drawable.ic_menu_share);
        menu.add(Menu.NONE,Action.OTHER_APPS.ordinal(), Menu.NONE, activity.getResources().getString(R.string.OtherApps)).setIcon(R.drawable.phone);
        menu.add(Menu.NONE, Action.LICENSE.ordinal(), Menu.NONE, activity.getResources().getString(R.string.license)).setIcon(android.R.drawable.ic_menu_info_details);
        // Keyed to the static AppConfig.adsEnabled, not to the activity's own adsEnabled field.
        if(AppConfig.adsEnabled)
            menu.add(Menu.NONE, Action.OTHER_LICENSES.ordinal(), Menu.NONE, activity.getResources().getString(R.string.OpenSourceLicenses)).setIcon(android.R.drawable.ic_menu_info_details);
        if(AppConfig.debugLogging)
            menu.add(Menu.NONE,Action.UNINSTALL.ordinal(), Menu.NONE, activity.getResources().getString(R.string.uninstall));
        menu.add(Menu.NONE,Action.QUIT.ordinal(), Menu.NONE, activity.getResources().getString(R.string.exit)).setIcon(android.R.drawable.ic_lock_power_off);
        
        return true;
    }
   
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
   
    	// Ids are matched against the same Action ordinals that addOptionsMenu used; an id
    	// matching none does nothing.
    	if(item.getItemId()==Action.SETTINGS.ordinal()) 
            openSettings();
    	else if(item.getItemId()==Action.LANGUAGE.ordinal())
    		openLanguage();
    	else if(item.getItemId()==Action.UPGRADE.ordinal())
    		openUpgrade();
    	else if(item.getItemId()==Action.SHARE.ordinal())
    		shareApp();
    	else if(item.getItemId()==Action.HELP.ordinal())
    		openHelp();    	
    	else if(item.getItemId()==Action.RATE_APP.ordinal())
    		rateApp();   
    	else if(item.getItemId()==Action.OTHER_APPS.ordinal())
    		openOtherApps();
    	else if(item.getItemId()==Action.LICENSE.ordinal())
    		VersionPreferences.showVersionNotice(activity, handler, false);
    	else if(item.getItemId()==Action.OTHER_LICENSES.ordinal())
    		showOpenSourceLicenses();
    	else if(item.getItemId()==Action.UNINSTALL.ordinal())
    		FileUtils.uninstallApp(activity);
    	else if(item.getItemId()==Action.QUIT.ordinal())
    		quitApp();
        // Always returns true, and the superclass implementation is never called, so every
        // selection counts as handled here.
        return true;
    }
    
    public void openUpgrade(){
    	CommonActions.openWebsite(activity);
    }
    
    public void showOpenSourceLicenses(){
    	// Purchased builds show otherLicensesHeader in a text dialog; other builds load
    	// otherLicensesText in a web dialog.
    	if(AppConfig.purchased)
    		UiUtils.showTextDialog(activity.getResources().getString(R.string.OpenSourceLicenses), AppConfig.otherLicensesHeader, activity,15);
    	else	
    		UiUtils.showWebDialog(activity.getResources().getString(R.string.OpenSourceLicenses), AppConfig.otherLicensesText, (Activity) activity);
    }
    
    public void openHelp(){
    	openHelpPage();
    }
    
    public void openHelpPage(){
    	CommonActions.openDeveloperPage(activity);
    }
    
    public void shareApp(){
    	CommonActions.shareApp(activity);
    }
    
    /**
     * Empty; a subclass that sets showSettings overrides this to handle the settings item.
     */
    public void openSettings(){
    	
    }
    public void openOtherApps(){
    	FileUtils.openUrl(this, AppConfig.studioWebsite, null);
    }
    
    public void rateApp(){
    	CommonActions.rateApp(activity);
    }
    
    public void quitApp(){
    	CommonActions.exitApp(activity);
    }
       
   
	public void openLanguage(){
		CommonActions.showLanguageDialog(activity);
		  
	}
        
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Called after super.onDestroy with the captured activity and whatever adView a subclass
		// may have assigned.
		AdsHelper.destroyAdView(activity, adView);
	}
	
	@Override
	public void onResume(){
	    super.onResume();
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

		

}
