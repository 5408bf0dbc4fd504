/*
 * Names two search modes: by file name or by text inside files.
 */
package com.soltevo.android.search.core.options;

public interface SearchOptions 
{
	public enum SearchMode
	{
		SEARCH_FILENAME,SEARCH_TEXT_IN_FILE
	}	
}
