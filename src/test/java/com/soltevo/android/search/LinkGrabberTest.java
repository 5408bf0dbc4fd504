/*
 * Exercises the link grabber and its text viewer. The grabber is opened with the same ACTION_SEND
 * intent the browser sends, fetches a page from a local TestServer, extracts its links and filters
 * them by type and query in a background scan. Selected links are queued to the download service
 * or opened in a viewer. SearchFileManager keeps its type filter, active filters and query in
 * static fields that survive between tests, so setUp resets them by reflection. waitFor polls the
 * main looper until rows reports that the scan task has finished; two tests call
 * LinkFetcher.extractLinks directly to pin down the extraction rules without any screen.
 */
package com.soltevo.android.search;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.SearchView;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.soltevo.android.TestServer;
import com.soltevo.android.search.core.viewer.SearchFileManager;
import com.soltevo.android.search.core.viewer.TextViewerActivity;
import com.soltevo.android.td.base.DownloadConfig;
import com.soltevo.android.udmpro.R;
import com.soltevo.android.udmpro.UDMProGUFileManager;
import com.soltevo.android.udmpro.UDMProTabSliderActivity;
import com.soltevo.android.udmpro.config.AppSettingsInitializer;
import com.soltevo.android.udmpro.service.UDMProService;
import com.soltevo.android.ui.KeyValuePair;
import com.soltevo.android.ui.LinkFetcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 17 and 18: the link grabber and its text viewer. */
@RunWith(RobolectricTestRunner.class)
public class LinkGrabberTest {
    /**
     * The Robolectric application; services the grabber starts are recorded on its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // every window that leads here (Downloads, browser, new download) initialises the configuration first
        AppSettingsInitializer.initialize(app);
        // the type filter and the query are process-wide; start from a fresh process
        for (String name : new String[]{"typeChecked", "activeFilters"}) {
            // getDeclaredField throws if either field is renamed, so every test then fails in
            // setUp.
            Field f = SearchFileManager.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        // Cleared as well, so a query left by an earlier test filters nothing.
        SearchFileManager.searchText = "";
    }

    /**
     * Polls up to 400 times at 50 ms each, about 20 seconds, idling the main looper every round so
     * results posted by background work are delivered. A last idle and check follow, and the
     * assertion fails with "timed out".
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Opens the grabber as the browser does (WebBrowserActivity.shareUrls: page address and the extra
     * URLs the page loaded, searchNow off) and confirms the address it then asks for.
     */
    private UDMProGUFileManager openFromBrowser(String pageUrl, ArrayList<String> extraUrls) {
        // Subject and text both carry the page address; extraUrls may be null, and searchNow is
        // off, so the grabber asks before fetching.
        Intent intent = new Intent(app, DownloadConfig.fileManagerClass).setAction(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, pageUrl).putExtra(Intent.EXTRA_TEXT, pageUrl)
                .putExtra("extraUrls", extraUrls).putExtra("searchNow", false);
        UDMProGUFileManager grabber = Robolectric.buildActivity(UDMProGUFileManager.class, intent).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return grabber;
    }

    /** The rows shown once the last scan (the filter pass over the fetched links) has finished, else -1. */
    private static int rows(ListView list) {
        // The scan task is read by reflection; -1 while it is absent or unfinished keeps waitFor
        // from passing on a count left by an earlier scan, including a wait for 0 rows.
        try {
            Field f = SearchFileManager.class.getDeclaredField("scanTask");
            f.setAccessible(true);
            AsyncTask<?, ?, ?> scan = (AsyncTask<?, ?, ?>) f.get(null);
            return scan != null && scan.getStatus() == AsyncTask.Status.FINISHED ? list.getAdapter().getCount() : -1;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String row(ListView list, int i) {
        // Rows are maps, and the shown name is under "filename".
        return String.valueOf(((java.util.Map<?, ?>) list.getAdapter().getItem(i)).get("filename"));
    }

    private static View rowView(ListView list, int i) {
        // Rows only get views after a measure and layout; 480 by 800 leaves room for every row
        // these tests show.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(i);
    }

    private static void clickType(ListView types, String label) {
        // Labels are compared as String.valueOf of each item; an unknown label fails with an
        // AssertionError.
        for (int i = 0; i < types.getCount(); i++) {
            if (label.equals(String.valueOf(types.getItemAtPosition(i)))) {
                shadowOf(types).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no type " + label);
    }

    @Test
    public void pageLinksAreListedFilteredByTypeAndTheSelectedOneQueued() throws Exception {
        try (TestServer server = new TestServer()) {
            // One relative, one root-relative and one absolute link, all served by the same
            // server.
            server.page("/dir/index.html", "<html><body><a href=\"files/song.mp3\">Song</a>\n"
                    + "<a href=\"/docs/report.pdf\">Report</a> <a href=\"" + server.url("/v/movie.mp4") + "\">Movie</a></body></html>");
            String page = server.url("/dir/index.html");
            UDMProGUFileManager grabber = openFromBrowser(page, null);
            ListView list = (ListView) grabber.findViewById(R.id.list);
            waitFor(() -> rows(list) == 3);
            // The first request the server records is the page itself.
            assertEquals("GET /dir/index.html null", server.requests.get(0));
            assertEquals("song.mp3", row(list, 0));
            assertEquals("movie.mp4", row(list, 1));
            assertEquals("report.pdf", row(list, 2));

            grabber.findViewById(R.id.filter_file_types).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ListView types = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            // Tapping All leaves no rows; tapping Videos then leaves only the mp4 link.
            clickType(types, "All");
            waitFor(() -> rows(list) == 0);
            clickType(types, "Videos");
            waitFor(() -> rows(list) == 1);
            assertEquals("movie.mp4", row(list, 0));
            ShadowDialog.getLatestDialog().dismiss();

            shadowOf(list).performItemClick(0);
            // Downloads the selected row: one service start, then a return to the Downloads
            // window.
            grabber.findViewById(R.id.download_selected).performClick();
            Intent queued = shadowOf(app).getNextStartedService();
            assertEquals(DownloadConfig.urlIntentAction, queued.getAction());
            assertEquals(UDMProService.class.getName(), queued.getComponent().getClassName());
            assertEquals(server.url("/v/movie.mp4"), queued.getStringExtra("url"));
            assertEquals("movie.mp4", queued.getStringExtra("filebasename"));
            // The page address travels as the referer of the queued link.
            assertEquals(page, queued.getStringExtra("referer"));
            // No second service start, so only the selected link was queued.
            assertNull(shadowOf(app).getNextStartedService());
            // back to the Downloads window
            assertEquals(UDMProTabSliderActivity.class.getName(), shadowOf(grabber).getNextStartedActivity().getComponent().getClassName());
            assertTrue(grabber.isFinishing());
        }
    }

    @Test
    public void listedTextLinkOpensInTheViewerWithItsServedText() throws Exception {
        // Enables the text viewer, on which the "View text" row entry depends.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableTextViewerPref", true).commit();
        try (TestServer server = new TestServer()) {
            server.page("/page.html", "<html><body><a href=\"notes.txt\">Notes</a></body></html>");
            server.file("/notes.txt", "first line\nthe needle is here\n".getBytes("UTF-8"), "text/plain");
            UDMProGUFileManager grabber = openFromBrowser(server.url("/page.html"), null);
            ListView list = (ListView) grabber.findViewById(R.id.list);
            waitFor(() -> rows(list) == 1);

            // The long click on a laid-out row opens the row menu.
            assertTrue(rowView(list, 0).performLongClick());
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
            ListView items = menu.getListView();
            assertEquals("View text", String.valueOf(items.getItemAtPosition(0)));
            shadowOf(items).performItemClick(0);
            shadowOf(Looper.getMainLooper()).idle();
            // nothing in this version records text matches
            assertEquals(app.getString(R.string.noMatches), ShadowToast.getTextOfLatestToast());

            // The viewer is started after the toast, with an intent that is reused below.
            Intent view = shadowOf(grabber).getNextStartedActivity();
            assertEquals(TextViewerActivity.class.getName(), view.getComponent().getClassName());
            TextViewerActivity viewer = Robolectric.buildActivity(TextViewerActivity.class, view).setup().get();
            EditText text = (EditText) viewer.findViewById(R.id.textview);
            // The text loads in the background, so the test waits until the field is filled.
            waitFor(() -> text.length() > 0);
            assertEquals("first line\nthe needle is here\n", text.getText().toString());
            assertFalse("the loading dialog closed", ShadowDialog.getLatestDialog().isShowing());
            // Without matches, no background highlight is applied.
            assertEquals(0, text.getText().getSpans(0, text.length(), BackgroundColorSpan.class).length);
            // a mark past the end of the text (changed since it was searched) leaves no loading dialog open
            TextViewerActivity.markupData = "k^^^a:::b:::3:::99";
            EditText again = (EditText) Robolectric.buildActivity(TextViewerActivity.class, view).setup().get().findViewById(R.id.textview);
            waitFor(() -> again.length() > 0);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void rowMenuAndSelectionDownloadOrOpenTheirLinks() throws Exception {
        try (TestServer server = new TestServer()) {
            server.page("/p.html", "<a href=\"a.mp3\">1</a><a href=\"b.pdf\">2</a>");
            UDMProGUFileManager grabber = openFromBrowser(server.url("/p.html"), null);
            ListView list = (ListView) grabber.findViewById(R.id.list);
            waitFor(() -> rows(list) == 2);
            // the row menu offers Download, as the download button does, and Open views the link
            assertTrue(rowView(list, 0).performLongClick());
            shadowOf(Looper.getMainLooper()).idle();
            ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            // The row menu lists Download first and Open second.
            assertEquals(app.getString(R.string.DownloadVerb), String.valueOf(items.getItemAtPosition(0)));
            assertEquals(app.getString(R.string.open), String.valueOf(items.getItemAtPosition(1)));
            shadowOf(items).performItemClick(1);
            Intent open = shadowOf(grabber).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            // Open views the link as resolved against the page address.
            assertEquals(server.url("/a.mp3"), open.getDataString());
            // two selected links: two downloads, then one return to the Downloads window
            shadowOf(list).performItemClick(0);
            shadowOf(list).performItemClick(1);
            grabber.findViewById(R.id.download_selected).performClick();
            // Two selected links give exactly two service starts.
            assertNotNull(shadowOf(app).getNextStartedService());
            assertNotNull(shadowOf(app).getNextStartedService());
            assertNotNull(shadowOf(grabber).getNextStartedActivity());
            // Only one return to the Downloads window follows, however many links were queued.
            assertNull(shadowOf(grabber).getNextStartedActivity());
        }
    }

    /**
     * Joins the links' keys with spaces and trims the trailing one.
     */
    private static String keys(ArrayList<KeyValuePair> links) {
        StringBuilder b = new StringBuilder();
        for (KeyValuePair k : links) b.append(k.key).append(' ');
        return b.toString().trim();
    }

    @Test
    public void linkExtractionRules() {
        // The cases are a relative link, a root-relative link, a scheme-relative link, javascript
        // and mailto links, a repeated link, a redirect carrying another URL, an unquoted link
        // href and a bare URL in the text.
        String html = "<a href=\"files/a.mp3\">A</a><a href=\"/b.pdf\">B</a><a href=\"//cdn.example/c.zip\">C</a>"
                + "<a href=\"javascript:go()\">J</a><a href=\"mailto:x@y.example\">M</a><a href=\"files/a.mp3\">again</a>\n"
                + "<a href=\"http://h.example/out?u=http://x.example/d.iso\">D</a> <link href=style.css > Mirror: http://m.example/f.tar.gz.";
        ArrayList<String> custom = new ArrayList<>();
        custom.add("http://e.example/custom.bin");
        String page = "http://127.0.0.1:8080/dir/index.html";
        // Relative links resolve against /dir/ and root-relative ones against the host; the
        // scheme-relative link gets http; javascript, mailto and the repeated link are dropped.
        // The redirect yields its embedded URL before itself.
        String found = "http://127.0.0.1:8080/dir/files/a.mp3 http://127.0.0.1:8080/b.pdf http://cdn.example/c.zip"
                + " http://x.example/d.iso http://h.example/out?u=http://x.example/d.iso http://127.0.0.1:8080/dir/style.css";
        ArrayList<KeyValuePair> links = new LinkFetcher(page, false).extractLinks(html, false, page, custom);
        // The custom URL is always appended after the links from the page.
        assertEquals(found + " http://e.example/custom.bin", keys(links));
        // Index 4 is the redirect link itself, and its file name comes from the embedded URL.
        assertEquals("d.iso", links.get(4).value);
        // embedded (bare) URLs only when that setting is on
        links = new LinkFetcher(page, false).extractLinks(html, true, page, custom);
        // The bare URL is added after the page links and before the custom one, without the full
        // stop that ends the sentence.
        assertEquals(found + " http://m.example/f.tar.gz http://e.example/custom.bin", keys(links));
    }

    @Test
    public void anchorWithAnAttributeBeforeItsHrefIsFound() {
        String page = "http://127.0.0.1:8080/dir/index.html";
        String html = "<a class=\"dl\" href=\"files/a.zip\">A</a>";
        // An anchor is found even when another attribute comes before href.
        assertEquals("http://127.0.0.1:8080/dir/files/a.zip", keys(new LinkFetcher(page, false).extractLinks(html, false, page, null)));
    }

    @Test
    public void nameQueryAndRowMenuRules() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableTextViewerPref", true).commit();
        UDMProGUFileManager grabber;
        ListView list;
        try (TestServer server = new TestServer()) {
            server.page("/dir/page.html", "<a href=\"song.mp3\">1</a><a href=\"Report%20May.pdf\">2</a><a href=\"more.html\">3</a><a href=\"read.me.txt\">4</a>");
            grabber = openFromBrowser(server.url("/dir/page.html"), null);
            list = (ListView) grabber.findViewById(R.id.list);
            // The server closes after the scan; everything below works on the rows already
            // fetched.
            waitFor(() -> rows(list) == 4);
        }
        // a page link offers no text view without cached text; a text file does
        for (int i = 0; i < 4; i++) {
            assertTrue(rowView(list, i).performLongClick());
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
            // Of the four rows, only the .txt link offers View text as its first entry; the
            // message names the row that failed.
            assertEquals(row(list, i), row(list, i).endsWith(".txt"), "View text".equals(String.valueOf(menu.getListView().getItemAtPosition(0))));
            menu.dismiss();
        }
        // the query: * is any text, spaces separate alternatives, matched against the link
        SearchView query = (SearchView) grabber.getSupportActionBar().getCustomView();
        // Three alternatives: *.mp3 matches song.mp3, and report or may matches Report May.pdf,
        // with the case ignored and the %20 shown as a space.
        query.setQuery("*.mp3 report may", true);
        waitFor(() -> rows(list) == 2);
        assertEquals("song.mp3", row(list, 0));
        assertEquals("Report May.pdf", row(list, 1));
        // brackets are plain text
        query.setQuery("report (may", true);
        // The unbalanced bracket does not break the query; only Report May.pdf matches.
        waitFor(() -> rows(list) == 1);
        assertEquals("Report May.pdf", row(list, 0));
    }
}
