/*
 * Lets the user walk the device's directory tree and return a chosen directory, one file, or a set
 * of checked files to the calling screen through a result Intent. onCreate reads mode flags from
 * the launching Intent's extras and picks a starting directory. loadFiles then builds the entries
 * list, createAdapter wraps that list in a FileListAdapter, and applyAdapter attaches the adapter
 * to the ListView; each later navigation repeats these three calls in that order. The entries list
 * is shared with the adapter, and its first row is the synthetic parent-folder entry, which the
 * click handler treats as going up. Results are returned with code 10001 under the extras
 * "currDir", "selectedFile" or "selectedFiles".
 */
package com.soltevo.android.ui;

import android.app.AlertDialog;
import com.soltevo.android.udmpro.R;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.soltevo.android.config.AppConfig;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class FileBrowserActivity extends BaseActivity {

	public ListView dirList;
	protected FileListAdapter adapter;
	private TextView currDirView;
	private Button selectDirButton;
	private Button selectSelectionsButton;
	private Button defaultDirButton;
	/**
	 * When true, plain files are listed, a file click returns that file, and the select-directory
	 * button and menu item are hidden.
	 */
	private boolean selectFileMode;

	/**
	 * Directory whose contents are listed; it is replaced on each navigation and returned by
	 * selectCurrentDir.
	 */
	private File currentDir = new File("/");
	/**
	 * Last list entry clicked; selectFile reads its path.
	 */
	private File selectedFile;

	/**
	 * Layout and view ids, filled once by initResIds before any view lookup.
	 */
	private int layoutId;
	private int multSelLayoutId;
	private int dirListId;
	private int fileTypeId;
	private int fileNameId;
	private int filePathId;
	private int dateId;
	private int checkId;
	private int sizeId;
	private int extraId;
	private String[] selectedFiles;
	/**
	 * Outside selection mode, lets a file click open the file through an app chooser.
	 */
	private boolean openFiles;
	/**
	 * Lists plain files even outside selection mode.
	 */
	private boolean showFiles;
	/**
	 * Shows row checkboxes and the button that returns every checked path.
	 */
	private boolean multiSelect;
	/**
	 * Per-launch switches, each OR-ed with the matching global AppConfig setting.
	 */
	private boolean enableThumbnails;
	private boolean enableMimeTypes;
	
	/**
	 * Menu item ids matched in onOptionsItemSelected; as final constants they can serve as switch
	 * case labels.
	 */
	private final int selectDirItemId = 1;
	private final int cancelItemId = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Stores this screen in the inherited activity field, which dialogs and the adapter use as
		// their Activity.
		activity = this;

		// Must run before setContentView and the findViewById calls, which read these ids.
		initResIds();

		setContentView(layoutId);

		dirList = (ListView) findViewById(dirListId);
		dirList.setItemsCanFocus(false);

		selectDirButton = (Button) findViewById(R.id.selectDir);
		selectSelectionsButton = (Button) findViewById(R.id.selectSelections);
		defaultDirButton = (Button) findViewById(R.id.defaultDir);
		currDirView = (TextView) findViewById(R.id.currDir);

		// Every option comes from the launching Intent's extras, and a missing boolean extra reads
		// as false, so a launch with no flags lists directories only.
		Bundle bundle = getIntent().getExtras();
		String lastDir = bundle.getString("lastDir");
		selectFileMode = bundle.getBoolean("fileSelection");
		showFiles = bundle.getBoolean("fileShowing");
		openFiles = bundle.getBoolean("fileOpening");
		enableThumbnails = bundle.getBoolean("enableThumbnails");
		enableMimeTypes = bundle.getBoolean("enableMimeTypes");
		multiSelect = bundle.getBoolean("multiSelect");

		if (selectFileMode) {
			selectDirButton.setVisibility(View.GONE);
		}
		
		if(!multiSelect) {
			selectSelectionsButton.setVisibility(View.GONE);
		}

		// Falls back first to the configured storage path, and then, if that is not a directory,
		// to the device's primary external storage.
		if (lastDir == null) {
			lastDir = AppConfig.externalStoragePath;
		}
		currentDir = new File(lastDir);
		if (!currentDir.isDirectory()) {
			lastDir = Environment.getExternalStorageDirectory().getPath();
			currentDir = new File(lastDir);
		} else {
			if (!currentDir.exists()) {
				currentDir.mkdirs();
			}
		}

		currDirView.setText(currentDir.getPath());
		bindButtons();
		// Entries must be loaded before createAdapter, because the adapter is built on the
		// entries list.
		loadFiles(currentDir.listFiles());
		adapter = createAdapter();
		applyAdapter(true);
	}
	
	protected ArrayList<ParamMap> entries = null;

	/**
	 * Rebuilds entries from a listing: a parent-folder row first, then one map per kept file, then
	 * a sort. Each map holds "filepath", a Boolean "filedir", and optionally "filesize" and
	 * "filedate". A null listing, which listFiles returns for an unreadable path, leaves only the
	 * parent row.
	 */
	public void loadFiles(File[] files) {
		entries = new ArrayList<ParamMap>();
		// The parent row is marked as a directory, so the comparator sorts it with the
		// directories, and it gets a zero size so it never lacks one.
		ParamMap parentEntry = new ParamMap();
		parentEntry.put("filepath", ".. (Parent Folder)");
		parentEntry.put("filedir", true);
		parentEntry.put("filesize", "0");
		entries.add(parentEntry);
		if (files != null) {
			for (File file : files) {
				// A directory is always kept; a plain file is kept in selection mode or when
				// showFiles is set.
				if ((file != null && file.isDirectory()) || selectFileMode && (file != null && file.isDirectory() == false)
						|| showFiles && (file.isDirectory() == false)) {
					if (file.getName() != null) {
						ParamMap entryMap = new ParamMap();
						entryMap.put("filepath", file.getPath());
						if (file.isDirectory()) {
							entryMap.put("filedir", true);
						} else {
							entryMap.put("filedir", false);
						}

						Date lastModDate = new Date(file.lastModified());
						DateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String date_modify = formater.format(lastModDate);

						// Size is stored as a decimal string because the adapter parses it back
						// with Long.parseLong. The date is stored only when isShowingDate()
						// is true.
						if (isShowingSize()) {
							entryMap.put("filesize", "" + file.length());
						}
						
						if (isShowingDate()) {
							entryMap.put("filedate", date_modify);
						}

						entries.add(entryMap);
					}
				}
			}
		}
		// The sort keeps the parent row at index 0, which the click handler relies on when it
		// treats id 0 as going up.
		Collections.sort(entries, entryComparator);
	}

	private void initResIds() {
		layoutId = R.layout.directory_list;
		multSelLayoutId = R.layout.file_row_multsel;
		dirListId = R.id.dirList;
		fileTypeId = R.id.FILE_TYPE;
		fileNameId = R.id.FILE_NAME;
		filePathId = R.id.FILE_PATH;
		checkId = R.id.FILE_CHECK;
		dateId = R.id.FILE_DATE;
		sizeId = R.id.FILE_SIZE;
		extraId = R.id.FILE_EXTRA;
	}

	@Override
	public void onDestroy() {
		// The screen's loader thread ends with it.
		if (adapter != null)
			adapter.thumbnails.stop();
		super.onDestroy();
	}

	/**
	 * Builds a new adapter over the current entries after stopping the previous adapter's
	 * thumbnail loader. It also stores the adapter in the field, so loadFiles must run before it
	 * and applyAdapter after it.
	 */
	public FileListAdapter createAdapter() {

		// Icon resource handed to the adapter and its ImageLoader as the placeholder.
		final int placeholderRes = android.R.drawable.ic_menu_help;
		// The adapter replaced here takes its loader thread with it.
		if (adapter != null)
			adapter.thumbnails.stop();

		// The row layout is always the multi-select one, and the adapter hides the checkbox when
		// multiSelect is false. SimpleAdapter binds filepath, filesize and filedate to the path,
		// size and date views, and getView then overwrites the name and path text.
		adapter = new FileListAdapter(activity, entries, multSelLayoutId, new String[] { "filepath", "filesize", "filedate" },
				new int[] { filePathId,	sizeId,	dateId }, fileNameId, filePathId, fileTypeId, sizeId, dateId,
				checkId, extraId, placeholderRes, multiSelect, isShowingMimeTypes(), isShowingThumbnails());

		// showType controls the date view's visibility, so it follows the same setting that
		// decides whether loadFiles stored a date.
		adapter.showType = isShowingDate();
		adapter.showSize = isShowingSize();
		return adapter;
	}

	public boolean isShowingDate() {
        return AppConfig.proVersion;
    }

	public boolean isShowingSize() {
		return AppConfig.fileSizesShown;
	}

	/**
	 * Thumbnails and MIME-type icons are on when either the global setting or this launch's extra
	 * asks for them.
	 */
	public boolean isShowingThumbnails() {
		return AppConfig.thumbnailsShown || enableThumbnails;
	}

	public boolean isShowingMimeTypes() {
		return AppConfig.mimeTypesShown || enableMimeTypes;
	}

	
	/**
	 * Attaches whatever adapter the field holds, so createAdapter must have run first.
	 */
	public void applyAdapter(boolean init) {
		dirList.setAdapter(adapter);
		dirList.setItemsCanFocus(false);
		configureList();
		afterListSetup();
	}

	/**
	 * Runs after each adapter is attached and keeps fast scroll off.
	 */
	public void configureList() {
		dirList.setFastScrollEnabled(false);
	}

	private void afterListSetup() {
	}

	public Comparator<ParamMap> entryComparator = new Comparator<ParamMap>() {
		public int compare(ParamMap object1, ParamMap object2) {
			return compareEntries(object1, object2);
		}

		// Puts directories before files by giving directory paths an extra leading slash, then
		// compares case-insensitively. Example: directory /sdcard/Music becomes //sdcard/Music
		// while file /sdcard/a.txt is unchanged, so at the second character '/' (47) sorts before
		// 's' (115). The parent row compares as /.. (Parent Folder), and '.' (46) puts it ahead of
		// every absolute directory path.
		public int compareEntries(ParamMap object1, ParamMap object2) {
			String fname1 = object1.get("filepath").toString();
			String fname2 = object2.get("filepath").toString();

			// Every entry must carry filedir as a Boolean, because unboxing a missing value
			// throws.
			boolean isDir1 = (Boolean) object1.get("filedir");
			boolean isDir2 = (Boolean) object2.get("filedir");

			if (isDir1) {
				fname1 = "/" + fname1;
			}
			if (isDir2) {
				fname2 = "/" + fname2;
			}

			return fname1.compareToIgnoreCase(fname2);
		}
	};

	/**
	 * Only sets listeners, so a second call, as in selectDefaultDir, replaces them instead of
	 * adding more.
	 */
	public void bindButtons() {

		selectDirButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectCurrentDir();
			}
		});

		selectSelectionsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectSelections();
			}
		});

		defaultDirButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectDefaultDir();
			}
		});

		dirList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// SimpleAdapter reports a row's position as its id, so id 0 is the parent row that
				// the sort keeps first.
				int itemClicked = (int) id;
				if (itemClicked == 0) {
					goUp();
					adapter = createAdapter();
					applyAdapter(true);
				} else {
					// The index matches the list position because the adapter was built on this
					// same entries list.
					String element = (String) entries.get(itemClicked).get("filepath");
					selectedFile = new File(element);
					if (selectedFile == null) {
						new AlertDialog.Builder(activity).setTitle(activity.getResources().getString(R.string.error))
								.setMessage(activity.getResources().getString(R.string.accessDenied)).show();
					} else if (selectedFile.isDirectory()) {
						// listFiles returns null for an unreadable directory; the current
						// directory is then kept and an error dialog is shown.
						File[] fileList = selectedFile.listFiles();
						if (fileList != null) {
							currentDir = selectedFile;
							currDirView.setText(selectedFile.getPath());
							loadFiles(fileList);
							adapter = createAdapter();
							applyAdapter(true);
						} else {
							new AlertDialog.Builder(activity).setTitle(activity.getResources().getString(R.string.error))
									.setMessage(activity.getResources().getString(R.string.cannotListDirectory)).show();
						}
					} else if (!selectedFile.isDirectory()) {
						// A file click either returns the file or opens it, depending on the mode
						// flags.
						selectFile();
					}
				}
			}
		});

	}

	/**
	 * Moves currentDir one level up and reloads entries; at the root it reloads the root. The
	 * caller must still create and apply a new adapter.
	 */
	private void goUp() {
		String currentPath = currentDir.getPath();
		if (currentPath.equalsIgnoreCase("/")) {
			currDirView.setText(currentDir.getPath());
			loadFiles(currentDir.listFiles());
		} else {
			currentDir = currentDir.getParentFile();
			currDirView.setText(currentDir.getPath());
			loadFiles(currentDir.listFiles());
		}
	}

	/**
	 * The menu is rebuilt each time it opens, and the select-directory item is left out in
	 * file-selection mode.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		if (!selectFileMode) {
			menu.add(0, selectDirItemId, 0, getResources().getString(R.string.selectDir));
		}
		menu.add(0, cancelItemId, 0, getResources().getString(R.string.cancel));
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	/**
	 * Items not handled here go to the superclass, and false is returned for them.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int id = item.getItemId();
		switch (id) {
		case selectDirItemId:
			selectCurrentDir();
			break;
		case cancelItemId:
			cancelAndFinish();
			break;
		default:
			super.onOptionsItemSelected(item);
			handled = false;
			break;
		}
		return handled;
	}

	/**
	 * Returns the listed directory under currDir with code 10001, the same value getResultCode
	 * gives for file results.
	 */
	public void selectCurrentDir() {
		Intent intent = new Intent();
		intent.putExtra("currDir", currentDir.getPath());
		setResult(10001, intent);
		UiUtils.showShortTopToast(this, getResources().getString(R.string.directorySetTo) + ": "
				+ currentDir.getPath());
		finish();
	}

	/**
	 * In selection mode returns the clicked file's path and closes; otherwise it opens the file
	 * only when openFiles is set, and else does nothing.
	 */
	public void selectFile() {
		if (selectFileMode) {
			Intent intent = new Intent();
			intent.putExtra("selectedFile", selectedFile.getPath());
			setResult(getResultCode(), intent);
			UiUtils.showShortTopToast(this,
					getResources().getString(R.string.selectedFile) + ": " + selectedFile.getPath());
			finish();
		} else if (openFiles) {
			FileUtils.openFileWithChooser(activity, selectedFile.getPath());
		}
	}

	/**
	 * Gathers the checked paths from the adapter, ordered by the Hashtable's key enumeration
	 * rather than by the list, and finishes with them under selectedFiles.
	 */
	public void selectSelections() {
		selectedFiles = adapter.getSelectedPaths();
		if (selectedFiles == null) {
			UiUtils.showLongCenterToast(activity, getResources().getString(R.string.noSelectionsMade));
		}
		Intent intent = new Intent();
		intent.putExtra("selectedFiles", selectedFiles);
		setResult(getResultCode(), intent);
		UiUtils.showShortTopToast(this, getResources().getString(R.string.selectedFiles));
		finish();
	}

	/**
	 * Result code for single and multi-file results; it is public, so a subclass can override it,
	 * while directory results use 10001 directly.
	 */
	public int getResultCode() {
		return 10001;
	}

	/**
	 * Outside selection mode, returns the configured storage path as the chosen directory. In
	 * selection mode it browses there instead, repeating the load, create and apply steps.
	 */
	public void selectDefaultDir() {
		if (!selectFileMode) {
			Intent intent = new Intent();
			intent.putExtra("currDir", AppConfig.externalStoragePath);
			setResult(10001, intent);
			UiUtils.showShortTopToast(this, getResources().getString(R.string.directorySetTo) + ": "
					+ AppConfig.externalStoragePath);
			finish();
		} else {
			currentDir = new File(AppConfig.externalStoragePath);
			currDirView.setText(currentDir.getPath());
			bindButtons();
			loadFiles(currentDir.listFiles());
			adapter = createAdapter();
			applyAdapter(true);
		}
	}

	/**
	 * Cancel also reports code 10001 and marks the lack of a choice with an empty currDir.
	 */
	private void cancelAndFinish() {
		Intent intent = new Intent();
		intent.putExtra("currDir", "");
		setResult(10001, intent);
		finish();
	}

	/**
	 * Orders strings case-insensitively by their toString values.
	 */
	public Comparator<String> stringComparator = new Comparator<String>() {
		public int compare(String object1, String object2) {
			return compareStrings(object1, object2);
		}

		public int compareStrings(String object1, String object2) {
			return (object1.toString().compareToIgnoreCase(object2.toString()));
		}
	};

}
