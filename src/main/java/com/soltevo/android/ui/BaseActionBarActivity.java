/*
 * Base screen for the app's action-bar activities. At construction and on every configuration
 * change it routes the locale through UiUtils.applyLocaleConfiguration. In onCreate it stores
 * itself in the activity field, runs the afterCreate hook, then creates an ActivityHelper if
 * adsEnabled is set. The options menu is filled once with items whose ids are Action ordinals, and
 * onOptionsItemSelected maps those same ordinals back to open, rate, share and quit helpers, most
 * of which delegate to CommonActions. The menu and action methods read resources and pass context
 * through the activity field, so it must be set before they run.
 */
package com.soltevo.android.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.Locale;

import com.soltevo.android.config.ActionTypes.Action;
import com.soltevo.android.config.AppConfig;

//v7 Activity, supports action bar
public class BaseActionBarActivity extends ActionBarActivity{

	/**
	 * Static, so one value is shared by every instance of this class and its subclasses; it is
	 * handed to VersionPreferences.showVersionNotice when the license item is chosen.
	 */
	public static Handler handler;
	public Activity activity;
	/**
	 * Defaults to true here, so the settings item appears unless a subclass clears the flag before
	 * the menu is first prepared.
	 */
	public boolean showSettings = true;
	/**
	 * Read in onCreate right after afterCreate, so a subclass must set it in its constructor or in
	 * afterCreate for an ActivityHelper to be made.
	 */
	public  boolean adsEnabled;
	protected ActivityHelper adHelper;
	protected View adView;
	private boolean isUsLocale;

	// =========================================================
	// Class sub-methods
	// =========================================================

	public BaseActionBarActivity() {
		UiUtils.applyLocaleConfiguration(this, null);
	}

	public void captureActivity(){
		activity = BaseActionBarActivity.this;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The superclass gets the configuration returned by applyLocaleConfiguration, not the
		// newConfig the framework delivered.
		super.onConfigurationChanged(UiUtils.applyLocaleConfiguration(this, newConfig));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Set before super.onCreate so that anything reached from the superclass or from
		// afterCreate already finds the activity field filled.
		captureActivity();
		
		super.onCreate(savedInstanceState);

		// This hook runs after super.onCreate and before the adsEnabled check, which lets a
		// subclass turn ads on here.
		afterCreate();
		if(adsEnabled){
			adHelper = new ActivityHelper(this);
		}
		

		detectUsLocale();
	}
	/**
	 * Shows the language dialog only on the first call per install: "firstLang" defaults to true
	 * and is written as false with a blocking commit before the dialog opens, so later calls read
	 * false and do nothing.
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
		// Compares whole locale strings, so en_US matches while en_GB or plain en do not.
		if (current.toString().equals((Locale.US.toString()))) {
			isUsLocale = true;
		}
	}

	// =========================================================
	// Class methods to override
	// =========================================================

	public void afterCreate() {

	}

	// =========================================================
	// Callbacks
	// =========================================================

    public boolean onPrepareOptionsMenu(Menu menu) {
        // A menu shown again still holds the items of its last prepare; they are not added twice.
        if(menu.findItem(Action.QUIT.ordinal())!=null)
            return super.onPrepareOptionsMenu(menu);
        // Items are added in a fixed order with Action ordinals as ids; QUIT goes last, so its
        // presence marks a fully built menu for the check above.
        if(showSettings)
            menu.add(Menu.NONE, Action.SETTINGS.ordinal(), Menu.NONE, activity.getResources().getString(R.string.settings)).setIcon(android.R.drawable.ic_menu_preferences);
        if(AppConfig.languageOptionEnabled)
            menu.add(Menu.NONE,Action.LANGUAGE.ordinal(), Menu.NONE, activity.getResources().getString(R.string.Language)).setIcon(R.drawable.language);
        if(AppConfig.helpMenuEnabled)
            menu.add(Menu.NONE,Action.HELP.ordinal(), Menu.NONE, activity.getResources().getString(R.string.help)).setIcon(android.R.drawable.ic_menu_help);
        if(AppConfig.sdcardAllowed)
            menu.add(Menu.NONE,Action.UPGRADE.ordinal(), Menu.NONE, activity.getResources().getString(R.string.upgrade)).setIcon(android.R.drawable.ic_menu_set_as);
        menu.add(Menu.NONE,Action.RATE_APP.ordinal(), Menu.NONE, activity.getResources().getString(R.string.rate_this_app)).setIcon(R.drawable.star);
        menu.add(Menu.NONE,Action.SHARE.ordinal(), Menu.NONE, activity.getResources().getString(R.string.share)).setIcon(android.R.drawable.ic_menu_share);
        menu.add(Menu.NONE,Action.OTHER_APPS.ordinal(), Menu.NONE, activity.getResources().getString(R.string.OtherApps)).setIcon(R.drawable.phone);
        menu.add(Menu.NONE, Action.LICENSE.ordinal(), Menu.NONE, activity.getResources().getString(R.string.license)).setIcon(android.R.drawable.ic_menu_info_details);
        // Tied to the static AppConfig.adsEnabled, not to this activity's adsEnabled field.
        if(AppConfig.adsEnabled)
            menu.add(Menu.NONE, Action.OTHER_LICENSES.ordinal(), Menu.NONE, activity.getResources().getString(R.string.OpenSourceLicenses)).setIcon(android.R.drawable.ic_menu_info_details);
        // The uninstall item has no icon and appears only when debugLogging is on.
        if(AppConfig.debugLogging)
            menu.add(Menu.NONE,Action.UNINSTALL.ordinal(), Menu.NONE, activity.getResources().getString(R.string.uninstall));
        menu.add(Menu.NONE,Action.QUIT.ordinal(), Menu.NONE, activity.getResources().getString(R.string.exit)).setIcon(android.R.drawable.ic_lock_power_off);
        return super.onPrepareOptionsMenu(menu);
    }
   
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
   
    	// Each branch compares the id with an Action ordinal, mirroring the ids used when the menu
    	// was built; an id matching none falls through untouched.
    	if(item.getItemId()==Action.SETTINGS.ordinal()) 
            openSettings();
    	else if(item.getItemId()==Action.UPGRADE.ordinal())
    		openUpgrade();
    	else if(item.getItemId()==Action.LANGUAGE.ordinal())
    		openLanguage();
    	else if(item.getItemId()==Action.HELP.ordinal())
    		openHelp();    	
    	else if(item.getItemId()==Action.RATE_APP.ordinal())
    		rateApp();   
    	else if(item.getItemId()==Action.SHARE.ordinal())
    		shareApp();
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
        // Returns the superclass result whether or not a branch above handled the item.
        return super.onOptionsItemSelected(item);
    }
    
    private void shareApp(){
    	CommonActions.shareApp(activity);
    }
    
    public void openUpgrade(){
    	CommonActions.openWebsite(activity);
    }
    
    public void openLanguage(){
    	CommonActions.showLanguageDialog(activity);
    }
    
    public void showOpenSourceLicenses(){
    	UiUtils.showWebDialog(activity.getResources().getString(R.string.OpenSourceLicenses), AppConfig.otherLicensesText, activity);
    }
    
    public void openHelp(){
    	openHelpPage();
    }
    
    public void openHelpPage(){
    	CommonActions.openDeveloperPage(activity);
    }
    
    /**
     * Empty here; subclasses that keep showSettings true override it to react to the settings
     * item.
     */
    public void openSettings(){
    	
    }
    
    public void openOtherApps(){
    	FileUtils.openUrl(this, AppConfig.studioWebsite, null);
    }
    
    private void rateApp(){
    	CommonActions.rateApp(activity);
    }
    
    public void quitApp(){
    	CommonActions.exitApp(activity);
    }

	public void onReady() {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs after super.onDestroy with the captured activity and whatever adView a subclass
		// assigned, which may still be null.
		AdsHelper.destroyAdView(activity, adView);
	}

}
