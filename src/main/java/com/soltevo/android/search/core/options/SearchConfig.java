package com.soltevo.android.search.core.options;

import android.graphics.Color;
import android.os.Environment;

import java.util.ArrayList;

/**
 * Process-wide search defaults kept in static fields.
 */
public class SearchConfig
{
	public static boolean searchEnabled=true,cacheEnabled=true,cacheResults=false,indexEnabled;
	public static boolean showProgress=false,showToolbar=false,confirmDelete=false,
			useRegex=false,verboseLog=false,autoOpen=false,vibrate=false,keepScreenOn=false,
			showStatusBar=true,showPreviews;
	public static int maxResults=100;
	
	/**
	 * Resolved once at class load. This is also the fallback for SearchSettings.getLastDir.
	 */
	public static String rootFolder=Environment.getExternalStorageDirectory().getPath();
	public static String searchTerm,lastQueryFilter;
	/**
	 * SearchService.isAllowedHost compares URL hosts against this list.
	 */
	public static ArrayList<String> excludedExtensions=new ArrayList<String>(); 
	public static int threadCount=1;
	public static boolean indexOnStart=true,hiddenFilesIncluded;
	public static String cacheDirectory=Environment.getExternalStorageDirectory()+"/fsearch/cache";
	public static final String packageKey=null;
	
	/**
	 * TextViewerActivity applies these to its text view.
	 */
	public static int textColor=Color.BLACK,backgroundColor=Color.WHITE;
	
	public static boolean skipBinary;
	
	public static Class<?> viewerClass = null;
	
	public static boolean showHiddenFiles,recursiveSearch,caseSensitive,wholeWord,sortByDate,sortByName;
	public static String lastDir;
	public static Class<?> activityClass;
	public static String defaultQuery, sortKey, turboActivityName, htmlCacheFolder;
	public static boolean followLinks, multiSelectEnabled, includeFolders, showVideoPreviews;
	public static boolean openInBrowser, safeSearch, showLinks, filterDuplicates, showFileSizes, followRedirects, strictMatching;
		
}
