/*
 * Fills the shared static configuration of the download, search and ad modules with this app's
 * defaults in one pass, so the rest of the program can read settings from those holders.
 * initialize uses a Context for resources, the cache directory and the default shared preferences.
 * It writes DownloadConfig, AppConfig, SearchConfig and SettingsActivity fields and calls two
 * private helpers along the way. A static flag makes later calls return at once after a full run.
 * Some assignments copy values set earlier in the same method, so the order of steps matters.
 */
package com.soltevo.android.udmpro.config;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.soltevo.android.config.ActionTypes;
import com.soltevo.android.config.AppConfig;
import com.soltevo.android.search.core.options.SearchConfig;
import com.soltevo.android.td.base.DownloadConfig;
import com.soltevo.android.td.base.SettingsActivity;
import com.soltevo.android.td.lib.DownloadHelper;
import com.soltevo.android.ui.MimeTypeTable;
import com.soltevo.android.ui.FileUtils;
import com.soltevo.android.udmpro.R;
import com.soltevo.android.udmpro.UDMProDirectoryFileManagerActivity;
import com.soltevo.android.udmpro.UDMProDownloadTurboActivity;
import com.soltevo.android.udmpro.UDMProGUFileManager;
import com.soltevo.android.udmpro.UDMProTabSliderActivity;
import com.soltevo.android.udmpro.UDMWebBrowser;
import com.soltevo.android.udmpro.service.UDMProService;
import com.soltevo.android.udmpro.service.UDMProServiceAlarmReceiver;

/**
 * All members are static, so the class holds no per-instance state and is used without being
 * constructed.
 */
public class AppSettingsInitializer {

    /**
     * Private and assigned nowhere in this class, so it stays false, and every flag that
     * applyDefaultFlags copies from it ends up false.
     */
    private static boolean unsetFlag = false;
    /**
     * Public and static, so it applies to the whole process; it turns true only as the last step
     * of initialize, so a run that throws part way leaves it false and the next call starts over
     * from the top.
     */
    public static boolean initialized = false;

    /**
     * Runs its body at most once per process after it completes; the context may be any Context,
     * but the rating check near the end only happens when it is an Activity.
     */
    public static void initialize(Context context){
        //Only initialize once
        if (initialized) return;
        // SET DEFAULTS
        DownloadConfig.SDK_VERSION_CODE = 7;
        AppConfig.languageOptionEnabled = true;
        // Picks the user agent list from a value DownloadConfig already holds rather than from a
        // literal.
        DownloadConfig.setUserAgents(DownloadConfig.androidUserAgent);
        // Loads the filter list from the defaultFilters string-array resource, so changing the
        // filters means editing resources, not this code.
        DownloadConfig.defaultFilters = context.getResources().getStringArray(R.array.defaultFilters);
        DownloadConfig.showDownloadProgress = true;
        DownloadConfig.backgroundDownloads = true;
        DownloadConfig.defaultBlackColor = Color.BLACK; //Full Info Background Color
        DownloadConfig.defaultWhiteColor = Color.WHITE; //Full Info Text Color
        DownloadConfig.defaultCyanColor = Color.CYAN; //Selected Text Color
        AppConfig.fileListTextColor = Color.BLACK;
        DownloadConfig.defaultHeaderColor = Color.BLACK;
        // Resets the debug logging, trace and page dump flags to false before the helpers below
        // run.
        applyDefaultFlags(context);
        // The returned instance is discarded; only the effect of the call is wanted here.
        MimeTypeTable.getInstance(context);
        // Code that reads SettingsActivity.prefs before this point gets no value from this
        // method.
        SettingsActivity.prefs = PreferenceManager.getDefaultSharedPreferences(context); //Get Default SharedPreferences
        // Stores the helper singleton in its static field so that code reading
        // DownloadHelper.instance finds it set.
        DownloadHelper.instance = DownloadHelper.getInstance();
        AppConfig.useSystemFolderPicker = true;
        DownloadConfig.httpsSupported = true;
        DownloadConfig.httpSupported = true;
        DownloadConfig.showPanelOnReturn = false;
        DownloadConfig.useEmbeddedBrowser = true;
        DownloadConfig.browserActivityClass = UDMWebBrowser.class;
        // Appends "/favicon" to the cache directory's path: for a cache dir of /x/cache the value
        // is /x/cache/favicon, with no trailing slash, unlike htmlCacheFolder below.
        DownloadConfig.fallbackUrl = context.getCacheDir() + "/favicon"; //folder for storing favicons
        AppConfig.trialMode = false;
        DownloadConfig.clipboardMonitor = false;
        DownloadConfig.fileNamerEnabled = true;
        DownloadConfig.showHtmlForLinks = true;
        AppConfig.adsEnabled = true;
        AppConfig.adMobFlag = true;
        AppConfig.purchased = false;
        AppConfig.otherLicensesText = "Parts of this application contain software released under <a href=\"http://www.apache.org/licenses/LICENSE-2.0.html\"><font color=\"black\">Apache Licence 2.0</font></a>. You can find a copy here: <a href=\"http://www.apache.org/licenses/LICENSE-2.0.html\"><font color=\"black\">http://www.apache.org/licenses/LICENSE-2.0.html</font></a><br>";
        // Fills the header with the text of the raw apache_license_20 resource, read through
        // FileUtils with storage location RESOURCES.
        AppConfig.otherLicensesHeader = FileUtils.readTextFromSource(context, null, ActionTypes.StorageLocation.RESOURCES, R.raw.apache_license_20);
        AppConfig.sdcardAllowed = false;
        // Runs after adsEnabled and adMobFlag are set; the helper writes the remaining ad fields.
        configureAds();           //Configure Advertising Service Parameters
        DownloadConfig.networkUpdatePeriod = 3000L;
        AppConfig.appTitle = "UDMFirst";
        DownloadConfig.onSaveDialogs = true;
        //Set Default Activity Classes
        DownloadConfig.homeActivityClass = UDMProTabSliderActivity.class;
        DownloadConfig.mainActivityClass = UDMProTabSliderActivity.class;
        DownloadConfig.serviceClass = UDMProService.class;
        DownloadConfig.newDownloadActivityClass = UDMProDownloadTurboActivity.class;
        DownloadConfig.settingsActivityClass = UDMProSettings.class;
        DownloadConfig.settingsMainClass = UDMProSettingsMain.class;
        DownloadConfig.alarmReceiverClass = UDMProServiceAlarmReceiver.class;
        DownloadConfig.directoryManagerClass = UDMProDirectoryFileManagerActivity.class;
        DownloadConfig.fileManagerClass = UDMProGUFileManager.class;

        //SEARCH MODULE
        SearchConfig.turboActivityName = "com.soltevo.android.udmpro.UDMProDownloadTurboActivity";

        DownloadConfig.startServiceFromMain = true;
        DownloadConfig.confirmExit = false;
        DownloadConfig.showTips = false;
        DownloadConfig.showWhatsNew = false;
        DownloadConfig.useQueue = true;
        DownloadConfig.resumeOnStart = true;
        DownloadConfig.notifyOnError = true;
        DownloadConfig.wifiOnlyMode = false;
        DownloadConfig.useExternalStorage = true;
        // Copies whatever storagePath holds at this moment; this method never sets it, so a later
        // change to storagePath does not reach externalStoragePath.
        AppConfig.externalStoragePath = DownloadConfig.storagePath;
        DownloadConfig.showNotifications = true;
        DownloadConfig.checkStorageSpace = true;
        DownloadConfig.defaultOkHttpUploads = true;
        // searchEnabled is set to true again in the search block below, and both writes agree.
        SearchConfig.searchEnabled = true;
        DownloadConfig.enableSlowMode = true;
        DownloadConfig.sortDownloads = true;
        DownloadConfig.dynamicSegments = true;
        DownloadConfig.pauseOnNetworkLoss = true;
        DownloadConfig.resumeOnNetworkRestore = true;
        DownloadConfig.defaultKeepAlive = true;
        DownloadConfig.vibrateOnComplete = false;
        DownloadConfig.legacyStorageMode = false;
        DownloadConfig.showSpeed = true;
        DownloadConfig.preallocateFiles = true;
        DownloadConfig.multipleFileStreams = true;
        DownloadConfig.appIconRes = R.drawable.udm;
        DownloadConfig.showFileSize = true;
        DownloadConfig.showEta = true;
        DownloadConfig.hideCompleted = false;
        DownloadConfig.openOnComplete = true;

        DownloadConfig.startAppNextTime = false;
        DownloadConfig.startDownloadImmediately = true;
        DownloadConfig.autoAddToQueue = true;
        DownloadConfig.duplicateCheck = true;
        DownloadConfig.showInGallery = true;
        DownloadConfig.scanMediaFiles = true;
        DownloadConfig.initializeMain = true;
        DownloadConfig.resumeSupport = true;
        DownloadConfig.allowCellularData = false;
        DownloadConfig.openNewDownloadDialog = true;
        DownloadConfig.persistentStateEnabled = true; //save downloads in the database
        DownloadConfig.pagesInflateOwnLayouts = true; //pages inflate their own layouts
        DownloadConfig.timeListenerInterval = 1000L;
        DownloadConfig.notificationId = 1;
        DownloadConfig.tabPageCount = 7; //queue page and six history pages

        //Service Notification Icons
        //32x32
        DownloadConfig.downloadRunningIcon = R.drawable.td_download_pending_32x32;
        DownloadConfig.downloadCompletedIcon = R.drawable.td_download_complete_32x32;
        DownloadConfig.downloadFailedIcon = R.drawable.td_download_failed_32x32;
        //64x64
        DownloadConfig.downloadRunningImage = R.drawable.td_download_pending_64x64;
        DownloadConfig.downloadCompletedImage = R.drawable.td_download_complete_64x64;
        DownloadConfig.downloadFailedImage = R.drawable.td_download_failed_64x64;

        //Service Settings
        DownloadConfig.defaultQueueId = "1";
        DownloadConfig.defaultCategoryId = "1";

        //Service Intent Actions
        DownloadConfig.urlIntentAction = "com.soltevo.android.udmpro.service.action.URL";
        DownloadConfig.initIntentAction = "com.soltevo.android.udmpro.service.action.INIT";
        DownloadConfig.nextIntentAction = "com.soltevo.android.udmpro.service.action.NEXT";
        DownloadConfig.resumeIntentAction = "com.soltevo.android.udmpro.service.action.RESUME";
        DownloadConfig.startIntentAction = "com.soltevo.android.udmpro.service.action.START";
        DownloadConfig.startQueueIntentAction = "com.soltevo.android.udmpro.service.action.START_QUEUE";
        DownloadConfig.pauseIntentAction = "com.soltevo.android.udmpro.service.action.PAUSE";
        DownloadConfig.cancelIntentAction = "com.soltevo.android.udmpro.service.action.CANCEL";
        DownloadConfig.pauseAllIntentAction = "com.soltevo.android.udmpro.service.action.PAUSE_ALL";
        DownloadConfig.cancelAllIntentAction = "com.soltevo.android.udmpro.service.action.CANCEL_ALL";
        DownloadConfig.removeAllIntentAction = "com.soltevo.android.udmpro.service.action.REMOVE_ALL";
        DownloadConfig.removeIntentAction = "com.soltevo.android.udmpro.service.action.REMOVE";

        //SEARCH MODULE
        SearchConfig.urlIntentAction = DownloadConfig.urlIntentAction;
        // These copy values that were assigned earlier in this method, so these lines must stay
        // after serviceClass, mainActivityClass and urlIntentAction are set.
        SearchConfig.serviceClass = DownloadConfig.serviceClass;
        SearchConfig.activityClass = DownloadConfig.mainActivityClass;

        SearchConfig.openInBrowser = true;
        SearchConfig.showImagePreviews = true;
        SearchConfig.safeSearch = false;
        SearchConfig.showVideoPreviews = true;
        SearchConfig.showLinks = true;
        SearchConfig.searchEnabled = true;
        SearchConfig.filterDuplicates = true;
        SearchConfig.showIcons = true;
        SearchConfig.showFileSizes = true;
        // Unlike fallbackUrl, this path ends with a slash: for a cache dir of /x/cache it is
        // /x/cache/htmlcache/.
        SearchConfig.htmlCacheFolder = context.getCacheDir() + "/htmlcache/";

        SearchConfig.followRedirects = true;
        SearchConfig.strictMatching = false;

        DownloadConfig.showDownloadsTab = true;
        DownloadConfig.showCompletedTab = true;
        DownloadConfig.showFailedTab = false;
        DownloadConfig.showBrowserTab = true;
        DownloadConfig.showTitleText = true;
        AppConfig.videoThumbnailsEnabled = true;


        //Broadcast
        //Download Started Broadcast
        DownloadConfig.downloadStartedIntentAction = "com.soltevo.android.udm.lib.action.DOWNLOAD_STARTED";
        //Download List Updated Broadcast
        DownloadConfig.downloadListUpdatedIntentAction = "com.soltevo.android.smd.lib.action.DOWNLOADLIST_UPDATED";
        //Network Changed
        DownloadConfig.networkChangedIntentAction = "com.soltevo.android.udm.lib.action.NETWORK_CHANGED";
        AppConfig.appDisplayName = "Ultra Download Manager";  //Name of App
        AppConfig.appShortName = "UDM";    //For sharing
        AppConfig.studioName = "Example Studio";
        // Builds the help link from studioWebsite, which this method does not set, so that field
        // must already hold its value before initialize runs.
        AppConfig.helpUrl = AppConfig.studioWebsite + "/tdm-for-android-faq.html";
        AppConfig.setGooglePlayParams(context);
        // With a context that is not an Activity, such as the application, the rating check is
        // skipped, and because initialized becomes true right after, later calls with an Activity
        // will not run it either.
        if (context instanceof Activity) {
            DownloadHelper.checkRatingThreshold((Activity)context);
        }
        initialized = true;
    }

    /**
     * Writes the diagnostic switches from unsetFlag and sets pastAddInit from a literal false.
     */
    private static void applyDefaultFlags(Context context) {
        AppConfig.debugLogging = unsetFlag;
        DownloadConfig.retryServerResponses = unsetFlag;
        AppConfig.dumpFetchedPages = unsetFlag;
        DownloadConfig.verboseEnabled = unsetFlag;
        DownloadConfig.traceEnabled = unsetFlag;
        AppConfig.pastAddInit = false;
    }

    /**
     * Sets the banner and ad-free defaults, the ad unit identifier fields and the primary
     * provider; initialize calls it once, after adsEnabled is set.
     */
    private static void configureAds() {
        AppConfig.showBannerAds = true;
        DownloadConfig.removeAdsPurchased = false;
        AppConfig.adsOnTop = true;
        DownloadConfig.adFreeMode = false;

        //Defaults ADMOB
        AppConfig.adUnitId1="YOUR_ADMOB_AD_UNIT_ID_1";
        AppConfig.adUnitId2="YOUR_ADMOB_AD_UNIT_ID_2";
        AppConfig.adUnitId3="YOUR_ADMOB_AD_UNIT_ID_3";
        AppConfig.appVersion="YOUR_ADMOB_AD_UNIT_ID_4";


        // Chooses ADMOB as the primary provider, in line with adMobFlag set in initialize.
        AppConfig.primaryAdProvider = ActionTypes.AdProvider.ADMOB;
    }

}
