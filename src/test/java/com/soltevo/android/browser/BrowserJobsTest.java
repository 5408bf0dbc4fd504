/*
 * Drives UDMWebBrowser and the screens it opens (tab list, bookmarks, history, new download) under
 * Robolectric. It plays the user's input and the WebView host's callbacks by hand, then checks the
 * outcome through shadows, the databases and the inherited TestServer. The helpers model the
 * start-for-result round trip: nextStarted takes the browser's next launch, runChild builds that
 * screen from its own intent, and returnResult feeds the child's result back to the browser.
 * WebBrowserActivity.tabs and currentTab are static and DownloadConfig fields are changed by some
 * tests, so they are reset before and restored after each test. Work done on other threads, such
 * as HTTP fetches and downloads, is awaited by polling with sleeps and idle().
 */
package com.soltevo.android.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.preference.PreferenceManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.soltevo.android.TestServer;
import com.soltevo.android.config.ActionTypes.Action;
import com.soltevo.android.td.DownloadTestBase;
import com.soltevo.android.td.base.DownloadConfig;
import com.soltevo.android.td.base.RequestCodes.DownloadState;
import com.soltevo.android.td.database.DownloadDatabase;
import com.soltevo.android.td.database.FavoritesDbHelper;
import com.soltevo.android.td.lib.Download;
import com.soltevo.android.td.lib.service.DownloadService;
import com.soltevo.android.td.ui.NewDownloadActivity;
import com.soltevo.android.turbobrowserlib.WebBrowserActivity;
import com.soltevo.android.udmpro.R;
import com.soltevo.android.udmpro.UDMFavActivity;
import com.soltevo.android.udmpro.UDMProDownloadTurboActivity;
import com.soltevo.android.udmpro.UDMWebBrowser;
import com.soltevo.android.udmpro.UDMWebHistory;
import com.soltevo.android.udmpro.UDMWindowsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSslErrorHandler;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The browser jobs (12-16, 20) from UDMWebBrowser. The WebView draws nothing here: each test runs
 * the app's code up to WebView.loadUrl and calls the WebViewClient/WebChromeClient callbacks as
 * the host would.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserJobsTest extends DownloadTestBase {
    /**
     * Set by start(), or directly in reopenedBrowserKeepsWorkingTabs, and read by every helper
     * that needs the current activity.
     */
    private UDMWebBrowser browser;

    @Before
    public void resetStatics() throws Exception {
        // Each test starts as a fresh process (DownloadTestBase resets settings and database): no tabs.
        WebBrowserActivity.tabs.clear();
        // currentTab is private and static, so it is reached through reflection, and set(null, …)
        // works because no instance is needed for a static field.
        Field current = WebBrowserActivity.class.getDeclaredField("currentTab");
        current.setAccessible(true);
        current.set(null, null);
    }

    /**
     * Runs even when a test fails, so a changed value cannot leak into later tests in the same
     * JVM. If the defaults in DownloadConfig change, these two lines have to change with them.
     */
    @After
    public void restoreConfig() {
        // The configuration's values, for the tests that change them.
        DownloadConfig.maxConnectionsPerHost = 50;
        DownloadConfig.hideToolbar = true;
    }

    private UDMWebBrowser start(Intent intent) {
        // setup() runs the activity through create, start and resume with the given intent; a null
        // intent starts it with no URL to open.
        browser = Robolectric.buildActivity(UDMWebBrowser.class, intent).setup().get();
        idle();
        return browser;
    }

    /**
     * Looked up again on each call because switching tabs puts another WebView under
     * R.id.web_view; tests compare these views by identity to tell which tab is current.
     */
    private WebView webView() {
        return (WebView) browser.findViewById(R.id.web_view);
    }

    private String lastUrl() {
        // The last URL passed to loadUrl on the current tab's view, which can differ from the URL
        // of the page that finished loading.
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /** Types into the address bar and presses Go. */
    private void typeUrl(String text) {
        EditText bar = (EditText) browser.findViewById(R.id.addrbar);
        bar.setText(text);
        // Fires the bar's editor-action listener with the Go action, the same path a keyboard's Go
        // key takes.
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
    }

    /** The host's part of a page load: history entry, started, progress 100, title, finished. */
    private void pageLoaded(String url, String title) {
        WebView wv = webView();
        // Pushed first so that WebView.getUrl() and back/forward navigation in the shadow see this
        // page, which job12 relies on after goBack.
        shadowOf(wv).pushEntryToHistory(url);
        shadowOf(wv).getWebViewClient().onPageStarted(wv, url, null);
        shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 100);
        // The title callback is what records a history entry, so job15's history rows depend on
        // this call.
        shadowOf(wv).getWebChromeClient().onReceivedTitle(wv, title);
        shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
        idle();
    }

    private ShadowActivity.IntentForResult nextStarted(Activity a) {
        // Takes the launch off the shadow's queue, so two calls return two different launches, and
        // a second call with nothing queued fails the assert.
        ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull(next);
        return next;
    }

    /** Runs a screen the browser started and hands its result back, as the host does. */
    private <T extends Activity> T runChild(Class<T> cls, ShadowActivity.IntentForResult started) {
        // Checks that the browser targeted the expected screen before building it with that very
        // intent, so the child reads the extras the browser put there.
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, started.intent).setup().get();
    }

    private void returnResult(ShadowActivity.IntentForResult started, Activity child) {
        // Call it only after the child has set its result or finished; the browser's result
        // handling then runs with the child's code and data.
        shadowOf(browser).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    private static void clickRow(ListView list, int position) {
        // Builds a fresh row view from the adapter and fires the list's item-click listener as a
        // tap would, without needing a laid-out list.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    private static ContextMenu contextMenu(Activity a, View v) throws Exception {
        // The framework's context menu builder has no public constructor, so it is created by
        // reflection. createContextMenu then lets the view's owner fill in the items that tests
        // pick by id.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(a);
        v.createContextMenu(menu);
        return menu;
    }

    /** Picks an item of the browser's options menu (the current tab's toolbar). */
    private void menu(int id) {
        idle();
        Menu m = ((Toolbar) browser.findViewById(R.id.toolbar)).getMenu();
        // performIdentifierAction returns false for an unknown id, so without this assert a
        // missing item would pass silently.
        assertNotNull("menu item " + id, m.findItem(id));
        m.performIdentifierAction(id, 0);
        idle();
    }

    /** The context menu of a list row, with the row's position as the host passes it. */
    private static ContextMenu contextMenuOfRow(Activity a, ListView list, int position) throws Exception {
        // Items filled in by createContextMenu carry no menu info, so a handler that calls
        // getMenuInfo() would get null unless it is set on each item.
        ContextMenu menu = contextMenu(a, list);
        AdapterView.AdapterContextMenuInfo info =
                new AdapterView.AdapterContextMenuInfo(list.getAdapter().getView(position, null, list), position, position);
        for (int i = 0; i < menu.size(); i++) {
            // mMenuInfo is a private field of the framework's menu item class, so it is reached by
            // reflection on each item.
            Field f = menu.getItem(i).getClass().getDeclaredField("mMenuInfo");
            f.setAccessible(true);
            f.set(menu.getItem(i), info);
        }
        return menu;
    }

    private static AlertDialog lastAlert() {
        // The cast fails if the latest dialog is not an AlertDialog, which flags an unexpected
        // dialog early.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // Job 12: a URL handed in by an intent or typed in the address bar reaches WebView.loadUrl
    // normalised; Back, Forward and refresh go to the WebView.
    @Test
    public void job12_intentAndAddressBarOpenPages() {
        // The URL arrives as the intent's data, the way another app would open it.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/start.html")));
        assertEquals("http://127.0.0.1/start.html", lastUrl());
        pageLoaded("http://127.0.0.1/start.html", "Start");

        typeUrl("127.0.0.1/index.html");
        assertEquals("http://127.0.0.1/index.html", lastUrl());
        // The address bar is rewritten to show the normalised URL, not the text that was typed.
        assertEquals("http://127.0.0.1/index.html", ((TextView) browser.findViewById(R.id.addrbar)).getText().toString());
        pageLoaded("http://127.0.0.1/index.html", "Index");
        menu(12);
        // Checks that the item with id 12 reaches WebView.reload exactly once.
        assertEquals(1, shadowOf(webView()).getReloadInvocations());

        browser.onBackPressed();
        // Back goes to the WebView's history rather than closing the screen, because two pages
        // were pushed.
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        assertEquals("http://127.0.0.1/start.html", webView().getUrl());
        // Reports the previous page as started, so the browser's state matches the page it went
        // back to before Forward is picked.
        shadowOf(webView()).getWebViewClient().onPageStarted(webView(), webView().getUrl(), null);
        menu(7);
        assertEquals(1, shadowOf(webView()).getGoForwardInvocations());
    }

    // Job 13: the tab button lists the tabs; "New Window" opens a tab, picking a row switches to
    // it, the close button closes it.
    @Test
    public void job13_tabsListedSwitchedClosed() {
        start(null);
        typeUrl("127.0.0.1/one.html");
        WebView first = webView();

        // The tab button opens the tab list for a result, which is taken off the queue next.
        browser.findViewById(R.id.windows).performClick();
        ShadowActivity.IntentForResult started = nextStarted(browser);
        UDMWindowsActivity list = runChild(UDMWindowsActivity.class, started);
        ListView rows = (ListView) list.findViewById(R.id.list);
        // One row for each tab plus a final row that opens a new window.
        assertEquals(2, rows.getAdapter().getCount());
        clickRow(rows, 1); // New Window
        returnResult(started, list);
        assertEquals(2, WebBrowserActivity.tabs.size());
        // The tab button's label shows the tab count.
        assertEquals("2", ((TextView) browser.findViewById(R.id.windows)).getText().toString());
        // A new tab opens on DownloadConfig.defaultTestUrl.
        assertEquals(DownloadConfig.defaultTestUrl, lastUrl());
        assertTrue(webView() != first);

        browser.findViewById(R.id.windows).performClick();
        started = nextStarted(browser);
        list = runChild(UDMWindowsActivity.class, started);
        rows = (ListView) list.findViewById(R.id.list);
        assertEquals(3, rows.getAdapter().getCount());
        // Row 0 is the first tab and shows the URL typed into it.
        assertEquals("http://127.0.0.1/one.html", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.TAB_URLPATH)).getText().toString());
        clickRow(rows, 0);
        returnResult(started, list);
        // Picking the first tab's row makes its original WebView current again.
        assertTrue(webView() == first);

        // Close the second tab from the list, then leave the list with Back.
        browser.findViewById(R.id.windows).performClick();
        started = nextStarted(browser);
        list = runChild(UDMWindowsActivity.class, started);
        rows = (ListView) list.findViewById(R.id.list);
        // The close button takes the tab away at once, before any result reaches the browser.
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.TAB_CLOSE).performClick();
        assertEquals(1, WebBrowserActivity.tabs.size());
        list.onBackPressed();
        returnResult(started, list);
        // Leaving the list with Back keeps the current tab as it was.
        assertTrue(webView() == first);
    }

    // Job 14: "Add bookmark" stores the page; the bookmarks screen lists it, a picked row opens in
    // the tab, Remove deletes the row.
    @Test
    public void job14_bookmarkAddedListedOpenedDeleted() throws Exception {
        start(null);
        typeUrl("127.0.0.1/news.html");
        pageLoaded("http://127.0.0.1/news.html", "News");
        // Item 8 opens the add-bookmark dialog for the current page.
        menu(8);
        AlertDialog add = lastAlert();
        ((EditText) add.findViewById(201012010)).setText("My news");
        // Confirming stores the bookmark under the edited title.
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Another page is loaded first, so opening the bookmark shows up as a change in lastUrl.
        typeUrl("127.0.0.1/other.html");
        menu(0);
        ShadowActivity.IntentForResult started = nextStarted(browser);
        UDMFavActivity favs = runChild(UDMFavActivity.class, started);
        ListView rows = (ListView) favs.findViewById(R.id.list);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("My news", ((TextView) row.findViewById(R.id.FILE_NAME)).getText().toString());
        clickRow(rows, 0);
        // Picking a row finishes the bookmarks screen with the bookmark as its result.
        assertTrue(favs.isFinishing());
        returnResult(started, favs);
        assertEquals("http://127.0.0.1/news.html", lastUrl());

        menu(0);
        started = nextStarted(browser);
        favs = runChild(UDMFavActivity.class, started);
        rows = (ListView) favs.findViewById(R.id.list);
        // Item 1 of the row's long-press menu is Remove.
        MenuItem remove = contextMenuOfRow(favs, rows, 0).findItem(1);
        favs.onContextItemSelected(remove);
        assertEquals(0, rows.getAdapter().getCount());
        // The database read confirms the bookmark was deleted and not only hidden from the list.
        assertEquals(0, new FavoritesDbHelper(favs).loadFavorites(-1, 0).size());
    }

    // A search in the bookmarks screen lists the matches from the first bookmark on.
    @Test
    public void job14_bookmarkSearchAfterTheFirstPage() {
        // Bookmarks are written straight through the helper on the inherited app context, so no
        // browser is needed.
        new FavoritesDbHelper(app).insertFavorite("http://127.0.0.1/news.html", "News", null);
        new FavoritesDbHelper(app).insertFavorite("http://127.0.0.1/mail.html", "Mail", null);
        UDMFavActivity favs = Robolectric.buildActivity(UDMFavActivity.class).setup().get();
        idle();
        ((SearchView) favs.getSupportActionBar().getCustomView()).setQuery("news", true);
        ListView rows = (ListView) favs.findViewById(R.id.list);
        // Only the News bookmark matches the query.
        assertEquals(1, rows.getAdapter().getCount());
    }

    // A row view that last showed the final row ("New Window", no close button) shows the close
    // button again when a scroll reuses it for a tab.
    @Test
    public void job13_reusedTabRowCanClose() {
        start(null);
        browser.findViewById(R.id.windows).performClick();
        ListView rows = (ListView) runChild(UDMWindowsActivity.class, nextStarted(browser)).findViewById(R.id.list);
        // Builds the final row first, whose close button is hidden.
        View last = rows.getAdapter().getView(1, null, rows);
        assertEquals(View.GONE, last.findViewById(R.id.TAB_CLOSE).getVisibility());
        // Passing that view as the reused view for row 0 checks that the adapter shows the close
        // button again instead of keeping the previous state.
        assertEquals(View.VISIBLE, rows.getAdapter().getView(0, last, rows).findViewById(R.id.TAB_CLOSE).getVisibility());
    }

    // Job 15: a page's title arriving records it; the History screen lists it (newest first), a
    // picked row opens in the tab, "Clear history" empties it.
    @Test
    public void job15_historyRecordedListedOpenedCleared() {
        start(null);
        // Visits a, b and then a again, so page a has two visits and its latest visit is the
        // newest of all.
        typeUrl("127.0.0.1/a.html");
        pageLoaded("http://127.0.0.1/a.html", "Page A");
        typeUrl("127.0.0.1/b.html");
        pageLoaded("http://127.0.0.1/b.html", "Page B");
        typeUrl("127.0.0.1/a.html");
        pageLoaded("http://127.0.0.1/a.html", "Page A");

        menu(20);
        ShadowActivity.IntentForResult started = nextStarted(browser);
        UDMWebHistory history = runChild(UDMWebHistory.class, started);
        ListView rows = (ListView) history.findViewById(R.id.list);
        // Two rows, because repeat visits to a page share one row.
        assertEquals(2, rows.getAdapter().getCount());
        // One row a page, newest visit first.
        assertEquals("Page A", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.FILE_NAME)).getText().toString());
        // Row 1 is page b, the older entry.
        clickRow(rows, 1);
        returnResult(started, history);
        assertEquals("http://127.0.0.1/b.html", lastUrl());

        // Item 11 clears the history; item 20 then reopens the history screen to check it is
        // empty.
        menu(11);
        menu(20);
        history = runChild(UDMWebHistory.class, nextStarted(browser));
        assertEquals(0, ((ListView) history.findViewById(R.id.list)).getAdapter().getCount());
    }

    // Job 14: the bookmarks screen's "Clear" item deletes every bookmark and empties the list.
    @Test
    public void bookmarksCleared() {
        start(null);
        typeUrl("127.0.0.1/news.html");
        pageLoaded("http://127.0.0.1/news.html", "News");
        menu(8);
        // Confirms the dialog with its default title.
        lastAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        menu(0);
        UDMFavActivity favs = runChild(UDMFavActivity.class, nextStarted(browser));
        idle();
        ((Toolbar) favs.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(Action.CLEAR.ordinal(), 0);
        // Both the stored bookmarks and the shown list must be empty after Clear.
        assertEquals(0, new FavoritesDbHelper(favs).loadFavorites(-1, 0).size());
        assertEquals(0, ((ListView) favs.findViewById(R.id.list)).getAdapter().getCount());
    }

    // Job 15: a row of a page that "Load more" brought is removed; a search lists the matching
    // pages from the newest.
    @Test
    public void historyLoadMoreRemoveAndSearch() throws Exception {
        // The test expects three visits to need Load more before all three rows show, so it sets
        // this value to 2; restoreConfig puts back the default afterwards.
        DownloadConfig.maxConnectionsPerHost = 2;
        start(null);
        for (String p : new String[] {"a", "b", "c"}) {
            typeUrl("127.0.0.1/" + p + ".html");
            pageLoaded("http://127.0.0.1/" + p + ".html", "Page " + p);
        }
        menu(20);
        UDMWebHistory history = runChild(UDMWebHistory.class, nextStarted(browser));
        ListView rows = (ListView) history.findViewById(R.id.list);
        // Load more brings in the rest, so all three visits are listed.
        history.findViewById(R.id.load_more).performClick();
        assertEquals(3, rows.getAdapter().getCount());
        // Row 2 is the oldest visit, page a, which only Load more brought into the list.
        history.onContextItemSelected(contextMenuOfRow(history, rows, 2).findItem(1));
        assertEquals(2, rows.getAdapter().getCount());
        // The database holds two entries too, so Remove deletes the entry itself and not only its
        // row.
        assertEquals(2, new DownloadDatabase(history).getHistory(history, -1, 0).size());

        // Lets the screen settle so that its action bar's search view exists before the query is
        // set.
        idle();
        ((SearchView) history.getSupportActionBar().getCustomView()).setQuery("b.html", true);
        rows = (ListView) history.findViewById(R.id.list);
        assertEquals(1, rows.getAdapter().getCount());
        // Only page b matches the query, and its row shows the page title.
        assertEquals("Page b", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.FILE_NAME)).getText().toString());
    }

    // Job 16: a download the page starts (download listener) and a link's "Download" item hand
    // URL, file name and referer to the new-download screen ASI names; "Save (normal mode)"
    // downloads over one connection.
    @Test
    public void job16_downloadFromPageOpensNewDownloadScreen() throws Exception {
        start(null);
        typeUrl("127.0.0.1/page.html");
        pageLoaded("http://127.0.0.1/page.html", "Page");

        // The host's download callback, passing a URL, user agent, Content-Disposition, MIME type
        // and length of 1234.
        shadowOf(webView()).getDownloadListener().onDownloadStart("http://127.0.0.1/get?id=7", "UA",
                "attachment; filename=\"report.pdf\"", "application/pdf", 1234);
        Intent screen = nextStarted(browser).intent;
        assertEquals(DownloadConfig.newDownloadActivityClass.getName(), screen.getComponent().getClassName());
        // Checks that the configuration points at the Turbo screen, so the screen asserted above
        // is that one.
        assertEquals(UDMProDownloadTurboActivity.class, DownloadConfig.newDownloadActivityClass);
        assertEquals("http://127.0.0.1/get?id=7", screen.getStringExtra("url"));
        // The file name is taken from the filename in the Content-Disposition.
        assertEquals("report.pdf", screen.getStringExtra("basename"));
        // The referer is the page that started the download.
        assertEquals("http://127.0.0.1/page.html", screen.getStringExtra("referer"));

        shadowOf(webView()).setHitTestResult(ShadowWebView.createHitTestResult(
                WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://127.0.0.1/files/song.mp3"));
        // Item 3 of the link's context menu is the Download item.
        contextMenu(browser, webView()).performIdentifierAction(3, 0);
        screen = nextStarted(browser).intent;
        assertEquals(DownloadConfig.newDownloadActivityClass.getName(), screen.getComponent().getClassName());
        assertEquals("http://127.0.0.1/files/song.mp3", screen.getStringExtra("url"));
        assertEquals("http://127.0.0.1/page.html", screen.getStringExtra("referer"));

        // Four chunks are allowed, so the single ranged GET checked at the end shows that normal
        // mode ignores this setting.
        pref("numChunkPref", "4");
        byte[] body = TestServer.pattern(300_000);
        server.file("/files/big.bin", body, "application/octet-stream");
        shadowOf(webView()).setHitTestResult(ShadowWebView.createHitTestResult(
                WebView.HitTestResult.SRC_ANCHOR_TYPE, server.url("/files/big.bin")));
        // Item 2 of the link's context menu is Save (normal mode).
        contextMenu(browser, webView()).performIdentifierAction(2, 0);
        NewDownloadActivity save = runChild(UDMProDownloadTurboActivity.class, nextStarted(browser));
        answerFirstRunPrompts();
        save.okButton.performClick();
        // The download runs on other threads, so the test polls until the queue holds one
        // completed download.
        waitFor("the download", () -> DownloadService.downloadQueue != null && DownloadService.downloadQueue.size() == 1
                && DownloadService.downloadQueue.get(0).currentStatus == DownloadState.DOWNLOAD_COMPLETED);
        Download d = DownloadService.downloadQueue.get(0);
        assertTrue(d.normalMode);
        // The file must equal the pattern bytes, so any misplaced range would fail here.
        assertArrayEquals(body, read(new File(d.getFilePath())));
        // One HEAD probe, then a single GET for the whole file starting at byte 0, with no further
        // ranged requests.
        assertEquals("[HEAD /files/big.bin null, GET /files/big.bin bytes=0-]", "" + server.requests);
    }

    // Job 20: clear cookies; clear cache (WebView and cache folder emptied, then the restart
    // prompt, which is not confirmed here since restarting ends the process).
    @Test
    public void job20_clearCookiesAndCache() throws Exception {
        start(null);
        CookieManager.getInstance().setCookie("http://127.0.0.1/", "sid=1");
        // Item 13 clears cookies and shows a toast.
        menu(13);
        assertNull(CookieManager.getInstance().getCookie("http://127.0.0.1/"));
        assertEquals(browser.getString(R.string.cookiesCleared), ShadowToast.getTextOfLatestToast());

        File cached = new File(browser.getCacheDir(), "page.tmp");
        // A file placed in the cache folder shows whether clearing the cache really empties the
        // folder.
        assertTrue(cached.createNewFile());
        // Item 15 clears both the WebView's cache and the cache folder, then asks to restart.
        menu(15);
        assertFalse(cached.exists());
        assertTrue(shadowOf(webView()).wasClearCacheCalled());
        AlertDialog restart = lastAlert();
        assertTrue(restart.isShowing());
        assertEquals(browser.getString(R.string.restartNow), restart.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Declining the prompt keeps the test process running.
        restart.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    // Job 20: view page source fetches the page from 127.0.0.1 and shows it; share page and copy
    // link hand the URL on.
    @Test
    public void job20_viewSourceShareCopyLink() throws Exception {
        // Committed synchronously before the browser is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("javasPref", true).commit();
        server.page("/src.html", "<html><body>Hello source</body></html>");
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/src.html"))));
        pageLoaded(server.url("/src.html"), "Src");
        // Item 18 fetches the page source over HTTP on another thread and shows it in a dialog.
        menu(18);
        Dialog source = null;
        // Polls for up to 400 × 50 ms, 20 seconds, until a showing dialog contains the page text.
        for (int i = 0; i < 400 && source == null; i++) {
            Thread.sleep(50);
            idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing() && textsOf(d.getWindow().getDecorView()).contains("Hello source")) source = d;
        }
        assertNotNull(source);
        // The server log proves the source came from a real GET without a Range header.
        assertTrue(server.requests.contains("GET /src.html null"));
        // Dismissed so the dialog cannot be taken as the latest dialog later.
        source.dismiss();

        menu(17);
        // Sharing starts a plain activity, not one for a result, so it is read with
        // getNextStartedActivity.
        Intent share = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(server.url("/src.html"), share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(webView()).setHitTestResult(ShadowWebView.createHitTestResult(
                WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://127.0.0.1/x.zip"));
        // Item 9 of the link's context menu copies the link to the clipboard.
        contextMenu(browser, webView()).performIdentifierAction(9, 0);
        ClipboardManager clip = (ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://127.0.0.1/x.zip", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    // Rules under job 12: text without a dot is a search; other schemes are not loaded.
    @Test
    public void addressBarRules() {
        start(null);
        typeUrl("cat videos");
        // Text without a dot goes to the search URL with the text appended unencoded, space
        // included.
        assertEquals("https://www.google.com/?#q=cat videos", lastUrl());
        typeUrl("ftp://127.0.0.1/file.bin");
        typeUrl("data:text/html,hi");
        // Neither the ftp nor the data URL reached loadUrl, so the last loaded URL is still the
        // search.
        assertEquals("https://www.google.com/?#q=cat videos", lastUrl());
        typeUrl("https://127.0.0.1/secure.html");
        // https URLs are loaded as typed.
        assertEquals("https://127.0.0.1/secure.html", lastUrl());
    }

    // Rules under job 13: a link opened in a new window loads with the page as referer, Back on
    // it closes it and returns to its parent; at most 8 tabs, from a page or from the list.
    @Test
    public void newWindowRefererBackAndTabLimit() throws Exception {
        start(null);
        typeUrl("127.0.0.1/parent.html");
        pageLoaded("http://127.0.0.1/parent.html", "Parent");
        WebView parent = webView();
        openLinkInNewWindow("http://127.0.0.1/child.html");
        assertEquals("http://127.0.0.1/child.html", lastUrl());
        // The new window's load carries the parent page as its Referer header.
        assertEquals("http://127.0.0.1/parent.html", shadowOf(webView()).getLastAdditionalHttpHeaders().get("Referer"));
        // Back on a window opened from a page closes it and returns to the parent tab.
        browser.onBackPressed();
        idle();
        assertTrue(webView() == parent);
        assertEquals(1, WebBrowserActivity.tabs.size());

        // With the first tab this makes eight, the limit.
        for (int i = 2; i <= 8; i++) openLinkInNewWindow("http://127.0.0.1/t" + i + ".html");
        assertEquals(8, WebBrowserActivity.tabs.size());
        openLinkInNewWindow("http://127.0.0.1/t9.html");
        // The ninth window is refused with a toast and the tab count stays at eight.
        assertEquals(8, WebBrowserActivity.tabs.size());
        assertEquals(browser.getString(R.string.maxWindowsReached), ShadowToast.getTextOfLatestToast());

        browser.findViewById(R.id.windows).performClick();
        UDMWindowsActivity list = runChild(UDMWindowsActivity.class, nextStarted(browser));
        ListView rows = (ListView) list.findViewById(R.id.list);
        // Eight tab rows plus the New Window row.
        assertEquals(9, rows.getAdapter().getCount());
        // Toasts are reset so that the toast checked below can only come from this click.
        ShadowToast.reset();
        clickRow(rows, 8); // New Window
        idle();
        // At the limit the list stays open instead of returning a new window.
        assertFalse(list.isFinishing());
        assertEquals(browser.getString(R.string.maxWindowsReached), ShadowToast.getTextOfLatestToast());
    }

    // Rule under job 13: Open in a row's long-press menu opens that row, here "New Window";
    // Remove on that row, which is no tab, does nothing.
    @Test
    public void tabListLongPressOpenAndRemove() throws Exception {
        start(null);
        browser.findViewById(R.id.windows).performClick();
        ShadowActivity.IntentForResult started = nextStarted(browser);
        UDMWindowsActivity list = runChild(UDMWindowsActivity.class, started);
        ListView rows = (ListView) list.findViewById(R.id.list);
        // Item 1, Remove, on the New Window row leaves the tabs as they are.
        list.onContextItemSelected(contextMenuOfRow(list, rows, 1).findItem(1));
        assertEquals(1, WebBrowserActivity.tabs.size());
        // Item 0, Open, on the New Window row gives the same result as tapping it, so one tab is
        // added once the result returns.
        list.onContextItemSelected(contextMenuOfRow(list, rows, 1).findItem(0));
        returnResult(started, list);
        assertEquals(2, WebBrowserActivity.tabs.size());
    }

    // Rules under job 12: with the file-access setting off the WebView reads no files; a
    // certificate error is refused when the configuration shows no certificate dialog.
    @Test
    public void fileAccessOffAndCertificateErrorRefused() throws Exception {
        // The setting is written before start so that the WebView's settings are built with it.
        pref("pluginsPref", false);
        start(null);
        // The WebView reads no local files with this setting off.
        assertFalse(webView().getSettings().getAllowFileAccess());

        // The test sets this flag to false and expects the error to be cancelled; restoreConfig
        // sets it back to true.
        DownloadConfig.hideToolbar = false;
        // The handler is made through the shadow system, which needs no constructor, so that its
        // cancel call can be checked.
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        SslCertificate cert = new SslCertificate("127.0.0.1", "Test CA", new Date(), new Date());
        shadowOf(webView()).getWebViewClient().onReceivedSslError(webView(), handler,
                new SslError(SslError.SSL_UNTRUSTED, cert, "https://127.0.0.1/"));
        // The browser cancelled the certificate error instead of going on with the load.
        assertTrue(((ShadowSslErrorHandler) Shadow.extract(handler)).wasCancelCalled());
    }

    // Job 19 on the library's own browser screen: Help reads the app's version without a crash
    // (this app has no HELP text to show with it).
    @Test
    public void libraryBrowserHelpFindsVersion() {
        start(null);
        // The library's own browser screen is built directly, alongside the app's browser started
        // above.
        WebBrowserActivity own = Robolectric.buildActivity(WebBrowserActivity.class).setup().get();
        idle();
        ((Toolbar) own.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(Action.HELP.ordinal(), 0);
        idle();
        // Picking Help threw nothing and left the screen open.
        assertFalse(own.isFinishing());
    }

    // A browser opened again in the same process shows the tabs it had, and they work with it.
    @Test
    public void reopenedBrowserKeepsWorkingTabs() {
        // Built without start(), so browser is set here by hand for the helpers that use it.
        ActivityController<UDMWebBrowser> first =
                Robolectric.buildActivity(UDMWebBrowser.class).setup();
        browser = first.get();
        typeUrl("127.0.0.1/kept.html");
        browser.onBackPressed();
        // The first browser is fully destroyed, while the static tab list stays as it was.
        first.pause().stop().destroy();

        start(null);
        // The second browser picks up the kept tab and loads its URL.
        assertEquals("http://127.0.0.1/kept.html", lastUrl());
        // A page opens a link in a new window: the new tab shows in this browser.
        WebView wv = webView();
        shadowOf(wv).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://127.0.0.1/popup.html"));
        // The page asks for a new window as a user gesture, with no result message; the browser
        // opens the link that the hit test reports as a new tab.
        shadowOf(wv).getWebChromeClient().onCreateWindow(wv, false, true, null);
        idle();
        assertEquals(2, WebBrowserActivity.tabs.size());
        assertEquals("http://127.0.0.1/popup.html", lastUrl());
    }

    private void openLinkInNewWindow(String url) throws Exception {
        // The hit test result is what the context menu reads to know which link was pressed.
        shadowOf(webView()).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, url));
        // Item 8 of the link's context menu opens the link in a new window.
        contextMenu(browser, webView()).performIdentifierAction(8, 0);
        idle();
    }

    // Rule under job 16: a page whose URL looks like a media file is probed with HEAD on
    // 127.0.0.1; a file (name from Content-Disposition) goes to the new-download screen, HTML
    // stays in the browser.
    @Test
    public void mediaUrlProbedAsDownload() throws Exception {
        // A video file served with an attachment name, so the file name must come from
        // Content-Disposition.
        server.file("/clip.mp4", TestServer.pattern(100), "video/mp4").attachmentName("/clip.mp4", "holiday.mp4");
        // A URL that ends in .jpg but serves HTML, which should stay in the browser.
        server.page("/gallery.jpg", "<html></html>");
        start(null);
        // The page typed here becomes the referer of the download started below.
        typeUrl(server.url("/page.html"));
        WebView wv = webView();
        // Both starts begin HEAD probes on other threads, so their answers may arrive in either
        // order.
        shadowOf(wv).getWebViewClient().onPageStarted(wv, server.url("/gallery.jpg"), null);
        shadowOf(wv).getWebViewClient().onPageStarted(wv, server.url("/clip.mp4"), null);
        ShadowActivity.IntentForResult started = null;
        // Polls for up to 200 × 50 ms, 10 seconds, until both the download screen has started and
        // the HTML probe has been answered.
        for (int i = 0; i < 200 && (started == null || !server.requests.contains("HEAD /gallery.jpg null")); i++) {
            Thread.sleep(50);
            idle();
            if (started == null) started = shadowOf(browser).getNextStartedActivityForResult();
        }
        assertNotNull(started);
        assertTrue(server.requests.contains("HEAD /gallery.jpg null"));
        assertEquals(server.url("/clip.mp4"), started.intent.getStringExtra("url"));
        assertEquals("holiday.mp4", started.intent.getStringExtra("basename"));
        // The referer is the page the tab was showing, not either probed URL.
        assertEquals(server.url("/page.html"), started.intent.getStringExtra("referer"));
        Thread.sleep(200);
        idle();
        // After a further wait no second screen was started, so the HTML answer kept the page in
        // the browser.
        assertNull(shadowOf(browser).getNextStartedActivityForResult());
    }
}
