package com.soltevo.android.udmpro;

/**
 * Tab list opened by UDMWebBrowser.createTabListIntent. All behavior comes from TabListAdapter.
 */
public class UDMWindowsActivity  extends com.soltevo.android.turbobrowserlib.TabListAdapter {

}
