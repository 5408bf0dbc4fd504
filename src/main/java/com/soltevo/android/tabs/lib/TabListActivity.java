/*
 * Shows a list of tabs built from arrays and resource ids passed as intent extras, and returns the
 * chosen tab number to the caller. onCreate reads the extras, sets the layout, wires the click and
 * context-menu listeners, then calls loadTabs. loadTabs builds one map entry per title and binds
 * the entries through TabListAdapter. A click, or the "open" context item, stores the row id in
 * selectedTab; returnSelectedTab then finishes with codeCompleteAlt and a "tabNum" extra. The
 * "remove" item and the adapter's close callback call removeTab, and onTabsLoaded runs after
 * loading; both are empty here.
 */
package com.soltevo.android.tabs.lib;

import android.app.Activity;
import com.soltevo.android.udmpro.R;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.soltevo.android.constants.DownloadConstants;
import com.soltevo.android.td.base.DownloadConfig;
import com.soltevo.android.td.lib.TabAdapter;
import com.soltevo.android.ui.BaseActivity;
import com.soltevo.android.ui.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class TabListActivity extends BaseActivity {
    protected TabListAdapter adapter;
    public int selectedTab;
    private int[] tabIds;
    private String[] tabTitles;
    private String[] tabUrlPaths;
    private String[] tabFavIcons;
    public ArrayList<TabEntry> tabItems;
    public ListView tabListView;
    private int[] tabImgs;
    public final Object lock=new Object();
    /**
     * Gives the anonymous listeners below a reference to this activity.
     */
    public final Activity self=this;
    private int tabListLayoutRes;
    private int tabListRes;
    private int tabRowLayoutRes;
    private int tabTypeRes;
    private int tabTitleRes;
    private int tabUrlpathRes;
    public String selectedUrl=null;
    /**
     * Read by loadTabs when it sets fast scrolling on the list.
     */
    public boolean fastScroll=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry these extras. The arrays are read by the same index as
        // tabTitles, so each one needs at least as many entries.
        Bundle extras=this.getIntent().getExtras();

        tabListLayoutRes=extras.getInt("tab_list_layout_res");
        tabListRes=extras.getInt("tab_list_res");
        tabIds=extras.getIntArray("tabIdList");
        tabTitles=extras.getStringArray("tabTitleList");
        tabUrlPaths=extras.getStringArray("tabUrlpathList");
        tabFavIcons=extras.getStringArray("tabFavIcon");
        tabImgs=extras.getIntArray("tabImgList");
        tabRowLayoutRes=extras.getInt("tab_row_layout_res");
        tabTypeRes=extras.getInt("tab_type_res");
        tabTitleRes=extras.getInt("tab_title_res");
        tabUrlpathRes=extras.getInt("tab_urlpath_res");

        try {
            // A failed layout load is only logged, and the code then goes on to look up the list
            // view.
            setContentView(tabListLayoutRes);
        } catch(Exception e) {
            UiUtils.logError("OkyActivity","Could not load resource: "+e.getMessage());
        }
        tabListView=this.findViewById(tabListRes);
        tabListView.setItemsCanFocus(false);
        tabListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView parent, View v, int position, long id) {
                        // The adapter's row id is taken as the tab number.
                        selectedTab = (int)id;

                        // Ids of 8 and above show a toast instead of returning. Example: id 7 is
                        // returned, and id 8 shows the toast.
                        if(selectedTab>=8) { //handle case of exceeding max windows that can be opened
                            UiUtils.showShortTopToast(self.getApplicationContext(), self.getResources().getString(R.string.maxWindowsReached));
                        } else {
                            returnSelectedTab();
                        }
                    }
                });

        this.tabListView.setOnCreateContextMenuListener(
                new View.OnCreateContextMenuListener() {
                    public void onCreateContextMenu(android.view.ContextMenu c, View v, android.view.ContextMenu.ContextMenuInfo cmi) {
                        c.setHeaderTitle("");
                        // The item ids 0 and 1 are the cases matched in onContextItemSelected.
                        c.add(0, 0, 0, self.getResources().getString(R.string.open));
                        c.add(1, 1, 1, self.getResources().getString(R.string.remove));
                    }
                }
        );
        loadTabs();
    }


    public void returnSelectedTab() {
        // Create intent to deliver some kind of result data
        Intent result = new Intent();
        // The caller reads the chosen tab from the "tabNum" extra.
        result.putExtra("tabNum", selectedTab);
        setResult(DownloadConstants.codeCompleteAlt, result);
        finish();
    }


    /**
     * One list row, stored as a map from column key to value.
     */
    public class TabEntry extends HashMap<String, Object> {
    }

    public class TabListAdapter extends TabAdapter {
        public TabListAdapter(Activity activity, ArrayList<TabEntry> items,
                              int resource, String[] from, int[] to) {
            super(activity, items, resource, from, to);
        }

        @Override
        protected void onTabClosed(int num) {
            // A close request from the adapter goes to removeTab with the number the adapter
            // passes.
            removeTab(num);
        }

    }


    /**
     * Called at the end of loadTabs, even when building the adapter failed.
     */
    public void onTabsLoaded() {

    }

    public void removeTab(int num) {

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        //Get info for context menu item.
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        boolean ret=false;
        switch (item.getItemId()) {
            case 0:
                // The long-pressed row's id becomes the tab number, as a click on it would.
                selectedTab = (int) mi.id;
                returnSelectedTab();
                ret=true;
                break;
            case 1:
                // Removes by list position, not by tab id. The last row has no tab to remove.
                if (mi.position < tabItems.size() - 1)
                    removeTab(mi.position);
                ret=true;
                break;
            default:
                break;
        }
        // True only for the open and remove items, which marks them as handled.
        return ret;
    }

    private void loadTabs() {
        this.tabItems = new ArrayList<TabEntry>();
        for(int i=0;i<tabTitles.length;i++) {
            TabEntry item = new TabEntry();
            // The id and image values are stored as strings.
            item.put("tab_id", "" + tabIds[i]);
            item.put("tab_type", "" + tabImgs[i]);
            item.put("tab_title", tabTitles[i]);
            item.put("tab_urlpath", tabUrlPaths[i]);

            String iconpath=null;
            if (tabFavIcons[i] != null) {
                // A favicon path is joined onto fallbackUrl. A null favicon leaves iconpath null.
                iconpath = DownloadConfig.fallbackUrl+"/"+tabFavIcons[i];
            }
            item.put("iconpath",iconpath);


            tabItems.add(item);
        }

        //handle error
        try {
            // The keys map in order to the view ids: tab_type to tabTypeRes, tab_title to
            // tabTitleRes, tab_urlpath to tabUrlpathRes. tab_id and iconpath are not in this
            // mapping.
            this.adapter = new TabListAdapter(self, tabItems, tabRowLayoutRes,
                    new String[]{"tab_type", "tab_title", "tab_urlpath"},
                    new int[]{tabTypeRes, tabTitleRes, tabUrlpathRes}
            );

            this.tabListView.setAdapter(adapter);
            this.tabListView.setItemsCanFocus(false);
            this.tabListView.setFastScrollEnabled(fastScroll);
        }  catch(Exception ex) {
            // A failure here leaves the list without an adapter and is only logged.
            UiUtils.logDebug("OkyActivity", "Error while loading array adapter: "+ex.getMessage());
        }
        onTabsLoaded();
    }


}
