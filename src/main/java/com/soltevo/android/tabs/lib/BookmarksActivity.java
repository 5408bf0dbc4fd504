/*
 * Turns loaded bookmark items into map-based favorite entries for the inherited favorites list,
 * keeping only those that match the current search query, and adds a menu item that clears every
 * bookmark. onDownloadsLoaded either starts a fresh favorites list or appends to the current one.
 * onPrepareOptionsMenu and onOptionsItemSelected share one item id: choosing that item calls
 * clearAll, then reloadFavorites, then still passes the item to the superclass. openSettings
 * starts the intent that createSettingsIntent builds, with a request code.
 */
package com.soltevo.android.tabs.lib;

import android.content.Intent;
import com.soltevo.android.udmpro.R;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.soltevo.android.config.ActionTypes;
import com.soltevo.android.constants.DownloadConstants;
import com.soltevo.android.td.base.DownloadConfig;
import com.soltevo.android.td.database.FavoritesDbHelper;
import com.soltevo.android.td.lib.BookmarkItem;
import com.soltevo.android.td.ui.FavoritesActivity;
import com.soltevo.android.ui.UiUtils;

import java.util.ArrayList;
import java.util.Comparator;

public class BookmarksActivity extends FavoritesActivity {
    /**
     * Used both when adding the clear item and when matching the chosen item, so the two always
     * agree.
     */
    private int clearMenuId = ActionTypes.Action.CLEAR.ordinal();

    // Orders entries by their "urlname", ignoring case.
    public Comparator<FavoriteEntry> urlNameComparator = new Comparator() {
        @Override
        public int compare(Object o, Object o1) {
            return compareEntries((FavoriteEntry) o, (FavoriteEntry) o1);
        }

        public int compareEntries(FavoriteEntry first, FavoriteEntry second) {
            // Example: "apple" against "Banana" compares "apple" with "banana" and gives a
            // negative result.
            return first.get("urlname").toString().compareToIgnoreCase(second.get("urlname").toString());
        }
    };

    // Orders paths by the part after the last "/", ignoring case.
    public Comparator<String> fileNameComparator = new Comparator() {
        @Override
        public int compare(Object o, Object o1) {
            return compareNames((String) o, (String) o1);
        }

        public int compareNames(String first, String second) {
            // Compares only the text after the last slash. When there is no slash, lastIndexOf
            // gives -1 and the whole string is compared. Example: "a/Zeta.txt" against
            // "b/alpha.txt" compares "Zeta.txt" with "alpha.txt" and gives a positive result. If
            // either side is null, the result is -1.
            return first != null && second != null
                    ? first.substring(first.lastIndexOf("/") + 1).compareToIgnoreCase(second.substring(second.lastIndexOf("/") + 1))
                    : -1;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place while the superclass's
        // creation runs.
        fastScrollEnabled=false;
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onDownloadsLoaded(ArrayList<BookmarkItem> downloads, boolean rebuild) {
        // A rebuild, or the first load, starts a new list. Any other call appends to the entries
        // already there.
        if (favorites == null || rebuild) {
            favorites = new ArrayList<FavoriteEntry>();
        }

        if(downloads!=null) {
            for (BookmarkItem item: downloads) {
                String url = item.url;
                String urlname = item.urlName;
                String iconpath=item.iconPath;
                int id=item.id;

                if (url == null || (query != null && !urlname.toLowerCase().contains(query.toLowerCase())  && !url.toLowerCase().contains(query.toLowerCase())  )) {
                    continue;
                }
                FavoriteEntry fEntry = new FavoriteEntry();
                fEntry.put("id", id);
                // The star drawable id is stored as a string, not an int.
                fEntry.put("type", "" + android.R.drawable.star_big_on);
                fEntry.put("urlname", urlname);
                fEntry.put("url", url);
                String iconPath=null;
                if (iconpath != null) {
                    // A relative icon path is joined onto fallbackUrl with a slash. A null path
                    // stays null.
                    iconPath = DownloadConfig.fallbackUrl+"/"+iconpath;
                }

                fEntry.put("iconpath", iconPath);
                favorites.add(fEntry);
            }
        }
    }


    public void clearAll() {
        FavoritesDbHelper db=new FavoritesDbHelper(activity);
        db.clearFavorites();
        String msg= activity.getResources().getString(R.string.bookmarksCleared);
        UiUtils.showShortTopToast(activity, msg);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean shown = super.onPrepareOptionsMenu(menu);
        // The clear item is added on every prepare. The superclass's return value is passed
        // through unchanged.
        menu.add(0, clearMenuId, 0, activity.getResources().getString(R.string.clear)).setIcon(android.R.drawable.ic_menu_delete);
        return shown;
    }


    /**
     * Only builds the intent for settingsMainClass. openSettings is what starts it.
     */
    public Intent createSettingsIntent() {
        return new Intent(getBaseContext(),  DownloadConfig.settingsMainClass);
    }


    @Override
    public void openSettings() {
        Intent i=createSettingsIntent();
        // Started for a result with request code codeResume, not with a plain startActivity.
        startActivityForResult(i, DownloadConstants.codeResume);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == clearMenuId) {
            clearAll();
            reloadFavorites();
        }
        // The superclass still receives every item, including the clear item after it has been
        // handled.
        return super.onOptionsItemSelected(item);
    }

}
