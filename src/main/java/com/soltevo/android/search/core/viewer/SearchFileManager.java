/*
 * Collects links from a web page URL or from supplied HTML, filters them by file name and file
 * type, and lists the matches so they can be opened, downloaded, shared, renamed or deleted.
 * Launch data goes through readLaunchArgs into startSearch, which either shows the URL dialog or
 * starts LinkFetchTask; the fetched links feed ScanTask, whose searchFiles posts the matching
 * entries to the main thread, where they join results and are rank-sorted. Most state is static
 * and shared by the activity, both tasks and the timer thread: results, links, adapter,
 * searchText, the searching and stopSearch flags, activeFilters and the handler. Background work
 * reports to the UI through handler messages: 1016 and 1017 around a search, and 1022 while the
 * timer thread sees results grow.
 */
package com.soltevo.android.search.core.viewer;

import android.app.Activity;
import com.soltevo.android.udmpro.R;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.soltevo.android.config.AppConfig;
import com.soltevo.android.config.ActionTypes.Action;
import com.soltevo.android.search.core.SearchService;
import com.soltevo.android.search.core.options.SearchConfig;
import com.soltevo.android.search.core.options.SearchSettings;
import com.soltevo.android.search.core.options.SearchOptions.SearchMode;
import com.soltevo.android.ui.BaseActionBarActivity;
import com.soltevo.android.ui.ByteUtils;
import com.soltevo.android.ui.CacheUtils;
import com.soltevo.android.ui.DisplayUtil;
import com.soltevo.android.ui.FileBrowserActivity;
import com.soltevo.android.ui.FileUtils;
import com.soltevo.android.ui.KeyValuePair;
import com.soltevo.android.ui.MimeTypeTable;
import com.soltevo.android.ui.OkyException;
import com.soltevo.android.ui.ParamMap;
import com.soltevo.android.ui.StringPair;
import com.soltevo.android.ui.UiUtils;
import com.soltevo.android.ui.UrlListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchFileManager extends BaseActionBarActivity {
	/**
	 * The one list adapter that the static and instance code share. createAdapter replaces it and
	 * stops the old one's imageLoader. The sort helpers reorder adapter.items, while searchFiles,
	 * deleteSelected and downloadSelected read or change results.
	 */
	public static UrlListAdapter adapter;

	/**
	 * The file behind the last row clicked in single-select mode. It is opened directly or serves
	 * the context menu.
	 */
	public static File selectedFile=null;
	/**
	 * Set in buildViews. refreshAdapter attaches the current adapter to it, so buildViews must run
	 * before any refreshAdapter call.
	 */
	public static ListView resultList=null;
	/**
	 * The query that searchFiles turns into a pattern, where "" means match everything. In this
	 * class only the SearchView query listener assigns it. Typing in searchInput only refreshes
	 * the summary. Because it is static, it outlives the activity, and buildViews and
	 * onPrepareOptionsMenu put it back into the inputs.
	 */
	public static String searchText = "";
	/**
	 * Keyed by file path and read by showTextMatches and openTextViewer. In this class it is only
	 * cleared, at the start of each ScanTask, and read.
	 */
	public static Hashtable<String,String> textMatches = new Hashtable<String,String>();
	/**
	 * When true, searchFiles returns at its next loop step without posting anything. toggleSearch
	 * and notifySearchStart set it false; stopSearchTask and notifySearchFinish set it true.
	 */
	public static boolean stopSearch=true;
	/**
	 * The adapter item count at the last refreshList. refreshList notifies only when the count has
	 * grown, unless forced. refreshAdapter(true) resets it to 0, so the first batch after a reset
	 * is always shown.
	 */
	private static int lastResultCount = 0;
	/**
	 * Orders entries by a MIME rank of groupSort * 10 + extSort, looked up from the extension of
	 * the decoded file name. For example groupSort 1 with extSort 9 gives 19 and sorts before
	 * groupSort 2 with extSort 3, which gives 23. Ties fall back to the extension, compared
	 * ignoring case.
	 */
	public static Comparator<ParamMap> rankComparator = new Comparator<ParamMap>(){
       	@Override
    	public int compare(ParamMap o1, ParamMap o2) {
       				return compareEntries(o1, o2);
   		}
   		public int compareEntries(ParamMap e1, ParamMap e2){
				String name1=(String)e1.get("filename");
				String name2=(String)e2.get("filename");

				String decoded1=name1;
				String decoded2=name2;

				// If decodeFileName throws, the comparator falls back to the plain file name part,
				// so one bad name does not abort the whole sort.
				try {
					decoded1 = ByteUtils.decodeFileName(name1);
				} catch (Exception e3) {
					e3.printStackTrace();
					decoded1 = FileUtils.getFileName(name1);
				}
				try {
					decoded2 = ByteUtils.decodeFileName(name2);
				} catch (Exception e3) {
					e3.printStackTrace();
					decoded2 = FileUtils.getFileName(name2);
				}
				   
				   
				String ext1 = FileUtils.getExtension(decoded1);
				String ext2 = FileUtils.getExtension(decoded2);
				// Uses the static staticActivity, which onCreate sets. This comparator is static and
				// also runs for the background scan's matches.
				MimeTypeTable.MimeEntry me1 = MimeTypeTable.getInstance(staticActivity).getEntry(ext1);
				MimeTypeTable.MimeEntry me2 = MimeTypeTable.getInstance(staticActivity).getEntry(ext2);
				
				// An extension with no MIME entry keeps rank 99999. It therefore sorts after every
				// known type when ascending and before them when descending.
				Integer rank1 = 99999;
				Integer rank2 = 99999;
				if (me1 != null){
					rank1 = me1.groupSort * 10 + Integer.valueOf(MimeTypeTable.getInstance(staticActivity).getEntry(ext1).extSort); 
				}
				if (me2 != null){
					rank2 = me2.groupSort * 10 + Integer.valueOf(MimeTypeTable.getInstance(staticActivity).getEntry(ext2).extSort); 
				}
				  
				// Only the rank is negated for descending order. The extension tie-break stays
				// ascending in both directions.
				int result = 0;
				if (sortAscending) {
					result = rank1.compareTo(rank2);
					if (result == 0){
						result = ext1.compareToIgnoreCase(ext2);
					}
				} else {
					result = rank1.compareTo(rank2) * -1;
					if (result == 0){
						result = ext1.compareToIgnoreCase(ext2);
					}
				}
				return result;   		
        }
    };

	/**
	 * The results size that the timer thread saw on its last tick. runTimeListener sends message
	 * 1022 only when results has grown since then. buildViews resets it to 0 when it creates a
	 * fresh results list.
	 */
	private static int timerCount=0;
	
	/**
	 * The monitor the timer thread waits on, once runTimeListener has returned, for as long as
	 * listenerStopped is false.
	 */
	private static Object timerLock = new Object();

	/**
	 * Puts the all label into activeFilters and marks every typeChecked slot. onCreate allocates
	 * typeChecked before calling this.
	 */
	private void selectAllTypes(){
    	setFileTypeFilter(getResources().getString(R.string.all), true);
		for (int i=0;i<typeChecked.length;i++){
			typeChecked[i]=true;
		}	
    }


    @Override
    public void onBackPressed(){
    	
    	// With moveToBackOnBack on, the task is moved to the back before the normal back handling
    	// runs.
    	if (SearchConfig.moveToBackOnBack) {
    		moveTaskToBack(true);
    	}
    	super.onBackPressed();
 	}
    /**
     * Runs on ScanTask's background thread. It builds one case-insensitive pattern from
     * searchText, tests every link against the name pattern and the active type filters, and
     * collects a ParamMap per match. Entries are produced only in SEARCH_FILENAME mode. Nothing
     * reaches results until the whole pass finishes, so a pass stopped midway adds nothing.
     */
    private static void searchFiles(){
		if (links != null){
			String expr = searchText;
			// With no query, expr becomes "*", which expands to ".*" and matches every link. The
			// literal substring fallback below also uses expr.
			if (expr.equals("")){
				expr = "*";
			}
			String sexpr = null;
			try {
				sexpr = expr.trim().toLowerCase();
				sexpr = sexpr.replaceAll("[\\\\.\\[\\](){}+?^$|]", "\\\\$0");			
				// Order matters here: every pattern character but the star (dots, brackets ...)
				// is escaped before stars are expanded, otherwise the dot inside each new ".*"
				// would be escaped too. For example, "*.txt report" becomes ".*\.txt|report", so
				// each space separates alternatives.
				sexpr = sexpr.replace("*", ".*");
				sexpr = sexpr.replace(" ", "|");
			} catch (Exception e) {
				UiUtils.logError("SearchFileManager", "Error while compiling expr: " + expr + " : " + e);
			}
			Pattern p = Pattern.compile(sexpr, Pattern.CASE_INSENSITIVE);

			
			ArrayList<ParamMap> list = new ArrayList<ParamMap>();

			// stopSearch is checked before each link. Returning here skips the post at the end, so
			// the matches collected so far are dropped.
			for (int i=0;i<links.size();i++){
				if (stopSearch) {
					return;
				}
				KeyValuePair kvp = links.get(i);
				// The displayed name starts as the decoded key and is replaced by the decoded
				// value when a value exists and decodes without throwing. Otherwise the
				// key-derived name stays.
				String fileName = ByteUtils.decodeFileName(kvp.key);
				if (kvp.value != null){
					try {
						fileName = ByteUtils.decodeFileName(kvp.value);
					} catch (Exception e) {
					}
				}
				// fileTypeMatch stays true when activeFilters is null, so no filter table means no
				// type filtering.
				boolean fileTypeMatch = true;
				String ext = FileUtils.getPathExtension(fileName.toLowerCase());
				boolean fileMatch = false;
				boolean textMatch = false;

				if (searchMode == SearchMode.SEARCH_FILENAME){
					  // The pattern runs against the raw lowercased key, not the decoded name. If
					  // it fails, the whole trimmed expression is looked for as plain text in the
					  // decoded name. For example the query "a b" becomes the pattern "a|b", but
					  // the fallback looks for the literal "a b".
					  Matcher m = p.matcher(kvp.key.toLowerCase());
					  fileMatch = m.find();
					  if (!fileMatch) {
						  fileMatch = fileName.toLowerCase().trim().contains(expr.toLowerCase().trim());
					  }
				}
				  
				// A link passes when its extension is a key in activeFilters or when the all label
				// is a key. An empty but non-null table therefore lets nothing through, which is
				// the state after the all entry is unchecked.
				if (activeFilters != null){
					if (activeFilters.containsKey(ext.toLowerCase()) || 
							activeFilters.containsKey(staticActivity.getResources().getString(R.string.all))){
							fileTypeMatch = true;
					} else {
						fileTypeMatch = false;
					}
				} 
					
				  
				boolean matched = ((searchMode == SearchMode.SEARCH_FILENAME) && 
						(fileMatch || textMatch)) && fileTypeMatch;
				if (matched){
					  
					currentFilePath = kvp.key;
					try {
						UiUtils.logDebug("SearchFileManager", "Adding file: " + currentFilePath);
						UiUtils.logDebug("SearchFileManager", "Add file: " + selectedFile);

						// Each entry carries the raw link key as "filepath" and the decoded name
						// as "filename". The optional size, date and extra columns start as "",
						// and sortBySize and sortByDate compare those empty values.
						ParamMap entry=new ParamMap();
						entry.put("filepath", currentFilePath);
						entry.put("filename", fileName);
						if (SearchConfig.showSizeColumn){
							entry.put("filesize", "");
						}
						if (SearchConfig.showDateColumn){
							entry.put("filedate", "");
						}
						if (SearchConfig.showExtraColumn){
							entry.put("fileextra", "");
						}
						list.add(entry);
					} catch (Exception e) {
						UiUtils.logError("SearchFileManager", "Could not search File: " + kvp.key);
					}

				}
			}
			// Matches are appended in one step after the loop, on the main thread that shows the
			// list (before onPostExecute). The rank sort then reorders the adapter items with
			// sortAscending forced to true.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					results.addAll(list);
					applyRankSort(true);
				}
			});

 		}
	}

	

	/**
	 * Keeps the WebView user agent string, which SearchConfig.userAgent holds for later fetches.
	 */
	@Override
	public void captureActivity(){
		// The WebView user agent is read once and kept in SearchConfig.userAgent. It is later passed
		// to SearchService.search.
		try {
			if (SearchConfig.userAgent == null){
				WebView webView = new WebView(this);
				SearchConfig.userAgent = webView.getSettings().getUserAgentString();
			}
		} catch (Exception e) {
			UiUtils.logError("SearchFileManager", "Could not get useragent: " + e);
		}

		// activity is what most methods here use for resources, toasts and dialogs. onCreate calls
		// this first, so the field is set before anything reads it.
		activity = this;
	}
	
    /**
     * The order matters. captureActivity and staticActivity are set before super.onCreate;
     * resource ids are loaded before buildViews; buildViews creates results before createAdapter
     * uses it; and listeners are bound before any launch data is read. The launch URI or extras
     * are then applied, and startSearch runs with the searchNow extra.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	captureActivity();
    	// Hosts are appended on every onCreate. fetchLinks skips SearchService.search for a URL
    	// that SearchService.isExcludedHost reports.
    	SearchConfig.excludedHosts.add("youtube.com");
    	SearchConfig.excludedHosts.add("www.youtube.com");
    	SearchConfig.excludedHosts.add("m.youtube.com");
    	SearchConfig.excludedHosts.add("www.m.youtube.com");
    	
	   	// staticActivity is the static reference rankComparator uses for MIME lookups.
	   	staticActivity = this;
        super.onCreate(savedInstanceState);
        // iconSize is static, so the 48dp pixel size is computed on the first creation only and
        // reused after that.
        if (iconSize == 0){
       		iconSize = DisplayUtil.dpToPx(activity, 48);
       	}
        // cacheEnabled here is the instance field, and it is passed to SearchService.search.
        // SearchConfig.downloadEnabled is a separate flag that controls the download button and menu
        // item.
        cacheEnabled = AppConfig.premiumUnlocked;


		// typeNames must exist before typeChecked is sized from its length.
		buildFileTypeLists();
		// typeChecked is static, so a recreated activity keeps the user's earlier choices. Only
		// the first creation starts with every type checked.
		if (typeChecked == null) {
			typeChecked = new boolean[typeNames.length];
    		selectAllTypes();
		}
		if (SearchConfig.fullscreen){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		Bundle extras = getIntent().getExtras();
		Uri uri = getIntent().getData();
		
		// currentDir comes from the saved last directory. updateFilterSummary dims the directory
		// label when currentDir is not SearchConfig.rootFolder.
		startDir = SearchSettings.getLastDir(activity);
        
		// Resource ids must be loaded before buildViews inflates layoutId and looks up
		// the views.
		loadResourceIds();
		onSaveExtras(extras);
		
		dataLoaded=false;
		currentDir = new File(startDir);

        showSettings = SearchConfig.showSettingsMenu;        
        buildViews();
        bindListeners();
        
        // createAdapter also assigns the static adapter itself. It needs results and the row ids
        // that buildViews and loadResourceIds have set.
        adapter = createAdapter();
        adapter.activity = this;

        // buildViews always leaves results non-null, so this branch always runs.
        // refreshAdapter(false) reattaches the adapter without clearing it, and refreshList(false)
        // shows any restored rows.
        if (results != null){
			refreshAdapter(false);
			refreshList(false);
		} 

        // The "firstTime" preference defaults to true and is written false here, so isFirstRun is
        // true only until this first commit.
        if (isFirstRun()){
			markFirstRunDone();			
		}
        onReady();
		updateFilterSummary();
		supportInvalidateOptionsMenu();
		readLaunchArgs(uri, extras);
		boolean searchNow = false;
		if (extras != null) {
			searchNow = extras.getBoolean("searchNow");
		}

		// With searchNow false, or with an empty URL and no HTML, startSearch shows the URL dialog
		// prefilled with searchUrl instead of fetching. When searchUrl is null it does nothing.
		startSearch(searchUrl, activity, false, searchNow);


		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// Let's configure the action bar to show the custom view
		searchView = new SearchView(getSupportActionBar().getThemedContext());

		// This SearchView becomes the action bar's custom view. onPrepareOptionsMenu,
		// disableSearchInput and enableSearchInput fetch it back through getCustomView rather than
		// through the searchView field.
		searchView.setIconifiedByDefault(true);
		getSupportActionBar().setCustomView(searchView);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		searchView.clearFocus();
        
    }

  

	/**
	 * Fills the id fields that buildViews and createAdapter read. Changing the layout means
	 * keeping these ids in step with it.
	 */
	private void loadResourceIds() {
		layoutId = R.layout.main;
		fileRowLayout = R.layout.file_row_multsel;
		searchId = R.id.search;
		searchStrId = R.id.searchStr;
		
		downloadSelectedId = R.id.download_selected;
		filterFileTypesId  = R.id.filter_file_types;
		
		listId = R.id.list;
		
		searchDescrId = R.id.SEARCH_DESCR;
		searchTypeId  = R.id.SEARCH_TYPE;
		searchFileTypeId  = R.id.SEARCH_FILE_TYPE;
		searchDirId  = R.id.SEARCH_DIR;
		searchFileDateId  = R.id.SEARCH_FILE_DATE;
		searchFileSizeId  = R.id.SEARCH_FILE_SIZE;
		optionsLayoutId  = R.id.OPTIONS_LAYOUT;

		
		fileTypeId = R.id.FILE_TYPE;
		fileNameId = R.id.FILE_NAME;
		filePathId = R.id.FILE_PATH;
		fileCheckId = R.id.FILE_CHECK;
		fileDateId = R.id.FILE_DATE;
		fileSizeId = R.id.FILE_SIZE;
		fileExtraId = R.id.FILE_EXTRA;
	}

	/**
	 * Wires the buttons, the clickable option labels, the result list and the search input. The
	 * sort, type, directory and order labels call hooks that are empty here.
	 */
	private void bindListeners() {
        searchButton.setBackgroundResource(android.R.drawable.ic_menu_search);
		if (searchButton != null) {
			searchButton.setOnClickListener(
	    	        new View.OnClickListener() {
	    	            public void onClick(View  view) {
	    	            	toggleSearch();
	    	            }
	    	        });
		}

		if (this.downloadButton != null) {
			downloadButton.setOnClickListener(
		        new View.OnClickListener() {
		            public void onClick(View  view) {
		            	downloadSelected();
		            }
		        });
			}
		
		if (this.filterButton != null) {
			filterButton.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View  view) { showFileTypeDialog(); }
					});
		}

		
		
		if (this.sortLabel != null){
			sortLabel.setBackgroundColor(Color.WHITE);
			sortLabel.getBackground().setAlpha(200);
			sortLabel.setOnClickListener(
			    	        new View.OnClickListener() {
			    	            public void onClick(View  view) {
			    	            				onSortClick();
			    	            }
			    	        });
		}
		if (this.typeLabel != null){
			typeLabel.setBackgroundColor(Color.WHITE);
			typeLabel.getBackground().setAlpha(200);
			typeLabel.setOnClickListener(
		    	        new View.OnClickListener() {
		    	            public void onClick(View  view) {
		    	            				onTypeClick();
		    	            }
		    	        });
		}
		if (this.filterLabel != null){
			filterLabel.setBackgroundColor(Color.WHITE);
			filterLabel.getBackground().setAlpha(200);
			filterLabel.setOnClickListener(
		    	        new View.OnClickListener() {
		    	            public void onClick(View  view) {
		    	            				showFileTypeDialog();
		    	            }
		    	        });
		}
		if (dirLabel != null){
			dirLabel.setBackgroundColor(Color.WHITE);
			dirLabel.getBackground().setAlpha(200);

			dirLabel.setOnClickListener(
		    	        new View.OnClickListener() {
		    	            public void onClick(View  view) {
		    	            				onDirClick();
		    	            }
		    	        });
		}

		if (orderLabel != null){
			orderLabel.setBackgroundColor(Color.WHITE);
			orderLabel.getBackground().setAlpha(200);
			orderLabel.setOnClickListener(
		    	        new View.OnClickListener() {
		    	            public void onClick(View  view) {
		    	            				onOrderClick();
		    	            }
		    	        });
		}
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	    	    @Override
	    	    public void onItemClick(AdapterView parent, View view, int position, long id) {

	    	    	// id is used as an index into adapter.items, so for this adapter the row id
	    	    	// and the position must agree.
	    	    	if ((int)id >= 0) {
	    	    	

	    	    		ParamMap entry = adapter.items.get((int)id);
	    	    		String filepath= (String)entry.get("filepath");

	    	    		// In multi-select mode a click toggles the row's path in selectedPaths.
	    	    		// Selection is keyed by path, so two entries with the same path are
	    	    		// selected together.
	    	    		if (adapter.selectable) {

	    	    			if (adapter.selectedPaths.containsKey(filepath)) {
	    	    				adapter.selectedPaths.remove(filepath);
	    	    			} else {
	    	    				adapter.selectedPaths.put(filepath, filepath);
	    	    			}
	    	    			adapter.notifyDataSetChanged();
	    	    		} else {

	    	    		
	    	    			selectedFile = new File(filepath);
	    	    			if (selectedFile != null) {
	    	    				// The file opens directly when contextMenuOnClick is off or no row view
	    	    				// is available. Otherwise the context menu is shown.
	    	    				if (!SearchConfig.contextMenuOnClick || activity == null ||
	    	    						view == null
	    	    						) {
	    	                	String url=selectedFile.getPath();
	    	                	FileUtils.openFile(activity, url);
	    	    				} else {
	    	    					activity.openContextMenu(view);
	    	    				}
	    	    			}
	    	    		}
	    	    	}
	    	    }
	    	});
		// The context menu is built per row by buildContextMenu. onContextItemSelected maps the
		// chosen id back to an Action ordinal.
		resultList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				buildContextMenu(menu, v, menuInfo);
			}
		});
		// Every scroll callback sets scrolling. The next refreshList(false) then skips one update
		// and clears the flag, so timer refreshes do not interrupt a scroll.
		resultList.setOnScrollListener(new AbsListView.OnScrollListener() {
			

			@Override
			public void onScrollStateChanged(final AbsListView view, int scrollState) {
		
			}

			@Override
			public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final  int totalItemCount) {
				UiUtils.logDebug("SearchFileManager","Scrolling List View");
				scrolling=true;
				
			}
		});
		
		// The keyboard search action hides the soft keyboard and toggles the search. It starts a
		// scan when none is running and stops it otherwise.
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            boolean handled = false;
	            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
	            	toggleSearch();
	                handled = true;
	            }
	            return handled;
	        }
	    });

		
		// Edits here only refresh the summary text and do not change searchText.
		searchInput.addTextChangedListener(new TextWatcher(){

            public void afterTextChanged(Editable s) {
            	onSearchTextChanged();
            		
            }

            public void beforeTextChanged(CharSequence s, int start,
                        int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                        int before, int count) {
                
            }
        
		});
	}

	public void onSearchTextChanged() {
		updateFilterSummary();
	}

	/**
	 * Inflates the layout, sets the toolbar as the action bar and looks up every view by the ids
	 * loaded earlier. It also decides where results comes from.
	 */
	public void buildViews() {
		setContentView(layoutId);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		filterSummary = (TextView) findViewById(searchDescrId);

		optionsLayout = (LinearLayout) findViewById(optionsLayoutId);
		typeLabel = (TextView) findViewById(searchTypeId);
		filterLabel = (TextView) findViewById(searchFileTypeId);
		dirLabel = (TextView) findViewById(searchDirId);
		sortLabel = (TextView) findViewById(searchFileDateId);
		orderLabel = (TextView) findViewById(searchFileSizeId);
		
		resultList = (ListView)findViewById(listId);
		resultList.setItemsCanFocus(false); 
		
		// Results carried across a configuration change are reused. Otherwise a new empty list
		// replaces the static one, and timerCount goes back to 0 to match it.
		results = (ArrayList<ParamMap>)getLastNonConfigurationInstance();
    	if (results == null) {
    		results = new ArrayList<ParamMap>();
    		timerCount = 0;
    	}
		
		searchInput = (EditText)findViewById(searchStrId);
		// The static query outlives the activity, so the new input shows the last search.
		if (searchText != null){
			searchInput.setText(searchText);
		}
		
        searchButton=(ImageButton)findViewById(searchId);  

		filterButton = (Button)findViewById(filterFileTypesId);
		downloadButton = (Button)findViewById(downloadSelectedId);		
		
		// The button stays in the layout but is removed from view when downloads are off.
		if (!SearchConfig.downloadEnabled) {
			downloadButton.setVisibility(android.view.View.GONE);
		}
	}

	/**
	 * Opens the folder browser. The chosen folder returns through onActivityResult.
	 */
	public void browseFolder() {
		openFolderBrowser(this, createBrowseIntent());
	}

	public Intent createBrowseIntent() {
		return new Intent(this, FileBrowserActivity.class );
	}
	
	/**
	 * Lets the user pick a folder in the file browser.
	 * @param activity  
	 */
	public void openFolderBrowser(Activity activity, Intent intt) {

    	// The browser is started only when external storage is mounted; otherwise a toast explains
    	// the error.
    	String state = android.os.Environment.getExternalStorageState();

		if (!android.os.Environment.MEDIA_MOUNTED.equals(state)) {
			UiUtils.showLongBottomToast(getApplication(), activity.getResources().getString(R.string.error) + ": " +
					getResources().getString(R.string.sd_card_not_mounted));
		} else {

			// Look for the files in the first shown directory.
			String lastDir = SearchSettings.getLastDir(this);

			try {
				// Start the intent to choose a file.
				Intent intent = createBrowseIntent();

				Bundle bundle = new Bundle();

				bundle.putString("lastDir", lastDir);
				beforeBrowse();
				intent.putExtras(bundle);
				// onActivityResult reads "currDir" only when the browser finishes with result code
				// 10001.
				startActivityForResult(intent, 10001);

			} catch (Exception e) {
				UiUtils.logError("SearchFileManager", "Error while starting Filemanager: " + e.getMessage());
			}
		}
	}

	public void beforeBrowse() {
		
	}
	/**
	 * Handles the row context menu. The menu item id is an Action ordinal, and info.position
	 * selects the row in adapter.items.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

	    AdapterView.AdapterContextMenuInfo info = 
	        (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    ParamMap entry = adapter.items.get(info.position);
	    
	    String fname = (String)entry.get("filepath");
	    String text = (String)entry.get("filename");
	    
	    if (fname == null) {
	        return false;
	    }
	    
	    // This works only because every context item is added with Action.ordinal() as its id. An
	    // id outside the enum range would throw.
	    Action action = Action.values()[item.getItemId()];
	    
		switch(action){
			case SHOW_RESULTS: {
				showTextMatches(entry);
	            return true;
			} 
		      case OPEN_INTERNAL_VIEWER: {
		            openTextViewer(activity, fname, entry);
		            return true;
		      }		 		      
		      case DOWNLOAD: {
		    	  downloadFile(this, fname, text, searchUrl);
		    	  return true;
		      }

		      case OPEN:
		    	  openFile(fname);
		            return true;
		      // Opens the folder that holds the file rather than the file itself.
		      case OPEN_FOLDER: {
	        		File f = new File(fname);

		    	  FileUtils.openFolder(activity,f.getParentFile().getAbsolutePath());
		            return true;
		      }
		      case SHARE: {
		    	  FileUtils.shareText(activity, fname, FileUtils.getFileName(fname));
		            return true;
		      }

		      // The file is deleted in the background, while the row is removed at once without
		      // waiting for the deletion.
		      case DELETE:  
		    		  FileUtils.deleteFileInBackground(fname);
				      adapter.removeItem(entry);
				      adapter.notifyDataSetInvalidated();
				      return true;
		      case RENAME: {
		    	  showRenameDialog(entry);
		    	  return true;
		      }
		      default:
		            return false;
		}
	}
	
	/**
	 * Shows the URL entry dialog, themed with the current alertDialogTheme. OK stores the text in
	 * searchUrl and starts a search at once; a failure there becomes a short toast.
	 */
	public void showUrlDialog(final Activity activity){
		TypedValue typedValue = new TypedValue();
		activity.getTheme().resolveAttribute(android.R.attr.alertDialogTheme, typedValue, false);

		final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, typedValue.data)).create();
		dialog.setTitle(this.activity.getResources().getString(R.string.enterWebpageUrl));			
		
		final EditText urlInput = new EditText(new ContextThemeWrapper(activity, typedValue.data)); 
		urlInput.setText(searchUrl);
		urlInput.setHint(this.activity.getResources().getString(R.string.enterWebpageUrl));
		urlInput.setEnabled(true);
		urlInput.setVisibility(EditText.VISIBLE);
		urlInput.setSingleLine(false);

		dialog.setView(urlInput);
		urlInput.clearFocus();
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, this.activity.getResources().getString(R.string.ok), 
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
		            try {
		            	// Appending "" turns the Editable into a String.
		            	searchUrl = urlInput.getText() + "";
			        	// isSearchNow is true, so this fetches links unless the URL is empty and
			        	// no HTML was supplied, in which case the dialog is shown again.
			        	startSearch(searchUrl, SearchFileManager.this.activity, false, true);
	            	} catch (Exception e) {
	            		e.printStackTrace();
	            		UiUtils.showShortBottomToast(SearchFileManager.this.activity, SearchFileManager.this.activity.getResources().getString(R.string.failureGetUrl) + ": " + e.getMessage());
	        		}
                }
            });
	     dialog.setButton(AlertDialog.BUTTON_NEGATIVE, this.activity.getResources().getString(R.string.cancel), 
	    		 new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialogInterface, int i) {
	                          dialog.dismiss();
	                    }
	            });
	     dialog.show();
		
	}
	/**
	 * Hands the path to FileUtils.openUrl with a null third argument.
	 */
	protected void openFile(String fname) {
		FileUtils.openUrl(activity, fname, null);
	
	}
	/**
	 * Passes download true and share false. downloadThenShare therefore starts the service, opens
	 * SearchConfig.activityClass without share extras and finishes this activity.
	 */
	public void downloadFile(Activity a, String fpath, String ftext, String referer) {
		boolean download = true;
		boolean openApp = false;
		
		downloadThenShare(a, fpath, ftext, download, openApp, referer);

	}
	/**
	 * Builds one highlighted line per stored match and shows them together in a dialog. For the
	 * record "hello world^^^6:::11" as the first match, start is 6 and length is 5. The line
	 * becomes "1: hello world...", and the span runs from 9 to 14, which covers "world".
	 */
	public void showTextMatches(ParamMap entry) {
		String fpath = (String)entry.get("filepath");
		String matches = textMatches.get(fpath);
		// textMatches values hold one record per match, separated by "@@@". Each record is
		// "snippet^^^start:::end". Any record without "^^^" makes fields[1] throw here.
		String[] records = matches.split("@@@");
		TextView tv = new TextView(activity);
		tv.setText("",TextView.BufferType.SPANNABLE);			
		Spannable text = (Spannable)tv.getText();
		
		for (int i = 0; i < records.length; i++){
			String[] fields = records[i].split("\\^\\^\\^");
			String lineText = fields[0];
			String[] bounds = fields[1].split(":::");
			// If either bound fails to parse, length becomes 0 and start keeps whatever value
			// parsed, so the line shows with an empty highlight.
			int start = 0;
			int length;
			try {
				start = Integer.parseInt(bounds[0]);
				length = Integer.parseInt(bounds[1]) - start;
			} catch (Exception e) {
				e.printStackTrace();
				length = 0;
			}
			lineText = "" + (i+1) + ": " + lineText;
			lineText = lineText + "...";
				
			// Skip the "N: " prefix so the highlight covers the match itself
			int startx = start + (String.valueOf(i + 1)).length() + 2;
			int endx = startx + length;
			// Caps the span end at one less than the text length, so the span never runs past the
			// line built from lineText.
			if (endx > lineText.length() - 1){
				endx = lineText.length() - 1;
			}
			
			TextView lineView = new TextView(activity);
			// Each line gets its own Spannable so that its spans use line-local offsets.
			// TextUtils.concat then joins them while keeping the spans.
			lineView.setText(lineText + "\n",TextView.BufferType.SPANNABLE);			
			Spannable line = (Spannable)lineView.getText();
			
			line.setSpan(new ForegroundColorSpan(Color.BLUE), startx, endx, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			line.setSpan(new StyleSpan(Typeface.BOLD), startx, endx, Spannable.SPAN_INCLUSIVE_INCLUSIVE);	
			
			tv.setText(TextUtils.concat( tv.getText(), line ), TextView.BufferType.SPANNABLE);				
		}
		text = (Spannable)tv.getText();

    	String title = activity.getResources().getString(R.string.allTextMatches); 
		UiUtils.showSpannableDialog(title, text, activity);
	}

	/**
	 * Shows a rename dialog prefilled with the current name. While the user types, the title and
	 * text colour warn when a different name already resolves through FileUtils.canAccess in the
	 * same folder.
	 */
	private void showRenameDialog(final ParamMap entry){
		
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(getResources().getString(R.string.renameFile));
		final EditText nameInput = new EditText(this); 
		final String filepath = (String)entry.get("filepath");
		final String oldName = FileUtils.getFileName(filepath);
		final String parentPath = FileUtils.getParentPath(filepath);
		
		nameInput.setText(oldName);
		nameInput.setEnabled(true);
		nameInput.setVisibility(EditText.VISIBLE);
		nameInput.setSingleLine();
		dialog.setView(nameInput);
		nameInput.addTextChangedListener(new TextWatcher(){

            public void afterTextChanged(Editable s) {
            	try {
            		checkName();	
            	} catch (Exception e) {
            		UiUtils.logError("SearchFileManager","Error: " + e.getMessage());
            	}
            }

            public void beforeTextChanged(CharSequence s, int start,
                        int count, int after) {
            }
            // The warning is skipped when the text still equals the old name, so the unchanged
            // name never shows as a clash.
            private void checkName() {
            	String newName = nameInput.getText() + "";
            	if (!oldName.equals(nameInput.getText() + "")
            			&& FileUtils.canAccess(SearchFileManager.this.activity, parentPath + "/" + newName)) {
            		dialog.setTitle(SearchFileManager.this.activity.getResources().getString(R.string.fileExistsOverwrite_q));
            		nameInput.setTextColor(Color.RED);
            	} else {
            		dialog.setTitle(SearchFileManager.this.activity.getResources().getString(R.string.renameFile));
            		nameInput.setTextColor(Color.BLACK);
            	}
            }

            public void onTextChanged(CharSequence s, int start,
                        int before, int count) {
                
            }
        
		});
		
		// OK calls FileUtils.canAccessWith with the old and new paths and then points the entry's
		// "filepath" at the new path. If that call throws, the entry stays unchanged and a toast
		// shows the error. The "filename" value is not updated.
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok), 
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
		            try {
		            	String newName = nameInput.getText() + "";
		            	FileUtils.canAccessWith(SearchFileManager.this.activity, filepath, parentPath + "/" + newName);
		            	entry.remove("filepath");
						entry.put("filepath", parentPath + "/" + newName);
						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
	            	} catch (Exception e) {
	            		e.printStackTrace();
	            		UiUtils.showShortBottomToast(SearchFileManager.this.activity, SearchFileManager.this.activity.getResources().getString(R.string.failureRename) + " " + e.getMessage());
	        		}
                }
            });
	     dialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getResources().getString(R.string.cancel), 
	    		 new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialogInterface, int i) {
	                          dialog.dismiss();
	                    }
	            });
	     dialog.show();
		
	}
	
	/**
	 * Builds the row context menu, adding each item with an Action ordinal id so that
	 * onContextItemSelected can map it back. The row is looked up in results by position.
	 */
	public void buildContextMenu(ContextMenu menu, View v,
	        ContextMenu.ContextMenuInfo menuInfo) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		ParamMap entry = results.get(info.position);
		String path = (String)entry.get("filepath");
		
		menu.setHeaderTitle("");
  	      // The text viewer entry appears when the MIME conversion method is "TXT", or when it is
  	      // any other non-empty method and a cached text copy exists for the path.
  	      if (SearchSettings.isTextViewerEnabled(activity)) {
	    	  	String ext = FileUtils.getPathExtension(path);
	    	  	String mime = MimeTypeTable.getInstance(activity).getConversionMethod(ext);
	    	  	if ((mime != null && mime.equals("TXT")) ||
	    	  			(mime != null && !mime.equals("") && getCachedTextPath(path) != null)) {	    	  	
	    	  		menu.add(0, Action.OPEN_INTERNAL_VIEWER.ordinal(), 0,
	    	  				activity.getResources().getString(R.string.viewText));
	    	  	}
	      }
  	      	if (SearchConfig.downloadEnabled) {
  	      menu.add(0, Action.DOWNLOAD.ordinal(), 0,
                 activity.getResources().getString(R.string.DownloadVerb));
  	      	}
            menu.add(0, Action.OPEN.ordinal(), 0,
            		activity.getResources().getString(R.string.open));
            if (SearchConfig.showOpenFolder) {
            	menu.add(0, Action.OPEN_FOLDER.ordinal(), 0,
                		activity.getResources().getString(R.string.openFolder));
            }
		    menu.add(0, Action.SHARE.ordinal(), 0, activity.getResources().getString(R.string.send));
	}
	
	/**
	 * The cached text copy is named from the path's hashCode, which can be negative, for example
	 * cacheDirectory + "/-123.txt". The path is returned only when caching is on and that file
	 * exists; otherwise the method returns null.
	 */
	private String getCachedTextPath(String path) {
		  String ext = FileUtils.getPathExtension(path);
		  String ret = null;
		  if (SearchSettings.isCacheEnabled(activity)) {
			  ret = SearchConfig.cacheDirectory + "/" + path.hashCode() + ".txt";
		  }
		  File f = new File(ret == null ? "" : ret);
		  if (!f.exists()) {
			  ret = null;  
		  }
		  return ret;
	}
	
	/**
	 * Turns on selection mode with an empty selection table, dropping any earlier selection.
	 */
	public void enableMultiSelect(Activity activity){
		if (adapter != null) {
			adapter.selectable = true;
			adapter.selectedPaths = new Hashtable<String, String>();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Adds the path of every adapter item, up to the size of results, to the selection. Paths
	 * already selected are left as they are.
	 */
	private void selectAllResults(Activity activity){
		if (results != null) {
			for (int i=0;i<results.size();i++){
				ParamMap entry = (ParamMap)adapter.getItem(i);
	    		String filepath= (String)entry.get("filepath");
	    		if (adapter != null && !adapter.selectedPaths.containsKey(filepath)) {
	    			adapter.selectedPaths.put(filepath, filepath);
	    		}
			}	
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Empties the selection but stays in multi-select mode.
	 */
	private void clearSelection(Activity activity){
		if (results != null) {
			adapter.selectedPaths.clear();
			adapter.notifyDataSetChanged();
		}
	}

	
	/**
	 * Leaves selection mode, drops every selected path and tells the user with a toast.
	 */
	private void disableMultiSelect(Activity activity){
		if (adapter != null) {
			adapter.selectable = false;
	    	UiUtils.showShortCenterToast(activity, getResources().getString(R.string.multiSelectOff));
			adapter.selectedPaths = new Hashtable<String, String>();
			adapter.notifyDataSetChanged();
		}
	}
	/**
	 * Every id except R.id.action_search is an Action ordinal. Delete, download, select all and
	 * unselect all act only in multi-select mode. The method always returns true after passing the
	 * item to super.
	 */
	@Override
		public boolean onOptionsItemSelected(final MenuItem item) {
			if (item.getItemId() == R.id.action_search) {
				toggleSearch();
			} else if (item.getItemId() == Action.SORT.ordinal()){
				showSortFieldDialog();
            } else if (item.getItemId() == Action.OPEN_INTERNAL_VIEWER.ordinal()){
            	Intent intent = createViewerIntent();
				TextViewerActivity.testMode = true; 
				startActivityForResult(intent, 1009);
            } else if (item.getItemId() == Action.ADD_WEBPAGE.ordinal()) {
            	showUrlDialog(activity);
            	return true;
            }  else if (item.getItemId() == Action.BROWSE.ordinal()){
				browseFolder();
			} else if (item.getItemId() == Action.DELETE.ordinal()){
            	if (adapter.selectable) {
            		deleteSelected();
            	}
			} else if (item.getItemId() == Action.DOWNLOAD.ordinal()){
            	if (adapter.selectable) {
            		downloadSelected();
            	}
            } else if (item.getItemId() == Action.MULTISELECT.ordinal()){
            	if (!adapter.selectable) {
            		enableMultiSelect(this);
            	} else {
            		disableMultiSelect(this);
            	}
			} else if (item.getItemId() == Action.CLEAR_CACHE.ordinal()){
            	clearCache();
            } else if (item.getItemId() == Action.STOP.ordinal()){
            	stopSearchTask();
            } else if (item.getItemId() == Action.SELECTALL.ordinal()){
            	if (adapter.selectable) {
            		selectAllResults(this);
            	}
            } else if (item.getItemId() == Action.UNSELECTALL.ordinal()){
            	if (adapter.selectable) {
            		clearSelection(this);
            	}
            } else if (item.getItemId() == Action.FILE_TYPES.ordinal()) {
				showFileTypeDialog();
			}
			// super still sees every item, including those handled above.
			super.onOptionsItemSelected(item);
			return true;
		}

	private void clearCache(){
		CacheUtils.clearCache(activity);
		UiUtils.showShortCenterToast(activity, getResources().getString(R.string.cacheCleared));
	}
	
	
	/**
	 * Collects every result whose path is selected, deletes those files in one background call,
	 * then removes the same entries from results and refreshes the list.
	 */
	private void deleteSelected() {
		if (results != null) {
			ArrayList<ParamMap> selectedEntries = new ArrayList<ParamMap>();
			ArrayList<String> selectedFilePaths = new ArrayList<String>();
			for (int i = 0; i < results.size(); i++) {
				ParamMap entry = results.get(i);
	    		String filepath= (String)entry.get("filepath");
	    		if (adapter != null && adapter.selectedPaths.containsKey(filepath)) {
	    			UiUtils.logDebug("SearchFileManager","Adding to Delete: " + i + ", Filepath=" + filepath);
        			selectedEntries.add(entry);
        			selectedFilePaths.add(filepath);
	        	}	
			}
	    	String[] fpaths = (selectedFilePaths.toArray(new String[selectedFilePaths.size()]));
	    	
	    	FileUtils.deleteFilesInBackground(activity, fpaths);
	    	
	    	for (int i = 0; i < selectedEntries.size(); i++) {
     			ParamMap entry = selectedEntries.get(i);
     			// Removal is done after the scan loop, so results is never shrunk while it is
     			// being indexed.
     			results.remove(entry);
     		}
	    	
	    	adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Starts one download per selected result, passing searchUrl as the referer. If none is
	 * selected, a toast appears and the screen stays open.
	 */
	private void downloadSelected() {
		if (results != null) {
			boolean success = false;
			for (int i = 0; i < results.size(); i++) {
				ParamMap entry = results.get(i);
	    		String filepath= (String)entry.get("filepath");
	    		String filename= (String)entry.get("filename");
	    		if (adapter != null && adapter.selectedPaths.containsKey(filepath)) {
	    			UiUtils.logDebug("SearchFileManager","Downloading: " + i + ", Filepath=" + filepath);
	    			// Each selected entry gets its own download. The follow-up activity is started,
	    			// and this screen finished, once after the loop.
	    			startDownloadService(activity, filepath, filename, searchUrl);
	    			success = true;
	        	}	
			}
	    	// After at least one download, downloadThenShare runs with download and share both
	    	// false: it only starts SearchConfig.activityClass and finishes this activity.
	    	if (!success) {
	    		UiUtils.showShortCenterToast(activity, getResources().getString(R.string.noFilesSelected));
	    	} else {
	    		downloadThenShare(activity, searchUrl, null, false, false, searchUrl);
	    	}
		}
	}
	
	/**
	 * Optionally starts the download service, always starts SearchConfig.activityClass through
	 * shareUrl, and then finishes p in every case.
	 */
	public void downloadThenShare(Activity p, String url, String text, boolean download, boolean share, String referer){

		if (download){
			startDownloadService(p, url, text, referer);
		}
		shareUrl(p, share, url, referer);
		
		p.finish();
		
	}

	/**
	 * With share on, the intent gets the text/plain type and carries the URL and referer as
	 * extras; with share off it is a plain start of the configured activity.
	 */
	public void shareUrl(Activity p, boolean share, String url, String referer) {

		Intent i = new Intent(p, SearchConfig.activityClass);

		if (share){
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, url);
            i.putExtra("referer", referer);
		}
		p.startActivity(i);
	}
	
	/**
	 * Sends SearchConfig.urlIntentAction to SearchConfig.serviceClass with the url, referer and
	 * base file name.
	 */
	public static synchronized void startDownloadService(Activity activity, String url, String fileName, String referer){
		Intent intent = createServiceIntent(activity, SearchConfig.urlIntentAction);
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
        bundle.putString("referer", referer);
  		bundle.putString("filebasename", fileName);
  		// autorename is always sent as true.
  		bundle.putBoolean("autorename", true);
  		// Pass the bundle to the intent.
  		intent.putExtras(bundle);

  	   
       activity.startService(intent);
       UiUtils.logDebug("SearchFileManager","startDownloadService: " + fileName);

	}
	
	/**
	 * The intent's action is the given action, here SearchConfig.urlIntentAction, and it targets
	 * SearchConfig.serviceClass.
	 */
	public static Intent createServiceIntent(Context c, String action) {
		return new Intent(action, null, c, SearchConfig.serviceClass);
	}


	/**
	 * Lets the user choose the field to sort the results by.
	 */
	public void showSortFieldDialog() {

		// Pre-conditions.
		if (adapter == null || adapter.items == null || adapter.items.size() == 0) {
			UiUtils.postToast(this, handler, getResources().getString(R.string.noFilesFound));
			return;
		}


		// The label order fixes the indexes that showSortOrderDialog switches on: name 0, path 1,
		// type 2, then date and size only when their columns are enabled. Hiding the date column
		// moves size to index 3.
		ArrayList<String> list = new ArrayList<String>();
		list.add(activity.getResources().getString(R.string.filename));
		list.add(activity.getResources().getString(R.string.path));
		list.add(activity.getResources().getString(R.string.type));
		if (SearchConfig.showDateColumn){
			list.add(activity.getResources().getString(R.string.date));
		}
		if (SearchConfig.showSizeColumn){
			list.add(activity.getResources().getString(R.string.size));
		}
		
		final CharSequence[] options = list.toArray(new CharSequence[list.size()]);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(activity.getResources().getString(R.string.sort));

		builder.setSingleChoiceItems(
				options,
				this.sortChoice,
				new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int item) {
			        	showSortOrderDialog(item);
						dialog.cancel();

					}
				}
				);
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Shared by every comparator here. Each apply method sets it just before sorting, and
	 * applyRankSort forces it to true.
	 */
	private static boolean sortAscending = false;

	/**
	 * The last chosen order, 0 for ascending and 1 for descending, preselected the next time the
	 * dialog opens. -1 means nothing is preselected.
	 */
	private static int sortOrder = -1;
	/**
	 * Lets the user choose ascending or descending order for the given sort field
	 * and sorts the results.
	 * @param sortMethod index of the sort field
	 */
	public void showSortOrderDialog(final int sortMethod) {
		// Pre-conditions.
		if (adapter == null || adapter.items == null || adapter.items.size() == 0) {
			UiUtils.postToast(this, handler, activity.getResources().getString(R.string.noFilesFound));
			return;
		}
		// Offers ascending as index 0 and descending as index 1. The chosen index becomes asc =
		// item == 0.
		ArrayList<String> list = new ArrayList<String>();
		list.add(activity.getResources().getString(R.string.ascending));
		list.add(activity.getResources().getString(R.string.descending));
		final CharSequence[] options = list.toArray(new CharSequence[list.size()]);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(activity.getResources().getString(R.string.order));
		builder.setSingleChoiceItems(
				options,
				sortOrder,
				new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int item) {
						// The sortMethod index is the position of the label picked in
						// showSortFieldDialog. Cases 0 to 4 are name, path, type, date and size;
						// without the date label, 3 is size.
						sortChoice = sortMethod;
			        	sortOrder = item;
			        	boolean asc = item == 0;
			        	switch (sortMethod) {
						case 0:
							applyNameSort(asc);
							break;
						case 1:
							applyPathSort(asc);
							break;
						case 2:
							applyTypeSort(asc);
							break;
						case 3:
							// When the date column is off there is no break, so case 3 falls
							// through into case 4 and sorts by size.
							if (SearchConfig.showDateColumn) {
								applyDateSort(asc);
								break;
							}
						case 4:
							applySizeSort(asc);
							break;
						default:
							break;
						}
			        	// The sorts reorder adapter.items in place, so the list view has to be
			        	// told to redraw.
			        	adapter.notifyDataSetChanged();
						dialog.cancel();
					}
				}
				);
		AlertDialog alert = builder.create();
		alert.show();
	}
	private void applyNameSort(boolean asc) {
		sortAscending = asc;
		Collections.sort(adapter.items, sortByName);
	}
	
	private void applyPathSort(boolean asc) {
		sortAscending = asc;
		Collections.sort(adapter.items, sortByPath);
	}

	private void applyTypeSort(boolean asc) {
		sortAscending = asc;
		Collections.sort(adapter.items, sortByType);
	}

	/**
	 * Static because the main-thread Runnable posted by the static searchFiles calls it.
	 */
	private static void applyRankSort(boolean asc) {
		sortAscending = asc;
		Collections.sort(adapter.items, rankComparator);
	}

	private void applySizeSort(boolean asc) {
		sortAscending = asc;
		Collections.sort(adapter.items, sortBySize);
	}


	private void applyDateSort(boolean asc) {
		sortAscending = asc;
		Collections.sort(adapter.items, sortByDate);
	}
	

	/**
	 * The last chosen sort field index, preselected in showSortFieldDialog. -1 means nothing is
	 * preselected.
	 */
	private int sortChoice = -1;

	public Comparator<ParamMap> sortByName = new Comparator<ParamMap>(){
       	public int compare(ParamMap o1, ParamMap o2) {
       				return compareNames(o1, o2);
   		}
   		public int compareNames(ParamMap e1, ParamMap e2) {
   		   			String name1=(String)e1.get("filename");
   		   			String name2=(String)e2.get("filename");
   		   			// Only the part after the last "/" is compared, ignoring case. For example
   		   			// "x/B.txt" against "y/a.pdf" compares "B.txt" with "a.pdf", and "a.pdf" comes
   		   			// first when ascending.
   		   			name1 = name1.substring(name1.lastIndexOf("/")+1);
   		   			name2 = name2.substring(name2.lastIndexOf("/")+1);
   		   		
   		   			if (sortAscending) {
   		   				return name1.compareToIgnoreCase(name2);
   		   			} else {

   		   				return name1.compareToIgnoreCase(name2) * -1;
   		   			}
   		}

    };
    
    public Comparator<ParamMap> sortByPath = new Comparator<ParamMap>(){
       	public int compare(ParamMap o1, ParamMap o2) {
    				return comparePaths(o1, o2);
		}
		public int comparePaths(ParamMap e1, ParamMap e2) {
		   			String path1=(String)e1.get("filepath");
		   			String path2=(String)e2.get("filepath");
		   		
		   			if (sortAscending) {
		   				return path1.compareToIgnoreCase(path2);
		   			} else {
		   				return path1.compareToIgnoreCase(path2) * -1;
		   			}
		}
	};

    public Comparator<ParamMap> sortBySize = new Comparator<ParamMap>(){
       	public int compare(ParamMap o1, ParamMap o2) {
    				return compareSizes(o1, o2);
		}
		public int compareSizes(ParamMap e1, ParamMap e2) {
		   			// Parses the "filesize" string of each entry. Entries built by searchFiles and
		   			// message 1023 hold "" there, which counts as 0.
		   			String text1=(String)e1.get("filesize"), text2=(String)e2.get("filesize");
		   			long size1=TextUtils.isEmpty(text1) ? 0 : Long.parseLong(text1);
		   			long size2=TextUtils.isEmpty(text2) ? 0 : Long.parseLong(text2);
		   		
		   			if (sortAscending) {
		   				if (size1 > size2) {
		   					return 1;
		   				} else {
		   					return -1;
		   				}	
		   			} else {
		   				if (size1 <= size2) {
		   					return 1;
		   				} else {
		   					return -1;
		   				}			   				
		   			}
		   			
		}
	};

    public Comparator<ParamMap> sortByType = new Comparator<ParamMap>(){
       	public int compare(ParamMap o1, ParamMap o2) {
    				return compareTypes(o1, o2);
		}
		public int compareTypes(ParamMap e1, ParamMap e2) {
			String name1=(String)e1.get("filename");
			String name2=(String)e2.get("filename");
			// With no dot, lastIndexOf gives -1, so the whole name serves as the extension. For
			// example "notes" is compared as "notes".
			String ext1 = name1.substring(name1.lastIndexOf(".")+1);
			String ext2 = name2.substring(name2.lastIndexOf(".")+1);
		   		
		   			if (sortAscending) {
		   				return ext1.compareToIgnoreCase(ext2);
		   			} else {
		   				return ext1.compareToIgnoreCase(ext2) * -1;
		   			}
		}
	};

    /**
     * Orders MIME group names by the group's sortOrder, then by name ignoring case. A name that is
     * not a group gets -1. buildFileTypeLists uses this order for the file type dialog, whose
     * index 0 is the entry that toggles all the others.
     */
    public Comparator<String> sortByCategory = new Comparator<String>(){
       	public int compare(String o1, String o2) {
    			return compareCategories(o1, o2);
		}
		public int compareCategories(String e1, String e2) {
			MimeTypeTable.MimeGroup grp1=MimeTypeTable.getInstance(activity).groups.get(e1);
			MimeTypeTable.MimeGroup grp2=MimeTypeTable.getInstance(activity).groups.get(e2);

			Integer i1 = -1;
			Integer i2 = -1;
			if (grp1 != null){
				i1 = grp1.sortOrder;
			}
			if (grp2 != null){
				i2 = grp2.sortOrder;
			}
			
			int result = i1.compareTo(i2);
			if (result == 0){
				return e1.compareToIgnoreCase(e2);
			}
			return result;
		}
	};


    
    public Comparator<ParamMap> sortByDate = new Comparator<ParamMap>(){
       	public int compare(ParamMap o1, ParamMap o2) {
    				return compareDates(o1, o2);
		}
		public int compareDates(ParamMap e1, ParamMap e2) {
		   			String date1=(String)e1.get("filedate");
		   			String date2=(String)e2.get("filedate");
		   		
		   			if (sortAscending) {
		   				return date1.compareToIgnoreCase(date2);
		   			} else {
		   				return date1.compareToIgnoreCase(date2) * -1;
		   			}
		}
	};
	
	/**
	 * Rebuilds the whole menu every time it is invalidated, which happens in onCreate and whenever
	 * search input is disabled or enabled. It reflects the current searching and selection state.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		getMenuInflater().inflate(R.menu.search_menu, menu);

			MenuItem searchViewItem = menu.findItem(R.id.action_search);
			// While a search runs, the search item shows the progress layout in place of its icon.
			if (searching) {
				MenuItemCompat.setActionView(searchViewItem,
						R.layout.actionbar_indeterminate_progress);
			} else {
				MenuItemCompat.setActionView(searchViewItem, null);
			}


		SearchManager searchManager = (SearchManager) SearchFileManager.this.getSystemService(Context.SEARCH_SERVICE);

		final SearchView searchView = (SearchView) SearchFileManager.this.getSupportActionBar().getCustomView();
		if (searchView != null) {
			if (searchText != null) {
				searchView.setQuery(searchText,false);
			}
			searchView.setSearchableInfo(searchManager.getSearchableInfo(SearchFileManager.this.getComponentName()));
			searchView.onActionViewExpanded();
		}
		// While searching, a changed query stops the search and puts the old query back. Otherwise
		// the new text becomes searchText and the summary follows. Submitting toggles the search.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				if (!searchText.equals(newText)) {
					if (searching) {
						stopSearchTask();
						searchView.clearFocus();
						searchView.setQuery(searchText, false);
					} else {
						SearchFileManager.searchText = newText;
						updateFilterSummary();
					}
				}
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				toggleSearch();
				return true;
			}

		});
        searchView.clearFocus();

		
        // Each option item below uses an Action ordinal as its id so that onOptionsItemSelected
        // can match it.
        if (SearchConfig.downloadEnabled) {
       	menu.add(0, Action.DOWNLOAD.ordinal(), 0,
                activity.getResources().getString(R.string.DownloadVerb))
                .setIcon(android.R.drawable.ic_menu_save);
        }
        menu.add(0, Action.FILE_TYPES.ordinal(), 0,
				activity.getResources().getString(R.string.Filter))
                .setIcon(android.R.drawable.ic_menu_edit);

        if (SearchConfig.showSettingsMenu) {
        menu.add(0, Action.SETTINGS.ordinal(), 0,
				activity.getResources().getString(R.string.settings))
				.setIcon(android.R.drawable.ic_menu_manage);
        }

		if (searching) {
			menu.add(0, Action.STOP.ordinal(), 0,
                    activity.getResources().getString(R.string.stopSearch))
                    .setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		}

		String fileMethod = " " + activity.getResources().getString(R.string.all);
		
		String groupMethod = activity.getResources().getString(R.string.multiSelect);
		if (SearchConfig.multiSelectEnabled){
			if (adapter.selectable) {
				groupMethod = activity.getResources().getString(R.string.singleSelect);
				groupMethod = " " + activity.getResources().getString(R.string.selected);
			}
		}
        
        if (SearchConfig.showTestViewer) {
            menu.add(0, Action.OPEN_INTERNAL_VIEWER.ordinal(), 0,
            		"Open Test Text Viewer (Debug)");
        }
	      
  	      menu.add(0, Action.ADD_WEBPAGE.ordinal(), 0,
  	        		activity.getResources().getString(R.string.getFilesFromWebPage));

	      menu.add(0, Action.SORT.ordinal(), 0,
	    		  activity.getResources().getString(R.string.sort)).setIcon(android.R.drawable.ic_menu_sort_by_size);
	    if (adapter.selectable) {
	    	  
	    	  menu.add(0, Action.SELECTALL.ordinal(), 0,
		    		  activity.getResources().getString(R.string.selectAll)).setIcon(android.R.drawable.ic_menu_agenda);
	    	  menu.add(0, Action.UNSELECTALL.ordinal(), 0,
		    		  activity.getResources().getString(R.string.unselectAll)).setIcon(android.R.drawable.ic_menu_agenda);
	    }
	      
	      super.onPrepareOptionsMenu(menu);
  	      
	      // Only the first two items, or fewer when the menu is shorter, are forced onto the
	      // action bar.
	      for (int i=0;i<menu.size() && i < 2;i++) {
      		MenuItem mitem = menu.getItem(i);
            MenuItemCompat.setShowAsAction(mitem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
	      }

		return true;
	}

	/**
	 * When idle, this clears the list and scans the links already fetched, using the current query
	 * and filters; it does not fetch the page again. When a search is running, it stops the search
	 * instead.
	 */
	protected static void toggleSearch() {
		if (searching) {
			UiUtils.logDebug("SearchFileManager","Stopping Search");
			stopSearchTask();
		} else {
			stopSearch=false;
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			refreshAdapter(true);
			startScan();
		}
	}

	/**
	 * Only the link fetch is cancelled directly. A running ScanTask stops when searchFiles next
	 * checks stopSearch.
	 */
	public static void stopSearchTask(){
		stopSearch = true;
		if (linkTask != null) {
			linkTask.cancelFetch();
		}
	}

	private static ScanTask scanTask = null;
	/**
	 * A new ScanTask is created for each scan, because an AsyncTask instance can run only once.
	 */
	public static void startScan() {
		
		UiUtils.logDebug("SearchFileManager","Started scanning: " + currentDir.getPath());
		
		scanTask = new ScanTask();
		scanTask.execute(); 
	}

	/**
	 * doInBackground runs off the main thread. UI changes go through handler messages 1016 and
	 * 1017 and the matches searchFiles posts, and onPostExecute runs on the main thread.
	 */
	private static class ScanTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			
			searching=true;
			// notifySearchStart sets stopSearch back to false, so a stop requested before this
			// point has no effect on the new scan.
			notifySearchStart();
			
        	UiUtils.logDebug("SearchFileManager","Finished scanning...");
        	

        	startTimeListener();

			// Old text matches are dropped before the new pass. searchFiles runs only when there
			// is a URL.
			textMatches.clear();
			if (searchUrl != null) {
				searchFiles();
			}
        	
			return null;
			
		}
		/**
		 * Runs on the main thread after the matches posted by searchFiles are queued, then stops
		 * the timer and sends message 1017.
		 */
		@Override
		protected void onPostExecute(Void result) {
			searching=false;
			stopTimeListener();
			notifySearchFinish();
		}

		/**
		 * A cancelled scan clears only the searching flag. The timer and the 1017 message are left
		 * to onPostExecute.
		 */
		@Override
		protected void onCancelled() {
			searching=false;
		}
	}

	public static void onScanIdle(){
	}

	public void onSaveExtras(Bundle extras){
	}
	
	/**
	 * Set by ScanTask, LinkFetchTask and cancelFetch. toggleSearch, the menu and the query
	 * listener read it to choose between starting and stopping.
	 */
	public static boolean searching=false;
	public static int iconSize=0;


	public static boolean hasDates;
	
	@Override
	public void onResume() {
	    super.onResume();
	}
			
	/**
	 * Reads the "firstTime" preference, which is true until markFirstRunDone commits false.
	 */
	protected boolean isFirstRun(){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getBoolean("firstTime", true);
	}
	protected void markFirstRunDone(){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e=prefs.edit();
		e.putBoolean("firstTime", false);
		e.commit();
	}

	@Override
	public void onReady(){
		
	}
	
	protected boolean scrolling;
	
	/**
	 * Example: with lastResultCount 5 and 8 items, the list is notified and 8 is stored, so the
	 * next call with 8 items does nothing. force skips both the scroll check and the growth check.
	 */
	private void refreshList(boolean force) {
        	if (adapter.items != null) {
        		
            	if (scrolling && !force) {
            		scrolling = false;
            		return;
            	}
        		UiUtils.logDebug("refresh","Refreshing: " + lastResultCount + ":" +  adapter.items.size());
        		if (lastResultCount < adapter.items.size() || force) {
        			adapter.notifyDataSetChanged();
        		}
        		lastResultCount = adapter.items.size();
        	}
	}
    
    /**
     * Creates the handler that background code uses to reach the UI. It acts on the "message_type"
     * value only while the activity is not finishing.
     */
    @Override
    public void afterCreate() {
    	handler = new Handler() { 
	        public synchronized void handleMessage(Message msg) { 
	            Bundle b = msg.getData();
	            Integer msgType = (Integer)b.get("message_type");
	            if (msgType != null && msgType == 2) {
	            	// Messages of type 2 are not handled here.
	            } else if (msgType != null && msgType == 1022) {
	            	// Message 1022 comes from the timer thread and shows rows that arrived since
	            	// the last refresh, unless a scroll is in progress.
	            	if (!SearchFileManager.this.isFinishing()){
	            			refreshList(false);
	            	}
	            } else if (msgType != null && msgType == 1016) {
		            	// Message 1016 marks a search start: the button turns into a cancel icon
		            	// and input is locked.
		            	if (!SearchFileManager.this.isFinishing()){
			            	refreshList(false);
			            	searchButton.setBackgroundResource(android.R.drawable.ic_menu_close_clear_cancel);
							disableSearchInput();
            		}
	            } else if (msgType != null && msgType == 1017) {
	            	UiUtils.logDebug("SearchFileManager","EVENT_SEARCH_FINISH");
		            	// Message 1017 marks the end: a forced refresh shows the final list, and
		            	// the search icon and input come back.
		            	if (!SearchFileManager.this.isFinishing()){
		            		refreshList(true);
		            		searchButton.setBackgroundResource(android.R.drawable.ic_menu_search);
							enableSearchInput();

		            	}
	            } else if (msgType != null && msgType == 1023) {
            	// Message 1023 adds an entry with the "file" path and empty optional columns, but
            	// no "filename".
            	if (!SearchFileManager.this.isFinishing()){
	            	String fpath = (String)b.get("file");
					UiUtils.logDebug("SearchFileManager", "Add file: " + fpath);
					ParamMap entry = new ParamMap();
					entry.put("filepath", fpath);
					if (SearchConfig.showSizeColumn){
						entry.put("filesize", "");
					}
					if (SearchConfig.showDateColumn){
						entry.put("filedate", "");
					}
					if (SearchConfig.showExtraColumn){
						entry.put("fileextra", "");
					}
					// No notify here. The row appears at the next refreshList, triggered by the
					// timer or by the end of the search.
					adapter.items.add(entry);
            	}
			} else if (msgType != null && msgType == 10 && (launchUri != null || savedExtras != null)) {
				  // Message 10 replays the stored launch URI or extras and starts a search at
				  // once.
				  readLaunchArgs(launchUri, savedExtras);
				  startSearch(searchUrl, activity, false, true);
			 }
    	}
	  };
    }

	/**
	 * Sends 1016 through the shared handler from whichever thread calls it.
	 */
	public static void notifySearchStart(){
		stopSearch = false;
		UiUtils.sendMessageType(handler, 1016);
	}
	/**
	 * Sends 1017, then sets stopSearch so that any loop still running ends, and calls the
	 * onTimerIdle hook.
	 */
	public static void notifySearchFinish(){
		UiUtils.sendMessageType(handler, 1017);
		stopSearch=true;
		onTimerIdle();
	}
	/**
	 * Locks both the layout input and the action bar SearchView. The menu is invalidated so the
	 * stop item and the progress view appear.
	 */
	private void disableSearchInput(){
		searchInput.setEnabled(false);
		SearchView searchView = (SearchView) getSupportActionBar().getCustomView();
		searchView.setInputType(InputType.TYPE_NULL);
		searchView.clearFocus();
		supportInvalidateOptionsMenu();
	}
	private void enableSearchInput(){
		searchInput.setEnabled(true);
		SearchView searchView = (SearchView) getSupportActionBar().getCustomView();
		searchView.setInputType(InputType.TYPE_CLASS_TEXT);
		supportInvalidateOptionsMenu();
	}



	/**
	 * Runs for every returning activity, including settings (1001), the viewer (1009) and the
	 * browser (10001). Each return rebuilds the adapter, enables multi-select and toggles the
	 * search, which starts a rescan when idle or stops a running one.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		if (resultCode == 10001) {
			String currDir = intent.getExtras().getString("currDir");
			if (currDir != null && !currDir.equals("")) {
				currentDir = new File(currDir);
				SearchSettings.saveLastDir(this, currDir);
				onDirectoryChanged();
			}
		}
		// The old adapter's imageLoader is stopped inside createAdapter before the new adapter
		// replaces it.
		adapter = createAdapter();
		enableMultiSelect(this);
		toggleSearch();
		
	}

	public void onDirectoryChanged() {
		
	}

	/**
	 * With reset, the count and the adapter's items are cleared before the adapter is reattached
	 * to resultList. Fast scroll is turned off each time, and then the onScanIdle hook runs.
	 */
	public static void refreshAdapter(boolean reset) {
		if (reset) {
			lastResultCount = 0;
			if (adapter != null ) {
   	        	adapter.clear();
            }
		}
        resultList.setAdapter(adapter);
        resultList.setItemsCanFocus(false); 
        resultList.setFastScrollEnabled(false);
        onScanIdle();
	}
	
	
	/**
	 * Binds "filepath", "filesize" and "filedate" to the path, size and date views. Image and
	 * video previews need both the SearchConfig flag and the user setting.
	 */
	public UrlListAdapter createAdapter(){
       	// The adapter replaced here takes its loader thread with it.
       	if (adapter != null)
       		adapter.imageLoader.stop();
       	adapter = new UrlListAdapter(activity, 
    			results, fileRowLayout,
    			new String[]{"filepath","filesize","filedate"},
    			new int[]{filePathId,fileSizeId, fileDateId},
    			fileNameId, filePathId, fileTypeId, fileSizeId, fileDateId, fileCheckId, fileExtraId,
    			R.drawable.geturl,
    			false,
    			SearchConfig.showIcons, SearchConfig.showThumbnails,
    			SearchConfig.showImagePreviews && SearchSettings.isImagePreviewEnabled(activity),
    			SearchConfig.showVideoPreviews && SearchSettings.isVideoPreviewEnabled(activity));
        adapter.showExtra = SearchConfig.showDateColumn;
        adapter.showSize = SearchConfig.showSizeColumn;
        adapter.showPath = SearchConfig.showPath;

        // Icon size: with showThumbnails, the iconSize computed in onCreate is used. Otherwise it is
        // 48dp, converted to pixels.
        if (SearchConfig.showThumbnails) {
        	adapter.setIconSize(iconSize);
        } else {
        	adapter.setIconSize(DisplayUtil.dpToPx(activity, 48));
        }
        return adapter;
	}
	public void onTypeClick() {}

	public void onSortClick() {}
	public void onOrderClick() {}
	public void onDirClick() {}

	/**
	 * The viewer gets its data through static fields on TextViewerActivity, which must be set
	 * before the activity starts. Missing match data shows a toast, but the viewer still opens.
	 */
	public void openTextViewer(Activity activity, String url, ParamMap entry) {

		Intent intent = createViewerIntent();
		TextViewerActivity.testMode = false; 
		TextViewerActivity.filePath = url;
		TextViewerActivity.documentHolder = entry;
		String fpath = (String)entry.get("filepath");
		TextViewerActivity.markupData = textMatches.get(fpath);
		if (TextViewerActivity.markupData == null){
	    	UiUtils.showLongCenterToast(activity, getResources().getString(R.string.noMatches));		
		}
		startActivityForResult(intent, 1009);

		
	}
	
	public Intent createViewerIntent() {
		return new Intent(getBaseContext(), TextViewerActivity.class);
	}

    /**
     * Same launch handling as the end of onCreate, for intents that reach the running activity.
     */
    @Override
    public void onNewIntent(Intent intent) {
    	Uri uri = intent.getData();
		Bundle extras = intent.getExtras();
		
		this.readLaunchArgs(uri, extras);
		boolean searchNow = false;
		if (extras != null) {
			searchNow = extras.getBoolean("searchNow");
		}

		startSearch(searchUrl, activity, false, searchNow);
		
    }
    
    /**
     * A URI takes priority. Without one, the "url" extra is used, then EXTRA_TEXT together with
     * "extraUrls". With neither a URI nor extras, the static searchUrl keeps its last value.
     */
    public void readLaunchArgs(Uri uri, Bundle extras) {
    	if (uri != null) {
	    	searchUrl = uri.toString();
		} else if (extras != null) {
			searchUrl = extras.getString("url");   
			if (searchUrl == null || searchUrl.equals("")) {
				searchUrl = extras.getString(android.content.Intent.EXTRA_TEXT);   
				extraUrls = (ArrayList<String>)extras.getSerializable("extraUrls");
			}
			// The "HTML.Contents" extra is read whenever extras are present. When set, it makes
			// fetchLinks parse this HTML instead of downloading the page.
			htmlContents = extras.getString("HTML.Contents");
			
			// Extras without any URL leave searchUrl as "", which makes startSearch show the URL
			// dialog unless HTML was supplied.
			if (searchUrl == null) {
				searchUrl="";
			}
		}
    }
    
	/**
	 * Fetches the links of the target page off the main thread, then starts the name scan from
	 * onPostExecute.
	 */
	private class LinkFetchTask extends AsyncTask<Void, Void, Void> {

		/**
		 * The user name and password pair from showAuthDialog, or null on the first attempt.
		 */
		public StringPair credentials;
		/**
		 * Set when fetching throws, so that the "no URLs" toast is not shown on top of an error or
		 * the login dialog.
		 */
		private boolean authFailed;
		@Override
		protected Void doInBackground(Void... params) {
			return fetchLinks(params);
		}
	    
		@Override
		protected void onPostExecute(Void result) {
			onLinksFetched(result);
		}
	 
		protected Void fetchLinks(Void... params) {
			
			searching=true;
			// Both lists are cleared in place, so the adapter built on results sees the same list
			// object emptied.
			if (links != null) {
				links.clear();
			}
			if (results != null) {
				results.clear();
			}
			
			// Locks the input and shows the cancel icon while links are fetched.
			UiUtils.sendMessageType(handler, 1016);
	        try {
	        	if (htmlContents != null) {
	        		links = SearchService.searchLocal(SearchFileManager.this, searchUrl, htmlContents, extraUrls);
	        	} else if (!SearchService.isExcludedHost(searchUrl)) {
	        			// The fetch receives the handler, the stored user agent, the credentials
	        			// and cacheEnabled. Its result replaces the links list. For an excluded
	        			// host, links stays cleared.
	        			links = SearchService.search(SearchFileManager.this, searchUrl, handler, 
		        			SearchConfig.userAgent, credentials, cacheEnabled, extraUrls);
	        	}
	        } catch (OkyException e) {
	        	// An OkyException leads to the login dialog, which must be shown on the main
	        	// thread, hence the post.
	        	authFailed = true;
	        	Handler mainHandler = new Handler(Looper.getMainLooper());
                 final Runnable r = new Runnable() {
                    public void run() {
                    	showAuthDialog(searchUrl);
                    }
                };

                mainHandler.post(r);
	        	
	        } catch (Exception e) {
	        	authFailed = true;
	        	e.printStackTrace();
	        	if (searching) {
					UiUtils.showLongCenterToast(activity, 
							getResources().getString(R.string.errorWhileGettingLinks) + ": " + e);
	        	}
	        }

			if (searching) {
				UiUtils.logDebug("SearchFileManager", "Got Links: " + (
					(links == null || links.isEmpty()) ? null : links.size())
					);
			}
			return null;
		}
		
		/**
		 * Runs on the main thread. It clears searching and always starts a scan, which finds
		 * nothing when links is null or empty.
		 */
		protected void onLinksFetched(Void result) {
			if (searching && (links == null || links.isEmpty()) && !authFailed) {
		    	UiUtils.showLongCenterToast(activity, getResources().getString(R.string.noURLsFound));
			}
			searching = false;
			startScan();
			
		}
		/**
		 * Cancels the task with interruption, asks SearchService to stop, unlocks input and shows
		 * a toast.
		 */
		public void cancelFetch() {
			cancel(true);
			SearchService.cancelSearch();
			searching=false;
			enableSearchInput();
			UiUtils.showLongCenterToast(activity, getResources().getString(R.string.cancel));
		}

		@Override
		protected void onCancelled() {
		}
	}
	private String htmlContents;
    /**
     * Static, so that the static stopSearchTask can cancel the fetch that is running.
     */
    private static LinkFetchTask linkTask=null;
    
    /**
     * Clears the list first, then creates and runs LinkFetchTask from a new low-priority thread.
     * linkTask is assigned inside that thread.
     */
    private void startLinkFetch(final Activity activity, final StringPair credentials) {
		refreshAdapter(true);
        Thread t = new Thread(new Runnable() {
	        public void run() {
	        	linkTask = new LinkFetchTask();
	        	linkTask.credentials = credentials;
	        	linkTask.execute();
	        }
        });
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
	}
    
	public void startSearch(String url, Activity a, boolean isPro, boolean isSearchNow) {
		if (url != null) {

			// The URL dialog is shown instead of fetching when searchNow is false, or when there
			// is neither a URL nor HTML.
			if ((url.equals("") && htmlContents == null) || !isSearchNow) {
				showUrlDialog(a);
				return;
			} 
			// With authPending set, the login dialog is shown instead of starting a fetch.
			if (!authPending) {
				startLinkFetch(a, null);
			} else {
				showAuthDialog(searchUrl);
			}
			
		}
	}

	private static ArrayList<String> extraUrls;
	
    public void showAuthDialog(final String mediaUrl){  
    	// When AppConfig.trialMode is false, only a toast is shown; the login dialog is built only
    	// in trial mode.
    	if (!AppConfig.trialMode){
		    	UiUtils.showLongCenterToast(activity, getResources().getString(R.string.HTTPAuthenticationDisabledCheckSettings));
    	} else {
	       	final Dialog dialog = new Dialog(activity);
	    	dialog.setContentView(R.layout.login_dialog);
	        
	    	dialog.setTitle("User Authentication");
	    	dialog.setCancelable(true);
	    	final EditText uname = (EditText) dialog.findViewById(R.id.username);
	    	final EditText passwd = (EditText) dialog.findViewById(R.id.passwd);
	    	TextView tview = (TextView) dialog.findViewById(R.id.body);
	    	tview.setText(mediaUrl + " Requires Authentication");
	    	Button btnOK = (Button) dialog.findViewById(R.id.OK);
	    	Button btnCANCEL = (Button) dialog.findViewById(R.id.CANCEL);
	    	// if button is clicked, close the custom dialog
	    	btnOK.setOnClickListener(new View.OnClickListener() {
	    		   @Override
	    		   public void onClick(View v) {
	    			     String user = uname.getText() + "";
	    			     String pw = passwd.getText() + "";
	    			     // OK starts a new fetch with the entered credentials in a fresh
	    			     // LinkFetchTask.
	    			     startLinkFetch(activity, new StringPair(user, pw));
	    			     dialog.cancel();
	    		   }
	    		});
	    	
	    	btnCANCEL.setOnClickListener(new View.OnClickListener() {
	 			   @Override
	 			   public void onClick(View v) {
	 					 dialog.cancel();
	 			   		}
	 			});
	        
	    	dialog.show();
    	}
    }	
	
	/**
	 * runTimeListener checks the flag about once a second, so the thread can take up to one more
	 * tick to end.
	 */
	public static void stopTimeListener(){
		listenerStopped = true;
	}
	
    /**
     * Every second, message 1022 is sent if results grew since the last tick. For example,
     * timerCount 3 and 7 results send the message and store 7. An interrupt is logged and the loop
     * continues.
     */
    public static void runTimeListener(){
        while (!listenerStopped) {
		    try {
			    UiUtils.logDebug("SearchFileManager", "mylist size = " + timerCount + " : " + results.size());
				if (timerCount < results.size()) {
                 	UiUtils.logDebug("SearchFileManager", "TimeListening sends message EVENT_SEARCH_REFRESH");
                 	UiUtils.sendMessageType(handler, 1022);
				}
				timerCount = results.size(); 
			    Thread.sleep(1000);
	        } catch (InterruptedException e) {
			    e.printStackTrace();
	        }
        }
    }
	private static boolean listenerStopped = false;
    private static Thread timerThread=null;

	/**
	 * Resets the stop flag and starts a new thread that runs runTimeListener. ScanTask calls this
	 * on its background thread at the start of each scan.
	 */
	public static void startTimeListener(){
    	if (!listenerStopped){
    		stopTimeListener();
    	}
		UiUtils.logDebug("Start","Start timeListener");
    	listenerStopped = false;
        timerThread = new Thread(new Runnable() {
            public void run() {
            	try {
                    runTimeListener();
                    //Block the current thread on the lock until the listener is stopped
                    synchronized (timerLock) {
                        while (!listenerStopped) 
                        	timerLock.wait();      
                        timerLock.notifyAll();
                    }
            	} catch (Exception e){
            		e.printStackTrace();
            	}
            }
        });
        timerThread.start();
	}

	public static void onTimerIdle(){}
	
	/**
	 * Dims the directory label when currentDir is not the root folder and restores it otherwise,
	 * then writes the summary from filterType and searchText. defaultBackground is captured once,
	 * the first time the label is dimmed.
	 */
	public void updateFilterSummary(){
		
		if (!currentDir.getPath().equals(SearchConfig.rootFolder)){
			if (defaultBackground == null) {
				defaultBackground = dirLabel.getBackground();
			}
			// The dimmed copy, built from the constant state, gets alpha 50, and defaultBackground
			// is kept for restoring later.
			Drawable dimmedBackground = defaultBackground.getConstantState().newDrawable();
			dimmedBackground.setAlpha(50);
			dirLabel.setBackgroundDrawable(dimmedBackground);
			
		} else {
			if (defaultBackground != null) {
			  try{
				dirLabel.setBackgroundDrawable(defaultBackground);
			  }catch(Error e){
				  UiUtils.logError("SearchFileManager","Could not set background: " + e.getMessage());
			  }
			} 
		}

		summary="Filters: "+filterType+" files containing: \"" + searchText +"\" in the file name.";
		filterSummary.setText(summary);

	}

	public String summary;


	public static int filterIndex = 0;
	public boolean cacheEnabled;

	Drawable defaultBackground;
	/**
	 * Check states for the file type dialog, kept in step with its label array. Being static, they
	 * survive activity recreation.
	 */
	private static boolean[] typeChecked;

    @Override
    public void openSettings() {
    	Intent intent = createSettingsIntent();
		startActivityForResult(intent, 1001);
    }
    
    public Intent createSettingsIntent() {
    	return new Intent(getBaseContext(), SearchSettings.class);
    }

	/**
	 * Builds two label arrays from the MIME groups. supportedTypeNames holds the groups with
	 * conversions, in alphabetical order. typeNames holds the all label plus every group, ordered
	 * by sortByCategory.
	 */
	private void buildFileTypeLists() {
		Set<String> keys = MimeTypeTable.getInstance(activity).groups.keySet();
		Set<String> set = new HashSet<String>();
		ArrayList<String> list = new ArrayList<String>();
		ArrayList<String> allList = new ArrayList<String>();

		for (Iterator<String> it=keys.iterator(); it.hasNext(); ) {
			  String f = it.next();
			  MimeTypeTable.MimeGroup grp = MimeTypeTable.getInstance(activity).groups.get(f);
			  if (grp.hasConversions){
		  		list.add(f);
			  }
		  	  allList.add(f);
		}
		Collections.sort(list);
		ArrayList<String> supportedList = new ArrayList<String>();
		supportedList.addAll(list);
		supportedTypeNames = supportedList.toArray(new CharSequence[supportedList.size()]);
		Collections.sort(allList);
		ArrayList<String> typeList = new ArrayList<String>();
		// The all label is added here, so it is included in typeNames but never in
		// supportedTypeNames.
		typeList.add(MimeTypeTable.allLabel);		
		typeList.addAll(allList);
		Collections.sort(typeList, sortByCategory);
		typeNames = typeList.toArray(new CharSequence[typeList.size()]);
	}

	private CharSequence[] typeNames;
	private CharSequence[] supportedTypeNames;
	/**
	 * The label most recently clicked in the type dialog, shown in the summary and used by
	 * setFileTypeFilter when called with a null name.
	 */
	public static String filterType = MimeTypeTable.allLabel;
	public static SearchMode searchMode = SearchMode.SEARCH_FILENAME;


	public Button filterButton;

	/**
	 * Shows the type labels as a multi-choice list. Text-in-file mode uses only the types with
	 * conversions. Each click updates the filters, dims or restores typeLabel and toggles the
	 * search.
	 */
	public void showFileTypeDialog() {
		CharSequence[] names = null;
		if (searchMode == SearchMode.SEARCH_TEXT_IN_FILE){
			names = supportedTypeNames;
		} else {
			names = typeNames;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle("File Type");

        for (int i=0;i<names.length;i++) {
    		if (names[i].equals(filterType)){
        	}
        }

		
        if (typeChecked == null) {
			typeChecked = new boolean[names.length];
        }
        
        // A final reference for the listener, so that clicks read the array that was actually
        // shown.
        final CharSequence[] typeSnapshot = names;
		
        builder.setMultiChoiceItems(
				names,
                typeChecked,
				
				new DialogInterface.OnMultiChoiceClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int item, boolean isChecked) {
					// The first entry toggles all other entries
					if (item == 0) {
						for (int i=1;i<typeChecked.length;i++) {
							typeChecked[i] = isChecked;
							((AlertDialog)dialog).getListView().setItemChecked(i, isChecked);
						}
					} 
		            
		        	// Every click, checked or unchecked, makes the clicked label the current
		        	// filterType.
		        	filterType = typeSnapshot[item] + "";
		        	SearchFileManager.this.setFileTypeFilter(typeSnapshot[item] + "", isChecked);
		        	// Any entry other than the first dims typeLabel, and the first entry restores
		        	// the background saved earlier.
		        	if (item > 0) {
			        	typeBackground = SearchFileManager.this.typeLabel.getBackground();
		
				    	Drawable dimmedBackground = typeBackground.getConstantState().newDrawable();
				    	dimmedBackground.setAlpha(50);
				    	SearchFileManager.this.typeLabel.setBackgroundDrawable(dimmedBackground);
		        	} else {
		        		if (typeBackground != null) {
		        			SearchFileManager.this.typeLabel.setBackgroundDrawable(typeBackground);
		        		} 
		        	}
					SearchFileManager.this.updateFilterSummary();
					// Each click toggles the search, so a click during a running search stops it,
					// and a click while idle rescans.
					toggleSearch();
					
		        }
	        }
		);
				 
        AlertDialog alert = builder.create();

		alert.show();

	}
	
	protected Drawable typeBackground;

	/**
	 * Edits activeFilters, whose keys are extensions, for the named type, or for filterType when
	 * name is null. searchFiles reads the result.
	 */
	private void setFileTypeFilter(String name, boolean checked) {
		if (activeFilters ==null){
			activeFilters=new Hashtable<String, String>();
		}
		if (name == null) {
			MimeTypeTable.MimeGroup grp = MimeTypeTable.getInstance(activity).groups.get(filterType);
			
			if (grp != null && ((searchMode != SearchMode.SEARCH_TEXT_IN_FILE) || grp.hasConversions)) {
				// This assigns the group's own table, not a copy, so later put and remove calls
				// here change that group's table.
				activeFilters = grp.extensionConversions;
			} else {
				activeFilters = null ;
			}
		} else {
			MimeTypeTable.MimeGroup grp = MimeTypeTable.getInstance(activity).groups.get(name);
			// Checking all leaves only the all key, which lets every extension through. Unchecking
			// it empties the table, which lets nothing through.
			if (name.equals(SearchFileManager.this.activity.getResources().getString(R.string.all))){
				if (checked) {
					activeFilters.clear();
					activeFilters.put(activity.getResources().getString(R.string.all),
							activity.getResources().getString(R.string.all));
				} else {
					activeFilters.clear();
				}
			} else {
				// Checking a group adds its extensions and unchecking removes them. While the all
				// key is present, every type still matches whatever the groups say.
				if (grp != null) {
					if (checked) {
						activeFilters.putAll(grp.extensionConversions);
					} else {
						Enumeration<String> enm = grp.extensionConversions.keys();
						while (enm.hasMoreElements()) {
							String key = enm.nextElement();
							activeFilters.remove(key);
						}
					}
				}
			}
		}
	}

	/**
	 * null means no type filter at all. An empty table means no type passes.
	 */
	protected static Hashtable<String,String> activeFilters;

	/**
	 * The static context that rankComparator uses for MIME lookups. onCreate sets it before any
	 * scan can run.
	 */
	private static Activity staticActivity;

	public Button downloadButton;
	public int filterFileTypesId;
	public int searchFileTypeId;
	
	public SearchView searchView;

	public int optionsLayoutId;

	public LinearLayout optionsLayout;

	public TextView typeLabel;

	public TextView filterLabel;

	public TextView sortLabel;

	public TextView orderLabel;

	public TextView dirLabel;

	public int searchTypeId;

	public int searchDirId;

	public int searchFileDateId;

	public int searchFileSizeId;

	public int fileTypeId;

	public int fileNameId;

	public int filePathId;

	public int fileCheckId;
	
	public int fileDateId;
	public int fileSizeId;
	public int fileExtraId;
	public int searchDescrId;
	public int fileRowLayout;
	private int layoutId;

	public int downloadSelectedId;

	public int searchId; 
	public TextView filterSummary;

	private String startDir;
	public boolean dataLoaded=false;

	public int listId;

	public int searchStrId;

	public static File currentDir;

	public ImageButton searchButton;

	public EditText searchInput;

	public int pendingSortIndex = -1, pendingOrder = -1;

	/**
	 * Static, so it survives recreation. readLaunchArgs replaces it only when a URI or extras
	 * arrive, and the URL dialog replaces it on OK.
	 */
	private static String searchUrl;

	private static String currentFilePath;

	/**
	 * Static list shared by the adapter, both tasks, the timer thread and the selection actions.
	 */
	private static ArrayList<ParamMap> results;

	/**
	 * Each key is the link path, which is matched against the pattern and stored as "filepath".
	 * The optional value is preferred as the source of the displayed name.
	 */
	private static ArrayList<KeyValuePair> links;

	private boolean authPending;

	private Toolbar toolbar;

	/**
	 * Read with launchUri by the message 10 handler to replay a launch.
	 */
	private Bundle savedExtras;

	private Uri launchUri;
	
}
