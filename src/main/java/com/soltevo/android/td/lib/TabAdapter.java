/*
 * Binds tab rows from maps read by the keys iconpath, tab_type, tab_title and tab_urlpath. Every
 * row except the last shows a close button whose tap calls onTabClosed with that row's position.
 * The icon comes from a decoded image file when a path is given, otherwise from a drawable id
 * stored as text. Rows are inflated from the layout passed to the constructor when none is
 * recycled.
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


import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
* Adapter that shows tabs with a close button.
*/
public class TabAdapter extends SimpleAdapter {

    public LayoutInflater inflater=null;
    private int layoutResource;
    private Context context;

    public TabAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.layoutResource = resource;
        this.context = context;
        this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Items must be HashMaps of strings; other map types fail this cast.
        HashMap<String,String> mapTemp = (HashMap<String,String>)getItem(position);
        String iconPath = null,iconType = null ;

        if(convertView == null)
            convertView = inflater.inflate(layoutResource, null);

        iconPath = mapTemp.get("iconpath");
        iconType = mapTemp.get("tab_type");

        String tabTitle = mapTemp.get("tab_title");
        String tabUrlPath = mapTemp.get("tab_urlpath");

        TextView titleTextView = (TextView) convertView.findViewById(R.id.TAB_TITLE);

        ImageView tabTypeImage =  (ImageView) convertView.findViewById(R.id.TAB_TYPE);

        ImageView closeImage = (ImageView) convertView.findViewById(R.id.TAB_CLOSE);

        // Compared against getCount on every bind, so the row without a close button follows the
        // list as it grows or shrinks.
        if(position == getCount()-1) {
            // no close button on the last tab
            closeImage.setVisibility(View.GONE);
        } else {
            // a recycled row may come from the last tab, where the button was hidden
            closeImage.setVisibility(View.VISIBLE);
            // The listener is replaced on each bind and captures this bind's position, so a
            // recycled row reports the tab it currently shows.
            closeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTabClosed(position);
                }
            });
        }

        titleTextView.setText(tabTitle);

        TextView urlPathTextView = (TextView) convertView.findViewById(R.id.TAB_URLPATH);

        urlPathTextView.setText(tabUrlPath);


        if (iconPath != null) {
            tabTypeImage.setTag(iconPath);

            // The file is decoded on the calling thread on every bind; decodeFile returns null if
            // the file can't be decoded, and that null is passed straight to the view.
            Bitmap bitmap = BitmapFactory.decodeFile(iconPath);

            tabTypeImage.setImageBitmap(bitmap);
        } else if (iconType != null)
        {
            // tab_type must hold a drawable resource id written as decimal digits; parseInt throws
            // NumberFormatException for any other text. When neither an icon path nor a type is
            // present, the image is left as the row last had it.
            tabTypeImage.setImageResource(Integer.parseInt(iconType));
        }
        // The same view is returned whether it was recycled or newly inflated.
        return convertView;
    }

    // called when a tab's close button is tapped; subclasses override it
    protected void onTabClosed(int position){

    }


}
