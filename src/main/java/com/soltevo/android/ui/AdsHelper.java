package com.soltevo.android.ui;

import android.app.Activity;
import com.soltevo.android.udmpro.R;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.soltevo.android.config.ActionTypes;
import com.soltevo.android.config.AppConfig;

public class AdsHelper {


    /**
     * Creates an instance of AdView based on the config
     */
    public static View createAdView(Activity activity, int adViewId, boolean isTablet) {
        // API levels above 8 use the primary provider and older ones the secondary. destroyAdView
        // applies the same test, so both pick the same provider.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
            return createAdViewFor(activity, AppConfig.primaryAdProvider, adViewId, isTablet);
        else
            return createAdViewFor(activity, AppConfig.secondaryAdProvider, adViewId, isTablet);
    }

    private static View createAdViewFor(Activity activity, ActionTypes.AdProvider adProvider, int adViewId, boolean isTablet) {
        View adView = null;
        // This writes AppConfig.bannerSize as a side effect, and setupAdmobAdView reads it later.
        // It therefore has to run before the AdMob branch.
        if (isTablet == false)
            AppConfig.bannerSize = AdSize.BANNER;
        else
            AppConfig.bannerSize = AdSize.SMART_BANNER;
        if (adProvider == ActionTypes.AdProvider.CUSTOM) {
            ImageView custom = new ImageView(activity);
            // Width and height come from AppConfig.customAdWidth and AppConfig.customAdHeight
            // respectively.
            LinearLayout.LayoutParams customLP = new LinearLayout.LayoutParams(AppConfig.customAdWidth, AppConfig.customAdHeight);
            customLP.gravity = Gravity.CENTER_HORIZONTAL;
            custom.setLayoutParams(customLP);
            custom.setImageResource(R.drawable.custom_ad_view);
            adView = custom;

        } else if (adProvider == ActionTypes.AdProvider.ADMOB) {
            adView = new AdView(activity);
            setupAdmobAdView(activity, adView, adViewId);
        } else if (adProvider == ActionTypes.AdProvider.MILLENIALMEDIA) {
            // TODO: Create AdView for Millennial Media

        } else if (adProvider == ActionTypes.AdProvider.JUMPTAP) {
            // TODO: Create AdView for Jumptap

        } else if (adProvider == ActionTypes.AdProvider.TAPIT) {
            // TODO: Create AdView for TapIt

        } else if (adProvider == ActionTypes.AdProvider.MOPUB) {
            // TODO: Create AdView for MoPub
        } else
            adView = new View(activity);

        // Null for the providers whose branches build nothing. Any unlisted provider gets a plain
        // empty View.
        return adView;

    }


    /**
     * Destroys the ad view
     */
    public static void destroyAdView(Activity activity, View adView) {

        // A null view is ignored.
        if (adView != null) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
                destroyAdViewFor(activity, AppConfig.primaryAdProvider, adView);
            else
                destroyAdViewFor(activity, AppConfig.secondaryAdProvider, adView);
        }

    }

    private static void destroyAdViewFor(Activity activity, ActionTypes.AdProvider adProvider, View adView) {
        // Only AdMob views are destroyed. The cast assumes the view came from createAdViewFor with
        // the same provider.
        if (adProvider == ActionTypes.AdProvider.ADMOB) {
            ((AdView) adView).destroy();

        } else if (adProvider == ActionTypes.AdProvider.MILLENIALMEDIA) {
            // TODO: Destroy AdView for Millennial Media

        } else if (adProvider == ActionTypes.AdProvider.JUMPTAP) {
            // TODO: Destroy AdView for Jumptap

        } else if (adProvider == ActionTypes.AdProvider.TAPIT) {
            // TODO: Destroy AdView for TapIt

        } else if (adProvider == ActionTypes.AdProvider.MOPUB) {
            // TODO: Destroy AdView for MoPub
        }
    }


    /**
     * Configures the given AdView, starts loading an ad
     * and optionally attaches a logging listener.
     */
    private static void setupAdmobAdView(Activity activity, final View appAdView, int adViewId) {

        ((AdView) appAdView).setAdSize(AppConfig.bannerSize);

        // adViewId 1, 2 or 3 picks the ad unit id from the matching AppConfig field. Any other
        // value leaves the unit id unset.
        if (adViewId == 1)
            ((AdView) appAdView).setAdUnitId(AppConfig.adUnitId1);
        else if (adViewId == 2)
            ((AdView) appAdView).setAdUnitId(AppConfig.adUnitId2);
        else if (adViewId == 3)
            ((AdView) appAdView).setAdUnitId(AppConfig.adUnitId3);


        final AdView viewAd = (AdView) appAdView;
        final AdRequest.Builder builder = new AdRequest.Builder();

        // Register the test devices
        if (AppConfig.registerTestDevices == true) {
            // When AppConfig.registerTestDevices is true, the emulator and every entry of
            // AppConfig.testDeviceIds are registered as test devices.
            builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
            for (int i = 0; i < AppConfig.testDeviceIds.size(); i++)
                builder.addTestDevice(AppConfig.testDeviceIds.get(i));
        }


        // When AppConfig.delayAdLoad is true, the load is posted to the main looper 2000 ms
        // later. The request is built only at that moment.
        if (AppConfig.delayAdLoad == false)
            viewAd.loadAd(builder.build());
        else {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewAd.loadAd(builder.build());
                }
            }, 2000);


        }


        // The logging listener is attached only when AppConfig.debugLogging is true.
        if (AppConfig.debugLogging == true) {


            viewAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    UiUtils.logDebug("AdsHelper", "Admob AdListeneronAdLoaded");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    UiUtils.logDebug("AdsHelper", "Admob AdListeneronAdFailedToLoad: " + errorCode + ", Message = ");
                }

                @Override
                public void onAdOpened() {
                    UiUtils.logDebug("AdsHelper", "Admob AdListeneronAdOpened");
                }

                @Override
                public void onAdClosed() {
                    UiUtils.logDebug("AdsHelper", "Admob AdListeneronAdClosed");

                }

                @Override
                public void onAdLeftApplication() {
                    UiUtils.logDebug("AdsHelper", "Admob AdListeneronAdLeftApplication");
                }
            });
        }


    }


}
