/*
 * Runs link extraction through LinkFetcher and keeps the fetcher in use in a static field so it
 * can be cancelled. search logs the path and hands off to searchWithCallback, which fetches the
 * page at a URL. searchLocal parses HTML already in hand and cancels any previous fetcher first.
 * Both read the embedded-links preference from SearchSettings. isExcludedHost checks a URL's host
 * against SearchConfig.excludedHosts.
 */
package com.soltevo.android.search.core;

import android.app.Activity;
import android.os.Handler;

import com.soltevo.android.search.core.options.SearchConfig;
import com.soltevo.android.search.core.options.SearchSettings;
import com.soltevo.android.ui.KeyValuePair;
import com.soltevo.android.ui.LinkFetcher;
import com.soltevo.android.ui.StringPair;
import com.soltevo.android.ui.UiUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class SearchService {

	public static ArrayList<KeyValuePair> search(Activity ctx,String path,Handler handler,String userAgent,StringPair credentials,boolean followRedir,ArrayList<String> extraUrls) throws Exception 
	{
		UiUtils.logDebug("GULibCommon", "Url path: " + path);
		
		return searchWithCallback(ctx,path,userAgent,credentials,followRedir,extraUrls);
	}
	/**
	 * Last fetcher made by either search method; each call replaces it, so cancelSearch reaches
	 * only the most recent one.
	 */
	private static LinkFetcher currentSearch;
	public static boolean searchCancelled;
	public static ArrayList<KeyValuePair> searchWithCallback(Activity ctx,String url,
			String userAgent,StringPair credentials,boolean followRedir,ArrayList<String> extraUrls ) throws Exception
	{
		
			//keep reference of current search
			currentSearch = new LinkFetcher(url,followRedir);
		// Unlike searchLocal, this overwrites an earlier fetcher without cancelling it, and
		// exceptions from getLinks reach the caller.
		return currentSearch.getLinks(ctx,url,userAgent,SearchSettings.isShowEmbeddedLinks(ctx),null,credentials,extraUrls);
	}
	/*
	 * 	in-place search
	 * 
	 */
	public static ArrayList<KeyValuePair> searchLocal(Activity ctx, String url,String html,ArrayList<String> extraUrls)
	{
		// Stops the previous fetcher before replacing it, which also sets searchCancelled.
		if(currentSearch!=null)
			cancelSearch();
		
		currentSearch = new LinkFetcher(url,false);
		// Stays null if extraction throws, so callers must handle a null list.
		ArrayList<KeyValuePair> result=null;
		try {
			result =currentSearch.extractLinks(html,SearchSettings.isShowEmbeddedLinks(ctx), url, extraUrls);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static void cancelSearch()
	{
		searchCancelled = true;
		currentSearch.cancel();
	}
	
	
	/**
	 * Returns true only when the URL's host is in SearchConfig.excludedHosts. A malformed URL
	 * returns false.
	 */
	public static boolean isExcludedHost(String address) {

	    try{
	       // A string with no known protocol, such as a bare host name, throws
	       // MalformedURLException, which is caught below, so the result is false.
	       URL url = new URL(address);
	       String host = url.getHost() ;
	       // ArrayList.contains compares strings exactly, so case and any prefix of the host must
	       // match the stored entry.
	       if(SearchConfig.excludedHosts.contains(host))
	       {
	    	   return true;
	       }
	    }catch(MalformedURLException ex){
	       ex.printStackTrace();
	    }

	    return false;
	}
}
