package com.soltevo.android.td;

import android.content.Intent;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        byte[] body = TestServer.pattern(300_000);
        server.file("/files/data.bin", body, "application/octet-stream");
        pref("numChunkPref", "4");
        UDMProTabSliderActivity window = openWindow();

        shadowOf(window).clickMenuItem(Action.ADD.ordinal());
        Intent add = shadowOf(window).getNextStartedActivity();
        assertEquals(UDMProDownloadTurboActivity.class.getName(), add.getComponent().getClassName());
        NewDownloadActivity screen = Robolectric.buildActivity(UDMProDownloadTurboActivity.class, add).setup().get();
        idle();
        screen.urlEdit.setText(server.url("/files/data.bin"));
        screen.okButton.performClick();
        waitFor("the download in the service's queue", () -> DownloadService.downloadQueue != null && !DownloadService.downloadQueue.isEmpty());
        Download d = DownloadService.downloadQueue.get(0);
        waitFor("completion", () -> d.currentStatus == DownloadState.DOWNLOAD_COMPLETED);
        File f = new File(SettingsActivity.getLastDir(app), "data.bin");
        assertArrayEquals(body, read(f));
        assertTrue(server.requests.toString(), server.requests.containsAll(Arrays.asList("HEAD /files/data.bin null",
                "GET /files/data.bin bytes=0-", "GET /files/data.bin bytes=75000-", "GET /files/data.bin bytes=225000-")));
        waitFor("the queue row", () -> rowText(0, R.id.speed_str).equals(window.getString(R.string.Complete)));
        assertEquals("data.bin", rowText(0, R.id.FILE_NAME));
        waitFor("the notification", () -> notification(R.drawable.td_download_complete_32x32) != null);
        assertTrue(notification(R.drawable.td_download_complete_32x32).tickerText.toString().contains("data.bin"));
        ArrayList<Download> history = DownloadService.dbHelper.getCompletedDownloads(window, null, null, 0, null);
        assertEquals(1, history.size());
        assertEquals("data.bin", history.get(0).fileName);
        assertEquals(body.length, history.get(0).contentLength);
    }
}
