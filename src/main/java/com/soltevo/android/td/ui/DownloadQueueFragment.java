/*
 * Shows the download queue held in DownloadService.downloadQueue as a ListView of ParamMap rows,
 * each with a "filename" string and the "download" object, and turns menu choices into commands
 * for the download service. initialize sets the shared activity, creates the message handler and
 * views, loads queueItems from the service and binds a new DownloadListAdapter over it.
 * handleResume registers a broadcast receiver that reloads the list and starts a low-priority
 * timer thread that posts row refreshes to the main looper; handlePause undoes both. Context-menu
 * choices go through handleContextItem and options-menu choices through handleOptionsItem, where
 * bulk actions wait for a showConfirmDialog Yes click. Almost all state is static and shared, so
 * initialize must run before the other static methods, which read activity, listView, adapter and
 * summaryView without checks.
 */
package com.soltevo.android.td.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltevo.android.config.ActionTypes.Action;
import com.soltevo.android.udmpro.R;
import com.soltevo.android.td.base.DownloadConfig;
import com.soltevo.android.td.base.RequestCodes;
import com.soltevo.android.td.base.SettingsActivity;
import com.soltevo.android.td.lib.Download;
import com.soltevo.android.td.lib.DownloadHelper;
import com.soltevo.android.td.lib.DownloadListAdapter;
import com.soltevo.android.td.lib.SegmentedDownloadProgressBar;
import com.soltevo.android.td.lib.service.DownloadService;
import com.soltevo.android.ui.BaseFragment;
import com.soltevo.android.ui.ByteUtils;
import com.soltevo.android.ui.CommonActions;
import com.soltevo.android.ui.DisplayUtil;
import com.soltevo.android.ui.FileUtils;
import com.soltevo.android.ui.HelpDialog;
import com.soltevo.android.ui.ImageLoader;
import com.soltevo.android.ui.ParamMap;
import com.soltevo.android.ui.UiStrings;
import com.soltevo.android.ui.UiUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;

import static com.soltevo.android.td.base.RequestCodes.DownloadState.DOWNLOAD_CANCELED;
import static com.soltevo.android.td.base.RequestCodes.DownloadState.DOWNLOAD_CANCELING;
import static com.soltevo.android.td.base.RequestCodes.DownloadState.DOWNLOAD_COMPLETED;
import static com.soltevo.android.td.base.RequestCodes.DownloadState.DOWNLOAD_FAILED;
import static com.soltevo.android.td.base.RequestCodes.DownloadState.DOWNLOAD_FAILING;
import static com.soltevo.android.td.base.RequestCodes.DownloadState.DOWNLOAD_PAUSED;
import static com.soltevo.android.td.base.RequestCodes.DownloadState.DOWNLOAD_PAUSING;
import static com.soltevo.android.td.base.RequestCodes.DownloadState.DOWNLOAD_QUEUED;
import static com.soltevo.android.td.base.RequestCodes.DownloadState.DOWNLOAD_RUNNING;

public class DownloadQueueFragment extends BaseFragment {

    /**
     * Cleared by loadQueueFromService each time it finds a non-empty service queue.
     */
    public static ArrayList<String> queuedNames = new ArrayList<String>();
    /**
     * Row model for the list, rebuilt by updateDownloadList. The adapter is built over this list,
     * and queue order is kept when rows are filled, so row i here, adapter item i and
     * downloadQueue entry i name the same download until either list changes.
     */
    public static ArrayList<ParamMap> queueItems; //current queue model for display
    /**
     * Set to the fixed row layout in setupViews, then replaced in refreshAdapter by
     * DownloadHelper.getQueueRowLayout, so the value from refreshAdapter is the one the adapter
     * uses.
     */
    public static int rowLayoutId;
    public static int fileTypeViewId;
    public static int fileNameViewId;
    public static int listViewId;
    /**
     * Set by setupViews. Methods such as updateAllRows, updateKeepScreenOn and handleResume test
     * it for null before use.
     */
    public static ListView listView;
    /**
     * Replaced with a new adapter on every refreshAdapter call. Its selectionMode flag and
     * selectedItems table, keyed by download.seqId, drive all the "selected" actions.
     */
    public static DownloadListAdapter adapter;
    /**
     * Main-looper handler created once by createMessageHandler and passed to the dialogs opened
     * from the menus.
     */
    public static Handler messageHandler;

    private static int listLayoutId;
    private static int fileTimeViewId;
    private static int gapViewId;

    /**
     * The view found under gapViewId. The removal methods call requestFocusFromTouch on it after
     * the rows change.
     */
    private static TextView summaryView;
    /**
     * Looked up only when DownloadConfig.showWelcomeScreen is set, and stays null otherwise.
     */
    private static TextView currMemView;
    private static TextView maxMemView;
    private static TextView totalMemView;

    /**
     * refreshAdapter dismisses it inside a try block, so a null or already closed dialog is
     * ignored.
     */
    public static ProgressDialog progressDialog;
    /**
     * Set at the end of setupViews. updateMemory returns at once until it is true.
     */
    private static boolean viewsInitialized;

    /**
     * Consumed by handleResume, which scrolls to the last row only when listView exists and then
     * clears the flag.
     */
    public static boolean scrollToEndPending = false;
    public static boolean refreshPending = false;
    protected static String logTag = "QueueActivity";

    //Timer and broadcast receiver
    public static boolean timeListenerStopped = true;

    /**
     * Volatile so that a running timer loop sees at once when a newer startTimeListener call has
     * put another thread here, and stops.
     */
    private static volatile Thread timerThread;
    /**
     * Monitor the timer thread holds while it waits and calls notifyAll after its loop ends.
     */
    private static Object timerLock = new Object();

    /**
     * When set, the next handleResume reloads the list if listView exists, and clears the flag.
     */
    public static boolean refreshOnResume = false;

    /**
     * Last UiStrings.pendingText seen by updateDownloadList. A different non-null value forces a
     * database reload.
     */
    protected static String lastQueueKey = null;

    public int requestCode = 2100;

    /**
     * Sent as both subject and text by shareText().
     */
    static String shareText = "";

    /**
     * Case-insensitive order of whole strings. For example, "apple" sorts before "Banana" because
     * "apple" compares below "banana".
     */
    public Comparator<String> nameComparator = new Comparator<String>() {
        @Override
        public int compare(String first, String second) {
            return first.toString().compareToIgnoreCase(second.toString());
        }
    };

    // compares only the part after the last slash
    public Comparator<String> fileNameComparator = new Comparator<String>() {
        @Override
        public int compare(String first, String second) {
            // lastIndexOf returns -1 when there is no slash, so +1 yields 0 and the whole string
            // is compared. Example: "dl/Song.mp3" against "x/apple.txt" compares "Song.mp3" with
            // "apple.txt" and returns a positive value.
            return first.substring(first.lastIndexOf("/") + 1).compareToIgnoreCase(second.substring(second.lastIndexOf("/") + 1));
        }
    };

    /**
     * Resets every adapter row on a background thread. Rows that are running, pausing, failing or
     * canceling are skipped by resetDownloadAt, and the rest are put back into the queued state.
     */
    public static void enqueueAll() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                // adapter.getCount() is read on each pass, so the loop follows the adapter that is
                // current while it runs.
                for (int i = 0; i < adapter.getCount(); i++) {
                    //set restart flag for each download and enqueue
                    resetDownloadAt(i , false);
                }
                // The loop runs off the main thread, so the view refresh is posted to the main
                // looper instead of touching views here.
                refreshOnUiThread();
                UiUtils.showShortBottomToast(BaseFragment.activity, BaseFragment.activity.getResources().getString(R.string.downloadsReset));
            }
        });
        // A named, minimum-priority thread keeps the reset work from competing with the UI thread.
        t.setName("DownloadManagerItemEnqueueAll");
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * The service performs the cancel. notifyDataSetChanged only redraws rows with whatever status
     * they have at that moment.
     */
    public static void cancelAll() {
        DownloadHelper.sendCancelAllAction(activity);
        adapter.notifyDataSetChanged();
    }

    /**
     * Sends a cancel only for selected downloads that are running or paused. Selected downloads in
     * any other state are left alone.
     */
    public static void cancelSelected() {
        if (DownloadService.downloadQueue != null) {
            for (int i = 0; i < DownloadService.downloadQueue.size(); i++) {
                Download download = DownloadService.downloadQueue.get(i);
                // Selection is matched by seqId, not by row position, so it still works if the row
                // order and the service queue order differ.
                if (adapter != null && adapter.selectedItems.containsKey(download.seqId)) {
                    if (download.currentStatus == DOWNLOAD_RUNNING || download.currentStatus == DOWNLOAD_PAUSED) {
                        DownloadHelper.sendCancelAction(activity, download);
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Resets selected downloads that are completed, paused, failed or canceled, on a background
     * thread. Running and transitional downloads are skipped, and resetDownloadAt also rejects
     * them.
     */
    public static void enqueueSelected() {
        if (DownloadService.downloadQueue != null) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    for (int i = 0; i < DownloadService.downloadQueue.size(); i++) {
                        Download download = DownloadService.downloadQueue.get(i);


                        // The queue index i is passed to resetDownloadAt, which looks the download
                        // up through adapter.getItem(i). That relies on the adapter rows being in
                        // service queue order, as loadQueueFromService builds them.
                        if (adapter != null && adapter.selectedItems.containsKey(download.seqId)) {
                            if (download.currentStatus == DOWNLOAD_COMPLETED || download.currentStatus == DOWNLOAD_PAUSED || download.currentStatus == DOWNLOAD_FAILED || download.currentStatus == DOWNLOAD_CANCELED) {
                                //reset this download
                                resetDownloadAt(i, false);
                            }
                        }
                    }
                    // The redraw must happen on the main thread, so it is posted to a handler on
                    // the main looper.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    };
                    mainHandler.post(myRunnable);

                }
            });
            t.setName("DownloadManagerEnqueueSeleted");
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }
    }

    /**
     * Sorts the service queue into running downloads, selected stopped downloads and everything
     * else, marks the selected ones as stalled, and starts the batch service with clearSelection
     * true.
     */
    public static void startSelected() {
        if (DownloadService.downloadQueue != null && adapter != null) {
            ArrayList<Download> downloadsRunning = new ArrayList<Download>();
            ArrayList<Download> downloadsStopped = new ArrayList<Download>();
            ArrayList<Download> downloadsUnselected = new ArrayList<Download>();
            ArrayList<Download> allDownloads = new ArrayList<Download>();

            for (int i = 0; i < DownloadService.downloadQueue.size(); i++) {
                Download download = DownloadService.downloadQueue.get(i);
                // A running download goes into downloadsRunning whether or not it is selected, and
                // its stalledFlag is not changed.
                if (download.currentStatus == DOWNLOAD_RUNNING) {
                    downloadsRunning.add(download);
                } else if (adapter.selectedItems.containsKey(download.seqId)) {
                    if (download.currentStatus == DOWNLOAD_PAUSED || download.currentStatus == DOWNLOAD_QUEUED) {
                        downloadsStopped.add(download);
                    } else if (download.currentStatus == DOWNLOAD_FAILED || download.currentStatus == DOWNLOAD_CANCELED) {
                        //reset and queue
                        queueDownload(download, false);
                        downloadsStopped.add(download);
                    }
                    download.stalledFlag = true;
                } else {
                    // While DownloadService.resumeAllPending is set, unselected downloads keep
                    // their stalledFlag.
                    if (!DownloadService.resumeAllPending) {
                        //clear stalled status for rest
                        download.stalledFlag = false;
                    }
                    downloadsUnselected.add(download);
                }
            }

            allDownloads.addAll(downloadsRunning);
            allDownloads.addAll(downloadsStopped);
            //set timerInterval to number of running/previously paused selected downloads
            DownloadService.timerIntervalMs = allDownloads.size() - 1;
            allDownloads.addAll(downloadsUnselected);
            // enqueue is false, so startQueue does not set stalledFlag on the whole queue again.
            // The flags set above decide what the batch service picks up.
            startQueue(false, true);
        }
    }

    /**
     * Sends a pause only for selected downloads that are currently running.
     */
    public static void pauseSelected() {
        if (DownloadService.downloadQueue != null) {
            for (int i = 0; i < DownloadService.downloadQueue.size(); i++) {
                Download download = DownloadService.downloadQueue.get(i);
                if (adapter != null && adapter.selectedItems.containsKey(download.seqId)) {
                    if (download.currentStatus == DOWNLOAD_RUNNING) {
                        DownloadHelper.sendPauseAction(activity, download);
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends a delete for every selected row. When fromDisk is set and the download is not running
     * or in a transitional state, its path is collected and its row is left in queueItems, so that
     * row disappears only on a later reload such as updateReceiver's. All other selected rows are
     * removed locally at once.
     */
    public static void removeSelectedItems(boolean fromDisk) {
        if (DownloadService.downloadQueue != null) {
            ArrayList<ParamMap> removePendingDownloads = new ArrayList<ParamMap>();
            ArrayList<String> filePathsToRemove = new ArrayList<String>();
            for (int i = 0; i < queueItems.size(); i++) {
                ParamMap itemMap = (ParamMap) adapter.getItem(i);
                Download download = (Download) itemMap.get("download");
                if (adapter != null && adapter.selectedItems.containsKey(download.seqId)) {
                    if (fromDisk && !(download.currentStatus == DOWNLOAD_CANCELING || download.currentStatus == DOWNLOAD_FAILING || download.currentStatus == DOWNLOAD_RUNNING || download.currentStatus == DOWNLOAD_PAUSING)) {
                        filePathsToRemove.add(download.getFilePath());
                    } else {
                        removePendingDownloads.add(itemMap);
                    }
                    // The fromDisk flag goes to the service for every selected download, including
                    // those whose rows are removed locally.
                    DownloadHelper.sendDeleteAction(activity, download, fromDisk);
                }
            }
            // Rows are removed after the scan, so the index-based loop above never runs over a
            // list that is shrinking.
            for (int i = 0; i < removePendingDownloads.size(); i++) {
                ParamMap itemMap = removePendingDownloads.get(i);
                queueItems.remove(itemMap);
            }
            adapter.notifyDataSetChanged();
            summaryView.requestFocusFromTouch();

        }
    }

    /**
     * Invalidating the options menu makes onPrepareOptionsMenu rebuild the items for the current
     * selection mode.
     */
    @Override
    public void onResume() {
        super.onResume();
        UiUtils.logDebug(logTag, "onResume On Resume Called");
        handleResume();
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Resume steps shared by onResume and any external caller: listen for list-updated broadcasts,
     * make sure the timer runs, then apply any refresh or scroll that was deferred while the list
     * was not visible.
     */
    public static void handleResume()  {

        UiUtils.logDebug(logTag, "onResumeStatic On Resume Called");

        // Paired with unregisterReceivers in handlePause.
        registerReceivers();

        // timerThread is null before the first start. startTimeListener also checks the flag and
        // returns early if a timer is already running.
        if (timerThread == null || timeListenerStopped) {
            startTimeListener();
        }

        // The flag is cleared before the reload, and it stays set if listView is still null, so
        // the refresh waits for a later resume.
        if (refreshOnResume && listView != null) {
            refreshOnResume = false;
            DownloadHelper.updateImageLoaderMode(DownloadQueueFragment.activity);
            updateList();
        }

        if (scrollToEndPending && listView != null) {
            scrollToEndPending = false;
            scrollToEnd();
        }
        // Resets shared flags owned by TabbedActivity and HistoryFragment once the queue is
        // showing again.
        TabbedActivity.resumeFromExit =false;
        HistoryFragment.pendingTabReset = false;
    }

    @Override
    public void onPause() {
        UiUtils.logDebug(logTag, "onPause()");
        super.onPause();
        handlePause();
    }

    /**
     * Stops broadcast updates and the timer while the fragment is not visible. The timer thread
     * ends only after its current sleep, because nothing interrupts it.
     */
    public static void handlePause()  {
        UiUtils.logDebug(logTag, "onPauseStatic()");
        unregisterReceivers();
        stopTimeListener();
    }

    /**
     * Only sets the flag. The loop in runTimeListener checks it after each sleep, so at most one
     * more refresh can be posted after this call.
     */
    public static void stopTimeListener() {
        UiUtils.logDebug(logTag, "UI Time Listener Stopped");
        timeListenerStopped = true;
    }

    public static void runTimeListener() {
        // Only the stop flag, or a newer timer started by a resume that came before this one woke
        // up, ends this loop. Every exception, including an interrupt during sleep, is printed and
        // the loop continues, so a refresh is posted about once per
        // DownloadConfig.chunkIntervalMillis.
        while (!timeListenerStopped && timerThread == Thread.currentThread()) {
            try {
                UiUtils.logDebug(logTag, "timeListener running");
                // The refresh is posted before the sleep, so the rows update as soon as the timer
                // starts.
                refreshOnUiThread();
                Thread.sleep(DownloadConfig.chunkIntervalMillis);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // All context-menu handling is static so it can also be reached without a fragment
        // instance.
        return handleContextItem(item);
    }

    /**
     * Runs the context-menu action for the row at info.position. Menu item ids are Action
     * ordinals, set in the context-menu listener, so Action.values()[id] maps them back.
     */
    public static boolean handleContextItem(MenuItem item) {
        boolean handled = false;
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();

        // Returns true for a position that is no longer in the list, for example after the queue
        // was reloaded while the menu was open, so the click is consumed without acting on another
        // row.
        if (queueItems == null || queueItems.isEmpty() || info.position >= queueItems.size()) {
            return true;
        }

        ParamMap itemMap = queueItems.get(info.position);
        Download download = (Download) itemMap.get("download");

        Action action = Action.values()[item.getItemId()];
        switch (action) {
            // The download is reset and queued before the concurrency check, so when the limit is
            // reached it stays queued and a warning is shown, instead of being left untouched.
            case START_TURBO:
                queueDownload(download, false);
                download.isUpload =false;
                if (DownloadService.countActive()>= SettingsActivity.getNumDownloads(activity)) {
                    DownloadService.showMaxConcurrentWarning(true);
                    return true;
                }
                // Before starting, countActive is compared with the configured number of parallel
                // downloads. Example: with a limit of 3 and 3 active, the warning is shown and the
                // method returns.
                startDownloadAt(info.position);
                handled = true;
                break;
            case START_NORMAL:
                // Queued with restart true, which stores normalMode true and passes true to
                // updateStatus. It is then limited to one downloader.
                queueDownload(download, true);
                download.maxDownloaders = 1;
                download.normalMode = true;
                download.isUpload =false;
                if (DownloadService.countActive()>=SettingsActivity.getNumDownloads(activity)) {
                    DownloadService.showMaxConcurrentWarning(true);
                    return true;
                }
                startDownloadAt(info.position);
                handled = true;
                break;
            case UPLOAD:
                upload(download);
                handled = true;
                break;
            case PAUSE:
                pauseDownloadAt(info.position);
                handled = true;
                break;
            case RESUME:
                // An upload can be resumed only when DownloadConfig.useProxy is set. Otherwise
                // only a toast is shown and the item is still reported as handled.
                if (download.isUpload && !DownloadConfig.useProxy ) {
                    UiUtils.showShortCenterToast(activity, activity.getResources().getString(R.string.resumeUploadsNotSupported));

                }
                else{
                    // resumeDownloadAt acts only on paused or failed downloads, so a resume chosen
                    // for a download in any other state does nothing once the limit check passes.
                    if (DownloadService.countActive() >= SettingsActivity.getNumDownloads(activity)) {
                        DownloadService.showMaxConcurrentWarning(true);
                        return true;
                    }else {
                        resumeDownloadAt(info.position);
                    }
                }
                handled = true;
                break;
            case OPEN:
                openDownloadAt(info.position);
                handled = true;
                break;
            case PLAY:
                playAt(info.position);
                handled = true;
                break;
            case PLAY_WITH:
                playWithAt(info.position);
                handled = true;
                break;
            case OPEN_FOLDER:
                openFolderAt(info.position);
                handled = true;
                break;
            case OPENWITH:
                openWithAt(info.position);
                handled = true;
                break;
            case CANCEL:
                cancelDownloadAt(info.position);
                // updateAllRows redraws the visible rows at once instead of waiting for the next
                // timer tick.
                updateAllRows();
                handled = true;
                break;
            case UPDATE_URL:
                DownloadHelper.showUpdateUrlDialog(download, activity,
                        adapter, messageHandler);
                handled = true;
                break;
            case RENAME:
                DownloadHelper.showRenameDialog(download, activity, adapter, false, false,
                        messageHandler,false);
                handled = true;
                break;
            case REMOVE:
                // Removes the row by position in queueItems and sends a delete that keeps the
                // file.
                removeDownload(info.position, download, false);
                updateAllRows();
                handled = true;
                break;
            case SET_AUTH:
                // The menu offers SET_AUTH only for failed downloads that need auth, and this
                // check repeats that condition.
                if (download.needsAuth)
                    DownloadHelper.showAuthenticationDialog(activity, download);
                handled = true;
                break;
            case ENQUEUE:
                // The reset runs on a background thread. info is effectively final and captured by
                // the Runnable, so the position is the one the menu was opened for.
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        resetDownloadAt(info.position, false);
                        // Views may only be touched on the main thread, so the row update and
                        // notifyDataSetChanged are posted to the main looper.
                        Handler mainHandler = new Handler(Looper.getMainLooper());

                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                updateAllRows();
                                adapter.notifyDataSetChanged();
                            }
                        };

                        mainHandler.post(myRunnable);

                    }
                });
                t.setName("DownloadManagerItemEnqueue");
                t.setPriority(Thread.MIN_PRIORITY);
                t.start();
                handled = true;
                break;
            case REMOVE_AND_DELETE:
                // Deletes the database record first, then sends a delete with the file flag set
                // and drops the row.
                deleteDownload(download);
                removeDownload(info.position, download, true);
                handled = true;
                break;
            case SHARE:
                FileUtils.shareFile(activity, download.getFilePath(), download.fileName, "");
                handled = true;
                break;
            case GOTOORIGIN:
                // With preallocateFiles set, the referrer page is opened in the configured browser
                // activity. Otherwise a null class is passed to FileUtils.openUrl.
                if (DownloadConfig.preallocateFiles)  {
                    FileUtils.openUrl(activity, download.referrerUrl, DownloadConfig.browserActivityClass);
                }else{
                    FileUtils.openUrl(activity, download.referrerUrl, (Class) null);
                }
                handled = true;
                break;
            case CHECK_MD5_HASH:
                // An upload with no stored md5 first gets one from computeHash, then the usual
                // verification runs.
                if (download.isUpload && (download.md5 == null || download.md5.equals(""))) {
                    download.md5 = computeHash(download);
                }
                DownloadHelper.computeAndVerifyMd5(download, activity, messageHandler);
                handled = true;
                break;
            case ADD_MEDIA_LIB:
                // With pauseOnScreenOff off, nothing is scanned but the item still counts as
                // handled.
                if (DownloadConfig.pauseOnScreenOff) {
                    UiUtils.showLongCenterToast(activity, activity.getResources().getString(R.string.addingFileToMusicLib));
                    // The media scan is posted to the main looper after the toast is queued.
                    Handler mainHandler = new Handler(Looper.getMainLooper());

                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            FileUtils.scanMediaFile(activity, download.getFilePath());
                        }
                    };
                    mainHandler.post(myRunnable);
            }
                handled = true;
                break;
            case SHOW_ERROR:
                showErrorAt(info.position);
                handled = true;
                break;
            case PROPERTIES:
                DownloadHelper.showDownloadPropertiesShort(activity, adapter, info.position);
                handled = true;
                break;
            case DEBUG_PROPERTIES:
                DownloadHelper.showDownloadProperties(activity, adapter, info.position);
                handled = true;
                break;
            // Actions not listed here return false, so the click is not consumed.
            default:
                break;
        }

        return handled;
    }

    public static void upload(Download download) {
    }

    public static String computeHash(Download download) {
        return null;
    }

    /**
     * Stores restart as normalMode and passes it to updateStatus. reset() runs before the status
     * change so the download enters the queued state with cleared progress. Callers that need
     * other mode fields set them afterwards, as START_NORMAL does.
     */
    private static void queueDownload(Download download, boolean restart) {
        download.normalMode = restart;
        download.reset();
        download.updateStatus(DOWNLOAD_QUEUED, true);
    }

    /**
     * Starts the refresh thread unless one is already marked running. The stop flag is cleared
     * before the new thread is stored, so any later call returns at the guard.
     */
    public static void startTimeListener(){
        if (!timeListenerStopped) {//already running
            UiUtils.logDebug(logTag, "QueueActivityTimeListener already running");
            return;
        }
        timeListenerStopped = false;
        timerThread = new Thread(new Runnable() {
            public void run() {
                try {
                    UiUtils.logDebug(logTag, "UI Time Listener Started...");
                    runTimeListener();
                    // This point is only reached after runTimeListener has returned, which happens
                    // once the stop flag is true or a newer timer has replaced this one. The wait
                    // loop therefore exits at once, and notifyAll wakes any other thread waiting on
                    // timerLock.
                    synchronized (timerLock) {
                        while (!timeListenerStopped && timerThread == Thread.currentThread()) {
                            timerLock.wait();
                        }
                        timerLock.notifyAll();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    UiUtils.logDebug(logTag, "Time listener thread error: " + e.getMessage());
                }
            }
        });
        // The thread is named and runs at minimum priority, so the periodic refresh does not
        // compete with the UI.
        timerThread.setName("DownloadManagerQueueTimer");
        timerThread.setPriority(Thread.MIN_PRIORITY);
        timerThread.start();

    }

    /**
     * Reloads the rows from the service with a forced refresh. Called from the broadcast receiver,
     * onActivityResult and handleResume.
     */
    private static void updateList() {
        UiUtils.logDebug(logTag, "updateList()");

        // Thumbnails are switched on in the shared image loader only when verboseLogging is set
        // and the thumbnail setting is on. A null loader is skipped.
        if (DownloadConfig.verboseLogging) {
            if (SettingsActivity.isThumbnailsEnabled(activity) && DownloadHelper.imageLoader != null) {
                DownloadHelper.imageLoader.thumbnails = true;
            }
        }

        updateDownloadList(true, activity);

    }

    /**
     * Puts the host activity into the static field that every static method here reads.
     */
    @Override
    public void captureActivity() {
        activity = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        UiUtils.logDebug(logTag, "onCreate()");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        UiUtils.logDebug(logTag, "onViewCreated()");
        // Called after the view exists. It turns off the base fragment's settings flag and
        // captures the activity.
        showSettings = false;
        captureActivity();
    }

    /**
     * The order matters: activity is set first because every later step reads it, and setupViews
     * must run before setListeners, updateDownloadList and refreshAdapter because they use
     * listView and the view ids it sets.
     */
    public static void initialize(Activity act) {

        activity = act;
        // The handler is made before the views so dialogs opened later can post to it.
        createMessageHandler();

        setServiceIntent();
        //if auto retry enabled
        scheduleAlarmIfEnabled();

        updateKeepScreenOn();

        UiUtils.logDebug(logTag, "init()");
        setupViews();
        setListeners();
        updateDownloadList(true, activity);
        refreshAdapter();
        updateAllRows();
    }

    /**
     * An alarm is scheduled only when both DownloadConfig.notifyOnError and the interval
     * auto-retry setting are on.
     */
    public static void scheduleAlarmIfEnabled() {
        if (DownloadConfig.notifyOnError && SettingsActivity.isAutoRetryOnInterval(activity)) {
            UiUtils.logDebug(logTag, "Alarm Setting is on so setting next Alarm");
            scheduleAlarm(activity);
        }
    }

    public static void scheduleAlarm(Activity act) {
        DownloadHelper.scheduleRetryAlarm(act);
    }

    private static void setServiceIntent() {

        // Stores an intent aimed at DownloadConfig.serviceClass in DownloadService.lastIntent.
        DownloadService.lastIntent = createServiceIntent();

    }

    public static Intent createServiceIntent() {
        return new Intent(activity, DownloadConfig.serviceClass);
    }

    private static void registerReceivers() {
        UiUtils.logDebug(logTag, "registerReceivers()");
        // Only broadcasts with DownloadConfig.downloadListUpdatedIntentAction reach
        // updateReceiver.
        activity.registerReceiver(updateReceiver, new IntentFilter(DownloadConfig.downloadListUpdatedIntentAction));
    }

    private static void unregisterReceivers() {
        UiUtils.logDebug(logTag, "unregisterReceivers()");
        // Android throws IllegalArgumentException when a receiver that is not registered is
        // unregistered, for example on a pause without a prior resume, so the failure is only
        // logged.
        try {
            activity.unregisterReceiver(updateReceiver);
        } catch (Exception e) {
            UiUtils.logError(logTag, "Could not unregister receiver");
        }
    }

    /**
     * Registered without a handler, so Android delivers onReceive on the main thread, where
     * updateList can touch the views directly.
     */
    private static BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UiUtils.logDebug(logTag, "Receive list updated broadcast");
            UiUtils.logDebug(logTag, "downloadListUpdated");
            updateList();

        }
    };

    private static void createMessageHandler() {
        // Created once and kept across initialize calls. It is bound to the main looper so
        // handleMessage can show dialogs.
        if (messageHandler == null) {
            messageHandler = new Handler(activity.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    Bundle b = msg.getData();

                    // A message without "message_type" yields null and matches neither branch.
                    Integer message_type = (Integer) b.get("message_type");
                    if (message_type != null && message_type.intValue() == 1009) {

                    } else if (message_type != null && message_type.intValue() == 2) {
                        String title = (String) b.get("title");
                        String messageText = (String) b.get("body");
                        UiUtils.showWebDialog(title, messageText, activity);
                    }

                    dispatchMessage(msg);

                }
            };
        }
    }

    public static void dispatchMessage(Message msg) {

    }

    //load queue model
    public static void updateDownloadList(boolean forceRefresh, Context context) {
        UiUtils.logDebug(logTag, "updateDownloadList");

        // A null pendingText never triggers a database reload and leaves lastQueueKey unchanged.
        if (UiStrings.pendingText != null && !UiStrings.pendingText.equals(lastQueueKey)) {
            queueItems = new ArrayList<ParamMap>();
            loadQueueFromService(true, context);
            lastQueueKey = UiStrings.pendingText;
        } else {
            if (queueItems == null || forceRefresh) {
                queueItems = new ArrayList<ParamMap>();
                loadQueueFromService(false, context);
            }

        }
        // Runs even when no rows were reloaded, so each call replaces the adapter.
        refreshAdapter();
        updateAllRows();
    }

    @Override
    public void onDestroy() {
        UiUtils.logDebug(logTag, "onDestroy()");
        super.onDestroy();

        // Stops the timer. The receiver was already unregistered in handlePause.
        releaseListeners();
    }

    public static void releaseListeners() {
        stopTimeListener();
    }

    public static void onAdapterReady() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The result of handleOptionsItem is not used. The base class result is returned instead.
        handleOptionsItem(item);
        return super.onOptionsItemSelected(item);

    }

    /**
     * Handles options items whose ids are Action ordinals set by addQueueMenuItems. Bulk actions
     * only open a confirmation, and the work runs when Yes is clicked. Items not matched here,
     * such as SETTINGS and HELP, make this method return false.
     */
    public static boolean handleOptionsItem(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == Action.ADD.ordinal()) {

            Intent intent = createAddIntent();
            launchAddDownload(activity, intent);
            handled = true;
        } else if (item.getItemId() == Action.CANCELALL.ordinal()) {
            // The question names all or selected downloads depending on selectionMode when the
            // dialog opens. The Yes handler checks selectionMode again when it is clicked.
            String text = !adapter.selectionMode ? activity.getResources().getString(R.string.cancel_all_downloads_q) : activity.getResources().getString(R.string.cancel_selected_downloads_q);

            showConfirmDialog(activity, messageHandler, Action.CANCELALL,
                    text, null);

            handled = true;
        } else if (item.getItemId() == Action.ENQUEUEALL.ordinal()) {
            String text = !adapter.selectionMode ? activity.getResources().getString(R.string.reset_all_downloads_q) : activity.getResources().getString(R.string.reset_selected_downloads_q);

            showConfirmDialog(activity, messageHandler, Action.ENQUEUEALL,
                    text, null);

            handled = true;
        } else if (item.getItemId() == Action.STARTQUEUE.ordinal()) {
            showConfirmDialog(activity, messageHandler, Action.STARTQUEUE,
                    activity.getResources().getString(R.string.startQueueQuestion), null);
            handled = true;
        }
        else if (item.getItemId() == Action.ADD_WEBPAGE.ordinal()) {
            shareText();
            handled = true;
        }
        else if (item.getItemId() == Action.MULTISELECT.ordinal()) {
            // Toggles selection mode. Both directions start with an empty selection.
            if (!adapter.selectionMode) {
                enableMultiSelect(activity);
            } else {
                disableMultiSelect(activity);
            }
            handled = true;

        } else if (item.getItemId() == Action.SELECTALL.ordinal()) {
            // Outside selection mode the item does nothing but is still reported as handled.
            if (adapter.selectionMode) {

                selectAll(activity);
            }
            handled = true;

        } else if (item.getItemId() == Action.UNSELECTALL.ordinal()) {
            if (adapter.selectionMode) {
                clearSelection(activity);
            }
            handled = true;

        } else if (item.getItemId() == Action.START_SELECTED.ordinal()) {
            showConfirmDialog(activity, messageHandler, Action.START_SELECTED,
                    activity.getResources().getString(R.string.startSelectedDownloadsQuestion), null);
            handled = true;

        } else if (item.getItemId() == Action.ENQUEUE_SELECTED.ordinal()) {
            showConfirmDialog(activity, messageHandler, Action.ENQUEUE_SELECTED,
                    "Enqueue/Reset Selected Downloads?", null);
            handled = true;

        } else if (item.getItemId() == Action.CLEAR_SELECTED.ordinal()) {
            // The "delete from disk" checkbox is offered only when skipLicenseCheck is set.
            // Otherwise messageText is null and the removal keeps files.
            String messageText = DownloadConfig.skipLicenseCheck ? activity.getResources().getString(R.string.delete_from_disk_q) : null;
            showConfirmDialog(activity, messageHandler, Action.CLEAR_SELECTED, activity.getResources().getString(R.string.clear_selected_downloads_q), messageText);

            handled = true;
        } else if (item.getItemId() == Action.REMOVEALL.ordinal()) {
            // As with CLEAR_SELECTED, the delete-from-disk checkbox appears only when
            // skipLicenseCheck is set.
            String text = !adapter.selectionMode ? activity.getResources().getString(R.string.clear_all_downloads_q) : activity.getResources().getString(R.string.clear_selected_downloads_q);
            String messageText = null;
            if (DownloadConfig.skipLicenseCheck) {
                messageText = activity.getResources().getString(R.string.delete_from_disk_q);
            }
            showConfirmDialog(activity, messageHandler, Action.REMOVEALL, text, messageText);
            handled = true;

        } else if (item.getItemId() == Action.REMOVE_COMPLETED.ordinal()) {
            showConfirmDialog(activity, messageHandler, Action.REMOVE_COMPLETED,
                    activity.getResources().getString(R.string.clear_completed_downloads_q), null);
            handled = true;
        } else if (item.getItemId() == Action.PAUSEALL.ordinal()) {
            String text = !adapter.selectionMode ? activity.getResources().getString(R.string.pause_all_downloads_q) : activity.getResources().getString(R.string.pause_selected_downloads_q);
            showConfirmDialog(activity, messageHandler, Action.PAUSEALL, text, null);
            handled = true;
        } else if (item.getItemId() == Action.PAUSE_SELECTED.ordinal()) {
            showConfirmDialog(activity, messageHandler, Action.PAUSE_SELECTED, "Pause Selected Downloads?", null);
            handled = true;
        } else if (item.getItemId() == Action.CANCEL_SELECTED.ordinal()) {
            showConfirmDialog(activity, messageHandler, Action.CANCEL_SELECTED, "Cancel Selected Downloads?", null);
            handled = true;

        }

        return handled;
    }

    /**
     * Sends shareText as plain text with ACTION_SEND to the explicit
     * DownloadConfig.fileManagerClass activity, with "searchNow" set to false.
     */
    private static void shareText() {
        Intent intent = createSendIntent();

        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");

            intent.putExtra(Intent.EXTRA_SUBJECT, shareText);
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            intent.putExtra("searchNow", false);
        activity.startActivity(intent);
    }

    public static Intent createSendIntent(){
        return new Intent(activity.getBaseContext(), DownloadConfig.fileManagerClass);
    }

    /**
     * With enqueue set, every download in the service queue is marked stalled before the batch
     * service starts. clearSelection is passed on to the service start.
     */
    private static void startQueue(boolean enqueue, boolean clearSelection) {
        if (enqueue && DownloadService.downloadQueue != null) {
            for (int i = 0; i < DownloadService.downloadQueue.size(); i++) {
                Download download = DownloadService.downloadQueue.get(i);

                download.stalledFlag = true;
            }
        }
        DownloadHelper.startBatchService(activity, false, clearSelection);

    }
    /**
     * A new table discards any earlier selection, so selection mode always starts empty.
     */
    private static void enableMultiSelect(Activity activity) {
        if (adapter != null) {
            adapter.selectionMode = true;
            adapter.selectedItems = new Hashtable<>();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds each row's seqId, with the seqId also as its value, skipping ids already present.
     */
    private static void selectAll(Activity activity) {
        if (queueItems != null) {
            for (int i = 0; i < queueItems.size(); i++) {

                ParamMap itemMap = (ParamMap) adapter.getItem(i);
                Download download = (Download) itemMap.get("download");

                if (adapter != null && !adapter.selectedItems.containsKey(download.seqId)) {
                    adapter.selectedItems.put(download.seqId, download.seqId);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Empties the selection but stays in selection mode.
     */
    private static void clearSelection(Activity activity) {
        if (queueItems != null) {
            adapter.selectedItems.clear();
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Leaves selection mode and drops the selection, so later "all" actions act on the whole
     * queue.
     */
    private static void disableMultiSelect(Activity activity) {
        if (adapter != null) {
            adapter.selectionMode = false;
            adapter.selectedItems = new Hashtable<>();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The items are rebuilt each time the menu is prepared, so they follow the current
        // selection mode.
        addQueueMenuItems(menu);

        super.onPrepareOptionsMenu(menu);

    }

    /**
     * Builds the options menu. ADD, SETTINGS, HELP and STARTQUEUE are always added. The "all" bulk
     * actions appear only when an adapter exists and selection mode is off, and the selected-item
     * actions only when selection mode is on.
     */
    public static void addQueueMenuItems(Menu menu) {
        String selectedDownloads = "";
        String selectedQueue = "";
        String multiText = activity.getResources().getString(R.string.multi_select);


        // The suffix becomes the "selected" string only when enableSlowMode is set and selection
        // mode is on. Otherwise it is the "all" or "queue" string, for example "Pause" followed by
        // the "all" string.
        if (DownloadConfig.enableSlowMode && adapter != null && adapter.selectionMode) {
            multiText = activity.getResources().getString(R.string.single_select);
            selectedDownloads = " " + activity.getResources().getString(R.string.selected);
            selectedQueue = " " + activity.getResources().getString(R.string.selected);
        } else {
            selectedDownloads = " " + activity.getResources().getString(R.string.all);
            selectedQueue = " " + activity.getResources().getString(R.string.queue);
        }
        menu.add(0, Action.ADD.ordinal(), 0, activity.getResources().getString(R.string.add_download)).setIcon(
                android.R.drawable.ic_menu_add);
        menu.add(0, Action.SETTINGS.ordinal(), 0, activity.getResources().getString(R.string.settings)).setIcon(
                android.R.drawable.ic_menu_preferences);
        menu.add(0, Action.HELP.ordinal(), 0, activity.getResources().getString(R.string.help)).setIcon(
                android.R.drawable.ic_menu_help);
        menu.add(0, Action.STARTQUEUE.ordinal(), 0, activity.getResources().getString(R.string.start) + "/" + activity.getResources().getString(R.string.resume) + " " + activity.getResources().getString(R.string.queue)).setIcon(
                android.R.drawable.ic_media_play);
        if (DownloadConfig.showTitleText) {
            menu.add(0, Action.ADD_WEBPAGE.ordinal(), 0, activity.getResources().getString(R.string.getFilesFromWebPage));
        }

        // The multi-select toggle exists only with enableSlowMode. Without it, selection mode
        // cannot be switched on from this menu.
        if (DownloadConfig.enableSlowMode) {
            menu.add(0, Action.MULTISELECT.ordinal(), 0, multiText).setIcon(
                    android.R.drawable.ic_menu_set_as);
        }
        menu.add(0, Action.REMOVE_COMPLETED.ordinal(), 0, activity.getResources().getString(R.string.clear) + " " + activity.getResources().getString(R.string.completed)).setIcon(
                android.R.drawable.ic_menu_delete);
        if (adapter != null && !adapter.selectionMode) {
            menu.add(0, Action.PAUSEALL.ordinal(), 0, activity.getResources().getString(R.string.pause) + " " + activity.getResources().getString(R.string.all)).setIcon(
                    android.R.drawable.ic_media_pause);
        }

        if (adapter != null && adapter.selectionMode) {
            menu.add(0, Action.START_SELECTED.ordinal(), 0, activity.getResources().getString(R.string.start) + "/" + activity.getResources().getString(R.string.resume) + selectedQueue).setIcon(
                    android.R.drawable.ic_media_play);
            menu.add(0, Action.PAUSE_SELECTED.ordinal(), 0, activity.getResources().getString(R.string.pause) + selectedDownloads).setIcon(
                    android.R.drawable.ic_media_pause);
            menu.add(0, Action.CANCEL_SELECTED.ordinal(), 0, activity.getResources().getString(R.string.cancel) + selectedDownloads).setIcon(
                    android.R.drawable.ic_menu_close_clear_cancel);
            menu.add(0, Action.CLEAR_SELECTED.ordinal(), 0, activity.getResources().getString(R.string.clear) + selectedDownloads).setIcon(
                    android.R.drawable.ic_menu_close_clear_cancel);
            menu.add(0, Action.ENQUEUE_SELECTED.ordinal(), 0, activity.getResources().getString(R.string.reset) + selectedDownloads).setIcon(
                    android.R.drawable.ic_menu_rotate);
            menu.add(0, Action.SELECTALL.ordinal(), 0, activity.getResources().getString(R.string.select) + " " + activity.getResources().getString(R.string.all)).setIcon(
                    android.R.drawable.ic_menu_agenda);
            menu.add(0, Action.UNSELECTALL.ordinal(), 0, activity.getResources().getString(R.string.unselect) + " " + activity.getResources().getString(R.string.all)).setIcon(
                    android.R.drawable.ic_menu_agenda);
        }
        if (adapter != null && !adapter.selectionMode) {
            menu.add(0, Action.CANCELALL.ordinal(), 0, activity.getResources().getString(R.string.cancel) + selectedDownloads).setIcon(
                    android.R.drawable.ic_menu_close_clear_cancel);
        }

        if (adapter != null && !adapter.selectionMode) {
            menu.add(0, Action.REMOVEALL.ordinal(), 0, activity.getResources().getString(R.string.clear) + selectedDownloads).setIcon(
                    android.R.drawable.ic_menu_close_clear_cancel);
        }

        if (adapter != null && !adapter.selectionMode) {
            menu.add(0, Action.ENQUEUEALL.ordinal(), 0, activity.getResources().getString(R.string.reset) + selectedDownloads).setIcon(
                    android.R.drawable.ic_menu_rotate);
        }
        if (DownloadConfig.preallocateFiles) {
            menu.add(0, Action.WEB_BROWSER.ordinal(), 0, activity.getResources().getString(R.string.webBrowser)).setIcon(
                    android.R.drawable.ic_menu_myplaces);
        }


        // The first three items added, ADD, SETTINGS and HELP, are always shown in the action bar.
        // The i < sz test guards a menu with fewer items.
        int sz = menu.size();
        for (int i = 0; i < sz && i < 3; i++) {
            MenuItem mi = menu.getItem(i);
            MenuItemCompat.setShowAsAction(mi,
                    MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }
    }

    /**
     * Shows a Yes/Cancel dialog whose Yes button runs the bulk method for action. message, when
     * given, adds a text and a checkbox whose state becomes the fromDisk flag for the removal
     * actions.
     */
    public static void showConfirmDialog(
            Activity activity, final Handler messageHandler,
            final Action action, String title, String message) {
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();

        dialog.setTitle(title);
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = activity.getTheme();
        // resolveRefs is false, so typedValue.data holds the referenced dialog theme id, which
        // themes the checkbox, layout and text.
        theme.resolveAttribute(android.R.attr.alertDialogTheme, typedValue, false);
        // The checkbox is made even when it is not shown, so the Yes handler can always call
        // cb.isChecked().
        final CheckBox cb = new CheckBox(new ContextThemeWrapper(
                activity, typedValue.data));
        final RelativeLayout layout = new RelativeLayout(
                new ContextThemeWrapper(activity, typedValue.data));

        // The checkbox is only added to the dialog when message is given. Without message the user
        // cannot check it, so cb.isChecked() stays false and the removal actions keep files on
        // disk.
        if (message != null) {

            TextView tv = new TextView(new ContextThemeWrapper(activity, typedValue.data));
            tv.setText(message);
            tv.setPadding(5, 0, 5, 0);
            tv.setEnabled(true);
            tv.setVisibility(View.VISIBLE);
            tv.setId(33334444);
            RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tvParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layout.addView(tv, tvParams);
            RelativeLayout.LayoutParams cbParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cbParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            layout.addView(cb, cbParams);
            dialog.setView(layout);
        }
        //  sets a simple PositiveButton with simple OnClickListener
        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                activity.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    // The all-or-selected choice is made from adapter.selectionMode at click time,
                    // so a mode change while the dialog was open decides which method runs.
                    public void onClick(DialogInterface dialog, int which) {
                        if (action == Action.STARTQUEUE) {
                            startQueue(true, false);
                        } else if (action == Action.ENQUEUEALL) {
                            if (!adapter.selectionMode) {
                                enqueueAll();
                            } else {
                                enqueueSelected();
                            }
                        } else if (action == Action.ENQUEUE_SELECTED) {
                            enqueueSelected();
                        } else if (action == Action.CANCELALL) {
                            if (!adapter.selectionMode) {
                                cancelAll();
                            } else {
                                cancelSelected();
                            }
                        } else if (action == Action.CANCEL_SELECTED) {
                            cancelSelected();
                        } else if (action == Action.START_SELECTED) {
                            startSelected();
                        } else if (action == Action.REMOVEALL) {
                            if (!adapter.selectionMode) {
                                removeAllItems(cb.isChecked());
                            } else {
                                removeSelectedItems(cb.isChecked());
                            }
                        } else if (action == Action.CLEAR_SELECTED) {
                            removeSelectedItems(cb.isChecked());
                        } else if (action == Action.REMOVE_COMPLETED) {
                            // The REMOVE_COMPLETED confirmation is carried out by
                            // removeCompleted, which forwards to removeCompletedItems. That method
                            // removes every completed row.
                            removeCompleted();
                        } else if (action == Action.PAUSEALL) {
                            if (!adapter.selectionMode) {
                                pauseAll();
                            } else {
                                pauseSelected();
                            }
                        } else if (action == Action.PAUSE_SELECTED) {
                            pauseSelected();
                        }
                    }
                });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    // Cancel only closes the dialog and changes nothing.
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        // Touching outside the dialog cancels it, which goes through the cancel listener above.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Sends a delete that keeps the file for each completed row and marks the history tab for
     * reload. The rows are removed locally after the scan so the index loop stays valid.
     */
    public static void removeCompletedItems() {

        if (DownloadService.downloadQueue != null) {

            ArrayList<ParamMap> removePendingDownloads = new ArrayList<ParamMap>();
            for (int i = 0; i < queueItems.size(); i++) {
                ParamMap itemMap = (ParamMap) adapter.getItem(i);
                Download download = (Download) itemMap.get("download");
                if (download.currentStatus == DOWNLOAD_COMPLETED) {
                    removePendingDownloads.add(itemMap);
                    DownloadHelper.sendDeleteAction(DownloadQueueFragment.activity, download, false);
                    HistoryFragment.reloadPending = true;
                }
            }
            for (int i = 0; i < removePendingDownloads.size(); i++) {
                ParamMap itemMap = removePendingDownloads.get(i);
                queueItems.remove(itemMap);
            }
            adapter.notifyDataSetChanged();
            summaryView.requestFocusFromTouch();
        }
    }

    public static void removeCompleted() {
        removeCompletedItems();
    }

    /**
     * Sends a delete action for every download in the service queue and
     * optionally deletes their associated files.
     */
    private static void removeAllItems(boolean fromDisk) {
        // queueItems and the adapter are not changed here, so the rows disappear only when the
        // list is next reloaded.
        for (int i = 0; i < DownloadService.downloadQueue.size(); i++) {
            Download download = DownloadService.downloadQueue.get(i);

            DownloadHelper.sendDeleteAction(DownloadQueueFragment.activity, download, fromDisk);
        }
    }

    /**
     * The service does the pausing. The redraw shows the statuses as they are at this moment.
     */
    private static void pauseAll() {
        DownloadHelper.sendPauseAllAction(activity);
        adapter.notifyDataSetChanged();
    }

    private static void startDownloadAt(int index) {

        // The row position maps to a download through the adapter, which shares its list with
        // queueItems.
        ParamMap itemMap = (ParamMap) adapter.getItem(index);
        Download download = (Download) itemMap.get("download");
        DownloadHelper.startDownloadService(activity, download, false);


    }

    @Override
    public void quitApp() {

        // Exits only after a confirmation that pauses the downloads.
        quit(activity, true);

    }

    @Override
    public void showHelp() {
        DownloadHelper.showInstructions(new ContextThemeWrapper(activity, R.style.Theme_AppCompat), true);
    }

    /**
     * Clears queueItems in place and refills it with one row per download, in service queue order.
     * A null or empty queue leaves the list empty. The database is set up again when there is no
     * helper yet or reloadDB is set.
     */
    public static void loadQueueFromService(boolean reloadDB, Context context) {
        UiUtils.logDebug(logTag, "getQueueFromService");
        queueItems.clear();
        if (DownloadService.dbHelper == null || reloadDB) {
            initDb(context);
        }

        if (DownloadService.downloadQueue == null || DownloadService.downloadQueue.isEmpty()) {
            if (DownloadService.downloadQueue == null) {
                UiUtils.logDebug(logTag, "Queue is null");

            } else if (DownloadService.downloadQueue.isEmpty()) {
                UiUtils.logDebug(logTag, "Queue is empty");
            }
        } else {
            Download download;


            Iterator<Download> i = DownloadService.downloadQueue.iterator();
            UiUtils.logDebug(logTag, "Found Queue");
            // Cleared only on this non-empty path.
            queuedNames.clear();


            while (i.hasNext()) {
                download = i.next();
                ParamMap itemMap = new ParamMap();
                itemMap.put("filename", download.fileName);
                itemMap.put("download", download);
                queueItems.add(itemMap);
            }

        }

    }

    public static void initDb(Context context) {
        DownloadService.initDb(context);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After any launched activity returns, the screen-on and thumbnail settings are read again
        // and the list is reloaded.
        updateKeepScreenOn();
        if (DownloadConfig.verboseLogging) {
            if (SettingsActivity.isThumbnailsEnabled(activity) && DownloadHelper.imageLoader != null) {
                DownloadHelper.imageLoader.thumbnails = true;
            }
        }
        updateList();
    }

    public static void updateKeepScreenOn() {
        boolean screenOn = SettingsActivity.isScreenOn(activity);
        // Before setupViews runs there is no list view, and the setting is then skipped.
        if (listView != null) {
            listView.setKeepScreenOn(screenOn);
        }

    }

    public static void setupViews() {

        // The list view, summary view and optional memory views are looked up from the activity's
        // layout. View ids are stored in statics for the adapter and row updates.
        listLayoutId = getListLayoutId();
        rowLayoutId = R.layout.queue_file_row;
        listViewId = R.id.list;
        fileTypeViewId = R.id.FILE_TYPE;
        fileNameViewId = R.id.FILE_NAME;
        fileTimeViewId = R.id.FILE_TIME;
        gapViewId = R.id.gap;
        // When pagesInflateOwnLayouts is set, the layout is not inflated here. The activity must already
        // contain R.id.list, or the next call fails on a null view.
        if (!DownloadConfig.pagesInflateOwnLayouts) {
            activity.setContentView(listLayoutId);
        }
        listView = (ListView) activity.findViewById(listViewId);
        listView.setItemsCanFocus(false);

        summaryView = (TextView) activity.findViewById(gapViewId);

        // With showWelcomeScreen set, R.id.mem_layout must exist in the layout, because its
        // visibility is set without a null check.
        if (DownloadConfig.showWelcomeScreen) {
            LinearLayout linearLayout = (LinearLayout) activity.findViewById(R.id.mem_layout);

            linearLayout.setVisibility(View.VISIBLE);
            currMemView = (TextView) activity.findViewById(R.id.curr_mem);
            maxMemView = (TextView) activity.findViewById(R.id.max_mem);
            totalMemView = (TextView) activity.findViewById(R.id.total_mem);
        }


        viewsInitialized = true;
    }

    public static int getListLayoutId(){
        return R.layout.download_list;
    }

    public static void setListeners() {

        // In selection mode a tap toggles the row's seqId in the selection. Otherwise a tap opens
        // the same context menu as a long press.
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position,
                                    long id) {
                // Rows with a negative id are ignored.
                if ((int) id >= 0) {

                    ParamMap itemMap = queueItems.get(position);

                    Download download = (Download) itemMap.get("download");
                    if (adapter.selectionMode) {
                        if (adapter.selectedItems.containsKey(download.seqId)) {
                            adapter.selectedItems.remove(download.seqId);
                        } else {
                            adapter.selectedItems.put(download.seqId, download.seqId);
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        try {
                            if (activity != null && v != null) {
                                activity.openContextMenu(v);
                            }
                        } catch (Exception e) {
                            UiUtils.logDebug(logTag, "Failed during open context: " + e.getMessage());
                        }
                    }
                }
            }
        });


        // Builds the row's context menu from its current status. Every item id is an Action
        // ordinal, which handleContextItem maps back. Open-site is added for every status, and
        // open-folder and debug entries depend on config flags.
        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenuInfo menuInfo) {
                AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
                // info.position indexes queueItems directly, the same list handleContextItem
                // checks.
                ParamMap itemMap = queueItems.get(info.position);

                Download download = (Download) itemMap.get("download");
                menu.setHeaderTitle("");
                // Completed downloads get open, restart, rename and clear items. Share, MD5 check
                // and media-library entries depend on config flags, and the media-library entry
                // also needs an audio file.
                if (download.currentStatus == DOWNLOAD_COMPLETED) {

                    menu.add(0, Action.OPEN.ordinal(), 0, activity.getResources().getString(R.string.open));
                    menu.add(0, Action.OPENWITH.ordinal(), 0, activity.getResources().getString(R.string.openWith));
                    addTurboMenu(menu, true, download);
                    addNormalMenu(menu, true, download);
                    if (DownloadConfig.proxyAuthRequired) {
                        addUploadMenu( menu,true,download);

                    }

                    if (DownloadConfig.enableBetaFeatures) {
                        menu.add(0, Action.UPDATE_URL.ordinal(), 0, activity.getResources().getString(R.string.updateURL));
                    }
                    menu.add(0, Action.RENAME.ordinal(), 0, activity.getResources().getString(R.string.rename));
                    menu.add(0, Action.REMOVE.ordinal(), 0, activity.getResources().getString(R.string.clear));
                    if (DownloadConfig.skipLicenseCheck)
                        menu.add(0, Action.REMOVE_AND_DELETE.ordinal(), 0, activity.getResources().getString(R.string.clearAndDeleteFromDisk));
                    menu.add(0, Action.ENQUEUE.ordinal(), 0, activity.getResources().getString(R.string.reset));
                    if (DownloadConfig.firstRunDone)
                        menu.add(0, Action.SHARE.ordinal(), 0, activity.getResources().getString(R.string.share));
                    if (DownloadConfig.clipboardMonitor)
                        menu.add(0, Action.CHECK_MD5_HASH.ordinal(), 0, activity.getString(R.string.check_md5hash));
                    if (DownloadConfig.pauseOnScreenOff && FileUtils.isAudioFile(download.getFilePath()))
                        menu.add(0, Action.ADD_MEDIA_LIB.ordinal(), 0, activity.getResources().getString(R.string.addToMusicLib));

                } else if (download.currentStatus == DOWNLOAD_QUEUED) {
                    addTurboMenu(menu, false, download);
                    addNormalMenu(menu, false, download);
                    menu.add(0, Action.REMOVE.ordinal(), 0, activity.getResources().getString(R.string.clear));
                    if (DownloadConfig.skipLicenseCheck && !download.isUpload)
                        menu.add(0, Action.REMOVE_AND_DELETE.ordinal(), 0, activity.getResources().getString(R.string.clearAndDeleteFromDisk));
                    if (DownloadConfig.enableBetaFeatures)
                        menu.add(0, Action.UPDATE_URL.ordinal(), 0, activity.getResources().getString(R.string.updateURL));

                    menu.add(0, Action.RENAME.ordinal(), 0, activity.getResources().getString(R.string.rename));
                    menu.add(0, Action.ENQUEUE.ordinal(), 0, activity.getResources().getString(R.string.reset));

                } else if (download.currentStatus == DOWNLOAD_RUNNING) {
                    // Play entries need useHttp2, at least maxCacheBytes already downloaded, and a
                    // video or audio file name.
                    if (DownloadConfig.useHttp2) {
                        if (download.bytesDone >= DownloadConfig.maxCacheBytes && (FileUtils.isVideoFile(download.fileName) || FileUtils.isAudioFile(download.fileName))) {
                            menu.add(0, Action.PLAY.ordinal(), 0, activity.getResources().getString(R.string.startPlaying));
                            menu.add(0, Action.PLAY_WITH.ordinal(), 0, activity.getResources().getString(R.string.startPlayingWith));
                        }
                    }
                    menu.add(0, Action.PAUSE.ordinal(), 0, activity.getResources().getString(R.string.pause));
                    menu.add(0, Action.CANCEL.ordinal(), 0, activity.getResources().getString(R.string.cancel));
                    menu.add(0, Action.REMOVE.ordinal(), 0, activity.getResources().getString(R.string.clear));
                    if (DownloadConfig.skipLicenseCheck && !download.isUpload)
                        menu.add(0, Action.REMOVE_AND_DELETE.ordinal(), 0, activity.getResources().getString(R.string.clearAndDeleteFromDisk));

                } else if (download.currentStatus == DOWNLOAD_PAUSED) {
                    menu.add(0, Action.RESUME.ordinal(), 0, activity.getResources().getString(R.string.continueResumeRecover));
                    if (DownloadConfig.useHttp2) {
                        if (download.bytesDone >= DownloadConfig.maxCacheBytes && (FileUtils.isAudioFile(download.fileName) || FileUtils.isVideoFile(download.fileName))) {
                            menu.add(0, Action.PLAY.ordinal(), 0, activity.getResources().getString(R.string.startPlaying));
                            menu.add(0, Action.PLAY_WITH.ordinal(), 0, activity.getResources().getString(R.string.startPlayingWith));
                        }
                    }
                    addTurboMenu(menu, true, download);
                    addNormalMenu(menu, true, download);
                    if (DownloadConfig.proxyAuthRequired) {
                        addUploadMenu( menu,true,download);

                    }
                    menu.add(0, Action.CANCEL.ordinal(), 0, activity.getResources().getString(R.string.cancel));
                    menu.add(0, Action.REMOVE.ordinal(), 0, activity.getResources().getString(R.string.clear));
                    if (DownloadConfig.skipLicenseCheck && !download.isUpload)
                        menu.add(0, Action.REMOVE_AND_DELETE.ordinal(), 0, activity.getResources().getString(R.string.clearAndDeleteFromDisk));
                    menu.add(0, Action.ENQUEUE.ordinal(), 0, activity.getResources().getString(R.string.reset));
                    if (DownloadConfig.enableBetaFeatures)
                        menu.add(0, Action.UPDATE_URL.ordinal(), 0, activity.getResources().getString(R.string.updateURL));
                    menu.add(0, Action.RENAME.ordinal(), 0, activity.getResources().getString(R.string.rename));

                } else if (download.currentStatus == DOWNLOAD_FAILED) {

                    menu.add(0, Action.SHOW_ERROR.ordinal(), 0, activity.getResources().getString(R.string.showError));
                    // The auth item needs both the HTTP-auth setting and a download that needs
                    // auth, the same condition SET_AUTH repeats.
                    if (SettingsActivity.isHttpAuthEnabled(activity) && download.needsAuth)
                        menu.add(0, Action.SET_AUTH.ordinal(), 0, activity.getResources().getString(R.string.setUsernamePassword));
                    menu.add(0, Action.RESUME.ordinal(), 0, activity.getResources().getString(R.string.continueResumeRecover));
                    addTurboMenu(menu, true, download);
                    addNormalMenu(menu, true, download);
                    menu.add(0, Action.REMOVE.ordinal(), 0, activity.getResources().getString(R.string.clear));
                    if (DownloadConfig.skipLicenseCheck && !download.isUpload)
                        menu.add(0, Action.REMOVE_AND_DELETE.ordinal(), 0, activity.getResources().getString(R.string.clearAndDeleteFromDisk));
                    menu.add(0, Action.ENQUEUE.ordinal(), 0, activity.getResources().getString(R.string.reset));
                    if (DownloadConfig.enableBetaFeatures)
                        menu.add(0, Action.UPDATE_URL.ordinal(), 0, activity.getResources().getString(R.string.updateURL));
                    menu.add(0, Action.RENAME.ordinal(), 0, activity.getResources().getString(R.string.rename));

                } else if (download.currentStatus == DOWNLOAD_CANCELED) {

                    addTurboMenu(menu, true, download);
                    addNormalMenu(menu, true, download);
                    menu.add(0, Action.REMOVE.ordinal(), 0, activity.getResources().getString(R.string.clear));
                    if (DownloadConfig.skipLicenseCheck && !download.isUpload)
                        menu.add(0, Action.REMOVE_AND_DELETE.ordinal(), 0, activity.getResources().getString(R.string.clearAndDeleteFromDisk));
                    menu.add(0, Action.ENQUEUE.ordinal(), 0, activity.getResources().getString(R.string.reset));
                    if (DownloadConfig.enableBetaFeatures)
                        menu.add(0, Action.UPDATE_URL.ordinal(), 0, activity.getResources().getString(R.string.updateURL));
                    menu.add(0, Action.RENAME.ordinal(), 0, activity.getResources().getString(R.string.rename));

                } else if (download.currentStatus == DOWNLOAD_CANCELING || download.currentStatus == DOWNLOAD_PAUSING || download.currentStatus == DOWNLOAD_FAILING) {
                    menu.add(0, Action.PAUSE.ordinal(), 0, activity.getResources().getString(R.string.pause));
                    menu.add(0, Action.CANCEL.ordinal(), 0, activity.getResources().getString(R.string.cancel));
                    menu.add(0, Action.REMOVE.ordinal(), 0, activity.getResources().getString(R.string.clear));
                    if (DownloadConfig.skipLicenseCheck && !download.isUpload)

                        menu.add(0, Action.REMOVE_AND_DELETE.ordinal(), 0, activity.getResources().getString(R.string.clearAndDeleteFromDisk));
                } else {
                    menu.add(0, Action.REMOVE.ordinal(), 0, activity.getResources().getString(R.string.clear));
                    if (DownloadConfig.skipLicenseCheck && !download.isUpload)

                        menu.add(0, Action.REMOVE_AND_DELETE.ordinal(), 0, activity.getResources().getString(R.string.clearAndDeleteFromDisk));
                    menu.add(0, Action.ENQUEUE.ordinal(), 0, activity.getResources().getString(R.string.reset));


                }

                menu.add(0, Action.GOTOORIGIN.ordinal(), 0, activity.getString(R.string.open) + " " + activity.getString(R.string.site));


                if (DownloadConfig.useTorrentClient)
                    menu.add(0, Action.OPEN_FOLDER.ordinal(), 0, activity.getResources().getString(R.string.openFolder));
                if (DownloadConfig.debugMode){
                    menu.add(0, Action.DEBUG_PROPERTIES.ordinal(), 0,"Debug Properties");
                }
            }
        });
    }

    /**
     * Adds the normal-mode start item unless urlPath is null or the literal "EMPTY_URL".
     * continueResume picks the "restart" label over "start".
     */
    public static void addNormalMenu( ContextMenu menu,boolean continueResume,Download download) {
        if (download.urlPath!=null && !download.urlPath.equals("EMPTY_URL")) {

                menu.add(0, Action.START_NORMAL.ordinal(), 0, (continueResume ? activity.getResources().getString(R.string.restart) :activity.getResources().getString(R.string.start)) + " (" + activity.getResources().getString(R.string.normalMode) + ")");
            }


    }

    /**
     * Adds the upload item regardless of continueResume or the download's state.
     */
    public static void addUploadMenu( ContextMenu menu,boolean continueResume,Download download) {
            menu.add(0,Action.UPLOAD.ordinal(),0,activity.getResources().getString(R.string.upload));
    }

    /**
     * Same URL rule and label choice as addNormalMenu, for turbo mode.
     */
    public static void addTurboMenu( ContextMenu menu,boolean continueResume,Download download) {
        if (download.urlPath!=null && !download.urlPath.equals("EMPTY_URL")) {

                menu.add(0, Action.START_TURBO.ordinal(), 0, (continueResume ? activity.getResources().getString(R.string.restart) :activity.getResources().getString(R.string.start)) + " (" + activity.getResources().getString(R.string.turboMode) + ")");
            }

    }

    /**
     * Creates the shared image loader if needed, builds a new adapter over the current queueItems
     * that maps "filename" to the name view, and binds it to the list view if one exists.
     */
    public static void refreshAdapter() {

        if (DownloadHelper.imageLoader == null) {
            DownloadHelper.imageLoader = new ImageLoader(activity.getApplicationContext(), R.drawable.blank_file);
        }

        String[] columnLabels = {"filename"};
        int[] viewIds = {fileNameViewId};

        rowLayoutId = DownloadHelper.getQueueRowLayout(activity);

        adapter = new DownloadListAdapter(activity, queueItems, rowLayoutId,
                columnLabels, viewIds, R.drawable.download_small, DownloadHelper.imageLoader);

        // With verboseLogging the icon size comes from the thumbnail size setting. Otherwise a
        // fixed 48 dp is converted to pixels.
        if (DownloadConfig.verboseLogging) {
            if (SettingsActivity.isThumbnailsEnabled(activity)) {
                DownloadHelper.imageLoader.thumbnails = true;
            }
            adapter.setIconSize(DownloadHelper.getThumbnailSize(activity));
        }else {
            adapter.setIconSize(DisplayUtil.dpToPx(activity, 48));
        }

        if (listView != null) {
            listView.setAdapter(adapter);
            listView.setItemsCanFocus(false);
            listView.setFastScrollEnabled(false);
        }
        onAdapterReady();
        // Any failure to dismiss, including a null progressDialog, is ignored.
        try {
            progressDialog.dismiss();
        } catch (Exception x) {
        }


    }

    @Override
    public void openSettings()
    {
        // The settings result comes back through onActivityResult, which reloads the list.
        startActivityForResult(createSettingsIntent(), RequestCodes.requestDownloadStart);

    }

    public  Intent createSettingsIntent() {
        return new Intent(activity.getBaseContext(), DownloadConfig.settingsMainClass);
    }

    public static Intent createAddIntent() {
        return new Intent(activity.getBaseContext(), DownloadConfig.newDownloadActivityClass);
    }

    @Override
    public void openLanguage() {
        // The language dialog is refused while any download is active, and only a toast is shown.
        if (DownloadService.countActive() > 0) {
            UiUtils.showShortCenterToast(activity, activity.getString(R.string.StopDownloadsBeforeChangingLanguage));
        }
        else {
            CommonActions.showLanguageDialog(activity);
        }

    }

    /**
     * Refuses to open the add screen when external storage is not mounted. Otherwise it adds a
     * "url" extra and starts the activity for a result. Start failures are only logged.
     */
    public static void launchAddDownload(Activity activity, Intent intent) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            UiUtils.showLongBottomToast(activity.getApplicationContext(),
                    activity.getResources().getString(R.string.error) + ": " +activity.getResources().getString(R.string.sd_card_not_mounted));
            return;
        }

        try {
            String url = "";
            Bundle extras = new Bundle();
            extras.putString("url", url);
            intent.putExtras(extras);
            activity.startActivityForResult(intent, RequestCodes.requestDownloadCancel);
        } catch (Exception ce) {

            UiUtils.logError(logTag, ce.getMessage());
        }
    }


    public void quit(Activity activity, boolean needsCheck) {
        UiUtils.logDebug(logTag, "onQuit()");

        // A new DownloadHelper asks for confirmation, with the pause-and-exit question as the
        // prompt.
        DownloadHelper downloadHelper = new DownloadHelper();
        downloadHelper.confirmExit(activity, needsCheck, activity.getResources().getString(R.string.pause_downloads_and_exit_q), false);

    }

    /**
     * Resets the download at an adapter position and sets it to queued. Running and transitional
     * downloads are left untouched. Unlike queueDownload, this does not change normalMode and
     * passes the flag only to updateStatus.
     */
    private static void resetDownloadAt(int index, boolean startNormalMode) {
        ParamMap itemMap = (ParamMap) adapter.getItem(index);
        Download download = (Download) itemMap.get("download");
        if (download.currentStatus == DOWNLOAD_RUNNING || download.currentStatus == DOWNLOAD_PAUSING || download.currentStatus == DOWNLOAD_FAILING || download.currentStatus == DOWNLOAD_CANCELING) {
            return;
        }


        download.reset();
        download.updateStatus(DOWNLOAD_QUEUED, startNormalMode);

    }

    /**
     * Removes by position, so later rows shift down by one. Callers must pass the position the row
     * has now.
     */
    private static void removeDownload(int position, Download download, boolean deleteFile) {
        DownloadHelper.sendDeleteAction(DownloadQueueFragment.activity, download, deleteFile);
        queueItems.remove(position);
        adapter.notifyDataSetChanged();
    }

    private static void deleteDownload(Download download) {
        // Removes only the database record. The service delete and the row removal are done by the
        // caller.
        DownloadService.dbHelper.deleteDownload(download);
    }

    private static void showErrorAt(int index) {

        ParamMap itemMap = (ParamMap) adapter.getItem(index);
        final Download download = (Download) itemMap.get("download");

        showErrorDialog(download);
    }

    /**
     * Shows the error text, an empty string when null, in a help dialog together with system info.
     * The retry count is appended only when an auto-retry setting is on and the trials have
     * reached the configured limit. Example: a limit of 3 and autoRetryTrials 3 add a line ending
     * ": 3".
     */
    private static void showErrorDialog(Download download) {

        String errorText = download.errorText == null ? "" : download.errorText;
        String errorWithRetries = ((SettingsActivity.isAutoRetryWhenInternetAvail(activity) || SettingsActivity.isAutoRetryOnInterval(activity)) && download.autoRetryTrials >= SettingsActivity.getAutoRetryTrials(activity)) ? errorText + "\n\n" + activity.getResources().getString(R.string.autoRetryTrialsPrefTitle) + ": " + download.autoRetryTrials : errorText;
        String reportText = DownloadHelper.appendFullSystemInfo(activity, errorWithRetries) + "\n\n\n\n\n\n\n\n";

        HelpDialog hd = new HelpDialog(activity, new String[]{reportText}, new Integer[]{null}, 0, false, activity.getResources().getString(R.string.DownloadFailed));
        hd.show();

    }

    private static void cancelDownloadAt(int index) {

        ParamMap itemMap = (ParamMap) adapter.getItem(index);
        Download download = (Download) itemMap.get("download");
        // There is no status check here. The context menu offers cancel only for running, paused
        // and transitional downloads.
        DownloadHelper.sendCancelAction(activity, download);

    }

    private static void pauseDownloadAt(int index) {

        ParamMap itemMap = (ParamMap) adapter.getItem(index);
        Download download = (Download) itemMap.get("download");
        // Pausing applies only to a running download. Other states are ignored.
        if (download.currentStatus == DOWNLOAD_RUNNING) {
            DownloadHelper.sendPauseAction(activity, download);
        }

    }

    private static void resumeDownloadAt(int index) {

        ParamMap itemMap = (ParamMap) adapter.getItem(index);
        Download download = (Download) itemMap.get("download");
        // Only paused or failed downloads are resumed, and the rows are redrawn only in that case.
        if (download.currentStatus == DOWNLOAD_PAUSED || download.currentStatus == DOWNLOAD_FAILED) {
            DownloadHelper.startResumeService(activity, download, false);
            adapter.notifyDataSetChanged();
        }

    }

    protected static void openDownloadAt(int index) {
        ParamMap itemMap = (ParamMap) adapter.getItem(index);
        Download download = (Download) itemMap.get("download");

        // Opens the file only once the download is complete.
        if (download.currentStatus == DOWNLOAD_COMPLETED) {
            DownloadHelper.openFileDialog(activity, false, download.getFilePath(), false);
        }
    }

    private static void openFolderAt(int index) {

        ParamMap itemMap = (ParamMap) adapter.getItem(index);
        Download download = (Download) itemMap.get("download");

        FileUtils.openFolder(activity, download.localDir);


    }

    private static void playAt(int index) {

        ParamMap itemMap = (ParamMap) adapter.getItem(index);
        Download download = (Download) itemMap.get("download");

        // Partial files can be played only while the download is running or paused.
        if (download.currentStatus == DOWNLOAD_RUNNING || download.currentStatus == DOWNLOAD_PAUSED) {
            FileUtils.openFile(activity, download.getFilePath());
        }

    }

    private static void playWithAt(int index) {

        ParamMap itemMap = (ParamMap) adapter.getItem(index);
        Download download = (Download) itemMap.get("download");

        if (download.currentStatus == DOWNLOAD_RUNNING || download.currentStatus == DOWNLOAD_PAUSED) {
            FileUtils.openFileWithChooser(activity, download.getFilePath());
        }

    }

    public static void openWithAt(int index) {

        // Reads queueItems directly instead of the adapter. Both hold the same list.
        ParamMap itemMap = queueItems.get(index);
        Download download = (Download) itemMap.get("download");

        if (download.currentStatus == DOWNLOAD_COMPLETED) {
            DownloadHelper.openFileDialog(activity, false, download.getFilePath(), true);
        }
    }


    private static void scrollToEnd() {
        // Select the last row so it will scroll into view...
        listView.post(new Runnable() {
            public void run() {
                listView.setSelection(adapter.getCount() - 1);
            }
        });
    }


    /**
     * Updates the size, status, time, progress and thumbnail views of one row in place, without
     * rebinding it. A row that is not on screen has no child view and is skipped. Example: with
     * first visible position 10, position 12 is child 2.
     */
    private static void updateRowViews(int position) {

        View view = listView.getChildAt(position - listView.getFirstVisiblePosition());
        if (view != null) {
            TextView timeTextView = (TextView) view.findViewById(R.id.FILE_TIME);
            SegmentedDownloadProgressBar progressBar = (SegmentedDownloadProgressBar) view.findViewById(R.id.FILE_PROGRESS);
            TextView statusTextView = (TextView) view.findViewById(R.id.speed_str);

            if (queueItems == null || position >= queueItems.size()) {
                return;
            }

            ParamMap itemMap = queueItems.get(position);
            Download download = (Download) itemMap.get("download");
            TextView fileSizeTextView = (TextView) view.findViewById(R.id.FILE_SIZE);
            TextView debugTextView = (TextView) view.findViewById(R.id.FILE_DEBUG);
            ImageView iconView = (ImageView) view.findViewById(R.id.FILE_TYPE);

            String sizeText = "";
            // When nothing is downloaded and the size is unknown, the size text stays blank. A
            // content length of Long.MAX_VALUE is shown as "Inf", for example "1.2 MB/Inf".
            if (download.bytesDone == 0 && download.contentLength == 0) {
            } else {

                String totalSize = ByteUtils.formatSize(download.contentLength);
                String totalText = download.contentLength == Long.MAX_VALUE ? "Inf" : totalSize;

                sizeText = ByteUtils.formatSize(download.bytesDone) + "/" + totalText;
            }
            if (DownloadConfig.debugMode) {
                debugTextView.setVisibility(View.VISIBLE);
                debugTextView.setText(download.debugLog.toString());
            }
            fileSizeTextView.setText(sizeText);
            statusTextView.setText(download.statusText);
            // Per-segment progress is drawn only when the download has remoteViewChunks, segment
            // detail is enabled in config, and the user setting is on.
            DownloadHelper.updateProgressBar(download, progressBar, statusTextView,
                    (download == null || download.remoteViewChunks == null || !DownloadConfig.segmentsDetailEnabled || !SettingsActivity.isShowSegmentsDetail(activity)) ? false : true);

            if (download.currentStatus == DOWNLOAD_COMPLETED) {
                statusTextView.setText(activity.getResources().getString(R.string.Complete));
                progressBar.setCompleted();
                timeTextView.setText(activity.getResources().getString(R.string.Time) + ": " + download.elapsedText);
                // For a completed download outside debugMode the size reads total/total, whatever
                // bytesDone holds.
                fileSizeTextView.setText(DownloadConfig.debugMode ?ByteUtils.formatSize(download.bytesDone) + "/" + ByteUtils.formatSize(download.contentLength) :(ByteUtils.formatSize(download.contentLength) + "/" + ByteUtils.formatSize(download.contentLength)));
            } else if (download.currentStatus == DOWNLOAD_PAUSED) {
                statusTextView.setText(activity.getResources().getString(R.string.paused));

            } else if (download.currentStatus == DOWNLOAD_FAILED || download.currentStatus == DOWNLOAD_FAILING) {
                if (download.needsAuth) {
                    statusTextView.setText(activity.getResources().getString(R.string.needsAuth));

                } else {
                    statusTextView.setText(activity.getResources().getString(R.string.failed));

                }

            } else if (download.currentStatus == DOWNLOAD_QUEUED) {
                statusTextView.setText(activity.getResources().getString(R.string.queued));
                timeTextView.setText("");
                progressBar.reset();

            } else if (download.currentStatus == DOWNLOAD_CANCELED) {
                statusTextView.setText(activity.getResources().getString(R.string.canceled));

            } else if (download.currentStatus == DOWNLOAD_CANCELING) {
                statusTextView.setText(download.statusText);

            } else if (download.currentStatus == DOWNLOAD_PAUSING) {
                statusTextView.setText(download.statusText);

            } else if (download.currentStatus == DOWNLOAD_RUNNING) {

                statusTextView.setText(download.statusText);

                if (download.timeText != null && !download.timeText.equals(""))
                    timeTextView.setText(download.timeText);
            }
            // request a thumbnail once for videos and completed images
            if (!download.thumbnailRequested && DownloadConfig.verboseLogging && SettingsActivity.isThumbnailsEnabled(activity) && ((download.isLargeFile || download.currentStatus == DOWNLOAD_COMPLETED) && FileUtils.isVideoFile(download.fileName) || download.currentStatus == DOWNLOAD_COMPLETED && FileUtils.isImageFile(download.fileName))) {
                download.thumbnailRequested = true;
                // The path is stored as the view tag and passed to the image loader.
                iconView.setTag(download.getFilePath());
                adapter.callback.load(download.getFilePath(), iconView, true);
            }

        }
    }

    /**
     * Redraws every visible row. When SettingsActivity.getCompletion returns 2, completed rows are
     * also removed and the history tab is marked for reload. Does nothing before the adapter and
     * list view exist.
     */
    public static void updateAllRows() {
        if (adapter == null || listView == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            ParamMap itemMap = (ParamMap) adapter.getItem(i);
            Download download = (Download) itemMap.get("download");
            if (download == null) {
                continue;
            }

            updateRowViews(i);

            if (download.currentStatus == DOWNLOAD_COMPLETED && SettingsActivity.getCompletion(activity.getApplicationContext()) == 2) {
                removeDownload(i, download, false);
                HistoryFragment.reloadPending = true;
            }
        }
    }


    /**
     * Can be called from the timer and worker threads. A handler on the main looper runs the row
     * update, and the memory update when showWelcomeScreen is set, on the UI thread.
     */
    private static void refreshOnUiThread() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                updateAllRows();
                if (DownloadConfig.showWelcomeScreen) {
                    updateMemory();
                }
            }
        };
        mainHandler.post(myRunnable);

    }

    public static void updateMemory() {
        // Returns at once until setupViews has run.
        if (!viewsInitialized)
            return;
    }


}
