/*
 * Loads finished downloads from DownloadService.dbHelper into per-category lists of ParamMap rows
 * and binds them to HistoryAdapter lists and grids. It also handles sorting, multi-select,
 * deletion and per-row actions. loadListViews finds a category's views and calls loadCategory,
 * which fetches rows through queryDownloads and builds adapters through createAdapter. The All
 * category is paged: queryDownloads and loadNextPage keep lastDownloadDate and allLoaded current,
 * and the scroll listener uses them to show or hide the Load more button. Menu and context menu
 * items use ActionTypes.Action ordinals as their ids, and handleMenuItem and handleContextItem
 * turn those ids back into actions.
 */
package com.soltevo.android.td.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltevo.android.config.ActionTypes;
import com.soltevo.android.config.AppConfig;
import com.soltevo.android.udmpro.R;
import com.soltevo.android.td.base.DownloadConfig;
import com.soltevo.android.td.base.RequestCodes;
import com.soltevo.android.td.base.SettingsActivity;
import com.soltevo.android.td.lib.Download;
import com.soltevo.android.td.lib.DownloadHelper;
import com.soltevo.android.td.lib.HistoryAdapter;
import com.soltevo.android.td.lib.service.DownloadService;
import com.soltevo.android.td.lib.sort.DateComparator;
import com.soltevo.android.td.lib.sort.NameComparator;
import com.soltevo.android.td.lib.sort.SizeComparator;
import com.soltevo.android.td.lib.sort.TypeComparator;
import com.soltevo.android.ui.BaseFragment;
import com.soltevo.android.ui.DisplayUtil;
import com.soltevo.android.ui.MimeTypeTable;
import com.soltevo.android.ui.FileUtils;
import com.soltevo.android.ui.ImageLoader;
import com.soltevo.android.ui.ParamMap;
import com.soltevo.android.ui.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Shows the download history, one list per file category and a grid for every category except All
 * and Other. Nearly all state is static and shared by every instance. The static methods use
 * activity, a static field inherited from BaseFragment that must be set before any of them run.
 * messageHandler is set only by onSetup; the paths that pass it on also work while it is null.
 */
public class HistoryFragment extends BaseFragment {

	/**
	 * Filled by loadResourceIds. createAdapter binds the row's filename and date keys to
	 * fileNameResId and fileDateResId, so loadResourceIds has to run before the first adapter is
	 * built; until then these hold zero.
	 */
	public static int fileTypeResId,fileNameResId;
	/**
	 * View ids that loadListViews looks up in the current layout, one list per category and one
	 * grid per category except All.
	 */
	public static int historyListId, videosListId,musicListId,picturesListId,archivesListId,docsListId;
	public static int videosGridId,musicGridId,imagesGridId,archivesGridId,docsGridId;

	/**
	 * Set only by reloadCategory for the All category, from the list that loadCategory returns.
	 * Inside loadCategory and queryDownloads a local of the same name is used instead.
	 */
	protected static ArrayList<Download> allDownloads;
	/**
	 * Layout that loadListViews installs with setContentView when pagesInflateOwnLayouts is false.
	 */
	private static int historyLayoutId;

	/**
	 * Read once by refreshIfPending, which clears it and then switches to the downloads tab.
	 */
	public static boolean pendingTabReset=false;

	/**
	 * List adapters per category. allAdapter also carries selectionMode and selectedItems, which
	 * drive multi-select, bulk delete, the clear confirmation and the menu labels.
	 */
	private static HistoryAdapter allAdapter;
	private static HistoryAdapter videosAdapter;
	private static HistoryAdapter musicAdapter;
	private static HistoryAdapter imagesAdapter;
	private static HistoryAdapter archivesAdapter;
	private static HistoryAdapter docsAdapter;
	/**
	 * Grid adapters. Each wraps the same item list as the list adapter of its category, so sorting
	 * or clearing that list changes what both views show.
	 */
	private static HistoryAdapter videosGridAdapter;
	private static HistoryAdapter musicGridAdapter;
	private static HistoryAdapter imagesGridAdapter;
	private static HistoryAdapter archivesGridAdapter;
	private static HistoryAdapter docsGridAdapter;

	private static int fileDateResId;
	private static String lastDownloadDate;     //used for scrolling to make sure we get page result set and know
												//where to start query
	private static boolean loading;             //used to retrict events like scroll while loading within Adapter
	/**
	 * Found by loadListViews for the All category only. hideLoadMore and showLoadMore skip it
	 * while it is null.
	 */
	private static Button loadMoreButton;
	private static boolean allLoaded;           //used to tell if database has more database results to show
	private static int loadMoreButtonId;

	/**
	 * Category of one history tab. queryDownloads has an extension filter for Videos, Music,
	 * Images, Archives and Documents; All is queried without a filter and is paged.
	 */
	public enum FileCategory {
		All,
		Videos,
		Music,
		Images,
		Archives,
		Documents,
		Other
	}

	/**
	 * Preselected choice in the sort dialog. The index order is name, date, type, size, and
	 * applySortOption must keep the same order.
	 */
	private static int sortIndex = 0;
	/**
	 * Preselected row in the order dialog, where 0 is ascending and 1 is descending.
	 */
	private static int sortOrderIndex;

	/**
	 * Views bound by loadListViews. getList and getGrid map a category to them, and the item click
	 * listener compares the clicked view against them by identity to pick its adapter.
	 */
	public static ListView allList;
	public static ListView videosList;
	public static ListView musicList;
	public static ListView picturesList;
	public static ListView archivesList;
	public static ListView docsList;
	public static GridView videosGrid;
	public static GridView musicGrid;
	public static GridView imagesGrid;
	public static GridView docsGrid;
	public static GridView archivesGrid;
	/**
	 * Written by the order dialog and passed on to applySortOption. A choice other than 0 or 1
	 * leaves the previous value in place.
	 */
	protected static boolean ascending;
	/**
	 * createAdapter dismisses it after every adapter it builds. When it is null, the call throws
	 * inside a try that ignores the exception.
	 */
	public static ProgressDialog progressDialog;
	/**
	 * Row layouts. loadResourceIds sets both to history_file_row, and createAdapter then
	 * overwrites the one that matches the view type with the layout chosen by DownloadHelper.
	 */
	public static int listRowLayoutId;
	public static int gridRowLayoutId;

	/**
	 * Backing rows per category. Each ParamMap holds filename, the Download itself under download,
	 * and its lastUpdated under date. loadListViews replaces these lists with new ones, while
	 * loadCategory clears and refills the list it is handed.
	 */
	public static ArrayList<ParamMap> allItems = new ArrayList<ParamMap>();
	public static ArrayList<ParamMap> videoItems= new ArrayList<ParamMap>();
	public static ArrayList<ParamMap> musicItems= new ArrayList<ParamMap>();
	public static ArrayList<ParamMap> imageItems= new ArrayList<ParamMap>();
	public static ArrayList<ParamMap> archiveItems= new ArrayList<ParamMap>();
	public static ArrayList<ParamMap> docItems = new ArrayList<ParamMap>();
	public static ArrayList<ParamMap> otherItems = new ArrayList<ParamMap>();

	protected static String TAG = "HistoryActivity";
	/**
	 * Passed to the fatal error dialog together with the handler's package name.
	 */
	private String appName = "TURBOD";
	/**
	 * These initializers read resources through the static activity. That means activity must
	 * already be non-null when the fragment is constructed, before its own onCreate sets it.
	 */
	public String scanningText = activity.getResources().getString(R.string.scanning);		
	public String pleaseWaitText = activity.getResources().getString(R.string.please_wait);		
	public boolean loadedOnce = false;
	/**
	 * When true, refreshIfPending clears it, updates the image loader mode and reloads the All
	 * category.
	 */
	public static boolean reloadPending = false;
	public static Handler messageHandler;
	public static int counter = 0;

	public int requestCode = 2100;


	/**
	 * Shared comparator instances. The sort direction lives in a static ascending field on each
	 * comparator class, so one direction setting applies to every category.
	 */
	public static NameComparator nameSorter = new NameComparator();
	public static DateComparator dateSorter = new DateComparator();
	public static TypeComparator typeSorter = new TypeComparator();
	public static SizeComparator sizeSorter = new SizeComparator();

	/**
	 * Creates messageHandler, which is handed to showRenameDialog and computeAndVerifyMd5. The
	 * no-argument Handler constructor ties it to the looper of the thread that runs onSetup, so
	 * its messages are handled on that thread.
	 */
	@Override
	public void onSetup() {
		//The following handler is used to receive messages from
		//other threads.
		messageHandler = new Handler() {

			@Override 
			public synchronized void handleMessage(Message msg) {
				//Get message type
				Bundle b = msg.getData();
				// message_type chooses the dialog. Type 2 shows title and body in a web dialog,
				// and type 9 shows a fatal error dialog that also receives a license value. A
				// missing type or any other value is ignored.
				Integer mType = (Integer)b.get("message_type");

				if (mType != null && mType==2) {
					String title = (String) b.get("title");
					String message = (String) b.get("body");
					UiUtils.showWebDialog(title, message, activity);
				} else if (mType != null && mType==9) {
					String title = (String) b.get("title");
					String message = (String) b.get("body");
					String license = (String) b.get("license");
					// Inside this anonymous class, getClass() is the Handler subclass, which sits
					// in the same package as HistoryFragment, and this is the handler itself.
					UiUtils.showFatalErrorDialog(title, message, license, activity, appName,
							getClass().getPackage().getName(), this);
				}

			}  
		};
	}

	public static void clearHistoryAndFiles() {
		// The loop goes over every finished download in the database, including pages not loaded
		// into allItems yet, because clearHistory removes all of their rows. Files are
		// deleted first, while their rows still name them.
		for (Download download : DownloadService.dbHelper.getCompletedDownloads(activity, null, null, 0, null)) {
			// Download.deleteFile is the download's own method. It is not the static deleteFile of
			// this class, which goes through FileUtils in the background.
			download.deleteFile();
		}
        // Runs only after every file has been deleted, because it clears the rows that name the
        // files.
        clearHistory();
	}

	public static void clearHistory() {
		// Removes every stored download through clearDownloads, including pages not loaded into
		// allItems yet. The null checks allow a call before any list has been loaded.
		DownloadService.dbHelper.clearDownloads();
		if (allItems!=null)
			allItems.clear();
		if (allAdapter!=null)
			allAdapter.notifyDataSetChanged();
	}


	/* creates adapter for given view (list or grid) and given tab (or app category of downloads) based on list results */
	public static HistoryAdapter createAdapter(Activity activity, AbsListView listView, ArrayList<ParamMap> itemMaps,FileCategory category) {

		//create adapter
		if (DownloadHelper.imageLoader == null) {
			// One ImageLoader is shared by every adapter. It is created on first use with the
			// application context and blank_file, and later calls reuse it.
			DownloadHelper.imageLoader = new ImageLoader(activity.getApplicationContext(),R.drawable.blank_file);
		}

		//choose row layout type
		int rowResourceId=0;
		// A view that is neither a ListView nor a GridView, including null, leaves rowResourceId
		// at 0. The chosen layout is also recorded in the matching static row layout field.
		if (listView instanceof ListView) {
			rowResourceId = DownloadHelper.getHistoryRowLayout(activity);
			listRowLayoutId = rowResourceId;
		} else if (listView instanceof GridView) {
			rowResourceId = DownloadHelper.getGridRowLayout(activity);
			gridRowLayoutId = rowResourceId;
		}

		//create adapter
		HistoryAdapter adapter = new HistoryAdapter(activity, itemMaps ,
					rowResourceId, 
					new String[] { "filename","date"}, 
					new int[] { fileNameResId, fileDateResId}, 
					R.drawable.download_small, 
					DownloadHelper.imageLoader);

		// With mobileDataWarning set, thumbnails follow the user setting and the icon size comes
		// from getThumbnailSize. Otherwise icons are a fixed 48 dp converted to pixels. This code
		// only ever sets thumbnails to true.
		if (DownloadConfig.mobileDataWarning) {
			if (SettingsActivity.isThumbnailsEnabled(activity)) {
				DownloadHelper.imageLoader.thumbnails=true;
			}
			adapter.setIconSize(DownloadHelper.getThumbnailSize(activity));
		} else {
			adapter.setIconSize(DisplayUtil.dpToPx(activity, 48));
		}


		//attach adapter accordingly
		if (listView!=null) {
			// List rows get items-can-focus turned off, so the row receives the click instead of a
			// focusable child. A grid gets a column width equal to the icon size, so each cell is
			// one icon wide.
			if (listView instanceof ListView) {
				((ListView)listView).setAdapter(adapter);
				((ListView)listView).setItemsCanFocus(false);
			} else if (listView instanceof GridView) {
				((GridView)listView).setAdapter(adapter);
				((GridView)listView).setColumnWidth(adapter.iconSize);
			}		
			// Fast scroll is turned off for both lists and grids.
			listView.setFastScrollEnabled(false);
		}

		onHistoryReady(activity);
		// progressDialog may be null here; the resulting exception is ignored, like any other
		// thrown by dismiss.
		try {
			progressDialog.dismiss();
		} catch (Exception ignored) {
		}

		return adapter;

	}



	/**
	 * Built on the base context of the static activity. openSettings launches it and waits for a
	 * result.
	 */
	public Intent createSettingsIntent() {
		
		return new Intent(activity.getBaseContext(),DownloadConfig.settingsMainClass); 
	}
	
	
	/**
	 * updates database results
	 */
	public static synchronized ArrayList<Download> loadCategory(Activity activity,FileCategory fileCategory, ArrayList<ParamMap> itemMaps, ListView list, GridView grid) {

		// Clearing first keeps rows from piling up across reloads. A null itemMaps is skipped
		// here, but the loop below needs a real list whenever the query returns rows.
		if (itemMaps != null)
			itemMaps.clear();

        // Runs before queryDownloads, which reads DownloadService.dbHelper.
        DownloadService.initDb(activity);

		// load categories from database
		ArrayList<Download> allDownloads = queryDownloads(activity,fileCategory);
		if (allDownloads != null && !allDownloads.isEmpty()) {
			for (Download download : allDownloads) {
				ParamMap itemMap = new ParamMap();                						// put row data
				itemMap.put("filename", download.fileName);
				itemMap.put("download", download);
				// The date column displays lastUpdated, and the same field is the paging key used
				// by queryDownloads and loadNextPage.
				itemMap.put("date", download.lastUpdated);
				itemMaps.add(itemMap);
			}

			// Adapters are rebuilt only when the query returns rows. On an empty result the
			// previous adapter stays attached to the now-empty list and is told below that it
			// changed. Each category except All gets both a list adapter and a grid adapter over
			// the same item list.
			if (fileCategory == FileCategory.All) {
				allAdapter = createAdapter(activity, list, itemMaps, fileCategory);
			} else if (fileCategory == FileCategory.Videos) {
				videosAdapter = createAdapter(activity, list, itemMaps, fileCategory);
				videosGridAdapter = createAdapter(activity, grid, itemMaps, fileCategory);
			} else if (fileCategory == FileCategory.Music) {
				musicAdapter = createAdapter(activity, list, itemMaps, fileCategory);
				musicGridAdapter = createAdapter(activity, grid, itemMaps, fileCategory);
			} else if (fileCategory == FileCategory.Images) {
				imagesAdapter = createAdapter(activity, list, itemMaps, fileCategory);
				imagesGridAdapter = createAdapter(activity, grid, itemMaps, fileCategory);
			} else if (fileCategory == FileCategory.Archives) {
				archivesAdapter = createAdapter(activity, list, itemMaps, fileCategory);
				archivesGridAdapter = createAdapter(activity, grid, itemMaps, fileCategory);
			} else if (fileCategory == FileCategory.Documents) {
				docsAdapter = createAdapter(activity, list, itemMaps, fileCategory);
				docsGridAdapter = createAdapter(activity, grid, itemMaps, fileCategory);
			}

		} else {
			if (getAdapter(fileCategory)!=null)
				getAdapter(fileCategory).notifyDataSetChanged();
			if (getGridAdapter(fileCategory)!=null)
				getGridAdapter(fileCategory).notifyDataSetChanged();
		}

		// The result may be empty. reloadCategory keeps it in the static allDownloads for the All
		// category.
		return allDownloads;
	}
	
	
	
	/**
	 * Runs the first-page query for one category. For All it asks for up to maxTotalConnections
	 * rows with no filter and records the paging cursor. Other categories use the same row limit
	 * plus an extension filter. loading is true only while the database call runs, and allLoaded
	 * is updated only for All.
	 */
	public static synchronized ArrayList<Download> queryDownloads(Activity activity,FileCategory fileCategory) {

       ArrayList<Download> allDownloads = new ArrayList<Download>();
		String whereClause = null;
        loading = true;
        if (fileCategory==FileCategory.All) {
            allDownloads = DownloadService.dbHelper.getCompletedDownloads(activity, null,null,
                    DownloadConfig.maxTotalConnections,null);
            if (allDownloads.size()>0) {
                // The lastUpdated of the last row becomes the cursor that loadNextPage continues
                // from.
                lastDownloadDate = allDownloads.get(allDownloads.size()-1).lastUpdated;
            }
        } else {
            // filter names a group in MimeTypeTable. It is set only for the five named categories,
            // so those are the only ones this branch expects.
            String filter = null;
            if (fileCategory==FileCategory.Videos) {
                filter = activity.getResources().getString(R.string.video_filter);
            } else if (fileCategory==FileCategory.Music) {
                filter = activity.getResources().getString(R.string.audio_filter);
            } else if (fileCategory==FileCategory.Images) {
                filter = activity.getResources().getString(R.string.pictures_filter);
            } else if (fileCategory==FileCategory.Archives) {
                filter = activity.getResources().getString(R.string.archive_filter);
            } else if (fileCategory==FileCategory.Documents) {
                filter = activity.getResources().getString(R.string.documents_filter);
            }
            // Builds an OR of LIKE tests on the file name suffix, wrapped in parentheses, in the
            // order the enumeration yields the keys. For keys pdf and txt the clause becomes (
            // BASEFILENAME LIKE "%.pdf"  OR BASEFILENAME LIKE "%.txt"  ).
            Enumeration<String> extEnum = MimeTypeTable.getInstance(activity).groups.get(filter).extensionConversions.keys();          // every extension of the category
            while (extEnum.hasMoreElements()) {
                String ext = extEnum.nextElement();
                //add to query
                whereClause = (whereClause==null ? " ( " : whereClause + " OR ") +
                        "BASEFILENAME LIKE \"%." + ext + "\" ";
            }
            whereClause = whereClause + " ) ";

            allDownloads = DownloadService.dbHelper.getCompletedDownloads(activity, null,null,
                    DownloadConfig.maxTotalConnections,whereClause );
        }
        loading = false;

        // A page shorter than the limit means the database has nothing more. With a limit of 50, a
        // result of 50 rows leaves allLoaded false so Load more can appear, and a result of 30
        // rows sets it true.
        if (fileCategory==FileCategory.All) {
            if (allDownloads.size()<DownloadConfig.maxTotalConnections)
                allLoaded = true;
            else allLoaded = false;
        }
		
		return allDownloads;
	}


	/**
	 * Fetches the rows after lastDownloadDate and appends them to allItems, leaving earlier rows
	 * and their order in place. It expects allAdapter to exist already, because it notifies it
	 * without a check.
	 */
	public static synchronized void loadNextPage(Activity activity) {

        loading = true;
        ArrayList<Download> queryResults = DownloadService.dbHelper.getCompletedDownloads(activity, null,lastDownloadDate,
                DownloadConfig.maxTotalConnections,null);
        loading = false;

        if (queryResults.size()>0) {
            for (Iterator<Download> iterator = queryResults.iterator(); iterator.hasNext();) {
                Download download = iterator.next();
                ParamMap itemMap = new ParamMap();             // put row data
                itemMap.put("filename", download.fileName);
                itemMap.put("download", download);
                itemMap.put("date", download.lastUpdated);
                allItems.add(itemMap);
                // The last row of the page moves the cursor forward. An empty page leaves the
                // cursor unchanged, so the next call asks again from the same point.
                if (!iterator.hasNext()) {
                    lastDownloadDate = download.lastUpdated;
                }
            }
        }

        // Same end-of-data rule as queryDownloads: fewer rows than the limit stops paging.
        if (queryResults.size()<DownloadConfig.maxTotalConnections) {
            allLoaded = true;
        } else {
            allLoaded = false;
        }
        allAdapter.notifyDataSetChanged();
	}


	/**
	 * Starts a background delete through FileUtils. The CLEAR_AND_DELETE action uses it.
	 */
	private static void deleteFile(String filePath)  {
		FileUtils.deleteFileInBackground(filePath);
	}



	/**
	 * Switches to the first tab. When a support action bar exists, it also flags
	 * DownloadQueueFragment to scroll to its end and changes the navigation item. Otherwise it
	 * goes through a parent TabActivity, if there is one.
	 */
	public static void selectDownloadsTab() {

		if (activity!=null && activity instanceof ActionBarActivity &&  ((ActionBarActivity)activity).getSupportActionBar()!=null) {
            DownloadQueueFragment.scrollToEndPending = true;
			((ActionBarActivity)activity).getSupportActionBar().setSelectedNavigationItem(0);
		} else if (activity.getParent()!=null && activity.getParent() instanceof TabActivity) {
			TabActivity parent = (TabActivity) activity.getParent();
			parent.getTabHost().setCurrentTab(0);
		}
	}

	

	/**
	 * Reapplies the keep-screen-on setting after any started activity returns, including settings.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {  
		super.onActivityResult(requestCode, resultCode, data);

		updateKeepScreenOn();
	} 



	/**
	 * Context selections that reach the fragment itself always act on the All list.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return handleContextItem(item, FileCategory.All);
	}

	/**
	 * Maps the chosen context item back to its row and action. The row is taken from the
	 * category's item list at the menu position. The item id is an ActionTypes.Action ordinal,
	 * which matches how onCreateContextMenu adds its items. Always returns true, so the selection
	 * counts as consumed even when nothing is done.
	 */
	public static boolean handleContextItem(MenuItem item,FileCategory fileCategory) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		ArrayList<ParamMap> categoryItems = allItems;

		if (fileCategory == FileCategory.Videos) {
			categoryItems = videoItems;
		} else if (fileCategory == FileCategory.Music) {
			categoryItems = musicItems;
		} else if (fileCategory == FileCategory.Images) {
			categoryItems = imageItems;
		} else if (fileCategory == FileCategory.Archives) {
			categoryItems = archiveItems;
		} else if (fileCategory == FileCategory.Documents) {
			categoryItems = docItems;
		}


		// An empty list, or a position past the end, does nothing. For example, position 5 after
		// the list has shrunk to 3 rows is ignored.
		if (categoryItems == null || categoryItems.isEmpty() || info.position >= categoryItems.size() ) {
		} else {
			ParamMap itemMap = categoryItems.get(info.position);
			final Download download = (Download) itemMap.get("download");
			// values()[id] relies on every item id being a valid ordinal, which holds for the
			// items the context menu listener adds.
			ActionTypes.Action action = ActionTypes.Action.values()[item.getItemId()];

			switch (action) {
				case OPEN:
					DownloadHelper.openFileDialog(activity,false,download.getFilePath(),false);
					break;
				case OPENWITH:
					DownloadHelper.openFileDialog(activity,false,download.getFilePath(),true);
					break;
				case ADD_MEDIA_LIB:
					// The media scan is posted to the main looper after the toast, and only when
					// pauseOnScreenOff is set. The menu also offers this item only for audio
					// files.
					if (DownloadConfig.pauseOnScreenOff) {
						UiUtils.showLongCenterToast(activity, activity.getResources().getString(R.string.addingFileToMusicLib));
						Handler scanHandler = new Handler(Looper.getMainLooper());
						scanHandler.post(new Runnable() {
							public void run() {
								FileUtils.scanMediaFile(activity, download.getFilePath());
							}
						});
					}
					break;
				case OPEN_FOLDER:
					FileUtils.openFolder(activity, download.localDir);
					break;
				case RESTART:
					// Clearing isUpload makes this entry restart as a download. restartUpload
					// instead sets isUpload to true.
					download.restartFlag = true;
					download.isUpload = false;
                    DownloadHelper.startDownloadService(activity, download,false);
					if (download.isUpload) {
						UiUtils.showShortBottomToast(activity.getApplicationContext(), activity.getResources().getString(R.string.uploadRestarting));
					} else {
						UiUtils.showShortBottomToast(activity.getApplicationContext(), activity.getResources().getString(R.string.downloadRestarting));
					}
					// After restarting, the view moves to the downloads tab.
					selectDownloadsTab();
					break;
				case UPLOAD:
					// Before restarting as an upload, the user chooses between overwrite and auto
					// rename.
					HistoryFragment.showUploadOverwriteDialog(download);
					break;
				case RENAME:
					// Rename receives the list adapter of the category and messageHandler.
					DownloadHelper.showRenameDialog(download, activity, getAdapter(fileCategory), false, false, messageHandler,false);
					break;
				case SHARE:
					FileUtils.shareFile(activity, download.getFilePath(), download.fileName, "");
					break;  
				case CHECK_MD5_HASH:
					DownloadHelper.computeAndVerifyMd5(download,activity,messageHandler);
					break;
				case GOTOORIGIN:
					// preallocateFiles decides whether the referrer URL opens in
					// browserActivityClass or with no class given.
					if (DownloadConfig.preallocateFiles) {
						FileUtils.openUrl(activity, download.referrerUrl, DownloadConfig.browserActivityClass);
					} else {
						FileUtils.openUrl(activity, download.referrerUrl, (Class) null);
					}
					break;
				case CLEAR:
                    // Deletes the database row, drops the item from the category's shared list and
                    // notifies the category's list adapter. The file stays on disk.
                    DownloadService.dbHelper.deleteDownload(download);
					categoryItems.remove(itemMap);
					getAdapter(fileCategory).notifyDataSetChanged();
					break;
				case CLEAR_AND_DELETE:
					// Same as CLEAR, but first starts a background delete of the file.
					deleteFile(download.getFilePath());
                    DownloadService.dbHelper.deleteDownload(download);
					categoryItems.remove(itemMap);
					getAdapter(fileCategory).notifyDataSetChanged();
					break;
				case PROPERTIES:
					// Both properties actions show download.toString() in an edit dialog and
					// differ only in the last argument.
					UiUtils.showEditDialog(activity.getResources().getString(R.string.properties),download.toString(),activity,12);
					break;
				case DEBUG_PROPERTIES:
					UiUtils.showEditDialog(activity.getResources().getString(R.string.properties),download.toString(),activity,20);
					break;
				default:
					break;
			}

		}

		return true;
	}


	/**
	 * Asks the user to confirm a clear. The Yes handler acts only for CLEARALL, and
	 * allAdapter.selectionMode decides whether the whole history or only the selected rows go. The
	 * messageHandler argument is not read here.
	 */
	public static void showClearConfirm(final Activity activity, Handler messageHandler,
										final ActionTypes.Action action,  String title,  String message) {

		final AlertDialog alert = new AlertDialog.Builder(activity).create();

		TypedValue typedValue = new TypedValue();
		Resources.Theme theme = activity.getTheme();
		theme.resolveAttribute(android.R.attr.alertDialogTheme, typedValue, false);

		alert.setTitle(title);

		// The checkbox is created even without a message, so the Yes handler can always read it.
		// When it is not shown it stays unchecked, and only history rows are cleared.
		final CheckBox checkBox = new CheckBox(activity);

		if (message != null) {
			RelativeLayout tableRow= new RelativeLayout(activity);

			TextView textView = new TextView(activity);
			textView.setText(message);
			textView.setPadding(20, 0, 20, 0);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setEnabled(true);
			textView.setVisibility(View.VISIBLE);
			textView.setId(33334444);

			RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			textParams.addRule(RelativeLayout.CENTER_VERTICAL);
			tableRow.addView(textView,textParams);

			RelativeLayout.LayoutParams checkBoxParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			checkBoxParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			tableRow.addView(checkBox,checkBoxParams);
			alert.setView(tableRow);
		}



        // Four outcomes: not selecting and checked runs clearHistoryAndFiles; not selecting and
        // unchecked runs clearHistory; selecting and checked runs deleteSelectedWithFiles;
        // selecting and unchecked runs deleteSelected.
        alert.setButton(DialogInterface.BUTTON_POSITIVE, activity.getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (action == ActionTypes.Action.CLEARALL) {
                            if (!allAdapter.selectionMode) {
                                if (checkBox.isChecked()) {
                                    //delete all downloads data and actual files
                                    clearHistoryAndFiles();
                                } else {
                                    clearHistory();
                                }
                            } else {
                                //if selectionMode
                                if (checkBox.isChecked()) {
                                    //delete selected downloads data and actual files
                                    deleteSelectedWithFiles();
                                } else  {
                                	deleteSelected();
                                }
                            }
                        }
                    }
                }
        );

		// Cancel, the back key and a touch outside the dialog all just dismiss it.
		alert.setButton(DialogInterface.BUTTON_NEGATIVE,
				activity.getResources().getString(R.string.cancel), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (alert!=null) alert.dismiss();
					}
				});

		//for key press (devices that have keys and not touch enabled)
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (alert!=null) alert.dismiss();
			}
		});

		//for outside dismiss
		alert.setCanceledOnTouchOutside(true);

		alert.show();
	}



	/**
	 * Captures the activity, then resets the All paging state so a recreated fragment starts again
	 * from the first page. Finally it schedules the retry alarm if that is enabled.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		activity = getActivity();
		super.onCreate(savedInstanceState);

		lastDownloadDate=null;
		loading = false;
		allLoaded = false;

		scheduleAlarmIfEnabled();
	}

	/**
	 * Allows the settings entry and refreshes the static activity from the attached one.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		UiUtils.logDebug(TAG, "onViewCreated()");
		showSettings = true;
		captureActivity();
	}


	@Override
	public void captureActivity() {
		activity = getActivity();
	}

	/**
	 * Binds the views of one category and loads its first page. It touches views, so it must run
	 * on the UI thread. The layout is only inflated here when pagesInflateOwnLayouts is false; otherwise
	 * the views must already exist in the current layout.
	 */
	public static void loadListViews(final Activity activity,FileCategory fileCategory) {

       DownloadService.initDb(activity);
        // The ids must be loaded before findViewById and createAdapter use them.
        loadResourceIds();

		if (!DownloadConfig.pagesInflateOwnLayouts) {
			activity.setContentView(historyLayoutId);
		}



		if (fileCategory==FileCategory.All) {
			loadMoreButton = (Button) activity.findViewById(loadMoreButtonId);
			// A click loads the next page and then hides the button. The scroll listener shows it
			// again at the bottom while pages remain.
			loadMoreButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					loadNextPage(activity);
					loadMoreButton.setVisibility(View.GONE);
				}
			});
			allList = (ListView) activity.findViewById(historyListId);
			allList.setItemsCanFocus(false);
			// Each bind starts from a new item list, which loadCategory fills and the new adapters
			// wrap.
			allItems = new ArrayList<ParamMap>();
			setupListListeners(allList);
			loadCategory(activity,fileCategory,allItems, allList,null);
			// The initial order is by date with ascending false, so the newest rows come first.
			applySortByDate(false, fileCategory);

		} else {
			if (fileCategory==FileCategory.Videos) {
				videosList = (ListView) activity.findViewById(videosListId);
				videosList.setItemsCanFocus(false);
				videosGrid = (GridView) activity.findViewById(videosGridId);
				videoItems = new ArrayList<ParamMap>();
				setupListListeners(videosList);
				setupListListeners(videosGrid);
				loadCategory(activity, fileCategory,videoItems, videosList,videosGrid);
			} else if (fileCategory == FileCategory.Music) {
				musicList = (ListView) activity.findViewById(musicListId);
				musicList.setItemsCanFocus(false);
				musicGrid = (GridView) activity.findViewById(musicGridId);
				musicItems = new ArrayList<ParamMap>();
				setupListListeners(musicList);
				setupListListeners(musicGrid);
				loadCategory(activity, fileCategory,musicItems, musicList, musicGrid);
			} else if (fileCategory == FileCategory.Images) {
				picturesList = (ListView) activity.findViewById(picturesListId);
				picturesList.setItemsCanFocus(false);
				imagesGrid = (GridView) activity.findViewById(imagesGridId);
				imageItems = new ArrayList<ParamMap>();
				setupListListeners(picturesList);
				setupListListeners(imagesGrid);
				loadCategory(activity, fileCategory,imageItems, picturesList,imagesGrid);
			} else if (fileCategory == FileCategory.Archives) {
				archivesList = (ListView) activity.findViewById(archivesListId);
				archivesList.setItemsCanFocus(false);
				archivesGrid = (GridView) activity.findViewById(archivesGridId);
				archiveItems = new ArrayList<ParamMap>();
				setupListListeners(archivesList);
				setupListListeners(archivesGrid);
				loadCategory(activity, fileCategory,archiveItems, archivesList,archivesGrid);
			} else if (fileCategory == FileCategory.Documents) {
				docsList = (ListView) activity.findViewById(docsListId);
				docsList.setItemsCanFocus(false);
				docsGrid = (GridView) activity.findViewById(docsGridId);
				docItems = new ArrayList<ParamMap>();
				setupListListeners(docsList);
				setupListListeners(docsGrid);
                loadCategory(activity, fileCategory,docItems, docsList,docsGrid);
			}
			// Every other category gets the same initial date order, newest first.
			applySortByDate(false,fileCategory);
		}
		updateKeepScreenOn();

	}

	private static void hideLoadMore() {
		if (loadMoreButton != null) {
			loadMoreButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The button appears only while more pages remain. hideLoadMore hides it with no such check.
	 */
	private static void showLoadMore() {
		if (!allLoaded && loadMoreButton != null) {
			loadMoreButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * All and any category without its own branch, such as Other, fall back to allAdapter, while
	 * getGridAdapter returns null for them.
	 */
	public static HistoryAdapter getAdapter(FileCategory fileCategory) {
		HistoryAdapter retAdapter = allAdapter;
		if (fileCategory==FileCategory.Videos) {
			retAdapter = videosAdapter;
		} else if (fileCategory==FileCategory.Music) {
			retAdapter= musicAdapter;
		} else if (fileCategory==FileCategory.Images) {
			retAdapter=imagesAdapter;
		} else if (fileCategory==FileCategory.Archives) {
			retAdapter=archivesAdapter;
		} else if (fileCategory==FileCategory.Documents) {
			retAdapter=docsAdapter;
		}
		return retAdapter;
	}

	public static HistoryAdapter getGridAdapter(FileCategory fileCategory) {
		HistoryAdapter retAdapter = null;
		if (fileCategory==FileCategory.Videos) {
			retAdapter = videosGridAdapter;
		} else if (fileCategory==FileCategory.Music) {
			retAdapter= musicGridAdapter;
		} else if (fileCategory==FileCategory.Images) {
			retAdapter=imagesGridAdapter;
		} else if (fileCategory==FileCategory.Archives) {
			retAdapter=archivesGridAdapter;
		} else if (fileCategory==FileCategory.Documents) {
			retAdapter=docsGridAdapter;
		}
		return retAdapter;
	}

	/**
	 * Same mapping for lists: All and Other give allList, and getGrid gives null for them.
	 */
	public static ListView getList(FileCategory fileCategory) {
		ListView retList = allList;
		if (fileCategory==FileCategory.Videos) {
			retList = videosList;
		} else if (fileCategory==FileCategory.Music) {
			retList= musicList;
		} else if (fileCategory==FileCategory.Images) {
			retList=picturesList;
		} else if (fileCategory==FileCategory.Archives) {
			retList=archivesList;
		} else if (fileCategory==FileCategory.Documents) {
			retList=docsList;
		}
		return retList;
	}

	public static GridView getGrid(FileCategory fileCategory) {
		GridView retGrid = null;
		if (fileCategory==FileCategory.Videos) {
			retGrid = videosGrid;
		} else if (fileCategory==FileCategory.Music) {
			retGrid= musicGrid;
		} else if (fileCategory==FileCategory.Images) {
			retGrid=imagesGrid;
		} else if (fileCategory==FileCategory.Archives) {
			retGrid=archivesGrid;
		} else if (fileCategory==FileCategory.Documents) {
			retGrid=docsGrid;
		}
		return retGrid;
	}


	/**
	 * Sets the shared direction flag on NameComparator before sorting. The date, type and size
	 * variants below follow the same pattern.
	 */
	private static void applySortByName(boolean ascending,FileCategory fileCategory) {
		NameComparator.ascending = ascending;
		sortCategory(fileCategory,nameSorter);
	}
	
	/**
	 * Sorts the category's item list in place. Because the list and grid adapters wrap the same
	 * list, one sort serves both. Both adapters are then notified and both views scroll back to
	 * the first row. Missing views or adapters are skipped.
	 */
	public static void sortCategory(FileCategory fileCategory,Comparator<ParamMap> comparer) {
		ArrayList<ParamMap> itemsMap = allItems;
		if (fileCategory==FileCategory.Videos) {
			itemsMap = videoItems;
		} else if (fileCategory==FileCategory.Music) {
			itemsMap = musicItems;
		} else if (fileCategory==FileCategory.Images) {
			itemsMap = imageItems;
		} else if (fileCategory==FileCategory.Archives) {
			itemsMap = archiveItems;
		} else if (fileCategory==FileCategory.Documents) {
			itemsMap = docItems;
		}
		ListView list = getList(fileCategory);
		GridView grid = getGrid(fileCategory);
		HistoryAdapter adapter = getAdapter(fileCategory);
		HistoryAdapter gridAdapter = getGridAdapter(fileCategory);

		Collections.sort(itemsMap,comparer);
		if (adapter!=null)
			adapter.notifyDataSetChanged();
		if (gridAdapter!=null)
			gridAdapter.notifyDataSetChanged();
		if (list!=null)
			list.setSelection(0);
		if (grid!=null)
			grid.setSelection(0);
	}

	private static void applySortByDate(boolean ascending,FileCategory fileCategory) {
		DateComparator.ascending = ascending;
		sortCategory(fileCategory,dateSorter);

	}
	
	private static void applySortByType(boolean ascending,FileCategory fileCategory) {
		TypeComparator.ascending = ascending;
		sortCategory(fileCategory,typeSorter);
	}

	private static void applySortBySize(boolean ascending,FileCategory fileCategory) {
		SizeComparator.ascending = ascending;
		sortCategory(fileCategory, sizeSorter);
	}


	/**
	 * Schedules the retry alarm only when notifyOnError and the auto-retry setting are both on.
	 */
	public void scheduleAlarmIfEnabled() {
		if ( (DownloadConfig.notifyOnError) && SettingsActivity.isAutoRetryOnInterval(activity)) {
			UiUtils.logDebug(TAG,"Alarm Setting is on so setting next Alarm");
			scheduleAlarm(activity);
		}
	}
	
	

	public void scheduleAlarm(Activity activity) {
		DownloadHelper.scheduleRetryAlarm(activity);
	}
	
	/**
	 * Multi-select exists only on the All adapter. Turning it on starts with an empty selection
	 * table, keyed and valued by seqId.
	 */
	private static void enableMultiSelect(Activity activity) {
		if (allAdapter!=null) {
			allAdapter.selectionMode = true;
			allAdapter.selectedItems = new Hashtable<Integer, Integer>();
			allAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Turning it off also replaces the selection with an empty table, so nothing stays selected
	 * the next time it is turned on.
	 */
	private static void disableMultiSelect(Activity activity) {
		if (allAdapter!=null) {
			allAdapter.selectionMode = false;
			allAdapter.selectedItems = new Hashtable<Integer, Integer>();
			allAdapter.notifyDataSetChanged();
		}
	}


	/**
	 * The result of handleMenuItem is ignored, and the superclass decides the return value.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		handleMenuItem(item, FileCategory.All);
		return super.onOptionsItemSelected(item);
	}



	/**
	 * Compares the item id with the Action ordinals that buildOptionsMenu assigns and returns
	 * whether one matched. MULTISELECT toggles selection mode. CLEARALL asks for confirmation,
	 * worded for all rows or selected rows. SELECTALL and UNSELECTALL act only in selection mode.
	 * SORT opens the sort dialog, and SEARCH, labelled refresh in the menu, reloads the category.
	 */
	public static boolean handleMenuItem(MenuItem item,FileCategory fileCategory) {
		boolean handled = false;

		if (item.getItemId() == ActionTypes.Action.MULTISELECT.ordinal()) {
			if (allAdapter!=null && !allAdapter.selectionMode) {
				enableMultiSelect(activity);
			} else {
				disableMultiSelect(activity);
			}
			handled = true;
		} else if (item.getItemId() == ActionTypes.Action.CLEARALL.ordinal()) {
			if (allAdapter!=null) {
				String message;
				if (!allAdapter.selectionMode) {
					message = activity.getResources().getString(R.string.clear_all_downloads_q);
				} else {
					message = activity.getResources().getString(R.string.clear_selected_downloads_q);
				}
				// The question goes in as the dialog title. The delete-from-disk text becomes the
				// checkbox label and is passed only when skipLicenseCheck is set; otherwise no
				// checkbox is shown and files are kept.
				HistoryFragment.showClearConfirm(activity,messageHandler,
						ActionTypes.Action.CLEARALL,message,
						DownloadConfig.skipLicenseCheck ?
								activity.getResources().getString(R.string.delete_from_disk_q) : null);
			}
			handled = true;
		} else if (item.getItemId() == ActionTypes.Action.SELECTALL.ordinal()) {
			if (allAdapter!=null && allAdapter.selectionMode) {
				selectAll(activity);
			}
			handled = true;
		} else if (item.getItemId() == ActionTypes.Action.UNSELECTALL.ordinal()) {
			if (allAdapter!=null && allAdapter.selectionMode) {
				unselectAll(activity);
			}
			handled = true;
		} else if (item.getItemId() == ActionTypes.Action.SORT.ordinal()) {
			showSortDialog(fileCategory);
			handled=true;
		} else if (item.getItemId() == ActionTypes.Action.SEARCH.ordinal()) {
			reloadCategory(activity,fileCategory);
			handled = true;
		}
		return handled;
	}
	
	/**
	 * The first of two sort steps. Picking a field closes this dialog and opens the order dialog
	 * with that field's index. Nothing opens while allItems is empty.
	 */
	public static void showSortDialog(final FileCategory fileCategory) {
		if (allItems==null || allItems.size()==0)
		    return;

		ArrayList<String> values = new ArrayList<String>();
		values.add(activity.getResources().getString(R.string.file_name));
		values.add(activity.getResources().getString(R.string.date));
		values.add(activity.getResources().getString(R.string.type));
		values.add(activity.getResources().getString(R.string.size));

		final CharSequence[] items = values.toArray(new CharSequence[values.size()]);


		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getResources().getString(R.string.sort_by));
		builder.setSingleChoiceItems(items, sortIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				showOrderDialog(item,fileCategory);

				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		
		alert.show();
	}
	
	
	
/**
 * Indexes follow the order in which the sort dialog lists its fields: name, date, type, size. Any
 * other index does nothing.
 */
protected static void applySortOption(int item,boolean ascending,FileCategory fileCategory) {
	switch (item) {
	case 0:
		applySortByName(ascending,fileCategory);
		break;
	case 1:
		applySortByDate(ascending,fileCategory);
		break;
	case 2:
		applySortByType(ascending,fileCategory);
		break;
	case 3:
		applySortBySize(ascending,fileCategory);
		break;
	default:
		break;
	}
}
	

	/**
	 * The second sort step. The chosen direction is stored in ascending and applied together with
	 * the field index picked before. Nothing opens while allItems is empty.
	 */
	public static void showOrderDialog(final int item,final FileCategory fileCategory) {
		if (allItems==null || allItems.size()==0)
			return;

		ArrayList<String> values = new ArrayList<String>();
		values.add(activity.getResources().getString(R.string.ascending));
		values.add(activity.getResources().getString(R.string.descending));
		final CharSequence[] items = values.toArray(new CharSequence[values.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getResources().getString(R.string.order_by));
		builder.setSingleChoiceItems(items, sortOrderIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
				case 0:
					ascending=true;
					break;
				case 1:
					ascending=false;
					break;
				default:
					break;
				}
				applySortOption(item,ascending,fileCategory);
				dialogInterface.cancel();
			}
		});
		AlertDialog alert = builder.create();
		
		alert.show();
	}
	
	
	/**
	 * Deletes the selected All rows from the database and from allItems. Rows are read through
	 * allAdapter by position, so the adapter must present allItems in the same order. Removal
	 * happens in a second pass: removing, say, index 2 inside the index loop would shift index 3
	 * down to 2, and that row would be skipped.
	 */
	public static void deleteSelected() {
		if (allItems==null)
		    return;

		//clear from database
		ArrayList<ParamMap> selectedItems = new ArrayList<ParamMap>();
		for(int i=0;i<allItems.size();i++) {
			ParamMap itemMap = (ParamMap) allAdapter.getItem(i);
			Download download = (Download) itemMap.get("download");

			// Selection is keyed by seqId, so a row counts as selected when its seqId is present
			// in the table.
			if (allAdapter!=null && allAdapter.selectedItems.containsKey(download.seqId)) {
                DownloadService.dbHelper.deleteDownload(download);
				selectedItems.add(itemMap);
			}
		}

		//remove downloads from items
		for(int i=0;i<selectedItems.size();i++) {
			ParamMap itemMap = selectedItems.get(i);
			allItems.remove(itemMap);
		}

		if (allAdapter!=null)
			allAdapter.notifyDataSetChanged();
	}


	/**
	 * Works like deleteSelected, but after each selected row leaves allItems, its file is also
	 * deleted through Download.deleteFile.
	 */
	public static void deleteSelectedWithFiles() {
		if (allItems==null)
		    return;

		ArrayList<ParamMap> selectedItems = new ArrayList<ParamMap>();
		ArrayList<String> selectedFileNames = new ArrayList<String>();

		for(int i=0;i<allItems.size();i++) {
			ParamMap itemMap = (ParamMap) allAdapter.getItem(i);
			Download download = (Download) itemMap.get("download");

			if (allAdapter!=null && allAdapter.selectedItems.containsKey(download.seqId)) {
                DownloadService.dbHelper.deleteDownload(download);
				selectedItems.add(itemMap);
				selectedFileNames.add(download.getFilePath());
			}
		}

		//remove downloads from items
		for(int i=0;i<selectedItems.size();i++) {
			ParamMap itemMap = selectedItems.get(i);
			allItems.remove(itemMap);
			Download rDownload = (Download) itemMap.get("download");
			rDownload.deleteFile();
		}
		allAdapter.notifyDataSetChanged();
	}


	/**
	 * Hands the pause-and-exit question to DownloadHelper.confirmExit.
	 */
	public void confirmExit(Activity activity,boolean closeOnBackPressed) {
		String question = activity.getResources().getString(R.string.pause_downloads_and_exit_q);
			new DownloadHelper().confirmExit(activity,closeOnBackPressed,question,false);
	}

	/**
	 * Builds the menu before super runs. RATE_APP is removed afterwards when the full version is
	 * set or the app is not rated, so an item added by super is covered as well.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		buildOptionsMenu(menu, FileCategory.All);
		super.onPrepareOptionsMenu(menu);

		if (AppConfig.fullVersion || (!SettingsActivity.isRated(activity))) {
			menu.removeItem(ActionTypes.Action.RATE_APP.ordinal());
		}

	}


	/**
	 * Clears and rebuilds the menu on every call, so its labels follow the current selection mode.
	 * Item ids are Action ordinals, which handleMenuItem decodes.
	 */
	public static void buildOptionsMenu(Menu menu, FileCategory fileCategory) {
		MenuItem menuSort = null;
		MenuItem menuRefresh = null;
		MenuItem menuClearAll = null;
		MenuItem menuMultiSelect = null;

		String clearAllText=" " + activity.getResources().getString(R.string.all);
		String multiSelectText = activity.getResources().getString(R.string.multi_select);
		// Only with enableSlowMode does the multi-select item appear and do the labels switch to
		// single select and selected.
		if (DownloadConfig.enableSlowMode) {				//if this is on show multiselect otherwise no
			if (allAdapter!=null && allAdapter.selectionMode) {
				multiSelectText = activity.getResources().getString(R.string.single_select);
				clearAllText=" " + activity.getResources().getString(R.string.selected);
			}
		}

		menu.clear();

		menuRefresh = menu.add(0, ActionTypes.Action.SEARCH.ordinal(), 0,
				activity.getResources().getString(R.string.refresh));
		menuRefresh.setIcon(R.drawable.ic_menu_refresh);


		if (true) {
			menuSort = menu.add(0, ActionTypes.Action.SORT.ordinal(), 0,
					activity.getResources().getString(R.string.sort));
			menuSort.setIcon(android.R.drawable.ic_menu_sort_alphabetically);
		}

		if (true) {
			menuClearAll = menu.add(0, ActionTypes.Action.CLEARALL.ordinal(), 0,
					activity.getResources().getString(R.string.clear) + clearAllText);
			menuClearAll.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		}

		// Select all and unselect all are added only while the All adapter is in selection mode.
		if (allAdapter!=null && allAdapter.selectionMode) {
			MenuItem menuSelectAll = menu.add(0, ActionTypes.Action.SELECTALL.ordinal(), 0,
					activity.getResources().getString(R.string.select) + " " + activity.getResources().getString(R.string.all));
			menuSelectAll.setIcon(android.R.drawable.ic_menu_agenda);
					
			MenuItem menuUnSelectAll = menu.add(0, ActionTypes.Action.UNSELECTALL.ordinal(), 0, 
					activity.getResources().getString(R.string.unselect) + " " + activity.getResources().getString(R.string.all));
			menuUnSelectAll.setIcon(android.R.drawable.ic_menu_agenda);
		}

		if (DownloadConfig.enableSlowMode) {
			menuMultiSelect = menu.add(0, ActionTypes.Action.MULTISELECT.ordinal(), 0, multiSelectText);
			menuMultiSelect.setIcon(android.R.drawable.ic_menu_set_as);
		}

		if (DownloadConfig.preallocateFiles) {
			MenuItem menuBrowser = menu.add(0, ActionTypes.Action.WEB_BROWSER.ordinal(), 0,
					activity.getResources().getString(R.string.webBrowser));
			menuBrowser.setIcon(android.R.drawable.ic_menu_myplaces);
		}


		// Refresh, sort and clear are always added first, so these three are the items shown as
		// actions at all times.
		for (int i = 0; i < menu.size() && i < 3; i++) {
			MenuItemCompat.setShowAsAction(menu.getItem(i), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		}



	}



	/**
	 * Invalidating the options menu makes buildOptionsMenu run again, then any pending reload or
	 * tab switch is done.
	 */
	@Override
	public void onResume() {
		super.onResume();

		getActivity().supportInvalidateOptionsMenu();
		refreshIfPending();
	}

	/**
	 * Each flag is cleared before it is acted on, so every request is carried out once.
	 */
	public static void refreshIfPending() {
        updateKeepScreenOn();
		if (reloadPending) {
			reloadPending = false;
			DownloadHelper.updateImageLoaderMode(activity);
			HistoryFragment.reloadCategory(activity,FileCategory.All);
		}
		if (pendingTabReset) {
			pendingTabReset = false;
			HistoryFragment.selectDownloadsTab();
		}
	}


	@Override
	public void openSettings() {
		startActivityForResult(createSettingsIntent(),RequestCodes.requestDownloadStart);
	}
	
	public static void onHistoryReady(Activity activity) {
	}

	/**
	 * Refills one category in place through loadCategory, reusing the existing views and item
	 * lists, unlike loadListViews. Afterwards the All list is sorted by date, newest first.
	 */
	protected static void reloadCategory(Activity activity,FileCategory fileCategory) {
		if (fileCategory==FileCategory.All) {
		    allDownloads = loadCategory(activity,FileCategory.All, allItems, allList,null);
		} else if (fileCategory==FileCategory.Videos) {
			loadCategory(activity,FileCategory.Videos, videoItems, videosList,videosGrid);
		} else if (fileCategory==FileCategory.Music) {
			loadCategory(activity,FileCategory.Music, musicItems, musicList,musicGrid);
		} else if (fileCategory==FileCategory.Images) {
			loadCategory(activity,FileCategory.Images, imageItems, picturesList,imagesGrid);
		} else if (fileCategory==FileCategory.Archives) {
			loadCategory(activity,FileCategory.Archives, archiveItems, archivesList,archivesGrid);
		} else if (fileCategory==FileCategory.Documents) {
			loadCategory(activity,FileCategory.Documents, docItems, docsList,docsGrid);
		}

		applySortByDate(false,FileCategory.All);
	}


	/**
	 * Only allList receives the keep-screen-on flag.
	 */
	public static void updateKeepScreenOn() {
		boolean screenOn = SettingsActivity.isScreenOn(activity);

		if (allList!=null)
    		allList.setKeepScreenOn(screenOn);
	}


	/**
	 * Attaches scroll, click and context menu listeners. The same listeners serve lists and grids
	 * of every category, and the scroll listener always drives the single Load more button.
	 */
	public static void setupListListeners(final AbsListView listView) {
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) {

				// The bottom is reached when the visible rows end at the total. For example,
				// firstVisibleItem 40 plus visibleItemCount 10 equals totalItemCount 50, and the
				// button shows if no query is running and pages remain. An empty view never counts
				// as the bottom.
				if ((firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount != 0) { //scrolled to bottom
					if (!loading) {
                        showLoadMore();
					}
				} else {                    //not at bottom
					hideLoadMore();
				}
			}

		});


		listView.setOnItemClickListener
			(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView adapterView, View view, int i, long id) {
					// The item id is cast to int, and a negative id skips the tap.
					int at = (int) id;

					// The adapter is found by comparing the view against the static lists and
					// grids. Any view not matched falls back to allAdapter.
					HistoryAdapter adapter = allAdapter;

					if (listView==HistoryFragment.videosList) {
						adapter= videosAdapter;
					} else if (listView==HistoryFragment.videosGrid) {
						adapter= videosGridAdapter;
					} else if (listView==HistoryFragment.musicList) {
						adapter= musicAdapter;
					} else if (listView==HistoryFragment.musicGrid) {
						adapter= musicGridAdapter;
					} else if (listView==HistoryFragment.picturesList) {
						adapter= imagesAdapter;
					} else if (listView==HistoryFragment.imagesGrid) {
						adapter= imagesGridAdapter;
					} else if (listView==HistoryFragment.archivesList) {
						adapter= archivesAdapter;
					} else if (listView==HistoryFragment.archivesGrid) {
						adapter= archivesGridAdapter;
					} else if (listView==HistoryFragment.docsList) {
						adapter = docsAdapter;
					} else if (listView==HistoryFragment.docsGrid) {
						adapter = docsGridAdapter;
					}

					if (at >= 0) {                                                                                 
						ParamMap itemMap = (ParamMap) adapter.getItem(i);                                            

						Download download = (Download) itemMap.get("download");
						// In selection mode a tap toggles the row's seqId. Otherwise it opens the
						// context menu for the row, so a tap gives the same menu as a long press.
						// A failure to open the menu is logged.
						if (adapter.selectionMode) {
							//=== select/unselect
							if (adapter.selectedItems.containsKey(download.seqId)) {              
								adapter.selectedItems.remove(download.seqId);   
							} else {                                                               
								adapter.selectedItems.put(download.seqId, download.seqId);  
							}                                                                       
							adapter.notifyDataSetChanged();
						} else {   
							try {
								if (activity!=null && view!=null)
									activity.openContextMenu(view);
							} catch (Exception e) {
								UiUtils.logDebug(TAG,"Failed during open context: " + e.getMessage());
							}

						}
				   	                                                         				
				   }                                                      		
				}                                                                	
			});                                                              	

 
		listView.setOnCreateContextMenuListener
			(new View.OnCreateContextMenuListener() {
				public void onCreateContextMenu(ContextMenu menu, View view,
												ContextMenu.ContextMenuInfo menuInfo) {
					AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
					// The row comes from the adapter of the list or grid that was pressed.
					ParamMap itemMap = (ParamMap) listView.getItemAtPosition(info.position);
					Download download = (Download) itemMap.get("download");

					// Optional items depend on DownloadConfig flags. Add to Music Library also
					// needs an audio file path.
					menu.setHeaderTitle("");
					menu.add(Menu.NONE, ActionTypes.Action.OPEN.ordinal(), Menu.NONE, activity.getResources().getString(R.string.open));
					menu.add(Menu.NONE, ActionTypes.Action.OPENWITH.ordinal(), Menu.NONE, activity.getResources().getString(R.string.open_with));
					if (DownloadConfig.useTorrentClient ) {
						menu.add(Menu.NONE, ActionTypes.Action.OPEN_FOLDER.ordinal(), Menu.NONE, activity.getResources().getString(R.string.openFolder));
					}
					menu.add(Menu.NONE, ActionTypes.Action.RESTART.ordinal(), Menu.NONE,activity.getResources().getString(R.string.restart_download));
					if (DownloadConfig.ftpPassiveMode) {
					    menu.add(Menu.NONE, ActionTypes.Action.UPLOAD.ordinal(), Menu.NONE, activity.getResources().getString(R.string.restart_upload));
		            }
					menu.add(Menu.NONE, ActionTypes.Action.RENAME.ordinal(), Menu.NONE, activity.getResources().getString(R.string.rename));
					if (DownloadConfig.firstRunDone)
						menu.add(Menu.NONE, ActionTypes.Action.SHARE.ordinal(), Menu.NONE, activity.getResources().getString(R.string.share));
					menu.add(Menu.NONE, ActionTypes.Action.CLEAR.ordinal(), Menu.NONE, activity.getResources().getString(R.string.clear));
					if (DownloadConfig.skipLicenseCheck)	{
						menu.add(Menu.NONE, ActionTypes.Action.CLEAR_AND_DELETE.ordinal(), Menu.NONE, activity.getResources().getString(R.string.clearAndDeleteFromDisk));
					}
					if (DownloadConfig.debugEnabled) {
						menu.add(Menu.NONE, ActionTypes.Action.DEBUG_PROPERTIES.ordinal(), Menu.NONE,"Debug Properties");
					}
                    if (DownloadConfig.sniffMediaLinks) {
                        menu.add(Menu.NONE, ActionTypes.Action.CHECK_MD5_HASH.ordinal(), Menu.NONE, activity.getResources().getString(R.string.check_md5hash));
					}
                    menu.add(Menu.NONE, ActionTypes.Action.GOTOORIGIN.ordinal(), Menu.NONE, activity.getString(R.string.open) + " " + activity.getString(R.string.site));
					if  (DownloadConfig.pauseOnScreenOff && FileUtils.isAudioFile(download.getFilePath()))
						menu.add(Menu.NONE, ActionTypes.Action.ADD_MEDIA_LIB.ordinal(), Menu.NONE, "Add to Music Library");
                    if (DownloadConfig.autoRetryEnabled)
                    	menu.add(Menu.NONE, ActionTypes.Action.PROPERTIES.ordinal(), Menu.NONE, activity.getResources().getString(R.string.properties));
                }
			});		
	}

	/**
	 * Fills the static id fields from R. The row layouts start as history_file_row, and
	 * createAdapter may replace them.
	 */
	public static void loadResourceIds() {

        historyLayoutId = R.layout.history_list;
        listRowLayoutId = R.layout.history_file_row;
        gridRowLayoutId  = R.layout.history_file_row;

        historyListId = R.id.history_list;
        videosListId = R.id.videos_list;
        musicListId = R.id.music_list;
        picturesListId = R.id.pictures_list;
        archivesListId = R.id.archives_list;
        docsListId = R.id.docs_list;

        videosGridId = R.id.videos_grid_list;
        musicGridId = R.id.music_grid_list;
        imagesGridId = R.id.images_grid_list;
        archivesGridId = R.id.archives_grid_list;
        docsGridId = R.id.docs_grid_list;


        fileTypeResId = R.id.FILE_TYPE;
        fileNameResId = R.id.FILE_NAME;
        fileDateResId = R.id.FILE_DATE;

        loadMoreButtonId = R.id.load_more;

	}
	
	
	/**
	 * Puts every row's seqId into the selection, mapping each id to itself. Ids already present
	 * are left as they are.
	 */
	private static void selectAll(Activity activity) {
		if (allItems!=null) {
		    for(int i=0;i<allItems.size();i++) {
		    	ParamMap itemMap = (ParamMap) allAdapter.getItem(i);
		    	Download download = (Download) itemMap.get("download");
		    	if (allAdapter!=null) {
		    		if (!allAdapter.selectedItems.containsKey(download.seqId)) {
		    			allAdapter.selectedItems.put(download.seqId, download.seqId);
		            }
		    	}
		    }
			allAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Empties the selection table of the All adapter and redraws it.
	 */
	private static void unselectAll(Activity activity) {
		if (allItems!=null) {
			allAdapter.selectedItems.clear();
			allAdapter.notifyDataSetChanged();
		}
	}


	/**
	 * Quitting goes through the pause-and-exit confirmation, with closeOnBackPressed set to true.
	 */
	@Override
	public void quitApp() {
		confirmExit(activity, true);
	}



    /**
     * Overwrite and auto rename differ only in download.overwrite. Both clear referrerUrl, set
     * uploadUrl to the same marker and call restartUpload. Cancel does nothing.
     */
    public static void showUploadOverwriteDialog(final Download download) {
        //Uploading
        DialogInterface.OnClickListener overwriteButtonListener =
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //proceed in background
				download.overwrite = true;
				download.referrerUrl = null;
				download.uploadUrl = "EMPTY_URL";
				restartUpload(download);
            }
        };
        DialogInterface.OnClickListener autoRenameButtonListener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        download.overwrite = false;
						download.referrerUrl = null;
						download.uploadUrl = "EMPTY_URL";
                        restartUpload(download);
                    }
                };

        DialogInterface.OnClickListener cancelButtonListener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //Do nothing Cancel
                    }
                };

        String question = activity.getResources().getString(R.string.do_you_want_to_overwrite_or_rename_if_file_exists_q);

		TextView messageTextView = new TextView(activity);
		messageTextView.setText(question, TextView.BufferType.SPANNABLE);
		// The cast holds because setText with BufferType.SPANNABLE stores a Spannable.
		Spannable s = (Spannable) messageTextView.getText();

        UiUtils.showThreeButtonDialog(
                activity.getResources().getString(R.string.upload), s,
                activity,
                activity.getResources().getString(R.string.overwrite), overwriteButtonListener,
                activity.getResources().getString(R.string.cancel), cancelButtonListener,
                activity.getResources().getString(R.string.auto_rename), autoRenameButtonListener,
                true);
    }



	/**
	 * Sets isUpload before starting the service, the opposite of the RESTART action, which clears
	 * it.
	 */
	public static void restartUpload(Download download) {
		download.isUpload = true;
		download.uploadUrl = "EMPTY_URL";
		DownloadHelper.startDownloadService(activity,download,false);
	}

	
}
