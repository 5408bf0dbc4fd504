/*
 * Downloads main screen that shows TabSliderFragment and, when banner ads are on, shows an ad in
 * ad_layout. onCreate sets currentActivity and initializes app settings before the parent's setup.
 * It then shows help once, shows the version notice and a settings hint, and ends with setupAds
 * followed by finishCreate. Back leads to the browser class named in DownloadConfig.
 */
package com.soltevo.android.udmpro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.soltevo.android.config.AppConfig;
import com.soltevo.android.td.base.DownloadConfig;
import com.soltevo.android.td.base.SettingsActivity;
import com.soltevo.android.td.ui.MainActivity;
import com.soltevo.android.td.ui.SlidingTabsFragment;
import com.soltevo.android.ui.AdsHelper;
import com.soltevo.android.ui.UiUtils;
import com.soltevo.android.ui.VersionPreferences;
import com.soltevo.android.udmpro.config.AppSettingsInitializer;

public class UDMProTabSliderActivity extends MainActivity {
    private boolean adShown;
    private View adView;



    @Override
    public SlidingTabsFragment createMainFragment() {
        return new TabSliderFragment();
    }

    @Override
    public void setupAds() {
        if (AppConfig.showBannerAds)
        {
            // Ad variant 1 is used when adsOnTop is set, otherwise variant 2.
            if (AppConfig.adsOnTop)
                adView = AdsHelper.createAdView(currentActivity,1,false);
            else
                adView = AdsHelper.createAdView(currentActivity,2,false);
            // ad_layout is made visible, and the ad is centered horizontally at wrap-content size.
            RelativeLayout al = (RelativeLayout)findViewById(R.id.ad_layout);
            al.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            rp.addRule(RelativeLayout.CENTER_HORIZONTAL, al.getId());
            al.addView(adView, rp);
            adShown = true;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both this and the settings initialization happen before super.onCreate, so they are in
        // place during the parent's setup.
        currentActivity = this;

        AppSettingsInitializer.initialize(this);
        super.onCreate(savedInstanceState);

                // Help is shown at most once per set flag, because the flag is cleared right after
                // showHelp.
                if (UiUtils.getBooleanPreference(currentActivity, AppConfig.appTitle + "_HELP")) {
                    showHelp(AppConfig.appTitle + "_HELP");
                    UiUtils.clearPreferenceFlag(currentActivity, AppConfig.appTitle + "_HELP");
                }
                Bundle extras = getIntent().getExtras();

                VersionPreferences.showVersionNotice(currentActivity, messageHandler, true);
                // The hint toast appears only when the chunk count setting is exactly 1.
                if (SettingsActivity.getNumChunks(currentActivity) == 1)
                    UiUtils.showShortCenterToast(currentActivity.getApplicationContext(), currentActivity.getResources().getString(R.string.seeSettings));

                // Ads are set up before finishCreate is called.
                setupAds();
                finishCreate();
    }

    @Override
    public void onBackPressed() {
        // super is not called; DownloadConfig.browserActivityClass is started with
        // FLAG_ACTIVITY_CLEAR_TOP instead.
        Intent upIntent = new Intent(getBaseContext(), DownloadConfig.browserActivityClass);
        upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(upIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
