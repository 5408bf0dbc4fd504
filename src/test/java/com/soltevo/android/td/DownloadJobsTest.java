/*
 * Runs whole download jobs end to end under Robolectric against a local test server: adding from
 * the queue menu, opening links handed over by other apps, restarting failed downloads on a
 * network change or a retry alarm, and exiting while a download runs. Each test registers bodies
 * on the server and sets preferences with pref before opening a window. It then starts a download
 * and polls with waitFor until the Download's currentStatus reaches a state. Only then does it
 * check the file bytes, the server's request log, the queue row, notifications and the database.
 * Downloads run on other threads, so live state is always read through waitFor rather than
 * asserted once.
 */
package com.soltevo.android.td;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.soltevo.android.TestServer;
import com.soltevo.android.config.ActionTypes.Action;
import com.soltevo.android.td.base.RequestCodes.DownloadState;
import com.soltevo.android.td.base.SettingsActivity;
import com.soltevo.android.td.lib.Download;
import com.soltevo.android.td.lib.service.DownloadService;
import com.soltevo.android.td.ui.NewDownloadActivity;
import com.soltevo.android.udmpro.UDMProDownloadTurboActivity;
import com.soltevo.android.udmpro.R;
import com.soltevo.android.udmpro.UDMProTabSliderActivity;
import com.soltevo.android.udmpro.config.AppSettingsInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest extends DownloadTestBase {

    @Test
    public void job2_addFromQueueMenu_downloadsInChunksToDisk() throws Exception {
        // 300,003 bytes does not divide by four, so the chunk starts checked below show how the
        // remainder is spread: ranges start at 0, 75000, 150001 and 225002, giving one range of
        // 75,000 bytes and three of 75,001.
        byte[] body = TestServer.pattern(300_003);
        server.file("/files/data.bin", body, "application/octet-stream");
        // The preference is set before openWindow so that this download is split over four
        // connections.
        pref("numChunkPref", "4");
        UDMProTabSliderActivity window = openWindow();

        Download d = addFromQueueMenu(window, server.url("/files/data.bin"));
        waitFor("completion", () -> d.currentStatus == DownloadState.DOWNLOAD_COMPLETED);
        File f = new File(SettingsActivity.getLastDir(app), "data.bin");
        assertArrayEquals(body, read(f));
        // containsAll rather than equals, because the connections run concurrently and can reach
        // the log in any order; the HEAD probe sends no Range header, so it is logged as null, and
        // every GET asks for an open-ended range.
        assertTrue(server.requests.toString(), server.requests.containsAll(Arrays.asList("HEAD /files/data.bin null",
                "GET /files/data.bin bytes=0-", "GET /files/data.bin bytes=75000-", "GET /files/data.bin bytes=150001-", "GET /files/data.bin bytes=225002-")));
        // The row is redrawn after the status changes, so its speed column is polled until it
        // shows the Complete string.
        waitFor("the queue row", () -> rowText(0, R.id.speed_str).equals(window.getString(R.string.Complete)));
        assertEquals("data.bin", rowText(0, R.id.FILE_NAME));
        waitFor("the notification", () -> notification(R.drawable.td_download_complete_32x32) != null);
        Notification done = notification(R.drawable.td_download_complete_32x32);
        assertTrue(done.tickerText.toString().contains("data.bin"));
        // apply inflates the notification's remote views into a real view so that the file name in
        // it can be read.
        View row = done.contentView.apply(app, new FrameLayout(app));
        assertEquals("data.bin", "" + ((TextView) row.findViewById(R.id.FILE_NAME)).getText());
        // Tapping the finished notification must open the downloads window.
        assertEquals(UDMProTabSliderActivity.class.getName(), shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());
        // The finished download lands in the history table with the size the server reported.
        ArrayList<Download> history = DownloadService.dbHelper.getCompletedDownloads(window, null, null, 0, null);
        assertEquals(1, history.size());
        assertEquals("data.bin", history.get(0).fileName);
        assertEquals(body.length, history.get(0).contentLength);
    }

    @Test
    public void job3_viewOfALinkAndSendOfText_downloadThroughTheNewDownloadScreen() throws Exception {
        byte[] report = TestServer.pattern(70_000);
        byte[] notes = TestServer.pattern(5_000);
        // /go redirects to /real, which names its file by attachment name, so the name shown must
        // come from that header and not from either path; alwaysResolveFileInfoPref makes the new
        // download screen probe the link first.
        server.file("/real", report, "application/pdf").attachmentName("/real", "report.pdf").redirect("/go", server.url("/real"));
        server.file("/notes.txt", notes, "text/plain");
        pref("alwaysResolveFileInfoPref", true);

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/go"))).addCategory(Intent.CATEGORY_BROWSABLE);
        NewDownloadActivity screen = openFromOutside(view);
        assertEquals("report.pdf", "" + screen.localPathEdit.getText());
        // 70,000 / 1024 = 68.359..., shown to two decimals as 68.36KB.
        assertEquals(screen.getString(R.string.size) + ": 68.36KB", sizeShown());
        assertArrayEquals(report, read(downloadWithOk(screen, "report.pdf")));

        // ACTION_SEND carries the link as plain text in EXTRA_TEXT rather than as the intent's
        // data, so it takes a different path to the same screen.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, server.url("/notes.txt"));
        assertArrayEquals(notes, read(downloadWithOk(openFromOutside(send), "notes.txt")));
    }

    /** The screen that the manifest's intent filters pick for an intent from another app. */
    private NewDownloadActivity openFromOutside(Intent intent) throws Exception {
        // Resolving through the package manager uses the manifest's filters, so this fails if a
        // filter stops matching the intent.
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(UDMProDownloadTurboActivity.class.getName(), target.activityInfo.name);
        // Making the intent explicit lets buildActivity start the resolved screen while keeping
        // the intent's action and data.
        intent.setClassName(app, target.activityInfo.name);
        NewDownloadActivity screen = Robolectric.buildActivity(UDMProDownloadTurboActivity.class, intent).setup().get();
        answerFirstRunPrompts();
        // The size label stays empty until the HEAD probe returns, so an empty label means the
        // probe is still running.
        waitFor("the HEAD probe's size", () -> !sizeShown().isEmpty());
        return screen;
    }

    private static String sizeShown() {
        // Reads the size label of the newest dialog; prefixing "" turns a null text into "null"
        // instead of throwing.
        return "" + ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.sizestr)).getText();
    }

    private File downloadWithOk(NewDownloadActivity screen, String name) throws Exception {
        // The queue is static and null until the service first runs; remembering its size means
        // the new download is found at index before, just past the entries already there.
        int before = DownloadService.downloadQueue == null ? 0 : DownloadService.downloadQueue.size();
        screen.okButton.performClick();
        waitFor("the download in the service's queue", () -> DownloadService.downloadQueue != null && DownloadService.downloadQueue.size() > before);
        Download d = DownloadService.downloadQueue.get(before);
        waitFor("completion", () -> d.currentStatus == DownloadState.DOWNLOAD_COMPLETED);
        // The name chosen on the screen is the one the finished download keeps.
        assertEquals(name, d.fileName);
        return new File(d.getFilePath());
    }

    @Test
    public void job10_nextInQueueRetryAlarmAndNetworkChangeRestartTheQueue() throws Exception {
        byte[] body = TestServer.pattern(400_000);
        pref("autoRetryOnIntervalPref", true);
        pref("autoRetryWhenInternetAvailPref", true);
        try (SlowServer slow = new SlowServer(body)) {
            UDMProTabSliderActivity window = openWindow();
            // a and b go to the same slow server, and b must wait in the queue while a runs.
            Download a = addFromQueueMenu(window, slow.url("/a.bin"));
            Download b = addFromQueueMenu(window, slow.url("/b.bin"));
            assertEquals(DownloadState.DOWNLOAD_QUEUED, b.currentStatus);
            // Lowering the delay lets both downloads finish within the wait.
            slow.delayMs = 2;
            waitFor("b after a", () -> b.currentStatus == DownloadState.DOWNLOAD_COMPLETED);
            assertEquals(DownloadState.DOWNLOAD_COMPLETED, a.currentStatus);
            assertArrayEquals(body, read(new File(b.getFilePath())));

            // /d.bin is not registered yet, so this first attempt fails.
            Download d = addFromQueueMenu(window, server.url("/d.bin"));
            waitFor("the failure", () -> settled(d) == DownloadState.DOWNLOAD_FAILED);
            // Once the file exists only the connectivity broadcast is sent, so completion shows
            // that the broadcast by itself restarted the failed download.
            server.file("/d.bin", body, "application/octet-stream");
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            waitFor("the resume on the network change", () -> d.currentStatus == DownloadState.DOWNLOAD_COMPLETED);
            assertArrayEquals(body, read(new File(d.getFilePath())));

            Download c = addFromQueueMenu(window, server.url("/c.bin"));
            waitFor("the failure", () -> settled(c) == DownloadState.DOWNLOAD_FAILED);
            AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            // With autoRetryOnIntervalPref on, the failure must leave an alarm scheduled.
            waitFor("the retry alarm", () -> shadowOf(alarms).peekNextScheduledAlarm() != null);
            server.file("/c.bin", body, "application/octet-stream");
            // The alarm fires after the app's process is gone: the receiver sets the app up again
            // and the service takes the failed download from the database.
            AppSettingsInitializer.initialized = false;
            SettingsActivity.prefs = null;
            DownloadService.downloadQueue = null;
            DownloadService.dbHelper = null;
            service = null;
            // Fires the very alarm that was scheduled, now with every static holder reset.
            shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
            // The rebuilt queue holds one entry, c read back from the database, because a, b and d
            // had already completed.
            waitFor("the retry", () -> DownloadService.downloadQueue != null && DownloadService.downloadQueue.size() == 1
                    && DownloadService.downloadQueue.get(0).currentStatus == DownloadState.DOWNLOAD_COMPLETED);
            assertArrayEquals(body, read(new File(c.getFilePath())));
        }
    }

    @Test
    public void job11_exitFromTheDownloadsWindowAsksThenPausesDownloads() throws Exception {
        byte[] body = TestServer.pattern(1_000_000);
        try (SlowServer slow = new SlowServer(body)) {
            pref("numChunkPref", "2");
            UDMProTabSliderActivity window = openWindow();
            Download d = addFromQueueMenu(window, slow.url("/big.bin"));
            // Waits until part of the file is in, so the pause has chunks to save.
            waitFor("some bytes", () -> d.bytesDone > 50_000);

            // With a download running, Quit asks before leaving.
            shadowOf(window).clickMenuItem(Action.QUIT.ordinal());
            idle();
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(window.getString(R.string.exit), "" + shadowOf(ask).getTitle());
            assertEquals(window.getString(R.string.pause_downloads_and_exit_q), "" + shadowOf(ask).getMessage());
            // The positive answer pauses the downloads and then moves the window to the
            // background.
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            waitFor("the pause", () -> d.currentStatus == DownloadState.DOWNLOAD_PAUSED);
            waitFor("the window in the background", () -> shadowOf(window).isTaskMovedToBack());
            // The partial file and its chunk rows stay behind so that the download can resume
            // later.
            assertTrue(new File(d.getFilePath()).exists());
            assertTrue(DownloadService.dbHelper.getChunks(d.seqId).size() > 0);
        }
    }
}
