/*
 * Tab list screen whose removeTab drops the list item and closes the tab at the same index through
 * the static tabManager, which must be assigned first.
 */
package com.soltevo.android.turbobrowserlib;

public class TabListAdapter extends com.soltevo.android.tabs.lib.TabListActivity {
   public  static WebBrowserActivity tabManager;

    @Override
    public void removeTab(int tabindex) {
        TBLibWebViewTab tab   = WebBrowserActivity.tabs.get(tabindex);
        tabItems.remove(tabindex);
        tabManager.closeTab(tab);
        this.adapter.notifyDataSetInvalidated();
    }
}
