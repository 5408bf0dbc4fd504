/*
 * Runs an in-app web browser that keeps up to eight WebView tabs in a static list and shows one of
 * them, currentTab, inside mainLayout at a time. Switching tabs always detaches the old view,
 * replaces currentTab, attaches the new one, then rebinds the toolbar and scroll hooks to that
 * tab. A long-press fills pendingLinkUrl or pendingImageUrl from the WebView hit test, and the
 * context-menu listener hands them to download, share, bookmark or new-tab flows through intents.
 * The options menu is rebuilt on every prepare with numeric ids that onOptionsItemSelected
 * dispatches, and results from the tab list, bookmarks and settings return through
 * onActivityResult. messageHandler turns background messages into dialogs and receives the
 * asynchronous href replies that the context menu requests.
 */
package com.soltevo.android.turbobrowserlib;

import android.app.Activity;
import com.soltevo.android.udmpro.R;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltevo.android.config.ActionTypes;
import com.soltevo.android.config.AppConfig;
import com.soltevo.android.constants.DownloadConstants;
import com.soltevo.android.constants.PreferencesActivity;
import com.soltevo.android.search.core.viewer.SearchFileManager;
import com.soltevo.android.td.base.DownloadConfig;
import com.soltevo.android.td.base.RequestCodes;
import com.soltevo.android.td.database.DownloadDatabase;
import com.soltevo.android.td.database.FavoritesDbHelper;
import com.soltevo.android.td.lib.BookmarkItem;
import com.soltevo.android.td.lib.CustomWebView;
import com.soltevo.android.td.lib.DownloadHelper;
import com.soltevo.android.td.lib.DownloadItem;
import com.soltevo.android.td.ui.MainActivity;
import com.soltevo.android.td.lib.service.DownloadService;
import com.soltevo.android.ui.ActivityHelper;
import com.soltevo.android.ui.OkyApplication;
import com.soltevo.android.ui.ByteUtils;
import com.soltevo.android.ui.CookieUtils;
import com.soltevo.android.ui.FileUtils;
import com.soltevo.android.ui.HelpDialog;
import com.soltevo.android.ui.LinkFetcher;
import com.soltevo.android.ui.UiUtils;
import com.soltevo.android.ui.VersionPreferences;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/* Maintains a list of TBLibWebViewTab objects, one per browser tab */
public class WebBrowserActivity extends DownloadItem implements SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Set to the running activity in onCreate; the dialogs in messageHandler and the copy-link
	 * toast read it, so it must be assigned before any message arrives.
	 */
	public static DownloadItem instance = null;

	/**
	 * Shared by every log call, including the static clearDirectory, which has no instance to read
	 * from.
	 */
	private static String logTag = "Web Browser";

	/**
	 * Static, so the tabs and the current tab outlive a single activity instance. onCreate treats
	 * a non-null currentTab as a recreation, not a first launch.
	 */
	public static ArrayList<TBLibWebViewTab> tabs = new ArrayList<TBLibWebViewTab>();
	/**
	 * Every menu, scroll, back and lifecycle path reads this without its own null check, so it
	 * must be set before any of them runs; onCreate guarantees that by creating or reusing a tab.
	 */
	private static TBLibWebViewTab currentTab;


	private boolean hasPendingWork = false;
	/**
	 * Static and cleared each time a context menu is built; a link long-press or the href reply in
	 * messageHandler fills it before the user picks an item.
	 */
	public static String pendingLinkUrl = null;

	/**
	 * Assigned at construction and again in onCreate, so code that runs before onCreate still has
	 * a usable Activity.
	 */
	protected Activity context = this;

	/**
	 * Upper bound checked by openTab, the new-window menu items and the tab list result.
	 */
	private int maxTabs = 8;

	/**
	 * Context-menu item ids, matched in the listener; a separate id space from the options menu.
	 */
	private int saveImageNormalId = 0;
	private int saveImageId = 1;
	private int saveLinkNormalId = 2;
	private int downloadId = 3;
	private int openLinkNewWindowId = 8;
	private int copyLinkId = 9;
	private int shareLinkId = 10;
	private int shareImageLinkId = 11;
	private int addLinkBookmarkId = 12;
	private int addImageBookmarkId = 13;
	private int getFilesFromPageId = 14;
	private int getFilesFromLinkId = 15;
	private int openImageNewWindowId = 16;
	private int copyImageLinkId = 17;

	private Toolbar toolbar;
	private String appName = "TURBOD";

	public FrameLayout mainLayout;
	private FrameLayout tabContainer;
	private ActivityHelper activityCleaner;
	private int currentTabIndex;
	private boolean isFirstLaunch;

	// Database handling
	com.soltevo.android.td.database.FavoritesDbHelper bookmarkStore = null;
	com.soltevo.android.td.database.DownloadDatabase historyStore = null;


	// Scroll handling

	// setOnScrollChangedCallback
	private boolean toolbarAnimating = false;
	int lastScrollY = 0;

	/**
	 * Image source from the last image long-press; cleared with pendingLinkUrl when each context
	 * menu is built.
	 */
	String pendingImageUrl = null;


	// Handle messages from backgound threads
	public android.os.Handler messageHandler = new android.os.Handler() {

		// Synchronized on the handler itself; a message is checked for a dialog type and then,
		// separately, for its what code, so a single message could do both.
		@Override
		public synchronized void handleMessage(Message msg) {

			// Message.getData creates an empty Bundle when none was attached, so b is never null
			// and missing keys simply read as null.
			Bundle b = msg.getData();

			// Dialog kind by message_type: 2 web, 0 text, 11 edit, 9 fatal error. A missing key
			// gives null and no dialog.
			Integer messageType = (Integer) b.get("message_type");

			// The null test comes first because comparing a null Integer with an int would unbox
			// it and throw.
			if (messageType != null && messageType == 2) {
				UiUtils. showWebDialog((String) b.get("title"), (String) b.get("body"), instance);

			} else if (messageType != null && messageType == 0) {
				UiUtils. showTextDialog((String) b.get("title"), (String) b.get("body"),  instance,  20);

			} else if (messageType != null && messageType == 11) {
				UiUtils. showEditDialog((String) b.get("title"), (String) b.get("body"), instance, 12);

			} else if (messageType != null && messageType == 9) {
				// The handler itself is passed along with the licence text, package name and app
				// name.
				UiUtils.showFatalErrorDialog((String) b.get("title"),(String) b.get("body"), (String)b.get("license"), context, appName, getClass().getPackage().getName(), this);

			}

			// Reply to requestFocusNodeHref from onCreateContextMenu. WebView puts the href under
			// "url" in the message data. A missing url keeps whatever pendingLinkUrl already
			// holds.
			if (msg.what == DownloadConstants.errorCodeFirst) {
				// Any non-null url overwrites the field, even one that arrives after the menu has
				// closed.
				String s = (String) b.get("url");
				if (s != null) {
					pendingLinkUrl = s;
				}
			} else if (msg.what == DownloadConstants.errorCodeSecond) {
				// This path opens the url in a new tab with the current tab as its parent, so back
				// from that tab returns here.
				String s = (String) b.get("url");
				if (s != null) {
					String referer = currentTab.getRefererUrl(s);
					if (s != null) {
						// openTab still applies the maxTabs limit and only shows a toast when it
						// is reached.
						openTab(s, referer, currentTab);
					}

				}

			}
		}
	};


	String[] pageUrls = null;
	CharSequence[] pageTitles = null;
	String [] pageOptions = null;

	boolean[] pageSelections = null;

	private String emptyLabel = "";
	String logString = null;


	public String tabKey = "";

	private boolean m_actionPending = false;

	// Recursively deletes the contents of a directory, returns the number of deleted entries
	static int clearDirectory(File dir ) {

		int cnt = 0;

		// A null or non-directory argument returns 0 and deletes nothing; the directory passed in
		// is never deleted itself.
		if( null != dir && dir.isDirectory()) {
			try {
				// listFiles returns null when the directory cannot be read; the resulting
				// exception is caught below, like any other, and the count so far is returned.
				for (File child : dir.listFiles()) {

					if (child.isDirectory()) {
						// Children are emptied first because File.delete fails on a directory that
						// still holds entries.
						cnt += clearDirectory( child );
					}

					// A failed delete is skipped silently and not counted.
					if( child.delete() ) {
						cnt++;
					}
				}
			} catch( Exception ex ) {
				// Logging is all that happens on failure; entries deleted before the exception
				// stay deleted.
				UiUtils.debugLog(logTag,String.format("Failed to clean the cache, error %s", ex.getMessage()));

			}
		}
		return cnt;
	}

	/**
	 * Clears only the contents of the app's cache directory.
	 */
	public static void clearCache( Context context ) {
		// The count returned by clearDirectory is not used.
		clearDirectory( context.getCacheDir());
	}


	/**
	 * The dialog body is a single entry made of a leading space plus the system info text, and the
	 * tag becomes the dialog's url.
	 */
	public void showInstructions(String tag) {
		// Show the help
		HelpDialog dlg = new HelpDialog(this, new String[] {" "+ DownloadHelper.appendSystemInfo(context, "")}, null, 0, false,context.getString(R.string.InstructionsTitle));
		// Set after construction and before show, so the dialog sees it when it opens.
		dlg.url = tag;
		dlg.show();

	}


	/**
	 * Clears stored history, then every tab's back/forward list.
	 */
	private void clearHistory() {
		// historyStore is created in onCreate, so this must not run before it.
		historyStore.clearHistory();

		// Only the back/forward list of each WebView is cleared; the pages and tabs themselves
		// stay open.
		for( int index = 0; index < tabs.size(); index++ ) {
			WebView webView = tabs.get(index).webView;
			if( null != webView ) {
				webView.clearHistory();
			}
		}

		UiUtils.showShortCenterToast(context, context.getResources().getString(R.string.historyCleared));

	}

	/**
	 * Per-tab WebView data first, then the shared WebView databases and cache files, then the
	 * restart prompt.
	 */
	private void clearBrowsingData() {
		// Every tab's WebView is cleared, not only the visible one; a tab whose WebView was set to
		// null by closeTab is skipped.
		for ( int index = 0; index < tabs.size(); index++ ) {
			WebView webView = tabs.get(index).webView;
			if (null != webView) {

				// true also removes the disk cache files, not only the in-memory cache.
				webView.clearCache( true );
				webView.clearFormData();
				webView.clearMatches();
				webView.clearSslPreferences();
				// clearClientCertPreferences exists only from API 21.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// The callback runs asynchronously once the client certificate preferences are
					// gone; it only logs.
					WebView.clearClientCertPreferences(new Runnable() {
						@Override
						public void run() {
							UiUtils.logDebug(logTag, "Client Cert Prefs cleared");
						}
					});
				}

			}
		}

		// clear Http Auth Username and Password Look up table
		WebViewDatabase.getInstance(this).clearHttpAuthUsernamePassword();

		// form based username and password
		WebViewDatabase.getInstance(this).clearUsernamePassword(); // This is deprecated
		// WebViewDatabase is process-wide, so these calls affect every tab at once.
		WebViewDatabase.getInstance(this).clearFormData();

		// Empties the app's cache directory as well, which is why a restart is offered afterwards.
		clearCache( context );

		// The return values are ignored, so a database that does not exist is not an error.
		context.deleteDatabase("webview.db");
		context.deleteDatabase("webviewCache.db");

		// Runs last, after every store has been cleared, so the restart happens only on cleared
		// data.
		confirmClearCache();

	}

	/**
	 * Refused while downloads run; the restart would interrupt them.
	 */
	public void confirmClearCache() {
		// Any active download blocks the prompt entirely; the data above has already been cleared
		// regardless.
		if( DownloadService.countActive() > 0 ) {
			UiUtils.showLongCenterToast(context,getResources().getString(R.string.downloadsAreRunningPleasePauseAndClearCacheAgain));
		} else {

			// A plain TextView is used as the dialog view so the text size and padding can be set.
			AlertDialog alertDialog = new AlertDialog.Builder(context).create();
			alertDialog.setTitle(getResources().getString(R.string.clearCache));
			String message = getResources().getString(R.string.needToRestartAppToClearCache_q);
			TextView tv = new TextView(context);
			tv.setTextSize(15);
			tv.setPadding(10, 10, 10, 10);
			tv.setText(message);

			alertDialog.setView(tv);

			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.restartNow), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Checked again on click, since a download may have started while the dialog
					// was open.
					if( DownloadService.countActive() > 0 ) {
						UiUtils.showLongCenterToast(context,context.getResources().getString(R.string.downloadsAreRunningPleasePauseAndClearCacheAgain));
					} else {
						// Reached only when the second check also finds no active download.
						restartApp(context);
					}
				}
			});

			// The empty listener still gives the dialog a cancel button; AlertDialog dismisses
			// itself after any button click.
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			alertDialog.show();

		}
	}

	protected void restartApp(Activity context) {
		// Delegates to OkyApplication with this activity as the one to restart.
		OkyApplication.restartApp( this );
	}

	private void clearCookies() {
		// Session cookies first, then the stored cookies; both are cleared before the toast
		// confirms it.
		CookieUtils.clearSessionCookies();
		CookieUtils.clearCookies();


		UiUtils.showShortCenterToast(context, context.getResources().getString(R.string.cookiesCleared));
	}

	/**
	 * useNew is true for a newly created tab and on first launch, and clearCache is true only
	 * after the settings result codeResumeAlt.
	 */
	private void applyTabOptions(boolean useNew, boolean clearCache) {
		currentTab.init( useNew,clearCache);
	}


	public void updateKeepScreenOn() {
		// Read from preferences on every call, so a change made in settings applies after the next
		// activity result or tab switch.
		boolean keepScreenOn = PreferencesActivity.isScreenOn(context);
		if( null != currentTab ) {
			currentTab.setKeepScreenOn( keepScreenOn );
		}
	}

	/**
	 * Inflated without attaching; attachCurrentTab adds it to mainLayout.
	 */
	private void createTabView() {
		// Create the view
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// mainLayout is passed only so the layout params resolve; with attachToRoot false the view
		// is not added until attachCurrentTab.
		currentTab = (TBLibWebViewTab)inflater.inflate(Resources2.LayoutResources.turbo_webview_tab, mainLayout, false);
		// Lets the tab call back into this activity, e.g. for downloads or history.
		currentTab.callback = this;


	}


	/**
	 * At most maxTabs tabs. A null url leaves the new tab blank, which onNewIntent fills from the
	 * intent.
	 */
	public void openTab(String url, String referer, TBLibWebViewTab parentTab) {
		// Counts every open tab, so e.g. with 8 tabs open nothing is created and currentTab stays
		// as it was.
		if( tabs.size() >= maxTabs ) {
			UiUtils.showShortCenterToast(context, context.getResources().getString(R.string.maxWindowsReached));

		} else {

			// Detach before createTabView replaces currentTab. Afterwards the old tab can no
			// longer be reached through currentTab, so it would stay in mainLayout underneath the
			// new one.
			detachCurrentTab();
			// Replaces currentTab with a freshly inflated tab that is not yet in tabs.
			createTabView();

			// parentTab is where back returns once this tab's history is exhausted.
			currentTab.parentTab = parentTab;

			// Adds the new tab to mainLayout and to tabs, and sets its 1-based number.
			attachCurrentTab();

			// These steps need the new currentTab, so they run only after attaching it.
			updateKeepScreenOn();
			applyTabOptions( true,false);
			// The new tab brings its own toolbar, which must become the action bar.
			applyToolbar();
			setupScrollListener();
			invalidateOptionsMenu();

			// Loading comes last so the tab is attached and configured before navigation starts.
			if (null != url) {
				currentTab.openUrl(url, referer);
			}

		}
	}

	private void selectTabAt(int index) {
		// The index must lie in 0..tabs.size()-1; ArrayList.get throws otherwise.
		selectTab(tabs.get(index));

	}

	/**
	 * Same detach/attach order as openTab, then the address bar, toolbar and scroll hooks follow
	 * the new tab.
	 */
	private void selectTab(TBLibWebViewTab tab) {
		// Detach the old View
		detachCurrentTab();

		// The old tab stays in tabs and keeps its WebView; only its view leaves the layout.
		currentTab = tab;

		// Attach the new View
		attachCurrentTab();

		// The address bar is refreshed from the WebView's own url, because the tab may have
		// navigated while hidden.
		currentTab.updateAddressBar( currentTab.webView.getUrl(), true);
		applyToolbar();
		setupScrollListener();

	}

	/**
	 * Expects currentTab non-null; its parent is assumed to be a FrameLayout.
	 */
	public void detachCurrentTab() {
		// Only the view is removed; the tab stays in tabs and can be attached again later.
		if (currentTab.getParent() != null) {
			((FrameLayout) currentTab.getParent()).removeView(currentTab);
		}
	}

	/**
	 * Builds new refresh and scroll wrappers each time, adds the tab to mainLayout, registers it
	 * in tabs and updates the number shown on the tab.
	 */
	public synchronized void attachCurrentTab() {
		tabContainer = new FrameLayout(context);

		// New SwipeRefreshLayout and NestedScrollView objects are created on every attach,
		// replacing whatever the tab held before; the refresh listener routes swipes to onRefresh.
		currentTab.swipeRefresh = new SwipeRefreshLayout(context);
		currentTab.swipeRefresh.setOnRefreshListener(this);

		currentTab.scrollView = new NestedScrollView(context);


		LinearLayout.LayoutParams tabContainerParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		tabContainerParams.gravity = Gravity.FILL_VERTICAL;


		LinearLayout.LayoutParams swipeContainerParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);


		// A view can have only one parent and addView throws otherwise, so any old parent is
		// cleared first.
		if (currentTab.getParent() != null) {
			((FrameLayout) currentTab.getParent()).removeView(currentTab);
		}

		// The tab is always added to mainLayout of the current activity instance, which matters
		// when it comes from a previous instance.
		mainLayout.addView(currentTab,tabContainerParams);
		// Set again because a tab reused after recreation would still point at the previous
		// activity.
		currentTab.callback = this;

		// attachCurrentTab also runs when an existing tab is reselected. The contains check keeps
		// a tab from being listed twice, which would shift every later tab number.
		if( !tabs.contains( currentTab) ) {
			tabs.add(currentTab);
		}


		// Reset the view in the View
		currentTab.findViews();
		// Registered on every attach so a long-press on this tab's WebView reaches
		// onCreateContextMenu.
		registerForContextMenu(currentTab.webView);

		// Kept so onActivityResult can fall back to the same position if this tab later disappears
		// from tabs.
		currentTabIndex = tabs.indexOf(currentTab);

		// Shown 1-based, e.g. the third tab in the list displays "3".
		currentTab.windowsView.setText("" + (currentTabIndex + 1));

		// The options menu shows the tab number too, so it must be rebuilt after every attach.
		invalidateOptionsMenu();

		// Favicon is read after 3 s, when the page has likely supplied it. currentTab is read at
		// run time, so a tab switch within 3 s updates the newer tab instead.
		final Handler handler = new Handler(Looper.getMainLooper());
		// The runnable only reads fields when it fires, so nothing from this attach is held by it.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(currentTab!=null && currentTab.webView !=null) {

					// getFavicon returns null when the page has none, which clears the icon view.
					Bitmap favicon = currentTab.webView.getFavicon();
					currentTab.favIcon.setImageBitmap(favicon);
				}
			}
		}, 3000);



	}



	/**
	 * Reload is deferred 100 ms after the swipe gesture.
	 */
	@Override
	public void onRefresh() {
		// Called when a swipe refresh is requested

		new Handler().postDelayed(new Runnable() {
			// reloadOrStop toggles, so a swipe while a page is still loading stops it instead of
			// reloading.
			@Override public void run() {
				reloadOrStop();
			}
		}, 100);


	}


	public void initLayout() {
		// Must run before any tab is attached, because attachCurrentTab adds to mainLayout.
		setContentView(Resources2.LayoutResources.web_browser);

		mainLayout = (FrameLayout) findViewById(R.id.main_layout);
		// Focusable in touch mode so focus can leave the address bar, which onBackPressed relies
		// on when it clears focus.
		mainLayout.setFocusable(true);
		mainLayout.setFocusableInTouchMode(true);
	}

	/**
	 * Each tab has its own toolbar, so this must run again after every tab switch.
	 */
	private void applyToolbar() {
		// Replace the tool bar with the ones from the webview
		if( null != currentTab && null != currentTab.toolbar) {
			// The activity keeps only a reference to the tab's toolbar; each tab holds its own.
			toolbar = currentTab.toolbar;
			setSupportActionBar(toolbar);
			// The up arrow is turned off each time, since setSupportActionBar sets up a new bar.
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		}
	}

	/**
	 * instance and context are set before any dialog in messageHandler uses them. initDb runs
	 * before the database helpers are created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A static reference that lets the tab list screen call back into this activity.
		TabListAdapter.tabManager = this;
		// Read once per creation from the display settings.
		SearchFileManager.iconSize = DownloadHelper.getThumbnailSize( context );
		// Initialize the database
		DownloadService.initDb(this);
		// Reassigned so the field holds this instance even if the activity object was built before
		// onCreate.
		context = this;

		instance = this;
		hasPendingWork = false;

		// Initialize the database
		bookmarkStore = new FavoritesDbHelper(context);
		// Used by clearHistory and addToHistory.
		historyStore = new DownloadDatabase( context );


		// The layout has to exist before the tab is created or moved into mainLayout.
		initLayout();
		initHook();


		// On recreation currentTab still hangs in the previous instance's layout. It is removed
		// there so it can be added to the new mainLayout, because a view can have only one parent.
		if( null == currentTab ) {
			// First launch only when no tab survives from an earlier instance; a later onCreate
			// after finish still finds the old currentTab and takes the recreation path.
			isFirstLaunch = true;
			// Creates a new currentTab but does not add it to tabs yet.
			createTabView();
		} else {
			// The reused tab keeps its WebView, history and place in tabs.
			isFirstLaunch = false;

			// Detach the old View
			((FrameLayout) currentTab.getParent()).removeView(currentTab);
		}

		// On recreation the tab is already in tabs, so the contains check in attachCurrentTab
		// keeps it listed once.
		attachCurrentTab();


		updateKeepScreenOn();
		// Reused tabs are not reinitialised as new, so their existing WebView settings stay.
		applyTabOptions( isFirstLaunch,false);

		if( isFirstLaunch ) {
			// Open the default url
			currentTab.openUrl(DownloadConfig.defaultTestUrl, null);

		}

		// Intent data is handed to the tab before restoreState, which receives the first-launch
		// flag.
		loadIntentData(getIntent().getData(), getIntent().getExtras());
		// Receives the first-launch flag and the saved bundle, which onSaveInstanceState wrote
		// from the current tab's WebView.
		currentTab.restoreState( savedInstanceState, isFirstLaunch );
		applyToolbar();
		setupScrollListener();
		// Called last, once the tab, toolbar and scroll hooks are in place.
		onReady();
	}


	private void initHook() {
	}

	/**
	 * The gesture detector and scroll callback are bound to the current tab's WebView, so this
	 * runs after every switch. The callback reads currentTab when it fires.
	 */
	private void setupScrollListener() {

		final GestureDetector swipeGestureDetector;

		// A new detector is built on each call, replacing the one on the WebView; it uses
		// SwipeListener for flings.
		swipeGestureDetector = new GestureDetector(new SwipeListener());

		// Bound only to the current tab's WebView, so other tabs have no fling handling until they
		// are selected.
		currentTab.webView.setGestureDetector(swipeGestureDetector);


		// Each call installs a new callback on this WebView; earlier tabs keep the callback from
		// when they were current.
		currentTab.webView.setOnScrollChangedCallback(new CustomWebView.OnScrollChangedCallback() {
			@Override
			public void onScrolled(int xOffset, int yOffset) {
				// Reads the tab's own scroll position rather than the offsets passed in; final in
				// effect, so the posted runnables can capture it.
				int t = currentTab.getScrollY();
				// No action bar means there is nothing to show or hide.
				if( getSupportActionBar() != null ) {

					int toolbarHeight = getSupportActionBar().getHeight();

					// Acts only while toolbarAnimating is set; each posted runnable clears it only
					// once it has actually changed the bar.
					if( toolbarAnimating ) {

						// Near the top of the page (scrollY below 10) the toolbar is shown,
						// otherwise hidden. The change is posted out of the scroll callback.
						if( t < 10 ) {
							UiUtils.logDebug(logTag, "Show Toolbar: " + Math.abs( t - lastScrollY ));
							new Handler().post(new Runnable() {
								public void run() {


										if( !getSupportActionBar().isShowing() ) {
											getSupportActionBar().show();
											toolbarAnimating = false;


										}


								}
							});
						} else {
							UiUtils.logDebug(logTag, "Hide Toolbar: " + Math.abs( t - lastScrollY ));
							new Handler().post(new Runnable() {
								public void run() {
									if( getSupportActionBar().isShowing() ) {
										getSupportActionBar().hide();
										// The layout is requested again so the tab can take the
										// space the bar gave up.
										currentTab.requestLayout();
										toolbarAnimating = false;


									}
									// lastScrollY only feeds the difference printed in the debug
									// log.
									lastScrollY = t;

								}
							});
						}
					}
				}

			}
		});
	}


	/**
	 * A new tab is opened only when the intent carries data or extras. That tab then receives the
	 * intent and loads its pending url.
	 */
	@Override
	public void onNewIntent(Intent intent) {

		// data and extras are read before the version notice, which is shown on every new intent.
		Uri data = intent.getData();
		Bundle extras = intent.getExtras();

		VersionPreferences.showVersionNotice(context, messageHandler, true);
		// An intent with neither data nor extras opens nothing new and leaves the current tab as
		// it is.
		if( null != data || null != extras ) {

			// With the limit reached openTab only shows a toast, so the intent below is then
			// loaded into the current tab instead.
			openTab( null,null,null);

			VersionPreferences.showVersionNotice(context, messageHandler, true);
			loadIntentData(data, extras);
			// The url stored by loadIntentData is loaded here; onCreate relies on restoreState
			// instead.
			currentTab.loadPendingUrl();

		}
	}


	public void loadIntentData(Uri data, Bundle extras) {
		// Only stores the url and extras on the tab; loading happens later through loadPendingUrl
		// or restoreState.
		currentTab.setIntentUrl( data, extras );
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {

		// The hit test describes the element last touched, which decides both the menu items and
		// the pending urls below.
		WebView.HitTestResult result = currentTab.webView.getHitTestResult();
		MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Cleared on every click, whatever item was chosen.
				m_actionPending = false;

				// Image save that passes true as the silent flag, unlike saveImageId.
				if( item.getItemId() == saveImageNormalId ) {

					// A null or unsupported image url shows a toast and launches nothing.
					if (pendingImageUrl == null || !DownloadHelper.isSupportedUrl(context, pendingImageUrl, false)) {
						UiUtils.showShortCenterToast(context, "" + context.getResources().getString(R.string.couldNotDetectImgUrl));

					} else {

						String referer = currentTab.getRefererUrl( pendingImageUrl );
						launchDownloadDialog(pendingImageUrl, true, "", referer);
						// homeUrl is set only when a download dialog was actually launched.
						currentTab.homeUrl = pendingImageUrl;
					}

				} else if (item.getItemId() == saveLinkNormalId) {


					// Falls back to the page url when there is no usable link, e.g. after an
					// image-only long-press.
					if ((pendingLinkUrl != null) && DownloadHelper.isSupportedUrl(context, pendingLinkUrl, false)) {
						String referer = currentTab.getRefererUrl( pendingLinkUrl );
						launchDownloadDialog(pendingLinkUrl, true, "", referer);
						currentTab.homeUrl = pendingLinkUrl;


					} else if (currentTab.currentUrl != null && DownloadHelper.isSupportedUrl(context, currentTab.currentUrl, false)) {
						String referer = currentTab.getRefererUrl( currentTab.currentUrl );
						launchDownloadDialog(currentTab.currentUrl, true, "", referer );
						currentTab.homeUrl = currentTab.currentUrl;
					} else {
						UiUtils.showShortCenterToast(context, "" + context.getResources().getString(R.string.couldNotDetectUrl));

					}

				} else if (item.getItemId() == saveImageId) {

					if (pendingImageUrl != null && DownloadHelper.isSupportedUrl(context, pendingImageUrl, false)) {
						String referer = currentTab.getRefererUrl( pendingImageUrl );
						// Same checks as the normal image save, but passes false as the silent
						// flag.
						launchDownloadDialog(pendingImageUrl, false, "", referer);
						currentTab.homeUrl = pendingImageUrl;
					} else {
						UiUtils.showShortCenterToast(context, "" + context.getResources().getString(R.string.couldNotDetectUrl));

					}
				} else if (item.getItemId() == downloadId) {

					// The link path passes false as the silent flag while the page-url fallback
					// passes true.
					if ((pendingLinkUrl != null) && DownloadHelper.isSupportedUrl(context, pendingLinkUrl, false)) {
						String referer = currentTab.getRefererUrl(pendingLinkUrl);
						launchDownloadDialog(pendingLinkUrl, false, "", referer);
						currentTab.homeUrl = pendingLinkUrl;
					} else if (currentTab.currentUrl != null && DownloadHelper.isSupportedUrl(context, currentTab.currentUrl, false)) {
						String referer = currentTab.getRefererUrl( currentTab.currentUrl );
						launchDownloadDialog(currentTab.currentUrl, true, "", referer);
						currentTab.homeUrl = currentTab.currentUrl;
					} else {
						UiUtils.showShortCenterToast(context, "" + context.getResources().getString(R.string.couldNotDetectUrl));

					}

				} else if (item.getItemId() == copyLinkId || item.getItemId() == copyImageLinkId) {
					// One clipboard branch serves both link and image copy, choosing the text by
					// item id.
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

					if (item.getItemId() == copyLinkId)
						clipboard.setText(pendingLinkUrl);
					else if (item.getItemId() == copyImageLinkId)
						clipboard.setText(pendingImageUrl);
					// Uses the application context through instance, so the toast does not depend
					// on this activity's window.
					UiUtils.showLongCenterToast(WebBrowserActivity.instance.getApplicationContext(), context.getResources().getString(R.string.textCopiedToClipboard));

				} else if (item.getItemId() == shareLinkId) {

					if (pendingLinkUrl != null) {
						// The file name taken from the link serves as the share title.
						FileUtils.shareText(context, pendingLinkUrl, FileUtils.getFileName(pendingLinkUrl));
					} else {
						UiUtils.showLongCenterToast(context, getResources().getString(R.string.failureShareLink));

					}
				} else if (item.getItemId() == shareImageLinkId) {

					if (pendingImageUrl != null && DownloadHelper.isSupportedUrl(context, pendingImageUrl, false)) {
						FileUtils.shareText(context, pendingImageUrl, FileUtils.getFileName(pendingImageUrl));
					} else {
						UiUtils.showLongCenterToast(context, getResources().getString(R.string.failureShareImage));

					}
				} else if (item.getItemId() == addLinkBookmarkId) {

					if (pendingLinkUrl != null && DownloadHelper.isSupportedUrl(context, pendingLinkUrl, false)) {
						// The favicon is the current page's, not the linked page's, because only
						// the visible WebView is asked.
						Bitmap favIcon = currentTab.webView.getFavicon();

						// Uri.getPort returns -1 when no port is given, so only an explicit port
						// is appended to the host.
						Uri uri = Uri.parse( pendingLinkUrl );
						String host = uri.getHost();
						if( uri.getPort() > 0 ) {
							host += ":"+uri.getPort();
						}

						// Same host-and-port naming as the tab list icons, so a bookmark and a tab
						// of one host point at the same icon file. Expects a URL that has a host.
						String path = "" + host.hashCode() + ".png";

						showAddBookmarkDialog(context, pendingLinkUrl, pendingLinkUrl, path, favIcon);
					} else {
						UiUtils.showLongCenterToast(context, getResources().getString(R.string.failureBookmarkLink));

					}
				} else if (item.getItemId() == addImageBookmarkId) {

					if (pendingImageUrl != null && DownloadHelper.isSupportedUrl(context, pendingImageUrl, false)) {
						Bitmap favIcon = currentTab.webView.getFavicon();

						Uri uri = Uri.parse( pendingImageUrl );
						String host = uri.getHost();
						if( uri.getPort() > 0 ) {
							host += ":"+uri.getPort();
						}

						String path = "" + host.hashCode() + ".png";

						showAddBookmarkDialog(context, pendingImageUrl, pendingImageUrl, path, favIcon);
					} else {
						UiUtils.showLongCenterToast(context, getResources().getString(R.string.failureBookmarkImage));

					}
				} else if (item.getItemId() == getFilesFromLinkId) {

					// No extra urls are sent, so the receiving screen works from the link alone.
					if (pendingLinkUrl != null && DownloadHelper.isSupportedUrl(context, pendingLinkUrl, false)) {
						shareUrls(pendingLinkUrl, null, null);
					} else {
						UiUtils.showLongCenterToast(context, getResources().getString(R.string.failureGetURLPath));

					}
				} else if (item.getItemId() == getFilesFromPageId) {

					// Sends the page url together with the resource urls the tab collected,
					// without a support check.
					shareUrls(currentTab.currentUrl, null, currentTab.resourceUrls);

				} else if (item.getItemId() == openLinkNewWindowId) {

					// Checked here as well so the toast explains the limit before anything else
					// happens.
					if (tabs.size() < maxTabs) {
						// An empty href counts as missing, as does a null one.
						if (pendingLinkUrl != null && !pendingLinkUrl.equals("")) {
							String referer = currentTab.getRefererUrl( pendingLinkUrl );
							openTab(pendingLinkUrl, referer,currentTab);
						} else {
							UiUtils.showLongCenterToast(context, getResources().getString(R.string.noURLtoOpen));

						}
					} else {
						UiUtils.showLongCenterToast(context, getResources().getString(R.string.maxWindowsReached));

					}

				} else if (item.getItemId() == openImageNewWindowId) {

					if (tabs.size() < maxTabs) {
						// Image urls must also pass the support check before a tab opens.
						if (pendingImageUrl != null && DownloadHelper.isSupportedUrl(context, pendingImageUrl, false)) {
							String referer = currentTab.getRefererUrl( pendingImageUrl );
							openTab(pendingImageUrl, referer,currentTab );
						} else {
							UiUtils.showLongCenterToast(context, getResources().getString(R.string.noURLtoOpen));

						}
					} else {
						UiUtils.showLongCenterToast(context, getResources().getString(R.string.maxWindowsReached));
					}

				}

				// Always true, so the click is treated as handled whatever branch ran.
				return true;
			}
		};


		// Cleared before every menu so a link or image from an earlier long-press is never acted
		// on. The listener reads both fields when an item is clicked, not when the menu is built.
		pendingLinkUrl = null;
		pendingImageUrl = null;


		// Image-in-link and plain image hits both fill pendingImageUrl and share the image items
		// below.
		if (result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE || result.getType() == WebView.HitTestResult.IMAGE_TYPE) {
			// For image types getExtra is the image source, which also becomes the menu title.
			pendingImageUrl = result.getExtra();
			menu.setHeaderTitle(result.getExtra());


			// For an image inside a link, getExtra gives the image source only. The href is
			// requested separately and arrives later through messageHandler as errorCodeFirst,
			// which fills pendingLinkUrl before the user picks an item.
			if (result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {

				HashMap<String, TBLibWebViewTab> map = new HashMap<String, TBLibWebViewTab>();
				map.put("webview", currentTab);
				// The message targets messageHandler with what set to errorCodeFirst; the WebView
				// fills in the url and sends it when the href is known.
				android.os.Message msg  = messageHandler.obtainMessage ( DownloadConstants.errorCodeFirst, 99, 0, map);
				currentTab.webView.requestFocusNodeHref(msg);

				// Link items are added only for an image inside a link, since only then can an
				// href arrive.
				menu.add(0, downloadId, 0, getResources().getString(R.string.download)).setOnMenuItemClickListener(listener);
				// The "normal" save variants appear only when rememberPassword is on.
				if( DownloadConfig.rememberPassword ) {
					menu.add(0, saveLinkNormalId, 0, "" + getResources().getString(R.string.saveNormal)).setOnMenuItemClickListener(listener);
				}

				menu.add(0, openLinkNewWindowId, 0, getResources().getString(R.string.openLinkInNewWindow)).setOnMenuItemClickListener(listener);
				menu.add(0, copyLinkId, 0, getResources().getString(R.string.copyLink)).setOnMenuItemClickListener(listener);
				menu.add(0, shareLinkId, 0, getResources().getString(R.string.shareLink)).setOnMenuItemClickListener(listener);
			}

			// The image items are added for both image hit types, after any link items.
			menu.add(0, saveImageId, 0, "" + getResources().getString(R.string.saveImage)).setOnMenuItemClickListener(listener);
			if( DownloadConfig.rememberPassword ) {
				menu.add(0, saveImageNormalId, 0, "" + getResources().getString(R.string.saveImageNormal)).setOnMenuItemClickListener(listener);
			}
			// The image variants reuse the link labels with " (Image)" appended to tell them
			// apart.
			menu.add(0, openImageNewWindowId, 0, "" + getResources().getString(R.string.openLinkInNewWindow) + " (Image)").setOnMenuItemClickListener(listener);
			menu.add(0, copyImageLinkId, 0, "" + getResources().getString(R.string.copyLink) + " (Image)").setOnMenuItemClickListener(listener);
			menu.add(0, shareImageLinkId, 0, getResources().getString(R.string.shareImageLink)).setOnMenuItemClickListener(listener);


		} else if (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE || result.getType() == WebView.HitTestResult.ANCHOR_TYPE) {
			// For anchor types getExtra is the href itself, so no separate request is needed.
			pendingLinkUrl = result.getExtra();
			menu.setHeaderTitle(result.getExtra());
			menu.add(0, downloadId, 0, getResources().getString(R.string.download)).setOnMenuItemClickListener(listener);
			if( DownloadConfig.rememberPassword ) {
				menu.add(0, saveLinkNormalId, 0,  "" + getResources().getString(R.string.saveNormal)).setOnMenuItemClickListener(listener);
			}

			menu.add(0, openLinkNewWindowId, 0, getResources().getString(R.string.openLinkInNewWindow)).setOnMenuItemClickListener(listener);
			menu.add(0, copyLinkId, 0, getResources().getString(R.string.copyLink)).setOnMenuItemClickListener(listener);
			menu.add(0, shareLinkId, 0, getResources().getString(R.string.shareLink)).setOnMenuItemClickListener(listener);

		} else if (result.getType() == WebView.HitTestResult.UNKNOWN_TYPE) {

			// An unknown hit still asks the WebView for the focused href, which may fill
			// pendingLinkUrl before the user chooses.
			HashMap<String, TBLibWebViewTab> map = new HashMap<String, TBLibWebViewTab>();
			map.put("webview", currentTab);

				 android.os.Message msg  = messageHandler.obtainMessage ( DownloadConstants.errorCodeFirst, 99, 0, map);
				currentTab.webView.requestFocusNodeHref(msg);



			// Labelled "save" but uses downloadId, so the listener falls back to the page url when
			// no href arrived.
			menu.add(0, downloadId, 0, getResources().getString(R.string.save)).setOnMenuItemClickListener(listener);
			if( DownloadConfig.rememberPassword ) {
				menu.add(0, saveLinkNormalId, 0, ""+getResources().getString(R.string.saveNormal)).setOnMenuItemClickListener(listener);

			}
		}

		// Link bookmarks and link file lists need an href, so plain images and unknown hits do not
		// get them.
		if (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)
		{
			menu.add(0, addLinkBookmarkId, 0, getResources().getString(R.string.addLinksToBookmarks)).setOnMenuItemClickListener(listener);
			menu.add(0, getFilesFromLinkId, 0, getResources().getString(R.string.getFilesFromLink)).setOnMenuItemClickListener(listener);
		}

		// Only a plain image, not an image inside a link, can be bookmarked as an image.
		if (result.getType() == WebView.HitTestResult.IMAGE_TYPE)
		{
			menu.add(0, addImageBookmarkId, 0, getResources().getString(R.string.addImageToBookmarks)).setOnMenuItemClickListener(listener);
		}

		// Always offered, whatever was long-pressed.
		menu.add(0, getFilesFromPageId, 0, getResources().getString(R.string.getFilesFromThisWebpage)).setOnMenuItemClickListener(listener);

	}

	@Override
	public void openHelp() {
		// Show the help
		PackageInfo info = null;
		try {
			// GET_META_DATA is requested, but only the version name is read below.
			info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA );
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		try {
			// The help text is read from the "HELP" resource and sent through messageHandler with
			// the app tag and version as title.
			UiUtils. sendTitledMessage(DownloadConstants.appTag+" v"+ info.versionName,  FileUtils.readTextResource(context, "HELP", false), messageHandler);
		} catch(IOException ex ) {
			UiUtils.logError(logTag,"Exception: "+ ex);

		}
	}

	@Override
	public void openSettings() {
		Intent intent = createSettingsIntent();
		// onActivityResult dispatches on the result code the settings screen returns, not on this
		// request code.
		startActivityForResult(intent, DownloadConstants.codeResume);

	}

	public Intent createSettingsIntent() {
		// The settings class comes from DownloadConfig, so the target screen can vary with the
		// configuration.
		return new Intent(getBaseContext(), DownloadConfig.settingsMainClass);
	}

	public Intent createNewDownloadIntent() {
		// Built from the base context, like the other screen intents here.
		return new Intent(getBaseContext(), DownloadConfig.newDownloadActivityClass);
	}

	/**
	 * Needs mounted external storage; otherwise only an error toast is shown. The intent gets an
	 * empty "url" extra.
	 */
	public static void openSdCardIntent(Activity activity, Intent intent) {
		// Only MEDIA_MOUNTED counts as ready; read-only or absent storage shows the error toast.
		boolean sdCardReady = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (!sdCardReady) {
			UiUtils.showLongBottomToast(activity.getApplicationContext(), ""+activity.getResources().getString(R.string.error)+": "+activity.getResources().getString(R.string.sd_card_not_mounted));

		} else {
			try {
				// Create a bundle with an empty url
				Bundle bundle = new Bundle();
				// An empty url lets the new-download screen open with nothing filled in.
				bundle.putString("url", "");
				intent.putExtras(bundle);
				// Any launch failure is logged, not shown to the user.
				activity.startActivityForResult(intent, RequestCodes.requestDownloadCancel);

			} catch (Exception ex) {
				UiUtils.logError(logTag, ex.getMessage());
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		if (DownloadConfig.pauseOnLowBattery && item.getItemId() == 6) {
			showInstructions(AppConfig.appTitle + "_HELP");

		} else if (item.getItemId() == 6) {
			openHelp();

		} else if (item.getItemId() == 4) {
			openSettings();
		} else if (item.getItemId() == 12) {
			reloadOrStop();

		} else if (item.getItemId() == 1) {
			showTabList();

		} else if (item.getItemId() == 2) {
			Intent in = createNewDownloadIntent();
			openSdCardIntent(context, in);

		} else if (item.getItemId() == 3) {
			openDownloads();

		} else if (item.getItemId() == 20) {
			openHistory();

		} else if (item.getItemId() == 17) {
			shareCurrentPage();

		} else if (item.getItemId() == 18) {
			viewPageSource();

		} else if (item.getItemId() == ActionTypes.Action.ADD_WEBPAGE.ordinal()) {
			shareUrls(currentTab.currentUrl, null, currentTab.resourceUrls);

		} else if (item.getItemId() == 0) {
			openBookmarks();

		} else if (item.getItemId() == 13) {
			clearCookies();
		} else if (item.getItemId() == 15) {
			clearBrowsingData();

		} else if (item.getItemId() == 11) {
			clearHistory();

		} else if (item.getItemId() == 8) {
			bookmarkCurrentPage();

		} else if (item.getItemId() == 7) {
			// Not guarded here; the menu shows id 7 only when the WebView can go forward.
			currentTab.webView.goForward();

		} else if (item.getItemId() == 5) {
			quitApp();

		}

		// super is always called and its result returned, even when a branch above handled the
		// item.
		return super.onOptionsItemSelected(item);
	}

	private void viewPageSource() {
		// The page is fetched again over the network rather than read from the WebView.
		new ViewSourceTask().execute();

	}

	/**
	 * The fetch runs off the main thread; the dialog is posted back to the main looper. Failures
	 * are only printed.
	 */
	private class ViewSourceTask extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... params) {

			// currentTab is read on the background thread, so the url is that of whichever tab is
			// current when the task runs.
			final LinkFetcher linkFetcher = new LinkFetcher(currentTab.currentUrl, currentTab.cookiesEnabled );
			try {
				// Only the fetched content is kept; it is the text shown in the dialog.
				final String source = linkFetcher.fetchPage(context, currentTab.currentUrl ,currentTab.userAgent, true, null,null ).content;

				final Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The url is the dialog title and the source its body; the text is posted
						// to the main looper because dialogs need the UI thread.
						UiUtils.showTextDialog(currentTab.currentUrl, source, context, 15 );
					}
				});

			} catch( Exception ex ) {
				ex.printStackTrace();
			}

			return null;
		}

		protected void onPostExecute(Void result) {
		}

	}

	public Intent createLinkGrabberIntent() {
		return new Intent(context.getBaseContext(), DownloadConfig.fileManagerClass);
	}

	/**
	 * url goes out as both subject and text. extraUrls may be null. The HTML extra is added only
	 * when html is non-null.
	 */
	private void shareUrls(String url, String html, ArrayList<String> extraUrls) {
		// The target is DownloadConfig.fileManagerClass, so the intent reaches that screen
		// directly even though it uses ACTION_SEND.
		Intent intent = createLinkGrabberIntent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, url);
		intent.putExtra(Intent.EXTRA_TEXT, url);

		// Stored even when null, so the receiver must handle a missing list.
		intent.putExtra("extraUrls", extraUrls);
		if (html != null) {
			intent.putExtra("HTML.Contents", html);

		}
		// The receiver is told not to start a search straight away.
		intent.putExtra("searchNow", false);
		context.startActivity(intent);


	}



	@Override
	public void onDestroy() {
		if( null != activityCleaner ) {
			activityCleaner.prepare();
		}
		super.onDestroy();
	}

	/**
	 * Each back press does only the first step that applies: show a hidden action bar, drop
	 * address-bar focus, step back in the WebView history, close this tab into its parent, or
	 * finish.
	 */
	@Override
	public void onBackPressed() {


		// If the action bar is not visible (hide on) bring it up
		if( !getSupportActionBar().isShowing() ) {
			getSupportActionBar().show();

		} else if (currentTab.addressBar.hasFocus()) {
			currentTab.addressBar.clearFocus();

		} else if (currentTab.webView.canGoBack()) {
			// Page history within the tab comes before returning to the parent tab.
			currentTab.webView.goBack();
		} else if (currentTab.parentTab != null && currentTab.webView != null ) {

			// Close the current Tab and go the parent Tab
				final Handler handler = new Handler(Looper.getMainLooper());
				// Posted to the main looper so the tab switch and WebView destroy run after the
				// current key event has been handled.
				handler.post(new Runnable() {
					@Override
					public void run() {

						// Checked inside the posted runnable because the parent may have been
						// closed since this tab was opened. If so, back does nothing.
						if (tabs.contains(currentTab.parentTab)) {
							// Captured before the switch, since selectTab replaces currentTab.
							TBLibWebViewTab oldTab = currentTab;

							// Switch to the parent first, so the tab being destroyed is no longer
							// currentTab. closeTab then destroys its WebView and drops it from the
							// list.
							selectTab(currentTab.parentTab);
							// The view was already detached by selectTab, so closeTab only has to
							// destroy the WebView and drop the tab from tabs.
							closeTab(oldTab);
							invalidateOptionsMenu();
						}

					}
				});
		}else {
			// The tabs and currentTab are static, so they outlive this finish and the next
			// onCreate reuses them.
			context.finish();
		}
	}



	/**
	 * One item toggles: stop while a page loads, reload otherwise.
	 */
	public void reloadOrStop() {
		// The loading flag belongs to the tab and decides whether this call stops or reloads.
		if( currentTab.loading ) {
			currentTab.webView.stopLoading();
		} else {
			currentTab.webView.reload();
		}
		// The menu swaps its refresh/stop icon and text after every toggle.
		invalidateOptionsMenu();
	}

	/**
	 * The history row id returned by insertHistory is kept on the item.
	 */
	protected void addToHistory(String url, String title) {
		// The BookmarkItem only carries the url and title into insertHistory.
		BookmarkItem item = new BookmarkItem( url, title );
		// Save the item in the history
		item.id = historyStore.insertHistory(item);

	}

	/**
	 * Only the current tab's WebView state is written; restoreState in onCreate reads it back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Only the visible tab's WebView state goes into the bundle; the other tabs live on in the
		// static list.
		currentTab.webView.saveState( outState );

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// super runs first, then the result codes are handled.
		super.onActivityResult(requestCode, resultCode, data);

		// Bookmarks and history return these codes with the chosen url in the extras.
		if (resultCode == DownloadConstants.codeRetryExtra || resultCode == DownloadConstants.codeRetryAlt) {

			// These result codes must come with a data intent carrying extras.
			Bundle extras = data.getExtras();
			String url = extras.getString("url");
			String referer = extras.getString("urlname");


			// The url loads in the current tab with no referer.
			currentTab.loadUrl(url, null);


		}else if( resultCode == DownloadConstants.codeResumeAlt ) {
			// The settings result reinitialises the current tab without treating it as new but
			// with clearCache set.
			applyTabOptions( false,true);

		} else if( resultCode == DownloadConstants.codeCompleteAlt ) {
			Bundle extras = data.getExtras();
			// Bundle.getInt gives 0 when the key is missing, which would select the first tab.
			int tabNum = extras.getInt("tabNum");
			// tabNum is the row chosen in the tab list. Rows 0..size-1 are tabs. Row size is the
			// trailing "New Window" entry, e.g. 3 tabs give rows 0-2 plus row 3. The returns skip
			// the fallback below.
			if( tabNum < tabs.size() ) {
				selectTabAt( tabNum );
				return;
			} else if( tabNum == tabs.size() && tabNum < maxTabs ) {
				openTab(DownloadConfig.defaultTestUrl,null,null);
				return;
			}

		}



		// If the current view is invalid then pick a valid view
		if(tabs.indexOf(currentTab) < 0  ) {
			if( tabs.size() > 0 ) {
				// Keeps the same position when it still exists, otherwise takes the last tab, e.g.
				// index 4 with 3 tabs selects index 2.
				if( currentTabIndex < tabs.size() ) {
					selectTabAt( currentTabIndex );
				} else {
					selectTabAt( tabs.size()-1 );

				}

			} else {
				// open the default tab
				openTab(DownloadConfig.defaultTestUrl, null,null);

			}
		}


		// Runs after every result so a keep-screen-on setting changed in settings applies straight
		// away.
		updateKeepScreenOn();

	}

	public void openBookmarks() {
		try {
			Intent intent = createBookmarksIntent();

			Bundle bundle = new Bundle();

			intent.putExtras(bundle);
			// The bookmarks screen is expected to answer with codeRetryExtra and a url, which
			// onActivityResult loads.
			startActivityForResult(intent, DownloadConstants.codeRetryExtra);

		} catch (Exception ex) {
			UiUtils.debugLog(logTag, "Error while starting favmanager: " + ex.getMessage());
		}
	}

	public Intent createBookmarksIntent() {
		// Built from this activity rather than the base context, unlike the other screen intents.
		return new Intent(this, BrowserActivityBase.class);
	}


	// Show the other tabs along with option to open a new tab
	public synchronized void showTabList() {
		// Parallel arrays, one entry per tab plus the "New Window" row, all indexed by the same
		// row number.
		int[] tabIdList;
		String[] tabUrlPathList;
		String[] tabList;
		String[] tabFavIconList;
		int[] tabImgList;

		if (tabs != null) {
			// Each array has one extra slot at the end for the "New Window" row.
			tabIdList = new int[tabs.size() + 1];
			tabList = new String[tabs.size() + 1];
			tabUrlPathList = new String[tabs.size() + 1];
			tabFavIconList = new String[tabs.size() + 1];
			tabImgList = new int[tabs.size() + 1];

			int index = 0;
			for (TBLibWebViewTab tab : tabs) {

				// Add the webview as a tab
				if (tab != null) {
					// The row id equals the tab's position in tabs, which is what the tab list
					// returns as tabNum.
					tabIdList[index] = index;

					// Each listed tab must still have a WebView; closeTab removes a tab from tabs
					// as soon as it nulls it.
					tabList[index] = tab.webView.getTitle();
					tabUrlPathList[index] = tab.webView.getUrl();

					Bitmap favIcon = tabs.get(index).webView.getFavicon();

					if( null != favIcon ) {

						Uri uri = Uri.parse( tabs.get(index).webView.getUrl() );
						String host = uri.getHost();
						if( uri.getPort() > 0 ) {
							host += ":"+uri.getPort();
						}

						// Icon file name from host and port, e.g. "host:8080".hashCode()+".png".
						// The port is -1 when absent and then is not appended. hashCode may be
						// negative, giving a leading "-". All pages of one host share the file.
						String path = "" + host.hashCode() + ".png";
						String bitmapPath = null;

						// DownloadConfig.fallbackUrl is used as the directory for favicon files
						// and is created when missing.
						File dir = new File(DownloadConfig.fallbackUrl);
						if (!dir.exists()) {
							dir.mkdirs();
						}

						if ((path != null)) {

							bitmapPath = DownloadConfig.fallbackUrl + "/" + path;
							// The file is written again every time the list is shown, replacing
							// the older copy.
							FileUtils.saveBitmap(favIcon, new File(bitmapPath));
							// Only the file name is passed; the reader combines it with
							// DownloadConfig.fallbackUrl.
							tabFavIconList[index] = path;
						} else {
							tabFavIconList[index] = null;

						}
					} else {
						tabFavIconList[index] = null;
					}

					// Every tab row gets the same system icon; only the extra row differs.
					tabImgList[index] = android.R.drawable.ic_menu_set_as;

				}
				// index is incremented even for a null entry, so each row position stays equal to
				// the tab's index in tabs.
				index++;
			}

			// index now equals tabs.size(), so the extra row lands in the slot reserved for it.
			tabUrlPathList[index] = "";
			tabList[index] = "New Window";
			tabImgList[index] = android.R.drawable.ic_menu_add;
			tabFavIconList[index] = null;

			Intent intent = createTabListIntent();

			Bundle bundle = new Bundle();

			// Layout of the list of tabs
			bundle.putInt("tab_list_layout_res", R.layout.tab_list);
			// Resource ids travel in the bundle so the list screen needs no knowledge of this
			// app's layouts.
			bundle.putInt("tab_list_res", R.id.list);

			bundle.putIntArray("tabIdList", tabIdList);
			bundle.putStringArray("tabTitleList", tabList);
			bundle.putStringArray("tabUrlpathList", tabUrlPathList);
			bundle.putStringArray("tabFavIcon", tabFavIconList);
			bundle.putIntArray("tabImgList", tabImgList);


			// Layout for the tab entry
			bundle.putInt("tab_row_layout_res", R.layout.tab_row);
			bundle.putInt("tab_type_res", R.id.TAB_TYPE);
			bundle.putInt("tab_title_res", R.id.TAB_TITLE);
			bundle.putInt("tab_urlpath_res", R.id.TAB_URLPATH);


			intent.putExtras(bundle);

			// Started from context, which is this activity; the result returns as codeCompleteAlt
			// with tabNum.
			context.startActivityForResult(intent, DownloadConstants.codeComplete);
		}
	}

	public Intent createTabListIntent() {
		// TabListAdapter is started as the tab list activity.
		return new Intent(context, TabListAdapter.class);
	}

	/**
	 * The favicon file is written only when the user confirms. The database stores the file name,
	 * not the full path.
	 */
	public void showAddBookmarkDialog(final Activity activity, String desc, final String urlName, final String path, final Bitmap favIcon) {
		// desc fills the editable name, urlName is the bookmark url and path is the icon file
		// name.
		AlertDialog alertDialog = new AlertDialog.Builder(activity).create();


		alertDialog.setTitle(activity.getResources().getString(R.string.addBookmarkName));

		// The text field starts with desc; whatever the user leaves in it becomes the bookmark
		// title.
		final EditText input = new EditText(activity);
		input.setText(desc);
		input.setEnabled(true);
		input.setVisibility(View.VISIBLE);
		input.setId(201012010);
		input.setSingleLine(false);

		alertDialog.setView(input);

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getResources().getString(R.string.add), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// The icon directory is created on confirm in case it was never made.
				File dir = new File(DownloadConfig.fallbackUrl);
				if (!dir.exists()) {
					dir.mkdirs();
				}

				String bitmapPath = null;
				if (path != null) {

					bitmapPath = DownloadConfig.fallbackUrl + "/" + path;
					// Writes the favicon under the shared host-based name, so a later bookmark for
					// the same host overwrites it.
					FileUtils.saveBitmap(favIcon, new File(bitmapPath));
				}

				// Stores the url, the typed title and the bare icon file name.
				bookmarkStore.insertFavorite(urlName, "" + input.getText(), path);
				UiUtils.showShortCenterToast(activity, activity.getResources().getString(R.string.bookmarkAdded));

			}
		});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}

	public void bookmarkCurrentPage() {
		// The stored url comes from currentUrl, while the icon name is derived from the WebView's
		// own url.
		String url = currentTab.currentUrl;

		// A null title becomes the text "null" through the string concatenation.
		String title = "" + currentTab.webView.getTitle();

		Bitmap favIcon = currentTab.webView.getFavicon();

		Uri uri = Uri.parse( currentTab.webView.getUrl() );
		String host = uri.getHost();
		if( uri.getPort() > 0 ) {
			host += ":"+uri.getPort();
		}

		// Same naming as the tab list and link bookmarks, so all of them share one icon file per
		// host.
		String filename = "" + host.hashCode() + ".png";


		showAddBookmarkDialog(this, title, url, filename, favIcon);
	}

	/**
	 * A non-null fileName is passed as the basename. Otherwise the name is parsed from
	 * contentDisposition.
	 */
	protected void startDownload(String url, String fileName, String contentDisposition, String referer) {
		// Always non-silent; fileName takes precedence over the content-disposition header.
		launchDownloadDialog(url, false, fileName == null ? ByteUtils.parseContentDispositionName(contentDisposition) : fileName, referer);
		// homeUrl is set after the dialog launches, as in the context-menu download paths.
		currentTab.homeUrl = url;
	}

	/**
	 * The silent flag travels as the "mode" extra.
	 */
	private void launchDownloadDialog(String url, boolean silent, String basename, String referer) {
		// All the download parameters travel as extras on one intent.
		Intent intent = createDownloadDialogIntent();
		intent.putExtra("url", url);

		intent.putExtra("from", "turbod");
		intent.putExtra("mode", silent);
		intent.putExtra("basename", basename);
		intent.putExtra("referer", referer);
		// The download dialog answers through onActivityResult; none of the result codes handled
		// there is specific to it.
		startActivityForResult(intent, DownloadConstants.codeDelete);
	}

	public Intent createDownloadDialogIntent() {
		// BrowserActivity receives the download request.
		return new Intent(getBaseContext(), BrowserActivity.class);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every prepare. invalidateOptionsMenu after a tab or loading
		// change refreshes the tab number and the refresh/stop item.
		menu.clear();
		// Defaults to refresh and switches to stop while the tab is loading.
		int resource = R.drawable.ic_menu_refresh;
		String text = context.getResources().getString(R.string.refresh);
		if( currentTab.loading ) {
			resource = android.R.drawable.ic_menu_close_clear_cancel;
			text = context.getResources().getString(R.string.stopRefresh);
		}


		// Construct an icon to show the current tab number
		TextView tabButton = new TextView(this);
		// 48 by 48 pixels, not density-scaled.
		tabButton.setHeight(48);
		tabButton.setWidth(48);
		tabButton.setTextColor(DownloadConfig.defaultWhiteColor);
		tabButton.setGravity(Gravity.CENTER);
		// Tab number is 1-based, e.g. the first tab shows "1".
		tabButton.setText("" + (tabs.indexOf(currentTab)+1) );
		GradientDrawable border = new GradientDrawable();
		// Fully transparent fill, so only the white border shows.
		border.setColor(0x00000000);
		border.setCornerRadius(5);

		// setBackgroundDrawable before API 16 and setBackground from API 16 onwards; the stroke is
		// the same either way.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			border.setStroke(3, DownloadConfig.defaultWhiteColor);
			tabButton.setBackgroundDrawable(border);

		} else {
			border.setStroke(3, DownloadConfig.defaultWhiteColor);
			tabButton.setBackground(border);
		}
		// Create a bitmap
		tabButton.setDrawingCacheEnabled(true);
		// UNSPECIFIED specs let the TextView take its natural size before it is laid out and drawn
		// off screen.
		tabButton.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// The view is laid out at its measured size so buildDrawingCache has pixels to draw.
		tabButton.layout(0, 0, tabButton.getMeasuredWidth(), tabButton.getMeasuredHeight());
		tabButton.buildDrawingCache(true);
		// The cache bitmap is copied before the drawing cache is disabled, because disabling
		// releases it.
		Bitmap b = Bitmap.createBitmap(tabButton.getDrawingCache());
		tabButton.setDrawingCacheEnabled(false); // clear drawing cache

		// The copied bitmap becomes the icon of the tab button with id 1, which
		// onOptionsItemSelected maps to the tab list.
		BitmapDrawable bd = new BitmapDrawable(getResources(), b);


		// Add tab button
		menu.add(0, 1, 0, "" + context.getResources().getString(R.string.windows) ).setIcon(bd);


		// Remaining items only when a web view is present
		if( null != currentTab && null != currentTab.webView ) {


			// Forward appears only when the WebView has forward history, so id 7 is never offered
			// without it.
			if (canGoForward()) {
				menu.add(0, 7, 0, "" + context.getResources().getString(R.string.forward)).setIcon(R.drawable.ic_menu_forward);
			}

			// Id 12 carries the refresh or stop text and icon chosen above.
			menu.add(0, 12, 0, "" + text).setIcon(resource);

			menu.add(0, 2, 0, "" + context.getResources().getString(R.string.add_download)).setIcon(android.R.drawable.ic_menu_add);
			menu.add(0, 3, 0, "" + context.getResources().getString(R.string.DownloadsNounPlural)).setIcon(android.R.drawable.ic_menu_save);
			if (DownloadConfig.showTitleText) {
				// Shown only when showTitleText is set; its id is the ADD_WEBPAGE ordinal.
				menu.add(0, ActionTypes.Action.ADD_WEBPAGE.ordinal(), 0, "" + context.getResources().getString(R.string.getFilesFromWebPage));
			}

			menu.add(0, 4, 0, "" + context.getResources().getString(R.string.settings)).setIcon(android.R.drawable.ic_menu_preferences);
			menu.add(0, 20, 0, "" + context.getResources().getString(R.string.History)).setIcon(android.R.drawable.ic_menu_save);

			menu.add(0, 0, 0, "" + context.getResources().getString(R.string.bookmarks)).setIcon(R.drawable.ic_menu_star);

			menu.add(0, 8, 0, "" + context.getResources().getString(R.string.addBookmark)).setIcon(android.R.drawable.ic_menu_add);

			// View source needs both JavaScript enabled on this tab and showHtmlForLinks.
			if (currentTab.getSettings().getJavaScriptEnabled() && DownloadConfig.showHtmlForLinks ) {
				menu.add(0, 18, 0, "" + context.getResources().getString(R.string.viewPageSource));

			}


			menu.add(0, 17, 0, "" + context.getResources().getString(R.string.shareWebpage));


			menu.add(0, 11, 0, "" + context.getResources().getString(R.string.clearHistory)).setIcon(android.R.drawable.ic_menu_preferences);

			menu.add(0, 13, 0, "" + context.getResources().getString(R.string.clearCookies)).setIcon(android.R.drawable.ic_menu_preferences);

			menu.add(0, 15, 0, "" + context.getResources().getString(R.string.clearCache)).setIcon(android.R.drawable.ic_menu_preferences);

		}

		// Only the first item, the tab button with id 1, is forced into the action bar.
		for (int i = 0; i < menu.size(); ++i) {
			// Only index 0 is forced into the action bar; the rest stay in the overflow unless the
			// system places them.
			if( i < 1 ) {
				MenuItemCompat.setShowAsAction(menu.getItem(i), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

			}
		}

		// super decides whether the menu is shown after the items have been rebuilt.
		return super.onPrepareOptionsMenu(menu);
	}

	private boolean canGoForward() {
		if( null != currentTab && null != currentTab.webView ) {
			// Guarded because onPrepareOptionsMenu may run while a tab has no WebView.
			return currentTab.webView.canGoForward();
		} else {
			return false;
		}
	}

	private void openDownloads() {
		// Opens the downloads screen without waiting for a result.
		startActivity(createDownloadsIntent());
	}

	public Intent createDownloadsIntent() {
		return new Intent(getBaseContext(), MainActivity.class);
	}

	public Intent createHistoryIntent() {
		// HistoryAdapter is started as the history screen.
		return new Intent(getBaseContext(), HistoryAdapter.class);
	}

	/**
	 * Vertical fling of more than 20 px toggles the action bar, e.g. y 300 to 250 hides it.
	 * Multi-touch is ignored so pinch zoom does not toggle. Returns false so the WebView still
	 * handles the fling.
	 */
	private class SwipeListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// The first event can be null when the down event was not seen, so such a fling is
			// ignored.
			if (e1 == null || e2 == null) {
				return false;
			}
			if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
				return false;
			} else {
				try {
					// Swiping up hides the action bar, swiping down shows it
					if (e1.getY() - e2.getY() > 20) {
						// Action bar changes are wrapped because getSupportActionBar may be null.
						getSupportActionBar().hide();
						currentTab.invalidate();
					} else if( e2.getY() - e1.getY() > 20 ) {

						getSupportActionBar().show();
						currentTab.invalidate();
					}
				} catch (Exception e) {
					// A failure still invalidates the tab so it redraws.
					currentTab.invalidate();

				}
			}
			// false leaves the fling to the WebView, which still scrolls.
			return false;
		}
	}

	public void openHistory() {
		try {
			Intent intent = createHistoryIntent();

			Bundle bundle = new Bundle();

			intent.putExtras(bundle);
			// History returns the chosen url with codeRetryAlt or codeRetryExtra, which
			// onActivityResult loads.
			startActivityForResult(intent, DownloadConstants.codeRetry);


		} catch (Exception ex) {
			UiUtils.debugLog(logTag, "Error while starting favmanager: " + ex.getMessage());

		}

	}

	public void shareCurrentPage() {
		// Shares only the current url, with an empty title.
		FileUtils.shareText(context, currentTab.currentUrl, "");
	}

	@Override
	public void quitApp() {
		UiUtils.logDebug(logTag, "onQuit()");
		DownloadHelper dH = new DownloadHelper();
		// The helper's confirmation dialog asks to pause downloads before leaving.
		dH.confirmExit(context, false, context.getResources().getString(R.string.pause_downloads_and_exit_q), false);
	}

	/**
	 * pauseTimers affects every WebView in the process, not just this tab. It runs only when
	 * showEmptyState is false, while onResume always resumes.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// showEmptyState set means the WebView keeps running while the activity is paused.
		if( !DownloadConfig.showEmptyState ) {
			if( null != currentTab ) {
				// Only the current tab's WebView is paused; hidden tabs are left as they are.
				currentTab.webView.pauseTimers();
				currentTab.webView.onPause();

			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if( null != currentTab ) {

			// Resumes unconditionally, including after a pause that was skipped.
			currentTab.webView.resumeTimers();
			currentTab.webView.onResume();
		}
	}

	// Destroys the tab's web view and removes the tab from the list
	public void closeTab(TBLibWebViewTab tab) {

		// The tab should already be detached and no longer current; onBackPressed switches to the
		// parent before calling this.
		WebView webView = tab.webView;

		// Loading stops and history and cache clear before the blank page, so nothing from the old
		// page remains in the WebView.
		webView.stopLoading();
		webView.clearHistory();
		webView.clearCache(true);
		webView.loadUrl("about:blank");
		webView.freeMemory();
		webView.onPause();
		// destroy comes last; the WebView cannot be used afterwards, so the field is nulled to
		// keep the other loops from touching it.
		webView.destroy();
		tab.webView = null;

		// The tab numbers of later tabs drop by one, so the menu is rebuilt to show the new
		// number.
		tabs.remove(tab);
		invalidateOptionsMenu();
	}

	@Override
	public AssetManager getAssets() {
		// Assets are taken from this activity's resources rather than the base context.
		return getResources().getAssets();
	}

}
