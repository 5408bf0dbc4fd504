/*
 * Binds favourite URL rows: each item is a map read by the keys iconpath, urlname and url. The row
 * shows the name, a URL cut to a fixed length and an icon decoded from the stored path, with a
 * star icon as fallback. Rows are always inflated from the fav_row layout; the resource id given
 * to the constructor only reaches the superclass.
 */
package com.soltevo.android.td.lib;

import android.content.Context;
import com.soltevo.android.udmpro.R;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.soltevo.android.ui.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter that shows favorite URLs with their icons.
 */
public class FavoriteAdapter extends SimpleAdapter {

    public ImageLoader callback;
    public LayoutInflater inflater=null;
    private Context context;

    public FavoriteAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Each item must be a HashMap of strings; any other map type fails this cast.
        HashMap<String,String> mapTemp = (HashMap<String,String>)getItem(position);

        View view = convertView;

        // A recycled row is reused as-is; only a missing one is inflated.
        if(convertView == null)
            view = inflater.inflate(R.layout.fav_row, null);


        String iconPath = mapTemp.get("iconpath");
        String urlName = mapTemp.get("urlname");
        String url = mapTemp.get("url");

        TextView fileNameTextView = (TextView) view.findViewById(R.id.FILE_NAME);
        TextView filePathTextView = (TextView) view.findViewById(R.id.FILE_PATH);

        fileNameTextView.setText(urlName);
        // Maximum number of URL characters shown before the text is cut.
        int viewLength = 84;

        int stringEnd = Math.min(url.length(), viewLength);
        // A 100-character URL shows its first 84 characters followed by an ellipsis; a URL of 84
        // characters or fewer is shown whole with nothing appended.
        filePathTextView.setText(url.substring(0, stringEnd) + ((stringEnd == url.length()) ? "" : "..."));

        ImageView icon = (ImageView) view.findViewById(R.id.FILE_TYPE);

        if (icon != null) {
            icon.setTag(iconPath);

            // Decoding runs on the calling thread on every bind, and a null result means the file
            // could not be read as an image.
            Bitmap bitmap = BitmapFactory.decodeFile(iconPath);

            if (bitmap != null)
                icon.setImageBitmap(bitmap);
            else
                icon.setImageResource(android.R.drawable.star_big_on);
        }
        return view;
    }
}
