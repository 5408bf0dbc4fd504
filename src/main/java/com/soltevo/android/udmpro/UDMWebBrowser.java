/*
 * Browser screen that wires the app's own screens into WebBrowserActivity. Each create...Intent
 * method returns an Intent for the favorites, tab list, downloads, history or download-dialog
 * screen without starting it. onCreate initializes app settings before the parent's setup, then
 * sets activity, shows instructions when the help flag is on, shows the version notice and checks
 * the first language. openHelp builds the instructions dialog, and onReady may add a banner ad.
 */
package com.soltevo.android.udmpro;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.soltevo.android.config.AppConfig;
import com.soltevo.android.td.base.DownloadConfig;
import com.soltevo.android.td.lib.DownloadHelper;
import com.soltevo.android.turbobrowserlib.WebBrowserActivity;
import com.soltevo.android.ui.AdsHelper;
import com.soltevo.android.ui.HelpDialog;
import com.soltevo.android.ui.UiUtils;
import com.soltevo.android.ui.VersionPreferences;
import com.soltevo.android.udmpro.config.AppSettingsInitializer;

public class UDMWebBrowser extends WebBrowserActivity {
    private boolean adShown;

    @Override
    public void onCreate(Bundle savedInstanceState) {


        // Settings are initialized before super.onCreate, but activity is set only after it,
        // unlike the other screens, which set it first.
        AppSettingsInitializer.initialize(this);

        super.onCreate(savedInstanceState);

        activity = this;
        captureActivity();
        // The help flag is read but not cleared here, so the instructions appear on each start
        // while it stays set.
        if (UiUtils.getBooleanPreference(activity, AppConfig.appTitle + "_HELP")) {
            showInstructions(AppConfig.appTitle + "_HELP");

        }
        VersionPreferences.showVersionNotice(activity, messageHandler, true);
        checkFirstLanguage();
    }

    /**
     * Only defers to the parent, as onResume and onDestroy do.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void openHelp() {
        String detail = activity.getResources().getString(
                R.string.instructionsText);

        // The help text is appShortName, a space, then the instructions, with system info appended.
        // The result is a single string with a leading space inside a one-element array.
        final String detailStr = AppConfig.appShortName + " " + detail;
        String[] detail1 = {" "
                + DownloadHelper.appendSystemInfo(this.activity,detailStr)
        };

        HelpDialog h = new HelpDialog(
                this, detail1, null,
                0, false, "Instructions");
        h.show();
    }


    @Override
    public Intent createBookmarksIntent() {
        return new Intent(this,UDMFavActivity.class); // Favorites Activity
    }

    @Override
    public Intent createTabListIntent() {
        return new Intent(activity, UDMWindowsActivity.class); // Browser Managed Tabs Activity
    }

    @Override
    public Intent createDownloadsIntent() {
        // The downloads window is UDMProTabSliderActivity.
        return new Intent(
                getBaseContext(),
                UDMProTabSliderActivity.class);  // Downloads Window
    }

    @Override
    public Intent createHistoryIntent() {
        return new Intent(getBaseContext(),UDMWebHistory.class); // History Activity
    }

    @Override
    public Intent createDownloadDialogIntent() {
        // The download dialog is UDMProDownloadTurboActivity.
        return new  Intent(getBaseContext(),
                        UDMProDownloadTurboActivity.class);

    }


    @Override
    public synchronized void onReady() {
        // The banner needs both showBannerAds and showFolderIcons, and always uses ad variant
        // 3.
        if (AppConfig.showBannerAds && DownloadConfig.showFolderIcons)
        {
            adView = AdsHelper.createAdView(activity,3,false);
            RelativeLayout ll = (RelativeLayout) findViewById(R.id.ads_layout);
            ll.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rp.addRule(RelativeLayout.CENTER_HORIZONTAL,ll.getId());
            ll.addView(adView, rp);
            adShown = true;
        }

    }

}
