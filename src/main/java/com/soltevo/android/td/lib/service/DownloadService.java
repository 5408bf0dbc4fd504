/*
 * Runs downloads and uploads as an Android service driven by intents: onStartCommand hands each
 * action to dispatchAction, which creates, queues, starts, resumes, pauses, cancels or removes
 * entries in the shared static downloadQueue. A new request is read from the intent extras by
 * readRequestBundle and turned into the static currentDownload by createDownload. It is then
 * matched against the queue or added to it through queueFromBundle, queueIfNotExists and
 * enqueueDownload. processQueue, run on low-priority threads, starts stalled or all pending items
 * up to the concurrency limit, while a time-listener thread ticks each download and drops entries
 * marked for removal. Queue reads and writes are mostly made under queueLock, and the static
 * helpers rely on serviceContext, which onCreate sets.
 */
package com.soltevo.android.td.lib.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v7.app.NotificationCompat;

import com.soltevo.android.udmpro.R;
import com.soltevo.android.config.AppConfig;
import com.soltevo.android.td.base.DownloadConfig;
import com.soltevo.android.td.base.RequestCodes.DownloadState;
import com.soltevo.android.td.base.SettingsActivity;
import com.soltevo.android.td.database.DownloadDatabase;
import com.soltevo.android.td.lib.Download;
import com.soltevo.android.td.lib.DownloadHelper;
import com.soltevo.android.td.ui.DownloadQueueFragment;
import com.soltevo.android.ui.MimeTypeTable;
import com.soltevo.android.ui.Notifier;
import com.soltevo.android.ui.OkyFile;
import com.soltevo.android.ui.UiUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.ListIterator;

/**
 * Downloading Service
 */


public class DownloadService extends Service {
    
    /**
     * Target folder for the next created download; readRequestBundle sets it from the "localDir"
     * extra, or from the last used folder when that extra is absent.
     */
    public String localDir;

    /**
     * Upload target read from the "uploadUrlPath" extra; together with uploadFlag it decides
     * whether the request has a usable source.
     */
    private String uploadUrlPath;
    private String fileId;
    private String remoteFileName;
    private String parentFolderId;
    private String parentFolderName;
    /**
     * These request fields are overwritten on every URL intent by readRequestBundle and are copied
     * onto the new Download in createDownload, or onto an already queued match in
     * queueIfNotExists.
     */
    private boolean overwriteFlag;

    private boolean restartFlag;
    public boolean autoRename;

    public boolean hasValidSource = true;
    private boolean uploadFlag;
	/**
	 * Boxed so it can be null before any bundle has been read; enqueueDownload treats null the
	 * same as false.
	 */
	private Boolean queueOnlyFlag;

    /**
     * Byte length from the "contentLength" extra; it defaults to 0 when the extra is absent,
     * because Bundle.getLong returns 0 for a missing key.
     */
    private long contentLength;
    public String fileBaseName;

    /**
     * Also read from the "mode" extra on every request, so the value from the previous request
     * does not carry over once a bundle is present.
     */
    private boolean normalMode = false; // when true the download runs on a single thread

    public String referer;
    /**
     * Builds the static currentDownload from the request fields most recently read by
     * readRequestBundle, so that method must run first. The chunk count comes from settings unless
     * normalMode forces it to 1. Example: settings give 8 chunks and the request is an upload with
     * wifiOnlyMode off, so normalMode becomes true and n becomes 1. The download starts in
     * DOWNLOAD_PENDING, which is the only status queueIfNotExists will accept. flagValue is the
     * "restart" extra.
     */
    public void createDownload(boolean flagValue){
        int n = SettingsActivity.getNumChunks(serviceContext.getApplicationContext());

        // Uploads force normalMode when wifiOnlyMode is off. normalMode in turn forces a
        // single chunk.
        if (uploadFlag && !DownloadConfig.wifiOnlyMode) {
            // This assignment persists on the instance field until the next bundle overwrites it
            // from the "mode" extra.
            normalMode =true;
        }

        if(normalMode){
            n = 1; // one thread
            UiUtils.logDebug(TAG,"Download in Normal Mode");
        }else{
            UiUtils.logDebug(TAG,"Download in Accelerated Mode");
        }

        // currentUrl is static and was set just before this call by readRequestBundle, either to
        // the request URL or to "EMPTY_URL" for an upload that has no URL.
        currentDownload =  new Download(serviceContext.getApplicationContext(),
        localDir,fileBaseName,
        n,currentUrl, DownloadState.DOWNLOAD_PENDING, null,
        -1,contentLength,0,normalMode,DownloadConfig.persistentStateEnabled, "", "D");

        // restartFlag is set only when true, so a false value keeps whatever the Download
        // constructor left.
        if (flagValue) {
            currentDownload.restartFlag = flagValue;
        }

        currentDownload.isUpload = uploadFlag;
        if(uploadFlag)
            currentDownload.transferDirection = "U";
        else
            currentDownload.transferDirection = "D";

        // A null upload path leaves the Download's own uploadUrl untouched.
        if(uploadUrlPath != null)
            currentDownload.uploadUrl = uploadUrlPath;

        currentDownload.fileId = fileId; // in case of upload
        currentDownload.remoteFileName = remoteFileName;
        currentDownload.folderId = parentFolderId;
        currentDownload.folderName = parentFolderName;

        currentDownload.overwrite = overwriteFlag;

        currentDownload.referrerUrl = referer;

        // Only with auto-rename requested does the name pass through addDownload, which may add a
        // mime-type extension and pick a new name when the path clashes; its boolean result is not
        // used here.
        if(autoRename){
            currentDownload.autoRename = autoRename;
            addDownload(currentDownload, this);
        }
    }

    /**
     * Checks and adjusts the file name of a download that is about to be queued; it does not add
     * the download to downloadQueue. It returns false for a null or blank name, and otherwise
     * returns false unless a name clash sends the download to DownloadHelper.autoRenameDownload,
     * whose result is returned. initDb runs first so that downloadQueue is non-null before it is
     * indexed.
     */
    public static boolean addDownload(Download currentDownload, Context activity) {
        synchronized (queueLock) {
            if (currentDownload.fileName == null || currentDownload.fileName.trim().equals("")) {
                return false;
            }

            DownloadService.initDb(activity);
            // Keyed by file path, so the clash check below costs one lookup instead of a scan of
            // the queue.
            Hashtable<String, Download> queuedHash = indexByKey(downloadQueue);

            // append an extension from the mime type when the name has none
            if (!currentDownload.fileName.contains(".")) {
                MimeTypeTable myFileNamer = MimeTypeTable.getInstance(activity);
                MimeTypeTable.MimeEntry extEntry = myFileNamer.getEntryByType(currentDownload.mimeType);
                if (extEntry != null && extEntry.extension != null) {
                    // Example: a name "report" with a mime type whose table entry has extension
                    // "pdf" becomes "report.pdf", and originalFileName is updated to match. A name
                    // that already holds any dot, or a type with no entry, is left as is.
                    currentDownload.fileName = currentDownload.fileName + "." + extEntry.extension;
                    currentDownload.originalFileName = currentDownload.fileName;
                }
            }

            OkyFile test = new  OkyFile (currentDownload.getFilePath() ,activity,false);

            boolean exists = test.exists();

            boolean rename = false;
            // Because && binds tighter than ||, this is true when the file already exists on disk,
            // or when a different Download object in the queue holds the same path. The same
            // object found under its own path is not a clash.
            if (exists || (queuedHash.containsKey(currentDownload.getFilePath())) && queuedHash.get(currentDownload.getFilePath()) != currentDownload) {
                rename = DownloadHelper.autoRenameDownload(currentDownload, queuedHash);
                return rename;
            }

            return rename;
        }
    }

    /**
     * Maps each download's file path to the download. When two queued downloads share a path, the
     * later one in the list replaces the earlier one in the table.
     */
    public static Hashtable<String, Download> indexByKey(ArrayList<Download> queue) {
        Hashtable<String, Download> h = new Hashtable<String, Download>();

        for (Download b : queue) {
            h.put(b.getFilePath(), b);
        }
        return h;
    }

    /**
     * Lazy and idempotent under queueLock. The queue is loaded from the database only on the first
     * call, and only when persistentStateEnabled; otherwise it starts empty.
     */
    public static void initDb(Context context) {
        synchronized (queueLock) {
            UiUtils.logDebug(TAG, "Init DB");
            // Both checks are made under queueLock, so concurrent callers create at most one
            // database helper and load the queue once.
            if (dbHelper == null) {
                dbHelper = new DownloadDatabase(context);
            }
            if (downloadQueue == null) {
                if (DownloadConfig.persistentStateEnabled) {
                    UiUtils.logDebug(TAG, "Getting Queue from DB");
                    downloadQueue = dbHelper.getUnfinishedDownloads(context, null);
                } else {
                    downloadQueue = new ArrayList<Download>();
                }
            }
        }
    }

    private static final String TAG = "TurboDownloadService";
    public static ArrayList<Download> downloadQueue = null;
    public static int activeCount=0;
    private static Notification notification=null;
    public static Hashtable downloadsByKey=new Hashtable();

    /**
     * Read from DownloadConfig once, when the class is loaded.
     */
    public static int timerIntervalMs = DownloadConfig.maxSpeedLimitKbps;

    /**
     * Written only through setForegroundFlag and read through isForeground, both under queueLock.
     */
    public static boolean foregroundStarted = false;
    /**
     * Guards downloadQueue and the foreground flag. Java monitors are reentrant, so methods that
     * already hold it, such as markForeground calling isForeground, can lock it again.
     */
    static Object queueLock = new Object();

    /**
     * When true, processQueue and nextStartableIndex pick every eligible download instead of only
     * those with stalledFlag set. startQueueThread sets it, and pauseAllDownloads,
     * cancelAllDownloads and stopIfIdle clear it.
     */
    public static boolean resumeAllPending = false;

    public static String currentUrl =null;
    /**
     * Shared across intents: createDownload sets it, readRequestBundle clears it when a request
     * carries a notification id or no usable source, and queueFromBundle marks it consumed once it
     * has been queued.
     */
    public static Download currentDownload=null;
    public static boolean foregroundShown = false;
    public Handler handler;
    public static String fromSource=null;
    private NotificationManager notificationManager;

    static boolean alarmWake = false;
    /**
     * The live service instance, kept in a static field so the static helpers can send broadcasts,
     * show toasts and read settings; it is set in onCreate.
     */
    protected static Service serviceContext;
    private static WifiManager.WifiLock wifiLock;
    private static PowerManager.WakeLock wakeLock=null;
    private static boolean maxConcurrentWarned;
    public static DownloadDatabase dbHelper=null;
    public static Intent lastIntent=null;

    @Override
    public void onCreate() {
        UiUtils.logDebug(TAG,"debug: Creating TurboDownloadService");

        // The Handler binds to the thread that runs onCreate, which for a service is the main
        // thread.
        handler = new Handler();
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A high-performance Wi-Fi lock keeps the radio at full power while the screen is off.
        int wifiLockMode = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
        String WAKELOCK_KEY = "WAKELOCK_KEY";
        wifiLock = wifiManager.createWifiLock(wifiLockMode, WAKELOCK_KEY);
        // With reference counting off, one release frees the lock however many times acquireLocks
        // took it, so releaseLocks never has to balance calls.
        wifiLock.setReferenceCounted(false);

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off; it is also not reference
        // counted.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TDM");
        wakeLock.setReferenceCounted(false);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        serviceContext = this;

        // Loads or creates the queue as soon as the service exists, so later intent handlers can
        // rely on downloadQueue being non-null.
        if(serviceContext!=null)
            initDb(serviceContext.getApplicationContext());

        if(DownloadHelper.imageLoader ==null)
            DownloadHelper.imageLoader = DownloadHelper.createBlankFileLoader(serviceContext.getApplicationContext());

        // alarmWake is static and is cleared in shutdownService. When the service was started by
        // the retry alarm but interval auto-retry has since been turned off in settings, the
        // repeating alarm is canceled here.
        if(alarmWake){
            UiUtils.logDebug(TAG,"Woken up by Alarm");
            if(DownloadConfig.notifyOnError) {
                UiUtils.logDebug(TAG, "Seems Enable Alarm is selected in settings");
                if (!SettingsActivity.isAutoRetryOnInterval(serviceContext)) {
                    UiUtils.logDebug(TAG, "Alarm is disabled, canceling further alarms");
                    DownloadHelper.cancelRetryAlarm(serviceContext);
                }
            }
        }

    }

    /**
     * Promotes the service to the foreground only when the foreground setting is on and it is not
     * already there, so repeated requests do not post the notification again.
     */
    private void startForegroundIfNeeded() {
        if(SettingsActivity.isForeground(this) ){
            if(!isForeground()) {
                UiUtils.logDebug(TAG,"First time running service start on the foreground");
                // shortDelayMillis is passed as the notification id given to startForeground.
                showForegroundNotification(AppConfig.appShortName+" Service Started", DownloadConfig.shortDelayMillis);
            }
        }
    }

    private static boolean isForeground() {
        synchronized (queueLock) {
            return foregroundStarted;
        }
    }

    /**
     * Broadcasts the list-changed action to any listeners. The flag on DownloadQueueFragment is
     * set even when serviceContext is null, so that screen reloads the next time it resumes.
     */
    public static void sendListUpdated() {
        if(serviceContext!=null) {
            serviceContext.sendBroadcast(new Intent(DownloadConfig.downloadListUpdatedIntentAction));
            UiUtils.logDebug(TAG, "Sending list updated broadcast");
        }
        DownloadQueueFragment.refreshOnResume = true;
    }

    public void sendDownloadStarted() {
        if(serviceContext!=null) {
            serviceContext.sendBroadcast(new Intent(DownloadConfig.downloadStartedIntentAction));
            UiUtils.logDebug(TAG, "Sending download started broadcast");
        }
    }




    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null makes this a started-only service; clients talk to it through intents
        // sent to onStartCommand.
        return null;
    }

    /**
     * Each lock is released only when it exists and is held, so this is harmless when onCreate
     * never ran or the locks were never taken.
     */
    private static void releaseLocks() {
        if (wifiLock != null && wifiLock.isHeld()) {
            UiUtils.logDebug(TAG, "Release Wifi lock...");
            wifiLock.release();
        }

        if (wakeLock != null && wakeLock.isHeld()) {
            UiUtils.logDebug(TAG, "Release Wake lock...");
            wakeLock.release();
        }
        
    }



    /**
     * Builds an ongoing notification that opens the main activity when tapped, then makes the
     * service a foreground service. tag is the notification id, and startForeground with the same
     * id replaces the notification that is already shown.
     */
    private static void showForegroundNotification(String message, int tag) {
        PendingIntent contentIntent;
        // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent and refreshes its
        // extras on each call.
        contentIntent = PendingIntent.getActivity(serviceContext.getApplicationContext(), 0, new Intent(serviceContext.getApplicationContext(), DownloadConfig.mainActivityClass), PendingIntent.FLAG_UPDATE_CURRENT);

        notification = new NotificationCompat.Builder(serviceContext)
                .setContentIntent(contentIntent)
                .setContentTitle(AppConfig.appShortName +" Service")
                .setContentText(message)
                .setSmallIcon(DownloadConfig.pendingStatusIcon)
                .setLargeIcon(BitmapFactory.decodeResource(serviceContext.getResources(), DownloadConfig.downloadRunningImage))
                .build();

        // show , set flags, then start foreground ..
        notification.tickerText = message;
        // FLAG_ONGOING_EVENT keeps the user from swiping the notification away while the service
        // is in the foreground.
        notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;

        serviceContext.startForeground(tag, notification);
        markForeground();
    }


    /**
     * Sets foregroundStarted and foregroundShown together under queueLock so both flags change at
     * once; stopIfIdle later clears foregroundStarted when the service leaves the foreground.
     */
    private static void markForeground() {
        synchronized (queueLock) {
            if (!isForeground()) {
                setForegroundFlag(true);
                foregroundShown = true;
            }
        }
    }

    /**
     * Both locks are taken only when the Wi-Fi setting is enabled; otherwise a running transfer
     * holds neither lock. Checking isHeld first keeps the debug log to the first real acquisition.
     */
    private static void acquireLocks() {
        UiUtils.logDebug(TAG, "acquireLocks");

        if(SettingsActivity.isWifiOnEnabled(serviceContext.getApplicationContext())){
            if (!wifiLock.isHeld()) {
                UiUtils.logDebug(TAG, "Acquire Wifi lock...");
                wifiLock.acquire();
            }

            if (!wakeLock.isHeld()) {
                UiUtils.logDebug(TAG, "Acquire Wake lock...");
                wakeLock.acquire();

            }
        }

    }


    /**
     * Clears resumeAllPending and every stalledFlag before pausing, so a following processQueue or
     * nextStartableIndex will not pick the paused items up again. Only running downloads are
     * paused; pauses complete asynchronously.
     */
    private static void pauseAllDownloads() {
        synchronized (queueLock) {
            resumeAllPending = false;
            for (int i = 0; i < downloadQueue.size(); i++) {
                downloadQueue.get(i).stalledFlag = false;
            }

            for (int i = 0; i < downloadQueue.size(); i++) {
                pauseIfRunning(downloadQueue.get(i));
            }
        }
    }

    /**
     * Clears resumeAllPending, then cancels every queued download and removes its notification.
     * The downloads stay in the queue with their new status.
     */
    private void cancelAllDownloads() {
        synchronized (queueLock) {
            resumeAllPending = false;
            for (int i = 0; i < downloadQueue.size(); i++) {
                cancelDownload(downloadQueue.get(i), true);
            }

        }
    }

    /**
     * Cancels every download while keeping their notifications, then empties the queue and tells
     * listeners. It runs under queueLock so no other thread sees the queue half cleared.
     */
    private void cancelAndClear() {
        synchronized (queueLock) {
            for (int i = 0; i < downloadQueue.size(); i++) {
                cancelDownload(downloadQueue.get(i), false);
            }
            clearQueue();
            sendListUpdated();

        }
    }

    // if active
    private static void pauseIfRunning(Download download) {
        // Downloads in any other state, including pausing or paused, are left unchanged.
        if (download.currentStatus == DownloadState.DOWNLOAD_RUNNING) {
            download.pause(true); //  asynch
        }

    }

    /**
     * Puts a download into the queue and decides, from the mode setting, its status and
     * queueOnlyFlag, whether it only becomes DOWNLOAD_QUEUED or is started or resumed at once. A
     * download with restartFlag set, or one already in the list, is not added again. It always
     * ends by broadcasting the list update.
     */
    private void enqueueDownload(Download currentDownload, Bundle b) {
        synchronized (queueLock) {

            if (currentDownload.restartFlag == false && !downloadQueue.contains(currentDownload)) {


                if (DownloadConfig.allowCellularData && !downloadQueue.isEmpty()){
                    UiUtils.showLongCenterToast(this, getResources().getString(R.string.queueNotEmpty));
                    UiUtils.logDebug(TAG,"Queue is not empty!");
                    cancelAndClear();
                } else {
                    // The same Download object is later found by identity in the queue, and by URL
                    // and path in findQueuedDownload and findDownload.
                    downloadQueue.add(currentDownload);
                }
            }

            // Mode 1 starts downloads as they are queued, unless the request asked only to queue
            // them; any other mode only marks them queued and leaves starting to processQueue.
            if (SettingsActivity.getMode(serviceContext.getApplicationContext()) == 1) {
                if (queueOnlyFlag == null || !queueOnlyFlag) {

                    // stalledFlag marks the download as one that processQueue and
                    // nextStartableIndex may start or resume later, even when resumeAllPending is
                    // off.
                    currentDownload.stalledFlag = true;

                    // && binds tighter than ||, so the last term reads ((paused or failed) and
                    // upload and no proxy). Such uploads restart from the beginning with reset,
                    // while paused or failed downloads take the resume branch below.
                    if (currentDownload.currentStatus == DownloadState.DOWNLOAD_COMPLETED || currentDownload.currentStatus == DownloadState.DOWNLOAD_CANCELED
                            || currentDownload.currentStatus == DownloadState.DOWNLOAD_QUEUED || currentDownload.currentStatus == DownloadState.DOWNLOAD_PENDING
                            || (currentDownload.currentStatus == DownloadState.DOWNLOAD_PAUSED || currentDownload.currentStatus == DownloadState.DOWNLOAD_FAILED) && currentDownload.isUpload && !DownloadConfig.useProxy){
                        currentDownload.reset();
                        currentDownload.updateStatus(DownloadState.DOWNLOAD_QUEUED, true);
                        onDownloadQueued(currentDownload, b);

                        // The concurrency limit comes from settings; startDownload refuses, or
                        // shows a warning in debug builds, once that many downloads are active.
                        startDownload(currentDownload, SettingsActivity.getNumDownloads(serviceContext.getApplicationContext()));

                    } else if (currentDownload.currentStatus == DownloadState.DOWNLOAD_PAUSED || currentDownload.currentStatus ==DownloadState.DOWNLOAD_FAILED) {
                        resumeDownload(currentDownload,SettingsActivity.getNumDownloads(serviceContext.getApplicationContext()));
                    }

                } else {
                    // In queue-only mode, finished, canceled, queued and pending downloads are set
                    // to queued; paused and failed ones keep their status.
                    if (currentDownload.currentStatus == DownloadState.DOWNLOAD_COMPLETED || currentDownload.currentStatus == DownloadState.DOWNLOAD_CANCELED
                            || currentDownload.currentStatus == DownloadState.DOWNLOAD_QUEUED || currentDownload.currentStatus == DownloadState.DOWNLOAD_PENDING) {

                            currentDownload.updateStatus(DownloadState.DOWNLOAD_QUEUED, true);
                            onDownloadQueued(currentDownload, b);

                    } else if (currentDownload.currentStatus == DownloadState.DOWNLOAD_PAUSED) {

                    } else if (currentDownload.currentStatus == DownloadState.DOWNLOAD_FAILED) {
                    }
                }
            } else {
                if (currentDownload.currentStatus == DownloadState.DOWNLOAD_COMPLETED || currentDownload.currentStatus == DownloadState.DOWNLOAD_CANCELED
                        || currentDownload.currentStatus == DownloadState.DOWNLOAD_QUEUED || currentDownload.currentStatus == DownloadState.DOWNLOAD_PENDING) {
                    currentDownload.updateStatus(DownloadState.DOWNLOAD_QUEUED, true);
                    onDownloadQueued(currentDownload, b);

                } else if (currentDownload.currentStatus == DownloadState.DOWNLOAD_PAUSED) {
                } else if (currentDownload.currentStatus == DownloadState.DOWNLOAD_FAILED) {
                }
            }

            sendListUpdated();
            if (!SettingsActivity.isDownloadProgressShown(serviceContext.getApplicationContext()) && !currentDownload.restartFlag) {
                if (fromSource != null && fromSource.equals("turbod")) {
                }
                currentDownload.restartFlag = false;
            }
        }
    }

    /**
     * Returns the queued download with the same URL and the same local file path, or null when the
     * queue is not loaded or no match exists. Both must match, so one URL saved to two paths gives
     * two separate entries. Entries with a null URL are skipped.
     */
    public static Download findQueuedDownload(Download currentDownload) {
        synchronized (queueLock) {
            if (downloadQueue == null) return null;
            ListIterator<Download> iterator = downloadQueue.listIterator();
            Download queuedDownload = null;
            if (iterator != null) {
                while (iterator.hasNext()) {
                    queuedDownload = iterator.next();
                    if (queuedDownload != null && queuedDownload.urlPath != null && queuedDownload.urlPath.equals(currentDownload.urlPath)) {
                        if (queuedDownload.getFilePath().equals(currentDownload.getFilePath())) {
                            return queuedDownload;
                        }
                    }
                }
            }

            return null;
        }
    }

    /**
     * Starts a download that is not already running: it takes the locks, runs the two hook checks,
     * then starts it and broadcasts. A false result or an exception from either hook ends the
     * method before start, and a toast reports a checkDownload failure.
     */
    private void startDownloadItem(Download queuedDownload){
        UiUtils.logDebug(TAG, "itemStartDownload");
        if (queuedDownload.currentStatus!=DownloadState.DOWNLOAD_RUNNING) {
            // The locks are taken before the checks, so they stay held even when a check then
            // returns early.
            acquireLocks();

            try {
                if(!checkDownload(queuedDownload)) {
                    UiUtils.showLongCenterToast(serviceContext, getResources().getString(R.string.failureResetDownload));
                    return;
                }

            } catch (Exception e){
                UiUtils.showShortCenterToast(serviceContext,""+e);
                return;
            }
                try {
                    if(!addDownloadExtra(queuedDownload,null)) return;
                } catch (Exception e1) {
                    e1.printStackTrace();
                    return;
                }

            queuedDownload.start();
            sendDownloadStarted();

        }
    }

    /**
     * Hook run before a download starts; here it only takes queueLock and returns true, and a
     * false result would make startDownloadItem show a reset-failure toast and skip the start.
     */
    public boolean checkDownload(Download queuedDownload){
        synchronized (queueLock) {
            return true;
        }

    }

    /**
     * Resumes only paused or failed downloads and only while fewer than max are active. Example:
     * max 3 and countActive 3 means no resume, and the one-time warning appears only in debug
     * builds. Other statuses produce an error toast in debug builds.
     */
    private void resumeDownload(Download d, int max) {
        UiUtils.logDebug(TAG,"resumeDownload");

        int n = countActive();

        if (d.currentStatus == DownloadState.DOWNLOAD_PAUSED || d.currentStatus==DownloadState.DOWNLOAD_FAILED) {

            if (n < max) {
                    resumeDownloadNow(d);
            } else {
                if (DownloadConfig.debugEnabled) {
                    showMaxConcurrentWarning(false);
                }
            }
        } else {

            if(DownloadConfig.debugEnabled) {
                logInvalidStatus();
            }
        }
    }

    private static void logInvalidStatus() {
        UiUtils.showShortTopToast(serviceContext, serviceContext.getResources().getString(R.string.invalidStatusPleaseRestart));
    }

    private void startDownload(Download d,int max) {
        UiUtils.logDebug(TAG,"startDownload");
        int n = countActive();

        // Unlike resumeDownload, this also accepts queued and canceled downloads, and
        // startDownloadItem begins the transfer with start instead of resume.
        if (d.currentStatus == DownloadState.DOWNLOAD_QUEUED || d.currentStatus == DownloadState.DOWNLOAD_CANCELED
                || d.currentStatus == DownloadState.DOWNLOAD_FAILED || d.currentStatus == DownloadState.DOWNLOAD_PAUSED) {

            if (n < max) {
                  startDownloadItem(d);
            } else {
                if (DownloadConfig.debugEnabled) {
                        showMaxConcurrentWarning(false);
                }
            }

        } else {
            if(DownloadConfig.debugEnabled) {
                logInvalidStatus();
            }
        }
    }

    /**
     * Called from processQueue while queueLock is held, so the index is still valid for the list
     * it was taken from.
     */
    private void startQueued(int i){
        startDownloadItem(downloadQueue.get(i));
    }

    /**
     * Queues the pending currentDownload at most once. After queueing it is marked consumed, so a
     * later bundle that creates no new download cannot queue the same object again. A null or
     * consumed currentDownload still reaches queueIfNotExists, which ignores null.
     */
    private void queueFromBundle(Bundle b) {
         Download tempCurrent=null;
            if (DownloadService.currentDownload !=null && !DownloadService.currentDownload.consumed) {
                tempCurrent = DownloadService.currentDownload;
            }

        queueIfNotExists(tempCurrent, b);
        if (tempCurrent != null) {
            tempCurrent.consumed = true; // consumed not to queue in case more than one download is added
        }
    }

    /**
     * Only a download still in DOWNLOAD_PENDING, which is how createDownload builds it, is
     * handled. When an entry with the same URL and path already exists, that entry is reused and
     * refreshed with the request's direction, overwrite flag, referrer and length, and the new
     * object is dropped.
     */
    private void queueIfNotExists(Download currentDownload, Bundle b) {
        UiUtils.logDebug(TAG,"queueDownloadIfNotExists");

        if (currentDownload != null && (currentDownload.currentStatus==DownloadState.DOWNLOAD_PENDING)) {

            Download queuedDownload = findQueuedDownload(currentDownload);
            if (queuedDownload != null) {
                    queuedDownload.isUpload = uploadFlag;
                    if(uploadFlag)
                        queuedDownload.transferDirection = "U";
                    else
                        queuedDownload.transferDirection = "D";

                queuedDownload.overwrite = overwriteFlag;
                queuedDownload.referrerUrl = referer;
                queuedDownload.contentLength = contentLength;

            }

            // Three cases: no match queues the new download; a match with restart requested
            // re-enters enqueueDownload using the queued entry; a plain match restarts or resumes
            // the existing entry according to its state.
            if (queuedDownload==null) {
                currentDownload.restartFlag = false;
                enqueueDownload(currentDownload, b);
            } else if (queuedDownload!=null && currentDownload.restartFlag) {

                queuedDownload.restartFlag = true;
                enqueueDownload(queuedDownload, b);

            } else if (queuedDownload!=null) {
                UiUtils.logDebug(TAG,"Download already in the queue ");
                currentDownload.restartFlag = false;

                // A running match is left alone. For others, branch order matters: a paused
                // download resumes; an upload with a real upload URL resumes; an upload still
                // marked "EMPTY_URL" starts afresh; failed, canceled or completed entries are
                // queued again; queued ones start.
                if (queuedDownload!=null && !(queuedDownload.currentStatus == DownloadState.DOWNLOAD_RUNNING)) {
                    if (queuedDownload.currentStatus == DownloadState.DOWNLOAD_PAUSED && !queuedDownload.isUpload) {
                        resumeDownload(queuedDownload, SettingsActivity.getNumDownloads(serviceContext.getApplicationContext()));
                    } else if (queuedDownload.isUpload && queuedDownload.uploadUrl != null && !queuedDownload.uploadUrl.equals("EMPTY_URL")) {
                        resumeDownload(queuedDownload, SettingsActivity.getNumDownloads(serviceContext.getApplicationContext()));
                    } else if(queuedDownload.isUpload && queuedDownload.uploadUrl != null && queuedDownload.uploadUrl.equals("EMPTY_URL")) {
                        startDownloadItem(queuedDownload);
                    } else if ((queuedDownload.currentStatus == DownloadState.DOWNLOAD_FAILED || queuedDownload.currentStatus == DownloadState.DOWNLOAD_CANCELED || queuedDownload.currentStatus == DownloadState.DOWNLOAD_COMPLETED)) {
                        enqueueDownload(queuedDownload, b); // we shall add the queued, not the new one.
                    } else if (queuedDownload.currentStatus == DownloadState.DOWNLOAD_QUEUED) {
                        startDownloadItem(queuedDownload);
                    }
                }
            }

        }


    }

    /**
     * Hook run before each start or resume; returning false or throwing stops the transfer from
     * starting. Here it always returns true.
     */
    public boolean addDownloadExtra(Download queuedDownload, Bundle b) {
        UiUtils.logDebug(TAG,"addDownloadExtra");
        return true;
    }

    /**
     * Hook called each time enqueueDownload moves a download to DOWNLOAD_QUEUED; it does nothing
     * here.
     */
    public void onDownloadQueued(Download queuedDownload, Bundle b) {
    }

    /**
     * Running downloads are stopped on another thread, so their status changes later. Paused,
     * queued and failed ones become canceled at once, while pending, completed or already canceled
     * downloads keep their status. clearNotification also removes the notification whose id is the
     * download's notificationIcon.
     */
    private void cancelDownload(Download d, boolean clearNotification) {
        if (d.currentStatus == DownloadState.DOWNLOAD_RUNNING) {
            stopDownloadAsync(d);

        } else if (d.currentStatus == DownloadState.DOWNLOAD_PAUSED || d.currentStatus == DownloadState.DOWNLOAD_QUEUED || d.currentStatus == DownloadState.DOWNLOAD_FAILED) {
            d.updateStatus(DownloadState.DOWNLOAD_CANCELED, true); // refresh
        } else if (d.currentStatus == DownloadState.DOWNLOAD_CANCELING) {
            // do nothing
        } else if (d.currentStatus == DownloadState.DOWNLOAD_FAILING) {
        } else if (d.currentStatus == DownloadState.DOWNLOAD_PAUSING) {
        }

        if (clearNotification)
            Notifier.cancelNotification(serviceContext, d.notificationIcon);
    }


    private static void stopDownloadAsync(final Download d) {
        // Allocation is stopped before stop() runs. The separate thread keeps callers holding
        // queueLock from blocking on the stop.
        d.stopAllocating();
        new Thread(new Runnable() {
            @Override
            public void run() {
                d.stop();
            }
        }).start();
    }

    /**
     * Takes the locks and runs the addDownloadExtra hook before resuming; a false result or an
     * exception from the hook leaves the download as it was. Callers such as resumeDownload have
     * already checked status and the concurrency limit.
     */
    private void resumeDownloadNow(Download download) {
        acquireLocks();
        try {
            if(!addDownloadExtra(download,null)) return;
        } catch (Exception e1) {
            e1.printStackTrace();
            return;
        }

        download.resume();
        sendDownloadStarted();

    }

    /**
     * Walks the queue from index i to the end, starting or resuming eligible downloads while fewer
     * than n are active. Paused and failed entries are tried first, and queued ones are considered
     * only when that test fails. With no network it only shows a toast. When nothing started,
     * nothing is active and the stop-service setting is on, the service shuts down.
     */
    private void processQueue(int n, int i, boolean alarmFlag) {
        synchronized (queueLock) {

            boolean startedAny = false;
            if (!DownloadService.isInternetAvailable(serviceContext)) {
                UiUtils.showShortCenterToast(serviceContext, getResources().getString(R.string.internetNotAvail));

            } else {
                // activeCount is refreshed once, then increased locally for each start. Example: n
                // 2 and one download running gives activeCount 1; a stalled paused entry resumes
                // and makes it 2, and a stalled queued entry after it is skipped because 2 < 2
                // fails.
                activeCount =  countActive();

                for (; i < downloadQueue.size(); i++) {
                    Download d = downloadQueue.get(i);
                    // After alarm wake-ups, downloads that have used up their retry budget are
                    // skipped. The error is appended only when the count equals the limit exactly;
                    // the increment then pushes it past the limit. Example: limit 3 and trials 3
                    // appends once and makes it 4, and later passes append nothing.
                    if (alarmFlag && d.autoRetryTrials >= SettingsActivity.getAutoRetryTrials(serviceContext)) {
                        UiUtils.logDebug(TAG, " Download reached Max Auto Retries " + d.fileName + " : " + d.autoRetryTrials);
                        if (d.autoRetryTrials == SettingsActivity.getAutoRetryTrials(serviceContext)) {
                            d.appendError("Download reached Max Auto Retries, please resume manually");
                            d.autoRetryTrials++; // to avoid infinite
                        }
                    } else {
                        if (alarmFlag)
                            d.autoRetry = true;
                        else
                            d.autoRetry = false;

                        boolean countPaused;  // incase of paused
                        // Paused downloads count for alarm runs only when the include-paused
                        // setting is on; for manual runs they always count. Failed downloads are
                        // always eligible.
                        if (SettingsActivity.isAutoRetryIncludePaused(serviceContext) && alarmFlag) {
                            countPaused = d.currentStatus == DownloadState.DOWNLOAD_PAUSED;
                        } else if (!alarmFlag)
                            countPaused = d.currentStatus == DownloadState.DOWNLOAD_PAUSED;
                        else
                            countPaused = false;

                        boolean shouldResume = countPaused || (d.currentStatus == DownloadState.DOWNLOAD_FAILED);
                        // Eligible items still start only if they were marked stalled or
                        // resumeAllPending is on, which lets a targeted run skip items the user
                        // paused.
                        if (shouldResume && (d.stalledFlag || resumeAllPending)) {
                            if (activeCount < n) {
                                acquireLocks();
                                startForegroundIfNeeded();
                                if (alarmFlag)
                                    UiUtils.logDebug(TAG, "Resume Download after Alarm " + d.fileName + " : " + d.autoRetryTrials);

                                // resumeDownload checks the count again against the settings
                                // limit, so when n differs from that limit the stricter of the two
                                // applies.
                                resumeDownload(d, SettingsActivity.getNumDownloads(serviceContext.getApplicationContext()));
                                activeCount++;
                                startedAny = true;
                            }
                        } else {
                            boolean countQueued;  // incase of queued
                            if (SettingsActivity.isAutoRetryIncludePaused(serviceContext) && alarmFlag) {
                                countQueued = d.currentStatus == DownloadState.DOWNLOAD_QUEUED;
                            } else if (!alarmFlag)
                                countQueued = d.currentStatus == DownloadState.DOWNLOAD_QUEUED;
                            else
                                countQueued = false;

                            if (countQueued && (d.stalledFlag || resumeAllPending )) {
                                if ( activeCount < n) {
                                    acquireLocks();
                                    startForegroundIfNeeded();
                                    if(alarmFlag)
                                    UiUtils.logDebug(TAG, "Start Download after Alarm " + d.fileName + " : " + d.autoRetryTrials );
                                    startQueued(i);
                                    activeCount++;
                                    startedAny = true;
                                }
                            }
                        }
                    }
                }

                // countActive is called again here instead of reading activeCount, because starts
                // run asynchronously and downloads can finish while the loop runs.
                if(!startedAny && countActive()==0 && SettingsActivity.isStopServiceEnabled(this)){
                    shutdownService(alarmFlag);
                }
            }
        }
    }

    /**
     * Shows the limit-exceeded toast only once per process unless override is true; nothing in
     * this class clears maxConcurrentWarned.
     */
    public static void showMaxConcurrentWarning(boolean override) {
        if(!maxConcurrentWarned || override) {
            maxConcurrentWarned =true;
            UiUtils.showLongTopToastAgain(serviceContext, serviceContext.getResources().getString(R.string.maxConcurrentDownloadsExceededWaitOrChangeSettings));
        }
    }

    /**
     * Counts queue entries that DownloadHelper.isDownloadActive reports as active, and returns 0
     * when the queue is not loaded yet.
     */
    public static int countActive() {
        synchronized (DownloadService.queueLock) {
            int actN = 0;
            if (downloadQueue != null) {
                for (int i = 0; i < downloadQueue.size(); i++) {
                    if (DownloadHelper.isDownloadActive(downloadQueue.get(i))) {
                        actN++;
                    }
                }
            }

            return actN;
        }
    }

    /**
     * Handles the "next" action: it finds the entry matching currUrl and localPath, then continues
     * the queue from the next startable entry after it. Without break, the last matching index
     * wins, and when nothing matches m stays 0, so the scan begins at index 1.
     */
    private void retryDownloadByUrl(final int n, String currUrl, String localPath, final boolean alarmFlag) {

        int m = 0;
        for (int i = 0; i < downloadQueue.size(); i++) {

            Download download = downloadQueue.get(i);
            UiUtils.logDebug(TAG,"b.urlPath = "+download.urlPath+", b.urlPathAlt = "+download.altUrl+", currUrl = "+currUrl);
            if (download!=null && (download.urlPath!=null && download.urlPath.equals(currUrl))) {

                if (download.getFilePath().equals(localPath) && currUrl != null) {
                    m = i;
                }
            }

        }

        // nextStartableIndex starts at from + 1 and returns -1 when nothing qualifies, so any
        // found index is at least 1 and the check i > 0 below means a startable entry was found.
        final int i = nextStartableIndex(m, alarmFlag);

        if (isInternetAvailable(serviceContext) && i > 0) {

            startForegroundIfNeeded();

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // processQueue carries on from index i through to the end of the queue, not
                    // just the one entry. It runs on a minimum-priority thread so the intent
                    // handler returns at once.
                    processQueue(n, i, alarmFlag);
                }
            });
            t.setPriority(Thread.MIN_PRIORITY);
            t.start(); // process queue
        } else if(SettingsActivity.isStopServiceEnabled(this))
        {
            // Stops only when no entry is startable and nothing is active, so a running transfer
            // keeps the service alive.
            if (i <= 0 && countActive()<=0) {

                    shutdownService(alarmFlag);

            }
        }
    }

    /**
     * True only when an active network exists and reports itself connected; a connecting or
     * suspended network returns false.
     */
    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager conn = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conn.getActiveNetworkInfo();
        if (netInfo == null) {
            UiUtils.logDebug(TAG, "isInternetAvail, NO activeNetworkInfo");
            return false;
        }
        if (netInfo != null && netInfo.isConnected()) {
            UiUtils.logDebug(TAG, "isInternetAvail, activeNetworkInfo!");
            return true;
        }
        UiUtils.logDebug(TAG, "isInternetAvail, NO activeNetworkInfo");
        return false;
    }

    /**
     * Like isInternetAvailable, but it also requires the active network to be Wi-Fi.
     */
    static boolean isWifiAvailable(Context context) {

        ConnectivityManager conn = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conn.getActiveNetworkInfo();
        if (netInfo == null) {
            UiUtils.logDebug(TAG, "isInternetAvail, NO activeNetworkInfo");
            return false;
        }
        if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI && netInfo.isConnected()) {
            UiUtils.logDebug(TAG, "isInternetAvail, activeNetworkInfo!");
            return true;
        }
        UiUtils.logDebug(TAG, "isInternetAvail, NO activeNetworkInfo");
        return false;

    }


    /**
     * Always clears resumeAllPending, but releases the locks and leaves the foreground only when
     * no download is active, so running transfers keep their locks and notification.
     */
    private static void stopIfIdle() {

        resumeAllPending =false;

        if (DownloadService.countActive() == 0) {
            releaseLocks();

            // stopForeground(true) also removes the ongoing notification posted by
            // showForegroundNotification.
            serviceContext.stopForeground(true);
            setForegroundFlag(false);
        }

    }


    private static void setForegroundFlag(boolean b) {
        synchronized (DownloadService.queueLock) {
            DownloadService.foregroundStarted = b;
        }
    }


    /**
     * Runs processQueue over the whole queue, from index 0 and with the settings limit, on a
     * minimum-priority thread. resumeAllPending is written inside that thread, just before the
     * queue is processed.
     */
    private void startQueueThread(final boolean alarmFlag, final boolean batch) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The "batch" extra is inverted here. With batch true
                // only stalled downloads are picked; with batch false every eligible download is
                // picked.
                resumeAllPending = !batch;
                processQueue(SettingsActivity.getNumDownloads(DownloadService.serviceContext), 0, alarmFlag);
            }
        });
        t.setPriority(Thread.MIN_PRIORITY);
        t.start(); // run the thread

    }

    private void updateNetworks(){
    }

    /**
     * Fails only when the header value is exactly the empty string; a null value passes. Actions
     * that start or resume work call this first and stop early with a toast when it fails.
     */
    private boolean checkLoggedIn() {
        String userName = DownloadHelper.instance.getExtraHeader(serviceContext);
        if(userName!=null && userName.equals("")){
            UiUtils.showShortCenterToast(serviceContext, getResources().getString(R.string.pleaseLogIn));
            return false;
        }
        return true;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null){
            String action = intent.getAction();
            Bundle b = intent.getExtras();

            // Extras are passed even when null; only some branches check for null before reading
            // them.
            dispatchAction(action, b);
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new intents are pending, so queued work resumes only through a new intent or the retry
        // alarm.
        return START_NOT_STICKY;
    }

    /**
     * Sends each intent action to its handler. Start, resume, cancel, remove and pause find their
     * target by the "url" and "localPath" extras through findDownload. The URL action creates and
     * queues a new request, and the next and start-queue actions walk the queue.
     */
    private void dispatchAction(String action, Bundle b) {
        UiUtils.logDebug(TAG, "Set networks");
        updateNetworks();


        if(action.equals(DownloadConfig.urlIntentAction)) {

            UiUtils.logDebug(TAG, "Received ACTION_URL");

            if(!checkLoggedIn())
                return;

            // The service goes to the foreground before the request is read, so the notification
            // appears even when the bundle turns out to hold no usable source.
            startForegroundIfNeeded();
            readRequestBundle(b);
        }
        else if(action.equals(DownloadConfig.initIntentAction)){

        }
        else if(action.equals(DownloadConfig.nextIntentAction)) {

            if(!checkLoggedIn())
                return;

            if(serviceContext==null )
                return;

            if(b==null)
                return;

            String url = b.getString("url");
            String localPath = b.getString("localPath");
            // "auto" marks a run triggered by the retry alarm; a missing extra reads as false.
            boolean alarmFlag = b.getBoolean("auto");
            if (url!=null)
                retryDownloadByUrl(SettingsActivity.getNumDownloads(serviceContext.getApplicationContext()),url, localPath, alarmFlag);

        }
        else if(action.equals(DownloadConfig.startIntentAction)) {

            if(!checkLoggedIn())
                return;

            startForegroundIfNeeded();


            if(serviceContext==null )
                return;

            Download d = findDownload(b);

            if(d!=null)
                startDownload(d, SettingsActivity.getNumDownloads(serviceContext.getApplicationContext()));

        }

        else if(action.equals(DownloadConfig.resumeIntentAction)) {

            if(!checkLoggedIn())
                return;

            startForegroundIfNeeded();

            if(serviceContext==null )
                return;

            Download d = findDownload(b);

            if(d!=null){
                // Uploads cannot be resumed unless a proxy is used, so they get a toast instead;
                // downloads go through the usual status and limit checks.
                if(d.isUpload  && !DownloadConfig.useProxy)
                    UiUtils.showShortCenterToast(serviceContext,getResources().getString(R.string.resumeUploadsNotSupported));
                else
                    resumeDownload(d, SettingsActivity.getNumDownloads(serviceContext.getApplicationContext()));
            }
        }

        else if(action.equals(DownloadConfig.cancelIntentAction)){
            if(serviceContext==null )
                return;


            Download d = findDownload(b);

            if(d!=null) {
                cancelDownload(d, true);
            }

        }
        else if(action.equals(DownloadConfig.removeIntentAction)){
            if(serviceContext==null )
                return;


            String url = b.getString("url");
            boolean deleteFromDisk = b.getBoolean("deleteFromDisk");
            Download d = findDownload(b);

            if(d!=null){
                // A download that is still stopping or running cannot be removed yet. It is
                // flagged removeOnFinish and canceled, and runTimeListener drops it from the queue
                // once removedFlag is set.
                if(deleteFromDisk && (d.currentStatus == DownloadState.DOWNLOAD_CANCELING || d.currentStatus==DownloadState.DOWNLOAD_FAILING || d.currentStatus == DownloadState.DOWNLOAD_RUNNING || d.currentStatus == DownloadState.DOWNLOAD_PAUSING)) {

                    // still active: remove once it has stopped
                    d.removeOnFinish = true;
                    cancelDownload(d, true);

                }   else if(deleteFromDisk) {
                    // The file is deleted before the entry is removed, and only for downloads that
                    // are not active.
                    d.deleteFile();
                    removeDownload(d, true);
                } else if (d!=null) {
                    removeDownload(d, false);
                }
            }

        }

        else if(action.equals(DownloadConfig.pauseIntentAction)) {
            if(serviceContext==null )
                return;

            Download d = findDownload(b);

            if(d!=null) {
                UiUtils.logDebug(TAG, "Received Pause action for: " + d.urlPath);
                pauseIfRunning(d);

            }
        }

        else if(action.equals(DownloadConfig.pauseAllIntentAction)) {
            if(serviceContext==null )
                return;
            pauseAllDownloads();
        }
        else if(action.equals(DownloadConfig.cancelAllIntentAction)) {
                        if(serviceContext==null )
                            return;

                        cancelAllDownloads();
        }

        else if(action.equals(DownloadConfig.startQueueIntentAction)) {

            if(!checkLoggedIn())
                return;

            boolean auto = b.getBoolean("auto");
            boolean batch = b.getBoolean("batch");
                        if(serviceContext==null )
                             return;
            startQueueThread(auto, batch);
        }
    }

    /**
     * Returns the queued download whose URL and file path equal the "url" and "localPath" extras,
     * or null when none matches.
     */
    private Download findDownload(Bundle b) {

        String url = b.getString("url");
        String localPath =  b.getString("localPath");
        b.getBoolean("upload");

        synchronized (DownloadService.queueLock){
            for(int i=0; i<downloadQueue.size(); i++){
                Download d = downloadQueue.get(i);
                if(d!=null && d.urlPath.equals(url)) {
                    if(d.getFilePath().equals(localPath))
                        return d;
                }
            }
        }

        return null;
    }

    /**
     * Queued and failed downloads are marked canceled directly. Others go through cancelDownload,
     * which stops running ones asynchronously. The entry leaves the list at once in both cases,
     * even while a stop is still in progress.
     */
    private void removeDownload(Download d, boolean clearNotif) {
        synchronized (DownloadService.queueLock) {

            if (d.currentStatus == DownloadState.DOWNLOAD_QUEUED || d.currentStatus == DownloadState.DOWNLOAD_FAILED) {
                d.updateStatus(DownloadState.DOWNLOAD_CANCELED, true);

            } else {
                cancelDownload(d, clearNotif);
            }

            if(DownloadService.downloadQueue!=null)
                DownloadService.downloadQueue.remove(d);

            sendListUpdated();
        }
    }

    /**
     * Copies the request extras into the service fields and, when the request is not just a
     * notification tap, creates currentDownload and queues it. Missing keys read as null, false or
     * 0. Everything runs under queueLock so the process threads cannot interleave with a half-read
     * request.
     */
    private void readRequestBundle(Bundle b) {
        String urlPath = null;

        synchronized (queueLock) {
            int action=-1;
            if (b != null) {
                // Bundle.getInt returns 0 for a missing key, so requests without "notif" go down
                // the create-and-queue path below.
                action = b.getInt("notif");

                b.getString("action");

                urlPath = b.getString("url");
                fromSource = b.getString("from");
                normalMode = b.getBoolean("mode");
                restartFlag = b.getBoolean("restart");

                fileBaseName = b.getString("filebasename");
                localDir = b.getString("localDir");

                if(localDir==null)
                    localDir = SettingsActivity.getLastDir(this);

                uploadFlag = b.getBoolean("upload");
                uploadUrlPath = b.getString("uploadUrlPath");
                fileId =   b.getString("fileID");
                remoteFileName = b.getString("remoteFileName");
                parentFolderId =  b.getString("parentFolderID");
                parentFolderName =  b.getString("parentFolderName");
                queueOnlyFlag = b.getBoolean("queueOnly");
                overwriteFlag =  b.getBoolean("overwrite");
                contentLength = b.getLong("contentLength");
                referer = b.getString("referer");
                autoRename  = b.getBoolean("autorename");
            }

            // A download needs a URL and an upload needs an upload path. Example: an upload with
            // "uploadUrlPath" missing gives false, so currentDownload is cleared and
            // queueFromBundle queues nothing.
            if ((!uploadFlag && urlPath != null) || (uploadFlag && uploadUrlPath != null))
                hasValidSource = true;
            else
                hasValidSource = false;

            // a positive notification id means no new download is requested
            if(action > 0){
                currentDownload=null;
            } else {
                if ((!hasValidSource)) {
                    currentDownload=null;

                } else if (!uploadFlag && urlPath != null || uploadFlag && uploadUrlPath != null) {
                    // Uploads may arrive without a source URL; "EMPTY_URL" then stands in for it
                    // in currentUrl, and queueIfNotExists later treats an upload whose uploadUrl
                    // equals that string as needing a fresh start.
                    if(urlPath!=null)
                        currentUrl = urlPath.toString();
                    else
                        currentUrl = "EMPTY_URL";

                    UiUtils.logDebug(TAG, "Creating Download");

                    createDownload(restartFlag);
                    if (SettingsActivity.getMode(serviceContext.getApplicationContext()) != 1
                            && SettingsActivity.getMode(serviceContext.getApplicationContext()) == 2) {
                    }

                } else {
                    currentDownload=null;
                }

                // Runs even when currentDownload was just cleared; queueIfNotExists then does
                // nothing.
                queueFromBundle(b);
            }
        }
    }

    /**
     * Stops the service. It first releases locks and leaves the foreground when idle, then
     * schedules the retry alarm if interval retry is enabled and something is still pending,
     * otherwise cancels it. It does nothing when the service was never created.
     */
    public static void shutdownService(boolean alarmFlag) {
        UiUtils.logDebug(TAG, "Stopping service");
        if(serviceContext!=null) {
            stopIfIdle();
            // Cleared so the next onCreate does not treat a later start as an alarm wake-up.
            alarmWake = false;
            if(SettingsActivity.isAutoRetryOnInterval(serviceContext) && isDownloadPending(serviceContext, alarmFlag))
                DownloadHelper.scheduleRetryAlarm(serviceContext);
            else
                DownloadHelper.cancelRetryAlarm(serviceContext);

            serviceContext.stopSelf();
        }
    }

    /**
     * Assumes the queue is loaded; its only caller here, cancelAndClear, holds queueLock while
     * calling it.
     */
    public static void clearQueue(){
        downloadQueue.clear();
    }

    /**
     * The database is checked first when persistentStateEnabled. The in-memory queue is scanned only if
     * that found nothing and the header value is null or non-empty.
     */
    public static boolean isDownloadPending(Context activity, boolean alarmFlag){
        // The in-memory check returns at the first match: any failed entry, or with include-paused
        // on any queued or paused one. Alarm runs count an entry only while its trials are below
        // the limit. Example: limit 3, one failed entry with 3 trials and alarmFlag true gives
        // false.
        boolean pendingAny=false;
        String userName = DownloadHelper.instance.getExtraHeader(activity);
        // A new database helper is made on each call instead of using the shared dbHelper, so this
        // also works from static code after the service has stopped.
        DownloadDatabase dbHelper = new DownloadDatabase(activity);
        if (dbHelper == null) {
            UiUtils.logError(TAG, "isDownloadPending Could not get DB");
        } else {
            if (DownloadConfig.persistentStateEnabled) {
                UiUtils.logDebug(TAG, "arePendingDownloads Getting Queue from DB");
                pendingAny = dbHelper.hasFailedDownloads(activity, userName, SettingsActivity.isAutoRetryIncludePaused(activity), alarmFlag);
            }

            if( !pendingAny && downloadQueue!=null && (userName==null||!userName.equals("")))
            for (int i = 0; i < downloadQueue.size(); i++) {
                if(downloadQueue.get(i).currentStatus == DownloadState.DOWNLOAD_FAILED || SettingsActivity.isAutoRetryIncludePaused(activity)&& ( downloadQueue.get(i).currentStatus ==DownloadState.DOWNLOAD_QUEUED || downloadQueue.get(i).currentStatus ==DownloadState.DOWNLOAD_PAUSED))
                {
                    if(alarmFlag && (downloadQueue.get(i).autoRetryTrials< SettingsActivity.getAutoRetryTrials(activity))) {
                        return true;
                    }
                    else if (!alarmFlag)
                        return true;
                }
            }
        }

        return pendingAny;

    }

    /**
     * Returns the index of the first paused, queued or failed entry after from that is stalled, or
     * any such entry when resumeAllPending is on, and -1 otherwise. Entries over the retry limit
     * are skipped, and each scan that reaches one appends the message and adds another trial.
     */
    public static int nextStartableIndex(int from, boolean alarmFlag) {
        int startIndex = -1;
        // When from is the last index or beyond, the loop is skipped and -1 is returned.
        if (from + 1 < downloadQueue.size()) {
            for (int i = from+1; i < downloadQueue.size(); i++) { // start from the next one
                Download download = downloadQueue.get(i);
                    if (download.currentStatus == DownloadState.DOWNLOAD_PAUSED || download.currentStatus == DownloadState.DOWNLOAD_QUEUED || download.currentStatus == DownloadState.DOWNLOAD_FAILED) {
                        if (download.autoRetryTrials >= SettingsActivity.getAutoRetryTrials(serviceContext)) {
                            String errMsg = "Retry exceeded max auto trials, check Settings " + download.fileName + ", trials = " + download.autoRetryTrials;
                            UiUtils.logDebug(TAG, errMsg);
                            if (download.autoRetryTrials >= SettingsActivity.getAutoRetryTrials(serviceContext)) {
                                download.appendError(errMsg);
                                download.autoRetryTrials++; // to avoid infinite
                            }
                        } else if (resumeAllPending  || download.stalledFlag) {
                            startIndex = i;
                            break;
                        }
                    }
                }
        }

        return startIndex;
    }


    /**
     * Asks the service, through a "next" intent, to continue the queue after download d. The
     * intent is sent from a new minimum-priority thread; the lock covers only creating and
     * starting that thread, not the send.
     */
    public static void requestDownload(final Download d, final boolean autoRetry) {

        synchronized (DownloadService.queueLock) {

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    Intent serviceIntent = DownloadHelper.createServiceIntent(serviceContext, DownloadConfig.nextIntentAction);
                    Bundle bb = new Bundle();
                    bb.putBoolean("auto", autoRetry);
                    bb.putString("url", d.urlPath);
                    bb.putString("localPath", d.getFilePath());
                    serviceIntent.putExtras(bb);

                    serviceContext.startService(serviceIntent);
                }
            });
            t.setPriority(Thread.MIN_PRIORITY);
            t.start(); // run the thread

        }
    }

    /**
     * Sets timerStopped and wakes the time-listener thread, which waits on timerLock in
     * startTimeListener until this flag is true.
     */
    protected static void onTimeListenerStopped() {
        synchronized (DownloadService.timerLock) {
            UiUtils.logDebug(TAG, "DownloadServiceTimeListener Stopped");
            DownloadService.timerStopped = true;
            DownloadService.timerLock.notifyAll();
        }

    }

    /**
     * Starts true, so the first startTimeListener call launches the thread; runTimeListener sets
     * it back to true, through onTimeListenerStopped, when a pass finds nothing ticking.
     */
    public static boolean timerStopped=true;


    public static int timerMaxWait=99999;

    public static Thread timeListenerThread;

    public static Object timerLock = new Object();

    /**
     * Launches the single time-listener thread unless one is marked running. The thread ticks
     * downloads until none is active, then waits on timerLock until timerStopped is true before it
     * exits.
     */
    public static  void startTimeListener() {
        if(!timerStopped){
            UiUtils.logDebug(TAG,"DownloadServiceTimeListener already running");
            return;
        }


        timerStopped=false;
        timeListenerThread =  new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    UiUtils.logDebug(TAG, "DownloadServiceTimeListener Started...");


                    DownloadService.runTimeListener();
                    synchronized (timerLock) {

                        // Looping on the flag guards against spurious wake-ups; wait releases
                        // timerLock so onTimeListenerStopped can take it and set the flag.
                        while (!DownloadService.timerStopped) {
                            timerLock.wait();
                        }
                        timerLock.notifyAll();
                    }


                }
                catch (Exception e)
                { e.printStackTrace();
                 UiUtils.logError(TAG,"DownloadServiceTimeListener thread error: " + e.getMessage());
                }

                UiUtils.logDebug(TAG,"DownloadServiceTimeListener thread exited...");
            }
        }) ;

        timeListenerThread.setPriority(Thread.MIN_PRIORITY);
        timeListenerThread.setName("DownloadServiceTimeListener");
        timeListenerThread.start();

    }

    /**
     * Each pass sleeps one chunk interval, ticks every download whose own timer is running, and
     * removes entries flagged removeOnFinish whose removedFlag is set. It exits after a pass with
     * no ticking download, or at once when the queue is not loaded. An interrupted sleep is logged
     * and the pass goes on.
     */
    protected static void runTimeListener() {


        while (!timerStopped) {
            UiUtils.logDebug(TAG, "timeListener running");

            try {
                Thread.sleep(DownloadConfig.chunkIntervalMillis);
            } catch (InterruptedException e) {
                UiUtils.logError(TAG, "DownloadServiceTimeListener Interrupted");
            }

            if (downloadQueue == null)
                return;

            ArrayList<Download> removeQueue = new ArrayList<Download>();
            int active = 0;
            // The scan reads a copy taken under queueLock, as the service thread adds and removes
            // downloads meanwhile; the ticks run outside the lock.
            ArrayList<Download> queue;
            synchronized (queueLock) {
                queue = new ArrayList<Download>(downloadQueue);
            }

            for (int i = 0; i < queue.size(); i++) {
                Download download = queue.get(i);
                // Downloads with their own timer stopped are not ticked and do not count as
                // active, so a queue holding only paused or finished items ends the loop.
                if (!download.timerStopped) {
                    download.tick();
                    active++;
                }

                if (download.removeOnFinish && download.removedFlag) {
                    removeQueue.add(download);
                }
            }

            // Removal is made on the real list under queueLock; entries already removed elsewhere
            // are not affected, since remove just returns false for them.
            synchronized (queueLock) {
                for (int i = 0; i < removeQueue.size(); i++) {
                    Download download = removeQueue.get(i);
                    DownloadService.downloadQueue.remove(download);
                }
            }

            if (active == 0) {
                UiUtils.logDebug(TAG, "DownloadServiceTimeListener No downloads so stopping");
                onTimeListenerStopped();
            }
        }
    }

    /**
     * Uses isScreenOn below API level 20 and isInteractive from API level 20 on, where it replaces
     * the older call.
     */
    public static boolean isScreenOn(Context c){
        PowerManager powerManager = (PowerManager) c.getSystemService(POWER_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH)
        {
            return powerManager.isScreenOn();
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
        {
            return powerManager.isInteractive();
        }
        return true;
    }

}
