/*
 * Gives every screen one lifecycle order and one menu. The locale is applied at construction and
 * on each configuration change, and onCreate then runs the initUi hook, installs the process-wide
 * crash filter and records whether the locale is exactly en_US. That flag and the static AppConfig
 * switches decide, in the static addMenuItems, which items a menu gets, each identified by an
 * Action ordinal. onOptionsItemSelected maps the same ordinals back to overridable methods, most
 * of which pass the activity field on to CommonActions, FileUtils or UiUtils, so that field must
 * be set, as onCreate does, before any menu action runs.
 */
package com.soltevo.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.soltevo.android.config.ActionTypes.Action;
import com.soltevo.android.config.AppConfig;

import java.util.Locale;

/**
 * Base activity that builds the shared options menu, applies the app locale and routes menu
 * choices to open* methods that subclasses can override.
 */
public class BaseAppCompatActivity extends AppCompatActivity {

    /**
     * Stays false until checkLocale runs in onCreate, and nothing here sets it back to false; it
     * gates the Upgrade menu item.
     */
    private boolean isUsLocale;
    /**
     * Read when the menu is prepared, but addMenuItems adds items only on the first prepare, so
     * changing this after the menu was first built does not change that menu.
     */
    public boolean showSettingsItem = false;
    /**
     * Holds the same object as this once onCreate has run and is null before that, so the menu
     * actions and open* methods that pass it on depend on onCreate having run.
     */
    public BaseAppCompatActivity activity;
    /**
     * Used here only as the handler argument to VersionPreferences.showVersionNotice from the
     * License item.
     */
    public Handler handler;
    /**
     * Static, so it is shared by every subclass and instance in the process; it is set before the
     * handler is installed, so an exception while installing is not retried.
     */
    private static boolean crashHandlerInstalled;

    public BaseAppCompatActivity() {
        // Applies the locale configuration as soon as the object exists, before onCreate runs.
        UiUtils.applyLocaleConfiguration(this, null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The superclass receives the configuration returned by applyLocaleConfiguration rather
        // than the one passed in.
        newConfig = UiUtils.applyLocaleConfiguration(this, newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle icicle) {
        // Set before super.onCreate so that anything reached from there finds activity non-null.
        activity = this;
        super.onCreate(icicle);
        // initUi runs before checkLocale, so isUsLocale is still false inside it, and on the first
        // activity of a process the crash filter is not yet installed.
        initUi();
        installCrashHandler();
        checkLocale();
    }

    /**
     * Hook for subclasses. It runs after super.onCreate and before the crash handler and locale
     * check.
     */
    public void initUi() {

    }

    /**
     * Opens the language dialog at most once, and only when AppConfig.languageOptionEnabled is set. The
     * "firstLang" flag is cleared and committed synchronously before the dialog opens, so the
     * prompt does not come back even if the dialog never completes.
     */
    public void showLanguagePromptOnce() {
        if (AppConfig.languageOptionEnabled) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // A missing key counts as true, so the first call on a fresh install opens the dialog.
            if (preferences.getBoolean("firstLang", true) == true) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("firstLang", false);
                editor.commit();
                openLanguageSettings();
            }
        }
    }

    private void checkLocale() {
        Locale current = Locale.getDefault();
        // Compares full locale strings, so only an exact en_US match sets the flag. en_GB, or
        // en_US with a variant, leaves isUsLocale false.
        if (current.toString().equals(Locale.US.toString())) {
            isUsLocale = true;
        }
    }

    private static void installCrashHandler() {
        // Installed once per process, so activities made again add no handler and the handler
        // holds no activity.
        if (crashHandlerInstalled) {
            return;
        }
        crashHandlerInstalled = true;
        try {
            // Keeps the previous default handler. Exceptions from threads whose names start with
            // "AdWorker" are logged and swallowed; all others still go to that handler.
            final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            // The new handler replaces the default for every thread of the process, not just this
            // activity's thread.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable throwable) {
                    // Thread names are matched by prefix, so both AdWorker-1 and AdWorker_2 are
                    // filtered.
                    if (thread.getName().startsWith("AdWorker")) {
                        UiUtils.logDebug("ADMOB", "AdWorker thread thrown an exception."+throwable);
                    } else {
                        if (defaultHandler != null) {
                            defaultHandler.uncaughtException(thread, throwable);
                        } else {
                            // With no previous handler, the throwable is rethrown wrapped so it
                            // still ends the thread.
                            throw new RuntimeException("No default uncaught exception handler.", throwable);
                        }
                    }
                }
            });
        } catch (Exception e) {

        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Passes this instance's flags to the static builder, which always returns true, so the
        // menu is always allowed to show.
        return addMenuItems(activity,menu,showSettingsItem,isUsLocale);
    }

    /**
     * Item IDs are Action ordinals, and onOptionsItemSelected matches against the same ordinals,
     * so both stay in step if Action is reordered. Every item uses order 0, so items appear in the
     * order they are added.
     */
    public static boolean addMenuItems(Activity activity,Menu menu, boolean showSettingsItem, boolean isUsLocale) {
        // A menu shown again still holds the items of its last prepare; they are not added twice.
        if (menu.findItem(Action.QUIT.ordinal()) != null) {
            return true;
        }
        if (showSettingsItem)
            menu.add(0, Action.SETTINGS.ordinal(), 0, activity.getResources().getString(R.string.settings)).setIcon(android.R.drawable.ic_menu_preferences);

        if (AppConfig.languageOptionEnabled) {
            menu.add(0, Action.LANGUAGE.ordinal(), 0, activity.getResources().getString(R.string.Language)).setIcon(R.drawable.language);
        }

        menu.add(0, Action.HELP.ordinal(), 0, activity.getResources().getString(R.string.help)).setIcon(android.R.drawable.ic_menu_help);

        // The Upgrade item needs the SD card flag, an en_US locale and an API level above 8.
        if (AppConfig.sdcardAllowed && isUsLocale && Build.VERSION.SDK_INT>Build.VERSION_CODES.FROYO) {
            menu.add(0, Action.UPGRADE.ordinal(), 0, activity.getResources().getString(R.string.upgrade)).setIcon(android.R.drawable.ic_menu_agenda);
        }

        // Rate and Share hang on the same flag, so they appear or vanish together.
        if (AppConfig.rateAndShareEnabled) {
            menu.add(0, Action.RATE_APP.ordinal(), 0, activity.getResources().getString(R.string.rate_this_app)).setIcon(R.drawable.star);
        }
        if (AppConfig.rateAndShareEnabled) {
            menu.add(0, Action.SHARE.ordinal(), 0, activity.getResources().getString(R.string.share)).setIcon(android.R.drawable.ic_menu_share);
        }
        menu.add(0, Action.OTHER_APPS.ordinal(), 0, activity.getResources().getString(R.string.OtherApps)).setIcon(R.drawable.phone);
        menu.add(0, Action.LICENSE.ordinal(), 0, activity.getResources().getString(R.string.license)).setIcon(android.R.drawable.ic_menu_info_details);

        // The Open source licenses item depends on adsEnabled, not on a flag of its own.
        if (AppConfig.adsEnabled) {
            menu.add(0, Action.OTHER_LICENSES.ordinal(), 0, activity.getResources().getString(R.string.OpenSourceLicenses)).setIcon(android.R.drawable.ic_menu_info_details);
        }

        // Uninstall appears only with debugLogging on and is the one item added without an icon.
        if (AppConfig.debugLogging) {
            menu.add(0, Action.UNINSTALL.ordinal(), 0, activity.getResources().getString(R.string.uninstall));
        }
        // Quit is added last and unconditionally, which is why the early findItem check can use it
        // as the mark of a menu that is already built.
        menu.add(0, Action.QUIT.ordinal(), 0, activity.getResources().getString(R.string.exit)).setIcon(android.R.drawable.ic_lock_power_off);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Tested in order against the same ordinals addMenuItems used; an ID that matches no
        // branch, such as one a subclass added, falls through and nothing is done.
        if (item.getItemId() == Action.SETTINGS.ordinal()) {
            openSettings();

        } else if (item.getItemId() == Action.LANGUAGE.ordinal()) {
            openLanguageSettings();

        } else if (item.getItemId() == Action.UPGRADE.ordinal()) {
            openUpgrade();

        } else if (item.getItemId() == Action.SHARE.ordinal()) {
            share();

        } else if (item.getItemId() == Action.HELP.ordinal()) {
            openHelp();

        } else if (item.getItemId() == Action.RATE_APP.ordinal()) {
            rateApp();

        } else if (item.getItemId() == Action.OTHER_APPS.ordinal()) {
            openOtherApps();

        } else if (item.getItemId() == Action.LICENSE.ordinal()) {
            // handler is never assigned in this class, so it holds whatever a subclass put there.
            VersionPreferences.showVersionNotice(activity, handler, false);

        } else if (item.getItemId() == Action.OTHER_LICENSES.ordinal()) {
            openLicenses();

        } else if (item.getItemId() == Action.UNINSTALL.ordinal()) {
            FileUtils.uninstallApp(activity);
        } else if (item.getItemId() == Action.QUIT.ordinal()) {
            quitApp();
        }
        // Returns true for every item, unknown IDs included, so the selection is always treated as
        // consumed.
        return true;
    }

    /**
     * Reachable from the menu only through the Upgrade item, so only under an exact en_US locale.
     */
    public void openUpgrade() {
        CommonActions.openWebsite(activity);
    }

    /**
     * When purchased is set, otherLicensesHeader is shown in a text dialog with 15 passed as the
     * last argument to UiUtils.showTextDialog; otherwise otherLicensesText goes to a web dialog.
     */
    public void openLicenses() {
        if (AppConfig.purchased) {
            UiUtils.showTextDialog(activity.getResources().getString(R.string.OpenSourceLicenses), AppConfig.otherLicensesHeader, activity,15);
        } else {
            UiUtils.showWebDialog(activity.getResources().getString(R.string.OpenSourceLicenses),AppConfig.otherLicensesText,activity);
        }
    }

    /**
     * The Help item goes through openHelp to openHelpPage, so a subclass can override either one;
     * by default both end at CommonActions.openDeveloperPage.
     */
    public void openHelp() {
        openHelpPage();
    }

    public void openHelpPage() {
        CommonActions.openDeveloperPage(activity);
    }

    public void share() {
        CommonActions.shareApp(activity);
    }

    /**
     * Does nothing unless overridden. The Settings item is shown only when showSettingsItem is
     * true.
     */
    public void openSettings() {

    }
    /**
     * Unlike the other actions, this passes this rather than the activity field, so it does not
     * depend on onCreate having set that field.
     */
    public void openOtherApps() {
        FileUtils.openUrl(this, AppConfig.studioWebsite, null);
    }

    public void rateApp() {
        CommonActions.rateApp(activity);
    }

    public void quitApp() {
        CommonActions.exitApp(activity);
    }

    /**
     * Called both by the Language item and by showLanguagePromptOnce, so overriding it changes
     * both paths.
     */
    public void openLanguageSettings() {
        CommonActions.showLanguageDialog(activity);
    }

    public void onInit() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
