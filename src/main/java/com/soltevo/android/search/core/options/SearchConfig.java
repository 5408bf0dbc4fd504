/*
 * Holds search, display and viewer options as mutable static fields shared by the search classes
 * and the text viewer. Most flags start false or null and are set elsewhere. Defaults include 100
 * results, one thread, black text on white, and folders under external storage.
 */
package com.soltevo.android.search.core.options;

import android.graphics.Color;
import android.os.Environment;

import java.util.ArrayList;

public class SearchConfig
{
	public static boolean searchEnabled=true,downloadEnabled=true,showIcons=false,indexEnabled;
	/**
	 * TextViewerActivity picks its layout from showPreviews.
	 */
	public static boolean fullscreen=false,showThumbnails=false,contextMenuOnClick=false,
			useRegex=false,verboseLog=false,showDateColumn=false,showSizeColumn=false,showExtraColumn=false,
			showPath=true,showPreviews;
	public static int maxResults=100;
	
	/**
	 * Computed once at class load; SearchSettings.getLastDir falls back to this when no folder is
	 * saved.
	 */
	public static String rootFolder=Environment.getExternalStorageDirectory().getPath();
	public static String searchTerm,lastQueryFilter;
	/**
	 * SearchService.isExcludedHost compares URL hosts against this list.
	 */
	public static ArrayList<String> excludedHosts=new ArrayList<String>(); 
	public static int threadCount=1;
	public static boolean indexOnStart=true,hiddenFilesIncluded;
	/**
	 * Joins the external storage File's string form with a fixed subpath, once at class load.
	 */
	public static String cacheDirectory=Environment.getExternalStorageDirectory()+"/fsearch/cache";
	public static final String packageKey=null;
	
	/**
	 * TextViewerActivity applies these colors to its text view.
	 */
	public static int textColor=Color.BLACK,backgroundColor=Color.WHITE;
	
	public static boolean skipBinary;
	
	public static Class<?> serviceClass = null;
	
	public static boolean showHiddenFiles,moveToBackOnBack,showTestViewer,wholeWord,showSettingsMenu,sortByName;
	public static String lastDir;
	public static Class<?> activityClass;
	public static String urlIntentAction, userAgent, turboActivityName, htmlCacheFolder;
	public static boolean showOpenFolder, multiSelectEnabled, showImagePreviews, showVideoPreviews;
	public static boolean openInBrowser, safeSearch, showLinks, filterDuplicates, showFileSizes, followRedirects, strictMatching;
		
}
