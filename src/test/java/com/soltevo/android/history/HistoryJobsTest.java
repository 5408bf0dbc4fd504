/*
 * Builds a download history by writing real files into the app's external files directory and
 * inserting their rows through the service's database helper. It then opens the Downloads window
 * and drives its pager pages, row menus and toolbar options menu. Each test checks the file names
 * listed and also the files and database rows left behind. setUp rebuilds the static configuration
 * and database for each fresh application, so finished() can insert rows before launch() builds
 * the window; one test launches first to check rows added while the window is open. tearDown
 * restores the two DownloadConfig statics that tests change.
 */
package com.soltevo.android.history;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.soltevo.android.config.ActionTypes.Action;
import com.soltevo.android.td.base.DownloadConfig;
import com.soltevo.android.td.base.RequestCodes.DownloadState;
import com.soltevo.android.td.database.DownloadDatabase;
import com.soltevo.android.td.lib.Download;
import com.soltevo.android.td.lib.service.DownloadService;
import com.soltevo.android.udmpro.R;
import com.soltevo.android.udmpro.UDMProTabSliderActivity;
import com.soltevo.android.udmpro.config.AppSettingsInitializer;
import com.soltevo.android.udmpro.config.UDMProLib;
import com.soltevo.android.ui.ParamMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 7: the history pages of the Downloads window (pages 1-6), their row menu and options menu,
 * over finished downloads saved in the app's database as the engine leaves them.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {
    Application app;
    UDMProTabSliderActivity a;
    ViewPager pager;
    /**
     * Both the files on disk and the rows' folder point here.
     */
    File dir;

    @Before
    public void setUp() {
        // Cleared so that initDb builds the helper and database again for this test's application;
        // finished() then uses both directly.
        DownloadService.dbHelper = null;
        DownloadDatabase.db = null;
        DownloadService.downloadQueue = null;
        AppSettingsInitializer.initialized = false;
        app = RuntimeEnvironment.getApplication();
        UDMProLib.getUDMProLibInstance(app);                    // the configuration, as the service gets it
        DownloadService.initDb(app);
        dir = app.getExternalFilesDir(null);
    }

    /** Opens the Downloads window over the history saved so far. */
    void launch() {
        // Must run after the rows are inserted, unless a test is checking rows that arrive while
        // the window is open.
        a = Robolectric.buildActivity(UDMProTabSliderActivity.class).setup().get();
        idle();
        pager = (ViewPager) a.findViewById(R.id.viewpager);
    }

    @After
    public void tearDown() {
        // Restores the defaults of the statics some tests change; maxTotalConnections also sets
        // the history page size.
        DownloadConfig.skipLicenseCheck = false;
        DownloadConfig.maxTotalConnections = 20;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** A file on disk and its DB row, finished at the given time (as the engine leaves them). */
    Download finished(String name, int size, String date, DownloadState state) throws Exception {
        // Writes size zero bytes so the file really exists, which lets the tests tell a clear from
        // a delete.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) { out.write(new byte[size]); }
        Download d = new Download(app, dir.getPath(), name, 2, "http://127.0.0.1/" + name,
                DownloadState.DOWNLOAD_QUEUED, null, 0, size, 0, false, true, null, null);
        // The id returned by the insert is the FILE_SEQ that the update below matches.
        d.seqId = DownloadService.dbHelper.insertDownload(d);
        // The status is stored as the ordinal of the given state.
        DownloadService.dbHelper.updateDownloadStatus(d, state.ordinal());
        // The date is written straight into LAST_UPDATED, so each test decides which row is
        // newest; every date here is a fixed-width, year-first string.
        DownloadDatabase.db.execSQL("update downloads set LAST_UPDATED=? where FILE_SEQ=?", new Object[] {date, d.seqId});
        return d;
    }

    Download finished(String name, int size, String date) throws Exception {
        return finished(name, size, date, DownloadState.DOWNLOAD_COMPLETED);
    }

    /**
     * Index 0 is a placeholder, so page(n) can use n both as the pager position and as the index
     * of that page's list id.
     */
    static final int[] LISTS = {0, R.id.history_list, R.id.videos_list, R.id.music_list, R.id.pictures_list, R.id.archives_list, R.id.docs_list};

    /** Swipes to a page and returns its list. */
    ListView page(int n) {
        // Idles after the swipe so the page's list exists before it is looked up.
        pager.setCurrentItem(n);
        idle();
        return (ListView) a.findViewById(LISTS[n]);
    }

    static List<String> names(ListView list) {
        List<String> r = new ArrayList<>();
        // A list with no adapter yet counts as empty; each row is a ParamMap whose "filename"
        // holds the name.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            r.add((String) ((ParamMap) list.getAdapter().getItem(i)).get("filename"));
        }
        return r;
    }

    void menu(Action action) {
        // Toolbar items are identified by the ordinal of their Action; the assertion fails if no
        // item handled it.
        assertTrue(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(action.ordinal(), 0));
        idle();
    }

    /** Picks the entry with this text in the list of the dialog on top (context menu, sort). */
    static void choose(String text) {
        // Entries are compared as the String.valueOf of their adapter items; if none matches, the
        // test fails naming the text.
        ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (String.valueOf(lv.getAdapter().getItem(i)).equals(text)) {
                shadowOf(lv).performItemClick(i);
                idle();
                return;
            }
        }
        fail("no entry " + text);
    }

    /** Taps a row (which opens its menu) and picks an entry of that menu. */
    void rowMenu(ListView list, String file, String entry) {
        int pos = names(list).indexOf(file);
        // The click needs the row's child view, which sits at the row position minus the first
        // visible position.
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
        idle();
        choose(entry);
    }

    @Test
    public void historyPagesListFinishedDownloadsByCategory() throws Exception {
        // The last five names fall on category pages 2 to 6 in order; notes.xyz fits no category
        // and shows only on page 1, and upper-case JPG still counts as a picture.
        String[] files = {"clip.mp4", "song.mp3", "photo.JPG", "pack.zip", "report.pdf", "notes.xyz"};
        for (String f : files) finished(f, 10, "2024-01-01 10:00:00");
        // A paused download is not finished, so it must appear on no page.
        finished("movie.mkv", 10, "2024-01-01 10:00:00", DownloadState.DOWNLOAD_PAUSED);
        launch();

        ListView all = page(1);
        // sorted puts the shown names into the order of files and fails on any extra name, so this
        // ignores the page's own order but still catches the paused movie.mkv.
        assertEquals(Arrays.asList(files), sorted(names(all), files));
        for (int p = 2; p <= 6; p++) {
            assertEquals("page " + p, Arrays.asList(files[p - 2]), names(page(p)));
        }
    }

    /**
     * Keeps the names of order that occur in got, in the order of order, and asserts that nothing
     * else was shown.
     */
    private static List<String> sorted(List<String> got, String[] order) {
        List<String> r = new ArrayList<>();
        for (String f : order) if (got.contains(f)) r.add(f);
        assertEquals(got.size(), r.size());
        return r;
    }

    @Test
    public void pagesShowNewestFirstAndSortTheirOwnRows() throws Exception {
        finished("b.mp3", 300, "2024-01-01 10:00:00");
        finished("c.mp3", 100, "2024-01-03 10:00:00");
        finished("a.mp3", 200, "2024-01-02 10:00:00");
        launch();
        ListView music = page(3);
        // Newest first by date: c on Jan 3, a on Jan 2, b on Jan 1.
        assertEquals(Arrays.asList("c.mp3", "a.mp3", "b.mp3"), names(music));

        menu(Action.SORT);
        choose(a.getString(R.string.size));
        choose(a.getString(R.string.ascending));
        // By size ascending: c 100, a 200, b 300, which happens to match the date order.
        assertEquals(Arrays.asList("c.mp3", "a.mp3", "b.mp3"), names(music));

        menu(Action.SORT);
        choose(a.getString(R.string.file_name));
        choose(a.getString(R.string.descending));
        // By name descending: c, b, a.
        assertEquals(Arrays.asList("c.mp3", "b.mp3", "a.mp3"), names(music));

        menu(Action.SORT);
        choose(a.getString(R.string.date));
        choose(a.getString(R.string.ascending));
        // By date ascending: b Jan 1, a Jan 2, c Jan 3.
        assertEquals(Arrays.asList("b.mp3", "a.mp3", "c.mp3"), names(music));
    }

    @Test
    public void clearKeepsTheFileClearAndDeleteRemovesItClearAllSparesRunning() throws Exception {
        DownloadConfig.skipLicenseCheck = true;                 // the configuration that offers deleting files
        finished("one.mp4", 10, "2024-01-01 10:00:00");
        finished("two.mp4", 10, "2024-01-02 10:00:00");
        finished("three.zip", 10, "2024-01-03 10:00:00");
        // The newest row is still running, so neither the history pages nor the completed list
        // show it.
        finished("running.mp4", 10, "2024-01-04 10:00:00", DownloadState.DOWNLOAD_RUNNING);
        launch();
        ListView videos = page(2);
        // three.zip belongs to the archives page, so the videos page holds only the two finished
        // mp4 files, newest first.
        assertEquals(Arrays.asList("two.mp4", "one.mp4"), names(videos));

        rowMenu(videos, "one.mp4", a.getString(R.string.clear));
        assertEquals(Arrays.asList("two.mp4"), names(videos));
        assertTrue(new File(dir, "one.mp4").exists());

        rowMenu(videos, "two.mp4", a.getString(R.string.clearAndDeleteFromDisk));
        assertEquals(0, names(videos).size());
        // The file is deleted off the main thread; this polls up to 200 times at 50 ms each, about
        // 10 seconds.
        for (int i = 0; i < 200 && new File(dir, "two.mp4").exists(); i++) Thread.sleep(50);
        assertFalse(new File(dir, "two.mp4").exists());
        assertEquals(1, completed().size());                    // three.zip

        // Clear all is started with page 1 showing.
        page(1);
        menu(Action.CLEARALL);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, completed().size());
        // Only the row went; its file is still on disk.
        assertTrue(new File(dir, "three.zip").exists());
        assertEquals(1, DownloadService.dbHelper.getUnfinishedDownloads(a, null).size());   // the running one
    }

    private List<Download> completed() {
        return DownloadService.dbHelper.getCompletedDownloads(a, null, null, 0, null);
    }

    @Test
    public void loadMoreAppendsTheNextPage() throws Exception {
        DownloadConfig.maxTotalConnections = 2;                 // page size
        finished("a.zip", 10, "2024-01-01 10:00:00");
        finished("b.zip", 10, "2024-01-02 10:00:00");
        finished("c.zip", 10, "2024-01-03 10:00:00");
        launch();
        ListView all = page(1);
        // With a page size of 2 only the two newest rows load at first.
        assertEquals(Arrays.asList("c.zip", "b.zip"), names(all));
        View more = a.findViewById(R.id.load_more);
        all.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        all.layout(0, 0, 720, 1000);                            // the list scrolled to its end
        // The load-more view shows only once the laid-out list counts as scrolled to its end.
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        assertEquals(Arrays.asList("c.zip", "b.zip", "a.zip"), names(all));
        // All three rows are now loaded, so the view hides again.
        assertEquals(View.GONE, more.getVisibility());
    }

    @Test
    public void clearAllWithDeleteFromDiskDeletesTheFilesOfPagesNotLoaded() throws Exception {
        DownloadConfig.skipLicenseCheck = true;
        DownloadConfig.maxTotalConnections = 2;                 // page size
        finished("a.zip", 10, "2024-01-01 10:00:00");
        finished("b.zip", 10, "2024-01-02 10:00:00");
        finished("c.zip", 10, "2024-01-03 10:00:00");
        launch();
        assertEquals(Arrays.asList("c.zip", "b.zip"), names(page(1)));
        menu(Action.CLEARALL);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) ((ViewGroup) shadowOf(ask).getView()).getChildAt(1)).setChecked(true);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, completed().size());
        // a.zip was never loaded into the list, yet its file is deleted too.
        assertFalse(new File(dir, "a.zip").exists());
    }

    @Test
    public void refreshAfterClearAllEmptiesTheShownPage() throws Exception {
        finished("song.mp3", 10, "2024-01-01 10:00:00");
        launch();
        ListView music = page(3);
        // Counts the row views laid out, not the adapter's items.
        assertEquals(1, music.getChildCount());
        menu(Action.CLEARALL);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The SEARCH action is the refresh this test checks; afterwards the music list has no row
        // views left.
        menu(Action.SEARCH);
        assertEquals(0, music.getChildCount());                 // no row left to tap
    }

    @Test
    public void rowMenuOpensAndRenamesThePressedRowOfItsPage() throws Exception {
        launch();                                               // downloads finish while the window is open
        finished("x.zip", 10, "2024-01-01 10:00:00");
        finished("y.pdf", 10, "2024-01-02 10:00:00");
        ListView docs = page(6);
        // Open first shows a notice whose positive button has to be pressed before the view intent
        // is started.
        rowMenu(docs, "y.pdf", a.getString(R.string.open));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // "Got it"
        idle();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().getPath().endsWith("/y.pdf"));

        rowMenu(docs, "y.pdf", a.getString(R.string.rename));
        Dialog d = ShadowDialog.getLatestDialog();
        // The rename field is found by walking the dialog's views, since the test has no id for
        // it.
        EditText name = (EditText) findEdit(d.getWindow().getDecorView());
        name.setText("z.pdf");
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(new File(dir, "z.pdf").exists());
        assertFalse(new File(dir, "y.pdf").exists());
        // y.pdf is newest, so it is the first row; its text changes in place, and after the
        // refresh the name reread from the database is also z.pdf.
        assertEquals("z.pdf", ((TextView) docs.getChildAt(0).findViewById(R.id.FILE_NAME)).getText().toString());
        menu(Action.SEARCH);
        assertEquals(Arrays.asList("z.pdf"), names(page(6)));
    }

    /**
     * Depth-first search that returns the first EditText found, or null if there is none.
     */
    private static View findEdit(View v) {
        if (v instanceof EditText) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = findEdit(((android.view.ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }
}
