/*
 * Collects a download request from intent data, shared extras or the clipboard, lets the user
 * confirm it in a custom dialog or skips the dialog, then hands it to DownloadHelper for queueing.
 * loadDownloadFrom fills the shared download object, and prepareDownload either shows
 * DownloadDialog or goes straight to checkUrlContent. Redirect and file-info lookups run on
 * background threads through resolveRedirects and post their results to the main looper. The
 * download object, resolvedName, basenameSet and the edit fields are shared by those threads, the
 * text watchers and the dialog, and the watchers rewrite download.fileName whenever the URL or
 * path text changes. validateAndStart checks the URL and target folder before startDownload queues
 * the job and closes the activity.
 */
package com.soltevo.android.td.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.provider.DocumentFile;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltevo.android.config.AppConfig;
import com.soltevo.android.udmpro.R;
import com.soltevo.android.td.base.DownloadConfig;
import com.soltevo.android.td.base.RequestCodes;
import com.soltevo.android.td.base.SettingsActivity;
import com.soltevo.android.td.lib.ConnectionsAdapter;
import com.soltevo.android.td.lib.ContentDispositionInfo;
import com.soltevo.android.td.lib.Download;
import com.soltevo.android.td.lib.DownloadHelper;
import com.soltevo.android.td.lib.service.DownloadService;
import com.soltevo.android.ui.BaseActivity;
import com.soltevo.android.ui.ByteUtils;
import com.soltevo.android.ui.FileUtils;
import com.soltevo.android.ui.OkyFile;
import com.soltevo.android.ui.UiUtils;
import com.soltevo.android.ui.VersionPreferences;

import java.io.File;
import java.util.ArrayList;

/**
 * DownloadDialog is an inner class, so its listeners read and write this activity's fields
 * directly; the activity is the single holder of the request state.
 */
@SuppressWarnings("deprecation")
public class NewDownloadActivity extends BaseActivity {

    /**
     * Static, so one dialog reference is shared by every instance; showDialog overwrites it, and
     * onDestroy, quitApp and the button handlers dismiss whichever dialog it holds.
     */
    protected static DownloadDialog dialog;
    public static String TAG = "NewActivity";

    /**
     * The request being edited; loadDownloadFrom replaces it with a fresh object, while background
     * threads and text watchers write its URL and name fields.
     */
    public Download download = new Download();
    protected RelativeLayout dialogLayout;
    protected TextView sizeText;
    protected TextView maxChunksText;
    /**
     * Server-supplied file name from the last resolveRedirects call; the URL watcher uses it once
     * for download.fileName and then clears it.
     */
    protected String resolvedName;
    protected ProgressBar progressBar;
    protected String contentType;
    protected static View dialogAdView;
    /**
     * True when the incoming extras carried a "basename"; the URL watcher then keeps that name
     * instead of deriving one from the URL.
     */
    private boolean basenameSet;

    private String fromSource;

    private String appName = "TURBOD";
    private int closeCount = 0;
    /**
     * Set while startContentCheck's worker runs, so a dialog built in the meantime starts with its
     * progress bar visible.
     */
    public boolean resolving = false;
    public EditText urlEdit;
    public ImageButton settingsButton;
    public EditText localPathEdit;
    public ImageButton browseButton;
    public TextView dontShowAgainText;
    public CheckBox dontShowAgainCheckBox;
    public Button okButton;
    public Button cancelButton;
    public ImageButton connectionsButton;

    /**
     * Intent data held back by onCreate when the "v1.2" preference is true; replayed when the
     * handler receives message type 10.
     */
    private Bundle pendingExtras = null;
    private Uri pendingUri = null;
    private String pendingClipboardText;
    /**
     * Set once the webpage dialog's neutral button has been pressed; checkUrlContent then skips
     * that dialog and goes straight to validation.
     */
    private boolean webpageDialogShown;

    @Override
    public void onPause() {

        super.onPause();

    }

    @Override
    public void onDestroy() {
           // The dialog field is static, so this closes whichever dialog was last shown, not only
           // one opened by this instance.
           if (dialog != null)
               dialog.dismiss();

        super.onDestroy();

    }

    @Override
    public void onSetupComplete() {
        // Message type 9 shows a fatal error dialog, 1025 is accepted and ignored, and 10 shows a
        // settings toast and replays the load deferred by onCreate; other types, or a missing
        // "message_type", do nothing.
        handler = new Handler()
        {
            public synchronized void handleMessage(Message msg)
            {
                Bundle bundle = msg.getData();

                Integer message_type = (Integer) bundle.get("message_type");

                if (message_type != null && message_type == 9) {

                    UiUtils.showFatalErrorDialog((String) bundle.get("title"), (String) bundle.get("body"), (String) bundle.get("license"), activity, appName, getClass().getPackage().getName(), this);

                } else if (message_type != null && message_type == 1025) {

                } else if (message_type != null && message_type == 10) {

                    UiUtils.showShortCenterToast(activity, activity.getResources().getString(R.string.seeSettings));

                    // Only onCreate fills the pending fields, so without a deferred launch, type
                    // 10 shows just the toast.
                    if (pendingUri != null || pendingExtras != null) {
                        loadDownloadFrom(pendingUri, pendingExtras, pendingClipboardText);
                    }

                }
            }
        };
    }

    @Override
    public void captureActivity() {
        this.activity = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requested first, because Android accepts window features only before any content view is
        // added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        // activity must be set before showVersionNotice and loadDownloadFrom, which both read it.
        captureActivity();

        VersionPreferences.showVersionNotice(activity, handler, true);

        Intent intent = getIntent();
        Uri uri = intent.getData();
        Bundle extras = intent.getExtras();

        // The clipboard is read even when the intent has data; loadDownloadFrom uses it only when
        // neither the Uri nor the extras supply a URL.
        String clipboardText = DownloadHelper.getClipboardText(this);

        download.fileName = "";

        // With the "v1.2" preference false the request loads now; otherwise it is stored until the
        // handler receives message type 10.
        if (!UiUtils.getBooleanPreference(activity, "v1.2")) {
            loadDownloadFrom(uri, extras, clipboardText);

        } else {
            pendingUri = uri;
            pendingExtras = extras;
            this.pendingClipboardText = clipboardText;

        }

        checkFirstLanguage();
    }

    @Override
    public void onResume() {

        super.onResume();
    }


    @Override
    public void onNewIntent(Intent intent) {
        Uri uri = intent.getData();
        Bundle extras = intent.getExtras();

        String clipboardText = DownloadHelper.getClipboardText(this);


        VersionPreferences.showVersionNotice(activity, handler, true);

                download.fileName = "";
                download.normalMode = false;

                // The load is skipped while shouldShowVersionNotice is true, and unlike onCreate
                // nothing is stored as pending, so that intent's request is not replayed.
                if (!UiUtils.shouldShowVersionNotice(activity, AppConfig.appTitle)) {
                    loadDownloadFrom(uri, extras, clipboardText);
                }
    }


    public Intent createBrowseIntent() {
        return new Intent(this, DownloadConfig.settingsMainClass);
    }


    public Intent createSettingsIntent() {

        return new Intent(getBaseContext(), SettingsActivity.class);
    }

    /**
     * A blank URL returns without queueing or closing. Otherwise the job is queued, static flags
     * on TabbedActivity, HistoryFragment and DownloadQueueFragment are set before the home
     * activity opens (when progress display is on), and the activity always quits.
     */
    protected void startDownload(Download download) {
        if (download.urlPath == null || download.urlPath.trim().equals("")) return;

        DownloadHelper.queueDownloadWithToast(activity, download, handler, false);

        if (SettingsActivity.isDownloadProgressShown(activity)) {
            TabbedActivity.resumeFromExit = true;
            HistoryFragment.pendingTabReset = true;
            DownloadQueueFragment.scrollToEndPending = true;

            DownloadHelper.openHomeActivity(activity);
        }
        quitApp();
    }

    @Override
    public void quitApp() {
           // Any exception from dismiss is logged so that finish still runs.
           if (dialog != null) {
               try {
                   dialog.dismiss();
               }catch (Exception exception) {
                   UiUtils.logError(TAG, "Error: " + exception.getMessage());
               }
           }

           // dialogAdView is static, so it is detached from this layout before the activity
           // finishes.
           if (dialogLayout != null) {
               dialogLayout.removeView(dialogAdView);
           }
            closeCount++;

            finish();
    }

    public void prepareDownload() {

        // When the always-enabled setting is off and a URL is present, no dialog appears:
        // checkUrlContent resolves and validates the request directly. Every other case, including
        // one with no URL, shows the confirm dialog.
        if (!SettingsActivity.isAlwaysEnabled(this) && download.urlPath != null && download.urlPath != "") {
            if (download.urlPath != null && !SettingsActivity.isAlwaysEnabled(this)) {
                checkUrlContent();
            }
        } else {
            showDialog();
        }

    }

    public  synchronized void showDialog() {

        // Each call builds a new dialog and overwrites the static reference; the constructor binds
        // the views and fills them from download.
        dialog = new DownloadDialog(this, R.style.Base_Theme_AppCompat_Dialog_Alert);

        dialog.show();
    }

    /**
     * Fills a fresh download from the first source that applies, in order: intent data Uri, extras
     * with a non-empty "url" or any EXTRA_TEXT, then clipboard text starting with http: or https:.
     * Each source that yields a URL calls startContentCheck, and prepareDownload runs in every
     * case, even when no source matched and urlPath is empty.
     */
    public synchronized void loadDownloadFrom(Uri uri, final Bundle extras, String clipboardText) {

        // finish only schedules the close, so the method carries on and still builds the new
        // request.
        if (dialog != null && dialog.isShowing()) {
            finish();
        }

        // Reset so that a name from an earlier intent's extras does not keep locking the URL
        // watcher.
        basenameSet = false;

        download = new Download();

        if (uri != null) {

            fromSource = null;
            download.contentLength = 0;
            download.totalBytes = 0;
            download.urlPath = uri.toString();
            download.localDir = SettingsActivity.getLastDir(activity);
            // Name guessed from the URL; startContentCheck may later replace it with the server's
            // name.
            download.fileName = ByteUtils.decodeFileName(download.urlPath);
            download.originalFileName = download.fileName;

            if (download.urlPath != null) {
                startContentCheck();
            }


        } else if (extras != null && (extras.getString("url") != null && !extras.getString("url").equals("") || extras.getString(Intent.EXTRA_TEXT) != null)) {

            download.contentLength = 0;
            download.totalBytes = 0;
            download.urlPath = extras.getString("url");
            download.referrerUrl = extras.getString("referer");
            download.normalMode = extras.getBoolean("mode");
            // "url" takes precedence; the shared EXTRA_TEXT is used only when "url" is missing or
            // empty.
            if (download.urlPath == null || download.urlPath.equals("")) {
                download.urlPath = extras.getString(Intent.EXTRA_TEXT);
            }
            if (download.urlPath == null) {
                download.urlPath = "";
            }

            fromSource = extras.getString("from");

            download.fileName = extras.getString("basename");

            if (download.fileName != null) {

                // Slashes and colons are stripped so the name cannot reach another folder, e.g.
                // "a/b:c.zip" becomes "abc.zip".
                download.fileName = download.fileName.replaceAll("/","");

                download.fileName = download.fileName.replaceAll(":","");

                basenameSet = true;
            }

            download.originalFileName = download.fileName;

            download.localDir = SettingsActivity.getLastDir(activity);

            // An absent or empty basename falls back to the name decoded from the URL.
            if (download.fileName == null || download.fileName.equals("")) {
                download.fileName = ByteUtils.decodeFileName(download.urlPath);
            }

            download.originalFileName = download.fileName;

            if (download.urlPath != null) {
                startContentCheck();
            }
        } else if (clipboardText != null) {
            download.contentLength = 0;
            download.totalBytes = 0;
            download.urlPath = "";
            // Clipboard text that is not an http or https link leaves urlPath empty, so the dialog
            // opens with a blank URL.
            if (clipboardText.startsWith("http:") || clipboardText.startsWith("https:")) {
                download.urlPath = clipboardText;
                download.localDir = SettingsActivity.getLastDir(activity);
                download.fileName = ByteUtils.decodeFileName(download.urlPath);
                download.originalFileName = download.fileName;

                startContentCheck();
            }
        }

        // Ensures urlPath and localDir are non-null for the dialog and the checks that follow.
        if (download.urlPath == null) {
            download.urlPath = "";
        }

        if (download.localDir == null) {
            download.localDir = SettingsActivity.getLastDir(activity);
        }

        prepareDownload();
    }

    /**
     * Fetches file info up to five times, passing a timeout of 5000, and follows each non-blank
     * redirectUrl; download.urlPath ends at the last URL reached. It returns null on any
     * exception.
     */
    private synchronized ContentDispositionInfo resolveRedirects() {
        String urlPath = download.urlPath;
        ContentDispositionInfo cdInfo = null;
        resolvedName = null;
        this.contentType = null;

        try {

            // follow at most 5 redirects; more than that counts as a failure
            int i = 0;
            for (; i < 5; i++) {
                cdInfo = DownloadHelper.fetchFileInfo(activity, urlPath, 5000, null, download.referrerUrl);

                if (cdInfo.redirectUrl != null && !cdInfo.redirectUrl.trim().equals("")) {
                    urlPath = cdInfo.redirectUrl;
                } else {

                    break;
                }

            }

            // When all five fetches redirected, cdInfo is set to null; reading its fields below
            // then throws, and the catch returns null, with download.urlPath already moved to the
            // fifth redirect target.
            if (i == 5) {
                cdInfo = null;
            }

            download.urlPath = urlPath;
            resolvedName = cdInfo.resolvedName;
            this.contentType = cdInfo.contentType;

            download.mimeType = cdInfo.contentType;

            // A zero or negative length keeps whatever download.contentLength already held.
            if (cdInfo.contentLength > 0) {
                download.contentLength = cdInfo.contentLength;
            }

        } catch (Exception e) {
            cdInfo = null;
            e.printStackTrace();
        }

        return cdInfo;
    }

    /**
     * Runs only when the resolve-file-info setting is on and the URL is not blank. The worker
     * shows the spinner, resolves, adopts the server name and then posts the UI update; views may
     * still be null if no dialog exists yet, hence the null checks.
     */
    private void startContentCheck() {

        if (!SettingsActivity.isAlwaysResolveFileInfo(this))
            return;

        if (download.urlPath == null || download.urlPath.trim().equals(""))
            return;


        Thread cdThread = new Thread(new Runnable() {
            public void run() {
                resolving = true;

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
                        if (sizeText != null) sizeText.setVisibility(View.GONE);
                    }
                });

                resolveRedirects();

                // Written on the worker thread before the UI post, so the URL watcher and
                // updateLocalPath see the server's name.
                if (resolvedName != null && !resolvedName.equals("")) {
                    download.originalFileName = resolvedName;
                    download.fileName = resolvedName;
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    private boolean checked;

                    @Override
                    public void run() {
                        if (progressBar != null) progressBar.setVisibility(View.GONE);
                        if (sizeText != null) sizeText.setVisibility(View.VISIBLE);

                        if (download == null || download.urlPath == null || urlEdit == null) return;
                        // A mismatch means a redirect changed the URL; setting the edit text fires
                        // the URL watcher, which applies resolvedName. The size and webpage checks
                        // are skipped in this branch.
                        if (!download.urlPath.equals("" + urlEdit.getText())) {
                            UiUtils.showShortCenterToast(activity, "Url Redirection");
                            urlEdit.setText(download.urlPath);
                        } else {
                             if (localPathEdit != null && download != null && download.fileName != null)  updateLocalPath(download);

                            if (sizeText != null && download != null && download.contentLength >= 0) {
                                String size = ByteUtils.formatSize(download.contentLength);
                                // Zero and Long.MAX_VALUE both display "Undetermined" instead of a
                                // formatted size.
                                if (download.contentLength == Long.MAX_VALUE || download.contentLength == 0)
                                    size = "Undetermined";

                                sizeText.setText(getResources().getString(R.string.size) + ": " + size);
                            }

                            if (DownloadConfig.showTitleText) {
                                // A text/html type offers to list the page's linked files instead
                                // of saving the page itself.
                                if (download.mimeType != null && download.mimeType.contains("text/html") && !checked) showWebpageDialog(download, activity, download.urlPath);
                            }
                        }
                    }
                });

                // Cleared once the UI update has been posted, which may be before that update
                // runs.
                resolving = false;
            }
        });
        cdThread.setName("checkContentDisposition");
        cdThread.setPriority(Thread.MIN_PRIORITY);
        cdThread.start();
    }


    /**
     * Builds an alert on a themed wrapper that shows the URL and a question. Inside the listeners,
     * dialog refers to this local AlertDialog (in the positive button, to the click parameter),
     * not to the static DownloadDialog field.
     */
    public void showWebpageDialog(final Download download, final Activity activity, String url) {
        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.Theme_AppCompat)).create();
        final TextView text = new TextView(activity);
        text.setTextSize(15);

        RelativeLayout dialogContainer = new RelativeLayout(activity);
        dialogContainer.setId(1005);
        dialogContainer.setPadding(20, 20, 20, 20);

        dialogContainer.addView(text);

        dialog.setView(dialogContainer);

        dialog.setTitle(activity.getResources().getString(R.string.getFilesFromWebPage));

        text.setText(url + "\n\n" + activity.getResources().getString(R.string.urlSeemsToBeWebpageListFilesOrDownload_q));
        text.setPadding(10, 10, 10, 10);

        text.setVisibility(View.VISIBLE);

        // positive button: list the files linked from the page
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getResources().getString(R.string.getFiles),
                new DialogInterface.OnClickListener() {
                    // Sends the URL as plain text to the file manager class with searchNow set,
                    // also stores it in DownloadQueueFragment.shareText, then closes this
                    // activity.
                    public void onClick(final DialogInterface dialog, final int which) {
                        Intent intent = new Intent(getBaseContext(), DownloadConfig.fileManagerClass);
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, download.urlPath);
                        intent.putExtra(Intent.EXTRA_TEXT, download.urlPath);
                        intent.putExtra("searchNow", true);

                        DownloadQueueFragment.shareText = download.urlPath;

                        startActivity(intent);


                        if (dialog != null) dialog.dismiss();

                        finish();
                    }
                }
        );

        // neutral button: download the page itself
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getString(R.string.getWebpage),
                        new DialogInterface.OnClickListener() {
                            // The first press runs validateAndStart and marks the webpage dialog
                            // as handled, so later checkUrlContent calls go straight to
                            // validation; a repeat press only dismisses.
                            public void onClick(final DialogInterface dialogInterface, final int which) {

                                if (dialog!=null) dialog.dismiss();

                                if (!webpageDialogShown) {
                                    boolean downloadIsValid = validateAndStart();

                                    if (downloadIsValid && dialogInterface != null) dialogInterface.dismiss();
                                } else {
                                    dialog.dismiss();
                                }


                                webpageDialogShown = true;
                            }
                        }

                );

        //set cancel listener
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                if (dialog != null) dialog.dismiss();
            }
        });

        dialog.setCanceledOnTouchOutside(false);

        // Skipped when the activity is already finishing, because a dialog cannot be shown over a
        // finishing window.
        if (!activity.isFinishing()) dialog.show();
    }


    /**
     * The first matching branch wins: allowRoaming with a URL, allowRoaming without one,
     * forceLightTheme outside normal mode, and otherwise the normal layout. For example,
     * allowRoaming false, forceLightTheme true and normalMode false select
     * new_download_dialog_turbo.
     */
    public int getDialogLayoutId() {

        UiUtils.logDebug(TAG,"Url Path: " + download.urlPath);

        if (DownloadConfig.allowRoaming && download.urlPath != null && !download.urlPath.equals("")) {
            return R.layout.new_download_dialog_turbo_ads;
        } else if (DownloadConfig.allowRoaming) {
            return R.layout.new_download_dialog_turbo_nosave;
        } else if (DownloadConfig.forceLightTheme && !download.normalMode) {
            return R.layout.new_download_dialog_turbo;
        } else {
            return R.layout.new_download_dialog_normal;
        }
    }

    @Override
    public void openSettings() {
        // The result comes back through onActivityResult, which refreshes the connections icon.
        startActivityForResult(createSettingsIntent(), RequestCodes.requestDownloadStart);
    }

    /**
     * Views are looked up in the chosen layout. The connections views are looked up only when
     * forceLightTheme is on and normal mode is off, and otherwise keep their previous values. The
     * dont-show-again pair is hidden unless enableNightLog is set.
     */
    public void bindDialogViews(DownloadDialog downloadDialog) {
        urlEdit = (EditText) downloadDialog.findViewById(R.id.urlpath);
        settingsButton = (ImageButton) downloadDialog.findViewById(R.id.settings);
        localPathEdit = (EditText) downloadDialog.findViewById(R.id.localpath);
        browseButton = (ImageButton) downloadDialog.findViewById(R.id.browse);
        dontShowAgainText = (TextView) downloadDialog.findViewById(R.id.dontshowagainstr);
        if (!DownloadConfig.enableNightLog) {
            dontShowAgainText.setVisibility(View.GONE);
        }
        dontShowAgainCheckBox = (CheckBox) downloadDialog.findViewById(R.id.dontshowagain);
        if (!DownloadConfig.enableNightLog) {
            dontShowAgainCheckBox.setVisibility(View.GONE);
        }
        sizeText = (TextView) downloadDialog.findViewById(R.id.sizestr);
        progressBar = (ProgressBar) downloadDialog.findViewById(R.id.progressBar);
        // Covers a dialog that is built while startContentCheck's worker is still resolving.
        if (resolving) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
        okButton = (Button) downloadDialog.findViewById(R.id.OK);
        cancelButton = (Button) downloadDialog.findViewById(R.id.CANCEL);
        if (DownloadConfig.forceLightTheme && !download.normalMode) {
            maxChunksText = (TextView) downloadDialog.findViewById(R.id.downloadchunksmaxstr);
            connectionsButton = (ImageButton) downloadDialog.findViewById(R.id.conns);
            setConnectionsIcon(SettingsActivity.getNumChunks(activity));
        }
    }

    @Override
    public void onBackPressed() {
        quitApp();
    }

    public class DownloadDialog extends Dialog {

        /**
         * Order matters: the layout is set before bindDialogViews, views are bound before
         * bindListeners, and listeners are attached before setupContent fills the URL field, so
         * that text passes through the URL watcher and sets the file name.
         */
        public DownloadDialog(Context context, int themeId) {
            super(context, themeId);

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(getDialogLayoutId());

            bindDialogViews(this);

            if (!download.normalMode && maxChunksText != null) {
                maxChunksText.setText(activity.getString(R.string.threads) + " / " + activity.getString(R.string.speedOptimizationPrefCat));
            }

            bindListeners();
            setupContent(this);

            // With only one connection configured, a toast points the user toward settings.
            if (!download.normalMode && SettingsActivity.getNumChunks(activity) == 1) UiUtils.showShortCenterToast(activity, activity.getResources().getString(R.string.seeSettings));
        }

        @Override
        public void onBackPressed() {
            if (dialog != null) dialog.dismiss();
            quitApp();
        }

        /**
         * Lists 1 to maxConnections and marks min(thread count, maxConnections) as recommended.
         * With maxConnections 8 and 4 threads, the list runs 1..8 and shows "4 (Recommended)" at
         * index 3. Choosing index i saves i + 1 chunks, and the preselected row is the current
         * chunk count minus one.
         */
        public void showConnectionsChooser() {
            ContextThemeWrapper context;
            final CharSequence[] conns;
            final int itemCount;
            final ArrayList<String> items = new ArrayList<>();
            int recommendedThreads = Math.min(DownloadHelper.getThreadCount(), DownloadConfig.maxConnections);

            for (int i = 1; i <= DownloadConfig.maxConnections; i++) {
                String value = "";

                if (DownloadConfig.markRecommended && i == recommendedThreads) {
                    value += " (Recommended)";
                }

                items.add(i + value);

            }
            itemCount = items.size();

            conns = items.toArray(new CharSequence[items.size()]);


            context = new ContextThemeWrapper(activity, R.style.Theme_AppCompat);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);


            builder.setTitle(activity.getString(R.string.ConnectionsPlural));

            if (DownloadConfig.enableTorrentLinks) {

                ConnectionsAdapter adapter = new ConnectionsAdapter(context, R.layout.conns_chooser, conns);

                adapter.recommendedPosition = recommendedThreads;
                adapter.itemCount = itemCount;

                builder.setSingleChoiceItems(adapter,
                        SettingsActivity.getNumChunks(activity) - 1,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                SettingsActivity.setNumChunks(activity, item + 1);

                                setConnectionsIcon(item + 1);

                                dialog.cancel();
                            }
                        });
            }
            else {

                builder.setSingleChoiceItems(conns,
                       SettingsActivity.getNumChunks(activity) - 1,
                       new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int item) {
                               SettingsActivity.setNumChunks(activity, item + 1);

                               setConnectionsIcon(item + 1);

                               dialog.cancel();
                           }
                       });
            }

            AlertDialog alert = builder.create();
            alert.show();
        }

        private void bindListeners() {
            // Any cancel ends the whole activity, not just the dialog.
            setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialogInterface) {
                    if (dialogInterface != null) dialogInterface.dismiss();
                    quitApp();
                }
            });

            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    openSettings();

                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (dialog != null) dialog.dismiss();
                    quitApp();

                }
            });

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // OK resolves the URL again in the background and then validates; the dialog
                    // is dismissed only after validateAndStart succeeds.
                    checkUrlContent();


                }
            });

            browseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                            Intent intent = createBrowseIntent();

                             openBrowser(NewDownloadActivity.this, intent);

                        }

            });

            if (!download.normalMode && DownloadConfig.forceLightTheme) {
                connectionsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The first use of the chooser clears the first-time flag before opening
                        // it.
                        if (SettingsActivity.isFirstNumChunks(NewDownloadActivity.this)) {
                            SettingsActivity.setFirstNumChunks(NewDownloadActivity.this, false);
                        }

                        showConnectionsChooser();

                    }

                });
            }




            if (dontShowAgainCheckBox != null) {
                dontShowAgainCheckBox
                        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(
                                    CompoundButton buttonView,
                                    boolean isChecked) {

                                onDontShowChanged(isChecked);

                            }
                        });

            }


            if (NewDownloadActivity.this.urlEdit != null)
                NewDownloadActivity.this.urlEdit.addTextChangedListener(new TextWatcher() {

                    // Each edit rewrites download.urlPath. Unless the extras supplied a basename,
                    // the name comes from resolvedName once and from the URL text on later edits;
                    // updateLocalPath then shows it.
                    public void afterTextChanged(Editable s) {

                        if (download != null) {
                            download.urlPath = "" + NewDownloadActivity.this.urlEdit.getText();
                            if (!basenameSet) {
                                if (resolvedName != null && !resolvedName.equals("")) {
                                    download.fileName = resolvedName;
                                    resolvedName = null;
                                } else {
                                    download.fileName = ByteUtils.decodeFileName("" + NewDownloadActivity.this.urlEdit.getText());
                                    download.originalFileName = download.fileName;
                                }

                            }
                            updateLocalPath(download);
                        }

                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }


                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });

            localPathEdit.addTextChangedListener(new TextWatcher() {

                // The name is taken from the path text through FileUtils.getFileName. Because
                // updateLocalPath writes this field, every path update also passes through here.
                public void afterTextChanged(Editable s) {

                    String filePath = "" + localPathEdit.getText();

                    if (download != null) {
                        download.fileName = FileUtils.getFileName(filePath);
                        download.originalFileName = download.fileName;
                    }

                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }


                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

        }

        private void setupContent(final DownloadDialog downloadDialog) {

            if (NewDownloadActivity.this.urlEdit != null)
                NewDownloadActivity.this.urlEdit.setText(download.urlPath);

            // When defaultHeaderEnabled is set, statusBarText replaces the URL, and that text also
            // goes through the URL watcher.
            if (DownloadConfig.defaultHeaderEnabled) {
                NewDownloadActivity.this.urlEdit.setText(DownloadConfig.statusBarText);
            }

            // An empty file path clears the field; otherwise updateLocalPath shows the name.
            if (download.getFilePath() == null || download.getFilePath().equals("")) {
                localPathEdit.setText("");
            } else {

                updateLocalPath(download);
            }

            NewDownloadActivity.this.onDialogCreated(downloadDialog);
        }
    }

    /**
     * Empty hook that runs after the dialog is filled; subclasses can adjust the dialog here.
     */
    public void onDialogCreated(DownloadDialog downloadDialog) {

    }

    /**
     * Empty hook for the dont-show-again checkbox; it receives the new checked state.
     */
    public void onDontShowChanged(boolean isChecked) {

    }

    // handles the folder chosen in the file browser or the document tree picker
    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code 10001 carries a folder in the "currDir" extra; a non-empty value becomes
        // both the download's folder and the saved last folder.
        if (resultCode == 10001) {
            Bundle b = data.getExtras();
            String currDir = b.getString("currDir");

            if (currDir != null && !currDir.equals("")) {
                download.localDir = currDir;

                if (download.fileName == null) {
                    download.fileName = "";
                }

                updateLocalPath(download);

                //set default dir for next time
                SettingsActivity.setLastDir(this, currDir);
                download.localDir = currDir;
            }
        } else if (requestCode == 10004) {


            // Request code 10004 returns a document tree Uri. Its string is saved as the last
            // folder and used as localDir, and the grants are persisted so the folder stays
            // accessible later.
            if (data != null) {
                Uri uri = data.getData();

                DocumentFile pickedDir = DocumentFile.fromTreeUri(activity, uri);

                String dirPath = uri.toString();


                SettingsActivity.setLastDir(activity, uri.toString());

                // Masks the result flags down to the read and write grant bits that
                // takePersistableUriPermission accepts.
                final int takeFlags = data.getFlags()
                        & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                getContentResolver().takePersistableUriPermission(uri, takeFlags);


                download.localDir = dirPath;

            }
        }

        // Runs for every result, including the return from settings, so a changed chunk count
        // shows on the icon.
        onPostResult();

        //update connections icon
        setConnectionsIcon(SettingsActivity.getNumChunks(activity));
    }


    public void onPostResult() {
    }

    /**
     * Only counts 1 to 10 have a drawable; any other value leaves the current background
     * unchanged.
     */
    protected void setConnectionsIcon(int num) {
        if (connectionsButton != null) {
            if (num == 1) connectionsButton.setBackgroundResource(R.drawable.num1);
            else if (num == 2) connectionsButton.setBackgroundResource(R.drawable.num2);
            else if (num == 3) connectionsButton.setBackgroundResource(R.drawable.num3);
            else if (num == 4) connectionsButton.setBackgroundResource(R.drawable.num4);
            else if (num == 5) connectionsButton.setBackgroundResource(R.drawable.num5);
            else if (num == 6) connectionsButton.setBackgroundResource(R.drawable.num6);
            else if (num == 7) connectionsButton.setBackgroundResource(R.drawable.num7);
            else if (num == 8) connectionsButton.setBackgroundResource(R.drawable.num8);
            else if (num == 9) connectionsButton.setBackgroundResource(R.drawable.num9);
            else if (num == 10) connectionsButton.setBackgroundResource(R.drawable.num10);
        }
    }

    /**
     * Resolves on a worker thread, then on the main thread runs validateAndStart and dismisses the
     * dialog if that succeeds. A null result shows a connection toast but still goes on to
     * validation. With showTitleText on, an HTML type, and the dialog's views present, the webpage
     * dialog is shown instead, until its neutral button has been used.
     */
    public void checkUrlContent() {


            Thread cdThread = new Thread(new Runnable() {
                public void run() {
                    ContentDispositionInfo info = resolveRedirects();

                    if (info == null) {

                        UiUtils.showShortCenterToast(activity, getResources().getString(R.string.cannotConnectToServer));
                    }

                        if (DownloadConfig.showTitleText) {
                            if (localPathEdit != null && download != null && download.fileName != null) {

                                if (sizeText != null && download != null && contentType != null && contentType.contains("text/html")) {

                                    if (!webpageDialogShown) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                showWebpageDialog(download, activity, download.urlPath);
                                            }
                                        });

                                        return;

                                    }
                                }
                            }
                        }


                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                boolean downloadIsValid = validateAndStart();

                                if (downloadIsValid && dialog != null) dialog.dismiss();
                            }
                        });


                }
            });
        cdThread.setName("checkContentDisposition");
        cdThread.setPriority(Thread.MIN_PRIORITY);
        cdThread.start();
    }


    /**
     * Returns true once the request is handed on (started, queued or sent to the rename dialog).
     * It returns false when the URL is empty or unsupported, storage is not mounted, or the folder
     * cannot be created or is not a directory; the last three cases also quit the activity.
     */
    public boolean validateAndStart() {


        boolean validUrl = false;

        // The URL is read from the edit field here, or from download.urlPath when no dialog was
        // built.
        String url = "" + (urlEdit != null ? urlEdit.getText() : download.urlPath);
        if (url.equals("") ||
                !DownloadHelper.isSupportedUrl(getApplicationContext(), url, true)) {


            // HTTPS URLs under landscapeLocked get a choice dialog with an install button; every
            // other rejected URL shows the general instructions.
            if (url.toUpperCase().startsWith("HTTPS") && DownloadConfig.landscapeLocked) {

                DialogInterface.OnClickListener installListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        FileUtils.openUrl(activity, DownloadConfig.defaultFileName, null);
                    }
                };

                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {

                    }
                };

                SpannableString inst = new SpannableString(DownloadConfig.getInstructionsText(activity));

                UiUtils.createChoiceDialog(activity.getResources().getString(R.string.httpsLinksNotSupported), inst, activity, activity.getResources().getString(R.string.Install) + " " + DownloadConfig.defaultSavePath, installListener, activity.getResources().getString(R.string.cancel), cancelListener, true);


            } else {
                DownloadHelper.showInstructions(new ContextThemeWrapper(activity, R.style.Theme_AppCompat), true);
            }

            return validUrl;
        }


        if (!Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            UiUtils.showLongCenterToast(getApplicationContext(),activity.getResources().getString(R.string.sd_card_not_mounted));
            quitApp();
            return validUrl;
        }

        // The folder is always reset to the saved last folder here, so a localDir set any other
        // way is replaced.
        download.localDir = SettingsActivity.getLastDir(activity);

        File d = new File(download.localDir);

        //path is not a content:// (SAF) path
        if (!d.getPath().startsWith("content")) {

            // A missing folder is created first; if that fails, the activity quits. setWritable is
            // attempted afterwards.
            if (!d.exists()) {

                if (!d.mkdirs()) {
                    UiUtils.logError(TAG,"Could not create dir");
                    quitApp();
                    return validUrl;
                }

                try {
                    d.setWritable(true);
                } catch (NoSuchMethodError e) {
                    // setWritable may be missing on the running platform
                }


            }

            if (!d.isDirectory()) {
                UiUtils.showLongCenterToast(getApplicationContext(),activity.getResources().getString(R.string.downloadDirNotWriteable));
                    quitApp();
                    return validUrl;
            }
        }

                            // Overwrite setting 4 always opens the rename dialog, and 1 opens it
                            // only when the file exists. Setting 3 with an existing file tries
                            // DownloadService.addDownload and falls back to renaming if that
                            // returns false. Anything else starts the download at once.
                            OkyFile okyFile = new OkyFile(download.getFilePath(), NewDownloadActivity.this, false);

                            if ((okyFile.exists() && SettingsActivity.getOverwrite(activity) == 1)
                                    || SettingsActivity.getOverwrite(activity) == 4) {
                                DownloadHelper.showRenameDialog(download, activity, null, true, true, handler, false);
                            } else if (okyFile.exists() && SettingsActivity.getOverwrite(activity) == 3) {
                                if (DownloadService.addDownload(download, activity)) {
                                    startDownload(download);
                                } else {
                                    DownloadHelper.showRenameDialog(download, activity, null, true, true, handler, false);
                                }
                            } else {
                                //start download
                                startDownload(download);
                            }

        validUrl = true;

        return validUrl;
        }

    /**
     * Delegates to DownloadHelper.requestStorageAccess on this activity.
     */
    public void openBrowser(Activity activity, Intent intent) {

        DownloadHelper.requestStorageAccess(this);

    }

    /**
     * localPathEdit must already be bound. Only the file name, not the folder, is written to the
     * path field, which fires the path watcher. With overwrite setting 3,
     * DownloadService.addDownload also runs on every update.
     */
    private void updateLocalPath(Download download) {
        //handle Overwrite
        if (SettingsActivity.getOverwrite(activity) == 3) {
            DownloadService.addDownload(download, this);
        }

        localPathEdit.setText(download.fileName);
    }
}
