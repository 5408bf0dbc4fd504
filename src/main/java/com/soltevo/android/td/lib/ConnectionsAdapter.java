/*
 * List adapter for choosing a connection count; it marks one row as recommended by appending a
 * localized label to that row's text.
 */
package com.soltevo.android.td.lib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltevo.android.udmpro.R;

/**
 * Rows of the connections chooser: item p stands for p + 1 connections; the row whose count is
 * recommendedPosition gets the "Recommended" mark.
 */
public class ConnectionsAdapter extends ArrayAdapter<CharSequence> {

    /**
     * getCount returns this value rather than the array length, so only the first itemCount
     * entries show, and it stays 0 until a caller sets it.
     */
    public int itemCount;
    // A connection count (1-based), not a list position.
    public int recommendedPosition;

    public ConnectionsAdapter(Context context, int resource, CharSequence[] objects) {
        super(context, resource, objects);
    }

    @Override
    public int getCount() {
        return itemCount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row layout is a single TextView (a CheckedTextView for the single-choice list).
        TextView view = (TextView) super.getView(position, convertView, parent);
        // Example: with recommendedPosition 4, the row at position 3 (four connections) gets the
        // label; with 0, no row does.
        if (position + 1 == recommendedPosition)
            view.setText(getItem(position) + " (" + getContext().getString(R.string.Recommended) + ")");
        return view;
    }
}
