/*
 * Hosts one browser tab: a layout whose WebView, address bar, progress bars and favicon report to
 * a WebBrowserActivity callback for history, new tabs, downloads and the tab list. Callers must
 * run findViews() and set callback before init(), which installs listeners, the chrome client
 * (which also applies preference settings), the page client and the download listener. Page events
 * keep currentUrl, the address bar, the loading flag and the progress bars in step. URLs that may
 * be files are probed on background threads by handleDownload, which passes non-HTML responses on
 * as downloads. setIntentUrl, loadPendingUrl and restoreState choose the first page.
 */
package com.soltevo.android.turbobrowserlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soltevo.android.constants.DownloadConstants;
import com.soltevo.android.constants.PreferencesActivity;
import com.soltevo.android.search.core.options.SearchConfig;
import com.soltevo.android.td.base.DownloadConfig;
import com.soltevo.android.td.base.SettingsActivity;
import com.soltevo.android.td.lib.ContentDispositionInfo;
import com.soltevo.android.td.lib.CustomWebView;
import com.soltevo.android.td.lib.DownloadHelper;
import com.soltevo.android.ui.CookieUtils;
import com.soltevo.android.ui.FileUtils;
import com.soltevo.android.ui.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TBLibWebViewTab extends LinearLayout {

    private WebChromeClient wcc;
    /**
     * URL taken from the launching intent or saved state; it is loaded by loadPendingUrl or
     * restoreState, and getRefererUrl sends no referer for it.
     */
    private String pendingUrl;

    public CustomWebView webView;
    private ProgressBar webProgressBar;
    EditText addressBar;
    public ImageView favIcon;
    private ProgressBar progressBar;
    /**
     * Set true by loadUrl and back to false in onPageFinished; the options menu is invalidated at
     * both points so it can reflect the state.
     */
    public boolean loading = false;
    /**
     * Finished pages equal to this URL do not overwrite currentUrl or the address bar.
     */
    public String homeUrl = "";
    /**
     * Resources seen during the current page, without duplicates; onPageStarted replaces the list,
     * so it never spans two pages.
     */
    public ArrayList<String> resourceUrls = new ArrayList<String>();
    private WebViewClient webViewClient;
    private Activity activity;
    private boolean loadImages;
    private boolean saveFormData;
    private boolean javaScriptEnabled;
    private boolean allowFileAccess;
    private int uaMode;
    /**
     * The WebView's own user agent, captured on the first applySettings call only, because later
     * calls would read back the string this class has already overridden.
     */
    private String defaultUserAgent;
    public String userAgent;
    public boolean cookiesEnabled;
    public TextView windowsView;
    public String currentUrl;
    public TBLibWebViewTab parentTab;
    public SwipeRefreshLayout swipeRefresh;
    public NestedScrollView scrollView;
    public Toolbar toolbar;
    /**
     * Receives history, tab, download and tab-list requests; it must be set before any page event
     * arrives or those handlers dereference null.
     */
    public WebBrowserActivity callback;

    public TBLibWebViewTab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);

    }

    public TBLibWebViewTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);

    }

    public TBLibWebViewTab(Context context) {
        super(context);
        setup(context);

    }

    private void setup(Context context) {
        // The cast means these views can only be inflated with an Activity as context; any other
        // Context throws ClassCastException here.
        activity = (Activity) context;

    }

    private void prepareLayout() {
    }

    /**
     * Must run before init(), because the listeners, clients and settings all dereference the
     * views found here.
     */
    public void findViews() {
        toolbar = findViewById(Resources2.IdResources.toolbar);
        webView = findViewById(Resources2.IdResources.web_view);
        webProgressBar = findViewById(Resources2.IdResources.web_prog);
        addressBar = findViewById(Resources2.IdResources.addrbar);
        addressBar.setSelectAllOnFocus(true);  // Select all text on focus
        favIcon = findViewById(Resources2.IdResources.favico);
        progressBar = findViewById(Resources2.IdResources.progressBar);

        windowsView = findViewById(Resources2.IdResources.windows);
    }

    private void setupChromeClient(boolean useNew, boolean clearCache) {
        wcc = new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Decides what a new-window request opens; the method always returns false, so
                // WebView never gets a new window and any tab is opened through notifyNewTab
                // instead.
                String href = null;
                WebView.HitTestResult result = view.getHitTestResult();
                switch (result.getType()) {
                    case WebView.HitTestResult.UNKNOWN_TYPE:
                    case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE: {
                        // Ask the web view for the link under the focus node
                        Map<String, Object> data = new HashMap<>();
                        data.put("webview", view);
                        // For unknown hits and image links the href is not known yet, so WebView
                        // is asked to deliver it asynchronously to the callback's messageHandler,
                        // with the source WebView in the message's map.
                        Message sec = callback.messageHandler.obtainMessage(DownloadConstants.errorCodeSecond,
                                99, 0, data);
                        view.requestFocusNodeHref(sec);
                        break;
                    }
                    case WebView.HitTestResult.IMAGE_TYPE:
                        href = result.getExtra();
                        break;
                    case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                        href = result.getExtra();
                        break;
                    default:
                        break;
                }
                if (href != null) {
                    view.getContext();
                    if (href != null) {
                        final String url = href;
                        final String ref = getRefererUrl(href);
                        // Opening the tab is posted to the main thread rather than done inside the
                        // WebView callback.
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyNewTab(url, ref, TBLibWebViewTab.this);
                            }
                        });
                    }
                    return false;
                }
                return false;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // Returning true below tells WebView this dialog owns the JsResult, so one of the
                // two buttons must confirm or cancel it.
                new AlertDialog.Builder(activity)
                        .setTitle(activity.getResources().getString(Resources2.StringResources.popup))
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .create()
                        .show();

                return true;
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                setFavIcon(icon);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Every title change is recorded as a history entry for the page URL at that
                // moment.
                notifyTitle(view.getUrl(), title);
            }

            @Override
            public void onProgressChanged(WebView view, final int progress) {
                // Work is posted to the main looper; the try around getUrl keeps a failed read
                // from stopping the progress update below.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // get the current url from the web view in a thread safe manner
                        try {
                            String url = webView.getUrl();
                            if (url != null && !url.equals(currentUrl)) {
                                currentUrl = url;
                                updateAddressBar(currentUrl, false);
                            }
                        } catch (Exception e) {
                            UiUtils.logError("TBLibWebViewTab", "Could not get current url from webview");
                        }
                        webProgressBar.setProgress(progress);
                        // Only exactly 100 hides both bars; any lower value, including 0 when a
                        // new load starts, shows them again.
                        if (progress == 100) {
                            webProgressBar.setVisibility(INVISIBLE);
                            progressBar.setVisibility(INVISIBLE);
                        } else {
                            webProgressBar.setVisibility(VISIBLE);
                            progressBar.setVisibility(VISIBLE);
                        }

                    }
                });

            }
        };
        webView.setWebChromeClient(wcc);

        applySettings(clearCache);
    }

    /**
     * Titles become history entries; subclasses may override to change that.
     */
    protected void notifyTitle(String url, String title) {
        callback.addToHistory(url, title);

    }

    public void notifyNewTab(String url, String referer, TBLibWebViewTab webViewTab) {
        callback.openTab(url, referer, webViewTab);

    }

    /**
     * A focused address bar is left alone unless force is true, so a progress or page event does
     * not overwrite what the user is typing; loadUrl passes true because the user chose that URL.
     */
    public void updateAddressBar(String url, boolean force) {
        if (addressBar.hasFocus() && !force) {
            UiUtils.logDebug("TBLibWebViewTab", "Skipping updating URL");
            return;
        }

        addressBar.setText(url);
        // Dropping focus lets later unforced updates through again.
        addressBar.clearFocus();


    }


    private void setupWebViewClient() {
        webViewClient = new WebViewClient() {
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Gives subclasses a chance to answer the challenge before the default handling in
                // the superclass call that follows.
                onHttpAuthRequested(host, realm, handler);
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }

            @Override
            public void onReceivedLoginRequest(WebView view, String realm, String account,
                                               String args) {
                super.onReceivedLoginRequest(view, realm, account, args);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // The tab's WebView URL is logged and shown, not the URL of the failing resource.
                String url = webView.getUrl();

                String message = "";
                // Maps the primary error code to a localized message; codes other than these six
                // leave the message empty.
                if (error.getPrimaryError() == SslError.SSL_EXPIRED) {
                    message = activity.getResources().getString(Resources2.StringResources.certificateExpired);
                } else if (error.getPrimaryError() == SslError.SSL_NOTYETVALID) {
                    message = activity.getResources().getString(Resources2.StringResources.certificateNotYetValid);
                } else if (error.getPrimaryError() == SslError.SSL_UNTRUSTED) {
                    message = activity.getResources().getString(Resources2.StringResources.certificateNotIssuedByTrustedAuthority);
                } else if (error.getPrimaryError() == SslError.SSL_IDMISMATCH) {
                    message = activity.getResources().getString(Resources2.StringResources.hostnameMismatched);
                } else if (error.getPrimaryError() == SslError.SSL_INVALID) {
                    message = activity.getResources().getString(Resources2.StringResources.certificateInvalid);
                } else if (error.getPrimaryError() == SslError.SSL_DATE_INVALID) {
                    message = activity.getResources().getString(Resources2.StringResources.certificateDateInvalid);
                }

                // Lower-cased common name of the certificate subject, passed to the dialog.
                String certAuth = error.getCertificate().getIssuedTo().getCName()
                        .toLowerCase();
                UiUtils.logError("TBLibWebViewTab", "Cert error: " + url + " : " + message);

                // With DownloadConfig.hideToolbar set the user chooses in a dialog; otherwise the
                // load is cancelled without asking.
                if (DownloadConfig.hideToolbar) {
                    showSslDialog(handler, error.getCertificate(), message, certAuth, url);
                } else {
                    handler.cancel();
                }

            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                UiUtils.logError("TBLibWebViewTab", "onReceivedError: " + view.getUrl() + " : " + error.getErrorCode()
                        + " : " + error.getDescription());

                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                UiUtils.logError("TBLibWebViewTab", "onReceivedError deprec: " + view.getUrl() + " : " + errorCode
                        + " : " + description);

                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, final String url) {
                String curr = getCurrUrl();
                if (curr != null && !url.equals(curr)) {
                    final String referer = getRefererUrl(url);
                    final Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handleDownload(url, referer);
                        }
                    });
                    thread.setPriority(Thread.MIN_PRIORITY);
                    thread.start();
                } else {
                    super.onPageFinished(view, url);
                    if (url != null && !url.equals(homeUrl)) {
                        currentUrl = url;
                        updateAddressBar(currentUrl, false);
                    }
                }
                // Reached on both paths, so the loading flag is always cleared when a page
                // finishes.
                loading = false;
                activity.invalidateOptionsMenu();
                Handler handler = new Handler(Looper.getMainLooper());
                // Checked 3000 ms later so the pull-to-refresh spinner stays up while progress is
                // still below 100; if the page is still loading then, the spinner is left running.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Check that loading is finished before dismissing refresh...
                        if (webProgressBar.getProgress() == 100)
                            swipeRefresh.setRefreshing(false);
                    }
                }, 3000);

            }

            @Override
            public void onPageStarted(WebView view, final String url, Bitmap favicon) {
                // A new list, not a cleared one, so a fresh page starts with no tracked resources.
                resourceUrls = new ArrayList<String>();

                // A start URL that FileUtils classes as video, audio or image is probed off the UI
                // thread, since handleDownload makes a network request with a 5000 ms timeout.
                if ((FileUtils.isVideoFile(url)
                        || FileUtils.isAudioFile(url)
                        || FileUtils.isImageFile(url))
                ) {
                    final String referer = getRefererUrl(url);
                    final Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handleDownload(url, referer);
                        }
                    });
                    thread.setPriority(Thread.MIN_PRIORITY);
                    thread.start();
                }
                // Address bar and menu changes are posted to the main thread, which also makes
                // them run after this callback returns.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateAddressBar(url, false);
                        ((AppCompatActivity) activity).supportInvalidateOptionsMenu();
                    }
                });

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // False lets WebView load every navigation itself, with no interception.
                return false;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                UiUtils.logDebug("TBLibWebViewTab", "Load Resource: " + url);
                // Tracking is off unless DownloadConfig.trackResources is set; the contains check
                // keeps each URL once and shows the video toast only on the first sighting.
                if (DownloadConfig.trackResources && !resourceUrls.contains(url)) {
                    if (FileUtils.isVideoFile(url)) {
                        UiUtils.showShortBottomToast(activity, "Video Found");
                    }

                    resourceUrls.add(url);
                }

            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                // Neither message is sent, so the resubmission request is left unanswered.
                UiUtils.debugLog("TBLibWebViewTab", "Inside Form Resubmit");
            }

        };

        webView.setWebViewClient(webViewClient);

    }

    /**
     * Empty hook for subclasses; HTTP authentication is only logged by the base WebViewClient call
     * that follows.
     */
    protected void onHttpAuthRequested(String host, String realm, HttpAuthHandler handler) {

    }


    /**
     * Reads the preferences and pushes them into the web view, so findViews() must already have
     * run. Cookie acceptance follows cookiesEnabled. Third-party cookies need both cookiesEnabled and
     * the third-party preference, and are set only on API 21 and up. Saved usernames, passwords
     * and form data are wiped on every call. clearCache only triggers a reload here.
     */
    private void applySettings(boolean clearCache) {
        loadImages = PreferencesActivity.isReserved(activity);
        saveFormData = PreferencesActivity.isDeprecated(activity);
        javaScriptEnabled = PreferencesActivity.isJavaEnabled(activity);
        allowFileAccess = PreferencesActivity.isPluginsEnabled(activity);
        uaMode = PreferencesActivity.getUserAgent(activity);
        this.cookiesEnabled = PreferencesActivity.isCookiesEnabled(activity);
        boolean thirdPartyCookies = PreferencesActivity.isThirdPartyCookiesEnabled(activity);
        // Cookie acceptance is applied before the web view settings so the first load already sees
        // it.
        CookieUtils.setAcceptCookies(cookiesEnabled);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // Failures are logged and the remaining settings are still applied.
                CookieUtils.setThirdPartyCookies(webView, cookiesEnabled && thirdPartyCookies);
            } catch (Exception e) {
                UiUtils.logError("TBLibWebViewTab", "" + e);
            }
        }

        webView.setClickable(true);
        // Built-in zoom and zoom support both follow DownloadConfig.enableAutoStart, while the
        // on-screen controls follow DownloadConfig.resumeOnBoot.
        webView.getSettings().setBuiltInZoomControls(DownloadConfig.enableAutoStart);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) // Compat check
            webView.getSettings().setDisplayZoomControls(DownloadConfig.resumeOnBoot);
        webView.getSettings().setSupportZoom(DownloadConfig.enableAutoStart);

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSaveFormData(saveFormData);
        webView.getSettings().setJavaScriptEnabled(javaScriptEnabled);
        // DOM storage is switched on and off together with JavaScript.
        webView.getSettings().setDomStorageEnabled(javaScriptEnabled);
        webView.getSettings().setAllowFileAccess(allowFileAccess);
        // Plugin state follows the file-access preference.
        if (allowFileAccess) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        } else {
            webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
        }
        if (defaultUserAgent == null)
            defaultUserAgent = webView.getSettings().getUserAgentString();
        // Modes 0 to 2 keep the WebView default agent; higher values use the first entry of
        // DownloadConfig.userAgentPair.
        if (uaMode <= 2)
            userAgent = defaultUserAgent;
        else
            userAgent = DownloadConfig.userAgentPair[0];
        // The chosen agent is also published to SearchConfig, which is shared static state.
        SearchConfig.userAgent = userAgent;
        webView.getSettings().setUserAgentString(userAgent);
        if (SettingsActivity.isNoPopups(activity))
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        else
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (DownloadConfig.debugEnabled)
                CustomWebView.setWebContentsDebuggingEnabled(true);
        }

        // Needed for WebView to call onCreateWindow, where new windows are turned into tabs.
        webView.getSettings().setSupportMultipleWindows(true);

        WebViewDatabase.getInstance(activity).clearUsernamePassword();
        WebViewDatabase.getInstance(activity).clearFormData();
        if (clearCache) {
            webView.reload();
        }


    }


    /**
     * Same as loadUrl; restoreState uses it for the default page.
     */
    public void openUrl(String url, String referer) {
        loadUrl(url, referer);
    }

    private void setFavIcon(Bitmap icon) {


        // Save FavIcon
        if (icon != null) {
            Uri uri = Uri.parse(currentUrl);
            int port = uri.getPort();
            String domain = uri.getHost();

            String hostname = port > 0 ? domain + ':' + port : domain;
            String name = hostname.hashCode() + "" + ".png";
            // The icon folder is created on demand under DownloadConfig.fallbackUrl.
            File dir = new File(DownloadConfig.fallbackUrl);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if (name != null) {
                String filenameB = DownloadConfig.fallbackUrl + "/" + name;

                FileUtils.saveBitmap(icon, new File(filenameB));
            }
        }

        // Runs even for a null icon, which clears the favicon view.
        favIcon.setImageBitmap(icon);

    }

    private void setupListeners() {
        addressBar.setOnEditorActionListener(new EditText.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts both the IME Go action and a hardware Enter key; returning false for
                // anything else leaves other actions to the default handling.
                if (actionId == EditorInfo.IME_ACTION_GO
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(addressBar.getWindowToken(), 0);
                    // The typed text goes through loadUrl, so it gets the same protocol filter and
                    // normalization as any other URL, with no referer.
                    loadUrl(addressBar.getText() + "", null);
                    return true;
                }
                return false;
            }
        });
        addressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        windowsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showWindows();
            }
        });

    }

    protected void showWindows() {
        callback.showTabList();
    }


    /**
     * Shows the certificate details in a small WebView and only continues the load if the user
     * confirms; the negative button cancels it.
     */
    public void showSslDialog(final SslErrorHandler handler, SslCertificate certificate, String title, String certAuth, String url) {
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setTitle(activity.getResources().getString(Resources2.StringResources.certificateErrorProceed_q));
        WebView webview = new WebView(activity);
        webview.setBackgroundColor(Color.BLACK);
        // Only title is inserted unescaped; the certificate fields come through escapeHtml.
        String message = "<font color=\"red\"><b>" + title + "</b> </font><br><font color=\"white\">"
                + buildCertificateHtml(certificate) + " </font><br>";
        webview.loadData(message, "text/html", "UTF-8");
        dialog.setView(webview);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getResources().getString(Resources2.StringResources.yescontinue), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.proceed();
                dialog.cancel();
            }
        });

        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getResources().getString(Resources2.StringResources.nothanks), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                handler.cancel();
                dialog.cancel();
            }
        });
        dialog.show();
    }

    public WebSettings getSettings() {
        return webView.getSettings();
    }

    public void loadUrl(String url, String referer) {
        // Only URLs containing a colon are checked: data: and any scheme other than http: and
        // https: are logged and dropped, while text without a colon, such as example.com, goes on
        // to normalization.
        if (url.contains(":")) {

            if (url.startsWith("data:")) {
                UiUtils.logWarning("TBLibWebViewTab", "Data protocol not supported yet: " + url);
                return;
            } else if (!(url.startsWith("https:") || url.startsWith("http:"))) {
                UiUtils.logWarning("TBLibWebViewTab", "Protocol not supported yet: " + url);
                return;
            }
        }
        // Set before the load starts so the menu invalidated next sees the new state.
        loading = true;
        activity.invalidateOptionsMenu();

        // The old page's icon is cleared until onReceivedIcon delivers the new one.
        favIcon.setImageBitmap(null);

        final String normalize = UiUtils.normalizeUrl(url, true);
        // Forced, so the normalized URL replaces the text even while the bar has focus.
        updateAddressBar(normalize, true);
        Map<String, String> map = new HashMap<>();
        if (referer != null) {
            UiUtils.logInfo("TBLibWebViewTab", "gotoURL: Adding referer: " + referer + " for: " + normalize);
            map.put("Referer", referer);
        }
        // X-Requested-With is sent with an empty value on every load, with or without a referer.
        map.put("X-Requested-With", "");
        webView.loadUrl(normalize, map);
        addressBar.clearFocus();

    }

    public String getRefererUrl(String url) {
        if (webView == null) {
            return null;
        }
        if (url == null || (pendingUrl != null && pendingUrl.equals(url))) {
            return null;
        }

        if (webView.getUrl() != null && !url.equals(webView.getUrl())) {
            return webView.getUrl();
        } else
            return null;
    }

    /**
     * Priority is the intent URL, then the saved url key, then the saved EXTRA_TEXT when url is
     * missing or empty; with neither input pendingUrl stays null.
     */
    public void setIntentUrl(Uri intentUrl, Bundle savedInstanceState) {
        pendingUrl = null;
        if (intentUrl != null)
            pendingUrl = intentUrl.toString();
        else if (savedInstanceState != null) {
            pendingUrl = savedInstanceState.getString("url");
            if (pendingUrl == null || pendingUrl.equals("")) {
                pendingUrl = savedInstanceState.getString(Intent.EXTRA_TEXT);
            }
        }
    }

    /**
     * Does nothing when no pending URL was set.
     */
    public void loadPendingUrl() {
        if (pendingUrl != null) {
            loadUrl(pendingUrl, null);
        }
    }

    /**
     * Saved state restores the WebView's own history and ignores pendingUrl; without it, the
     * pending URL is loaded, or the default page when clearCache is set, and with neither nothing
     * loads.
     */
    public void restoreState(Bundle savedInstanceState, boolean clearCache) {
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            if (clearCache || pendingUrl != null) {
                if (pendingUrl != null)
                    loadUrl(pendingUrl, null);
                else
                    openUrl(DownloadConfig.defaultTestUrl, null);
            }
        }
    }

    /**
     * Takes the URL of the current back-forward history entry; copyBackForwardList returns a fresh
     * copy on each call, and any missing link in the chain gives null.
     */
    protected String getCurrUrl() {
        if (webView != null && webView.copyBackForwardList() != null
                && webView.copyBackForwardList().getCurrentItem() != null)
            return webView.copyBackForwardList().getCurrentItem().getUrl();
        else
            return null;
    }

    private String buildCertificateHtml(SslCertificate cert) {
        // Builds the issued-to, issued-by and validity section of the SSL dialog; the date values
        // are appended as given.
        return  "<br><br><b>Issued To:</b><br>"
                + "Common Name: "
                + escapeHtml(cert.getIssuedTo().getCName())
                + "<br>"
                + "Organization: "
                + escapeHtml(cert.getIssuedTo().getOName())
                + "<br>"
                + "Organizational unit: "
                + escapeHtml(cert.getIssuedTo().getUName())
                + "<br><br><b>Issued By:</b><br>"
                + "Common Name: "
                + escapeHtml(cert.getIssuedBy().getCName())
                + "<br>"
                + "Organization: "
                + escapeHtml(cert.getIssuedBy().getOName())
                + "<br>"
                + "Organizational unit: "
                + escapeHtml(cert.getIssuedBy().getUName())
                + "<br><br><b>Validity:</b><br>"
                + "Issued On: " + cert.getValidNotBefore() + "<br>"
                + "Expires On: " + cert.getValidNotAfter() + "<br>";
    }

    // Certificate names come from the server and must not be rendered as markup
    private static String escapeHtml(Object value) {
        // String.valueOf turns a null name into the text null instead of failing.
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Asks DownloadHelper for the file information with a 5000 ms timeout; true means the URL was
     * passed on as a download, while a null answer, a missing or text/html content type, or any
     * exception gives false.
     */
    protected boolean handleDownload(String url, String referer) {
        int timeOut = 5000;
        ContentDispositionInfo info = null;
        try {
            info = DownloadHelper.fetchFileInfo(activity, url, timeOut, null, referer);
            if (info != null) {
                if (info.contentType == null || info.contentType.startsWith("text/html")) {
                    return false;
                }
                // The resolved name is passed with no content disposition, since the name is
                // already worked out.
                notifyDownload(url, info.resolvedName, null, referer);

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Every download path ends here, passing the details to the callback's startDownload.
     */
    protected void notifyDownload(String downloadUrl, String fileName, String contentDisposition, String referer) {
        callback.startDownload(downloadUrl, fileName, contentDisposition, referer);

    }

    /**
     * Order matters: listeners need the views from findViews, the chrome client also applies
     * settings to the web view, and the download listener is added last.
     */
    public void init(boolean useNew, boolean clearCache) {
        prepareLayout();
        setupListeners();

        setupChromeClient(useNew, clearCache);
        setupWebViewClient();
        setupDownloads();
    }

    private void setupDownloads() {
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, final String userAgent,
                                        String contentDisposition, final String mimeType, long contentLength) {
                // Downloads started by WebView pass the content disposition rather than a name,
                // leaving the name for the callback to work out; failures are only logged.
                final String referer = getRefererUrl(url);
                try {
                    notifyDownload(url, null, contentDisposition, referer);
                } catch (Exception e) {
                    UiUtils.logError("TBLibWebViewTab", e.toString());
                }

            }
        });
    }
}
