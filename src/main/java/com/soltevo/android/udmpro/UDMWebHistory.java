package com.soltevo.android.udmpro;

/**
 * History screen opened by UDMWebBrowser.createHistoryIntent. All behavior comes from
 * HistoryAdapter.
 */
public class UDMWebHistory extends com.soltevo.android.turbobrowserlib.HistoryAdapter {

}
