/*
 * Adds nothing to BookmarksActivity and only gives it a name in this package.
 */
package com.soltevo.android.turbobrowserlib;

import com.soltevo.android.tabs.lib.BookmarksActivity;

public class BrowserActivityBase extends BookmarksActivity {


}
