package com.soltevo.android.udmpro;

/**
 * Favorites screen opened by UDMWebBrowser.createBookmarksIntent. All behavior is inherited.
 */
public class UDMFavActivity extends com.soltevo.android.turbobrowserlib.BrowserActivityBase {

}
