// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): no ads are served here.
package com.google.android.gms.ads;

/** Callbacks of an AdView; the app overrides the ones it cares about. */
public abstract class AdListener {
    public void onAdLoaded() {}
    public void onAdFailedToLoad(int errorCode) {}
    public void onAdOpened() {}
    public void onAdClosed() {}
    public void onAdLeftApplication() {}
}
