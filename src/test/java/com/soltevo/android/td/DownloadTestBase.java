/*
 * Gives each download test a fresh host and the means to drive it like a user. setUpHost clears
 * the app's static queue, database and settings state and starts a TestServer; tearDownHost pauses
 * every queued download and stops the queue timer and the server. Tests open the Downloads window,
 * act through the same menus and dialogs a user taps, and call waitFor between steps. waitFor
 * repeatedly pumps the recorded service intents into one UDMProService and idles the main looper
 * until its condition holds. The service instance and the start id counter persist across pumps
 * within a test, so every intent reaches the same service in the order it was started.
 */
package com.soltevo.android.td;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.soltevo.android.TestServer;
import com.soltevo.android.config.ActionTypes.Action;
import com.soltevo.android.td.base.DownloadConfig;
import com.soltevo.android.td.base.RequestCodes.DownloadState;
import com.soltevo.android.td.database.DownloadDatabase;
import com.soltevo.android.td.lib.ChunkRange;
import com.soltevo.android.td.lib.Download;
import com.soltevo.android.td.lib.service.DownloadService;
import com.soltevo.android.td.ui.DownloadQueueFragment;
import com.soltevo.android.td.ui.NewDownloadActivity;
import com.soltevo.android.udmpro.R;
import com.soltevo.android.udmpro.UDMProDownloadTurboActivity;
import com.soltevo.android.udmpro.UDMProTabSliderActivity;
import com.soltevo.android.udmpro.config.AppSettingsInitializer;
import com.soltevo.android.udmpro.service.UDMProService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the download jobs: a server on 127.0.0.1, the Downloads window as the
 * launcher starts it, and the service that the manifest names receiving every intent the app
 * starts it with (under Robolectric startService only records them).
 */
public abstract class DownloadTestBase {
    /**
     * Created fresh in setUpHost and closed in tearDownHost, so no test sees another test's
     * registered files.
     */
    protected TestServer server;
    protected Application app;
    /**
     * Built from the first recorded start intent in pump and reused for every later one, so a
     * test's whole queue lives in one service.
     */
    protected UDMProService service;
    /**
     * Grows by one for each delivered intent, so the onStartCommand calls get the distinct ids 1,
     * 2, 3 and so on.
     */
    private int startId;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Statics of an earlier test's process: the app sets them up again from here.
        AppSettingsInitializer.initialized = false;
        DownloadService.downloadQueue = null;
        DownloadService.dbHelper = null;
        DownloadService.currentDownload = null;
        DownloadDatabase.db = null;
        // The default folder under this test's own storage: an earlier test's is being deleted.
        DownloadConfig.defaultDownloadDir = Environment.getExternalStorageDirectory().getPath() + "/downloads";
        // Started before any window opens, so a test can register files on it before adding
        // downloads.
        server = new TestServer();
        // A device with its storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDownHost() {
        // Each queued download is paused with true before the server closes, so none is left
        // running against a closed socket. A test that never started the service leaves the queue
        // null, hence the check.
        if (DownloadService.downloadQueue != null) {
            for (Download d : DownloadService.downloadQueue) {
                d.pause(true);
            }
        }
        // Called statically, so it ends the queue page's timer whichever window started it.
        DownloadQueueFragment.stopTimeListener();
        server.close();
    }

    /** Sets a preference as the settings screens would store it. */
    protected void pref(String key, String value) {
        // commit writes synchronously, so the app sees the value as soon as the test's next step
        // runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
    }

    /**
     * The boolean form, for switches such as enableHTTPAuthPref.
     */
    protected void pref(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
    }

    /** The Downloads window from the launcher intent, first-run prompts answered. */
    protected UDMProTabSliderActivity openWindow() {
        // The package manager's launcher intent carries what the manifest declares for
        // MAIN/LAUNCHER, so the window starts as the home screen would start it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs create, start, resume and visible, leaving the window shown and its menu
        // built.
        UDMProTabSliderActivity a = Robolectric.buildActivity(UDMProTabSliderActivity.class, launch).setup().get();
        answerFirstRunPrompts();
        return a;
    }

    /** Accepts the licence and leaves the language prompt, as a user on a first start. */
    protected void answerFirstRunPrompts() {
        // Idles first so that dialogs posted during the window's start are shown before the loop
        // looks for them.
        idle();
        // Iterates over a copy, because answering one dialog can show the next and add it to the
        // shown list while the loop runs.
        for (Dialog d : new ArrayList<>(ShadowDialog.getShownDialogs())) {
            // Dismissed dialogs and the new-download dialog are skipped, so a test's own add
            // dialog stays open for it to fill in.
            if (!d.isShowing() || d instanceof NewDownloadActivity.DownloadDialog) continue;
            // An AlertDialog with a visible positive button is accepted; any other dialog is left
            // with Back, which makes no choice.
            View ok = d instanceof AlertDialog ? ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE) : null;
            if (ok != null && ok.getVisibility() == View.VISIBLE) ok.performClick();
            else d.onBackPressed();
            idle();
        }
        // The downloads' clock ticks ten times a second instead of once, so that tests wait less.
        DownloadConfig.timeListenerInterval = 100L;
    }

    protected void idle() {
        // Runs every task queued on the main looper now. Under Robolectric's paused looper, posted
        // UI work and callbacks only happen this way.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands every intent the app started its service with to the service, as Android would. */
    protected boolean pump() {
        // Idles first, so service starts posted by UI work are recorded before the queue of
        // started services is read.
        idle();
        boolean any = false;
        Intent i;
        // getNextStartedService removes each intent it returns, so every intent is delivered once.
        // The loop also picks up intents that the service starts while it handles an earlier one.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                // Only the first intent goes through create, which calls onCreate; later intents
                // go straight to onStartCommand.
                service = Robolectric.buildService(UDMProService.class, i).create().get();
            }
            service.onStartCommand(i, 0, ++startId);
            any = true;
            idle();
        }
        // True when at least one intent was delivered in this call.
        return any;
    }

    /** Runs the host until the condition holds; fails after 20 s. */
    protected void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20000 ms from now. A condition that never holds gets at most about 1000
        // rounds of pump plus a 20 ms sleep before fail.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Each round both delivers new service intents and runs main-looper work, which the
            // download threads' updates need before they reach the service and the queue page.
            pump();
            if (condition.getAsBoolean()) return;
            // The message lists every queued download's state, so a timeout shows where the queue
            // stopped.
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + "; queue: " + queueStates());
            // The sleep gives the download threads time to progress between checks.
            Thread.sleep(20);
        }
    }

    /** The state once the download's connections have ended and made their last change. */
    protected static DownloadState settled(Download d) {
        // Returns null while any connection thread is alive, so waitFor keeps polling. A download
        // with no downloaders array counts as settled at once.
        if (d.downloaders != null) {
            for (Thread t : d.downloaders) {
                if (t != null && t.isAlive()) return null;
            }
        }
        return d.currentStatus;
    }

    /** Adds a download as a user does: queue menu ADD, the URL typed in the new-download screen, OK. */
    protected Download addFromQueueMenu(Activity window, String url) throws Exception {
        // The menu item id is the Action's ordinal, as the queue menu builds it.
        shadowOf(window).clickMenuItem(Action.ADD.ordinal());
        // Robolectric only records a started activity, so the test builds the new-download screen
        // itself from the recorded intent.
        Intent add = shadowOf(window).getNextStartedActivity();
        assertEquals(UDMProDownloadTurboActivity.class.getName(), add.getComponent().getClassName());
        NewDownloadActivity screen = Robolectric.buildActivity(UDMProDownloadTurboActivity.class, add).setup().get();
        idle();
        // The size before the add lets the wait recognise the new entry and is also the index read
        // back. For example, with two downloads already queued, the new one is taken from index 2.
        int before = DownloadService.downloadQueue == null ? 0 : DownloadService.downloadQueue.size();
        screen.urlEdit.setText(url);
        screen.okButton.performClick();
        waitFor("the download in the service's queue", () -> DownloadService.downloadQueue != null && DownloadService.downloadQueue.size() > before);
        return DownloadService.downloadQueue.get(before);
    }

    /** Picks the Downloads window's options menu entry and answers its question with Yes. */
    protected void queueMenu(Activity window, Action action) {
        // Asserting the item exists first makes a missing action fail with its name, instead of a
        // click on nothing.
        Menu menu = ((Toolbar) window.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(action + " in the menu", menu.findItem(action.ordinal()));
        shadowOf(window).clickMenuItem(action.ordinal());
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Opens the queue row's menu with a tap, as a user does, and picks the entry with the title. */
    protected void rowMenu(int position, String title) {
        idle();
        ListView list = DownloadQueueFragment.listView;
        // getChildAt takes the index among laid-out rows, so the adapter position is shifted by
        // the first visible position. For example, position 5 with row 3 first on screen is child
        // 2.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // The click passes the row view and its item id, as a tap on the list does.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // getTitle returns a CharSequence, so concatenating it with an empty string makes it a
            // String that equals can compare.
            if (title.equals("" + ((MenuItem) items.getItemAtPosition(i)).getTitle())) {
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        // Reached only when no entry's title matches.
        fail("no row menu entry " + title);
    }

    /** The resumed connections asked for the bytes after each saved range's end of data, none from 0. */
    protected static void assertResumedFrom(ArrayList<ChunkRange> saved, SlowServer slow) {
        for (ChunkRange c : saved) {
            // A saved range whose position has reached its end needed no request. Any other range
            // must appear as an open-ended request from its saved position. For example, position
            // 400000 needs "GET bytes=400000-".
            assertTrue(c.position + " in " + slow.requests, c.position >= c.end || slow.requests.contains("GET bytes=" + c.position + "-"));
        }
        // No request from byte 0 shows that no connection downloaded from the start again.
        assertFalse(slow.requests.toString(), slow.requests.contains("GET bytes=0-"));
    }

    /** A text of the queue page's row at the position. */
    protected static String rowText(int position, int viewId) {
        ListView list = DownloadQueueFragment.listView;
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // A row that is not laid out gives an empty string, so a waitFor on it keeps polling
        // instead of throwing.
        return row == null ? "" : "" + ((TextView) row.findViewById(viewId)).getText();
    }

    /** The notification posted with the small icon, or null. */
    protected Notification notification(int icon) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // Matches on the notification's icon field and returns the first match.
            if (n.icon == icon) return n;
        }
        return null;
    }

    /** All texts shown in a view tree. */
    protected static String textsOf(View v) {
        StringBuilder b = new StringBuilder();
        // The walk is depth-first and puts each TextView's text on its own line. Buttons and
        // EditTexts are included, because they extend TextView.
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(textsOf(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    /**
     * Gives one entry per queued download, with its name, state, bytes done and any error text,
     * for waitFor's timeout message. Without a queue it gives an empty string.
     */
    private static String queueStates() {
        StringBuilder b = new StringBuilder();
        for (Download d : DownloadService.downloadQueue == null ? new ArrayList<Download>() : DownloadService.downloadQueue) {
            b.append(d.fileName).append(' ').append(d.currentStatus).append(' ').append(d.bytesDone).append(d.errorText == null ? "" : " " + d.errorText).append("; ");
        }
        return b.toString();
    }

    protected static byte[] read(File f) throws Exception {
        // Reads the whole file into memory, for byte-by-byte comparison with the served body.
        return Files.readAllBytes(f.toPath());
    }
}
