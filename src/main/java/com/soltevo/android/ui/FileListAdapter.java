/*
 * Renders each browser row from a map in the shared items list, on top of SimpleAdapter's own text
 * binding. Each row gets a file name and parent path split from filepath, an optional size, date
 * and extra-text line, a checkbox in multi-select mode, and an icon that is either a folder bitmap
 * or a request to an ImageLoader. Checked paths live in selectedItems, keyed by path, so they
 * outlast row recycling, and getSelectedPaths reads them back. The row count is cached in
 * itemCount and is refreshed only by notifyDataSetChanged.
 */
package com.soltevo.android.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.soltevo.android.config.AppConfig;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class FileListAdapter extends SimpleAdapter {

	public int placeholderRes;
	/**
	 * Decoded once in the constructor and shared by every directory row.
	 */
	private Bitmap folderIcon;
	/**
	 * 48 dp converted to pixels, used as both the width and the height of each icon view.
	 */
	private int iconSize;
	private LinearLayout.LayoutParams iconParams;
	public boolean showExtra;
	/**
	 * Loader for icons and thumbnails; the owning screen stops it when it replaces this adapter or
	 * is destroyed.
	 */
	public ImageLoader thumbnails;

	/**
	 * Holds a row's views on the view's tag. bound and isDirectory are set once per holder, from
	 * the first entry it shows.
	 */
	private static class ViewHolder {
		public TextView nameView, pathView, dateView, sizeView, extraView;
		public boolean isDirectory;
		public boolean bound;
		public ImageView iconView;
		public int position;
		CheckBox checkBox;
	};

	public boolean checkable = false;
	int layoutRes;
	int nameViewId;
	int pathViewId;
	int iconViewId;
	private int checkViewId;
	private int extraViewId;
	int sizeViewId;
	int dateViewId;

	/**
	 * showType shows or hides the date view, and showSize the size view for files.
	 */
	public boolean showType = false;
	public boolean showSize = false;

	/**
	 * Refreshes the cached count from items before notifying, so getCount picks up entries added
	 * or removed since.
	 */
	@Override
	public void notifyDataSetChanged() {
		itemCount = items.size();
		super.notifyDataSetChanged();
	}

	/**
	 * Returns the cached count, not items.size(), so list changes appear only after
	 * notifyDataSetChanged.
	 */
	@Override
	public int getCount() {
		return itemCount;
	}
	
	/**
	 * The same items list goes to SimpleAdapter and into the items field, so both read the same
	 * entries. The caller's MIME-type setting arrives as showThumbs and sets the loader's
	 * showIcons; its thumbnail setting arrives as tbNails and sets the loader's thumbnails flag.
	 */
	public FileListAdapter(Activity act, ArrayList<ParamMap> items, int rowLayout, String[] itemNames, int[] itemIds,
			int nameViewId, int pathViewId, int iconViewId, int sizeViewId, int dateViewId,
			int checkViewId, int extraViewId, int placeholderRes, boolean checkable, boolean showThumbs, boolean tbNails) {

		super(act.getApplicationContext(), items, rowLayout, itemNames, itemIds);

		this.activity = act;
		this.items = items;
		itemCount = items.size();

		iconSize = DisplayUtil.dpToPx(activity, 48);
		iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);

		this.layoutRes = rowLayout;
		this.nameViewId = nameViewId;
		this.pathViewId = pathViewId;
		this.iconViewId = iconViewId;
		this.sizeViewId = sizeViewId;
		this.dateViewId = dateViewId;
		this.checkViewId = checkViewId;
		this.extraViewId = extraViewId;
		this.placeholderRes = placeholderRes;
		thumbnails = new ImageLoader(act.getApplicationContext(), placeholderRes);
		thumbnails.showIcons = showThumbs;
		thumbnails.thumbnails = tbNails;
		this.checkable = checkable;
		folderIcon = BitmapFactory.decodeResource(act.getResources(), R.drawable.folder_plain);

	}

	public int itemCount = 0;

	/**
	 * Binds one row. On tablets a recycled view is reused as it is only when its holder was last
	 * built for this same position; otherwise SimpleAdapter creates or rebinds the view and a
	 * fresh holder is made.
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) {

		ViewHolder holder;

		// Row 0, the parent row, is always rebuilt instead of taking a recycled view.
		if (position == 0) {
			view = null;
		}

		if (AppConfig.isTablet && view != null && ((ViewHolder) view.getTag()).position == position) {
			UiUtils.logDebug("FileListAdapter", "Got convertedView: " + position);
			holder = (ViewHolder) view.getTag();
		} else {
			// SimpleAdapter binds filepath, filesize and filedate text through the from/to mapping
			// given in the constructor.
			view = super.getView(position, view, parent);
			holder = new ViewHolder();

			holder.nameView = (TextView) view.findViewById(nameViewId);
			holder.pathView = (TextView) view.findViewById(pathViewId);
			holder.sizeView = (TextView) view.findViewById(sizeViewId);	
			holder.dateView = (TextView) view.findViewById(dateViewId);	
			holder.iconView = (ImageView) view.findViewById(iconViewId);	
			holder.checkBox = (CheckBox) view.findViewById(checkViewId);	
			holder.extraView = (TextView) view.findViewById(extraViewId);
			view.setTag(holder);
		}

		@SuppressWarnings("unchecked")
		ParamMap entryMap = items.get(position);
		final String filePath = (String) entryMap.get("filepath");
		String fileExtra = (String) entryMap.get("fileextra");
		Boolean isDirectoryValue = (Boolean) entryMap.get("filedir");

		// A new holder starts unbound and takes isDirectory from this entry; a reused holder keeps
		// the value from its first binding.
		if (!holder.bound) {
			if (isDirectoryValue != null && isDirectoryValue.booleanValue() == true) {
				holder.isDirectory = true;
			}
			holder.bound = true;
		}

		String iconPath = "";
		String parentPath = "";
		String fileName = "";
		
		// Handles three path forms: the parent row keeps its label as the name, content URIs go
		// through the document helpers, and other paths through the plain file helpers. In the
		// last two cases iconPath is taken from the name by getPathExtension and is later passed
		// to the loader.
		if (filePath.startsWith(".. (Parent Folder)")) {	
			parentPath = ".. (Parent Folder)";
			fileName = filePath;
		} else if (filePath.startsWith("content://")) {
			fileName = FileUtils.getDocumentFileName(filePath);
			parentPath = FileUtils.getParentDocumentPath(FileUtils.getDocumentName(filePath));
			iconPath = FileUtils.getPathExtension(fileName);
		} else {
			fileName = FileUtils.getFileName(filePath);
			parentPath = FileUtils.getParentPath(filePath);
			iconPath = FileUtils.getPathExtension(fileName);
		}
		

		if (fileName != null) {
			
			holder.nameView.setText(fileName);
			holder.pathView.setText(parentPath);
			
			// A setting of -1 keeps the layout's own text colors.
			if(AppConfig.fileListTextColor != -1){
				holder.nameView.setTextColor(AppConfig.fileListTextColor);
				holder.pathView.setTextColor(AppConfig.fileListTextColor);
			}

			// This per-entry flag decides checkbox visibility, while holder.isDirectory decides
			// the size and icon.
			boolean isDirectory = isDirectoryValue != null && isDirectoryValue.booleanValue() == true;

			holder.iconView.setLayoutParams(iconParams);

			// The size is parsed back from the decimal string that loadFiles stored; if it is
			// missing, the view keeps its previous text.
			if (showSize && !holder.isDirectory) {
				holder.sizeView.setVisibility(View.VISIBLE);
				String size = (String) entryMap.get("filesize");
				String sizeText = "";
				if (size != null) {
					sizeText = ByteUtils.formatSize(Long.parseLong(size));
					holder.sizeView.setText(sizeText);
				}
			} else {
				holder.sizeView.setVisibility(View.GONE);
			}
			
			if (showType) {
				holder.dateView.setVisibility(View.VISIBLE);
			} else {
				holder.dateView.setVisibility(View.GONE);
			}
			
			
			// showExtra defaults to false, which hides the parent-path line.
			if (showExtra) {
				holder.pathView.setVisibility(View.VISIBLE);
			} else {
				holder.pathView.setVisibility(View.GONE);
			}
		
			// fileextra must hold at least three newline-separated lines: a name, a city, and a
			// "start:end" range into the first two lines joined by a newline. Example:
			// "Alpha\nBeta\n0:5" shows "Alpha\nBeta" with "Alpha" in bold blue. An unparsable
			// range is logged and either leaves an empty range or fails the bounds check, so
			// nothing is visibly marked.
			if(fileExtra!= null && !fileExtra.equals("")) {	
				String nameValue = fileExtra.split("\n")[0];
				String cityValue = fileExtra.split("\n")[1];
				String regionValue = fileExtra.split("\n")[2];
				int start = 0;
				int end = 0;
				try {
					start = Integer.parseInt(regionValue.split(":")[0]);
					end = Integer.parseInt(regionValue.split(":")[1]);
	    		} catch (Exception ex) {
	    			UiUtils.logError("FileListAdapter", "Error while parsing region");
				}
				// Create a new spannable with the two strings
				int color = Color.BLUE;
				holder.extraView.setVisibility(View.VISIBLE);
				holder.extraView.setText(nameValue+"\n"+cityValue, TextView.BufferType.SPANNABLE);
				Spannable spannable = (Spannable) holder.extraView.getText();

				// Only a range inside the shown text is marked.
				if(start >=0 && start <= end && end <= spannable.length()) {
					spannable.setSpan(new ForegroundColorSpan(color), start, end,
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				
					spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end,
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				}

			} else {
				holder.extraView.setVisibility(View.GONE);
			}
			
			// The checked state comes from selectedItems rather than from the recycled view, and
			// the listener is replaced on each bind so it captures this row's filePath.
			if (holder.checkBox != null) {
				if (selectedItems.containsKey(filePath)) {
					holder.checkBox.setChecked(true);
				} else {
					holder.checkBox.setChecked(false);
				}

				// Directories never get a visible checkbox, so only files can enter selectedItems.
				if (checkable && !isDirectory) {
					holder.checkBox.setVisibility(View.VISIBLE);
					holder.checkBox.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (((CheckBox) v).isChecked()) {
								selectedItems.put(filePath, filePath);
							} else {
								selectedItems.remove(filePath);
							}
						}
					});
				}
				else {
					holder.checkBox.setVisibility(View.GONE);
				}
			}

			// Directories use the shared folder bitmap; files get one or two loader requests.
			if (holder.isDirectory) {
				holder.iconView.setImageBitmap(folderIcon);
			} else {
				// When thumbnails are on, image and video files first request the iconPath icon
				// and then the file itself, and the view's tag holds filePath, the key of the last
				// request.
				if(thumbnails.thumbnails && (FileUtils.isVideoFile(fileName) || FileUtils.isImageFile(fileName) )) {
					holder.iconView.setTag(filePath);
					thumbnails.load(iconPath, holder.iconView, false);
					thumbnails.load(filePath, holder.iconView, true);
				}
				else {
					holder.iconView.setTag(iconPath);
					thumbnails.load(iconPath, holder.iconView, false);
				}
			}

			// Each bind of row 0 also refreshes itemCount from items and notifies the list.
			if(position == 0) {
				notifyDataSetChanged();
			}
		
		}

		return view;
	}

	/**
	 * Checked file paths, each stored as both key and value; it is a raw Hashtable, so keys are
	 * cast back to String.
	 */
	public Hashtable selectedItems = new Hashtable();

	/**
	 * Copies the keys into an array, which is empty, not null, when nothing is checked; the order
	 * follows the table's key enumeration.
	 */
	public String[] getSelectedPaths() {
		ArrayList<String> selectedPaths = new ArrayList<String>();

		Enumeration enumeration = selectedItems.keys();
		while (enumeration.hasMoreElements()) {
			selectedPaths.add((String) enumeration.nextElement());
		}
		return selectedPaths.toArray(new String[selectedPaths.size()]);
	}

	public Activity activity;
	public ArrayList<ParamMap> items;

}
