/*
 * Binds rows of a history list. Each entry's "download" value supplies the name, the last-updated
 * date, the total size, a direction icon and a file icon or thumbnail. Rows come from
 * SimpleAdapter.getView, with a HistoryViewHolder tag caching their child views; on tablets, a
 * recycled row built for the same position skips that lookup. Selection is kept in selectedItems
 * by seqId and shared with the checkbox listeners set in getView. Views that a row layout may lack
 * are null-checked before use.
 */
package com.soltevo.android.td.lib;

import android.app.Activity;
import com.soltevo.android.udmpro.R;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.soltevo.android.config.AppConfig;
import com.soltevo.android.td.base.DownloadConfig;
import com.soltevo.android.td.base.SettingsActivity;
import com.soltevo.android.ui.ByteUtils;
import com.soltevo.android.ui.DisplayUtil;
import com.soltevo.android.ui.FileUtils;
import com.soltevo.android.ui.ImageLoader;
import com.soltevo.android.ui.ParamMap;
import com.soltevo.android.ui.UiUtils;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Adapter that shows downloads from the history with date, size and icons.
 */
public class HistoryAdapter extends SimpleAdapter {
    private final LayoutInflater inflater;
    private final int resource;
    private final Activity activity;
    /**
     * The same list given to the superclass; every entry must hold a Download under the "download"
     * key.
     */
    private ArrayList<ParamMap> downloads;
    public ImageLoader callback;
    public int iconSize;
    private LinearLayout.LayoutParams iconParams;

    public boolean selectionMode = false;
    /**
     * Maps each checked download's seqId to itself and outlives individual binds, so selections
     * survive scrolling.
     */
    public Hashtable selectedItems = new Hashtable();

    /**
     * Caches a row's child views; position lets the tablet reuse check confirm the row was built
     * for the same entry.
     */
    private static class HistoryViewHolder {
        ImageView icon;
        TextView name;
        TextView date;
        TextView size;
        CheckBox check;
        public int position;
        public ImageView mode;


    }

    /**
     * Applies the same setup as the download list: the application context feeds the superclass
     * and the inflater, the callback must be non-null so showIcons can be set, icons start at 48
     * dp, and version is not read.
     */
    public HistoryAdapter(Activity activity, ArrayList<ParamMap> downloads, int resource, String[] from, int[] to, int version, ImageLoader callback) {

        super(activity.getApplicationContext(), downloads, resource, from, to);
        this.inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.resource = resource;
        this.activity = activity;
        this.downloads = downloads;
        this.callback = callback;
        this.callback.showIcons = true;
        this.iconSize = DisplayUtil.dpToPx(activity, 48);
        this.iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Row 0 always goes through full creation and never reuses a recycled view.
        if (position == 0)
        {
            convertView = null;
        }
        HistoryViewHolder holder;



        /** reuse views */
        if (AppConfig.isTablet && convertView != null && ((HistoryViewHolder) convertView.getTag()).position == position) {
            // Tablet-only path: the recycled row was built for this position, so only the data
            // below is rebound.
            UiUtils.logDebug("HistoryDownloadSimpleAdapter", "Got convertedView: " + position);
            holder = ((HistoryViewHolder) convertView.getTag());

        } else {
            //View Creation
             convertView = super.getView(position, convertView, parent);

            // cache view fields into the holder
            holder = new HistoryViewHolder();
            // The holder is rebuilt on every non-reuse bind, so each findViewById runs again on
            // this path.
            holder.icon = ((ImageView) convertView.findViewById(R.id.FILE_TYPE));
            holder.name = ((TextView) convertView.findViewById(R.id.FILE_NAME));
            holder.date = ((TextView) convertView.findViewById(R.id.FILE_DATE));
            holder.size = ((TextView) convertView.findViewById(R.id.FILE_SIZE));
            holder.check = ((CheckBox)  convertView.findViewById(R.id.FILE_CHECK));
            holder.mode = ((ImageView)  convertView.findViewById(R.id.FILE_MODE));
            holder.position = position;

            // associate the holder with the view for later lookup
            convertView.setTag(holder);

        }

        // Reapplied on every bind so a size set through setIconSize reaches recycled rows.
        holder.icon.setLayoutParams(iconParams);

        final View rowView = convertView;
        // get the file object and the file path
        final Download download = (Download) downloads.get(position).get("download");
        String filePath = download.getFilePath();
        // The extension comes from the file name and is lowercased, and it serves as the loader
        // key for the generic icon.
        String extension = FileUtils.getExtension(download.fileName).toLowerCase();


        /** set various downloads data */
        if(holder.mode != null) {

            // Visible only with the dark theme; the upload or download image is chosen either way.
            if (DownloadConfig.darkThemeEnabled)
                holder.mode.setVisibility(View.VISIBLE);
            else
                holder.mode.setVisibility(View.GONE);

            // A row counts as an upload if its flag is set or its transferDirection is "U".
            if (download.isUpload || (download.transferDirection != null && download.transferDirection.equals("U")))
                holder.mode.setImageResource(R.drawable.upload_small);
            else
                holder.mode.setImageResource(R.drawable.download_small);
        }
        /** set file name */
        holder.name.setText(download.fileName);


        // The date shown is the download's last-updated time, formatted for the activity's locale
        // settings.
        String fileDate = ByteUtils.formatDateTime(activity, download.lastUpdated);


        if(holder.date != null)
            holder.date.setText(fileDate);

        if(holder.check != null) {
            // Checked state and highlight come from selectedItems on every bind, so a recycled row
            // drops the previous download's selection.
            if(selectedItems.containsKey(download.seqId)) {
                holder.check.setChecked(true);
                rowView.setBackgroundColor(DownloadConfig.defaultHeaderColor);
            } else {
                holder.check.setChecked(false);
                rowView.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        if(holder.check != null) {
            // The listener is replaced on each bind and captures this row's download, so a tap
            // always updates the entry being shown.
            if (selectionMode) {
                holder.check.setVisibility(View.VISIBLE);
                final View view = rowView;
                holder.check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // After the tap the checkbox already holds its new state, so isChecked
                        // decides whether the seqId is added or removed.
                        if (((CheckBox)v).isChecked())
                            selectedItems.put(download.seqId,download.seqId);
                        else
                            selectedItems.remove(download.seqId);

                        if(selectedItems.containsKey(download.seqId)) {
                            view.setBackgroundColor(DownloadConfig.defaultHeaderColor);
                        }else {
                            view.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                });
            } else
                holder.check.setVisibility(View.GONE);
        }

        if(holder.size != null) {
            // A contentLength of 0 leaves the size blank; any other value is formatted, including
            // one that is not yet final.
            if (download.contentLength == 0)
                holder.size.setText("");
            else
                holder.size.setText(ByteUtils.formatSize(download.contentLength));

        }


        if(holder.icon != null) {
            // Thumbnails are requested only for images and videos, and only when both the mobile
            // data warning flag and the thumbnails setting are on.
            if (DownloadConfig.mobileDataWarning && SettingsActivity.isThumbnailsEnabled(activity) && (FileUtils.isImageFile(download.fileName) || FileUtils.isVideoFile(download.fileName))) {
                UiUtils.logDebug("HistoryDownloadSimpleAdapter", "Got thumbnail: " + filePath);
                holder.icon.setTag(filePath);
                // The extension icon is requested first and the thumbnail for the file path
                // second, while the tag stays on the file path.
                this.callback.load(extension, holder.icon, false);
                download.thumbnailRequested = true;
                this.callback.load(filePath, holder.icon, true);
            } else {
                holder.icon.setTag(extension);
                this.callback.load(extension, holder.icon, false);
            }

        }
        // Returns either the reused tablet row or the row from SimpleAdapter.getView.
        return convertView;
    }

    /**
     * size is in pixels; rows pick up the new params on their next bind.
     */
    public void setIconSize(int size) {
        // Only stores the size; the icon view gets the new params when a row is next bound.
        this.iconSize = size;
        iconParams = new LinearLayout.LayoutParams(size, size);
    }
}
