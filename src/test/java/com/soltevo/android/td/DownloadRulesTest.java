/*
 * Pins the rules the download jobs rest on: falling back to one connection when the server gives
 * no ranges or no size, the advice and restart path when a resume cannot continue, failure
 * reporting, resuming from saved chunks after the process restarts, the exit setting, merging of
 * part files, and turbo mode's splitting. Tests share the shape of the job tests: set preferences,
 * add through the queue menu, drive the row menu by label, and wait for states before comparing
 * the file with the served bytes. SlowServer keeps a download running long enough to pause or
 * interrupt it, and lowering its delay afterwards lets the rest finish.
 */
package com.soltevo.android.td;

import android.app.AlertDialog;

import com.soltevo.android.TestServer;
import com.soltevo.android.config.ActionTypes.Action;
import com.soltevo.android.td.base.RequestCodes.DownloadState;
import com.soltevo.android.td.lib.ChunkRange;
import com.soltevo.android.td.lib.Download;
import com.soltevo.android.td.lib.service.DownloadService;
import com.soltevo.android.udmpro.R;
import com.soltevo.android.udmpro.UDMProTabSliderActivity;
import com.soltevo.android.udmpro.config.AppSettingsInitializer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the download jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest extends DownloadTestBase {

    @Test
    public void serverWithoutRanges_oneConnectionFetchesAll() throws Exception {
        byte[] body = TestServer.pattern(90_000);
        server.file("/plain.bin", body, "application/octet-stream");
        // The server ignores Range, so although four chunks are asked for, one connection must
        // bring the whole body and the server's length.
        server.rangesSupported = false;
        pref("numChunkPref", "4");
        Download d = addFromQueueMenu(openWindow(), server.url("/plain.bin"));
        waitFor("completion", () -> d.currentStatus == DownloadState.DOWNLOAD_COMPLETED);
        assertArrayEquals(body, read(new File(d.getFilePath())));
        assertEquals(body.length, d.contentLength);
    }

    @Test
    public void serverWithoutSize_oneConnectionFetchesAll_chainedOrNot() throws Exception {
        byte[] body = TestServer.pattern(90_000);
        // A copy-on-write list, since server threads append while the test thread reads the list
        // at the end.
        List<String> ranges = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free loopback port.
        HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // No Content-Length (HEAD without one, GET chunked) and no ranges.
        plain.createContext("/", ex -> {
            // A request without a Range header is recorded as the string "null".
            ranges.add("" + ex.getRequestHeaders().getFirst("Range"));
            // Length -1 sends a HEAD answer with no body and no size; 0 makes the server use
            // chunked encoding for GET, so neither answer tells the size.
            ex.sendResponseHeaders(200, ex.getRequestMethod().equals("HEAD") ? -1 : 0);
            try (OutputStream out = ex.getResponseBody()) {
                if (!ex.getRequestMethod().equals("HEAD")) out.write(body);
            } catch (IOException closedByClient) {
                // a connection that gives up
            }
        });
        plain.start();
        pref("numChunkPref", "4");
        UDMProTabSliderActivity window = openWindow();
        // The same rule must hold in both connection modes.
        for (boolean chained : new boolean[]{false, true}) {
            pref("connModeDefPref", chained);
            Download d = addFromQueueMenu(window, "http://127.0.0.1:" + plain.getAddress().getPort() + "/" + chained + ".bin");
            // Either end state is accepted, but the file must hold the whole body in both modes.
            waitFor("the end", () -> settled(d) == DownloadState.DOWNLOAD_COMPLETED || settled(d) == DownloadState.DOWNLOAD_FAILED);
            assertArrayEquals(body, read(new File(d.getFilePath())));
        }
        plain.stop(0);
        // No connection may ask for a middle offset: only the first byte or no range at all.
        assertTrue(ranges.toString(), ranges.stream().allMatch(r -> r.equals("null") || r.equals("bytes=0-")));
    }

    @Test
    public void resumeOnAServerWithoutRanges_failsWithAdvice_thenRestartsInNormalMode() throws Exception {
        byte[] body = TestServer.pattern(500_000);
        try (SlowServer slow = new SlowServer(body)) {
            // Without ranges, a paused download cannot pick up where it stopped.
            slow.rangesSupported = false;
            pref("numChunkPref", "2");
            UDMProTabSliderActivity window = openWindow();
            Download d = addFromQueueMenu(window, slow.url("/plain.bin"));
            waitFor("some bytes", () -> d.bytesDone > 50_000);
            rowMenu(0, window.getString(R.string.pause));
            waitFor("the pause", () -> d.currentStatus == DownloadState.DOWNLOAD_PAUSED);
            // Resuming against this server must fail, not start over silently.
            rowMenu(0, window.getString(R.string.continueResumeRecover));
            waitFor("the failure", () -> settled(d) == DownloadState.DOWNLOAD_FAILED);
            // The error text advises the restart action that the next step picks.
            assertTrue(d.errorText, d.errorText.contains("Restart (Normal Mode)"));
            slow.delayMs = 1;
            // The menu label is built from the same two strings the advice names.
            rowMenu(0, window.getString(R.string.restart) + " (" + window.getString(R.string.normalMode) + ")");
            waitFor("completion", () -> d.currentStatus == DownloadState.DOWNLOAD_COMPLETED);
            assertArrayEquals(body, read(new File(d.getFilePath())));
        }
    }

    @Test
    public void notFound_failsWithTheErrorRowAndNotification() throws Exception {
        UDMProTabSliderActivity window = openWindow();
        Download d = addFromQueueMenu(window, server.url("/gone.bin"));
        waitFor("the failure", () -> settled(d) == DownloadState.DOWNLOAD_FAILED);
        assertTrue(d.errorText, d.errorText.contains("404"));
        // A failure counts toward the automatic retries.
        assertTrue(d.autoRetryTrials > 0);
        waitFor("the queue row", () -> rowText(0, R.id.speed_str).equals(window.getString(R.string.failed)));
        waitFor("the notification", () -> notification(R.drawable.td_download_failed_32x32) != null);
        ArrayList<Download> stored = DownloadService.dbHelper.getUnfinishedDownloads(app, null);
        assertEquals(DownloadState.DOWNLOAD_FAILED, stored.get(0).currentStatus);
        // The retry count is stored with the failed row, so it survives a restart.
        assertEquals(d.autoRetryTrials, stored.get(0).autoRetryTrials);
    }

    @Test
    public void pausedDownload_resumesFromItsSavedChunksAfterTheAppRestarts() throws Exception {
        byte[] body = TestServer.pattern(900_000);
        try (SlowServer slow = new SlowServer(body)) {
            pref("numChunkPref", "3");
            UDMProTabSliderActivity window = openWindow();
            Download d = addFromQueueMenu(window, slow.url("/big.bin"));
            waitFor("some bytes", () -> d.bytesDone > 100_000);
            rowMenu(0, window.getString(R.string.pause));
            waitFor("the pause", () -> d.currentStatus == DownloadState.DOWNLOAD_PAUSED);
            // Recorded after the pause so the reloaded download can be compared with it.
            long done = d.bytesDone;
            // The history page's "clear" empties the history, not the unfinished downloads.
            DownloadService.dbHelper.clearDownloads();

            // A new process: the queue comes back from the database.
            AppSettingsInitializer.initialized = false;
            DownloadService.downloadQueue = null;
            DownloadService.dbHelper = null;
            // Opening a window with the statics cleared rebuilds the queue from the database.
            UDMProTabSliderActivity again = openWindow();
            Download back = DownloadService.downloadQueue.get(0);
            assertEquals(DownloadState.DOWNLOAD_PAUSED, back.currentStatus);
            // The reloaded download keeps exactly the byte count it had when paused.
            assertEquals(done, back.bytesDone);
            ArrayList<ChunkRange> saved = back.chunkRanges;
            // Clearing the log leaves only requests made after the resume for assertResumedFrom to
            // check against the saved ranges.
            slow.requests.clear();
            slow.delayMs = 2;
            rowMenu(0, again.getString(R.string.continueResumeRecover));
            waitFor("completion", () -> back.currentStatus == DownloadState.DOWNLOAD_COMPLETED);
            assertArrayEquals(body, read(new File(back.getFilePath())));
            assertResumedFrom(saved, slow);
        }
    }

    @Test
    public void exitChoice_labelsNameTheActions_backgroundByDefault_askWhenSetToAsk() throws Exception {
        UDMProTabSliderActivity window = openWindow();
        // The setting's labels name what confirmExit does with each value.
        String[] values = window.getResources().getStringArray(R.array.exitValues);
        String[] labels = window.getResources().getStringArray(R.array.exitEntries);
        StringBuilder choices = new StringBuilder();
        for (int i = 0; i < values.length; i++) choices.append(values[i]).append(' ').append(labels[i]).append("; ");
        // Value 1 asks, 2 pauses downloads and exits, 3 exits and keeps downloading.
        assertEquals("1 Ask; 2 Pause downloads and exit; 3 Exit and keep downloading; ", "" + choices);
        // With the default setting and nothing running, Quit moves the window to the background
        // without a dialog.
        shadowOf(window).clickMenuItem(Action.QUIT.ordinal());
        waitFor("the window in the background", () -> shadowOf(window).isTaskMovedToBack());

        byte[] body = TestServer.pattern(600_000);
        try (SlowServer slow = new SlowServer(body)) {
            // "1" is the Ask value from the mapping above.
            pref("exitPref", "1");
            Download d = addFromQueueMenu(window, slow.url("/big.bin"));
            waitFor("some bytes", () -> d.bytesDone > 20_000);
            // Opens the exit dialog directly, as a quit would with this setting.
            window.showExitDialog(window, false);
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(window.getString(R.string.exit), "" + shadowOf(ask).getTitle());
            // The negative answer leaves the download running, which is why it still completes.
            ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle();
            slow.delayMs = 1;
            waitFor("completion", () -> d.currentStatus == DownloadState.DOWNLOAD_COMPLETED);
        }
    }

    @Test
    public void resume_afterAConnectionReadPastItsShortenedRange_fetchesEveryMissingByte() throws Exception {
        byte[] body = TestServer.pattern(600_000);
        try (SlowServer slow = new SlowServer(body)) {
            slow.burst = 400_000;
            slow.rangeWaitMs = 400;
            pref("numChunkPref", "2");
            UDMProTabSliderActivity window = openWindow();
            Download d = addFromQueueMenu(window, slow.url("/over.bin"));
            // Waits until the second connection exists and has read over 30,000 bytes, so the
            // pause interrupts two live ranges.
            waitFor("the second connection", () -> d.downloaders != null && d.downloaders.length > 1 && d.downloaders[1] != null && d.downloaders[1].getChunkDownloaded() > 30_000);
            rowMenu(0, window.getString(R.string.pause));
            waitFor("the pause", () -> d.currentStatus == DownloadState.DOWNLOAD_PAUSED);
            // The pause came before the end, so the resume has missing bytes to fetch.
            assertTrue(d.bytesDone < body.length);
            slow.delayMs = 1;
            rowMenu(0, window.getString(R.string.continueResumeRecover));
            waitFor("completion", () -> d.currentStatus == DownloadState.DOWNLOAD_COMPLETED);
            // The whole file is compared, not just its length, so a gap or an overlap anywhere
            // fails.
            assertArrayEquals(body, read(new File(d.getFilePath())));
        }
    }

    @Test
    public void partFiles_resumeWithRangesSavedAsOne_mergeEveryByte() throws Exception {
        byte[] body = TestServer.pattern(600_000);
        try (SlowServer slow = new SlowServer(body)) {
            slow.burst = 250_000;
            slow.rangeWaitMs = 300;
            pref("numChunkPref", "2");
            // With splitting on, the connections write separate part files that are merged at the
            // end.
            pref("enableChunkSplitingPref", true);
            UDMProTabSliderActivity window = openWindow();
            Download d = addFromQueueMenu(window, slow.url("/parts.bin"));
            // Pauses only once the first range has finished and the second is well under way.
            waitFor("the first range done", () -> d.downloaders != null && d.downloaders.length > 1 && d.downloaders[1] != null && d.downloaders[0].isFinished() && d.downloaders[1].getChunkDownloaded() > 30_000);
            rowMenu(0, window.getString(R.string.pause));
            waitFor("the pause", () -> d.currentStatus == DownloadState.DOWNLOAD_PAUSED);
            // The unfinished ranges are saved as a single chunk row.
            assertEquals(1, DownloadService.dbHelper.getChunks(d.seqId).size());
            slow.delayMs = 1;
            rowMenu(0, window.getString(R.string.continueResumeRecover));
            waitFor("completion", () -> d.currentStatus == DownloadState.DOWNLOAD_COMPLETED);
            File f = new File(d.getFilePath());
            assertArrayEquals(body, read(f));
            // After the merge no .part file is left beside the finished file; the message lists
            // the directory.
            assertEquals(Arrays.toString(f.getParentFile().list()), 0, f.getParentFile().list((dir, name) -> name.endsWith(".part")).length);
            // a timer's late tick does not merge the finished download again
            d.tick();
            // The late tick changes neither the status nor the file's bytes.
            assertEquals(DownloadState.DOWNLOAD_COMPLETED, d.currentStatus);
            assertArrayEquals(body, read(f));
            // nor is a merged part file, or the finished file, left open
            for (File fd : new File("/proc/self/fd").listFiles()) {
                try {
                    String target = "" + Files.readSymbolicLink(fd.toPath());
                    assertFalse(target, target.contains(f.getName()));
                } catch (NoSuchFileException closedMeanwhile) {
                }
            }
        }
    }

    @Test
    public void turboMode_splitsTheLargestRangeLeftWhenAConnectionFinishes() throws Exception {
        byte[] body = TestServer.pattern(3_000_000);
        try (SlowServer slow = new SlowServer(body)) {
            slow.delayMs = 3;
            slow.rangeWaitMs = 600;
            // Two connections to start with, so any further request comes from a split.
            pref("numChunkPref", "2");
            pref("enableTurboModePref", true);
            Download d = addFromQueueMenu(openWindow(), slow.url("/turbo.bin"));
            waitFor("completion", () -> d.currentStatus == DownloadState.DOWNLOAD_COMPLETED);
            assertArrayEquals(body, read(new File(d.getFilePath())));
            // The first connection finished early: half of what the second had left went to a third.
            assertEquals(slow.requests.toString(), 3, d.downloaders.length);
            // Four requests in all, the last of them made by the third connection.
            assertEquals(4, slow.requests.size());
            // Stripping every non-digit leaves the range start, since the path "/turbo.bin" holds
            // no digits.
            long third = Long.parseLong(slow.requests.get(3).replaceAll("\\D", ""));
            // The start lies above 1,500,000, half of 3,000,000, where the second range began, and
            // below the end, so the split came out of the second connection's remainder.
            assertTrue(slow.requests.toString(), third > 1_500_000 && third < body.length);
        }
    }
}
