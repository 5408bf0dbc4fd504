/*
 * History screen that pages through DownloadDatabase history rows and turns them into favorite
 * entries for the inherited list. reloadFavorites opens the database and loads the first page, and
 * loadNextPage appends later pages. Both move the cursor lastId to the id of the last row read and
 * set allLoaded once a page comes back short. onDownloadsLoaded filters rows by the inherited
 * query and builds each entry with an id, title, url, star icon type and a favicon path derived
 * from the host.
 */
package com.soltevo.android.turbobrowserlib;

import android.app.Activity;
import android.net.Uri;

import com.soltevo.android.td.base.DownloadConfig;
import com.soltevo.android.td.database.DownloadDatabase;
import com.soltevo.android.td.lib.BookmarkItem;
import com.soltevo.android.td.ui.FavoritesActivity;

import java.util.ArrayList;
import java.util.Iterator;

public class HistoryAdapter extends com.soltevo.android.tabs.lib.BookmarksActivity {

    /**
     * Opened by reloadFavorites. loadFirstPage and loadNextPage read from it, so reloadFavorites
     * must run before either.
     */
    private DownloadDatabase historyDb;


   @Override
   public void reloadFavorites() {
        // The database must exist before loadFirstPage reads from it. Paging restarts from the
        // newest row, as a search or refresh lists the history again.
        this.historyDb = new DownloadDatabase(this.activity);
        lastId = -1;
        allLoaded = false;
        loadFirstPage();
        if (this.downloads !=  null) {
            onDownloadsLoaded(this.downloads,true);
            refreshAdapter();
        }
    }

    /**
     * Reads up to DownloadConfig.maxConnectionsPerHost rows after lastId into downloads, which
     * reloadFavorites then converts with clear set.
     */
    private void loadFirstPage() {
        loading = true;
        this.downloads =   historyDb.getHistory(this.activity, lastId, DownloadConfig.maxConnectionsPerHost);
        if (this.downloads.size() > 0) {
            // The last row's id becomes the cursor that loadNextPage passes to getHistory; an
            // empty result leaves lastId at -1.
            lastId = this.downloads.get(this.downloads.size() - 1).id;
        }
        loading = false;
        // A short page means no more rows. With a page size of 20, a reply of 7 rows sets
        // allLoaded, while a reply of 20 leaves it false even if no rows remain.
        if (this.downloads.size() < DownloadConfig.maxConnectionsPerHost)
            allLoaded = true;
    }

    @Override
   public synchronized void loadNextPage(Activity act) {
        loading = true;

        ArrayList<BookmarkItem> page =   historyDb.getHistory(act, lastId, DownloadConfig.maxConnectionsPerHost);

        loading = false;

        if (page.size() > 0) {
            onDownloadsLoaded(page,false);
            // Walks to the final item to take its id as the next cursor; an empty page leaves
            // lastId unchanged.
            for (Iterator<BookmarkItem> iter = page.iterator(); iter.hasNext();) {
                BookmarkItem item = iter.next();
                if (!iter.hasNext())
                    lastId = item.id;
            }

        }
        if (page.size() < DownloadConfig.maxConnectionsPerHost)
            allLoaded = true;

        // The adapter is notified even when the page is empty.
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onDownloadsLoaded(ArrayList<BookmarkItem> items,boolean clear) {

        // A null list or clear set to true starts a fresh list; otherwise entries are appended to
        // the existing one.
        if (favorites == null || clear)
            favorites = new ArrayList<FavoritesActivity.FavoriteEntry>();
        FavoritesActivity.FavoriteEntry entry;

        if (items != null) {
            for (Iterator<BookmarkItem> iter = items.iterator(); iter.hasNext();) {
                BookmarkItem item = iter.next();
                String urlpath = item.url;
                String namepart = item.title;
                Uri uri = Uri.parse(urlpath);
                String host = uri.getHost();
                // Rows whose url yields no host, such as a bare path, are skipped and get no
                // entry.
                if (host == null ) {
                     continue;
                }
                if (uri.getPort() > 0)
                    host = host + ":" + uri.getPort() ; //append port number to host name
                // The file name is the decimal hash of that key plus .png, so a negative hash
                // gives a name starting with a minus sign.
                String favicon = "" +  host.hashCode() + ".png";


                int id = item.id;


                if (urlpath != null) {
                    // A null query keeps every row. Otherwise the title or the url must contain
                    // it, ignoring case, so the query "News" matches the title "Daily news".
                    if (query == null || namepart.toLowerCase().contains(query.toLowerCase())
                            || urlpath.toLowerCase().contains(query.toLowerCase())) {
                        entry = new FavoritesActivity.FavoriteEntry();
                        entry.put("id", id);
                        entry.put("type", "" + android.R.drawable.star_big_on);
                        entry.put("urlname", namepart);
                        entry.put("url",urlpath);

                        String iconpath = null;
                        if (favicon != null) {
                            // The icon path joins DownloadConfig.fallbackUrl, a slash and the
                            // favicon name.
                            iconpath = DownloadConfig.fallbackUrl + "/" + favicon;
                        }
                        entry.put("iconpath", iconpath);
                        favorites.add(entry);
                    }

                }
            }
        }
    }

    @Override
    public void clearAll() {
        DownloadDatabase db = new DownloadDatabase(activity);
        // Deletes every history row in the database; the in-memory lists and the adapter are left
        // as they are.
        db.clearHistory();

    }

    @Override
    public void removeFavorite(int position,int i) {

        // The row is removed from the database, the item list and the entry list. Entries can
        // skip or add rows of the item list, so the item is found by its id.
        FavoritesActivity.FavoriteEntry entry =    favorites.get(position);
        // The id stored in the entry is used both for the database delete and for the match in
        // downloads.
        int deleteId = (Integer)entry.get("id");
        DownloadDatabase db = new DownloadDatabase(activity);
        db.deleteHistory(deleteId);
        for (Iterator<BookmarkItem> iter = this.downloads.iterator(); iter.hasNext();)
            if (iter.next().id == deleteId) iter.remove();
        favorites.remove(entry);
        this.adapter.notifyDataSetInvalidated();

    }
}
