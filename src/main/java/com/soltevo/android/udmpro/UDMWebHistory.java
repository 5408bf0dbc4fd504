package com.soltevo.android.udmpro;

/**
 * History screen opened by UDMWebBrowser.createFileGrabberIntent. All behavior comes from
 * HistoryAdapter.
 */
public class UDMWebHistory extends com.soltevo.android.turbobrowserlib.HistoryAdapter {

}
