/*
 * A base fragment that keeps the host activity in a static field, installs a process-wide
 * uncaught-exception handler once, builds a shared options menu from AppConfig flags, and routes
 * menu selections to overridable action methods. onCreate first captures the activity, then runs
 * the onSetup hook before it checks adsEnabled, so a value set in onSetup decides whether an
 * ActivityHelper is made. Menu item ids are Action ordinals, and addMenuItems and
 * onOptionsItemSelected both rely on them.
 */
package com.soltevo.android.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.soltevo.android.config.ActionTypes;
import com.soltevo.android.config.ActionTypes.Action;
import com.soltevo.android.config.AppConfig;
import com.soltevo.android.udmpro.R.drawable;
import com.soltevo.android.udmpro.R.string;

import java.util.Locale;

public class BaseFragment extends Fragment {

    public View rootView;
    /**
     * Static, so every instance, and the static addMenuItems, use the activity of whichever
     * fragment most recently ran onCreate.
     */
    public static Activity activity;
    public static Handler handler;
    protected ActivityHelper ads;
    public boolean adsEnabled;
    /**
     * Set to true when the default locale is US; no shown code sets it back to false.
     */
    private static boolean usLocale;
    /**
     * Keeps the crash handler to one install per process.
     */
    private static boolean crashHandlerInstalled;


    public boolean showSettings = false;

    public void captureActivity() {
        activity= this.getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Captured before anything else so that onSetup, the ads helper and the menu code can use
        // the static activity.
        captureActivity();
        super.onCreate(savedInstanceState);
        onSetup();
        installCrashHandler();
        // The helper is made only once per fragment, and only when ads are enabled.
        if(adsEnabled && ads==null) {
            this.ads=new ActivityHelper(activity);
        }
        setUsLocaleFlag();
    }

    private void setUsLocaleFlag() {
        // Compares locale strings. Example: "en_US" matches, and "en_GB" does not.
        if (Locale.getDefault().toString().equals(Locale.US.toString())) {
            this.usLocale = true;
        }
    }


    /**
     * Logs exceptions thrown in AdWorker threads instead of letting them crash the app;
     * exceptions of other threads go to the previous default handler.
     */
    private static void installCrashHandler() {
        if (crashHandlerInstalled) {
            return;
        }
        // The flag is set before the attempt, so a failed install is never retried.
        crashHandlerInstalled = true;
        try {
            // The previous handler is kept so that exceptions from other threads are passed on to
            // it.
            final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler =
                    Thread.getDefaultUncaughtExceptionHandler();

            // This handler is process-wide. It is installed by the first onCreate only and holds no
            // fragment.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread thread, Throwable throwable) {
                    // Threads are told apart only by the "AdWorker" name prefix.
                    if (thread.getName().startsWith("AdWorker")) {
                        UiUtils.logDebug("ADMOB","AdWorker thread thrown an exception." + throwable);
                    } else {
                        if (defaultUncaughtExceptionHandler != null) {
                            defaultUncaughtExceptionHandler.uncaughtException(thread, throwable);
                        } else {
                            // Wrap the throwable in a RuntimeException and rethrow.
                            throw new RuntimeException("No default uncaught exception handler.", throwable);
                        }
                    }
                }
            });
        } catch (Exception me) {
            // Ignore the error we just couldn't set the defaultUncaughtExceptionHandler.
        }
    }

    public void onSetup() {

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // A menu shown again still holds the items of its last prepare; they are not added twice.
        if (menu.findItem(Action.QUIT.ordinal()) != null) {
            return;
        }
        // The settings item appears only when showSettings is true.
        if(showSettings) {
            menu.add(0, Action.SETTINGS.ordinal(), 0, activity.getResources().getString(string.settings)).setIcon(android.R.drawable.ic_menu_preferences);
        }
        addMenuItems(menu);
    }

    /**
     * QUIT is added last on every path. onPrepareOptionsMenu checks for it to tell that the menu
     * is already filled.
     */
    public static void addMenuItems(Menu menu) {
        if (AppConfig.languageOptionEnabled) {
            menu.add(0, Action.LANGUAGE.ordinal(), 0, activity.getResources().getString(string.Language)).setIcon(drawable.language);
        }
        menu.add(0, Action.HELP.ordinal(), 0, activity.getResources().getString(string.help)).setIcon(android.R.drawable.ic_menu_help);
        // The upgrade item needs sdcardAllowed, a US default locale and an SDK level above FROYO,
        // all three.
        if(AppConfig.sdcardAllowed && usLocale && (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)) {
            menu.add(0, Action.UPGRADE.ordinal(), 0, activity.getResources().getString(string.upgrade)).setIcon(android.R.drawable.ic_menu_agenda);
        }
        if(AppConfig.rateAndShareEnabled)
            menu.add(0, Action.RATE_APP.ordinal(), 0, activity.getResources().getString(string.rate_this_app)).setIcon(drawable.star);
        if(AppConfig.rateAndShareEnabled)
            menu.add(0, Action.SHARE.ordinal(), 0, activity.getResources().getString(string.share)).setIcon(android.R.drawable.ic_menu_share);
        menu.add(0, Action.OTHER_APPS.ordinal(), 0, activity.getResources().getString(string.OtherApps)).setIcon(drawable.phone);

        menu.add(0, ActionTypes.Action.LICENSE.ordinal(), 0, activity.getResources().getString(string.license)).setIcon(android.R.drawable.ic_menu_info_details);
        // The open-source licenses item appears only when AppConfig.adsEnabled is set.
        if (AppConfig.adsEnabled) {
            menu.add(0, ActionTypes.Action.OTHER_LICENSES.ordinal(), 0, activity.getResources().getString(string.OpenSourceLicenses)).setIcon(android.R.drawable.ic_menu_info_details);
        }
        if(AppConfig.debugLogging) {
            // The uninstall item appears only when debugLogging is on.
            menu.add(0, ActionTypes.Action.UNINSTALL.ordinal(), 0, activity.getResources().getString(string.uninstall));
        }

        menu.add(0, ActionTypes.Action.QUIT.ordinal(), 0, activity.getResources().getString(string.exit)).setIcon(android.R.drawable.ic_lock_power_off);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch matches an ordinal added in addMenuItems or onPrepareOptionsMenu. Unmatched
        // ids fall through without any action.
        if (item.getItemId() == Action.SETTINGS.ordinal()) {
            openSettings();
        } else if (item.getItemId() == Action.LANGUAGE.ordinal()) {
            openLanguage();
        } else if (item.getItemId() == Action.UPGRADE.ordinal()) {
            openUpgrade();
        } else if (item.getItemId() == ActionTypes.Action.SHARE.ordinal()) {
            shareApp();
        } else if (item.getItemId() == ActionTypes.Action.HELP.ordinal()) {
            onHelp();
        } else if (item.getItemId() == ActionTypes.Action.RATE_APP.ordinal()) {
            rateApp();
        } else if (item.getItemId() == ActionTypes.Action.OTHER_APPS.ordinal()) {
            openOtherApps();
        } else if (item.getItemId() == ActionTypes.Action.LICENSE.ordinal()) {
            com.soltevo.android.ui.VersionPreferences.showVersionNotice(activity,handler,false);
        } else if (item.getItemId() == ActionTypes.Action.OTHER_LICENSES.ordinal()) {
            openLicenses();
        } else if (item.getItemId() == ActionTypes.Action.UNINSTALL.ordinal()) {
            FileUtils.uninstallApp(activity);
        } else if (item.getItemId() == ActionTypes.Action.QUIT.ordinal()) {
            quitApp();
        }
        // Always true, so every item, matched or not, is reported as handled.
        return true;
    }

    public void openUpgrade() {
        CommonActions.openWebsite(activity);
    }

    public void openLicenses() {
        // Purchased builds show otherLicensesHeader in a text dialog. Other builds show
        // otherLicensesText in a web dialog.
        if(AppConfig.purchased) {
            UiUtils.showTextDialog(activity.getResources().getString(string.OpenSourceLicenses),AppConfig.otherLicensesHeader,activity,15);
        } else {
            UiUtils.showWebDialog(activity.getResources().getString(string.OpenSourceLicenses), AppConfig.otherLicensesText, activity);
        }
    }

    public void onHelp() {
        showHelp();
    }

    public void showHelp() {
        CommonActions.openDeveloperPage(activity);
    }


    public void shareApp() {
        CommonActions.shareApp(activity);
    }

    /**
     * Empty here, so the SETTINGS item does nothing unless a subclass overrides this.
     */
    public void openSettings() {
    }


    public void openOtherApps() {
        FileUtils.openUrl(activity, AppConfig.studioWebsite, null);
    }

    public void rateApp() {
        CommonActions.rateApp(activity);
    }

    public void quitApp() {
      CommonActions.exitApp(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The ad view is destroyed after super.onDestroy, using the static activity and this
        // fragment's rootView.
        AdsHelper.destroyAdView(activity,rootView);

    }

    public void openLanguage() {
        CommonActions.showLanguageDialog(activity);
    }

}
