package com.soltevo.android.td;

import com.soltevo.android.TestServer;
import com.soltevo.android.td.base.RequestCodes.DownloadState;
import com.soltevo.android.td.lib.ChunkRange;
import com.soltevo.android.td.lib.Download;
import com.soltevo.android.td.lib.service.DownloadService;
import com.soltevo.android.udmpro.R;
import com.soltevo.android.udmpro.UDMProTabSliderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class QueueActionsTest extends DownloadTestBase {

    @Test
    public void job4_rowMenu_pauseResumeRestartCancel() throws Exception {
        byte[] body = TestServer.pattern(1_500_000);
        try (SlowServer slow = new SlowServer(body)) {
            pref("numChunkPref", "3");
            UDMProTabSliderActivity window = openWindow();
            Download d = addFromQueueMenu(window, slow.url("/big.bin"));
            waitFor("some bytes", () -> d.currentStatus == DownloadState.DOWNLOAD_RUNNING && d.bytesDone > 100_000);

            rowMenu(0, window.getString(R.string.pause));

            waitFor("the pause", () -> d.currentStatus == DownloadState.DOWNLOAD_PAUSED);
            waitFor("the queue row", () -> rowText(0, R.id.speed_str).equals(window.getString(R.string.paused)));
            ArrayList<ChunkRange> saved = DownloadService.dbHelper.getChunks(d.seqId);
            assertTrue(saved.size() > 1);
            File f = new File(d.getFilePath());
            assertTrue(f.exists());
            slow.requests.clear();

            rowMenu(0, window.getString(R.string.continueResumeRecover));
            waitFor("completion", () -> d.currentStatus == DownloadState.DOWNLOAD_COMPLETED);
            assertArrayEquals(body, read(f));
            for (ChunkRange c : saved) {
                assertTrue(c.position + " in " + slow.requests, c.position >= c.end || slow.requests.contains("GET bytes=" + c.position + "-"));
            }
            assertFalse(slow.requests.toString(), slow.requests.contains("GET bytes=0-"));

            rowMenu(0, window.getString(R.string.restart) + " (" + window.getString(R.string.turboMode) + ")");
            waitFor("the restart", () -> d.currentStatus == DownloadState.DOWNLOAD_RUNNING && d.bytesDone > 100_000);
            rowMenu(0, window.getString(R.string.cancel));
            waitFor("the cancel", () -> d.currentStatus == DownloadState.DOWNLOAD_CANCELED);
            assertFalse(f.exists());
            waitFor("the queue row", () -> rowText(0, R.id.speed_str).equals(window.getString(R.string.canceled)));
        }
    }
}
