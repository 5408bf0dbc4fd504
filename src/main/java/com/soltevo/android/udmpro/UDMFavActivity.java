package com.soltevo.android.udmpro;

/**
 * Favorites screen opened by UDMWebBrowser.createFavoritesIntent. All behavior is inherited.
 */
public class UDMFavActivity extends com.soltevo.android.turbobrowserlib.BrowserActivityBase {

}
