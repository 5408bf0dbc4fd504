/*
 * Shows saved favorites read page by page from a FavoritesDbHelper, and returns the chosen entry
 * to the calling activity as a result. onCreate sets the view ids and builds a one-row placeholder
 * list. It then wires the list's click, context-menu and scroll listeners, installs a SearchView
 * in the action bar and calls reloadFavorites. The paging state (lastId, loading, allLoaded), the
 * load-more button and the database helper are static, so they are shared by every instance;
 * onCreate and reloadFavorites reset them. Tapping an entry, or choosing "open" from its context
 * menu, puts its "urlname" and "url" into an Intent, sets result code requestDownloadResumeLegacy
 * and finishes.
 */
package com.soltevo.android.td.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.soltevo.android.config.ActionTypes;
import com.soltevo.android.search.core.options.SearchConfig;
import com.soltevo.android.udmpro.R;
import com.soltevo.android.ui.BaseActionBarActivity;
import com.soltevo.android.ui.ImageLoader;
import com.soltevo.android.ui.UiUtils;
import com.soltevo.android.td.base.DownloadConfig;
import com.soltevo.android.td.base.RequestCodes;
import com.soltevo.android.td.database.FavoritesDbHelper;
import com.soltevo.android.td.lib.BookmarkItem;
import com.soltevo.android.td.lib.DownloadHelper;
import com.soltevo.android.td.lib.FavoriteAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FavoritesActivity extends BaseActionBarActivity {

    /**
     * Latest page of BookmarkItems loaded by loadFavoritesPage; reloadFavorites passes it to
     * onDownloadsLoaded and rebuilds the adapter only when it is non-null.
     */
    public ArrayList<BookmarkItem> downloads;
    /**
     * Rows bound by the adapter, each a map read by the keys "urlname", "url" and "id"; it starts
     * as a single placeholder row from initEmptyList.
     */
    public ArrayList<FavoriteEntry> favorites;
    public FavoriteAdapter adapter;

    /**
     * Set by initViewIds, which must run before setContentView uses it.
     */
    private int layoutResId;

    public int rowLayoutResId;
    public ListView listView;
    public ProgressDialog progressDialog;

    public int listViewId;

    public int fileTypeViewId;
    public int fileNameViewId;
    public int filePathViewId;
    protected int loadMoreViewId;

    /**
     * Paging cursor passed to loadFavorites: the id of the last item of the most recent page, with
     * -1 meaning start from the beginning.
     */
    protected static int lastId = -1;


    /**
     * True only while a loadFavorites call runs; onScroll does not show the load-more button while
     * it is set.
     */
    protected static boolean loading = false;
    /**
     * Set once a page returns fewer items than the page size; after that showLoadMore leaves the
     * button hidden.
     */
    protected static boolean allLoaded = false;
    private static Button loadMoreButton;
    /**
     * Created anew in reloadFavorites and closed right after the first page; loadNextPage later
     * reuses this same helper object.
     */
    protected static FavoritesDbHelper favoritesDb;
    private List<String> pendingNames = null;

    public ArrayList<String> urlNames = new ArrayList<String>();
    public boolean ready = false;

    /**
     * Last text accepted from the search field; while a search runs, typed changes are reverted to
     * this value.
     */
    public String query = "";

    private boolean pendingReset;

    private boolean stopRequested;

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only records the request in stopRequested.
     */
    public void stopSearch() {
        stopRequested=true;
    }

    /**
     * When no search is running, clears the stop request, refreshes any existing adapter and
     * reloads the favorites from the first page.
     */
    protected void toggleSearch() {
        if (searching) {
            UiUtils.logDebug("OkyActionBarActivity", "Stopping Search");
            stopSearch();
        } else {
            stopRequested = false;

            if (adapter!=null) adapter.notifyDataSetChanged();

            reloadFavorites();
        }
    }

    private boolean searching = false;

    private SearchView searchView;

    /**
     * Rebuilds the whole menu on each call: it inflates search_fav, swaps in a progress view while
     * searching, configures the action-bar SearchView, then appends the settings, stop and sort
     * items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        menu.clear();

        getMenuInflater().inflate(R.menu.search_fav, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searching) {
            MenuItemCompat.setActionView(searchItem, R.layout.actionbar_indeterminate_progress);
        } else {
            MenuItemCompat.setActionView(searchItem, null);
        }

        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // This is the SearchView that onCreate installed as the action bar's custom view; the
        // local variable shadows the field.
        final SearchView searchView = (SearchView) getSupportActionBar().getCustomView();
        if (searchView != null) {
            // Get the SearchView and set the searchable configuration
            // Assumes current activity is the searchable activity
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.onActionViewExpanded();

            // A changed text is stored as the query when idle; during a search it stops the search
            // and puts the old query back instead.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query_txt) {
                    if (!query.equals(query_txt)) {
                        if (searching) {
                            stopSearch();
                            searchView.clearFocus();
                            searchView.setQuery(query, false);
                        } else {
                            query = query_txt;
                        }
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String s) {
                    toggleSearch();
                    return true;
                }
            });
            searchView.clearFocus();
        }

        if (SearchConfig.showSettingsMenu)
            menu.add(0, ActionTypes.Action.SETTINGS.ordinal(), 0, activity.getResources().getString(R.string.settings)).setIcon(android.R.drawable.ic_menu_manage);
        if (searching)
            menu.add(0, ActionTypes.Action.STOP.ordinal(), 0, activity.getResources().getString(R.string.stopSearch)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        menu.add(0, ActionTypes.Action.SORT.ordinal(), 0, activity.getResources().getString(R.string.sort)).setIcon(android.R.drawable.ic_menu_sort_by_size);
        super.onPrepareOptionsMenu(menu);

        // After the base class has added its items, only the first two items in menu order are
        // forced into the action bar; the others keep their own show-as-action setting.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (i < 2) {
                MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            }

        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search item toggles the search and the sort item matches the enum ordinal it was
        // added with; the base class still sees every item.
        int itemId = item.getItemId();
        if (itemId == R.id.action_search) {
            toggleSearch();
        }
        else if (item.getItemId()==ActionTypes.Action.SORT.ordinal()) {
            sortFavorites();
        }

        return super.onOptionsItemSelected(item);
    }

    private void sortFavorites() {
    }

    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The paging flags are static and may hold values from an earlier instance, so they are
        // cleared before anything loads.
        lastId = -1;
        loading = false;
        allLoaded = false;

        initViewIds();

        ready = false;

        // Must follow initViewIds, and must come before every findViewById call below.
        setContentView(layoutResId);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Gives the list a placeholder row before the first adapter exists.
        initEmptyList();

        // Clicking loads the next page and hides the button; onScroll shows it again when the end
        // of the list is reached.
        loadMoreButton = (Button) activity.findViewById(loadMoreViewId);
        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadNextPage(activity);
                loadMoreButton.setVisibility(View.GONE);
            }

        });

        listView = (ListView) findViewById(listViewId);

        listView.setItemsCanFocus(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // Rows with a negative adapter id are ignored; other rows read their entry from
                // favorites by position.
                int itemPosition = (int) id;
                if (itemPosition >= 0) {
                    String urlname = favorites.get(position).get("urlname").toString();
                    String url = favorites.get(position).get("url").toString();
                    openFavorite(urlname, url);
                }

            }

        });
        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Item ids 0 and 1 must match the cases in onContextItemSelected.
                menu.setHeaderTitle("");
                menu.add(0, 0, 0, activity.getResources().getString(R.string.open));

                menu.add(1, 1, 1, activity.getResources().getString(R.string.remove));
            }

        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Shows the button when the last row is visible in a non-empty list, for example
                // first 10 + visible 5 == total 15, and hides it whenever the end is out of view.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0)
                {
                    if (!loading) {
                        showLoadMore();
                    }
                }
                else hideLoadMore();
            }
        });

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Built with the action bar's themed context so it matches the toolbar;
        // onPrepareOptionsMenu finds it again through getCustomView.
        searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setIconifiedByDefault(true);
        getSupportActionBar().setCustomView(searchView);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        searchView.clearFocus();

        // Fills the list with the first page as soon as the views are ready.
        reloadFavorites();
    }

    private void hideLoadMore() {
        loadMoreButton.setVisibility(View.GONE);
    }

    /**
     * Static because the button it toggles is static; it does nothing once allLoaded is set.
     */
    private static void showLoadMore() {
        if (!allLoaded) loadMoreButton.setVisibility(View.VISIBLE);
    }

    /**
     * The result is set here and again in finishWithResult, which also covers the case where the
     * activity runs inside a parent.
     */
    private void openFavorite(String urlname, String url) {

        Intent intent = new Intent();
        intent.putExtra("urlname", urlname);
        intent.putExtra("url", url);
        setResult(RequestCodes.requestDownloadResumeLegacy, intent);
        finishWithResult(intent);

    }

    /**
     * Row model keyed by column name, such as "urlname", "url" and "id".
     */
    public class FavoriteEntry extends HashMap<String, Object> {

    }

    /**
     * Applied to the list each time refreshAdapter runs.
     */
    public boolean fastScrollEnabled = true;

    /**
     * Reads the entry at the long-pressed position; its "id" value must be an Integer or the cast
     * fails. Returns true only for the open and remove items.
     */
    public boolean onContextItemSelected(MenuItem aItem) {
       boolean result = false;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
        String urlname = favorites.get(info.position).get("urlname").toString();
        String url = favorites.get(info.position).get("url").toString();
        int id = (Integer) favorites.get(info.position).get("id");

        switch (aItem.getItemId()) {
            case 0:
                openFavorite(urlname, url);
                result = true;
                break;
            case 1:
                removeFavorite(info.position, id);
                result = true;
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * When the activity is embedded in a parent, the result is delivered through the parent
     * instead of this activity.
     */
    private void finishWithResult(Intent intent) {
        if (getParent() == null) {
            setResult(RequestCodes.requestDownloadResumeLegacy, intent);
        } else {
            getParent().setResult(RequestCodes.requestDownloadResumeLegacy, intent);
        }
        finish();
    }


    public void onAdapterSet() {

    }

    /**
     * Must run before setContentView, since the layout id and every view id used in onCreate and
     * refreshAdapter come from here.
     */
    public void initViewIds() {
        layoutResId = R.layout.fav_list;
        rowLayoutResId = R.layout.fav_row;
        listViewId = R.id.list;
        fileTypeViewId = R.id.FILE_TYPE;
        fileNameViewId = R.id.FILE_NAME;
        filePathViewId = R.id.FILE_PATH;
        loadMoreViewId = R.id.load_more;

        pendingReset = false;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The placeholder uses the keys type, id, filename and fullpath, with id -1 and the "no files
     * found" text.
     */
    private void initEmptyList() {
        //initialize empty list
        favorites = new ArrayList<FavoriteEntry>();
        FavoriteEntry fe = new FavoriteEntry();
        fe.put("type", "");
        fe.put("id", -1);
        fe.put("filename", activity.getResources().getString(R.string.noFilesFound));
        fe.put("fullpath", "NO_FILE");
        favorites.add(fe);
    }

    public void onDownloadsLoaded(ArrayList<BookmarkItem> bookmarkItems, boolean fromStart) {
    }

    /**
     * Deletes by database id but removes from the list by position, so pos and itemId must
     * describe the same entry.
     */
    public void removeFavorite(int pos, int itemId) {
        favoritesDb.deleteFavorite(itemId);
        UiUtils.showLongTopToastAgain(activity.getApplicationContext(), activity.getResources().getString(R.string.favRemoved));
        favorites.remove(pos);
        adapter.notifyDataSetInvalidated();
    }


    /**
     * Opens the database only for the duration of the first-page load, and pages again from the
     * start.
     */
    public void reloadFavorites() {
        // Resets paging so the next query starts from the first row.
        lastId = -1;
        allLoaded = false;
        favoritesDb = new FavoritesDbHelper(activity);
        // The database stays open only for this first-page load.
        loadFavoritesPage();
        favoritesDb.close();
        if (downloads!=null) {
            onDownloadsLoaded(downloads, true);
            refreshAdapter();
        }
    }

    /**
     * Uses DownloadConfig.maxConnectionsPerHost as the page size. With a size of 20, a full page
     * of 20 advances lastId to the id of its last item and leaves more to load; a page of 7 sets
     * allLoaded.
     */
    private void loadFavoritesPage() {

        loading = true;
        downloads = favoritesDb.loadFavorites(lastId, DownloadConfig.maxConnectionsPerHost);
        if (downloads.size()>0)
            lastId = downloads.get(downloads.size()-1).id;
        loading = false;
        if (downloads.size()<DownloadConfig.maxConnectionsPerHost) {
            allLoaded = true;
        }
    }

    /**
     * Synchronized so two page loads cannot interleave their updates to lastId. Requires adapter
     * to be set, because it ends by notifying it.
     */
    public synchronized void loadNextPage(Activity activity) {

        loading = true;
        ArrayList<BookmarkItem> bookmarkItems = favoritesDb.loadFavorites(lastId, DownloadConfig.maxConnectionsPerHost);
        loading = false;
        if (bookmarkItems.size()>0)
        {
            onDownloadsLoaded(bookmarkItems, false);
            // The loop only serves to find the last item of the page.
            Iterator<BookmarkItem> iterator = bookmarkItems.iterator();
            while (iterator.hasNext()) {
                BookmarkItem item = iterator.next();
                // remember the id of the last loaded item for the next page
                if (!iterator.hasNext()) lastId = item.id;
            }
        }
        if (bookmarkItems.size()<DownloadConfig.maxConnectionsPerHost) {
            allLoaded = true;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Creates the shared ImageLoader on first use, then builds a new adapter that binds "type",
     * "urlname" and "url" to the three row views in that order.
     */
    public void refreshAdapter() {
        if (DownloadHelper.imageLoader ==null) {
            DownloadHelper.imageLoader = new ImageLoader(activity.getApplicationContext(), R.drawable.blank_file);
        }


        adapter = new FavoriteAdapter(this, favorites, rowLayoutResId, new String[] { "type", "urlname", "url" }, new int[] { fileTypeViewId, fileNameViewId, filePathViewId } );
        adapter.callback = DownloadHelper.imageLoader;

        listView.setAdapter(adapter);
        listView.setItemsCanFocus(false);

        listView.setFastScrollEnabled(fastScrollEnabled);

        onAdapterSet();

        // Any exception from dismissing the dialog, including when it was never created, is
        // swallowed.
        try {
            progressDialog.dismiss();
        } catch (Exception ex) {

        }

    }

    /**
     * Orders strings without regard to case.
     */
    public Comparator<String> urlNameComparator = new Comparator() {
        public int compare(Object o1, Object o2) {
            return compareNames((String) o1, (String) o2);
        }

        int compareNames(String s1, String s2) {
            return s1.toString().compareToIgnoreCase(s2.toString());
        }
    };

    /**
     * Orders entries by their "urlname" value, ignoring case.
     */
    public Comparator<FavoriteEntry> favoriteComparator = new Comparator() {
        public int compare(Object o1, Object o2) {
            return compareEntries((FavoriteEntry) o1, (FavoriteEntry) o2);
        }
        int compareEntries(FavoriteEntry e1, FavoriteEntry e2) {
            return e1.get("urlname").toString().compareToIgnoreCase(e2.get("urlname").toString());
        }
    };
}
