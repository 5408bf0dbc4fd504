/*
 * Defines named int constants and holds no other state or behaviour: there are no methods and no
 * instance fields, so the values are read directly, as in Resources2.StringResources.Advanced. The
 * three nested classes act as separate namespaces, so one simple name can carry a different number
 * in each group. Most fields are set by a constant initializer, which makes them compile-time
 * constants that javac copies into every class that reads them. A few are blank finals assigned in
 * each group's static initializer. Those are real static fields that are read at run time, and the
 * first such read runs that group's initializer.
 */
package com.soltevo.android.turbobrowserlib;

/**
 * The suppression only silences a tooling inspection about members that could have narrower
 * access. It has no run-time effect, and javac ignores suppression keys it does not recognise.
 */
@SuppressWarnings("WeakerAccess")
public final class Resources2 {

    /**
     * Text constants, listed in code-point order of their names: names with upper-case initials
     * come first, then the lower-case ones. The numbers do not follow that order, so a value
     * cannot be found by its position in the list. Java names are case-sensitive, so entries that
     * differ only in case or underscores are separate fields with their own values. Eleven fields
     * in this group have no initializer here and get their values in the static block at the end
     * of the class.
     */
    public static final class StringResources {
        /**
         * Example of order versus value: Advanced is 2131165730 while the next entry, AllMultiple,
         * is 2131165235. Sorting by name moves it close to the end of the numeric run of this
         * group.
         */
        public static final int Advanced = 2131165730;
        public static final int AllMultiple = 2131165235;
        public static final int AllocatingSpace = 2131165236;
        public static final int AlwaysOpenApp = 2131165237;
        public static final int AlwaysPromptIfExists = 2131165238;
        public static final int AlwaysPromptMe = 2131165239;
        public static final int AlwaysSaveAs = 2131165240;
        public static final int Android = 2131165731;
        public static final int AutoRename001 = 2131165241;
        public static final int AutoRetryEvery = 2131165242;
        public static final int AverageSpeed = 2131165243;
        public static final int ClearAll = 2131165244;
        public static final int Complete = 2131165245;
        public static final int Concurrent = 2131165246;
        public static final int Connecting = 2131165247;
        public static final int ConnectionSingular = 2131165248;
        public static final int ConnectionsPlural = 2131165249;
        public static final int CurrentSpeed = 2131165250;
        public static final int CustomMultiple = 2131165251;
        /**
         * DOWNLOADS (2131165252) sorts before Desktop because 'O' comes before 'e' in code-point
         * order. It is a separate field from DownloadsNounPlural (2131165261) and from the
         * lower-case download entries further down.
         */
        public static final int DOWNLOADS = 2131165252;
        public static final int Desktop = 2131165732;
        public static final int DisablePopupWindows = 2131165253;
        public static final int DoNotAllowJavascriptToAutomaticallyShowPopups = 2131165254;
        public static final int DontShowAgain = 2131165255;
        public static final int DownloadFailed = 2131165256;
        public static final int DownloadImmediately = 2131165257;
        public static final int DownloadNounSingular = 2131165258;
        public static final int DownloadVerb = 2131165259;
        public static final int Downloading = 2131165260;
        public static final int DownloadsNounPlural = 2131165261;
        public static final int EnableCookies = 2131165262;
        public static final int EnableJavascript = 2131165263;
        public static final int EnablePlugins = 2131165264;
        public static final int EnablePluginslikeFlashMayNeedAppRestart = 2131165265;
        public static final int EnableThirdPartyCookies = 2131165266;
        /**
         * Error here is 2131165267, while the lower-case error further down is 2131165458. A
         * change in case in a caller's reference silently picks the other number, and the compiler
         * does not catch it because both names exist.
         */
        public static final int Error = 2131165267;
        public static final int Favorites = 2131165268;
        public static final int Filter = 2131165269;
        /**
         * HISTORY (2131165270) and History (2131165275) are distinct fields with distinct values,
         * even though they differ only in letter case.
         */
        public static final int HISTORY = 2131165270;
        public static final int HTTPAuthenticationDisabledCheckSettings = 2131165271;
        public static final int HTTPAuthenticationNotCurrentlySupported = 2131165272;
        public static final int High = 2131165273;
        public static final int HighQuality = 2131165274;
        public static final int History = 2131165275;
        /**
         * IE11Windows10 is 2131165733, in the same high run as Advanced, Android and Desktop,
         * while its neighbour Install is 2131165276. The gap between adjacent entries is expected
         * here because the list order comes from names, not numbers.
         */
        public static final int IE11Windows10 = 2131165733;
        public static final int IE61WindowsXP = 2131165734;
        public static final int Install = 2131165276;
        public static final int InstructionsTitle = 2131165277;
        public static final int Language = 2131165278;
        public static final int Large = 2131165279;
        public static final int LargeFile = 2131165280;
        public static final int LeaveDownloadInQueue = 2131165281;
        public static final int Low = 2131165282;
        public static final int LowQuality = 2131165283;
        public static final int MacDesktop = 2131165735;
        public static final int ManyWebsitesRequireToFunctionProperly = 2131165284;
        public static final int Medium = 2131165285;
        public static final int Menu = 2131165286;
        public static final int Mode = 2131165287;
        public static final int More = 2131165288;
        public static final int MoreQuestionsQuestion = 2131165289;
        public static final int Network = 2131165290;
        public static final int New = 2131165291;
        public static final int Normal = 2131165292;
        public static final int OpenFileIfComplete = 2131165293;
        public static final int OpenFileWhenComplete = 2131165294;
        public static final int OpenQueue = 2131165295;
        public static final int OpenSourceLicenses = 2131165296;
        public static final int OtherApps = 2131165297;
        public static final int OverwriteAnyFiles = 2131165298;
        public static final int Page = 2131165299;
        public static final int PauseDownloadsAndExit = 2131165300;
        public static final int Pausing = 2131165301;
        /**
         * PleaseWait (2131165302) is not the same field as please_wait (2131165593) further down.
         * Callers must use the exact spelling of the one they mean.
         */
        public static final int PleaseWait = 2131165302;
        public static final int PleaseWaitRestartingApp = 2131165303;
        public static final int PreferedSingle = 2131165304;
        public static final int QueueNewDownloads = 2131165305;
        public static final int Recommended = 2131165306;
        public static final int RemoveFromQueue = 2131165307;
        public static final int Request = 2131165308;
        public static final int SaveAs = 2131165309;
        public static final int SearchVerb = 2131165310;
        public static final int SecurityWarningCookiesStoreLoginCredentialsSuchLikeUsernameAndPasswordsForSitesThatRequireLogin = 2131165311;
        public static final int Simple = 2131165736;
        public static final int Small = 2131165312;
        public static final int Speed = 2131165737;
        public static final int StopDownloadsBeforeChangingLanguage = 2131165313;
        public static final int StoppingDownload = 2131165314;
        public static final int Time = 2131165315;
        public static final int TimeoutReachedFailedToReadData = 2131165316;
        public static final int Tiny = 2131165317;
        public static final int Today = 2131165318;
        public static final int Tools = 2131165319;
        public static final int TrialSingular = 2131165320;
        public static final int TrialsPlural = 2131165321;
        public static final int UltraHighQuality = 2131165322;
        public static final int UploadVerb = 2131165323;
        public static final int UserAgent = 2131165324;
        public static final int UserAuthorizationFailed = 2131165325;
        public static final int VeryLarge = 2131165326;
        public static final int ViewSitesMobileDesktop = 2131165327;
        public static final int WorkInTheBackground = 2131165328;
        public static final int Yesterday = 2131165329;
        /**
         * The abc_ entries take the lowest values in this group, 2131165184 through 2131165202,
         * with no gaps. They are listed after the capitalized names only because lower-case names
         * sort later.
         */
        public static final int abc_action_bar_home_description = 2131165184;
        public static final int abc_action_bar_home_description_format = 2131165185;
        public static final int abc_action_bar_home_subtitle_description_format = 2131165186;
        public static final int abc_action_bar_up_description = 2131165187;
        public static final int abc_action_menu_overflow_description = 2131165188;
        public static final int abc_action_mode_done = 2131165189;
        public static final int abc_activity_chooser_view_see_all = 2131165190;
        public static final int abc_activitychooserview_choose_application = 2131165191;
        public static final int abc_capital_off = 2131165192;
        public static final int abc_capital_on = 2131165193;
        public static final int abc_search_hint = 2131165194;
        public static final int abc_searchview_description_clear = 2131165195;
        public static final int abc_searchview_description_query = 2131165196;
        public static final int abc_searchview_description_search = 2131165197;
        public static final int abc_searchview_description_submit = 2131165198;
        public static final int abc_searchview_description_voice = 2131165199;
        public static final int abc_shareactionprovider_share_with = 2131165200;
        public static final int abc_shareactionprovider_share_with_application = 2131165201;
        public static final int abc_toolbar_collapse_description = 2131165202;
        public static final int accept = 2131165738;
        public static final int accessDenied = 2131165330;
        public static final int add = 2131165331;
        public static final int addBookmark = 2131165332;
        public static final int addBookmarkName = 2131165333;
        public static final int addImageToBookmarks = 2131165334;
        public static final int addLinksToBookmarks = 2131165335;
        public static final int addToMusicLib = 2131165336;
        public static final int add_download = 2131165337;
        public static final int addingFileToMusicLib = 2131165338;
        public static final int advancedSettingsPrefCat = 2131165339;
        public static final int advancedSettingsPrefCatSummary = 2131165340;
        public static final int agree = 2131165341;
        public static final int all = 2131165342;
        public static final int allText = 2131165343;
        public static final int allTextMatches = 2131165344;
        public static final int alwaysResolveFileInfoPrefSummary = 2131165345;
        public static final int alwaysResolveFileInfoPrefTitle = 2131165346;
        public static final int anotherDownloadInProgress = 2131165347;
        /**
         * app_name is 2131165739, part of the high run that also holds accept (2131165738) and
         * couldNotSetDisplay (2131165740).
         */
        public static final int app_name = 2131165739;
        public static final int applyActionToAllFiles = 2131165348;
        public static final int archive_filter = 2131165349;
        public static final int ascending = 2131165350;
        public static final int audio_filter = 2131165351;
        public static final int autoRetryForceReconnectWifiPrefSummary = 2131165352;
        public static final int autoRetryForceReconnectWifiPrefTitle = 2131165353;
        public static final int autoRetryIncludePausedAndQueuedPrefSummary = 2131165354;
        public static final int autoRetryIncludePausedAndQueuedPrefTitle = 2131165355;
        public static final int autoRetryIntervalPrefSummary = 2131165356;
        public static final int autoRetryIntervalPrefTitle = 2131165357;
        public static final int autoRetryOnIntervalPrefSummary = 2131165358;
        public static final int autoRetryOnIntervalPrefTitle = 2131165359;
        public static final int autoRetryOnlyWifiPrefSummary = 2131165360;
        public static final int autoRetryOnlyWifiPrefTitle = 2131165361;
        public static final int autoRetryPrefCat = 2131165362;
        public static final int autoRetryPrefCatSummary = 2131165363;
        public static final int autoRetryTrialsPrefSummary = 2131165364;
        public static final int autoRetryTrialsPrefTitle = 2131165365;
        public static final int autoRetryWhenInternetAvailPrefSummary = 2131165366;
        public static final int autoRetryWhenInternetAvailPrefTitle = 2131165367;
        public static final int auto_rename = 2131165368;
        public static final int bookmarkAdded = 2131165369;
        public static final int bookmarks = 2131165370;
        public static final int bookmarksCleared = 2131165371;
        public static final int bufferSizePrefSummary = 2131165372;
        public static final int bufferSizePrefTitle = 2131165373;
        public static final int cacheCleared = 2131165374;
        public static final int cancel = 2131165375;
        public static final int cancelAll = 2131165376;
        public static final int cancel_all_downloads_q = 2131165377;
        public static final int cancel_selected_downloads_q = 2131165378;
        public static final int canceled = 2131165379;
        public static final int canceling = 2131165380;
        public static final int cancelingInProgress = 2131165381;
        public static final int cannotConnectToServer = 2131165382;
        public static final int cannotListDirectory = 2131165383;
        public static final int cannotMoveFile = 2131165384;
        /**
         * certificate holds 2131165385 and check_md5hash holds 2131165392. The six values in
         * between, 2131165386 through 2131165391, belong to the six blank finals declared next and
         * assigned in the static block.
         */
        public static final int certificate = 2131165385;
        /**
         * Left without an initializer, so it is not a constant variable. It gets 2131165386 in the
         * static block, and other classes read it from the field at run time instead of copying
         * the number. The catch is that it cannot serve as a switch case label or an annotation
         * value, since both require a constant expression. Adding an initializer here while
         * keeping the assignment in the block would not compile, because a static final may be
         * assigned only once.
         */
        public static final int certificateDateInvalid;
        /**
         * Assigned 2131165387 in the static block. As a blank final it is not inlined into
         * callers, and the first read from another class triggers this class's static
         * initialization.
         */
        public static final int certificateErrorProceed_q;
        /**
         * Gets 2131165388 in the static block. Like the other blank finals, it must be assigned
         * exactly once there before the initializer ends, or the class does not compile.
         */
        public static final int certificateExpired;
        /**
         * Gets 2131165389 in the static block. It cannot appear in a case label because it is not
         * a compile-time constant.
         */
        public static final int certificateInvalid;
        /**
         * Gets 2131165390 in the static block. Its value sits between certificateInvalid and
         * certificateNotYetValid, matching their order in this list.
         */
        public static final int certificateNotIssuedByTrustedAuthority;
        /**
         * Gets 2131165391 in the static block, which fills the last number before check_md5hash at
         * 2131165392.
         */
        public static final int certificateNotYetValid;
        public static final int check_md5hash = 2131165392;
        public static final int check_out_this_android_app = 2131165393;
        public static final int checksum = 2131165394;
        public static final int chooseAFileToUpload = 2131165395;
        public static final int chooseDownloadFolder = 2131165396;
        public static final int chooseEmailClient = 2131165397;
        public static final int clear = 2131165398;
        public static final int clearAndDeleteFromDisk = 2131165399;
        public static final int clearCache = 2131165400;
        public static final int clearCookies = 2131165401;
        public static final int clearHistory = 2131165402;
        public static final int clear_all_downloads_q = 2131165403;
        public static final int clear_completed_downloads_q = 2131165404;
        public static final int clear_selected_downloads_q = 2131165405;
        /**
         * The common_ entries hold 2131165203 through 2131165233 in one unbroken run, directly
         * after the abc_ run ends at 2131165202.
         */
        public static final int common_google_play_services_api_unavailable_text = 2131165203;
        public static final int common_google_play_services_enable_button = 2131165204;
        public static final int common_google_play_services_enable_text = 2131165205;
        public static final int common_google_play_services_enable_title = 2131165206;
        public static final int common_google_play_services_install_button = 2131165207;
        public static final int common_google_play_services_install_text_phone = 2131165208;
        public static final int common_google_play_services_install_text_tablet = 2131165209;
        public static final int common_google_play_services_install_title = 2131165210;
        public static final int common_google_play_services_invalid_account_text = 2131165211;
        public static final int common_google_play_services_invalid_account_title = 2131165212;
        public static final int common_google_play_services_network_error_text = 2131165213;
        public static final int common_google_play_services_network_error_title = 2131165214;
        public static final int common_google_play_services_notification_ticker = 2131165215;
        public static final int common_google_play_services_resolution_required_text = 2131165216;
        public static final int common_google_play_services_resolution_required_title = 2131165217;
        public static final int common_google_play_services_restricted_profile_text = 2131165218;
        public static final int common_google_play_services_restricted_profile_title = 2131165219;
        public static final int common_google_play_services_sign_in_failed_text = 2131165220;
        /**
         * One number past this run comes status_bar_notification_info_overflow at 2131165234,
         * further down the list. Then the capitalized run starts again at AllMultiple, 2131165235.
         */
        public static final int common_google_play_services_sign_in_failed_title = 2131165221;
        public static final int common_google_play_services_unknown_issue = 2131165222;
        public static final int common_google_play_services_unsupported_text = 2131165223;
        public static final int common_google_play_services_unsupported_title = 2131165224;
        public static final int common_google_play_services_update_button = 2131165225;
        public static final int common_google_play_services_update_text = 2131165226;
        public static final int common_google_play_services_update_title = 2131165227;
        public static final int common_google_play_services_updating_text = 2131165228;
        public static final int common_google_play_services_updating_title = 2131165229;
        public static final int common_google_play_services_wear_update_text = 2131165230;
        public static final int common_open_on_phone = 2131165231;
        public static final int common_signin_button_text = 2131165232;
        public static final int common_signin_button_text_long = 2131165233;
        public static final int completed = 2131165406;
        public static final int completionPrefSummary = 2131165407;
        public static final int completionPrefTitle = 2131165408;
        public static final int connModeDefPrefSummary = 2131165409;
        public static final int connModeDefPrefTitle = 2131165410;
        public static final int connTimeoutIntervalPrefSummary = 2131165411;
        public static final int connTimeoutIntervalPrefTitle = 2131165412;
        public static final int continueResumeRecover = 2131165413;
        public static final int cookiesCleared = 2131165414;
        public static final int copyLink = 2131165415;
        public static final int couldNotDetectImgUrl = 2131165416;
        public static final int couldNotDetectUrl = 2131165417;
        public static final int couldNotFindAGoogleAccount = 2131165418;
        public static final int couldNotGetFileSize = 2131165419;
        public static final int couldNotPreallocateFile = 2131165420;
        public static final int couldNotSetDisplay = 2131165740;
        public static final int create_calendar_message = 2131165741;
        public static final int create_calendar_title = 2131165742;
        public static final int date = 2131165421;
        public static final int decline = 2131165743;
        public static final int delete_from_disk_q = 2131165422;
        public static final int descending = 2131165423;
        public static final int deviceSupportsWriteSD = 2131165424;
        public static final int directorySetTo = 2131165425;
        public static final int do_you_want_to_overwrite_or_rename_if_file_exists_q = 2131165426;
        public static final int documents_filter = 2131165427;
        /**
         * A field named download also exists in IdResources, where it holds 2131624111 instead of
         * this class's 2131165428. Only the qualifying nested-class name tells the two apart, so a
         * static import of both classes would make the simple name ambiguous.
         */
        public static final int download = 2131165428;
        public static final int downloadCanceled = 2131165429;
        public static final int downloadDirNotWriteable = 2131165430;
        public static final int downloadIsInProgress = 2131165431;
        public static final int downloadNounQuestion = 2131165432;
        public static final int downloadPaused = 2131165433;
        public static final int downloadRestarting = 2131165434;
        public static final int downloadSDCardSupported = 2131165435;
        public static final int downloadsAreRunningPleasePauseAndClearCacheAgain = 2131165436;
        public static final int downloadsReset = 2131165437;
        public static final int emptyURLinstructions = 2131165438;
        public static final int enableFlashMsgPrefSummary = 2131165439;
        public static final int enableFlashMsgPrefTitle = 2131165440;
        public static final int enableImagePreviewPrefSummary = 2131165441;
        public static final int enableImagePreviewPrefTitle = 2131165442;
        public static final int enableKeepAlivePrefSummary = 2131165443;
        public static final int enableKeepAlivePrefTitle = 2131165444;
        public static final int enableOkHttpDownloadsPrefSummary = 2131165744;
        public static final int enableOkHttpDownloadsPrefTitle = 2131165745;
        public static final int enableShowEmbeddedLinksSummary = 2131165445;
        public static final int enableShowEmbeddedLinksTitle = 2131165446;
        public static final int enableThumbnailsNotifPrefSummary = 2131165447;
        public static final int enableThumbnailsNotifPrefTitle = 2131165448;
        public static final int enableThumbnailsPrefSummary = 2131165449;
        public static final int enableThumbnailsPrefTitle = 2131165450;
        public static final int enableTurboModePrefSummary = 2131165451;
        public static final int enableTurboModePrefTitle = 2131165452;
        public static final int enable_sdcard = 2131165453;
        public static final int endUserLicenseAgreementFor = 2131165454;
        public static final int enqueue = 2131165455;
        public static final int enterMD5Hash = 2131165456;
        public static final int enterWebpageUrl = 2131165457;
        /**
         * Holds 2131165458 and is separate from Error (2131165267) near the top of this class.
         */
        public static final int error = 2131165458;
        public static final int errorCannotUploadFile = 2131165459;
        public static final int errorCouldNotCreateDir = 2131165460;
        public static final int errorInstructions = 2131165461;
        public static final int errorWhileGettingLinks = 2131165462;
        public static final int executable_filter = 2131165463;
        public static final int exit = 2131165464;
        public static final int exitPrefSummary = 2131165465;
        public static final int exitPrefTitle = 2131165466;
        public static final int failed = 2131165467;
        public static final int failureBookmarkImage = 2131165468;
        public static final int failureBookmarkLink = 2131165469;
        public static final int failureGetURLPath = 2131165470;
        public static final int failureGetUrl = 2131165746;
        public static final int failureLoadFile = 2131165747;
        public static final int failureRename = 2131165471;
        public static final int failureResetDownload = 2131165472;
        public static final int failureShareImage = 2131165473;
        public static final int failureShareLink = 2131165474;
        public static final int failureTryNormalMode = 2131165475;
        public static final int favRemoved = 2131165476;
        public static final int fileExistsOverwrite_q = 2131165477;
        public static final int fileManager = 2131165478;
        public static final int fileNotSupported = 2131165479;
        public static final int fileOrDirDoesNotExistFile = 2131165480;
        public static final int file_name = 2131165481;
        public static final int filename = 2131165482;
        public static final int filesPrefCat = 2131165483;
        public static final int filesPrefCatSummary = 2131165484;
        public static final int finished = 2131165485;
        public static final int foregroundPrefSummary = 2131165486;
        public static final int foregroundPrefTitle = 2131165487;
        public static final int forward = 2131165488;
        public static final int foundPausedDownload = 2131165489;
        public static final int foundPreviousDownloadIgnore_q = 2131165490;
        public static final int foundPreviousDownloadRestartOrResume_q = 2131165491;
        public static final int ftpLinksNotSupported = 2131165492;
        public static final int ftpsLinksNotSupported = 2131165493;
        public static final int getFiles = 2131165494;
        public static final int getFilesFromLink = 2131165495;
        public static final int getFilesFromThisWebpage = 2131165496;
        public static final int getFilesFromWebPage = 2131165497;
        public static final int getWebpage = 2131165498;
        public static final int gotIt = 2131165499;
        public static final int help = 2131165500;
        public static final int historyCleared = 2131165501;
        /**
         * A blank final assigned 2131165502 in the static block. It falls between historyCleared
         * (2131165501) and httpsLinksNotSupported (2131165503), so the numbering around it stays
         * unbroken even though the assignment is made elsewhere.
         */
        public static final int hostnameMismatched;
        public static final int httpsLinksNotSupported = 2131165503;
        public static final int httpsURLInstructions = 2131165504;
        /**
         * iPad and iPhone hold 2131165748 and 2131165749. They sort after the https entries
         * because 'P' precedes 'a' in code-point order, which also places them ahead of iaccept
         * (2131165505).
         */
        public static final int iPad = 2131165748;
        public static final int iPhone = 2131165749;
        public static final int iaccept = 2131165505;
        public static final int iconSizePrefSummary = 2131165506;
        public static final int iconSizePrefTitle = 2131165507;
        public static final int idonotaccept = 2131165508;
        public static final int ifFileDoesnotOpenTryFromWithinApp = 2131165509;
        public static final int instructionsText = 2131165510;
        public static final int internetNotAvail = 2131165511;
        public static final int invalidFileSize = 2131165512;
        public static final int invalidStatusPleaseRestart = 2131165513;
        public static final int invalidURLInstructions = 2131165514;
        public static final int largeFileDetected = 2131165515;
        public static final int license = 2131165516;
        public static final int lightsNotifPrefSummary = 2131165517;
        public static final int lightsNotifPrefTitle = 2131165518;
        public static final int maxConcurrentDownloadsExceededWaitOrChangeSettings = 2131165519;
        public static final int maxWindowsReached = 2131165520;
        public static final int modePrefSummary = 2131165521;
        public static final int modePrefTitle = 2131165522;
        public static final int multiNotifPrefSummary = 2131165523;
        public static final int multiNotifPrefTitle = 2131165524;
        public static final int multiSelect = 2131165525;
        public static final int multiSelectOff = 2131165526;
        /**
         * multi_select (2131165527) follows multiSelect (2131165525) and multiSelectOff
         * (2131165526). They are three different fields, so which one is used changes the number
         * passed on.
         */
        public static final int multi_select = 2131165527;
        public static final int needToRestartAppToClearCache_q = 2131165528;
        public static final int needsAuth = 2131165529;
        public static final int networkPrefCat = 2131165530;
        public static final int networkPrefCatSummary = 2131165531;
        public static final int networkTypeAdapterPrefSummary = 2131165532;
        public static final int networkTypeAdapterPrefTitle = 2131165533;
        public static final int newFileName = 2131165534;
        public static final int no = 2131165535;
        public static final int noApplicationFound = 2131165536;
        public static final int noFileManagersFound = 2131165537;
        public static final int noFilesFound = 2131165538;
        public static final int noFilesSelected = 2131165539;
        public static final int noMatches = 2131165750;
        public static final int noSelectionsMade = 2131165540;
        public static final int noURLsFound = 2131165751;
        public static final int noURLtoOpen = 2131165541;
        public static final int normalMode = 2131165542;
        public static final int notValidURL = 2131165543;
        public static final int notWebPage = 2131165544;
        /**
         * A blank final that the static block sets to 2131165545. That is the number between
         * notWebPage (2131165544) and notifCompletedPrefSummary (2131165546).
         */
        public static final int nothanks;
        public static final int notifCompletedPrefSummary = 2131165546;
        public static final int notifCompletedPrefTitle = 2131165547;
        public static final int notifFailedPrefSummary = 2131165548;
        public static final int notifFailedPrefTitle = 2131165549;
        public static final int notifPrefSummary = 2131165550;
        public static final int notifPrefTitle = 2131165551;
        public static final int notifStartedPrefSummary = 2131165552;
        public static final int notifStartedPrefTitle = 2131165553;
        public static final int notificationOpenPrefSummary = 2131165554;
        public static final int notificationOpenPrefTitle = 2131165555;
        public static final int notificationsPrefCat = 2131165556;
        public static final int notificationsPrefCatSummary = 2131165557;
        public static final int numChunkPrefSummary = 2131165558;
        public static final int numChunkPrefTitle = 2131165559;
        public static final int numDownPrefSummary = 2131165560;
        public static final int numDownPrefTitle = 2131165561;
        public static final int numberOfConnections = 2131165562;
        public static final int ok = 2131165563;
        public static final int open = 2131165564;
        public static final int openExternalApp = 2131165565;
        public static final int openFile = 2131165566;
        public static final int openFolder = 2131165567;
        public static final int openFolderWith = 2131165568;
        public static final int openLinkInNewWindow = 2131165569;
        public static final int openURLWith = 2131165570;
        public static final int openWith = 2131165571;
        public static final int openWithPeriods = 2131165572;
        /**
         * open_with holds 2131165573, while openWith holds 2131165571. An underscore changes which
         * field is read.
         */
        public static final int open_with = 2131165573;
        public static final int order = 2131165574;
        public static final int order_by = 2131165575;
        public static final int others_filter = 2131165576;
        public static final int overwrite = 2131165577;
        public static final int overwritePrefSummary = 2131165578;
        public static final int overwritePrefTitle = 2131165579;
        public static final int path = 2131165580;
        public static final int pause = 2131165581;
        public static final int pause_all_downloads_q = 2131165582;
        public static final int pause_downloads_and_exit_q = 2131165583;
        public static final int pause_selected_downloads_q = 2131165584;
        public static final int paused = 2131165585;
        public static final int pausingInProgress = 2131165586;
        public static final int pictures_filter = 2131165587;
        public static final int plainTextTxt = 2131165588;
        public static final int pleaseConfirm = 2131165589;
        public static final int pleaseLogIn = 2131165590;
        public static final int pleaseMakeSureDirIsWritable = 2131165591;
        public static final int pleaseRateAppToShowSupport = 2131165592;
        public static final int please_wait = 2131165593;
        /**
         * A blank final given 2131165594 in the static block, between please_wait (2131165593) and
         * preallocateFileSizePrefSummary (2131165595). Code that needs it in a switch must compare
         * with if statements instead, because it is not a constant expression.
         */
        public static final int popup;
        public static final int preallocateFileSizePrefSummary = 2131165595;
        public static final int preallocateFileSizePrefTitle = 2131165596;
        public static final int promptPrefSummary = 2131165597;
        public static final int promptPrefTitle = 2131165598;
        public static final int properties = 2131165599;
        public static final int queue = 2131165600;
        public static final int queueNotEmpty = 2131165601;
        public static final int queued = 2131165602;
        public static final int queueing_download = 2131165603;
        public static final int rate = 2131165604;
        public static final int rateApp = 2131165605;
        public static final int rate_this_app = 2131165606;
        public static final int refresh = 2131165607;
        public static final int remove = 2131165608;
        public static final int rename = 2131165609;
        public static final int renameFile = 2131165610;
        public static final int requiresAuthentication = 2131165611;
        public static final int reset = 2131165612;
        public static final int reset_all_downloads_q = 2131165613;
        public static final int reset_selected_downloads_q = 2131165614;
        public static final int restart = 2131165615;
        public static final int restartNow = 2131165616;
        public static final int restart_download = 2131165617;
        public static final int restart_upload = 2131165618;
        public static final int resume = 2131165619;
        public static final int resumeUploadsNotSupported = 2131165620;
        public static final int resumed = 2131165621;
        public static final int save = 2131165622;
        public static final int saveImage = 2131165623;
        public static final int saveImageNormal = 2131165624;
        public static final int saveNormal = 2131165625;
        public static final int scanSDIfRecentlyAddedFiles = 2131165626;
        public static final int scanning = 2131165627;
        public static final int scanningStorageForFiles = 2131165628;
        public static final int scripts_filter = 2131165629;
        public static final int sd_card_not_mounted = 2131165630;
        /**
         * A blank final assigned 2131165631 in the static block. It is one less than
         * seeSettingsHelp (2131165632) on the next line, which does have a constant initializer
         * and so is inlined into callers while this one is not.
         */
        public static final int seeSettings;
        public static final int seeSettingsHelp = 2131165632;
        public static final int select = 2131165633;
        public static final int selectAll = 2131165634;
        public static final int selectDir = 2131165635;
        public static final int selected = 2131165636;
        public static final int selectedFile = 2131165637;
        public static final int selectedFiles = 2131165638;
        public static final int send = 2131165639;
        public static final int sendWith = 2131165640;
        public static final int servicePrefCat = 2131165641;
        public static final int servicePrefCatSummary = 2131165642;
        public static final int setUsernamePassword = 2131165643;
        public static final int settings = 2131165644;
        public static final int settings_categories = 2131165645;
        public static final int share = 2131165646;
        public static final int shareImageLink = 2131165647;
        public static final int shareLink = 2131165648;
        public static final int shareWebpage = 2131165649;
        public static final int showDownloadDirSummary = 2131165650;
        public static final int showDownloadDirTitle = 2131165651;
        public static final int showDownloadProgressSummary = 2131165652;
        public static final int showDownloadProgressTitle = 2131165653;
        public static final int showDownloaderSegmentsDetailPrefSummary = 2131165654;
        public static final int showDownloaderSegmentsDetailPrefTitle = 2131165655;
        public static final int showError = 2131165656;
        public static final int singleSelect = 2131165657;
        public static final int single_select = 2131165658;
        public static final int site = 2131165659;
        public static final int size = 2131165660;
        public static final int skip = 2131165661;
        public static final int someFilesNotDeleted = 2131165662;
        public static final int sort = 2131165663;
        public static final int sort_by = 2131165664;
        public static final int sorted_by_date_in = 2131165665;
        public static final int sorted_by_filename_in = 2131165666;
        public static final int sorted_by_size_in = 2131165667;
        public static final int sorted_by_type_in = 2131165668;
        public static final int soundNotifPrefSummary = 2131165669;
        public static final int soundNotifPrefTitle = 2131165670;
        public static final int speedOptimizationPrefCat = 2131165671;
        public static final int speedOptimizationPrefCatSummary = 2131165672;
        public static final int speedPrefSummary = 2131165673;
        public static final int speedPrefTitle = 2131165674;
        public static final int start = 2131165675;
        public static final int startPlaying = 2131165752;
        public static final int startPlayingWith = 2131165753;
        public static final int startQueueQuestion = 2131165676;
        public static final int startSelectedDownloadsQuestion = 2131165677;
        public static final int started = 2131165678;
        /**
         * Holds 2131165234, the number just after the common_ run and just before AllMultiple. Its
         * place near the end of the list comes only from its name.
         */
        public static final int status_bar_notification_info_overflow = 2131165234;
        public static final int stopRefresh = 2131165679;
        public static final int stopSearch = 2131165680;
        public static final int stopServicePrefSummary = 2131165681;
        public static final int stopServicePrefTitle = 2131165682;
        public static final int store_picture_message = 2131165754;
        public static final int store_picture_title = 2131165755;
        public static final int termsOfLicense = 2131165683;
        public static final int textCopiedToClipboard = 2131165684;
        public static final int thanksForUsing = 2131165685;
        public static final int thisOperationMightTakeAWhile = 2131165686;
        public static final int thisSoftwareComesWithAlicense = 2131165687;
        public static final int threads = 2131165688;
        public static final int thumbnailQualityPrefSummary = 2131165689;
        public static final int thumbnailQualityPrefTitle = 2131165690;
        public static final int thumbnailsPrefCat = 2131165691;
        public static final int thumbnailsPrefCatSummary = 2131165692;
        public static final int torrents_filter = 2131165693;
        public static final int transferedIn = 2131165694;
        public static final int turboMode = 2131165695;
        public static final int type = 2131165696;
        public static final int typeSearchTerm = 2131165756;
        public static final int uiModeInstructions = 2131165757;
        public static final int uiModeSummary = 2131165758;
        public static final int uiModeTitle = 2131165759;
        public static final int uninstall = 2131165697;
        public static final int unselect = 2131165698;
        public static final int unselectAll = 2131165699;
        public static final int updateURL = 2131165700;
        public static final int upgrade = 2131165701;
        public static final int upload = 2131165702;
        public static final int uploadFile = 2131165703;
        public static final int uploadRestarting = 2131165760;
        public static final int urlEmptyOrInvalid = 2131165704;
        public static final int urlRedirectionResubmit = 2131165705;
        public static final int urlSeemsToBeWebpageListFilesOrDownload_q = 2131165706;
        public static final int urlUpdatedPressOnArrow = 2131165707;
        public static final int url_hint = 2131165708;
        public static final int useYourFilemanagerOrSelectUploadFromTheMenu = 2131165709;
        public static final int userAuthentication = 2131165710;
        public static final int userAuthorizationComplete = 2131165711;
        public static final int userInterfacePrefCat = 2131165712;
        public static final int userInterfacePrefCatSummary = 2131165713;
        public static final int vibrationNotifPrefSummary = 2131165714;
        public static final int vibrationNotifPrefTitle = 2131165715;
        public static final int video_filter = 2131165716;
        public static final int viewPageSource = 2131165717;
        public static final int viewText = 2131165718;
        public static final int webBrowser = 2131165719;
        public static final int webbrowserNoCookiesPrefCatSummary = 2131165720;
        public static final int webbrowserPrefCat = 2131165721;
        public static final int webbrowserPrefCatSummary = 2131165722;
        public static final int webpagePrefCat = 2131165723;
        public static final int webpagePrefCatSummary = 2131165724;
        public static final int wifiOnPrefSummary = 2131165725;
        public static final int wifiOnPrefTitle = 2131165726;
        /**
         * A field named windows also exists in IdResources, assigned 2131624211 there in a static
         * block. This one is an ordinary constant, 2131165727.
         */
        public static final int windows = 2131165727;
        public static final int yes = 2131165728;
        /**
         * The last blank final of this class, set to 2131165729 in the static block. That value
         * lies between yes (2131165728) and Advanced (2131165730).
         */
        public static final int yescontinue;

        static {
            // Runs once, when StringResources is first initialized, which happens on the first
            // read of one of these blank finals from another class. Reading a constant-initialized
            // field does not trigger it. Each assignment here must match exactly one blank final
            // declared above, no more and no less, or compilation fails. The assignments do not
            // read one another, so their order inside the block has no effect.
            certificateDateInvalid = 2131165386;
            certificateErrorProceed_q = 2131165387;
            certificateExpired = 2131165388;
            certificateInvalid = 2131165389;
            certificateNotIssuedByTrustedAuthority = 2131165390;
            certificateNotYetValid = 2131165391;
            hostnameMismatched = 2131165502;
            nothanks = 2131165545;
            popup = 2131165594;
            seeSettings = 2131165631;
            // Once this line runs, all eleven blank finals of StringResources hold their values,
            // and any later read sees them.
            yescontinue = 2131165729;
        }
    }

    /**
     * Layout constants, in the same name-ordered style as the text group. Here the values run from
     * 2130903040 to 2130903130 in list order. Two fields, turbo_webview_tab and web_browser, are
     * blank finals set in the static block at the end of the class. The rest are compile-time
     * constants inlined by javac into their readers.
     */
    public static final class LayoutResources {
        /**
         * The first entry, 2130903040, is the lowest value in this group. Each later entry adds
         * one, so inserting a field in the middle would break that run unless the following values
         * shift as well.
         */
        public static final int abc_action_bar_title_item = 2130903040;
        public static final int abc_action_bar_up_container = 2130903041;
        public static final int abc_action_bar_view_list_nav_layout = 2130903042;
        public static final int abc_action_menu_item_layout = 2130903043;
        public static final int abc_action_menu_layout = 2130903044;
        public static final int abc_action_mode_bar = 2130903045;
        public static final int abc_action_mode_close_item_material = 2130903046;
        public static final int abc_activity_chooser_view = 2130903047;
        public static final int abc_activity_chooser_view_list_item = 2130903048;
        public static final int abc_alert_dialog_button_bar_material = 2130903049;
        public static final int abc_alert_dialog_material = 2130903050;
        public static final int abc_dialog_title_material = 2130903051;
        public static final int abc_expanded_menu_layout = 2130903052;
        public static final int abc_list_menu_item_checkbox = 2130903053;
        public static final int abc_list_menu_item_icon = 2130903054;
        public static final int abc_list_menu_item_layout = 2130903055;
        public static final int abc_list_menu_item_radio = 2130903056;
        public static final int abc_popup_menu_item_layout = 2130903057;
        public static final int abc_screen_content_include = 2130903058;
        public static final int abc_screen_simple = 2130903059;
        public static final int abc_screen_simple_overlay_action_mode = 2130903060;
        public static final int abc_screen_toolbar = 2130903061;
        public static final int abc_search_dropdown_item_icons_2line = 2130903062;
        public static final int abc_search_view = 2130903063;
        public static final int abc_select_dialog_material = 2130903064;
        public static final int actionbar_indeterminate_progress = 2130903065;
        public static final int activity_main_ads_bottom = 2130903066;
        public static final int activity_main_ads_top = 2130903067;
        public static final int autocompleteitem = 2130903068;
        public static final int conns_chooser = 2130903069;
        public static final int custom_layout = 2130903070;
        /**
         * IdResources has a field with this same name that holds 2131624031. Here it is
         * 2130903071, so the two are not interchangeable even though they are spelled the same.
         */
        public static final int custom_notification = 2130903071;
        public static final int dir_row = 2130903072;
        public static final int directory_list = 2130903073;
        public static final int download_list = 2130903074;
        public static final int download_notif_row = 2130903075;
        public static final int fav_list = 2130903076;
        public static final int fav_row = 2130903077;
        public static final int file_row = 2130903078;
        public static final int file_row_multsel = 2130903079;
        public static final int filetype_settings = 2130903080;
        public static final int fragment_main = 2130903081;
        public static final int fragment_sample = 2130903082;
        public static final int grid_row_item = 2130903083;
        public static final int help_hints = 2130903084;
        public static final int history_file_row = 2130903085;
        /**
         * The name history_list appears here with 2130903086 and again in IdResources with
         * 2131624088. The enclosing class decides which number a reference gets.
         */
        public static final int history_list = 2130903086;
        public static final int login_dialog = 2130903087;
        public static final int main = 2130903088;
        public static final int main_ads = 2130903089;
        public static final int main_downloader_ads = 2130903090;
        public static final int main_new = 2130903091;
        public static final int main_pro = 2130903092;
        public static final int main_tab = 2130903093;
        public static final int new_download_dialog_normal = 2130903094;
        public static final int new_download_dialog_turbo = 2130903095;
        public static final int new_download_dialog_turbo_ads = 2130903096;
        public static final int new_download_dialog_turbo_nosave = 2130903097;
        public static final int new_upload_dialog_normal = 2130903098;
        public static final int new_upload_dialog_turbo = 2130903099;
        public static final int notification_media_action = 2130903100;
        public static final int notification_media_cancel_action = 2130903101;
        public static final int notification_template_big_media = 2130903102;
        public static final int notification_template_big_media_narrow = 2130903103;
        public static final int notification_template_lines = 2130903104;
        public static final int notification_template_media = 2130903105;
        public static final int notification_template_part_chronometer = 2130903106;
        public static final int notification_template_part_time = 2130903107;
        public static final int pager_archives_item = 2130903108;
        public static final int pager_docs_item = 2130903109;
        public static final int pager_downloads_item = 2130903110;
        public static final int pager_history_item = 2130903111;
        public static final int pager_music_item = 2130903112;
        public static final int pager_pictures_item = 2130903113;
        public static final int pager_videos_item = 2130903114;
        public static final int queue_file_row = 2130903115;
        public static final int remember_dialog = 2130903116;
        public static final int rename_multi = 2130903117;
        public static final int select_dialog_item_material = 2130903118;
        public static final int select_dialog_multichoice_material = 2130903119;
        public static final int select_dialog_singlechoice_material = 2130903120;
        public static final int support_simple_spinner_dropdown_item = 2130903121;
        public static final int tab_list = 2130903122;
        public static final int tab_row = 2130903123;
        public static final int tabhost = 2130903124;
        public static final int textlayout = 2130903125;
        /**
         * A blank final assigned 2130903126 in the static block. That number sits between
         * textlayout (2130903125) and upload_notif_row (2130903127), which keeps the run of this
         * class unbroken. Because it is not a constant variable, callers read it through the
         * field, and their first read initializes LayoutResources.
         */
        public static final int turbo_webview_tab;
        public static final int upload_notif_row = 2130903127;
        public static final int url_row = 2130903128;
        /**
         * Assigned 2130903129 in the static block, the number between url_row (2130903128) and
         * weblayout (2130903130). It cannot appear in a switch case label.
         */
        public static final int web_browser;
        /**
         * weblayout ends this group at 2130903130, one past the blank final web_browser.
         */
        public static final int weblayout = 2130903130;

        static {
            // Assigns the two blank finals of LayoutResources exactly once, as Java requires for
            // static finals without an initializer. Removing either line, or giving either field
            // an initializer as well, stops the class from compiling.
            turbo_webview_tab = 2130903126;
            web_browser = 2130903129;
        }
    }

    /**
     * View-identifier constants. As in the other groups, upper-case names come first and the
     * numbers are not in list order. The lowest value is action_bar_activity_content at
     * 2131623936. Eight blank finals get their values in the static block that closes the class,
     * and every other field is a compile-time constant.
     */
    public static final class IdResources {
        /**
         * The capitalized entries stand apart from similarly spelled lower-case ones: BROWSE is
         * 2131624127, browse is 2131624110 and browseLocal is 2131624157.
         */
        public static final int BROWSE = 2131624127;
        public static final int BUFFER_PROG = 2131624155;
        public static final int CANCEL = 2131624092;
        public static final int DEBUG_TEXT = 2131624140;
        public static final int DOWNLOAD_MIDDLE = 2131624131;
        public static final int DOWNLOAD_NOTIF = 2131624049;
        public static final int DOWNLOAD_RIGHT = 2131624118;
        public static final int FILE_CHECK = 2131624060;
        public static final int FILE_CHECK_LAYOUT = 2131624059;
        public static final int FILE_DATE = 2131624061;
        public static final int FILE_DEBUG = 2131624193;
        public static final int FILE_EXTRA = 2131624062;
        public static final int FILE_HEADING = 2131624057;
        public static final int FILE_ICON = 2131624050;
        public static final int FILE_MODE = 2131624086;
        public static final int FILE_NAME = 2131624036;
        public static final int FILE_PATH = 2131624056;
        public static final int FILE_PROGRESS = 2131624051;
        public static final int FILE_SIZE = 2131624052;
        public static final int FILE_TIME = 2131624053;
        public static final int FILE_TYPE = 2131624035;
        public static final int FILE_TYPE_LAYOUT = 2131624058;
        public static final int LOCAL_PATH = 2131624126;
        public static final int OK = 2131624078;
        /**
         * OPEN holds 2131624138, while open further down holds 2131624114 and OPEN2 holds
         * 2131624120. Three distinct fields.
         */
        public static final int OPEN = 2131624138;
        public static final int OPEN2 = 2131624120;
        public static final int OPTIONS_EXTRA_LAYOUT = 2131624104;
        public static final int OPTIONS_LAYOUT = 2131624097;
        public static final int PROGRESS = 2131624135;
        public static final int SCROLLER_ID = 2131624208;
        public static final int SEARCH_DESCR = 2131624103;
        public static final int SEARCH_DIR = 2131624100;
        public static final int SEARCH_FILE_DATE = 2131624101;
        public static final int SEARCH_FILE_SIZE = 2131624102;
        public static final int SEARCH_FILE_TYPE = 2131624099;
        public static final int SEARCH_TYPE = 2131624098;
        /**
         * SETTINGS (2131624124) and settings (2131624149) are separate fields that differ only in
         * case, as are settingsStr (2131624160) and settingsstr (2131624153) further down.
         */
        public static final int SETTINGS = 2131624124;
        public static final int SETTINGS_SEGMENTS = 2131624125;
        public static final int SETTINGS_SEGMENTS_MIDDLE = 2131624132;
        public static final int SETTINGS_SEGMENTS_RIGHT = 2131624119;
        public static final int SIZE = 2131624137;
        public static final int SPEED = 2131624134;
        public static final int STATS_LAYOUT = 2131624136;
        public static final int TAB_CLOSE = 2131624200;
        public static final int TAB_TITLE = 2131624201;
        public static final int TAB_TYPE = 2131624199;
        public static final int TAB_URLPATH = 2131624202;
        public static final int TIME = 2131624139;
        public static final int URL_LINK = 2131624077;
        public static final int URL_PATH = 2131624122;
        public static final int action0 = 2131624162;
        public static final int action_bar = 2131624009;
        /**
         * At 2131623936, this entry holds the smallest value of the group, even though it sits
         * partway down the list by name.
         */
        public static final int action_bar_activity_content = 2131623936;
        public static final int action_bar_container = 2131624008;
        public static final int action_bar_root = 2131624004;
        public static final int action_bar_spinner = 2131623937;
        public static final int action_bar_subtitle = 2131623978;
        public static final int action_bar_title = 2131623977;
        public static final int action_context_bar = 2131624010;
        public static final int action_divider = 2131624166;
        public static final int action_menu_divider = 2131623938;
        public static final int action_menu_presenter = 2131623939;
        public static final int action_mode_bar = 2131624006;
        public static final int action_mode_bar_stub = 2131624005;
        public static final int action_mode_close_button = 2131623979;
        public static final int action_search = 2131624222;
        public static final int activity_chooser_view_content = 2131623980;
        public static final int ad_layout = 2131624028;
        public static final int ad_top_layout = 2131624069;
        public static final int addr_layout = 2131624094;
        /**
         * A blank final set to 2131624214 in the static block. It belongs to the run 2131624210
         * through 2131624217 formed by appBarLayout, windows, appBarLayout1, favico, addrbar,
         * web_prog, web_view and url_str, which alternates between constant and blank-final
         * fields.
         */
        public static final int addrbar;
        public static final int adjust_height = 2131623964;
        public static final int adjust_width = 2131623965;
        public static final int ads = 2131624203;
        public static final int ads_layout = 2131624141;
        public static final int adviewlayout = 2131624154;
        public static final int alertTitle = 2131623992;
        public static final int always = 2131623966;
        public static final int appBarLayout = 2131624210;
        public static final int appBarLayout1 = 2131624212;
        public static final int archives_grid_list = 2131624178;
        public static final int archives_list = 2131624177;
        public static final int auto = 2131623974;
        public static final int autocitem = 2131624029;
        public static final int automatictext = 2131624067;
        public static final int beginning = 2131623961;
        public static final int body = 2131624089;
        public static final int browse = 2131624110;
        public static final int browseLocal = 2131624157;
        public static final int browseRemote = 2131624159;
        public static final int browsen = 2131624147;
        public static final int buttonPanel = 2131623987;
        public static final int buttons = 2131624074;
        public static final int cancel_action = 2131624163;
        public static final int checkbox = 2131624001;
        public static final int chronometer = 2131624169;
        public static final int circleProgressBar = 2131624133;
        public static final int collapseActionView = 2131623967;
        public static final int conns = 2131624152;
        public static final int contentPanel = 2131623993;
        public static final int controls = 2131624079;
        public static final int currDir = 2131624037;
        public static final int curr_mem = 2131624044;
        public static final int custom = 2131623999;
        public static final int customPanel = 2131623998;
        /**
         * Shares its name with LayoutResources.custom_notification (2130903071) but holds
         * 2131624031 here.
         */
        public static final int custom_notification = 2131624031;
        public static final int dark = 2131623975;
        /**
         * Assigned 2131624027 in the static block, the number between sample_content_fragment
         * (2131624026) and ad_layout (2131624028). Reads from other classes go through the field
         * and trigger IdResources initialization on first use.
         */
        public static final int debug_console_layout;
        public static final int decor_content_parent = 2131624007;
        public static final int defaultDir = 2131624040;
        public static final int default_activity_button = 2131623983;
        public static final int dialog = 2131624073;
        public static final int dirList = 2131624041;
        public static final int disableHome = 2131623948;
        public static final int docs_grid_list = 2131624182;
        public static final int docs_list = 2131624181;
        public static final int dontshowagain = 2131624076;
        public static final int dontshowagainstr = 2131624075;
        public static final int download = 2131624111;
        public static final int download1 = 2131624108;
        public static final int download_middle_layout = 2131624130;
        public static final int download_right_layout = 2131624116;
        public static final int download_right_layout_inner = 2131624117;
        public static final int download_selected = 2131624106;
        public static final int downloadauto = 2131624068;
        public static final int downloadchunksmaxstr = 2131624151;
        public static final int downloadn = 2131624145;
        public static final int edit_query = 2131624011;
        public static final int empty = 2131624042;
        public static final int end = 2131623962;
        public static final int end_padder = 2131624174;
        public static final int expand_activities_button = 2131623981;
        public static final int expanded_menu = 2131624000;
        /**
         * A blank final given 2131624213 in the static block, between appBarLayout1 (2131624212)
         * and addrbar (2131624214).
         */
        public static final int favico;
        public static final int filename = 2131624194;
        public static final int filetypebrowse = 2131624065;
        public static final int filetypelayout = 2131624063;
        public static final int filetypelocaldir = 2131624064;
        public static final int filter_file_types = 2131624105;
        public static final int gap = 2131624047;
        public static final int help_back = 2131624080;
        public static final int help_back_text = 2131624081;
        public static final int help_image = 2131624084;
        public static final int help_next = 2131624082;
        public static final int help_next_text = 2131624083;
        public static final int help_text = 2131624085;
        /**
         * Holds 2131624088, not the 2130903086 of the layout field of the same name.
         */
        public static final int history_list = 2131624088;
        public static final int home = 2131623940;
        public static final int homeAsUp = 2131623949;
        public static final int icon = 2131623985;
        public static final int icon_only = 2131623971;
        public static final int ifRoom = 2131623968;
        public static final int image = 2131623982;
        public static final int images_grid_list = 2131624188;
        public static final int info = 2131624173;
        public static final int item_subtitle = 2131624176;
        public static final int layout1 = 2131624093;
        public static final int light = 2131623976;
        public static final int line1 = 2131624167;
        public static final int line3 = 2131624171;
        public static final int list = 2131624048;
        public static final int listMode = 2131623945;
        public static final int list_item = 2131623984;
        public static final int load_more = 2131624055;
        public static final int localPath = 2131624156;
        public static final int localpath = 2131624109;
        public static final int localpathn = 2131624146;
        public static final int main_layout = 2131624087;
        public static final int main_layout0 = 2131624115;
        public static final int main_layout1 = 2131624054;
        public static final int main_layout1n = 2131624143;
        public static final int main_layout2 = 2131624121;
        public static final int main_layout_root = 2131624218;
        public static final int main_layoutn = 2131624142;
        public static final int max_mem = 2131624045;
        public static final int media_actions = 2131624165;
        public static final int mem_layout = 2131624043;
        public static final int menu_toggle_log = 2131624221;
        public static final int middle = 2131623963;
        public static final int multiply = 2131623956;
        public static final int music_grid_list = 2131624185;
        public static final int music_list = 2131624184;
        public static final int never = 2131623969;
        public static final int newfile = 2131624196;
        public static final int newfileStr = 2131624195;
        public static final int none = 2131623950;
        public static final int normal = 2131623946;
        public static final int notification_image = 2131624032;
        public static final int notification_text = 2131624034;
        public static final int notification_title_test = 2131624033;
        public static final int open = 2131624114;
        public static final int pager_archives_layout = 2131624175;
        public static final int pager_docs_layout = 2131624180;
        public static final int pager_music_layout = 2131624183;
        public static final int pager_pictures_layout = 2131624186;
        public static final int pager_videos_layout = 2131624189;
        public static final int parentPanel = 2131623989;
        public static final int passwd = 2131624091;
        public static final int password = 2131624030;
        public static final int pictures_list = 2131624187;
        /**
         * A blank final that receives 2131624150 in the static block. It fills the number between
         * settings (2131624149) and downloadchunksmaxstr (2131624151), and it is not usable where
         * a constant expression is required.
         */
        public static final int progressBar;
        public static final int progress_circular = 2131623941;
        public static final int progress_horizontal = 2131623942;
        public static final int progstatus = 2131624113;
        public static final int radio = 2131624003;
        public static final int remember = 2131624198;
        public static final int rememberStr = 2131624197;
        public static final int remotePath = 2131624158;
        public static final int sample_content_fragment = 2131624026;
        public static final int sample_main_layout = 2131624024;
        public static final int screen = 2131623957;
        public static final int scrollIndicatorDown = 2131623997;
        public static final int scrollIndicatorUp = 2131623994;
        public static final int scrollView = 2131623995;
        public static final int search = 2131624096;
        public static final int searchStr = 2131624095;
        public static final int search_badge = 2131624013;
        public static final int search_bar = 2131624012;
        public static final int search_button = 2131624014;
        public static final int search_close_btn = 2131624019;
        public static final int search_edit_frame = 2131624015;
        public static final int search_go_btn = 2131624021;
        public static final int search_mag_icon = 2131624016;
        public static final int search_plate = 2131624017;
        public static final int search_src_text = 2131624018;
        public static final int search_voice_btn = 2131624022;
        public static final int selectDir = 2131624038;
        public static final int selectSelections = 2131624039;
        public static final int select_dialog_listview = 2131624023;
        public static final int setdefault = 2131624066;
        public static final int settings = 2131624149;
        public static final int settingsButton = 2131624161;
        public static final int settingsStr = 2131624160;
        public static final int settings_layout = 2131624123;
        public static final int settingsstr = 2131624153;
        public static final int shortcut = 2131624002;
        public static final int showCustom = 2131623951;
        public static final int showHome = 2131623952;
        public static final int showTitle = 2131623953;
        public static final int sizestr = 2131624129;
        public static final int sizestr_layout = 2131624128;
        public static final int sliding_tab_layout = 2131624070;
        public static final int sliding_tabs = 2131624071;
        public static final int spacer = 2131623988;
        public static final int speed = 2131624112;
        public static final int speed_gauge = 2131624148;
        public static final int speed_str = 2131624192;
        public static final int split_action_bar = 2131623943;
        public static final int src_atop = 2131623958;
        public static final int src_in = 2131623959;
        public static final int src_over = 2131623960;
        public static final int standard = 2131623972;
        public static final int status_bar_latest_event_content = 2131624164;
        public static final int submit_area = 2131624020;
        public static final int tabMode = 2131623947;
        public static final int tabtemp = 2131624205;
        public static final int text = 2131624172;
        public static final int text2 = 2131624170;
        public static final int textSpacerNoButtons = 2131623996;
        public static final int text_layout = 2131624207;
        public static final int textview = 2131624209;
        public static final int time = 2131624168;
        public static final int title = 2131623986;
        public static final int title_template = 2131623991;
        /**
         * Assigned 2131624025 in the static block, the value between sample_main_layout
         * (2131624024) and sample_content_fragment (2131624026).
         */
        public static final int toolbar;
        public static final int topPanel = 2131623990;
        public static final int total_mem = 2131624046;
        public static final int up = 2131623944;
        public static final int url_str = 2131624217;
        public static final int urlpath = 2131624107;
        public static final int urlpathn = 2131624144;
        public static final int useLogo = 2131623954;
        public static final int username = 2131624090;
        public static final int videos_grid_list = 2131624191;
        public static final int videos_list = 2131624190;
        public static final int videos_load_more = 2131624179;
        public static final int viewpager = 2131624072;
        public static final int web_layout = 2131624219;
        /**
         * A blank final set to 2131624215 in the static block, just after addrbar (2131624214) and
         * before web_view (2131624216).
         */
        public static final int web_prog;
        /**
         * web_view (2131624216, assigned in the static block) and webview (2131624220, a constant)
         * are different fields. Only the underscore separates them.
         */
        public static final int web_view;
        /**
         * Ends the 2131624216 to 2131624220 stretch formed by web_view, url_str, main_layout_root
         * and web_layout.
         */
        public static final int webview = 2131624220;
        public static final int wide = 2131623973;
        /**
         * A blank final that receives 2131624211, between appBarLayout (2131624210) and
         * appBarLayout1 (2131624212). It is distinct from StringResources.windows, which is the
         * constant 2131165727.
         */
        public static final int windows;
        public static final int withText = 2131623970;
        public static final int wrap_content = 2131623955;

        static {
            // Runs when IdResources is initialized, which is triggered by the first read of one of
            // the eight blank finals from another class. Reads of the constant fields are inlined
            // and do not trigger it. Each of the eight fields must be assigned exactly once here,
            // and none reads another, so the order of the lines does not matter. Turning any of
            // them into an initialized constant would change callers to carry a copied number, and
            // would require removing its line here.
            addrbar = 2131624214;
            debug_console_layout = 2131624027;
            favico = 2131624213;
            progressBar = 2131624150;
            toolbar = 2131624025;
            web_prog = 2131624215;
            web_view = 2131624216;
            // After this last assignment, every blank final of IdResources holds its number, and
            // later reads from any class see the assigned values.
            windows = 2131624211;
        }
    }
}
