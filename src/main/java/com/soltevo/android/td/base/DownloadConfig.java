/*
 * Holds process-wide, mutable static settings and defaults for the download component: retry
 * limits, buffer, chunk and cache sizes, colors, notification icon resource ids, the Activity
 * classes to launch, intent action strings, user agent strings and a large set of feature
 * switches. No field is final, so any code may overwrite a value at run time, and every later
 * reader sees that write. Several fields copy another field's value once, when the class
 * initializes, and do not follow later changes to it. The static methods build values from these
 * settings: one pairs a user agent with the desktop agent, and two load string resources and put
 * the app names from AppConfig into them.
 */
package com.soltevo.android.td.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Environment;

import com.soltevo.android.config.AppConfig;
import com.soltevo.android.udmpro.R;
import com.soltevo.android.td.ui.NewDownloadActivity;
import com.soltevo.android.ui.FileBrowserActivity;

public class DownloadConfig
{
	// Protected static Members :
	protected static int  maxRetriesLimit = 3;
	public static int maxRetryCount = 5;

	public static boolean debugEnabled = false;
	public static boolean showWelcomeScreen = false;
	public static boolean enableNativeBinaries = false;
	public static boolean appFullVersion = true;
	public static boolean enableMultiSelection = false;
	public static boolean logResponseHeaders = false;
	public static boolean httpsSupported = false;
	public static boolean debugMode = false;

	public static int maxRetryDelaySeconds = 20;

	public static int noLimitValue = -1;
	public static int defaultAccentColor = Color.RED;

	/**
	 * 1000 ms, one second.
	 */
	public static long chunkIntervalMillis = 1000;

	/**
	 * 1024 * 1024 * 3 = 3,145,728 bytes, computed in int arithmetic, well inside the int range.
	 */
	public static int bufferSizeBytes = 1024 * 1024 * 3;  // 3 MB

	public static boolean defaultPauseEnabled = true;

	/**
	 * The product 5,242,880 is computed in int arithmetic before the cast widens it, so a value
	 * past 2,147,483,647 would need a long operand, as maxCacheSizeBytes uses.
	 */
	public static long maxCacheBytes = (long) (1024 * 1024 * 5);  // 5 MB

	public static boolean useHttp2 = false;
	public static boolean useTorrentClient = false;

	// Activity classes
	public static Class<?> mainActivityClass = null;
	public static Class<?> homeActivityClass = null;
	public static Class<?> serviceClass = null;
	public static Class<?> alarmReceiverClass = null;
    public static Class<?> fileManagerClass = null;
    public static Class<?> browserActivityClass = null;

    /**
     * settingsActivityClass and settingsMainClass both start as SettingsActivity but are
     * independent fields, so reassigning one leaves the other unchanged.
     */
    public static Class<?> settingsActivityClass = SettingsActivity.class;
    public static Class<?> newDownloadActivityClass = NewDownloadActivity.class;
    public static Class<?> settingsMainClass = SettingsActivity.class;
    public static Class<?> directoryManagerClass = FileBrowserActivity.class;

	public static boolean enableAdsFlag = true;
	public static boolean defaultMultiNotif = false;
	public static boolean defaultStopService = false;
	public static boolean defaultConnModeDef = true;
	public static boolean forceLightTheme = false;

	// Status notification icons
	public static int pendingStatusIcon = R.drawable.td_download_pending_32x32;
	/**
	 * Every state icon copies pendingStatusIcon when the class initializes, so all states show the
	 * same drawable until a field is reassigned; a later write to pendingStatusIcon does not reach
	 * these copies.
	 */
	public static int queuedStatusIcon = pendingStatusIcon;
	public static int runningStatusIcon = pendingStatusIcon;
	public static int pausedStatusIcon = pendingStatusIcon;
	public static int completedStatusIcon = pendingStatusIcon;
	public static int failedStatusIcon = pendingStatusIcon;
	public static int canceledStatusIcon = pendingStatusIcon;
	public static int resumedStatusIcon = pendingStatusIcon;
	public static int removedStatusIcon = pendingStatusIcon;
	public static int cancelingStatusIcon = pendingStatusIcon;
	public static int idleStatusIcon = pendingStatusIcon;
	public static int pausingStatusIcon = pendingStatusIcon;
	public static int finalizeStatusIcon = pendingStatusIcon;

    /**
     * Held as decimal strings rather than ints.
     */
    public static String defaultNumChunks = "1";
    public static String defaultNumDownloads = "1";
    public static String installedVersionCode = "1";
    public static String defaultNetworkAdapterType = "1";

	public static boolean showOnboarding = true;
	public static boolean skipLicenseCheck = false;
	public static boolean enableCrashReport = false;

	// Download intent actions
	public static String urlIntentAction = "com.soltevo.android.td.lib.action.URL";
	public static String initIntentAction = "com.soltevo.android.td.lib.action.INIT";
	public static String nextIntentAction = "com.soltevo.android.td.lib.action.NEXT";
	public static String resumeIntentAction = "com.soltevo.android.td.lib.action.RESUME";
	public static String startIntentAction = "com.soltevo.android.td.lib.action.START";
	public static String startQueueIntentAction = "com.soltevo.android.td.lib.action.START_QUEUE";
	public static String pauseIntentAction = "com.soltevo.android.td.lib.action.PAUSE";
	public static String cancelIntentAction = "com.soltevo.android.td.lib.action.CANCEL";
	public static String pauseAllIntentAction = "com.soltevo.android.td.lib.action.PAUSE_ALL";
	public static String cancelAllIntentAction = "com.soltevo.android.td.lib.action.CANCEL_ALL";
	public static String removeAllIntentAction = "com.soltevo.android.td.lib.action.REMOVE_ALL";
	public static String removeIntentAction = "com.soltevo.android.td.lib.action.REMOVE";

	public static String downloadStartedIntentAction = "com.soltevo.android.td.lib.action.DOWNLOAD_STARTED";
	public static String downloadListUpdatedIntentAction = "com.soltevo.android.td.lib.action.DOWNLOADLIST_UPDATED";
	public static String networkChangedIntentAction = "com.soltevo.android.td.lib.action.NETWORK_CHANGED";

	/**
	 * Start as empty strings rather than null.
	 */
	public static String pendingExtraOne = "";
	public static String pendingExtraTwo = "";
	public static String pendingExtraThree = "";

	/**
	 * 1000 ms and 2000 ms, one and two seconds.
	 */
	public static int shortDelayMillis = 1000;
	public static int longDelayMillis = 2000;

	/**
	 * getExternalStorageDirectory is called once, during class initialization, so the value is the
	 * storage root at first use of DownloadConfig with /downloads appended, and it stays fixed
	 * unless reassigned.
	 */
	public static String defaultDownloadDir = Environment.getExternalStorageDirectory().getPath() + "/downloads";
	public static boolean enableFastMode = false;
	public static boolean enableSlowMode = false;
	/**
	 * Fields with no initializer, here and below, start at Java defaults: false for booleans, 0
	 * for ints and longs, null for strings, arrays and CharSequence.
	 */
	public static boolean cookiesEnabled;
	public static boolean defaultAutoRetryIncludePaused;
	public static boolean landscapeLocked;
	public static boolean markRecommended;
	public static boolean enableNightLog;
	public static boolean autoSaveOnExit = true;
	public static boolean notifyOnStart;
	public static boolean defaultAutoRetryForceReconnectWifi;
	public static boolean defaultOkHttpAltDownloads = false;
	public static boolean defaultOkHttpOverrideBufferSize = true;
	public static boolean defaultDownloadProgressShown;
	public static boolean proxyAuthRequired;
    public static String defaultOkHttpConnectionType = "1";
	public static boolean showEmptyState;
	public static boolean enableHistory;
	public static boolean cacheEnabled = true;
	public static String lastErrorText = "";
	public static CharSequence lastStatusText = "";
	public static boolean ftpSupported;
	public static boolean defaultFlashMsgEnabled = true;
	public static boolean ftpsSupported;
	public static boolean showHiddenFiles;
	public static boolean thumbnailCacheEnabled;
	public static boolean httpsOnly;
	public static boolean ignoreSslErrors;
	public static boolean defaultSslTrustAll;
	public static boolean fileSizeCheck;

	/**
	 * 2L * 1024 * 1024 = 2,097,152 bytes and 8L * 1024 * 1024 = 8,388,608 bytes; the leading long
	 * operand keeps the arithmetic in long.
	 */
	public static long smallFileThresholdBytes = 2L * 1024 * 1024; // 2MB
	public static long largeFileThresholdBytes = 8L * 1024 * 1024; // 8MB

	public static int retryAttemptCount = 0;
	public static boolean showNotifications;
	public static boolean defaultThumbnailsEnabled;

	public static String defaultAutoRetryInterval = "5";
	public static String defaultAutoRetryTrials = "10";
	public static boolean defaultThumbnailsNotifEnabled;
	public static boolean defaultTurboModeEnabled;

    public static String defaultNotificationOpen = "1";
    public static int maxSpeedLimitKbps = 999999;

	public static int socketTimeoutMillis = 15000; // 15 seconds in milliseconds
	public static boolean firstRunDone;
	public static boolean mirrorFileIsHtml;
	public static int defaultThreadCount = 1;
	public static boolean removeOnCancel;

	public static String defaultProxyUser = "root";

	public static boolean proxyEnabled = true;
    public static boolean pauseOnScreenOff;
    public static boolean defaultCookiesEnabled;
    public static boolean resumeOnBoot = true;
    public static boolean defaultThirdPartyCookiesEnabled;
    public static boolean defaultHttpAuthEnabled;
    public static boolean hideToolbar = true;
    public static boolean enableSpeedOptions = false;
    public static int maxRecentItems = 10;
	public static boolean notifyConnect;
    public static boolean useDiffThreads;
	public static boolean debug;
	public static boolean defaultSequential;
	public static boolean defaultLazySeek;
	public static boolean oversubscribe;
	public static String defaultDisplayMode = "2";
    public static boolean limitAccessToLocalTraffic;
    public static boolean useTSL;
	public static String connectionModePrefKey = "connModeDefPref"; // preference key
	public static boolean listConnectivityNetworks;
	public static boolean showChangelog;
    public static boolean showFolderIcons = true;
    public static int maxConnections = 10;
	public static boolean forceUpdate = false;
	public static boolean enableTorrentLinks = true;
	public static boolean defaultEnableMultiConnection = false;
	public static boolean defaultEnableMultiConnectionMultiPort = false;
	public static boolean defaultUseMultiConnectMultiPort = false;
	public static boolean darkThemeEnabled = true;
	public static boolean useFileChooser = false;
	public static boolean enableHistoryView = false;
	public static boolean enableAuthentication;
	public static boolean showProgressDialog;
	public static String pendingUrl;
	public static String pendingFileName;
	public static boolean usePreferenceFragments;
	public static boolean persistentStateEnabled = false;
	public static String defaultListMode = "1";
	public static boolean useSystemDownloader;
	public static boolean pauseOnLowBattery = true;
	public static boolean defaultPreallocateFileSize;
	public static boolean notifyOnError;
	public static int dividerColor = Color.LTGRAY;
	public static int defaultRowCount = 5;
	public static boolean defaultAutoRetryOnInterval = false;
	public static int backgroundColor = Color.WHITE;
	public static int textColor = Color.BLACK;
    public static int accentColor = Color.YELLOW;
    public static int highlightColor = Color.CYAN;
	public static boolean skipExistingFiles;
	public static CharSequence statusSummaryText;
	public static boolean rememberLastFolder;
	/**
	 * 512000 bytes is 500 KiB; minSplitRange copies this value at initialization, which works only
	 * because this line comes first.
	 */
	public static long minChunkSizeBytes = 512000L;
	public static String[] supportedSchemes;
	public static boolean ftpPassiveMode;
	public static boolean preallocateFiles;
	public static boolean shareLinksEnabled = true;
	public static boolean showDownloadSpeed;
	public static boolean mobileDataWarning;
	public static boolean retryOnNetworkChange;
	public static boolean verboseLogging = true;
	public static boolean rememberPassword = true;
	public static boolean showEmptyStateIcon = true;
	public static boolean vibrateOnComplete;
	public static boolean playSoundOnComplete;

	/**
	 * defaultFileName copies this URL text at initialization, so the two start equal.
	 */
	public static String defaultTestUrl = "http://google.com";
	public static String fallbackUrl = null;
	public static int selectedTabIndex;

	public static String defaultOverwrite = "3";
	public static int selectedThemeIndex;
	public static boolean exitProcessOnExit;
	public static boolean resumeSupported;

	public static boolean defaultConnectionSpeedLimits = true;
	public static boolean pagesInflateOwnLayouts;
	/**
	 * 1024 * 1024 is computed as int, 1,048,576, then multiplied by 100L in long, giving
	 * 104,857,600 bytes.
	 */
	public static long maxCacheSizeBytes = 1024 * 1024 * 100L; // 100 MB

	public static int maxTotalConnections = 20;
	public static int maxConnectionsPerHost = 50;
	public static boolean enableHistoryLog;
	public static boolean enableAutoRetry;
	public static boolean enableProxy;
	public static boolean enableMirrorLink;
	public static boolean defaultShowSegmentsDetail;
	public static boolean rootedNetworkOptions;
	public static boolean enableSync;
	public static boolean nestedFolders = false;
	public static boolean remLongNames;
	public static boolean verifyDlds;
	public static boolean useProxySetting;
	public static String chromeUserAgent = "Mozilla/5.0 (Linux; Android 4.0.4; ) AppleWebKit/535.19 (KHTML, like Gecko)";
	public static String androidUserAgent = "Mozilla/5.0 (Linux; Android 5.0;) (KHTML, like Gecko)";
	public static String desktopUserAgent = "Mozilla/5.0 (X11; Linux i686; rv:10.0) Gecko/20100101 Firefox/10.0";
	/**
	 * Stays null until setUserAgents runs, so a reader that comes earlier sees null.
	 */
	public static String[] userAgentPair = null;
	public static boolean defaultRangePartAware;
	public static boolean defaultEnableCache;
	public static boolean autoSetToTSLOnWinErr;
	public static boolean showDownloadStats;
	public static int retryCount = 2;

	// Values that AppSettingsInitializer sets, and switches and values that the engine and the
	// screens read.
	public static int SDK_VERSION_CODE;
	public static String[] defaultFilters;
	/**
	 * Same one-time read of the storage root as defaultDownloadDir, without the /downloads suffix.
	 */
	public static String storagePath = Environment.getExternalStorageDirectory().getPath();
	public static int defaultBlackColor = Color.BLACK;
	public static int defaultCyanColor = Color.CYAN;
	public static int defaultYellowColor = Color.YELLOW;
	public static int defaultHeaderColor = Color.DKGRAY;
	public static int defaultWhiteColor = Color.WHITE;
	public static int appIconRes;
	/**
	 * Every id on these two lines starts at 0, which Android never assigns to a resource, so none
	 * of them names a drawable until set.
	 */
	public static int downloadRunningIcon, downloadRunningImage, downloadCompletedIcon, downloadCompletedImage, downloadFailedIcon, downloadFailedImage;
	public static int uploadRunningIcon, uploadRunningImage, uploadCompletedIcon, uploadCompletedImage, uploadFailedIcon, uploadFailedImage;
	public static String uploadSummarySuffix = "";
	public static int notificationId;
	public static boolean notificationStyle;
	public static int tabPageCount = 1;
	public static int rateAppThreshold = 5;
	public static long timeListenerInterval = 1000L;
	public static long networkUpdatePeriod;
	/**
	 * Java initializes statics from top to bottom, so these read minChunkSizeBytes (512000) and
	 * smallFileThresholdBytes (2,097,152) only because both are declared above; later writes to
	 * those fields do not flow here.
	 */
	public static long minSplitRange = minChunkSizeBytes;
	public static long multiChunkThreshold = smallFileThresholdBytes;
	public static String defaultQueueId, defaultCategoryId;
	public static String defaultPriority = "1";
	public static String defaultIconSize = "2";
	/**
	 * Starts as the full text of defaultTestUrl, not a name taken from it.
	 */
	public static String defaultFileName = defaultTestUrl;
	public static String defaultSavePath = "";
	public static CharSequence statusBarText = "";
	/**
	 * Every boolean declared on these lines starts false.
	 */
	public static boolean httpSupported, clipboardMonitor, wifiOnlyMode, allowCellularData, retryServerResponses, verboseEnabled, traceEnabled;
	public static boolean allowRoaming, autoResumeOnStall, autoRetryEnabled, defaultHeaderEnabled, enableAltUrl, enableAutoStart;
	public static boolean defaultAlwaysResolveFileInfo, defaultChunkSplitting, enableBetaFeatures, defaultLightsNotif;
	public static boolean defaultPluginsEnabled, defaultSoundNotif, defaultRated, defaultNotifyOnStart, enableMultiChunkThreshold;
	public static boolean enableMultiChunkUpload, enableMultiNetwork, defaultJavaEnabled, enableNotificationThumbnails;
	public static boolean enableOpenFileFromNotification, defaultNotifyOnComplete, defaultAutoRetryOnlyWifi, enableSegmentsDetail, defaultNotifyOnFail;
	public static boolean enableStallDetection, defaultNoPopups, defaultVibrationNotif, enableUploadResume, enableVideoThumbnails;
	public static boolean keepCanceledNotification, defaultKeepAlive, liveThumbnailsEnabled, saveChunksWhileRunning, segmentsDetailEnabled;
	public static boolean showConcurrentCount, defaultOkHttpUploads, showTitleText, showTransferSummary, skipUrlCheck, sniffMediaLinks;
	public static boolean defaultAutoRetryWhenInternetAvail, trackResources, useNativeFileAllocation, useProxy, useSharedTimeListener;
	public static boolean showDownloadProgress, backgroundDownloads, showPanelOnReturn, useEmbeddedBrowser, fileNamerEnabled;
	public static boolean showHtmlForLinks, onSaveDialogs, startServiceFromMain, confirmExit, showTips, showWhatsNew, useQueue;
	public static boolean resumeOnStart, useExternalStorage, checkStorageSpace, sortDownloads, dynamicSegments, pauseOnNetworkLoss;
	public static boolean resumeOnNetworkRestore, legacyStorageMode, showSpeed, multipleFileStreams, showFileSize, showEta;
	public static boolean hideCompleted, openOnComplete, startAppNextTime, startDownloadImmediately, autoAddToQueue, duplicateCheck;
	public static boolean showInGallery, scanMediaFiles, initializeMain, resumeSupport, showDownloadsTab, showCompletedTab;
	public static boolean showFailedTab, showBrowserTab, removeAdsPurchased, adFreeMode, openNewDownloadDialog;

	// Pairs the given user agent with the desktop one
	public static void setUserAgents(String mobileUserAgent)
	{
		// Builds a new two-element array on each call, with the given agent at index 0 and the
		// current desktopUserAgent at index 1; a null argument is stored as it is.
		userAgentPair = new String[]{mobileUserAgent,desktopUserAgent};
	}

	public static String getActivityInstructions(Activity activity){
        String content = "";

        return content;
    }

	public static String getInstructionsText(Context context) {
		String content = "";
		// Loads the instructionsText resource; context must be non-null because getResources is
		// called on it.
		content = context.getResources().getString(R.string.instructionsText);
		// The escaped brackets match literally, and replaceAll changes every occurrence, so "Open
		// [OkyUtilsConfig.APP_NAME]" becomes "Open " followed by AppConfig.appDisplayName; text
		// with no placeholder comes back unchanged.
		content = content.replaceAll("\\[" + "OkyUtilsConfig.APP_NAME" + "\\]", AppConfig.appDisplayName);
		// Runs after the APP_NAME pass, putting AppConfig.appShortName in place of each
		// [OkyUtilsConfig.APP_SHORTNAME].
		content = content.replaceAll("\\[" + "OkyUtilsConfig.APP_SHORTNAME" + "\\]", AppConfig.appShortName);
		return content;
	}

	public static String getErrorInstructions(Context context) {
		String content = "";
		// Same two replacement passes as getInstructionsText, applied to the errorInstructions
		// resource instead.
		content = context.getResources().getString(R.string.errorInstructions);
		content = content.replaceAll("\\[" + "OkyUtilsConfig.APP_NAME" + "\\]", AppConfig.appDisplayName);
		content = content.replaceAll("\\[" + "OkyUtilsConfig.APP_SHORTNAME" + "\\]", AppConfig.appShortName);
		return content;
	}
}
