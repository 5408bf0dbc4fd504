/*
 * Runs one HTTP range request on its own thread. It opens a connection, bound to one of the
 * selected networks when there are several, sends the range and checks the answer. It then copies
 * the body to its file offset until it passes the end, the stream ends or it is aborted. Download
 * shares the volatile fields with it: Download can move bytesEnd down while the copy runs, and it
 * reads the flags and offsets to draw and save progress. On exit the thread closes everything and
 * then reports completion or failure at most once.
 */
package com.soltevo.android.td.lib;

import android.content.Context;

import com.soltevo.android.td.base.SettingsActivity;
import com.soltevo.android.ui.OkyFile;
import com.soltevo.android.ui.UiUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;

/**
 * One connection of a Download: fetches bytes currentPosition..bytesEnd (inclusive) and writes
 * them at their offset into the download's file, or into its own chunk file when chunk splitting
 * is on. bytesEnd may shrink while running (setBytesEnd); the last range ends at contentLength.
 * Download watches the public flags from its monitor loop.
 */
public class Downloader extends Thread {
    public static String logTag = "Downloader";
    /**
     * Status flags that this thread writes and Download's monitor loop reads, which is why they
     * are volatile; abort also sets aborted from outside.
     */
    public volatile boolean aborted, active, closed, completed, connected, connecting, done, errored, setupCompleted, setupStarted, terminated;
    /**
     * Passed with threadIndex to Download.onDownloaderStarted; it stays -1 unless set from
     * outside.
     */
    public int parentIndex = -1;
    /**
     * Names this downloader in logs and callbacks, and picks its network as threadIndex modulo the
     * number of selected networks.
     */
    public int threadIndex;
    /**
     * Kept as a field so that close can pass it to HttpUtils.disconnectQuietly.
     */
    public InputStream inputStream;
    /**
     * Null unless chunk splitting is on for a non-upload download; when set, every write goes here
     * at offset currentPosition - bytesStart.
     */
    public String chunkFilePath;
    /**
     * Range start, start of the next request, current end, and bytes of this range on disk.
     * order is the range start at creation and sorts the downloaders by file position.
     */
    public volatile long bytesStart, currentPosition, bytesEnd;
    /**
     * chunkFileLength is kept at bytesEnd - bytesStart by setBytesEnd and close. The two times are
     * wall-clock milliseconds.
     */
    public long chunkFileLength, completedTime, connectionStartTime, order;
    /**
     * Values read by DownloadHelper: resumeOffset is where the request starts, endOffset the end
     * asked for, and startOffset/currentOffset the drawn segment (start, length).
     */
    public long resumeOffset, endOffset, startOffset, currentOffset;

    private final String url;
    private final String filePath;
    private final Context context;
    private final Download download;
    private final int bufferSize;
    /**
     * Bytes of this range on disk, counting those from earlier runs; getProgress and
     * getChunkDownloaded are computed from it.
     */
    private volatile long downloaded;
    /**
     * Raw list of which only the first element is used, turned into text by string concatenation.
     */
    private ArrayList mirrors;
    private String statusInfo;
    private String resultInfo;

    /**
     * Arguments as Download passes them: position = bytesStart + downloaded, the inclusive end,
     * the bytes already on disk, the read buffer size, the slot index and the range start.
     */
    public Downloader(String url, String filePath, Context context, long position, long bytesEnd, long downloaded, int bufferSize, int index, long bytesStart, Download download) {
        this.url = url;
        this.filePath = filePath;
        this.context = context;
        this.download = download;
        this.bufferSize = bufferSize;
        this.threadIndex = index;
        this.order = bytesStart;
        this.bytesStart = bytesStart;
        this.bytesEnd = bytesEnd;
        this.currentPosition = position;
        this.downloaded = downloaded;
        // Starting values for drawing; run replaces resumeOffset and endOffset when it connects.
        resumeOffset = position;
        endOffset = bytesEnd;
        startOffset = bytesStart;
        currentOffset = downloaded;
        // With chunk splitting each range goes to its own file, named by its start so that a
        // resumed range finds its bytes again. Download.mergeChunks appends them in order.
        if (SettingsActivity.isChunkSplittingEnabled(context) && !download.isUpload) {
            // Example: a file named a.bin with a range starting at 1048576 writes to
            // a.bin.1048576.part.
            chunkFilePath = filePath + "." + bytesStart + ".part";
            // End minus start, one less than the byte count of the inclusive range: the range
            // 0..999 gives 999.
            chunkFileLength = bytesEnd - bytesStart;
        }
    }

    @Override
    public void run() {
        active = true;
        connectionStartTime = System.currentTimeMillis();
        HttpURLConnection connection = null;
        OkyFile file = null;
        Exception error = null;
        try {
            if (!aborted) {
                connecting = true;
                // Refreshed at connect time, because setBytesEnd may have moved bytesEnd since
                // construction.
                resumeOffset = currentPosition;
                endOffset = bytesEnd;
                // The first mirror, if there is one, replaces the URL for this connection only.
                String link = (mirrors != null && mirrors.size() > 0) ? "" + mirrors.get(0) : url;
                // With several networks selected, the connections are spread over them.
                DownloadHelper.LocalAddress binding = null;
                if (download.selectedItems.size() > 0) {
                    // Example: with two networks, threads 0, 2 and 4 use the first one and threads
                    // 1 and 3 use the second.
                    binding = download.selectedItems.get(threadIndex % download.selectedItems.size());
                }
                connection = DownloadHelper.openConnection(context, link, download.useTurbo, download.wifiOnly, download.sslTrustAll, false, download.isUpload, download.mobileAllowed, binding);
                // The Range header has to be set before connect, because HttpURLConnection rejects
                // request properties once it is connected.
                DownloadHelper.prepareConnection(connection, download, this);
                DownloadHelper.setRangeHeader(connection, this);
                connection.connect();
                // Throws on an error code, or on a code other than 206 for a range not at 0.
                DownloadHelper.checkResponse(connection, download, threadIndex);
                resultInfo = connection.getResponseCode() + " " + connection.getResponseMessage();
                inputStream = connection.getInputStream();
                // A size that was not known up front is taken from the response, or left
                // unknown (Long.MAX_VALUE) so that the transfer runs to the end of the stream.
                if (download.contentLength <= 0) {
                    long length = DownloadHelper.getContentLengthHeader(connection);
                    // Example: at position 0 with a Content-Length of 5000, bytesEnd becomes 5000
                    // and the end of the stream stops the loop without a short-read error.
                    setBytesEnd(length > 0 ? currentPosition + length : Long.MAX_VALUE);
                    download.setContentLength(bytesEnd);
                }
                connected = true;
                connecting = false;
                DownloadHelper.onDownloaderUpdate(this);
                if (!aborted) {
                    // Takes this range away from the downloader it was split from.
                    download.updateSiblingRanges(threadIndex);
                    download.onDownloaderStarted(threadIndex, parentIndex);
                    setupStarted = true;
                    // Only a resumed range (downloaded > 0) can hold the bytes of ranges that were
                    // saved as one with it.
                    if (chunkFilePath != null && downloaded > 0) {
                        joinParts();
                    }
                    file = new OkyFile(chunkFilePath != null ? chunkFilePath : filePath, "rw", context, true);
                    // A part file is addressed from the range start and the shared file from byte
                    // 0, so resuming range 1000.. at 1300 seeks to 300 in the part or to 1300 in
                    // the shared file.
                    file.seek(chunkFilePath != null ? currentPosition - bytesStart : currentPosition);
                    setupCompleted = true;
                    byte[] buffer = new byte[bufferSize];
                    // bytesEnd is read again on every pass, so a split made by Download shortens
                    // this transfer while it runs.
                    while (!aborted && currentPosition <= bytesEnd) {
                        // Asks for at most bytesEnd - currentPosition + 1 bytes: at position 990
                        // with end 999 and a 4096-byte buffer, len is min(4095, 9) + 1 = 10.
                        int len = (int) Math.min(buffer.length - 1, bytesEnd - currentPosition) + 1;
                        int read = inputStream.read(buffer, 0, len);
                        if (read == -1) {
                            break;
                        }
                        // Bytes already read are written even if bytesEnd has since moved below
                        // them; getChunkDownloaded leaves those bytes out.
                        file.write(buffer, 0, read);
                        currentPosition += read;
                        downloaded += read;
                        currentOffset = downloaded;
                    }
                    // The last range ends at contentLength, so only a stream ending before that
                    // is short.
                    if (!aborted && bytesEnd != Long.MAX_VALUE && currentPosition < bytesEnd) {
                        throw new IOException("Connection closed at " + currentPosition + " before " + bytesEnd);
                    }
                }
            }
        } catch (Exception e) {
            error = e;
        }
        // Closed before any report, so the file is closed by the time Download reacts to
        // completion or failure.
        close(connection, file);
        completedTime = System.currentTimeMillis();
        if (error instanceof DownloadStateException) {
            // The server ignores ranges: no further connection is chained, and in chained mode
            // the first connection already covers this range, so this one just gives it up.
            download.chainingDisabled = true;
            if (download.chainedMode) {
                aborted = true;
            }
        }
        // A stalled download is already marked errored by Download, and exceptions caused by an
        // abort are not errors.
        boolean failedHere = error != null && !errored && !aborted;
        terminated = true;
        try {
            if (failedHere) {
                errored = true;
                resultInfo = "" + error.getMessage();
                UiUtils.logError(logTag + "(" + threadIndex + ")", "Failed: " + error);
                DownloadHelper.onDownloaderUpdate(this);
                DownloadHelper.getInstance().onDownloadEvent(context, this, "failed");
                // Finished before the download looks at it, so that it fails the download (and
                // saves its ranges) in this one call rather than again at its next tick.
                done = true;
                active = false;
                download.onDownloaderFailed(threadIndex, logTag + "(" + threadIndex + "): " + error.getMessage());
            } else if (error == null && !aborted) {
                completed = true;
                UiUtils.logDebug(logTag + "(" + threadIndex + ")", "Completed: " + bytesStart + "<" + currentPosition + "<" + bytesEnd);
                DownloadHelper.onDownloaderUpdate(this);
                DownloadHelper.getInstance().onDownloadEvent(context, this, "completed");
                download.onDownloaderCompleted(threadIndex);
            }
        } finally {
            // In finally, so done and active are cleared even if one of the reports throws.
            done = true;
            active = false;
        }
    }

    /**
     * A resumed range can cover ranges that were saved as one (Download.getChunkRanges joins
     * finished ranges to the next): their bytes are in part files named by their own starts. They
     * are moved into this range's part at their offsets, so that the merge finds every byte here.
     */
    private void joinParts() throws IOException {
        File own = new File(chunkFilePath);
        String prefix = new File(filePath).getName() + ".";
        // File.list returns null on an I/O error, and that case is treated as no files.
        String[] names = own.getParentFile().list();
        ArrayList<Long> starts = new ArrayList<>();
        for (String name : names == null ? new String[0] : names) {
            if (name.startsWith(prefix) && name.endsWith(".part")) {
                try {
                    // Strips the prefix and the 5-character ".part" suffix: "a.bin.2000.part"
                    // gives 2000.
                    long start = Long.parseLong(name.substring(prefix.length(), name.length() - 5));
                    // Only starts strictly inside the on-disk part of this range are taken, which
                    // excludes the range's own file: range 1000 with 3000 bytes on disk takes
                    // starts 1001 to 3999.
                    if (start > bytesStart && start < bytesStart + downloaded) starts.add(start);
                } catch (NumberFormatException otherName) {
                    // not a part of this download
                }
            }
        }
        // Sorted so that the parts are written in file order.
        Collections.sort(starts);
        byte[] buffer = new byte[bufferSize];
        // Each part is written at its start minus bytesStart; for range 1000, part 2000 goes to
        // offset 1000, and each part file is deleted only after it is copied.
        try (RandomAccessFile target = new RandomAccessFile(own, "rw")) {
            for (long start : starts) {
                File part = new File(filePath + "." + start + ".part");
                target.seek(start - bytesStart);
                try (FileInputStream in = new FileInputStream(part)) {
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        target.write(buffer, 0, n);
                    }
                }
                part.delete();
            }
        }
    }

    private void close(HttpURLConnection connection, OkyFile file) {
        try {
            if (file != null) {
                file.close();
            }
        } catch (Exception e) {
            UiUtils.logError(logTag + "(" + threadIndex + ")", "Could not close file: " + e);
        }
        if (connection != null) {
            HttpUtils.disconnectQuietly(connection, inputStream, null);
        }
        // Recomputed because bytesEnd may have moved while the transfer ran.
        if (chunkFilePath != null) {
            chunkFileLength = bytesEnd - bytesStart;
        }
        closed = true;
    }

    public boolean hasErrors() {
        return errored;
    }

    public boolean isFinished() {
        return done;
    }

    public int getProgress() {
        // Returns 0 for a range that has no length yet, which also avoids dividing by zero.
        if (bytesEnd <= bytesStart) {
            return 0;
        }
        // Example: 500 bytes of range 0..999 gives 500 / 999 * 100, truncated to 50.
        return (int) ((double) downloaded / (bytesEnd - bytesStart) * 100.0);
    }

    /**
     * Response line after connecting, or the error message after a failure; null before.
     */
    public String getResultInfo() {
        return resultInfo;
    }

    /**
     * Set once the downloader is aborted; null otherwise.
     */
    public String getStatusInfo() {
        return statusInfo;
    }

    /**
     * Bytes of this range on disk, including those from an earlier run. Bytes read past an end
     * that a later connection moved down belong to that connection's range and are not counted.
     */
    public long getChunkDownloaded() {
        // Example: range 0..999 whose end was moved down to 999 after 1200 bytes were read counts
        // 1000 bytes, not 1200.
        return bytesEnd == Long.MAX_VALUE ? downloaded : Math.min(downloaded, bytesEnd + 1 - bytesStart);
    }

    /**
     * Stops the transfer at the next buffer. A downloader whose thread is not running (never
     * started, or resumed with a full range) is finished at once, so pause and cancel can end.
     */
    public void abort(boolean force) {
        aborted = true;
        statusInfo = "Aborted";
        // Without force, or while the thread is running, only the flag is set, and run marks the
        // downloader done when it ends.
        if (force && !active) {
            closed = true;
            done = true;
        }
    }

    /**
     * Keeps endOffset and the chunk length in step with the new end; a running loop picks up
     * bytesEnd on its next pass.
     */
    public void setBytesEnd(long end) {
        bytesEnd = end;
        endOffset = end;
        if (chunkFilePath != null) {
            chunkFileLength = end - bytesStart;
        }
    }

    /**
     * Mirror URLs for this connection; the first one replaces the download URL.
     */
    public void setMirrors(ArrayList mirrors) {
        this.mirrors = mirrors;
    }
}
