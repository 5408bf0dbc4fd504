/*
 * Drives the app through Robolectric as a user would. It opens the Downloads window, taps its
 * SETTINGS toolbar action, opens one settings group from the main settings list and changes a
 * preference. Then it hands a download to the service and checks the file it writes and the
 * requests a local TestServer saw. The service, database, queue and configuration keep their state
 * in static fields, so setUp clears them before every test. openSettings must run before
 * nextDownload, because nextDownload starts the service from the window that openSettings stores
 * in main.
 */
package com.soltevo.android.history;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.soltevo.android.TestServer;
import com.soltevo.android.config.ActionTypes.Action;
import com.soltevo.android.config.AppConfig;
import com.soltevo.android.search.core.viewer.SearchFileManager;
import com.soltevo.android.td.base.DownloadConfig;
import com.soltevo.android.td.base.SettingsActivity;
import com.soltevo.android.td.database.DownloadDatabase;
import com.soltevo.android.td.lib.Download;
import com.soltevo.android.td.lib.service.DownloadService;
import com.soltevo.android.udmpro.R;
import com.soltevo.android.udmpro.UDMProDirectoryFileManagerActivity;
import com.soltevo.android.udmpro.UDMProTabSliderActivity;
import com.soltevo.android.udmpro.config.AppSettingsInitializer;
import com.soltevo.android.udmpro.config.UDMProSettings;
import com.soltevo.android.udmpro.config.UDMProSettingsMain;
import com.soltevo.android.udmpro.service.UDMProService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 8 (the download folder) and job 9 (settings that the engine obeys), from the Downloads
 * window's menu as a user goes, through to the next download the service runs.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderAndSettingsTest {
    /**
     * Set by openSettings; nextDownload uses it as the context that starts the service, so every
     * test that downloads opens settings first.
     */
    UDMProTabSliderActivity main;
    /**
     * A fresh server per test, closed in tearDown; it always serves /a.bin.
     */
    TestServer server;

    @Before
    public void setUp() throws Exception {
        // These statics outlive a test, so they are cleared and the service and database build
        // them again against this test's application; resetting initialized lets the settings
        // initializer run again.
        DownloadService.dbHelper = null;
        DownloadDatabase.db = null;
        DownloadService.downloadQueue = null;
        DownloadService.currentDownload = null;
        AppSettingsInitializer.initialized = false;
        // External storage is marked mounted before any path below it is derived.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Set once per process from the storage of the first test; each test has its own.
        DownloadConfig.storagePath = Environment.getExternalStorageDirectory().getPath();
        // Derived from the storage path just set, so the default folder also lies inside this
        // test's storage.
        DownloadConfig.defaultDownloadDir = DownloadConfig.storagePath + "/downloads";
        // The body is 200000 bytes of TestServer.pattern, which each download test compares byte
        // for byte with the file written.
        server = new TestServer().file("/a.bin", TestServer.pattern(200000), "application/octet-stream");
    }

    @After
    public void tearDown() {
        server.close();
        // One test switches to the in-app folder screen; restoring the flag keeps the
        // system-picker test working in any order.
        AppConfig.useSystemFolderPicker = true;
    }

    /**
     * Runs the tasks queued on the main looper, so work posted by clicks and menu actions has
     * happened before the next assertion.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Downloads window, menu SETTINGS, then the entry of one settings group. */
    UDMProSettings openSettings(String group) {
        ActivityController<UDMProTabSliderActivity> c = Robolectric.buildActivity(UDMProTabSliderActivity.class).setup();
        main = c.get();
        idle();
        // Toolbar items are looked up by the ordinal of their Action; assertTrue fails if no item
        // handled the id.
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(Action.SETTINGS.ordinal(), 0));
        c.pause().stop();                                       // the settings screen comes to the front
        // The main settings screen is built from the intent the Downloads window actually started,
        // so it gets exactly the extras the app sent.
        UDMProSettingsMain settings = Robolectric.buildActivity(UDMProSettingsMain.class, shadowOf(main).getNextStartedActivity()).setup().get();
        tap(settings, group);
        Intent groupIntent = shadowOf(settings).getNextStartedActivity();
        // A group entry must start the generic settings screen; this is checked before that intent
        // is used to build it.
        assertEquals(UDMProSettings.class.getName(), groupIntent.getComponent().getClassName());
        return Robolectric.buildActivity(UDMProSettings.class, groupIntent).setup().get();
    }

    /** Taps the preference with this key in a preference screen. */
    static void tap(PreferenceActivity screen, String key) {
        // The matching row is the adapter item that is the same Preference object, found by
        // identity, because list positions do not follow keys. A key that is missing, or that sits
        // in a nested screen, ends in fail.
        ListView lv = screen.getListView();
        Preference p = screen.findPreference(key);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (lv.getAdapter().getItem(i) == p) {
                shadowOf(lv).performItemClick(i);
                // Idles after the click so the screen or dialog it opens exists when the caller
                // looks for it.
                idle();
                return;
            }
        }
        fail("no preference " + key);
    }

    /** The next download as the link grabber hands it to the service (no folder of its own). */
    File nextDownload() throws Exception {
        // No folder is passed, as when the link grabber queues a link, so the service has to take
        // the folder from the settings.
        SearchFileManager.startDownloadService(main, server.url("/a.bin"), "a.bin", null);
        // The intent the app sent is replayed into a real service, which then sets
        // DownloadService.currentDownload.
        Robolectric.buildService(UDMProService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        Download d = DownloadService.currentDownload;
        File f = new File(d.localDir, "a.bin");
        // The download runs off the main thread. This polls up to 400 times at 50 ms each, about
        // 20 seconds, until the file holds all 200000 bytes and the status name ends in COMPLETED.
        // On timeout it still returns the file, so the caller's assertions report the failure.
        for (int i = 0; i < 400 && !(f.length() == 200000 && d.currentStatus.name().endsWith("COMPLETED")); i++) {
            Thread.sleep(50);
        }
        return f;
    }

    @Test
    public void folderPickedInTheFolderScreenIsWhereTheNextDownloadGoes() throws Exception {
        // The folder is created first so that the folder screen lists it as a row.
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        movies.mkdirs();
        UDMProSettings files = openSettings("filesPrefCat");
        // Switched after openSettings and before the tap, so the tap opens the in-app folder
        // screen.
        AppConfig.useSystemFolderPicker = false;                           // the in-app folder screen, not the system's picker
        tap(files, "showDownloadDir");
        // The intent is kept because the result must be delivered against the same request.
        Intent open = shadowOf(files).getNextStartedActivityForResult().intent;

        UDMProDirectoryFileManagerActivity folders = Robolectric.buildActivity(UDMProDirectoryFileManagerActivity.class, open).setup().get();
        ListView list = folders.dirList;
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is a map; the row whose "filepath" equals the Movies path is taken, and the
            // last match wins.
            if (movies.getPath().equals(((java.util.Map<?, ?>) list.getAdapter().getItem(i)).get("filepath"))) row = i;
        }
        assertTrue(row > 0);
        shadowOf(list).performItemClick(row);
        // Confirms the folder highlighted by the click above.
        folders.findViewById(R.id.selectDir).performClick();
        assertEquals(10001, shadowOf(folders).getResultCode());
        // Hands the folder screen's result code and data to the settings screen, as the system
        // does when that screen finishes.
        shadowOf(files).receiveResult(open, shadowOf(folders).getResultCode(), shadowOf(folders).getResultIntent());

        assertEquals(movies.getPath(), files.findPreference("showDownloadDir").getSummary());
        File got = nextDownload();
        // The file lands directly in the chosen folder, which shows that the setting reached the
        // engine.
        assertEquals(movies, got.getParentFile());
        assertArrayEquals(TestServer.pattern(200000), Files.readAllBytes(got.toPath()));
    }

    @Test
    public void connectionsChosenInSettingsAreTheNextDownloadsConnections() throws Exception {
        UDMProSettings speed = openSettings("speedOptPrefCat");
        tap(speed, "numChunkPref");
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The row is located by the index of "4" among the entry values, so the test does not
        // depend on the order of the choices.
        shadowOf(choices).performItemClick(Arrays.asList(((ListPreference) speed.findPreference("numChunkPref")).getEntryValues()).indexOf("4"));
        idle();

        File got = nextDownload();
        assertEquals(4, DownloadService.currentDownload.maxDownloaders);
        // Each connection asks for a byte range, so four ranged GETs mean four connections were
        // used.
        assertEquals(4, server.requests.stream().filter(r -> r.startsWith("GET") && r.contains("bytes=")).count());
        assertArrayEquals(TestServer.pattern(200000), Files.readAllBytes(got.toPath()));
    }

    @Test
    public void everySettingsEntryOpensItsScreenWhoseKeysTheGettersRead() throws Exception {
        UDMProSettings speed = openSettings("speedOptPrefCat");
        // The getters are called with this screen as their context.
        Context c = speed;
        set(speed, "numDownPref", "3");
        set(speed, "bufferSizePref", "8192");
        set(speed, "connTimeoutIntervalPref", "30000");
        // Values are stored as the list strings and read back by the getters as ints, for example
        // "8192" becomes 8192.
        assertEquals(3, SettingsActivity.getNumDownloads(c));
        assertEquals(8192, SettingsActivity.getBufferSizeBytes(c));
        assertEquals(30000, SettingsActivity.getConnTimeout(c));

        // Built without an intent, straight from its class.
        UDMProSettingsMain settings = Robolectric.buildActivity(UDMProSettingsMain.class).setup().get();
        // All ten group keys of the main list; each must open a screen that names a layout and
        // holds at least one preference.
        String[] groups = {"speedOptPrefCat", "autoRetryPrefCat", "webbrowserPrefCat", "userInterfaceCatPref", "thumbnailsPrefCat",
                "webpagePrefCat", "notificationsPrefCat", "filesPrefCat", "servicePrefCat", "advancedSettingsPrefCat"};
        for (String g : groups) {
            tap(settings, g);
            Intent i = shadowOf(settings).getNextStartedActivity();
            // An intent without the xml_res extra yields the default 0, which fails with the group
            // key as the message.
            assertNotEquals(g, 0, i.getIntExtra("xml_res", 0));
            UDMProSettings screen = Robolectric.buildActivity(UDMProSettings.class, i).setup().get();
            assertTrue(g, screen.getPreferenceScreen().getPreferenceCount() > 0);
            // For three groups a value is changed on the screen and read back through a getter,
            // which checks that screen and getter use the same key.
            if (g.equals("filesPrefCat")) {
                set(screen, "overwritePref", "1");
                assertEquals(1, SettingsActivity.getOverwrite(c));
            } else if (g.equals("notificationsPrefCat")) {
                ((CheckBoxPreference) screen.findPreference("notifPref")).setChecked(false);
                assertFalse(SettingsActivity.isNotifEnabled(c));
            } else if (g.equals("autoRetryPrefCat")) {
                set(screen, "autoRetryIntervalPref", "15");
                ((CheckBoxPreference) screen.findPreference("autoRetryOnIntervalPref")).setChecked(true);
                assertEquals(15, SettingsActivity.getAutoRetryInterval(c));
                assertTrue(SettingsActivity.isAutoRetryOnInterval(c));
            }
        }
    }

    /** What picking an entry of a list setting stores. */
    static void set(PreferenceActivity screen, String key, String value) {
        ListPreference p = (ListPreference) screen.findPreference(key);
        // A value the list does not offer fails here, so a mistyped or removed choice is caught
        // instead of being stored.
        assertTrue(key + " offers " + value, Arrays.asList(p.getEntryValues()).contains(value));
        p.setValue(value);
    }

    @Test
    public void downloadFolderOnNewerSystemsComesFromTheSystemPicker() throws Exception {
        UDMProSettings files = openSettings("filesPrefCat");
        tap(files, "showDownloadDir");
        // useSystemFolderPicker is true here, as tearDown restores it, so tapping the entry asks
        // the system for a document tree.
        org.robolectric.shadows.ShadowActivity.IntentForResult ask = shadowOf(files).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ask.intent.getAction());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload");
        // -1 is Activity.RESULT_OK; the data carries the tree URI with read and write grant flags,
        // as the system picker returns it.
        shadowOf(files).receiveResult(ask.intent, -1, new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        // The tree URI is stored as a string, not turned into a file path.
        assertEquals(tree.toString(), SettingsActivity.getLastDir(files));
    }
}
