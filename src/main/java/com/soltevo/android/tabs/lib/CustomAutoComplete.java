/*
 * An AutoCompleteTextView that filters on the trimmed text after ensureHttpPrefix has been applied
 * to it. It overrides setThreshold, dismissDropDown and selectAll with empty bodies, so calls to
 * them do nothing. Any exception raised while filtering is logged, not thrown.
 */
package com.soltevo.android.tabs.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.soltevo.android.ui.UiUtils;

public class CustomAutoComplete extends AutoCompleteTextView {

    private Object adapter;

    public CustomAutoComplete(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // This reaches the empty setThreshold override, so it changes nothing.
        setThreshold(1);
    }

    @Override
    public void setThreshold(int threshold) {
    }

    public CustomAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
        setThreshold(1);
    }

    public CustomAutoComplete(Context context) {
        super(context);
        setThreshold(1);
    }

    @Override
    public void dismissDropDown() {
    }

    public void setAdapter(ArrayAdapter adapter){
        this.adapter = adapter;
        super.setAdapter(adapter);
    }

    @Override
    public void selectAll() {
    }

    @Override
    protected void performFiltering(CharSequence filterText, int keyCode) {
        try {
            String value=null;
            if(filterText!=null) {
                // Filtering uses the trimmed text with ensureHttpPrefix applied. If that returns
                // null, the raw text is filtered instead.
                value=UiUtils.ensureHttpPrefix(filterText.toString().trim());
            }
            if(value!=null) {
                super.performFiltering(value, keyCode);
            } else if(filterText!=null) {
                super.performFiltering(filterText, keyCode);
            }
        } catch(Exception e) {
            // A failed filter leaves the suggestions as they were and only writes a log line.
            UiUtils.logError("CustomAutoComplete","Cannot Filter: "+e);
        }

    }
}
