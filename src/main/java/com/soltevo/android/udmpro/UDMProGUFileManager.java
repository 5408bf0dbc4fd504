/*
 * File manager screen built on SearchFileManager. It turns on multi-select, hides the filter
 * summary, supplies the settings Intent and, once ready, may add a banner ad.
 */
package com.soltevo.android.udmpro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.soltevo.android.config.AppConfig;
import com.soltevo.android.td.base.DownloadConfig;
import com.soltevo.android.search.core.viewer.SearchFileManager;
import com.soltevo.android.ui.AdsHelper;

public class UDMProGUFileManager extends SearchFileManager {
    private boolean adShown;

    @Override
    public void onCreate(Bundle savedInstance) {
        // Both changes come after super.onCreate, so they apply on top of the parent's setup.
        super.onCreate(savedInstance);
        enableMultiSelect(this);
        filterSummary.setVisibility(View.GONE);
    }

    /**
     * Only builds the Intent for DownloadConfig.settingsMainClass; nothing is started here.
     */
    @Override
    public Intent createSettingsIntent() {
        return new Intent(
                getBaseContext(),
                DownloadConfig.settingsMainClass);
    }


    @Override
    public void onReady() {
        // The banner is shown only when showBannerAds is on, centered in ad_layout, which is
        // made visible first.
        if (AppConfig.showBannerAds) {
            // Ad variant 2 is used, sized to wrap its content in both directions.
            adView = AdsHelper.createAdView(activity,2,false);
            RelativeLayout ll = (RelativeLayout) findViewById(R.id.ad_layout);
            ll.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rp.addRule(RelativeLayout.CENTER_HORIZONTAL, ll.getId());
            ll.addView(adView, rp);
            adShown = true;
        }


    }
}
