/*
 * Runs the queue page's per-row and whole-queue actions end to end against local servers. Each
 * test checks the effects on download state, saved chunk ranges, files on disk, started intents
 * and the page's rows. Every job opens the window, adds downloads through the queue menu, and
 * waits with waitFor between steps, because downloads run on their own threads and report back
 * through the service and the main looper. SlowServer's delayMs is lowered before steps that
 * should finish and raised again before steps that need a download still running.
 */
package com.soltevo.android.td;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.soltevo.android.TestServer;
import com.soltevo.android.config.ActionTypes.Action;
import com.soltevo.android.td.base.RequestCodes.DownloadState;
import com.soltevo.android.td.lib.ChunkRange;
import com.soltevo.android.td.lib.Download;
import com.soltevo.android.td.lib.service.DownloadService;
import com.soltevo.android.td.ui.DownloadQueueFragment;
import com.soltevo.android.udmpro.R;
import com.soltevo.android.udmpro.UDMProTabSliderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QueueActionsTest extends DownloadTestBase {

    @Test
    public void job4_rowMenu_pauseResumeRestartCancel() throws Exception {
        // Three connections of about 500,000 bytes each make about 123 writes of 4096 bytes at 50
        // ms, roughly 6 s each, so the pause arrives mid-download.
        byte[] body = TestServer.pattern(1_500_000);
        try (SlowServer slow = new SlowServer(body)) {
            // Three connections per download leave several saved ranges at the pause, which the
            // next assertion requires.
            pref("numChunkPref", "3");
            UDMProTabSliderActivity window = openWindow();
            Download d = addFromQueueMenu(window, slow.url("/big.bin"));
            // More than 100,000 bytes, so every connection has partial data to resume from.
            waitFor("some bytes", () -> d.currentStatus == DownloadState.DOWNLOAD_RUNNING && d.bytesDone > 100_000);

            rowMenu(0, window.getString(R.string.pause));

            waitFor("the pause", () -> d.currentStatus == DownloadState.DOWNLOAD_PAUSED);
            waitFor("the queue row", () -> rowText(0, R.id.speed_str).equals(window.getString(R.string.paused)));
            // The ranges stored at the pause are the resume points that assertResumedFrom checks
            // later.
            ArrayList<ChunkRange> saved = DownloadService.dbHelper.getChunks(d.seqId);
            assertTrue(saved.size() > 1);
            File f = new File(d.getFilePath());
            assertTrue(f.exists());
            // Clearing the log leaves only the resume's requests to check. At 2 ms per write, a
            // 500,000-byte range finishes in about a quarter second.
            slow.requests.clear();
            slow.delayMs = 2;

            rowMenu(0, window.getString(R.string.continueResumeRecover));
            waitFor("completion", () -> d.currentStatus == DownloadState.DOWNLOAD_COMPLETED);
            // The byte-for-byte match shows that each resumed part landed at its own offset.
            assertArrayEquals(body, read(f));
            assertResumedFrom(saved, slow);

            // Back to 50 ms, so the restarted download is still running when cancel is picked.
            slow.delayMs = 50;
            // The entry's title joins two strings in the same way the row menu shows it.
            rowMenu(0, window.getString(R.string.restart) + " (" + window.getString(R.string.turboMode) + ")");
            waitFor("the restart", () -> d.currentStatus == DownloadState.DOWNLOAD_RUNNING && d.bytesDone > 100_000);
            rowMenu(0, window.getString(R.string.cancel));
            waitFor("the cancel", () -> d.currentStatus == DownloadState.DOWNLOAD_CANCELED);
            waitFor("the part file deleted", () -> !f.exists());
            waitFor("the queue row", () -> rowText(0, R.id.speed_str).equals(window.getString(R.string.canceled)));
        }
    }

    @Test
    public void job5_queueMenu_pauseAllStartQueueClearCompletedCancelAllClearAll() throws Exception {
        // Two connections of 300,000 bytes each make about 74 writes, roughly 3.7 s at 50 ms, long
        // enough to pause both downloads mid-way.
        byte[] body = TestServer.pattern(600_000);
        try (SlowServer slow = new SlowServer(body)) {
            // Set before openWindow, as the settings screen would have stored them.
            pref("numChunkPref", "2");
            pref("numDownPref", "2");
            UDMProTabSliderActivity window = openWindow();
            Download a = addFromQueueMenu(window, slow.url("/a.bin"));
            Download b = addFromQueueMenu(window, slow.url("/b.bin"));
            waitFor("both running", () -> a.bytesDone > 50_000 && b.bytesDone > 50_000);

            queueMenu(window, Action.PAUSEALL);
            waitFor("both paused", () -> a.currentStatus == DownloadState.DOWNLOAD_PAUSED && b.currentStatus == DownloadState.DOWNLOAD_PAUSED);
            // 5 ms per write lets both downloads finish quickly after the queue restarts.
            slow.delayMs = 5;
            queueMenu(window, Action.STARTQUEUE);
            waitFor("both complete", () -> a.currentStatus == DownloadState.DOWNLOAD_COMPLETED && b.currentStatus == DownloadState.DOWNLOAD_COMPLETED);
            assertArrayEquals(body, read(new File(a.getFilePath())));
            assertArrayEquals(body, read(new File(b.getFilePath())));

            slow.delayMs = 50;
            // Added while writes take 50 ms, so c is still running when CANCELALL arrives.
            Download c = addFromQueueMenu(window, slow.url("/c.bin"));
            queueMenu(window, Action.REMOVE_COMPLETED);
            // Only c remains: a and b leave both the service's queue and the page's items.
            waitFor("completed rows cleared", () -> DownloadService.downloadQueue.size() == 1 && DownloadQueueFragment.queueItems.size() == 1);
            // Clearing completed rows keeps their files on disk.
            assertTrue(new File(a.getFilePath()).exists());
            waitFor("c running", () -> c.bytesDone > 50_000);
            queueMenu(window, Action.CANCELALL);
            waitFor("c canceled", () -> c.currentStatus == DownloadState.DOWNLOAD_CANCELED);
            waitFor("the part file deleted", () -> !new File(c.getFilePath()).exists());
            queueMenu(window, Action.REMOVEALL);
            // Clear all must empty both the service's queue and the page's adapter.
            waitFor("the queue empty", () -> DownloadService.downloadQueue.isEmpty() && DownloadQueueFragment.adapter.getCount() == 0);
        }
    }

    @Test
    public void job6_rowTools_openOpenWithRenameShowErrorCredentials() throws Exception {
        byte[] body = TestServer.pattern(20_000);
        // TestServer sends the body at once, so this download completes quickly.
        server.file("/tool.txt", body, "text/plain");
        // Turning on HTTP auth makes the username and password entry available, which the secured
        // part uses later.
        pref("enableHTTPAuthPref", true);
        UDMProTabSliderActivity window = openWindow();
        Download done = addFromQueueMenu(window, server.url("/tool.txt"));
        waitFor("completion", () -> done.currentStatus == DownloadState.DOWNLOAD_COMPLETED);
        File file = new File(done.getFilePath());

        rowMenu(0, window.getString(R.string.open));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent open = shadowOf(window).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The URI comes from the file's path, and the type matches the Content-Type the server
        // sent.
        assertEquals(Uri.fromFile(file), open.getData());
        assertEquals("text/plain", open.getType());
        rowMenu(0, window.getString(R.string.openWith));
        // Open with wraps the same view intent in a chooser, and the inner intent travels in
        // EXTRA_INTENT.
        Intent chooser = shadowOf(window).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Uri.fromFile(file), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());

        rowMenu(0, window.getString(R.string.rename));
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(rename).getView()).setText("renamed.txt");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(file.exists());
        assertArrayEquals(body, read(new File(file.getParent(), "renamed.txt")));
        // The completed-downloads table must carry the new name as well as the disk.
        assertEquals("renamed.txt", DownloadService.dbHelper.getCompletedDownloads(window, null, null, 0, null).get(0).fileName);

        // missing.bin was never registered on the server, so the request fails with 404.
        Download missing = addFromQueueMenu(window, server.url("/missing.bin"));
        // settled also waits for the connection threads to end, so the error text is final before
        // it is shown.
        waitFor("the failure", () -> settled(missing) == DownloadState.DOWNLOAD_FAILED);
        // Row 1, because the renamed download still holds row 0.
        rowMenu(1, window.getString(R.string.showError));
        assertTrue(textsOf(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("404 Not Found"));

        // TestServer takes the Basic scheme only as "Basic"; the app sends "basic" (RFC 7617: any case).
        try (SlowServer secured = new SlowServer(body)) {
            // With credentials set, every request without them gets 401, so the download fails and
            // is marked as needing auth.
            secured.credentials = "ann:pw1";
            Download secret = addFromQueueMenu(window, secured.url("/secret.bin"));
            waitFor("the refusal", () -> settled(secret) == DownloadState.DOWNLOAD_FAILED);
            assertTrue(secret.needsAuth);
            // The secured download is the third in the queue, so its row is 2.
            rowMenu(2, window.getString(R.string.setUsernamePassword));
            Dialog login = ShadowDialog.getLatestDialog();
            ((EditText) login.findViewById(R.id.username)).setText("ann");
            ((EditText) login.findViewById(R.id.passwd)).setText("pw1");
            login.findViewById(R.id.OK).performClick();
            // The saved username and password are sent when the download is resumed.
            rowMenu(2, window.getString(R.string.continueResumeRecover));
            waitFor("completion", () -> secret.currentStatus == DownloadState.DOWNLOAD_COMPLETED);
            assertArrayEquals(body, read(new File(secret.getFilePath())));
        }
    }

    @Test
    public void pauseAndResumeWithinATickLeaveOneQueueRefreshTimer() throws Exception {
        // Built without the launcher intent, because only the timer thread is under test here.
        ActivityController<UDMProTabSliderActivity> window = Robolectric.buildActivity(UDMProTabSliderActivity.class).setup();
        answerFirstRunPrompts();
        window.pause().resume();                                // e.g. a rotation
        Thread.sleep(2500);                                     // past the timer's next tick
        // Exactly one thread with the timer's name may exist, so pausing and resuming before a
        // tick must not leave a second timer running beside the first.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("DownloadManagerQueueTimer")).count());
    }
}
