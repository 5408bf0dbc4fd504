/*
 * Binds a list of ParamMap entries to the rows of a list view, each entry describing a file or URL
 * through keys such as filepath, filename, filedir, filesize and fileextra. SimpleAdapter inflates
 * and fills each row from the from/to mapping. getView then finds the child views through a
 * ViewHolder and sets the name, path, size, a highlighted region text, a selection checkbox and an
 * icon from the shared ImageLoader. The row count is cached in itemCount, so any change to items
 * must go through notifyDataSetChanged, clear or removeItem before getCount sees it. Checked rows
 * are kept in selectedPaths, keyed by file path, across rebinds.
 */
package com.soltevo.android.ui;

import android.app.Activity;
import com.soltevo.android.udmpro.R;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import java.util.Hashtable;

public class UrlListAdapter extends SimpleAdapter {

    /**
     * getCount reports this value rather than items.size(), so edits made directly on items stay
     * invisible until the count is refreshed.
     */
    public int itemCount = 0;
    public Activity activity;
    public ArrayList<ParamMap> items;
    private int iconSize;
    private LinearLayout.LayoutParams iconLayoutParams;
    public ImageLoader imageLoader;
    private Bitmap folderIcon;
    public boolean selectable = false;
    public boolean showExtra = false;
    public boolean showSize = false;
    public boolean showPath;
    /**
     * Both key and value are the file path of each checked row. Checkbox listeners add and remove
     * entries, and getView reads them to restore the checked state whenever a row is bound again.
     */
    public Hashtable selectedPaths = new Hashtable();
    int layoutResId;
    int nameViewId;
    int pathViewId;
    int iconViewId;
    int sizeViewId;
    int extraViewId;
    private int checkBoxId;
    private int regionViewId;
    public int imageCacheSize;

    public UrlListAdapter(Activity act, ArrayList<ParamMap> data, int layoutResId,
                          String[] from,
                          int[] to, int nameViewId, int pathViewId, int iconViewId, int sizeViewId, int extraViewId, int checkboxId, int regionId, int cacheSize,
                          boolean isSelectable, boolean showIcons, boolean showThumbnails,
                          boolean showOnlyThumbnails, boolean remoteImagePreview) {

        // items keeps the same list object passed in here, so clear and removeItem change the
        // caller's list as well.
        super(act.getApplicationContext(), data, layoutResId, from, to);
        activity = act;
        items = data;
        itemCount = data.size();

        // Starts at 48dp converted to pixels. setIconSize later replaces it with a raw pixel
        // value.
        this.iconSize = DisplayUtil.dpToPx(activity, 48);
        iconLayoutParams = new LinearLayout.LayoutParams(iconSize, iconSize); //<- Specifies that we want 48dp x 48dp size.

        this.layoutResId = layoutResId;
        this.nameViewId = nameViewId;
        this.pathViewId = pathViewId;
        this.iconViewId = iconViewId;
        this.sizeViewId = sizeViewId;
        this.extraViewId = extraViewId;
        this.checkBoxId = checkboxId;
        this.regionViewId = regionId;
        this.imageCacheSize = cacheSize;

        // The four flags set here drive the icon choice at the end of getView.
        this.imageLoader = new ImageLoader(act.getApplicationContext(), cacheSize);
        imageLoader.showIcons = showIcons;
        imageLoader.thumbnails = showThumbnails;
        imageLoader.skipLocal = showOnlyThumbnails;
        imageLoader.forceRemote = remoteImagePreview;


        this.selectable = isSelectable;

        // Decoded once and shared by every directory row.
        folderIcon = BitmapFactory.decodeResource(act.getResources(), R.drawable.folder_plain);
    }


    /**
     * Takes pixels, not dp. Only icons bound after this call get the new size.
     */
    public void setIconSize(int iconSize) {
        this.iconSize = iconSize;
        iconLayoutParams = new LinearLayout.LayoutParams(iconSize, iconSize);
    }

    @Override
    public void notifyDataSetChanged() {
        itemCount = items.size();
        super.notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        return itemCount;

    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {

        // Position 0 never reuses a recycled row, so super.getView always builds it fresh.
        if (position == 0) {
            row = null;
        }

        ViewHolder holder;

        // On tablets a supplied row is reused as is only when its holder's position equals the one
        // requested. Otherwise, and always on other devices, super.getView fills the row and a new
        // holder is attached as its tag.
        if (AppConfig.isTablet) {
            if (row != null && ((ViewHolder) row.getTag()).position == position) {
                holder = (ViewHolder) row.getTag();
            } else {
                row = super.getView(position, row, parent);
                holder = new ViewHolder();
                holder.nameView = (TextView) row.findViewById(nameViewId);
                holder.pathView = (TextView) row.findViewById(pathViewId);
                holder.sizeView = (TextView) row.findViewById(sizeViewId);
                holder.extraView = (TextView) row.findViewById(extraViewId);
                holder.iconView = (ImageView) row.findViewById(iconViewId);
                holder.checkBox = (CheckBox) row.findViewById(checkBoxId);
                holder.regionView = (TextView) row.findViewById(regionViewId);


                row.setTag(holder);
            }
        } else {

            row = super.getView(position, row, parent);
            holder = new ViewHolder();
            holder.nameView = (TextView) row.findViewById(nameViewId);
            holder.pathView = (TextView) row.findViewById(pathViewId);
            holder.sizeView = (TextView) row.findViewById(sizeViewId);
            holder.extraView = (TextView) row.findViewById(extraViewId);
            holder.iconView = (ImageView) row.findViewById(iconViewId);
            holder.checkBox = (CheckBox) row.findViewById(checkBoxId);
            holder.regionView = (TextView) row.findViewById(regionViewId);
            row.setTag(holder);
        }

        ParamMap pm = items.get(position);
        String filepath = (String) pm.get("filepath");
        String urlname = (String) pm.get("filename");
        String fileExtra = (String) pm.get("fileextra");


        Boolean dirFlag = (Boolean) pm.get("filedir");
        // The holder's directory flag is set on its first bind only and is never cleared
        // afterwards.
        if (holder.initialized == false) {
            if (dirFlag != null && dirFlag == true)
                holder.isDirectory = true;

            holder.initialized = true;
        }

        // Parent-folder entries show their path as the name. When filename is missing, the name is
        // decoded from the path, falling back to FileUtils.getFileName if that throws.
        if (filepath.startsWith(".. (Parent Folder)"))
            urlname = filepath;
        else if (urlname == null) {
            try {
                urlname = ByteUtils.decodeFileName(filepath);
            } catch (Exception e) {
                e.printStackTrace();
                urlname = FileUtils.getFileName(filepath);
            }
        }

        // Display the name
        if (urlname != null) {
            holder.nameView.setText(urlname);
            holder.pathView.setText(filepath);


            // This per-item flag decides whether the checkbox is shown, while holder.isDirectory
            // decides the size line and the folder icon.
            boolean isDirectory = false;
            if (dirFlag != null && dirFlag == true)
                isDirectory = true;


            //========================================================================
            // Set the icon
            //========================================================================
            holder.iconView.setLayoutParams(iconLayoutParams);

            // The extension of the displayed name is the key for the generic file-type icon.
            String iconTag = FileUtils.getExtension(urlname);


            // filesize holds a byte count as a decimal string, so "2048" is shown as "2KB". The
            // size line is hidden for folder rows and when showSize is off.
            if (showSize && !holder.isDirectory) {
                holder.sizeView.setVisibility(View.VISIBLE);
                String size = (String) pm.get("filesize");
                if (size != null) {
                    holder.sizeView.setText(ByteUtils.formatSize(Long.parseLong(size)));
                }
            } else
                holder.sizeView.setVisibility(View.GONE);

            if (showExtra)
                holder.extraView.setVisibility(View.VISIBLE);
            else
                holder.extraView.setVisibility(View.GONE);

            if (showPath)
                holder.pathView.setVisibility(View.VISIBLE);
            else
                holder.pathView.setVisibility(View.GONE);

            // Display the url region
            if (fileExtra != null && !fileExtra.equals("")) {
                // fileextra holds three newline-separated lines: the first two are displayed, and
                // the third is "start:end". For example, "foo\nbar\n4:7" shows foo and bar on two
                // lines and highlights bar, characters 4 to 6.
                String firstLine = fileExtra.split("\n")[0];
                String secondLine = fileExtra.split("\n")[1];
                String range = fileExtra.split("\n")[2];

                // If the range cannot be parsed, start and end stay 0 and the spans cover an empty
                // range.
                int start = 0, end = 0;
                try {
                    start = Integer.parseInt(range.split(":")[0]);
                    end = Integer.parseInt(range.split(":")[1]);
                } catch (Exception e) {
                    UiUtils.logError("URLListAdapter", "Error while parsing region");
                }

                holder.regionView.setVisibility(View.VISIBLE);
                // The SPANNABLE buffer type makes getText return a Spannable, which the cast on
                // the next line relies on.
                holder.regionView.setText(firstLine + "\n" + secondLine, TextView.BufferType.SPANNABLE);
                Spannable spannable = (Spannable) holder.regionView.getText();
                // Indices refer to the joined text "first line\nsecond line". Blue and bold are
                // applied only to a range inside that text.
                if (start >= 0 && start <= end && end <= spannable.length()) {
                    ForegroundColorSpan fcs = new ForegroundColorSpan(Color.BLUE);
                    spannable.setSpan(fcs, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    StyleSpan bss = new StyleSpan(android.graphics.Typeface.BOLD);
                    spannable.setSpan(bss, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }

            } else
                holder.regionView.setVisibility(View.GONE);


            // A row layout may have no checkbox, in which case selection is skipped for it.
            if (holder.checkBox != null) {
                // If the path is present in the hash, then the item is selected
                if (this.selectedPaths.containsKey(filepath))
                    holder.checkBox.setChecked(true);
                else
                    holder.checkBox.setChecked(false);

                // A new listener is set on every bind and captures this row's path, so a recycled
                // checkbox updates the entry for the item it now shows.
                if (selectable && !isDirectory) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.checkBox.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (((CheckBox) v).isChecked()) {
                                selectedPaths.put(filepath, filepath);
                            } else {
                                selectedPaths.remove(filepath);
                            }
                        }
                    });
                } else
                    holder.checkBox.setVisibility(View.GONE);
            }

            // Folders get the shared folder bitmap. A thumbnail row tags the icon with its path,
            // loads the type icon first and then asks for the path's image. Every other row uses
            // the type icon alone.
            if (holder.isDirectory) {
                holder.iconView.setImageBitmap(folderIcon);
            } else if (imageLoader.thumbnails && ((FileUtils.isImageFile(urlname) && imageLoader.skipLocal) || (imageLoader.forceRemote && FileUtils.isVideoFile(urlname)))) {
                holder.iconView.setTag(filepath);
                imageLoader.load(iconTag, holder.iconView, false);
                imageLoader.load(filepath, holder.iconView, true);
            } else {
                holder.iconView.setTag(iconTag);
                imageLoader.load(iconTag, holder.iconView, false);
            }

            if (position == 0)
                notifyDataSetChanged();

        }

        return row;
    }


    /**
     * Adapter views are not notified; notifyDataSetChanged must follow for the list view to
     * redraw.
     */
    public void clear() {
        items.clear();
        itemCount = 0;
    }

    /**
     * Removes the first element equal to item and resyncs the count, without notifying views.
     */
    public void removeItem(ParamMap item) {
        items.remove(item);
        itemCount = items.size();
    }


    /**
     * Caches one row's child views in its tag so that binding does not search the layout again.
     */
    private static class ViewHolder {
        public TextView nameView;
        public ImageView iconView;
        public TextView sizeView;
        public TextView pathView;
        public TextView extraView;
        public TextView regionView;
        public boolean isDirectory; // Indicates if it is a folder item
        public boolean initialized; // Indicates if the information about the above attribute is present
        CheckBox checkBox;
        public int position;
    }


}
