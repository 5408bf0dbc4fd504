/*
 * Data holder for a saved page. The bookmark constructor leaves title null, and the history
 * constructor leaves id at 0 with urlName and iconPath null.
 */
package com.soltevo.android.td.lib;

/**
 * One saved page: a bookmark (url, name, icon) or a history entry (url, title). id is the row id.
 */
public class BookmarkItem {
    public int id;
    public String url;
    public String urlName;
    public String title;
    public String iconPath;

    public BookmarkItem(int id, String url, String urlName, String iconPath) {
        this.id = id;
        this.url = url;
        this.urlName = urlName;
        this.iconPath = iconPath;
    }

    public BookmarkItem(String url, String title) {
        this.url = url;
        this.title = title;
    }
}
