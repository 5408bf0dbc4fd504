/*
 * Runs one file transfer, a download or an upload, split across several Downloader threads that
 * each move one byte range of the same file. start checks the network adapters, storage and target
 * directory, sets RUNNING and hands off to connectAndRun on a background thread. connectAndRun may
 * preallocate the file, looks up the size and launches the downloaders, either all at once or, in
 * chained mode, one after another through onDownloaderStarted. A timer calls tick at a fixed
 * interval to total progress, compute speed and time left, drive the pause, cancel, fail and
 * complete transitions in checkStatus, and refresh the notification. Every status change goes
 * through updateStatus, which persists it, notifies, and calls checkNext to hand the download back
 * to DownloadService.
 */
package com.soltevo.android.td.lib;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.widget.RemoteViews;

import com.soltevo.android.config.AppConfig;
import com.soltevo.android.udmpro.R;
import com.soltevo.android.td.base.DownloadConfig;
import com.soltevo.android.td.base.RequestCodes;
import com.soltevo.android.td.base.SettingsActivity;
import com.soltevo.android.td.lib.service.DownloadService;
import com.soltevo.android.ui.ByteUtils;
import com.soltevo.android.ui.MimeTypeTable;
import com.soltevo.android.ui.FileUtils;
import com.soltevo.android.ui.ImageLoader;
import com.soltevo.android.ui.Notifier;
import com.soltevo.android.ui.OkyFile;
import com.soltevo.android.ui.UiUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Holds mutable state shared by the caller's thread, the connect thread, the timer thread, each
 * Downloader thread and the main-looper handler. checkStatus runs under chunkLock, and the
 * downloader callbacks and stop are synchronized on the instance.
 */
public class Download {

    // region Fields

    public static Context appContext;
    /**
     * Tag for every log line here, and the prefix appendError and setError add to each message in
     * debug mode.
     */
    public static String logTag = "Download";
    /**
     * Saved byte ranges, one per downloader slot. loadState reads them from the database and
     * saveChunks rebuilds them from the live downloaders. When the list is non-empty, start sizes
     * the downloaders array from it, and startDownloader resumes each slot from its range while
     * resumeFlag is set.
     */
    public ArrayList<ChunkRange> chunkRanges;
    /**
     * Set to the size line shown while a large file is being prepared, in place of the usual "done
     * / total" text.
     */
    public String sizeLabel;
    public String fileLabel2;
    public String sizeText;
    public boolean isLargeFile;
    public String extraText;
    public boolean hasActiveChunks;
    public boolean hasProgressingChunks;
    /**
     * Ranges of connected downloaders only, refreshed on each tick for the per-segment view when
     * that view is enabled in both config and settings.
     */
    public ArrayList<ChunkRange> remoteViewChunks;
    /**
     * True only while preallocateFile is growing the file. stopAllocating clears it, and the
     * growth loop checks it before each step so that a pause can end the allocation early.
     */
    public boolean isAllocating;
    /**
     * Length the file has reached during preallocation. updateProgress turns it into a percentage
     * while isAllocating is set.
     */
    long allocatedBytes;
    public String referrerUrl;
    public boolean needsAuth;
    public String titleHolder;
    public boolean notifyEnabled;
    /**
     * Counts passes through the placeholder branch of updateStats. Taken modulo 4, it gives zero
     * to three trailing dots for a simple text animation.
     */
    private int animationStep;
    /**
     * Layout for the custom notification. sendNotification builds it the first time and again on
     * RESUMED, tick updates it while running, and reset drops it.
     */
    private RemoteViews notificationViews;
    /**
     * Notification returned by the previous Notifier.show call, passed back on the next call.
     */
    private Notification notification;
    /**
     * Re-read from settings at every connectAndRun. When set, downloaders start one at a time, and
     * each start triggers the next.
     */
    public boolean chainedMode;
    public String accountName;
    public String altUrl;
    public boolean removedFlag;
    public int notificationIcon;
    public String folderName;
    public String remoteFileName;
    public String folderId;
    public boolean isDeleted;
    public boolean vibrateFlag;
    public String thumbnailLink;
    /**
     * Copy of currentStatus taken in start just before it switches to RUNNING.
     */
    RequestCodes.DownloadState status;
    public String md5;
    public boolean isQueued;
    public boolean allDownloadersStarted;
    public boolean autoRetry;
    public boolean inTrash;
    /**
     * Recomputed on every checkStatus pass. It is true when some downloader reported errors, and
     * sendNotification also reads it to decide whether a paused download still shows a
     * notification.
     */
    private boolean hasErrors;
    /**
     * Speed over the current measuring window in bytes per second. It is used only when the speed
     * setting selects windowed speed.
     */
    private long speedBytes;
    /**
     * Number of consecutive checkStatus passes, while running, in which bytesDone has not moved
     * past the value recorded at the start of the speed window.
     */
    private int stallCounter;
    /**
     * Set when preallocation was aborted. checkStatus then treats a pause or cancel as finished
     * without waiting for downloaders, and saveChunks leaves the stored chunks untouched.
     */
    private boolean isPreallocated;
    /**
     * True from the start of connectAndRun until the first downloader has been launched. It lets a
     * pause or cancel that arrives before any downloader exists complete at once.
     */
    private boolean startedFlag;
    /**
     * Set once stall detection fires. It tells checkStatus that the downloaders were already
     * ended, so the error path only moves the status to PAUSING instead of calling pause.
     */
    private boolean pauseOnStall;
    public Handler handler;
    public Thread timerThread;
    public String authUser;
    public String statusText;
    public double speed;
    /**
     * Estimated time left in ms, from average speed and the bytes still missing. It is zero when
     * speed is zero or nothing is left.
     */
    public long remainingMillis;
    /**
     * Time spent transferring in ms, including elapsedOffset carried over from earlier runs.
     */
    public long elapsedMillis;
    /**
     * Elapsed ms stored in the database for earlier runs. loadState restores it so the elapsed
     * time keeps counting across a pause and resume.
     */
    public long elapsedOffset;
    public String fileLabel = "";
    public String infText = "";
    /**
     * True while no timer is running. startTimeListener refuses to start a second timer unless it
     * is true, and stopTimeListener sets it to end the loop.
     */
    public boolean timerStopped = true;
    public long startTime = 0L;
    public long endTime = 0L;
    /**
     * The live status. updateStatus changes it together with persisting and notifying; pause and
     * checkStatus also set it directly to PAUSING.
     */
    public RequestCodes.DownloadState currentStatus = RequestCodes.DownloadState.DOWNLOAD_PENDING;
    /**
     * Monitor used by stopTimeListener to wake a private timer thread waiting in
     * startTimeListener.
     */
    public Object timerLock = new Object();
    public boolean flagLeft = false;
    public String timeText = "";
    public String elapsedText = "";
    /**
     * Database row id; -1 means the download has not been inserted yet, and the first updateStatus
     * with persistence on inserts it.
     */
    public int seqId = -1;
    public String fileId = null;
    /**
     * Set by updateStatus on QUEUED and cleared by pause.
     */
    public boolean stalledFlag = false;
    public String errorText = null;
    /**
     * Bytes transferred across all ranges, recomputed on each updateStats from live downloaders
     * plus saved ranges of empty slots.
     */
    public long bytesDone = 0L;
    /**
     * Single-connection mode. It is forced when maxDownloaders is 1 or the size turns out unknown,
     * and reset keeps maxDownloaders at 1 while it is set.
     */
    public boolean normalMode = false;
    private int awaitCount = 0;
    public Context context = null;
    private boolean pendingFlag = false;
    protected String flagHolder = null;
    private boolean holdFlag = false;
    public boolean flagRight = false;
    public boolean errorFree = false;
    public boolean persistEnabled = false;
    public boolean sslTrustAll = false;
    public String stateHolder = null;
    public boolean useTurbo = false;
    public boolean wifiOnly = false;
    public boolean mobileAllowed = false;
    public boolean autoRetryTrialsSet = false;
    private boolean waitFlag = false;
    /**
     * Value of elapsedMillis at which the current speed window began. Together with
     * lastCheckedBytes it gives the windowed speed and the stall baseline.
     */
    private long windowStartMillis = 0L;
    /**
     * Set by start when the download is RESUMED, and for uploads only when upload resume is
     * enabled. startDownloader then reuses saved ranges or the upload offset instead of fresh
     * ones.
     */
    boolean resumeFlag = false;
    public Hashtable<String, String> extraHeaders = new Hashtable<>();
    public boolean defaultFlag = false;
    public boolean finalizedFlag = false;
    public boolean isUpload = false;
    private boolean thumbnailShown = false;
    public boolean removeOnFinish = false;
    public String responseText = "";
    public String responseError = "";
    /**
     * Incremented on every transition to FAILED and written to the TRIALS column. start zeroes it
     * unless autoRetry is set.
     */
    public int autoRetryTrials = 0;
    /**
     * Rebuilt on every updateStats with one text map per downloader, and with detailed flags and
     * times in debug mode.
     */
    public StringBuilder debugLog = new StringBuilder();
    public boolean uploadCommitOption = false;
    /**
     * Byte offset at which an upload resumes. startDownloader uses it as both position and bytes
     * already sent.
     */
    public long uploadOffset = 0L;
    public String uploadUrl = "EMPTY_URL";
    /**
     * Starts equal to the constructor's contentLength.
     */
    public long totalBytes = 0L;
    public boolean chainingDisabled = false;
    /**
     * bytesDone at the start of the current speed window. updateStats reads it for windowed speed,
     * and checkStatus compares it with bytesDone to detect a stall.
     */
    private long lastCheckedBytes = 0L;
    /**
     * selected Items
     */
    public ArrayList<DownloadHelper.LocalAddress> selectedItems = new ArrayList<>();
    /**
     * Guards the whole body of checkStatus, so that the timer and onDownloaderFailed never run
     * status checks at the same time.
     */
    Object chunkLock = new Object();
    public boolean notifyFlag = false;
    public String localDir;
    public String fileName;
    public String originalFileName;
    public int maxDownloaders;
    public String urlPath;
    public String lastUpdated;
    /**
     * One slot per byte range. Slots can be null, and onDownloaderCompleted grows the array by one
     * for each split, so its length may exceed maxDownloaders.
     */
    public Downloader[] downloaders;
    /**
     * Total size in bytes. Long.MAX_VALUE marks an unknown size: it forces one connection, shows
     * "Inf" and is replaced by bytesDone on completion.
     */
    public long contentLength;
    public int progressPercent;
    public String mimeType;
    public String transferDirection;
    public String priority;
    public boolean forcePriorityU;
    public String uploadId;
    public String providerDetail;
    public String postParams;
    public String authPassword;
    public ArrayList<String> mirrors = new ArrayList<String>();
    public boolean restartFlag;
    public boolean overwrite;
    public boolean autoRename;
    public boolean consumed;
    public boolean thumbnailRequested;
    public boolean rangeUnsupported;
    public boolean chunksLocked;

    // endregion

    // region Constructors

    public Download(){ }

    /**
     * Copies the given values and reads the two network settings that start reads again later;
     * downloaders stay null until start builds them. A maxDownloaders of 1 always forces
     * normalMode, whatever value was passed.
     */
    public Download(Context context, String localDir, String filebasename, int maxDownloaders, String urlPath, RequestCodes.DownloadState status, String lastUpdated, int seqid, long contentLength, int progressPercent, boolean normalMode, boolean persistenceEnabled, String fileId, String priority) {
        this.localDir = localDir;
        this.fileName = filebasename;
        originalFileName = filebasename;
        this.context = context;
        this.maxDownloaders = maxDownloaders;
        this.urlPath = urlPath;
        this.currentStatus = status;
        this.lastUpdated = lastUpdated;
        this.seqId = seqid;
        // Priority "U" marks the entry as an upload.
        if (priority != null && priority.equals("U")) {
            this.isUpload = true;
        }
        // No threads exist until start, so tick and checkStatus skip the loops that walk the
        // downloaders.
        downloaders = null;
        this.contentLength = contentLength;
        totalBytes = contentLength;
        this.progressPercent = progressPercent;
        this.normalMode = normalMode;
        if(maxDownloaders == 1) {
            this.normalMode = true;
        }
        this.persistEnabled = persistenceEnabled;
        this.fileId = fileId;
        this.useTurbo = DownloadConfig.httpsSupported;
        // Must run before anything posts a toast or notification, since those go through handler
        // and the static appContext.
        initHandler(context);
        mobileAllowed = SettingsActivity.isCookiesEnabled(context);
        wifiOnly = SettingsActivity.isHttpAuthEnabled(context);
    }

    // endregion

    // region Lifecycle methods

    private void initHandler(Context context){
        // appContext is static, so each new Download replaces it with its own context and the most
        // recent one is used by all instances.
        appContext = context;
        // The handler is bound to the main looper, so toasts and notifications posted through it
        // run on the UI thread.
        handler = new Handler(context.getMainLooper());
    }

    /**
     * Empty here; start calls it after re-reading settings and before resetting the per-run
     * counters.
     */
    private void prepareStart() {
    }

    /**
     * Prepares a run and returns at once, leaving connection and transfer to a background thread.
     * It ends early with the status already set to FAILED when no network adapter is selected,
     * storage is not mounted or the directory cannot be used.
     */
    public void start() {
        // loadSelectedItems has already marked the download FAILED when it returns false, so there
        // is nothing left to clean up here.
        if(!loadSelectedItems()){
            return;
        }
        UiUtils.logDebug(logTag, "start");
        sslTrustAll = SettingsActivity.isSslTrustAllEnabled(context);
        mobileAllowed = SettingsActivity.isCookiesEnabled(context);
        wifiOnly = SettingsActivity.isHttpAuthEnabled(context);
        prepareStart();
        // The trial count carries over only across automatic retries; a manual start begins
        // counting again from zero.
        if (!autoRetry) {
            autoRetryTrials = 0;
        }
        stallCounter = 0;
        pauseOnStall = false;
        errorText = null;
        allDownloadersStarted = false;
        notifyFlag = false;
        thumbnailShown = false;
        statusText = context.getString(R.string.PleaseWait);
        // The slot count follows the saved ranges when any exist, otherwise maxDownloaders. For
        // example, 3 saved ranges with maxDownloaders at 8 give 3 slots.
        if(chunkRanges != null && chunkRanges.size() > 0) {
            downloaders = new Downloader[chunkRanges.size()];
        } else {
            downloaders = new Downloader[maxDownloaders];
        }
        // On resume each slot first gets a Downloader rebuilt from its saved range so that
        // progress shows at once. startDownloader later replaces these objects with ones it
        // starts.
        if (currentStatus == RequestCodes.DownloadState.DOWNLOAD_RESUMED && chunkRanges != null) {
            for (int i = 0; i < maxDownloaders; i++) {
                downloaders[i] = new Downloader(isUpload ? uploadUrl : "" + urlPath, getFilePath(), appContext, chunkRanges.get(i).position, chunkRanges.get(i).end, chunkRanges.get(i).downloaded, SettingsActivity.getBufferSizeBytes(appContext), i, chunkRanges.get(i).start, this);
                // A saved range whose start plus downloaded bytes equals its end is already
                // finished, for example start 0, 500 downloaded and end 500.
                if ((chunkRanges.get(i).start + chunkRanges.get(i).downloaded) == chunkRanges.get(i).end) {
                    downloaders[i].completed = true;
                }
                DownloadHelper.onDownloaderUpdate(downloaders[i]);
            }
        }
        // Without mounted external storage the download fails here and no thread is started.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            setError(context.getResources().getString(R.string.sd_card_not_mounted));
            updateStatus(RequestCodes.DownloadState.DOWNLOAD_FAILED, true);
        } else if ((!isUpload && checkDownloadDirectory()) || (isUpload && isUploadReady())) {
            // resumeFlag decides whether startDownloader reuses saved ranges or the upload offset.
            // Uploads reuse them only when upload resume is enabled in config.
            if(isUpload && currentStatus == RequestCodes.DownloadState.DOWNLOAD_RESUMED && DownloadConfig.enableUploadResume) {
                resumeFlag = true;
            } else if(!isUpload && currentStatus == RequestCodes.DownloadState.DOWNLOAD_RESUMED) {
                resumeFlag = true;
            } else {
                resumeFlag = false;
            }
            status = currentStatus;
            UiUtils.logDebug(logTag, "Update Status to Running");
            // RUNNING must be set before connectAndRun starts, because startDownloader returns
            // without doing anything for any other status.
            updateStatus(RequestCodes.DownloadState.DOWNLOAD_RUNNING, true);
            // Connection and size lookup run on a low-priority background thread, so start
            // returns immediately.
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    connectAndRun();
                }
            });
            // The connect thread gets the lowest priority, so size lookup and preallocation yield
            // to other work.
            th.setPriority(Thread.MIN_PRIORITY);
            th.start();
        }
    }

    private boolean isUploadReady() {
        return true;
    }

    /**
     * Returns true when localDir is non-empty and is either a content path, which is not checked,
     * or a directory that exists or could be created. A null or empty localDir returns false
     * without setting an error.
     */
    private boolean checkDownloadDirectory() {
        boolean status = false;
        if (localDir != null && !localDir.equals("")) {
            File f = new File(localDir);
            // Content-URI paths cannot be checked through java.io.File, so they skip the existence
            // and type checks.
            if (!f.getPath().startsWith("content")) {
                if (!f.exists()) {
                    if(!f.mkdirs()) {
                        setError("Could not create dir");
                        updateStatus(RequestCodes.DownloadState.DOWNLOAD_FAILED, true);
                        return status;
                    }
                    // The NoSuchMethodError catch lets this step be skipped on a runtime that
                    // lacks File.setWritable.
                    try {
                        f.setWritable(true);
                    } catch (NoSuchMethodError ignored) {

                    }
                }

                // A path that exists but is a regular file fails here with FAILED status.
                if (!f.isDirectory()) {
                    appendError("Error: Download directory is not writable!");
                    updateStatus(RequestCodes.DownloadState.DOWNLOAD_FAILED, true);
                    return status;
                }
            }
            status = true;
        }
        return status;
    }

    /**
     * Runs on the thread created by start. It decides chained mode, starts the timer, optionally
     * preallocates, settles contentLength and launches the downloaders. Any failure sets an error
     * and FAILED and returns before any downloader starts.
     */
    public void connectAndRun() {
        UiUtils.logDebug(logTag, "Set conn mode");

        // Chained mode is read again on every run, so a settings change takes effect at the next
        // start or resume.
        if(SettingsActivity.isChainedModeEnabled(context)) {
            chainedMode = true;
        } else {
            chainedMode = false;
        }

        isPreallocated = false;
        startedFlag = true;
        // The timer starts before the slow steps, so tick can show "Connecting" or "Allocating
        // space" placeholders while they run.
        startTimeListener();
        if (!isUpload) {
            try {
                // Preallocation runs only when both the config flag and the user setting allow it.
                // A false result means stopAllocating ended it, usually through pause, and
                // isPreallocated lets checkStatus finish that pause without waiting for any
                // downloader.
                if (DownloadConfig.preallocateFiles && SettingsActivity.isPreallocateFileSize(context) && !createEmptyFile()) {
                    // allocation was aborted
                    isPreallocated = true;
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                setError(fileName + ": " + context.getResources().getString(R.string.couldNotPreallocateFile) + ": " + e + "\nMake sure you have enough space on the disk");
                updateStatus(RequestCodes.DownloadState.DOWNLOAD_FAILED, true);
                return;
            }
            try {
                // Skipped when config disables the check; otherwise a malformed address throws,
                // and the catch below turns that into FAILED.
                if (!DownloadConfig.skipUrlCheck) {
                    // validates the url, throws on a malformed one
                    new URL("" + urlPath);
                }
                // Only multi-connection, non-chained downloads ask the server for the size here.
                UiUtils.logDebug(logTag, "setContentLength start");
                // The size is queried only for multi-connection, non-chained downloads. The
                // single-connection path keeps whatever length it was constructed with.
                if (!normalMode && maxDownloaders != 1 && !chainedMode) {
                    setContentLength(getContentLength());
                }
                // An unknown size falls back to a single connection. The slot array is replaced
                // with one slot unless resuming, where the array built by start is kept.
                if(contentLength == Long.MAX_VALUE) {
                    normalMode = true;
                    maxDownloaders = 1;
                    if (!resumeFlag) downloaders = new Downloader[1];
                }
                UiUtils.logDebug(logTag, "setContentLength end");
            } catch (Exception e) {
                e.printStackTrace();
                setError( fileName + ": " + context.getResources().getString(R.string.couldNotGetFileSize) + ": " + e.getMessage());
                updateStatus(RequestCodes.DownloadState.DOWNLOAD_FAILED, true);
                return;
            }
        } else {
            // An upload's size is the length of the local file. When the file does not exist,
            // contentLength keeps its current value.
            File file = new File(getFilePath());
            if(file.exists()) {
                setContentLength(file.length());
            }
        }
        UiUtils.logDebug(logTag, "Check contentLength");
        // A size of zero or less is fatal only for multi-connection, non-chained downloads, which
        // must split the file into ranges. Single-connection and chained downloads go on without a
        // size.
        if (contentLength <= 0 && !isUpload && maxDownloaders != 1 && !chainedMode) {
            this.setError(context.getResources().getString(R.string.invalidFileSize) + ": " + contentLength);
            updateStatus(RequestCodes.DownloadState.DOWNLOAD_FAILED, true);
            return;
        }
        UiUtils.logDebug(logTag, "Start timing");
        startTime = System.currentTimeMillis();
        if (downloaders != null) {
            // In chained mode only index 0 is started here. The rest are started one by one from
            // onDownloaderStarted.
            for (int i = 0; (i < downloaders.length && (i <= 0 || !chainedMode)); i++) {
                // In chained mode the loop condition stops after index 0; otherwise every slot is
                // started here.
                UiUtils.logDebug(logTag, "Start Downloader: " + i);
                // Parent -1 means the slot's range comes from an even split of contentLength, or
                // from its saved range when resuming.
                startDownloader(i, -1, -1);
                // Once a downloader exists, a pause or cancel must wait for the downloaders to
                // stop instead of completing at once.
                startedFlag = false;
            }
        }
    }

    /**
     * Preallocates the target file to contentLength. With no known size it first asks for file
     * info with a 15000 ms timeout. It returns true when nothing can be allocated, so
     * connectAndRun carries on, and false only when allocation was aborted.
     */
    public synchronized boolean createEmptyFile() throws IOException {
        ContentDispositionInfo fileInfo = null;
        boolean success = true;
        if(contentLength <= 0) {
            UiUtils.logDebug(logTag, "Content Length is zero cannot create empty file");
            try{
                fileInfo = DownloadHelper.fetchFileInfo(
                        context,
                        urlPath,
                        15000,
                        null,
                        referrerUrl
                );
            } catch (Exception e) {
                UiUtils.logError(logTag, "Could not get Download info to create empty file");
            }
            // A failed or empty info lookup leaves contentLength unchanged, and the check below
            // then skips allocation.
            if(fileInfo != null && fileInfo.contentLength > 0) {
                contentLength = fileInfo.contentLength;
            }
        }
        if(contentLength <= 0) {
            UiUtils.logError(logTag, "Content Length is zero cannot create empty file");
            return success;
        }
        // isAllocating stays true for the whole growth loop so that stopAllocating can end it, and
        // allocatedBytes restarts from zero so progress shows allocation only.
        isAllocating = true;
        allocatedBytes = 0;
        success = preallocateFile();
        isAllocating = false;
        return success;
    }

    /**
     * Grows the file in steps of at most 50 MB, checking for an abort before each step. For 120 MB
     * from empty, the steps are 50, 50 and 20 MB, and allocatedBytes reads 50, 100 and 120 MB. A
     * file already longer than contentLength is cut down instead.
     */
    private boolean preallocateFile() throws IOException {
        OkyFile file = null;
        boolean success = true;
        try {
            file = new OkyFile(getFilePath(), "rw", context, true);
            allocatedBytes = file.length();
            if (allocatedBytes < contentLength) {
                // grow the file in steps of at most 50 MB
                while (allocatedBytes < contentLength) {
                    // Checked before each step, so a pause stops allocation within one step. The
                    // method then returns false.
                    if(!isAllocating) {
                        UiUtils.logDebug(logTag, "Creating empty file aborted");
                        file.close();
                        success = false;
                        break;
                    }
                    long size;
                    // The last step takes only the remainder, so allocatedBytes ends exactly at
                    // contentLength.
                    if(allocatedBytes + 52428800L > contentLength) {
                        size = contentLength - allocatedBytes;
                    } else {
                        size = 52428800L;
                    }
                    allocatedBytes += size;
                    UiUtils.logDebug(logTag, "Setting File Length to: " + allocatedBytes);
                    // The native call gets only this step's size, while the Java path sets the
                    // running total as the new length.
                    if (DownloadConfig.useNativeFileAllocation) {
                        int ret = createEmptyFileJNI(getFilePath(), size);
                        UiUtils.logDebug(logTag, "createEmptyFileJNI: ret = " + ret);
                    } else {
                        if (file != null) {
                            file.setLength(allocatedBytes);
                        }
                    }
                }
            } else if(allocatedBytes > contentLength){
                if(file != null) {
                    file.setLength(contentLength);
                }
            }
        } finally {
            if(file != null) {
                file.close();
            }
        }
        return success;
    }

    /**
     * Only clears the flag; preallocateFile notices it at the start of its next step.
     */
    public void stopAllocating() {
        isAllocating = false;
    }

    /**
     * Fills selectedItems from the multi-network setting. Type 2 takes every interface
     * DownloadHelper reports, type 3 takes those whose type name is listed in the comma-separated
     * setting, and any other type clears the list. It returns false after showing a toast and
     * marking FAILED when type 2 or 3 yields nothing.
     */
    private boolean loadSelectedItems() {
        if(DownloadConfig.enableMultiNetwork) {
            int type = SettingsActivity.getNetworkAdapterType(context);
            if (type == 2) {
                selectedItems.clear();
                ArrayList<DownloadHelper.LocalAddress> list = DownloadHelper.getNetworkInterfaces(context);
                if (list != null) {
                    for (DownloadHelper.LocalAddress address : list) {
                        selectedItems.add(address);
                    }
                }
                if (selectedItems.isEmpty()) {
                    String error_msg = context.getResources().getString(R.string.Error) + ": " +
                            context.getResources().getString(R.string.Network) + " " +
                            context.getResources().getString(R.string.noSelectionsMade);
                    UiUtils.showShortCenterToast(context, error_msg);
                    setError(error_msg);
                    updateStatus(RequestCodes.DownloadState.DOWNLOAD_FAILED, true);
                    return false;
                }
            } else if (type == 3) {
                selectedItems.clear();
                String names = SettingsActivity.getNetworkAdaptersList(context);
                ArrayList<DownloadHelper.LocalAddress> list = DownloadHelper.getNetworkInterfaces(context);
                if (names != null && !names.trim().equals("")) {
                    // Each listed name must equal address.type.toString() exactly, and at most one
                    // address is taken per name because of the break.
                    String[] ns = names.split(",");
                    for (String n : ns) {
                        for (DownloadHelper.LocalAddress address : list) {
                            if (address.type.toString().equals(n)) {
                                selectedItems.add(address);
                                break;
                            }
                        }
                    }
                }
                if (selectedItems.isEmpty()) {
                    String error_msg = context.getResources().getString(R.string.Error) + ": " +
                            context.getResources().getString(R.string.Network) + " " +
                            context.getResources().getString(R.string.noSelectionsMade);
                    UiUtils.showShortCenterToast(context, error_msg);
                    setError(error_msg);
                    updateStatus(RequestCodes.DownloadState.DOWNLOAD_FAILED, true);
                    return false;
                }
            } else {
                selectedItems.clear();
            }
        }
        return true;
    }

    /**
     * Sets the size and, with persistence on, writes the progress row at once, so a restart sees
     * the size found during connect.
     */
    void setContentLength(long contentLength) {
        this.contentLength = contentLength;
        if(persistEnabled) {
            DownloadService.dbHelper.updateProgress(this);
        }
    }

    /**
     * Inserts the download as a new row and adopts the returned id as seqId. It throws when
     * persistence is off, which updateStatus catches.
     */
    public void saveToPersistence() throws Exception {
        if (!persistEnabled) {
            throw new Exception("Persistence is not enabled");
        }
        seqId = DownloadService.dbHelper.insertDownload(this);
    }

    /**
     * Rebuilds chunkRanges from the live downloaders and stores them. Stored chunks are replaced
     * only when preallocation was not aborted, and nothing is written when there are no ranges. It
     * throws when persistence is off; every caller here catches that.
     */
    void saveChunks() {
        if (!persistEnabled) {
            throw new UnsupportedOperationException("Persistent Mode not enabled");
        }
        System.currentTimeMillis();
        chunkRanges = getChunkRanges(false);
        if(chunkRanges != null && chunkRanges.size() > 0) {
            // After an aborted preallocation no downloader has run, so the chunks already stored
            // are kept as they are.
            if(!isPreallocated) {
                DownloadService.dbHelper.deleteChunks(seqId);
                DownloadService.dbHelper.insertChunks(seqId, chunkRanges);
            }
            DownloadService.dbHelper.updateProgress(this);
        }
    }

    /**
     * Records an error, logs it and shows it as a long toast on the main thread. A null argument
     * leaves the text unchanged but still logs and shows the current one. In debug mode messages
     * are appended after the log tag; otherwise each one replaces the last.
     */
    public void setError(String errorText) {
        errorFree = false;
        if (errorText != null) {
            if (DownloadConfig.debug) {
                this.errorText += "\n" + logTag + ":" + errorText;
            } else {
                this.errorText = errorText;
            }
        }
        if (this.errorText != null) {
            UiUtils.logError(logTag, this.errorText);
        }
        if(handler!=null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    UiUtils.showLongBottomToast(appContext, "" + Download.this.errorText);
                }
            });
        }
    }

    /**
     * One pass of the status machine, called by tick and onDownloaderFailed. In order it detects
     * stalls, turns downloader errors into FAILING, completes a pending pause, completes a pending
     * cancel, and finally detects that every range is done and finishes the download. An early
     * return skips the later steps until the next pass.
     */
    private void checkStatus() {
        synchronized (this.chunkLock) {
            boolean stalledFlag = false;
            hasErrors = false;
            // Stall detection counts passes in which bytesDone has not passed the window baseline,
            // and only while RUNNING.
            if(DownloadConfig.enableStallDetection) {
                if (currentStatus == RequestCodes.DownloadState.DOWNLOAD_RUNNING) { // Speed = 0
                    if (bytesDone == lastCheckedBytes) {
                        stallCounter++;
                        // The limit is the connection timeout in seconds plus 5 passes; with a
                        // 30000 ms timeout, the 35th pass without new bytes triggers it.
                        if(stallCounter>= SettingsActivity.getConnTimeout(context)/1000 + 5) {
                            pauseOnStall = true;
                            // checkStalledDownloaders marks every downloader errored, so the error
                            // scan just below always sees a failure after a stall.
                            stalledFlag = checkStalledDownloaders();
                        }
                    } else {
                        stallCounter = 0;
                    }
                }
            }
            if (downloaders != null){
                for (int i = 0; i < downloaders.length; i++) {
                    // Only the first errored downloader is acted on, and not while already
                    // FAILING, so this runs once per failure.
                    if ((downloaders != null && downloaders[i] != null) && downloaders[i].hasErrors() && currentStatus != RequestCodes.DownloadState.DOWNLOAD_FAILING) { // has errors
                        hasErrors = true;
                        if (currentStatus != RequestCodes.DownloadState.DOWNLOAD_PAUSING) {
                            UiUtils.logDebug(logTag, "Download has errors, started failing");
                            updateStatus(RequestCodes.DownloadState.DOWNLOAD_FAILING, true);
                            setError(null);
                            // Without a stall, pause(true) sets PAUSING and aborts all
                            // downloaders. After a stall they are already ended, so only the
                            // status moves to PAUSING.
                            if(!pauseOnStall) {
                                pause(true);
                                break;
                            }
                            UiUtils.logDebug(logTag, "Download has errors, started pausing");
                            currentStatus = RequestCodes.DownloadState.DOWNLOAD_PAUSING;
                        }
                        break;
                    }
                }
            }
            // A pause is complete only when every non-null downloader is done or inactive; while
            // one is still active the method returns and tries again on the next pass.
            if (currentStatus == RequestCodes.DownloadState.DOWNLOAD_PAUSING) {
                boolean allStopped = false;
                for (int i = 0; i < downloaders.length; i++) {
                    if (this.downloaders != null && this.downloaders[i] != null) {
                        UiUtils.logDebug(logTag, "Checking pausing downloader: " + i + " = " + this.downloaders[i].isFinished());
                        if (this.downloaders[i].done || !this.downloaders[i].active) {
                            allStopped = true;
                        } else {
                            return;
                        }

                    }
                }
                // isPreallocated and startedFlag let a pause complete before any downloader
                // exists. The ranges are saved before PAUSED is set so that a resume finds them.
                if(allStopped || isPreallocated || startedFlag) {
                    this.stopTimeListener();
                    UiUtils.logDebug(logTag, "Saving Download Chunks");
                    if(persistEnabled){
                        try {
                            saveChunks();
                        } catch (Exception e) {
                            UiUtils.logError(logTag, "Error while saving state: " + e.getMessage());
                        }
                    }
                    UiUtils.logDebug(logTag, "Download is Paused!");
                    updateStatus(RequestCodes.DownloadState.DOWNLOAD_PAUSED, true);
                }
                // A pause caused by errors does not stay PAUSED: it becomes FAILED, and a stall
                // also asks the resume service to try again.
                if(hasErrors) {
                    stopTimeListener();
                    UiUtils.logDebug(logTag, "Download is Failed so we update Status!");
                    updateStatus(RequestCodes.DownloadState.DOWNLOAD_FAILED, true);
                    if(stalledFlag){
                        DownloadHelper.startResumeService(context, this, false);
                    }
                }
            }
            // A cancel completes only when every non-null downloader is done, closed and not
            // errored. Any other state keeps allClosed false until a later pass.
            if (currentStatus == RequestCodes.DownloadState.DOWNLOAD_CANCELING) {
                boolean allClosed = false;
                if (downloaders != null) {
                    for (int i = 0; i < downloaders.length; i++) {
                        if (this.downloaders != null && this.downloaders[i] != null) {
                            if (this.downloaders[i].done && this.downloaders[i].closed && !this.downloaders[i].errored) {
                                allClosed = true;
                            } else {
                                allClosed = false;
                                break;
                            }
                        }
                    }
                }
                // A completed cancel deletes the partial file and reset clears all progress and
                // stored chunks, so a later start begins from byte 0.
                if(allClosed || isPreallocated || startedFlag) {
                    UiUtils.logDebug(logTag, "Checking Download is Canceled");
                    endTime = System.currentTimeMillis();
                    UiUtils.logDebug(logTag, "Stop timing");
                    stopTimeListener();
                    updateInfinitySize();
                    SettingsActivity.setLastDir(appContext, localDir);
                    UiUtils.logDebug(logTag, "Download " + fileName + " is Canceled!");
                    updateStatus(RequestCodes.DownloadState.DOWNLOAD_CANCELED, true);
                    deleteFile();
                    reset();
                    return;
                }
            }
            // Slots aborted before they connected are left out of the check, so a downloader that
            // updateSiblingRanges cut off does not block completion.
            boolean allFinished = false;
            if(downloaders != null) {
                for (int i = 0; i < downloaders.length; i++) {
                    if (downloaders != null && downloaders[i] != null && (!downloaders[i].aborted || downloaders[i].connected)) {
                        if (downloaders[i].isFinished()) {
                            allFinished = true;
                        } else {
                            allFinished = false;
                            break;
                        }
                    }
                }
            }
            // Completion runs only from an active state, which keeps it from running twice or
            // overriding a pause, cancel or failure.
            if (allFinished && currentStatus != RequestCodes.DownloadState.DOWNLOAD_PAUSED
                    && currentStatus != RequestCodes.DownloadState.DOWNLOAD_PAUSING
                    && currentStatus != RequestCodes.DownloadState.DOWNLOAD_CANCELED
                    && currentStatus != RequestCodes.DownloadState.DOWNLOAD_CANCELING
                    && currentStatus != RequestCodes.DownloadState.DOWNLOAD_FAILED
                    && currentStatus != RequestCodes.DownloadState.DOWNLOAD_FAILING
                    && currentStatus != RequestCodes.DownloadState.DOWNLOAD_COMPLETED
                    && currentStatus != RequestCodes.DownloadState.DOWNLOAD_FINALIZE) { // Actually this part involves checking pieces that are done in multi connections mode and finally mark the download as complete. so if it has multiple chunk we must first merge the chunks then set download status as completed
                // Stats are refreshed first so that bytesDone is current when it replaces an
                // unknown size below.
                updateStats();
                // An upload must be committed before it counts as complete. FINALIZE is set
                // without a notification, and a commit that throws or returns false ends as
                // FAILED.
                if(isUpload) {
                    updateStatus(RequestCodes.DownloadState.DOWNLOAD_FINALIZE, false);
                    boolean finalized;
                    try {
                        finalized = DownloadHelper.instance.commitUpload(context, handler, this, uploadCommitOption);
                    } catch(Exception e) {
                        e.printStackTrace();
                        appendError("Could not commit upload" + e.getMessage());
                        UiUtils.logError(logTag, errorText);
                        updateStatus(RequestCodes.DownloadState.DOWNLOAD_FAILED, true);
                        if (stalledFlag) {
                            DownloadHelper.startResumeService(context, this, false);
                        }
                        return;
                    }
                    if(!finalized) {
                        appendError("Could not commit upload");
                        UiUtils.logError(logTag, errorText);
                        updateStatus(RequestCodes.DownloadState.DOWNLOAD_FAILED, true);
                        if (stalledFlag) {
                            DownloadHelper.startResumeService(context, this, false);
                        }
                        return;
                    }
                }
                // With chunk splitting each downloader wrote its own chunk file, and the files are
                // joined into the target here. The status check skips this when an upload has
                // already set FINALIZE.
                if(SettingsActivity.isChunkSplittingEnabled(context) && !isUpload && currentStatus != RequestCodes.DownloadState.DOWNLOAD_FINALIZE) {
                    updateStatus(RequestCodes.DownloadState.DOWNLOAD_FINALIZE, false);
                    if (!this.mergeChunks()) {
                        UiUtils.logError(logTag, errorText);
                        updateStatus(RequestCodes.DownloadState.DOWNLOAD_FAILED, true);
                        return;
                    }
                }
                // An unknown size becomes the byte count actually received, so sizes and the
                // truncation below use the real length.
                if(contentLength == Long.MAX_VALUE) {
                    contentLength = bytesDone;
                }
                sizeText = ByteUtils.formatSize(contentLength) + " / " + ByteUtils.formatSize(contentLength);
                endTime = System.currentTimeMillis();
                UiUtils.logDebug(logTag, "Stop timing");
                stopTimeListener();
                updateInfinitySize();
                UiUtils.logDebug(logTag, "Download is Complete!");
                // Cuts any bytes past contentLength, so the completed file is exactly
                // contentLength bytes long.
                truncateFile();
                updateStatus(RequestCodes.DownloadState.DOWNLOAD_COMPLETED, true);
            } else if (!allFinished && currentStatus == RequestCodes.DownloadState.DOWNLOAD_RUNNING && speed != 0) {
                if(DownloadConfig.saveChunksWhileRunning) {
                    try {
                        saveChunks();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Stop Time listener
        if (currentStatus == RequestCodes.DownloadState.DOWNLOAD_CANCELED || currentStatus == RequestCodes.DownloadState.DOWNLOAD_FAILED || currentStatus == RequestCodes.DownloadState.DOWNLOAD_PAUSED || currentStatus == RequestCodes.DownloadState.DOWNLOAD_COMPLETED) {
            // Outside the lock, any end or paused state stops the timer, whichever path set it.
            stopTimeListener();
        }
    }

    /**
     * Forces every existing downloader to end by marking it errored, terminated and done, and
     * closes its input stream so a blocked read returns. It returns true only when auto-resume on
     * stall is configured and at least one downloader existed.
     */
    private boolean checkStalledDownloaders() {
        boolean hasStalled = false;
        if (downloaders != null) {
            for (int i = 0; i < downloaders.length; i++) {
                if (downloaders != null && downloaders[i] != null){
                    UiUtils.logDebug(logTag, "checkCompletion download stalled setting (" + i + ") Errored = true");
                    downloaders[i].errored = true;
                    downloaders[i].terminated = true;
                    downloaders[i].done = true;
                    if(downloaders[i].inputStream != null){
                        try {
                            downloaders[i].inputStream.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Added once per downloader. Outside debug mode each call replaces the text,
                    // so the same single message remains.
                    appendError(context.getResources().getString(R.string.TimeoutReachedFailedToReadData));
                    if(DownloadConfig.autoResumeOnStall) {
                        hasStalled = true;
                    }
                }
            }
        }
        return hasStalled;
    }

    /**
     * Shortens the target file to contentLength when it is longer; a shorter or missing file is
     * left alone.
     */
    private void truncateFile() {
        OkyFile file = new OkyFile(getFilePath(), "rw", context, false);
        if (file.exists()) {
            if(file.length()>contentLength) {
                try {
                    file.setLength(contentLength);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        file.close();
    }

    /**
     * Starts the timer that drives tick. The timerStopped guard prevents a second timer. In shared
     * mode DownloadService runs it; otherwise a private minimum-priority thread runs runTimeLoop,
     * and once that loop exits the wait below returns at once because timerStopped is already
     * true.
     */
    public void startTimeListener() {
        if (!timerStopped) {
            UiUtils.logDebug(logTag, "TimeListener already running");
        } else {
            timerStopped = false;
            if(DownloadConfig.useSharedTimeListener) {
                DownloadService.startTimeListener();
            } else {
                timerThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            UiUtils.logDebug(logTag, "Download Time Listener Started...");
                            runTimeLoop();
                            synchronized (timerLock) {
                                while (!timerStopped) {
                                    timerLock.wait();
                                }
                                timerLock.notifyAll();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            UiUtils.logDebug(logTag, "Download Time listener thread error: " + e.getMessage());
                        }
                        UiUtils.logDebug(logTag, "Time listener thread exited...");
                    }
                });
                timerThread.setPriority(1);
                timerThread.setName("DownloadTimer:" + fileName);
                timerThread.start();
            }
        }
    }

    /**
     * Sets the "Inf" size label only for downloads of unknown size; otherwise infText keeps its
     * value, and it prefixes the transfer summary toast.
     */
    private void updateInfinitySize() {
        if(contentLength == Long.MAX_VALUE) {
            infText = "Inf";
        }
    }

    /**
     * Sets progressPercent from the bytes held by non-aborted downloaders, as bytes times 100
     * divided by contentLength. For example, 10, 20 and 30 MB of 120 MB give 50. onProgressUpdated
     * is called after every update.
     */
    private void updateProgress() {
        long bytes = 0;
        if (downloaders != null) {
            int totalProgress = 0;
            for (int i = 0; i < downloaders.length; i++) {
                if ((downloaders != null && downloaders[i] != null) && !downloaders[i].aborted) {
                    totalProgress += downloaders[i].getProgress();
                    bytes += downloaders[i].getChunkDownloaded();
                } else if((downloaders[i] == null) && (chunkRanges != null) && (i<chunkRanges.size()) && (chunkRanges.get(i) != null)){
                    totalProgress += (int) ((double) chunkRanges.get(i).downloaded / (chunkRanges.get(i).end - chunkRanges.get(i).start) * 100.0);
                }
            }
        }
        // During preallocation the bar shows allocation progress, but the next block replaces it
        // whenever downloaders exist and the size is positive.
        if (isAllocating) {
            progressPercent = (int) ((allocatedBytes * 100) / contentLength);
        }
        if (downloaders != null && contentLength > 0) {
            countActiveDownloaders();
            progressPercent = (int) ((bytes * 100) / contentLength);
        }
        onProgressUpdated();
    }

    /**
     * Counts non-aborted downloaders and returns at least 1, even when none qualify.
     */
    private int countActiveDownloaders() {
        int count = 0;
        for (int i = 0; i < downloaders.length; i++) {
            if ((downloaders != null && downloaders[i] != null) && !downloaders[i].aborted) {
                count++;
            }
        }
        if(count == 0) {
            count = 1;
        }
        return count;
    }

    /**
     * Empty hook called at the end of each updateProgress; a subclass can override it to react to
     * progress.
     */
    public void onProgressUpdated() {

    }

    public String getFilePath() {
        String splitter = "/";
        if (localDir.startsWith("content://")) {
            splitter = "%2F";
        }
        String filePath = localDir;
        if(filePath!=null) {
            if (!filePath.endsWith(splitter)) {
                filePath += splitter;
            }
        }
        filePath += this.fileName;
        if (filePath == null || filePath.trim().equals(splitter)) {
            filePath = null;
        }
        return filePath;
    }

    /**
     * Starts a cancel: status goes to CANCELING and each downloader is aborted on its own thread,
     * so stop returns without waiting. checkStatus finishes the cancel once every downloader is
     * closed. Nothing happens when no downloaders exist.
     */
    public synchronized void stop() {
        if (downloaders != null) {
            UiUtils.logDebug(logTag, "Stopping Download: " + getFilePath());
            updateStatus(RequestCodes.DownloadState.DOWNLOAD_CANCELING, true);
            progressPercent = 0;
            for (int i = 0; i < downloaders.length; i++) {
                if (downloaders[i] != null) {
                    final int index = i;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            downloaders[index].abort(true);
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * Ends preallocation, then aborts every downloader on the calling thread. With force, the
     * status is set straight to PAUSING without updateStatus, so nothing is persisted or notified
     * until checkStatus reaches PAUSED.
     */
    public void pause(boolean force) {
        stopAllocating();
        if (force) {
            currentStatus = RequestCodes.DownloadState.DOWNLOAD_PAUSING;
        }
        if (downloaders != null) {
            for (int i = 0; i < downloaders.length; i++) {
                if (downloaders[i] != null) {
                    downloaders[i].abort(true);
                }
            }
        }
        stalledFlag = false;
    }

    public void resume() {
        // Order matters: loadState restores the ranges, RESUMED tells start to rebuild
        // downloaders from them, and start then starts.
        loadState();
        // RESUMED is persisted and notified before start, and start reads it to rebuild
        // downloaders from the restored ranges.
        updateStatus(RequestCodes.DownloadState.DOWNLOAD_RESUMED, true);
        start();
    }

    /**
     * Sets the stop flag under timerLock and wakes the private timer thread. runTimeLoop notices
     * the flag after its current sleep.
     */
    protected void stopTimeListener() {
        synchronized (timerLock) {
            UiUtils.logDebug(logTag, "Download Time Listener Stopped");
            timerStopped = true;
            timerLock.notifyAll();
        }
    }

    /**
     * Calls tick at the configured interval until stopTimeListener sets timerStopped. An interrupt
     * is only logged and the loop continues.
     */
    public void runTimeLoop() {
        while (!timerStopped) {
            tick();
            try {
                Thread.sleep(DownloadConfig.timeListenerInterval);
            } catch (InterruptedException e) {
                UiUtils.logDebug(logTag, "Could not sleep");
            }
        }
    }

    /**
     * The order matters: progress and stats first, so that checkStatus sees the current bytesDone
     * for stall and completion checks, and only then the notification shows the new figures.
     */
    public void tick() {
        updateProgress();
        updateStats();
        checkStatus();
        updateNotificationRemoteView();
        if(DownloadConfig.enableSegmentsDetail) {
            if (SettingsActivity.isShowSegmentsDetail(appContext)) {
                remoteViewChunks = getChunkRanges(true);
            }
        }
    }

    private void updateNotificationRemoteView() {
        // With the screen off nothing is sent, which saves work for a notification nobody sees.
        if(!DownloadService.isScreenOn(context)) {
            UiUtils.logDebug(logTag, "Notification Remote View not sending");
            return;
        }
        UiUtils.logDebug(logTag, "Notification Remote View sending");
        // Only a running transfer that has received bytes updates the view. The text and progress
        // are set on the main looper, and postNotification then posts the send to the handler.
        if (currentStatus == RequestCodes.DownloadState.DOWNLOAD_RUNNING && bytesDone > 0) {
            if(DownloadConfig.showNotifications && SettingsActivity.isNotifEnabled(context)) {
                if (notificationViews != null) {
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            String noun = context.getResources().getString(R.string.DownloadVerb) + " ";
                            if(isUpload) {
                                noun = context.getResources().getString(R.string.upload) + " ";
                            }
                            String msgtitle = noun + context.getResources().getString(R.string.started)
                                    + ": ";
                            notificationViews.setTextViewText(R.id.FILE_NAME, fileName);
                            String size = "";
                            String totalSize;
                            // The size line stays empty until either the byte count or the size is
                            // non-zero, and an unknown size shows as "Inf".
                            if (bytesDone != 0 || contentLength != 0) {
                                totalSize = ByteUtils.formatSize(contentLength);
                                if (contentLength == Long.MAX_VALUE) {
                                    totalSize = "Inf";
                                }
                                size = ByteUtils.formatSize(bytesDone) + "/" + totalSize;
                            }
                            notificationViews.setProgressBar(R.id.FILE_PROGRESS, 100, progressPercent, false);
                            notificationViews.setTextViewText(R.id.FILE_SIZE, size);
                            notificationViews.setTextViewText(R.id.FILE_TIME, timeText);
                            // A thumbnail is loaded at most once per run. A video needs config and
                            // settings to allow it and enough data from hasEnoughData; images
                            // qualify once completed.
                            if ((DownloadConfig.enableNotificationThumbnails && SettingsActivity.isThumbnailsNotifEnabled(context)
                                    && !thumbnailShown && DownloadConfig.enableVideoThumbnails && FileUtils.isVideoFile(fileName)
                                    && (hasEnoughData() || currentStatus == RequestCodes.DownloadState.DOWNLOAD_COMPLETED))
                                    || (currentStatus == RequestCodes.DownloadState.DOWNLOAD_COMPLETED && FileUtils.isImageFile(fileName))) {
                                // Set before loading, so a thumbnail that fails to load is not
                                // tried again on later ticks.
                                thumbnailShown = true;
                                Bitmap bitmap = ImageLoader.getThumbnail(getFilePath(), true, context);
                                if (bitmap == null) {
                                    UiUtils.logError(logTag, "Notification Thumbnail is null");
                                } else {
                                    bitmap = FileUtils.createThumbnail(bitmap, 64);
                                    notificationViews.setImageViewBitmap(R.id.FILE_ICON, bitmap);
                                }
                            }
                            postNotification(msgtitle, false, false, false, false, false);
                        }
                    });
                }
            }
        }
    }

    /**
     * Recomputes the display figures: bytesDone, elapsed time, speed, time left, size text and
     * status text. While connecting, preparing, pausing or canceling it shows placeholder text
     * instead. In debug mode it also writes per-downloader flags to debugLog.
     */
    protected void updateStats() {
        hasActiveChunks = false;
        hasProgressingChunks = false;
        long bytes = 0;
        long currentTime = System.currentTimeMillis();
        SettingsActivity.getNumChunks(appContext);
        debugLog = new StringBuilder();
        int concurrent = countRunningDownloaders();
        if (downloaders != null) {
            for (int i = 0; i < downloaders.length; i++) {
                if (downloaders != null && downloaders[i] != null) {
                    long chunkBytes = downloaders[i].getChunkDownloaded();
                    bytes += chunkBytes;
                    if (DownloadConfig.debug) {
                        StringBuilder status = new StringBuilder("");
                        String aborted = downloaders[i].getStatusInfo();
                        String succeeded = downloaders[i].getResultInfo();
                        if (aborted != null) {
                            status.append("|" + aborted);
                        }
                        if (succeeded != null) {
                            status.append("|" + succeeded);
                        }
                        if (downloaders[i].aborted) {
                            status.append("|A");
                        }
                        if (downloaders[i].errored) {
                            status.append("|E");
                        }
                        if (downloaders[i].done) {
                            status.append("|D");
                        }
                        if (downloaders[i].connected) {
                            status.append("|CD");
                        }
                        if (downloaders[i].connecting) {
                            status.append("|CN");
                        }
                        if (downloaders[i].terminated) {
                            status.append("|F");
                        }
                        if (downloaders[i].completed) {
                            status.append("|CM");
                        }
                        if (downloaders[i].setupCompleted) {
                            status.append("|SC");
                        }
                        if (downloaders[i].setupStarted) {
                            status.append("|S");
                        }
                        status.append("(" + downloaders[i].parentIndex + ")");
                        // Flags in the debug line: A aborted, E errored, D done, CD connected, CN
                        // connecting, F terminated, CM completed, SC setup completed, S setup
                        // started, followed by the parent index in brackets.
                        debugLog.append(i + status.toString() + ": " + (downloaders[i].bytesStart) + " <<< " + (downloaders[i].bytesStart + chunkBytes) + " <<< " + (downloaders[i].bytesEnd) + " | " + chunkBytes);
                        debugLog.append(" ## ");
                        long conStart = downloaders[i].connectionStartTime;
                        long completed = downloaders[i].completedTime;
                        debugLog.append(new SimpleDateFormat("HH:mm:ss:SSS").format(new Date(conStart)) + " :: " + new SimpleDateFormat("HH:mm:ss:SSS").format(new Date(completed)));
                        debugLog.append("\n");
                    }
                    // text map of the chunk's position within the file, 50 characters wide
                    StringBuilder map = new StringBuilder();
                    // The 50-column map marks each chunk from its start to its current byte. With
                    // a size of 1000, a chunk starting at 500 holding 100 bytes fills columns 25
                    // to 30.
                    int start = 0;
                    int end = 0;
                    if(contentLength > 0) {
                        start = (int) ((downloaders[i].bytesStart * 50L) / contentLength);
                        end = (int) (((chunkBytes + downloaders[i].bytesStart) * 50L) / contentLength);
                    }
                    for (int b = 0; b < 50; b++) {
                        if(b>=start && b<=end) {
                            map.append("-");
                        } else {
                            map.append("_");
                        }
                    }
                    debugLog.append(map.append("\n").toString());
                    // A downloader that has begun but not finished setup counts as preparing,
                    // which the placeholder text shows as allocating space.
                    if (!downloaders[i].terminated && !downloaders[i].setupCompleted && downloaders[i].setupStarted && !downloaders[i].errored) {
                        hasActiveChunks = true;
                    }
                    // In chained mode only downloader 0 can report connecting.
                    if(((i == 0 && chainedMode) || ! chainedMode) && !downloaders[i].terminated && downloaders[i].connecting && !downloaders[i].connected && !downloaders[i].errored) {
                        hasProgressingChunks = true;
                    }
                } else if((downloaders[i] == null) && (chunkRanges != null) && (i<chunkRanges.size()) && (chunkRanges.get(i) != null)){
                    bytes += chunkRanges.get(i).downloaded;
                }
            }
        }
        // Empty slots add the bytes of their saved range, so resumed progress shows before their
        // downloaders report.
        bytesDone = bytes;
        // Elapsed time includes elapsedOffset, so it continues from earlier runs after a resume.
        elapsedMillis = currentTime - startTime + elapsedOffset;
        elapsedText = ByteUtils.formatDuration(elapsedMillis, 1.0);

        // Windowed speed is bytes gained since the window began over the ms since then. For
        // example, 9,000,000 − 6,000,000 bytes over 12000 − 10000 ms gives 1,500,000 B/s.
        if (SettingsActivity.getSpeed(context) == 1) {
            // windowStartMillis holds the elapsed milliseconds at which the current 15 s window
            // started. This computes window speed as bytes gained divided by
            // ms since then, times 1000.
            speedBytes = (long) ((double) (bytesDone - lastCheckedBytes) / (elapsedMillis - windowStartMillis) * 1000.0);
        }
        // Average speed over the whole elapsed time, for example 6,000,000 bytes in 4000 ms gives
        // 1,500,000 B/s. The time-left estimate always uses this value.
        speed = (long) ((double) bytesDone / elapsedMillis * 1000.0);
        // The window restarts every 15 s, or when elapsed time falls below the window start, for
        // example after the timing was reset.
        if (((elapsedMillis - windowStartMillis) > 15000L) || ((elapsedMillis - windowStartMillis) < 0)) {
            windowStartMillis = elapsedMillis;
            lastCheckedBytes = bytesDone;
        }
        // With no speed or nothing left the estimate is cleared. Otherwise, 114,000,000 missing
        // bytes at 1,500,000 B/s gives 76000 ms.
        if (speed <= 0 || ((contentLength - bytesDone) <= 0)) {
            remainingMillis = 0;
            timeText = "";
        } else {
            if (contentLength == Long.MAX_VALUE) {
                remainingMillis = (long) ((contentLength - bytesDone) / speed * 1000.0);
                timeText = "Indeterminate";
            } else {
                remainingMillis = (long) ((contentLength - bytesDone) / speed * 1000.0);
                timeText = ByteUtils.formatDuration(remainingMillis, 1.0);
            }
        }
        // The displayed speed switches to the windowed figure only after the estimate above has
        // been computed from the average.
        if (SettingsActivity.getSpeed(context) == 1) {
            speed = speedBytes;
        }
        if(speed==0 && stallCounter>=10) {
        }
        String speedRead = ByteUtils.formatSize((long) speed);
        // An empty size string from formatSize is shown as "0B".
        if (speedRead.equals("")) {
            speedRead = "0B";
        }
        statusText = speedRead + "/sec";
        // The "(xN)" suffix appears only when config allows it and more than one downloader is
        // running.
        if(DownloadConfig.showConcurrentCount && concurrent>1) {
            statusText += " (x" + concurrent + ")";
        }
        String totalSize = ByteUtils.formatSize(contentLength);
        if (contentLength == Long.MAX_VALUE) {
            totalSize = "Inf";
        }
        sizeText = (ByteUtils.formatSize(bytesDone) + " / " + totalSize);

        //placeholders for loading
        if ((currentStatus == RequestCodes.DownloadState.DOWNLOAD_RUNNING && (hasActiveChunks || hasProgressingChunks || isAllocating))
                || currentStatus == RequestCodes.DownloadState.DOWNLOAD_CANCELING || currentStatus == RequestCodes.DownloadState.DOWNLOAD_PAUSING) {
            // Files at or above the configured threshold, and of known size, show a large-file
            // notice in place of the byte counts while preparing.
            if (contentLength>=DownloadConfig.largeFileThresholdBytes && contentLength != Long.MAX_VALUE) {
                sizeText = appContext.getResources().getString(R.string.LargeFile) + "\n"
                        + totalSize;
                isLargeFile = true;
            }
            // Placeholder text covers running with connecting or preparing downloaders or
            // allocation under way, as well as canceling and pausing. The branches below pick
            // cancel, pause, connecting or allocating text.
            statusText = appContext.getResources().getString(R.string.PleaseWait) + ", ";
            if (currentStatus == RequestCodes.DownloadState.DOWNLOAD_CANCELING) {
                statusText += appContext.getResources().getString(R.string.canceling);
                timeText = "--:--";
            } else if (currentStatus == RequestCodes.DownloadState.DOWNLOAD_PAUSING) {
                statusText += appContext.getResources().getString(R.string.Pausing);
                timeText = "--:--";
            } else if (!hasActiveChunks &&
                    !isAllocating) {
                UiUtils.logDebug(speedRead, "Connecting, status: " + currentStatus);
                statusText += appContext.getResources().getString(R.string.Connecting);
                timeText = "--:--";
            } else {
                UiUtils.logDebug(speedRead, "Preparing, status" + currentStatus);
                if (isLargeFile) {
                    statusText += appContext.getResources().getString(R.string.LargeFile) + " ";
                }
                statusText += appContext.getResources().getString(R.string.AllocatingSpace);
                timeText = "--:--";
            }
            // Appends animationStep % 4 dots; step 5, for example, gives one dot.
            statusText += new String("...").substring(0, animationStep % 4);
            animationStep++;
        }
        if (DownloadConfig.debug) {
            statusText += " - status " + (currentStatus);
        }

    }

    /**
     * Counts downloaders that are connected and active and not terminated, errored or aborted.
     * Splitting and failure checks compare this number against maxDownloaders or zero.
     */
    public int countRunningDownloaders() {
        int concurrent = 0;
        if (downloaders != null) {
            for (int i = 0; i < downloaders.length; i++) {
                if (downloaders != null && downloaders[i] != null) {
                    if (!downloaders[i].terminated && downloaders[i].active && !downloaders[i].errored && downloaders[i].connected && !downloaders[i].aborted) {
                        concurrent += 1;
                    }
                }
            }
        }
        return concurrent;
    }

    /**
     * Central status transition. It picks the notification title, records failures and pauses,
     * inserts an unsaved download, sets currentStatus, notifies, persists the status, applies
     * removeOnFinish, schedules auto-retry and finally calls checkNext. DOWNLOAD_NULL is only
     * persisted and returns early.
     */
    public void updateStatus(RequestCodes.DownloadState status, boolean notify) {
        String noun = context.getResources().getString(R.string.DownloadNounSingular) + " ";
        if(isUpload) {
            noun = context.getResources().getString(R.string.upload) + " ";
        }
        UiUtils.logDebug(logTag, "Update Status: " + fileName + " from " + currentStatus + " to " + status);
        String msgtitle = "";
        // Every FAILED counts a trial in the database and saves the ranges, so an automatic retry
        // can resume where the failure happened.
        if (status == RequestCodes.DownloadState.DOWNLOAD_FAILED) {
            autoRetryTrials++;
            DownloadService.dbHelper.updateDownloadField(this, "TRIALS", "" + autoRetryTrials);
            try {
                saveChunks();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // QUEUED is the only state that sets stalledFlag.
        if (status == RequestCodes.DownloadState.DOWNLOAD_QUEUED) {
            msgtitle = noun + context.getResources().getString(R.string.queued)
                    + ": ";
            stalledFlag = true;
        } else if (status == RequestCodes.DownloadState.DOWNLOAD_RUNNING) {
            msgtitle = noun + context.getResources().getString(R.string.started)
                    + ": ";
        } else if (status == RequestCodes.DownloadState.DOWNLOAD_FAILED
                || status == RequestCodes.DownloadState.DOWNLOAD_FAILING) {
            if (needsAuth) {
                msgtitle = noun + context.getResources().getString(R.string.needsAuth)
                        + ": ";
            } else {
                msgtitle = noun + context.getResources().getString(R.string.failed)
                        + ": ";
            }
        } else if (status == RequestCodes.DownloadState.DOWNLOAD_RESUMED) {
            msgtitle = noun + context.getResources().getString(R.string.resumed)
                    + ": ";
        } else if (status == RequestCodes.DownloadState.DOWNLOAD_COMPLETED) {
            msgtitle = noun + context.getResources().getString(R.string.finished)
                    + ": ";
        } else if (status == RequestCodes.DownloadState.DOWNLOAD_CANCELED) {
            msgtitle = noun + context.getResources().getString(R.string.canceled)
                    + ": ";
        } else if (status == RequestCodes.DownloadState.DOWNLOAD_CANCELING) {
            msgtitle = noun + context.getResources().getString(R.string.canceling)
                    + ": ";
        } else if (status == RequestCodes.DownloadState.DOWNLOAD_PAUSED) {
            msgtitle = noun + context.getResources().getString(R.string.paused)
                    + ": ";
            try {
                saveChunks();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(status == RequestCodes.DownloadState.DOWNLOAD_NULL) {
            if (persistEnabled) {
                DownloadService.dbHelper.updateDownloadStatus(this, status.ordinal());
            }
            return;
        }
        // The first status change of a download not yet in the database inserts it, so seqId is
        // set before the status row is written below.
        if (seqId == -1 && persistEnabled) {
            try {
                saveToPersistence();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The status changes only after the title is chosen and before sendNotification, which
        // reads currentStatus to choose icons and alerts.
        currentStatus = status;
        if (notify && SettingsActivity.isNotifEnabled(context)) {
            // States other than running, completed and failed always request full alerts. Those
            // three drop sound, vibration and lights when their notify-on option is off, and keep
            // them otherwise.
            if (status != RequestCodes.DownloadState.DOWNLOAD_RUNNING
                    && status != RequestCodes.DownloadState.DOWNLOAD_COMPLETED
                    && status != RequestCodes.DownloadState.DOWNLOAD_FAILED) {
                sendNotification(msgtitle, false, true, true, true, true);
            } else if ((!SettingsActivity.isNotifyOnStart(context) && status == RequestCodes.DownloadState.DOWNLOAD_RUNNING)
                    || (!SettingsActivity.isNotifyOnComplete(context) && status == RequestCodes.DownloadState.DOWNLOAD_COMPLETED)
                    || (!SettingsActivity.isNotifyOnFail(context) && status == RequestCodes.DownloadState.DOWNLOAD_FAILED)
                    ) {
                sendNotification(msgtitle, false, true, false, false,false);
            } else {
                sendNotification(msgtitle, false, true, true, true,true);
            }
        }
        if (persistEnabled) {
            DownloadService.dbHelper.updateDownloadStatus(this, status.ordinal());
        }
        handleRemoveOnFinish();
        // With interval auto-retry on, a failure always schedules the retry alarm, and pause or
        // queue does so only when paused downloads are included.
        if(SettingsActivity.isAutoRetryOnInterval(context)) {
            if((status==RequestCodes.DownloadState.DOWNLOAD_PAUSED || status == RequestCodes.DownloadState.DOWNLOAD_QUEUED) && SettingsActivity.isAutoRetryIncludePaused(context)){
                DownloadHelper.scheduleRetryAlarm(context);
            } else if (status==RequestCodes.DownloadState.DOWNLOAD_FAILED) {
                DownloadHelper.scheduleRetryAlarm(context);
            }
        }
        // Runs after every change except DOWNLOAD_NULL; checkNext decides from the new status
        // whether to involve the service.
        checkNext();
    }

    /**
     * With removeOnFinish set, a download that ends as failed, canceled, completed or paused has
     * its local file deleted and is flagged as removed.
     */
    private void handleRemoveOnFinish() {
        if((currentStatus == RequestCodes.DownloadState.DOWNLOAD_FAILED || currentStatus == RequestCodes.DownloadState.DOWNLOAD_CANCELED
                || currentStatus == RequestCodes.DownloadState.DOWNLOAD_COMPLETED || currentStatus == RequestCodes.DownloadState.DOWNLOAD_PAUSED)){
            if(removeOnFinish) {
                deleteFile();
                removedFlag = true;
            }
        }
    }

    /**
     * In any end or paused state, and while failing or canceling, hands the download to
     * DownloadService.requestDownload with its autoRetry flag. RUNNING, QUEUED, RESUMED and
     * FINALIZE never reach the service from here.
     */
    protected void checkNext() {
        UiUtils.logDebug(logTag, "CheckNext: " + fileName + " status = " + currentStatus);
        if (currentStatus == RequestCodes.DownloadState.DOWNLOAD_FAILED || currentStatus == RequestCodes.DownloadState.DOWNLOAD_CANCELED || currentStatus == RequestCodes.DownloadState.DOWNLOAD_COMPLETED || currentStatus == RequestCodes.DownloadState.DOWNLOAD_PAUSED
                || currentStatus == RequestCodes.DownloadState.DOWNLOAD_FAILING || currentStatus == RequestCodes.DownloadState.DOWNLOAD_CANCELING) {
            UiUtils.logDebug(logTag, "urlPath = " + urlPath + ", filebasename = " + fileName);
            DownloadService.requestDownload(this, autoRetry);
        }
    }

    /**
     * Runs sendNotification on the main looper. Nothing is sent while handler is null.
     */
    protected void postNotification(final String text, final boolean sticky, final boolean showTrayMsg, final boolean sound, final boolean vibrate, final boolean lights) {
        if(handler!=null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sendNotification(text, sticky, showTrayMsg, sound, vibrate, lights);
                }
            });
        }
    }

    /**
     * Builds and shows the notification for the current status. Only running, failed, failing,
     * completed, canceled, resumed and paused produce one. Alerts are kept only when both the
     * caller and the settings allow them, and the actual Notifier call runs on a minimum-priority
     * thread. On completion it can also show a transfer summary toast.
     */
    protected void sendNotification(String text, boolean sticky, boolean showTrayMsg, boolean sound, boolean vibrate, boolean lights) {
        if (currentStatus == RequestCodes.DownloadState.DOWNLOAD_RUNNING
                || currentStatus == RequestCodes.DownloadState.DOWNLOAD_FAILED
                || currentStatus == RequestCodes.DownloadState.DOWNLOAD_FAILING
                || currentStatus == RequestCodes.DownloadState.DOWNLOAD_COMPLETED
                || currentStatus == RequestCodes.DownloadState.DOWNLOAD_CANCELED
                || currentStatus == RequestCodes.DownloadState.DOWNLOAD_RESUMED
                || currentStatus == RequestCodes.DownloadState.DOWNLOAD_PAUSED
                ) {
            // notificationIcon is the notification id: one shared id from config, or seqId when
            // each download gets its own notification.
            notificationIcon = DownloadConfig.notificationId;
            if(SettingsActivity.isMultiNotif(appContext)) {
                notificationIcon = seqId;
            }
            // reset starts from the multi-notification setting. Running and queued clear it, and
            // completed, failed, failing and canceled set it; it is passed to Notifier as the
            // tray-message flag.
            boolean reset = SettingsActivity.isMultiNotif(appContext);
            if (currentStatus == RequestCodes.DownloadState.DOWNLOAD_RUNNING
                    || currentStatus == RequestCodes.DownloadState.DOWNLOAD_QUEUED) {
                reset = false;
            } else if (currentStatus == RequestCodes.DownloadState.DOWNLOAD_COMPLETED) {
                reset = true;
            } else if (currentStatus == RequestCodes.DownloadState.DOWNLOAD_FAILED
                    || currentStatus == RequestCodes.DownloadState.DOWNLOAD_FAILING) {
                reset = true;
            } else if (currentStatus == RequestCodes.DownloadState.DOWNLOAD_CANCELED) {
                reset = true;
            }
            // Set Sound Alert
            if (sound && SettingsActivity.isSoundNotif(appContext) &&
                    ((currentStatus == RequestCodes.DownloadState.DOWNLOAD_COMPLETED && SettingsActivity.isNotifyOnComplete(appContext)) ||
                            (currentStatus == RequestCodes.DownloadState.DOWNLOAD_FAILED && SettingsActivity.isNotifyOnFail(appContext)) ||
                            (currentStatus == RequestCodes.DownloadState.DOWNLOAD_RUNNING && SettingsActivity.isNotifyOnStart(appContext))
                    )
                    ) {
                sound = true;
            } else {
                sound = false;
            }
            // Set Vibration Alert
            if (vibrate && SettingsActivity.isVibrationNotif(appContext) &&
                    ((currentStatus == RequestCodes.DownloadState.DOWNLOAD_COMPLETED && SettingsActivity.isNotifyOnComplete(appContext)) ||
                            (currentStatus == RequestCodes.DownloadState.DOWNLOAD_FAILED && SettingsActivity.isNotifyOnFail(appContext)) ||
                            (currentStatus == RequestCodes.DownloadState.DOWNLOAD_RUNNING && SettingsActivity.isNotifyOnStart(appContext))
                    )
                    ) {
                vibrate = true;
            } else {
                vibrate = false;
            }
            // Set Light Alert
            int color = Color.BLUE;
            if (lights && SettingsActivity.isLightsNotif(appContext) &&
                    ((currentStatus == RequestCodes.DownloadState.DOWNLOAD_COMPLETED && SettingsActivity.isNotifyOnComplete(appContext)) ||
                            (currentStatus == RequestCodes.DownloadState.DOWNLOAD_FAILED && SettingsActivity.isNotifyOnFail(appContext)) ||
                            (currentStatus == RequestCodes.DownloadState.DOWNLOAD_RUNNING && SettingsActivity.isNotifyOnStart(appContext))
                    )
                    ) {
                if (currentStatus == RequestCodes.DownloadState.DOWNLOAD_COMPLETED) {
                    color = Color.BLUE;
                    lights = true;
                } else if (currentStatus == RequestCodes.DownloadState.DOWNLOAD_FAILED) {
                    color = Color.RED;
                    lights = true;
                } else if (currentStatus == RequestCodes.DownloadState.DOWNLOAD_RUNNING) {
                    color = Color.GREEN;
                    lights = true;
                }
            } else {
                lights = false;
            }

            // With the screen off and nothing to alert, reset or keep sticky, nothing is sent.
            if ((!DownloadService.isScreenOn(context)) && (!showTrayMsg) && (!reset) && !sticky
                    && !sound && !vibrate && !lights) {
                UiUtils.logDebug(logTag, "Notification not sending");
                return;
            }
            Intent intent = new Intent(appContext, DownloadConfig.mainActivityClass);

            // The caller's title gets the file name, and failures add the current error text.
            text += fileName;
            if (currentStatus == RequestCodes.DownloadState.DOWNLOAD_FAILED
                    || currentStatus == RequestCodes.DownloadState.DOWNLOAD_FAILING) {
                text += ", Error: " + errorText;
            }
            // Canceled downloads and clean pauses cancel the notification unless config keeps
            // canceled ones. A pause with errors passes this check but fails the next one, so its
            // notification is neither updated nor removed.
            if ((currentStatus != RequestCodes.DownloadState.DOWNLOAD_CANCELED
                    && (currentStatus != RequestCodes.DownloadState.DOWNLOAD_PAUSED || hasErrors))
                    || DownloadConfig.keepCanceledNotification) {
                if (currentStatus != RequestCodes.DownloadState.DOWNLOAD_PAUSED || !hasErrors) {
                    int icon = DownloadConfig.downloadRunningIcon;
                    int notifImage = DownloadConfig.downloadRunningImage;
                    if(isUpload) {
                        icon = DownloadConfig.uploadRunningIcon;
                        notifImage = DownloadConfig.uploadRunningImage;
                    }
                    if (currentStatus == RequestCodes.DownloadState.DOWNLOAD_RUNNING) {
                        icon = DownloadConfig.downloadRunningIcon;
                        notifImage = DownloadConfig.downloadRunningImage;
                        if(isUpload) {
                            icon = DownloadConfig.uploadRunningIcon;
                            notifImage = DownloadConfig.uploadRunningImage;
                        }
                    } else if (currentStatus == RequestCodes.DownloadState.DOWNLOAD_FAILED
                            || currentStatus == RequestCodes.DownloadState.DOWNLOAD_FAILING) {
                        icon = DownloadConfig.downloadFailedIcon;
                        notifImage = DownloadConfig.downloadFailedImage;
                        if(isUpload) {
                            icon = DownloadConfig.uploadFailedIcon;
                            notifImage = DownloadConfig.uploadFailedImage;
                        }
                    } else if (currentStatus == RequestCodes.DownloadState.DOWNLOAD_COMPLETED) {
                        icon = DownloadConfig.downloadCompletedIcon;
                        notifImage = DownloadConfig.downloadCompletedImage;
                        if(isUpload) {
                            icon = DownloadConfig.uploadCompletedIcon;
                            notifImage = DownloadConfig.uploadCompletedImage;
                        }
                    }
                    if (SettingsActivity.isNotifEnabled(appContext)) {
                        if (DownloadConfig.showNotifications) {
                            // The layout is built once per run and again on resume. It starts with
                            // an indeterminate bar and the icon for the file's type.
                            if(notificationViews == null || currentStatus == RequestCodes.DownloadState.DOWNLOAD_RESUMED) {
                                int row_res = R.layout.download_notif_row;
                                if(isUpload) {
                                    row_res = R.layout.upload_notif_row;
                                }
                                notificationViews = new RemoteViews(context.getPackageName(), row_res);
                                notificationViews.setImageViewResource(R.id.FILE_TYPE, notifImage);
                                notificationViews.setProgressBar(R.id.FILE_PROGRESS, 100, 0, true);
                                notificationViews.setTextViewText(R.id.FILE_NAME, fileName);
                                if(SettingsActivity.isPreallocateFileSize(context)) {
                                    notificationViews.setTextViewText(R.id.FILE_SIZE, "Allocating Space");
                                }
                                UiUtils.logDebug(logTag, "Generating notif icon");
                                String extension = getMimeType();
                                MimeTypeTable fx = MimeTypeTable.getInstance(context);
                                String mimeType = fx.getMimeType(extension, false);
                                Drawable drawable = ImageLoader.getFileIcon(context, new File(localDir + "/" + fileName), mimeType);
                                if(drawable != null) {
                                    Bitmap bitmap;
                                    // A bitmap drawable is used directly; any other drawable is
                                    // drawn onto a bitmap of its own size, and a failure there
                                    // keeps the default icon.
                                    if (drawable instanceof BitmapDrawable) {
                                        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                                        bitmap = bitmapDrawable.getBitmap();
                                    } else {
                                        try {
                                            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                                            Canvas canvas = new Canvas(bitmap);
                                            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                                            drawable.draw(canvas);
                                        } catch (Exception e) {
                                            bitmap = null;
                                        }
                                    }
                                    if (bitmap != null) {
                                        bitmap = FileUtils.createThumbnail(bitmap, 64);
                                        notificationViews.setImageViewBitmap(R.id.FILE_ICON, bitmap);
                                    }

                                }
                            }
                            // On completion the view shows a full bar, the total size and the
                            // elapsed time, and may show a thumbnail for images and, when allowed,
                            // videos.
                            if (currentStatus == RequestCodes.DownloadState.DOWNLOAD_COMPLETED) {
                                notificationViews.setProgressBar(R.id.FILE_PROGRESS, 100, 100, false);
                                String totalSize = ByteUtils.formatSize(contentLength);
                                if (contentLength == Long.MAX_VALUE) {
                                    totalSize = "Inf";
                                }
                                notificationViews.setTextViewText(R.id.FILE_NAME, fileName);
                                notificationViews.setTextViewText(R.id.FILE_SIZE, totalSize);
                                notificationViews.setTextViewText(R.id.FILE_TIME, elapsedText);
                                notificationViews.setImageViewResource(R.id.FILE_TYPE, notifImage);
                                Intent openIntent = new Intent(Intent.ACTION_VIEW);
                                String filePath = localDir + "/" + fileName;
                                openIntent.setDataAndType(Uri.fromFile(new File(filePath)), MimeTypeTable.getInstance(context).getMimeType(getMimeType(), false));
                                PendingIntent.getActivity(context, 0, openIntent, 0);
                                // Tapping opens the file itself only when the notification-open
                                // setting is 2 and config enables opening from the notification;
                                // every other case opens the main activity.
                                if (SettingsActivity.getNotificationOpen(context)==1) { // App opens on click
                                    openIntent = intent;
                                } else if(!DownloadConfig.enableOpenFileFromNotification || SettingsActivity.getNotificationOpen(context)!=2) {
                                    openIntent = intent;
                                }
                                UiUtils.logDebug(logTag, "Generating notif thumbnail");
                                MimeTypeTable.getInstance(context).getMimeType(getMimeType(), false);
                                if(DownloadConfig.enableNotificationThumbnails && SettingsActivity.isThumbnailsNotifEnabled(context)
                                        && ((DownloadConfig.enableVideoThumbnails && FileUtils.isVideoFile(fileName)) || FileUtils.isImageFile(fileName))) {
                                    Bitmap bitmap = ImageLoader.getThumbnail(getFilePath(), true, context);
                                    if (bitmap != null) {
                                        bitmap = FileUtils.createThumbnail(bitmap, 64);
                                        notificationViews.setImageViewBitmap(R.id.FILE_ICON, bitmap);
                                    }
                                }
                                intent = openIntent;
                            } else if (currentStatus != RequestCodes.DownloadState.DOWNLOAD_FAILED
                                    && currentStatus != RequestCodes.DownloadState.DOWNLOAD_FAILING) {
                                // While running, the type image is set only on the first
                                // notification of a run, and notifyFlag is cleared again by start.
                                if (currentStatus == RequestCodes.DownloadState.DOWNLOAD_RUNNING) {
                                    if(!notifyFlag) {
                                        notificationViews.setImageViewResource(R.id.FILE_TYPE, notifImage); // show only once
                                    }
                                    notifyFlag = true;
                                }
                            } else {
                                // A failure shows the failed-state image and freezes the bar at
                                // the last percentage.
                                notificationViews.setImageViewResource(R.id.FILE_TYPE, notifImage);
                                notificationViews.setProgressBar(R.id.FILE_PROGRESS, 100, progressPercent, false);
                            }
                        }
                        UiUtils.logDebug(logTag, "Notification sending");
                        // The anonymous Runnable below can only capture effectively final locals,
                        // so each value is copied first. Notifier.show runs off the main thread
                        // and its result is kept for the next call.
                        String finalTextMsg = text;
                        Intent finalIntent = intent;
                        int finalIcon = icon;
                        boolean finalSound = sound;
                        boolean showTrayMsgFinal = reset;
                        boolean finalVibrate = vibrate;
                        boolean finalLights = lights;
                        int finalColor = color;
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                notification = Notifier.show(finalTextMsg, appContext, finalIntent, finalIcon, notificationIcon,
                                        finalSound, showTrayMsgFinal, notificationViews, sticky, showTrayMsg, notification,
                                        DownloadConfig.notificationStyle, finalVibrate, finalLights, finalColor);
                            }
                        });
                        thread.setPriority(Thread.MIN_PRIORITY);
                        thread.start();
                    }
                }
            } else {
                // Removes this download's notification by its id.
                Notifier.cancelNotification(appContext, notificationIcon);
            }
            // The summary toast uses the start-to-end time of the last run and needs both the
            // config switch and the flash-message setting.
            if (currentStatus == RequestCodes.DownloadState.DOWNLOAD_COMPLETED) {
                if (context != null) {
                    if (DownloadConfig.showTransferSummary) {
                        String suffix = "";
                        if(isUpload) {
                            suffix = DownloadConfig.uploadSummarySuffix;
                        }
                        String length = ByteUtils.formatDuration(endTime - startTime, 1.0);
                        String msg = infText + " transferred in " + length + suffix;
                        if (SettingsActivity.isFlashMsgEnabled(context)) {
                            Notifier.showToast(context, msg);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the file extension, which callers pass to MimeTypeTable as the lookup key.
     */
    private String getMimeType() {
        String extension = FileUtils.getExtension(fileName);
        return extension;
    }

    /**
     * Uploads always report -1; downloads ask the server.
     */
    protected long getContentLength() throws Exception {
        return isUpload?getContentLengthUpload():getContentLengthDownload();
    }

    protected long getContentLengthUpload(){
        UiUtils.logDebug(logTag, "getContentLengthUpload start");
        return -1L;
    }

    /**
     * Asks DownloadHelper for the size. When the lookup throws and alternate URLs are enabled it
     * tries altUrl; otherwise it rethrows. A size of zero or less also triggers one try with
     * altUrl when one is set.
     */
    protected long getContentLengthDownload() throws Exception {
        UiUtils.logDebug(logTag, "getContentLengthDownload Start");
        UiUtils.logDebug(logTag, "getContentLengthDownload url=" + urlPath);
        long contentLength;
        boolean checkAltUrl = false;
        try {
            contentLength = DownloadHelper.getContentLength(appContext, this, null);
        } catch (Exception e) {
            e.printStackTrace();
            if(!DownloadConfig.enableAltUrl) {
                throw new Exception(e);
            }
            UiUtils.logError(logTag, "getContentLengthDownload Error: " + e.getMessage() + " Attempting fresh url");
            checkAltUrl = true;
            contentLength = retryWithAltUrl();
        }
        // checkAltUrl stops a second try after the exception path has already switched to altUrl.
        if(!checkAltUrl && contentLength <= 0 && altUrl != null && !urlPath.equals("")) {
            UiUtils.logDebug(logTag, "getContentLengthDownload Size: " + contentLength  + " Attempting fresh url");
            contentLength = retryWithAltUrl();
        }
        UiUtils.logDebug(logTag, "getContentLengthDownload Size=" + contentLength);
        UiUtils.logDebug(logTag, "getContentLengthDownload end");
        return contentLength;
    }

    /**
     * Replaces urlPath with altUrl for good and queries the size from it. It returns 0 without a
     * query when alternate URLs are disabled, and rethrows a failed query.
     */
    private long retryWithAltUrl() throws Exception {
        long contentLength = 0;
        UiUtils.logDebug(logTag, "getContentLengthAlt start enable_alt_url = " + DownloadConfig.enableAltUrl);
        if (DownloadConfig.enableAltUrl) {
            UiUtils.logDebug(logTag, "getContentLengthAlt urlPathAlt = " + altUrl);
            urlPath = altUrl;
            try {
                contentLength = DownloadHelper.getContentLength(appContext, this, null);
            } catch (Exception e) {
                e.printStackTrace();
                UiUtils.logError(logTag, "getContentLengthAlt Error: " + e.getMessage());
                throw new Exception(e);
            }
            UiUtils.logDebug(logTag, "getContentLengthAlt End");
        }
        return contentLength;
    }

    /**
     * Drops all progress: counters, errors, stored chunks, the slot array, timing and notification
     * state. The database row is reset too, so the next start begins from byte 0 with
     * maxDownloaders taken from settings, or 1 in normal mode.
     */
    public void reset() {
        notifyFlag = false;
        errorText = null;
        stallCounter = 0;
        responseError = "";
        responseText = "";
        chainingDisabled = false;
        allDownloadersStarted = false;
        autoRetryTrials = 0;
        progressPercent = 0;
        chunkRanges = null;
        DownloadService.dbHelper.deleteChunks(seqId);
        // Uploads use one connection unless config enables multi-chunk uploads.
        if (isUpload && !DownloadConfig.enableMultiChunkUpload) {
            normalMode = true;
        }
        if (!normalMode) {
            maxDownloaders = SettingsActivity.getNumChunks(appContext);
        } else {
            this.maxDownloaders = 1;
        }
        downloaders = null;
        elapsedMillis = 0;
        windowStartMillis = 0;
        this.elapsedOffset = 0;
        bytesDone = 0;
        lastCheckedBytes = 0;
        notification = null;
        this.notificationViews = null;
        thumbnailShown = false;
        finalizedFlag = false;
        DownloadService.dbHelper.resetDownload(this);
    }

    /**
     * Reloads saved ranges and elapsed time from the database before a resume; it does nothing
     * when persistence is off.
     */
    public void loadState() {
        if (persistEnabled) {
            chunkRanges = DownloadService.dbHelper.getChunks(seqId);
            if ((currentStatus == RequestCodes.DownloadState.DOWNLOAD_PAUSED || currentStatus == RequestCodes.DownloadState.DOWNLOAD_FAILED) && chunkRanges != null) {
                // Paused and failed downloads restart with one downloader per saved range. This
                // keeps start's resume loop within chunkRanges.
                maxDownloaders = chunkRanges.size();
            }
            // The stored elapsed time becomes elapsedOffset, so elapsed time continues from
            // earlier runs.
            elapsedOffset = DownloadService.dbHelper.getTimeElapsed(seqId);
        }
    }

    /**
     * Called as each downloader starts. In chained mode it starts the next slot with a fresh
     * range. Otherwise, or once the slots or the size run out, it sets allDownloadersStarted,
     * which findChunkToSplit requires before any split. A split child whose first downloader spans
     * less than the configured threshold also sets it without chaining further.
     */
    public synchronized void onDownloaderStarted(final int index, final int parentDownloaderIndex) {
        UiUtils.logDebug(logTag, "downloaderHasStarted, index= " + index + ", parentDownloaderIndex=" + parentDownloaderIndex);
        if(DownloadConfig.enableMultiChunkThreshold && index > 0 && (downloaders[0].bytesEnd - downloaders[0].bytesStart) < DownloadConfig.multiChunkThreshold && parentDownloaderIndex != -1) {
            UiUtils.logDebug(logTag + ":" + Downloader.logTag + "(" + index + ")", "downloaderHasStarted, enableMultiChunkThreshold, All Downloaders Started: " + allDownloadersStarted);
            allDownloadersStarted = true;
        } else if (index + 1 < maxDownloaders && index + 1 < downloaders.length && (chainedMode && !chainingDisabled) && contentLength != Long.MAX_VALUE) {
            UiUtils.logDebug(logTag + ":" + Downloader.logTag + "(" + index + ")", "downloaderHasStarted, Starting next Downloader: " + (index + 1));
            startDownloader(index + 1, -1, index);
        } else {
            allDownloadersStarted = true;
            UiUtils.logDebug(logTag + ":" + Downloader.logTag + "(" + index + ")", "downloaderHasStarted, All Downloaders Started: " + allDownloadersStarted);
        }
    }

    /**
     * Creates and starts the downloader for one slot. Its range comes from an even split, a split
     * of the parent's remaining bytes, a saved range when resuming, or the upload offset. It does
     * nothing unless the status is RUNNING. caller is used only in log tags.
     */
    private synchronized void startDownloader(int index, int parentDownloaderIndex, int caller) {
        UiUtils.logDebug(logTag + ":" + Downloader.logTag + "(" + caller + ")", "startDownloader index = " + index + ", parentIndex = " + parentDownloaderIndex);
        if (currentStatus != RequestCodes.DownloadState.DOWNLOAD_RUNNING) {
            UiUtils.logDebug(logTag + ":" + Downloader.logTag + "(" + index + ")", "startDownloader Status is not running = " + currentStatus);
            return;
        }

        int bufferSize = SettingsActivity.getBufferSizeBytes(appContext);
        long bytesStart;
        if (parentDownloaderIndex >= 0) {
            if (downloaders[parentDownloaderIndex].aborted) {
                bytesStart = downloaders[parentDownloaderIndex].bytesStart + downloaders[parentDownloaderIndex].getChunkDownloaded();
                UiUtils.logDebug(logTag + ":" + Downloader.logTag + "(" + caller + ")", "startDownloader index = " + index + ", parentIndex = " + parentDownloaderIndex + ", aborted = true, byteStart =" + bytesStart);
            } else {
                // take the second half of what the parent has left
                bytesStart = downloaders[parentDownloaderIndex].bytesEnd - ((downloaders[parentDownloaderIndex].bytesEnd - downloaders[parentDownloaderIndex].bytesStart - downloaders[parentDownloaderIndex].getChunkDownloaded()) / 2);
                UiUtils.logDebug(logTag + ":" + Downloader.logTag + "(" + caller + ")", "startDownloader index = " + index + ", parentIndex = " + parentDownloaderIndex + ", aborted = false, byteStart =" + bytesStart);
            }
        } else {
            // Even split: the slot starts at index × size ÷ slots. With size 1000 and 3 slots the
            // starts are 0, 333 and 666.
            bytesStart = index * contentLength / downloaders.length;
            UiUtils.logDebug(logTag + ":" + Downloader.logTag + "(" + caller + ")", "startDownloader index = " + index + ", parentIndex = " + parentDownloaderIndex + ", No parent, byteStart =" + bytesStart);
        }

        long bytesEnd;
        if (parentDownloaderIndex >= 0) {
            bytesEnd = downloaders[parentDownloaderIndex].bytesEnd;
        } else {
            // Each slot ends one byte before the next one starts, and the last ends at
            // contentLength, so 1000 bytes over 3 slots gives 0–332, 333–665 and 666–1000.
            bytesEnd = (index + 1) * contentLength / downloaders.length - 1;
            if (index == downloaders.length - 1) { //download end
                bytesEnd = contentLength;
            }
        }
        long avail;
        long position;
        if (!isUpload) {
            // Saved ranges apply only to resumed, non-split slots that have a range. Position is
            // start plus downloaded, for example start 333 with 100 downloaded resumes at 433.
            if (chunkRanges != null && chunkRanges.size() > 0 && index < chunkRanges.size() && resumeFlag && parentDownloaderIndex == -1) {
                ChunkRange p = chunkRanges.get(index);
                if (p != null) {
                    position = p.start + p.downloaded;
                    bytesEnd = p.end;
                    avail = p.downloaded;
                    bytesStart = p.start;
                    UiUtils.logDebug(logTag + ":" + Downloader.logTag + "(" + caller + ")", "Resuming Download: (" + index + "): " + bytesStart + "<" + (bytesStart + avail) + "<" + bytesEnd);
                } else {
                    position = bytesStart;
                    avail = 0;
                }
            } else {
                UiUtils.logDebug(logTag + ":" + Downloader.logTag + "(" + caller + ")", "Starting: (" + index + "): " + bytesStart + "<" + (bytesStart + 0L) + "<" + bytesEnd);
                position = bytesStart;
                avail = 0;
            }
        } else {
            // Uploads always start at byte 0 of the range and resume from uploadOffset, which
            // counts as already sent.
            position = uploadOffset;
            avail = uploadOffset;
            bytesStart = 0;
            UiUtils.logDebug(logTag + ":" + Downloader.logTag + "(" + caller + ")", "Starting/Resuming Upload: (" + index + "): 0<" + (0L + avail) + "<" + bytesEnd);
        }

        // In chained mode a fresh top-level downloader is given the whole file up to contentLength.
        // The other slots are later chained in by onDownloaderStarted.
        if (chainedMode && parentDownloaderIndex == -1 && !resumeFlag) {
            // Resumed chained slots keep the end of their saved range.
            bytesEnd = contentLength;
        }

        // Connection type 2, with the matching setting for downloads or uploads, selects
        // DefaultDownloader, which gets localDir plus "/" plus fileName as its path. Every other
        // case uses Downloader with getFilePath.
        if(((SettingsActivity.isOkHttpAltDownloadsEnabled(context) && !isUpload)
                || (SettingsActivity.isOkHttpUploadsEnabled(context) && isUpload))
                && SettingsActivity.getOkHttpConnectionType(context) == 2) {
            UiUtils.logDebug(logTag, "Enabling OkHttpDownloader");
            downloaders[index] = new DefaultDownloader(isUpload ? uploadUrl : "" + urlPath, localDir + "/" + fileName, appContext, position, bytesEnd, avail, bufferSize, index, bytesStart, this);
            DownloadHelper.onDownloaderUpdate(downloaders[index]);
        } else {
            UiUtils.logDebug(logTag, "Enabling HttpUrlConnection");
            downloaders[index] = new Downloader(isUpload ? uploadUrl : "" + urlPath, getFilePath(), appContext, position, bytesEnd, avail, bufferSize, index, bytesStart, this);
        }
        // A resumed slot whose bytes already reach its end is marked completed.
        if ((downloaders[index].bytesStart + downloaders[index].getChunkDownloaded()) == downloaders[index].bytesEnd && resumeFlag) {
            downloaders[index].completed = true;
        }
        downloaders[index].parentIndex = parentDownloaderIndex;
        downloaders[index].setName("Downloader:" + fileName + "(" + index + ")");
        // Priority setting 1, 2 or 3 gives minimum, normal or maximum thread priority; any other
        // value keeps the thread default.
        if (SettingsActivity.getPriority(context) == 1) {
            UiUtils.logDebug(logTag + ":" + Downloader.logTag + "(" + caller + ")", "Setting Low Priority for downloader: " + index);
            downloaders[index].setPriority(Thread.MIN_PRIORITY);
        } else if (SettingsActivity.getPriority(context) == 2) {
            UiUtils.logDebug(logTag + ":" + Downloader.logTag + "(" + caller + ")", "Setting Norm Priority for downloader: " + index);
            downloaders[index].setPriority(Thread.NORM_PRIORITY);
        } else if (SettingsActivity.getPriority(context) == 3) {
            UiUtils.logDebug(logTag + ":" + Downloader.logTag + "(" + caller + ")", "Setting High Priority for downloader: " + index);
            downloaders[index].setPriority(Thread.MAX_PRIORITY);
        }
        // An end of -1 is stored as 0.
        if (downloaders[index].bytesEnd == -1) {
            downloaders[index].bytesEnd = 0;
        }
        // When saved ranges exist and this slot is already at its end, it is marked finished
        // without starting its thread.
        if (chunkRanges != null && downloaders[index].currentPosition >= downloaders[index].bytesEnd) {
            downloaders[index].terminated = true;
            downloaders[index].done = true;
        } else {
            downloaders[index].start();
        }
    }

    /**
     * After the downloader at downloaderIndex takes over a range, every other downloader whose end
     * falls inside that range is either aborted or cut short. For example, slot 3 taking 600–999
     * trims a slot covering 0–999 to end at 599.
     */
    public void updateSiblingRanges(int downloaderIndex) {
        for (int i = 0; i < downloaders.length; i++) {
            if (downloaders[i] != null) {
                    if (i != downloaderIndex && (downloaders[i].bytesEnd >= downloaders[downloaderIndex].bytesStart && downloaders[i].bytesEnd <= downloaders[downloaderIndex].bytesEnd)) { // end byte falls within the start and end of index or equals the end of index
                        // A sibling starting at or after the new range's start lies wholly inside
                        // it, so it is aborted.
                        if ((downloaders[downloaderIndex].bytesStart - 1) < downloaders[i].bytesStart) { // start byte falls before or below the start (potentially overlapping) of the index
                            UiUtils.logDebug(logTag + ":" + Downloader.logTag + "(" + downloaderIndex + ")", "setting force abort Downloader(" + i + ")");
                            downloaders[i].aborted = true;
                            downloaders[i].abort(true);
                        } else {
                            downloaders[i].setBytesEnd(downloaders[downloaderIndex].bytesStart - 1);
                            UiUtils.logDebug(logTag + ":" + Downloader.logTag + "(" + downloaderIndex + ")", "setting bytesEnd of Downloader(" + i + ") = " + downloaders[i].bytesEnd);
                            // An aborted sibling that already holds all bytes up to its new end
                            // counts as completed.
                            if (downloaders[i].aborted && (downloaders[i].bytesStart + downloaders[i].getChunkDownloaded()) >= downloaders[i].bytesEnd) {
                                downloaders[i].completed = true;
                            }
                        }
                    }
            }
        }
    }

    /**
     * Called when a downloader finishes its range. When findChunkToSplit finds a busy range worth
     * splitting, the slot array grows by one and a new downloader takes the second half of that
     * range. index only names the caller in logs.
     */
    public synchronized void onDownloaderCompleted(final int index) {
        UiUtils.logDebug(logTag + ":" + Downloader.logTag + "(" + index + ")", "downloaderHasCompleted index = " + index);
        int currDownloaders = countRunningDownloaders();
        UiUtils.logDebug(logTag + ":" + Downloader.logTag + "(" + index + ")", "downloaderHasCompleted currDownloaders = " + currDownloaders);
        UiUtils.logDebug(logTag + ":" + Downloader.logTag + "(" + index + ")", " allDownloadersStarted = " + allDownloadersStarted + ", TurboMode = " + SettingsActivity.isTurboModeEnabled(appContext));
        final int chunkToSplit = findChunkToSplit(index);
        UiUtils.logDebug(logTag + ":" + Downloader.logTag + "(" + index + ")", "downloaderHasCompleted chunkToSplit = " + chunkToSplit);
        if (chunkToSplit < 0) {
            UiUtils.logDebug(logTag + ":" + Downloader.logTag + "(" + index + ")", "downloaderHasCompleted exiting chunkToSplit = " + chunkToSplit);
            return;
        }
        downloaders = (Downloader[]) ByteUtils.resizeArray(downloaders, downloaders.length + 1);
        UiUtils.logDebug(logTag + ":" + Downloader.logTag + "(" + index + ")", "downloaderHasCompleted increasing Downloaders size to = " + downloaders.length);
        int downloaderToStart = downloaders.length - 1;
        UiUtils.logDebug(logTag + ":" + Downloader.logTag + "(" + index + ")", "downloaderHasCompleted Creating new Downloader: " + downloaderToStart);
        if (downloaderToStart > -1) {
            startDownloader(downloaderToStart, chunkToSplit, index);
        }
    }

    public boolean mergeChunks(){
        if(downloaders!=null) {
            ArrayList<Downloader> downloaderList = new ArrayList<>();
            for(int i = 0;i<downloaders.length;i++) {
                if(downloaders[i]!=null) {
                    downloaderList.add(downloaders[i]);
                }
            }
            Collections.sort(downloaderList, new DownloaderComparators.DownloaderOrder());
            Iterator<Downloader> itt = downloaderList.iterator();
            // The destination is deleted first, then each chunk file is copied into it in sorted
            // order and removed. A failed copy of a range that holds bytes stops the merge and
            // returns false; a range with no bytes may have no file.
            boolean deleted = deleteFile();
            // A delete that fails is only logged, and the copy goes on regardless.
            if(!deleted){
                UiUtils.logError(logTag,"Could not delete file:"+ getFilePath());
            }
            long timer = System.currentTimeMillis();
            while (itt.hasNext()) {
                Downloader down = itt.next();
                try {
                    UiUtils.logDebug(logTag, "Merging File: " + down.chunkFilePath);
                    // Chunks are appended in DownloaderOrder, and each chunk file is deleted once
                    // copied.
                    FileUtils.copyFileRange(down.chunkFilePath, 0L, down.chunkFileLength + 1L, getFilePath());
                    deleteChunkFile(down.chunkFilePath);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed copy aborts the merge only when that downloader received bytes; an
                    // empty range may have no chunk file.
                    if (down.getChunkDownloaded() > 0) {
                        appendError("Could not merge " + down.chunkFilePath + ": " + e.getMessage());
                        return false;
                    }
                }
            }
            long timerDiff = System.currentTimeMillis() - timer;
            String timeMerge = ByteUtils.formatDuration(timerDiff, 1.0);
            UiUtils.logDebug(logTag, "Time to Merge files: " + timeMerge);
        }
        return true;
    }

    private boolean deleteChunkFile(String path) {
        OkyFile file = new OkyFile(path, context, false);
        return file.delete();
    }

    /**
     * Builds resumable ranges in DownloaderOrder. With forUi only connected downloaders are
     * listed. A downloader whose position equals its end is skipped. A terminated, fully
     * downloaded downloader that is not last adds its bytes and start to the next range emitted.
     */
    public ArrayList<ChunkRange> getChunkRanges(boolean forUi){
        ArrayList<ChunkRange> chunks = null;
        long startPoint;
        if (downloaders != null) {
            ArrayList<Downloader> downloaderList = new ArrayList<>();
            // for the UI only connected downloaders are listed
            for (int i = 0; i < downloaders.length; i++) {
                if (downloaders[i] != null && (downloaders[i].connected || !forUi)) {
                    downloaderList.add(downloaders[i]);
                }
            }
            Collections.sort(downloaderList, new DownloaderComparators.DownloaderOrder());
            chunks = new ArrayList<>();
            Iterator<Downloader> itt = downloaderList.iterator();
            startPoint = -1;
            long avail = 0;
            while (itt.hasNext()) {
                Downloader down = itt.next();
                if(down.bytesEnd!=down.currentPosition) {
                    long s = down.currentPosition;
                    long e = down.bytesEnd;
                    avail += down.getChunkDownloaded();
                    // startPoint keeps the start of the first downloader in a run of merged ones.
                    if (startPoint==-1){
                        startPoint = down.bytesStart;
                    }
                    // consecutive finished chunks are merged into one range
                    if(!down.terminated || down.bytesStart+down.getChunkDownloaded()<down.bytesEnd || !itt.hasNext()) {
                        // The range takes position and end from the current downloader, the summed
                        // bytes as downloaded, and the run's first start.
                        ChunkRange range = new ChunkRange(s, e, avail, startPoint);
                        chunks.add(range);
                        avail = 0;
                        startPoint = -1;
                    }
                }
            }
        }
        return chunks;
    }

    /**
     * Picks the connected, unfinished downloader with the most bytes left to split, or returns -1.
     * Nothing is split until all downloaders have started. Without turbo mode it splits only when
     * none is running, and with turbo only while fewer than maxDownloaders are running.
     */
    private synchronized int findChunkToSplit(int downloaderIndex) {
        int chunkToSplit = -1;
        int currDownloaders = countRunningDownloaders();
        if (!allDownloadersStarted) {
            UiUtils.logDebug(logTag + ":" + "(" + downloaderIndex + ")", "getChunkToSplit Not all downloaders Started, allDownloadersStarted=" + allDownloadersStarted);
            return chunkToSplit;
        }
        if(!SettingsActivity.isTurboModeEnabled(appContext) && currDownloaders != 0) {
            UiUtils.logDebug(logTag + ":" + "(" + downloaderIndex + ")", "getChunkToSplit Max Turbo disabled, cancel split");
            return chunkToSplit;
        }
        if(SettingsActivity.isTurboModeEnabled(appContext) && currDownloaders >= maxDownloaders) {
            UiUtils.logDebug(logTag + ":" + "(" + downloaderIndex + ")", "getChunkToSplit Max Turbo Enabled but all downloaders in use, cancel split");
            return chunkToSplit;
        }
        long rangeLeft = 0;
        long maxRangeLeft = DownloadConfig.minSplitRange;
        // When no downloader is running, any range with at least one byte left can be split,
        // instead of needing more than the configured minimum.
        if (currDownloaders == 0) {
            UiUtils.logDebug(logTag + ":" + "(" + downloaderIndex + ")", "getChunkToSplit Only one downloader active, setting maxRange=0");
            maxRangeLeft = 0;
        }
        if (downloaders != null && currentStatus == RequestCodes.DownloadState.DOWNLOAD_RUNNING) {
            for (int i = 0; i < downloaders.length; i++) {
                if (this.downloaders[i] == null || !this.downloaders[i].connected
                        || this.downloaders[i].completed || this.downloaders[i].currentPosition == this.downloaders[i].bytesEnd) {
                    UiUtils.logDebug(logTag + ":" + "(" + downloaderIndex + ")", "getChunkToSplit Downloader = " + i + " is not avail for a split");
                    continue;
                }
                // Bytes left is end − start − downloaded + 1. A range 0–999 holding 400 bytes has
                // 600 left.
                rangeLeft = downloaders[i].bytesEnd - downloaders[i].bytesStart - downloaders[i].getChunkDownloaded() + 1;
                UiUtils.logDebug(logTag + ":" + "(" + downloaderIndex + ")", "getChunkToSplit, i=" + i + ", rangeLeft=" + rangeLeft);
                // A range must have more left than the current best. The exception is an aborted
                // downloader with bytes left, which qualifies while no larger candidate has been
                // found.
                if ((rangeLeft <= maxRangeLeft) && !(rangeLeft > 0 && maxRangeLeft==DownloadConfig.minSplitRange && downloaders[i].aborted)) {
                    continue;
                }
                // Ranges of unknown size are never split.
                if (downloaders[i].bytesEnd == Long.MAX_VALUE) {
                    continue;
                }
                UiUtils.logDebug(logTag + ":" + "(" + downloaderIndex + ")", "getChunkToSplit, Applicable Chunk=" + i + ", rangeLeft=" + rangeLeft);
                chunkToSplit = i;
                maxRangeLeft = rangeLeft;
            }
            UiUtils.logDebug(logTag + ":" + "(" + downloaderIndex + ")", "getChunkToSplit, chunk=" + chunkToSplit + ", maxRange=" + maxRangeLeft);
        }
        return chunkToSplit;
    }

    /**
     * Runs a status pass first; then, when no downloader is left running and the download is
     * neither completed nor paused, the reason is added to the error text and the download is
     * marked FAILED.
     */
    public synchronized void onDownloaderFailed(int index, String reason) {
        checkStatus();
        int currDownloaders = countRunningDownloaders();
        if (currDownloaders == 0 && (!(currentStatus == RequestCodes.DownloadState.DOWNLOAD_COMPLETED) && !(currentStatus == RequestCodes.DownloadState.DOWNLOAD_PAUSED))) {
            UiUtils.logError(logTag, "downloaderHasFailed, No more downloaders, Download has failed!");
            if(reason!=null) {
                appendError(reason);
            }
            updateStatus(RequestCodes.DownloadState.DOWNLOAD_FAILED, true);
        }
    }

    @Override
    public String toString() {
        // Multi-line text of the main fields, for logs and debugging.
        String s = "Account = " + accountName + "\n" +
                "MaxDownloaders = " + maxDownloaders + "\n" +
                "normalMode = " + normalMode + "\n" +
                "status = " + currentStatus + "\n" +
                "filebasename = " + fileName + "\n" +
                "localDir = " + localDir + "\n" +
                "urlPath = " + urlPath + "\n" +
                "referer = " + referrerUrl + "\n" +
                "contentLength = " + contentLength + "\n" +
                "seqid = " + seqId + "\n" +
                "fileID = " + fileId + "\n" +
                "thumbnailLink = " + thumbnailLink + "\n" +
                "folderID = " + folderId + "\n" +
                "folderName = " + folderName + "\n" +
                "remoteFileName = " + remoteFileName + "\n" +
                "TrashFolder = " + inTrash + "\n" +
                "Deleted = " + isDeleted + "\n" +
                "md5 = " + md5 + "\n" +
                "Error = " + errorText + "\n" +
                "Auto Retry Trials = " + autoRetryTrials + "\n" +
                "Stall Counter = " + stallCounter + "\n" +
                "Auto Retry = " + autoRetry + "\n" +
                "Response = " + responseText + "\n" +
                "Response Error = " + responseError;
        return s;
    }

    /**
     * True once the first downloader, or else the first saved range, holds more than
     * AppConfig.maxCacheBytes. tick uses it to decide when a video thumbnail can be made.
     */
    public boolean hasEnoughData() {
        if (downloaders != null && downloaders[0] != null && downloaders[0].getChunkDownloaded()> AppConfig.maxCacheBytes) {
            return true;
        } else if (chunkRanges != null && !chunkRanges.isEmpty() && chunkRanges.get(0)!=null && chunkRanges.get(0).downloaded>AppConfig.maxCacheBytes) {
            return true;
        }
        return false;
    }

    /**
     * In debug mode each message is added on a new line after the log tag; otherwise it replaces
     * the text. Unlike setError, it neither logs nor shows a toast.
     */
    public void appendError(String message) {
        if (errorText == null) {
            errorText = "";
        }
        if(DownloadConfig.debug) {
            if (!errorText.equals("")) {
                errorText += "\n";
            }
            errorText += logTag + ":" + message;
        } else {
            errorText = message;
        }
    }

    /**
     * Deletes the target file at getFilePath and returns whether the delete succeeded.
     */
    public boolean deleteFile(){
        OkyFile file = new OkyFile(getFilePath(), context, false);
        return file.delete();
    }

    /**
     * Implemented in native code, which must be loaded before preallocateFile calls it with
     * useNativeFileAllocation set.
     */
    public native int createEmptyFileJNI(String filePath, long fileSize);
}
