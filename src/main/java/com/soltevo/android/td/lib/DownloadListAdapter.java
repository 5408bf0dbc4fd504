/*
 * Binds each row of a download list. Each entry's "download" value is read, and getView fills the
 * row's name, size, status text, progress bar, direction icon and file icon from it. Rows come
 * from SimpleAdapter.getView, and a DownloadViewHolder tagged on the row caches their child views;
 * on tablets, a recycled row built for the same position skips that lookup. Selection state lives
 * in selectedItems, keyed by each download's seqId, and is shared between getView and the checkbox
 * listeners it installs. Icons and thumbnails are requested from the ImageLoader passed in at
 * construction.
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
import com.soltevo.android.td.base.RequestCodes;
import com.soltevo.android.td.base.SettingsActivity;
import com.soltevo.android.ui.ByteUtils;
import com.soltevo.android.ui.DisplayUtil;
import com.soltevo.android.ui.MimeTypeTable;
import com.soltevo.android.ui.FileUtils;
import com.soltevo.android.ui.ImageLoader;
import com.soltevo.android.ui.ParamMap;
import com.soltevo.android.ui.UiUtils;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Adapter that shows downloads with their status, progress and icons.
 */
public class DownloadListAdapter extends SimpleAdapter {
    private final LayoutInflater inflater;
    private final int resource;
    private final Activity activity;
    /**
     * The same list handed to the superclass; getView casts each entry's "download" value to
     * Download, so every entry must hold one under that key.
     */
    private ArrayList<ParamMap> downloads;
    /**
     * Shared loader that every row asks for its icon or thumbnail; the constructor turns its
     * showIcons flag on.
     */
    public ImageLoader callback;
    private int iconSize;
    /**
     * Built from iconSize and applied to the icon view on every bind, so changing it affects rows
     * as they are rebound.
     */
    LinearLayout.LayoutParams iconParams;

    public boolean selectionMode = false;
    /**
     * Holds the seqId of each checked download as both key and value; it is kept across binds, so
     * a row scrolled back into view shows its old checked state.
     */
    public Hashtable selectedItems = new Hashtable();

    public static class DownloadViewHolder {
        ImageView icon;
        TextView name;
        TextView size;
        TextView time;
        CheckBox check;
        public ImageView mode;
        public TextView speed;
        public TextView debug;
        public SegmentedDownloadProgressBar progress;
        /**
         * The adapter position this holder was built for; the tablet reuse check compares it with
         * the requested position.
         */
        public int position;
        public boolean checkedFlag = false;
    }


    /**
     * Uses the application context for the superclass and the inflater, and the activity for
     * resources and settings. The callback must be non-null because its showIcons flag is set at
     * once. The version argument is not used here. Icons start at 48 dp converted to pixels for
     * this display.
     */
    public DownloadListAdapter(Activity activity, ArrayList<ParamMap> downloads, int resource, String[] from, int[] to, int version, ImageLoader callback) {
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

    /**
     * size is in pixels. New params are built here, and rows pick them up the next time they are
     * bound.
     */
    public void setIconSize(int size){
        this.iconSize = size;
        iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Row 0 never reuses a recycled view, so it always goes through full creation below.
        if (position == 0)
        {
            convertView = null;
        }
        DownloadViewHolder holder;

        /** reuse views */
        if (AppConfig.isTablet && convertView != null && ((DownloadViewHolder) convertView.getTag()).position == position) {
            // Only reached on tablets when the recycled row was built for this same position, so
            // its cached child views can be used directly and only the data below is rebound.
            UiUtils.logDebug("DownloadSimpleAdapter", "Got convertedView: " + position);
            holder = ((DownloadViewHolder) convertView.getTag());

        } else {
            //View Creation
            convertView = super.getView(position, convertView, parent);

            // cache view fields into the holder
            holder = new DownloadViewHolder();
            // SimpleAdapter.getView inflates a row or reuses convertView and binds the from/to
            // columns. A fresh holder is built each time, so every findViewById below runs on this
            // path.
            holder.icon = ((ImageView) convertView.findViewById(R.id.FILE_TYPE));
            holder.name = ((TextView) convertView.findViewById(R.id.FILE_NAME));
            holder.size = ((TextView) convertView.findViewById(R.id.FILE_SIZE));
            holder.debug = ((TextView) convertView.findViewById(R.id.FILE_DEBUG));
            holder.time = ((TextView) convertView.findViewById(R.id.FILE_TIME));
            holder.progress = ((SegmentedDownloadProgressBar)  convertView.findViewById(R.id.FILE_PROGRESS));
            holder.check = ((CheckBox)  convertView.findViewById(R.id.FILE_CHECK));
            holder.mode = ((ImageView)  convertView.findViewById(R.id.FILE_MODE));
            holder.speed = ((TextView)  convertView.findViewById(R.id.speed_str));
            // Recording the position lets a later tablet bind know whether this row can skip
            // creation.
            holder.position = position;

            // associate the holder with the view for later lookup
            convertView.setTag(holder);

        }

        // get the file object and the file path
        final Download download = (Download) downloads.get(position).get("download");
        // The path feeds both the extension lookup and the thumbnail request below.
        String filePath = download.getFilePath();

        // The direction icon is only visible with the dark theme, but its image is still set below
        // either way.
        if (DownloadConfig.darkThemeEnabled)
            holder.mode.setVisibility(View.VISIBLE);
        else
            holder.mode.setVisibility(View.GONE);

        // A transferDirection of "U" also marks the row as an upload.
        if (download.isUpload || (download.transferDirection != null && download.transferDirection.equals("U")))
            holder.mode.setImageResource(R.drawable.upload_small);
        else
            holder.mode.setImageResource(R.drawable.download_small);

        // Reapplied on every bind so a change from setIconSize reaches recycled rows.
        holder.icon.setLayoutParams(iconParams);

        holder.name.setText(download.fileName);
        String extension = FileUtils.getPathExtension(filePath);

        // ICON Defer fileNamer image loading in low priority if enabled
        MimeTypeTable.getInstance(activity).getMimeType(extension, false);


        final View rowView = convertView;


        // The checked state and the highlight colour are set from selectedItems on every bind, so
        // a recycled row never keeps another download's selection.
        if(selectedItems.containsKey(download.seqId)) {
            if (holder.check != null) holder.check.setChecked(true);
            rowView.setBackgroundColor(DownloadConfig.defaultHeaderColor);
        } else {
            if (holder.check != null) holder.check.setChecked(false);
            rowView.setBackgroundColor(Color.TRANSPARENT);
        }

        if (holder.check != null) {
            // The listener is replaced on each bind and captures this row's download, so a tap
            // always updates the entry being shown.
            if (selectionMode) {
                holder.check.setVisibility(View.VISIBLE);
                final View view = rowView;
                holder.check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // After the tap the checkbox already shows its new state, so isChecked
                        // decides whether the seqId is added or removed.
                        if (((CheckBox)v).isChecked())
                            selectedItems.put(download.seqId,download.seqId);
                        else
                            selectedItems.remove(download.seqId);

                        // The background is set from the map rather than the checkbox, so the
                        // highlight matches what selectedItems holds.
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

        // Size
        String sizeStr = "";
        // The size text stays empty only when nothing is downloaded and no length is known; if
        // either value is nonzero, a done/total pair is shown.
        if (!(download.bytesDone == 0 && download.contentLength == 0)) {

            String totalSize = ByteUtils.formatSize(download.contentLength);
            // Long.MAX_VALUE stands for an unknown length; in that case the total part reads Inf,
            // giving the formatted bytes done, a slash, then Inf.
            if (download.contentLength == Long.MAX_VALUE)
                totalSize = "Inf"; // unknown length


            sizeStr = ByteUtils.formatSize(download.bytesDone) + "/" + totalSize;
        }
        // If Debug is enabled send non-default case as a debug message
        if (DownloadConfig.debugEnabled) {
            // When debugging is off, the visibility of this view is not touched here.
            holder.debug.setVisibility(View.VISIBLE);
            holder.debug.setText(download.debugLog.toString());
        }

        holder.size.setText(sizeStr);
        // A default that the status branches below replace for every state except running, where
        // statusText is kept.
        holder.speed.setText(download.statusText);


        // Progress

        boolean showSegmentsOnProgress = false;
        // Segments are drawn only when chunk data exists, verbose logging is on and the user
        // setting asks for segment detail.
        if (download != null && download.remoteViewChunks != null && DownloadConfig.verboseLogging && SettingsActivity.isShowSegmentsDetail(activity)) {
            showSegmentsOnProgress = true;
        }
        // Runs before the status branches, so the label they set on the speed view is the one that
        // stays.
        DownloadHelper.updateProgressBar(download, holder.progress, holder.speed, showSegmentsOnProgress);
        holder.time.setText("");
        // The time view was cleared just above, so only completed and running rows show a time.
        if (download.currentStatus == RequestCodes.DownloadState.DOWNLOAD_COMPLETED) {
            holder.speed.setText(activity.getResources().getString(R.string.Complete));
            holder.time.setText(activity.getResources().getString(R.string.Time) + ": " + download.elapsedText);
        } else if (download.currentStatus == RequestCodes.DownloadState.DOWNLOAD_PAUSED) {
            holder.speed.setText(activity.getResources().getString(R.string.paused));
        } else if (download.currentStatus == RequestCodes.DownloadState.DOWNLOAD_FAILED) {
            if (download.needsAuth)
                holder.speed.setText(activity.getResources().getString(R.string.needsAuth));
            else
                holder.speed.setText(activity.getResources().getString(R.string.failed));
        } else if (download.currentStatus == RequestCodes.DownloadState.DOWNLOAD_QUEUED) {
            // A queued download shows no time and an empty progress bar, whatever
            // updateProgressBar drew.
            holder.speed.setText(activity.getResources().getString(R.string.queued));
            holder.time.setText("");

            // Set progress bar state to NONE, no progress
            holder.progress.clear();

        } else if (download.currentStatus == RequestCodes.DownloadState.DOWNLOAD_CANCELED) {
            holder.speed.setText(activity.getResources().getString(R.string.canceled));
        } else if (download.currentStatus == RequestCodes.DownloadState.DOWNLOAD_CANCELING) {
            holder.speed.setText(activity.getResources().getString(R.string.canceling));
        } else if (download.currentStatus == RequestCodes.DownloadState.DOWNLOAD_RUNNING) {
            // A running row keeps its status text and shows timeText only when it is non-empty.
            holder.speed.setText(download.statusText);
            if (download.timeText != null && !download.timeText.equals(""))
                holder.time.setText(download.timeText);
        }

        // ICON loading for thumbnail

        if (DownloadConfig.liveThumbnailsEnabled && SettingsActivity.isThumbnailsEnabled(activity) && (download.hasEnoughData() && DownloadConfig.shareLinksEnabled && FileUtils.isVideoFile(download.fileName) || download.currentStatus == RequestCodes.DownloadState.DOWNLOAD_COMPLETED && FileUtils.isImageFile(download.fileName)))
        {
            // thumbnail of a video with enough data or of a completed image
            download.thumbnailRequested = true;

            // The first branch applies when live thumbnails and the thumbnails setting are both
            // on, and either a video has enough data with share links on or an image is complete,
            // since && groups before ||. The tag is set to the same key passed to load.
            holder.icon.setTag(filePath);
            this.callback.load(filePath,holder.icon,true);

        } else if(SettingsActivity.isThumbnailsEnabled(activity) && (download.currentStatus == RequestCodes.DownloadState.DOWNLOAD_COMPLETED) && ((FileUtils.isVideoFile(download.fileName) && DownloadConfig.shareLinksEnabled) || FileUtils.isImageFile(download.fileName)))
        {
            // thumbnail of a completed download
            holder.icon.setTag(filePath);
            download.thumbnailRequested = true;
            // This branch covers completed videos and images when live thumbnails are off but the
            // thumbnails setting is on; both thumbnail branches mark the download as having had a
            // thumbnail requested.
            this.callback.load(filePath,holder.icon,true);

        } else
        {
            // icon for the file extension
            holder.icon.setTag(extension);
            // Any other row gets the generic icon for its extension; the last argument false
            // separates this request from a thumbnail request.
            this.callback.load(extension,holder.icon,false);
        }


        // Returns the row from whichever path produced it: the reused tablet row or the one from
        // SimpleAdapter.getView.
        return convertView;
    }
}
