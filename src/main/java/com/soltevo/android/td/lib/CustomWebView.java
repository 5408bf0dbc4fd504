package com.soltevo.android.td.lib;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView that passes touches to an optional gesture detector first and reports scroll offsets to
 * an optional callback.
 */
public class CustomWebView extends WebView {

    public interface OnScrollChangedCallback {
        void onScrolled(int l,int t);
    }
    private OnScrollChangedCallback scrollCallback;
    public CustomWebView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWebView(Context context) {
        super(context);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void requestFocusNodeHref(Message hrefMsg) {
        super.requestFocusNodeHref(hrefMsg);
    }
    
    public void setOnScrollChangedCallback(OnScrollChangedCallback scrollCallback){
        this.scrollCallback=scrollCallback;
    }

    private GestureDetector gestureDetector;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When the detector consumes an event, the WebView's own touch handling is skipped. With
        // no detector, every event goes to the WebView.
        return (gestureDetector != null && gestureDetector.onTouchEvent(event)) || super.onTouchEvent(event);
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }
    
    /**
     * The content height is scaled to pixels, e.g. 1000 at scale 1.5 gives 1500.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        //getContentHeight : get the height of the content
        //getScale : get the scale
        //computing result by multiplying a scale with content height, will give you an actual height
        int height = (int) Math.floor(getContentHeight() * getScale());

        //Get the measured height of this view
        int webViewHeight = getMeasuredHeight();

        //when sum of getMeasuredHeight() and getScrollY() is either larger or equal to height, it means scroll is on bottom
        if ((webViewHeight + getScrollY()) >= height)
        {}; 

        //when is on the top of the page
        if(getScrollY()==0)
        {};

        //Call the main onScrollChanged method after the processing is done.
        super.onScrollChanged(l, t, oldl, oldt);
        // Allow the scroll changed callback to propagate to the right function
        if (scrollCallback != null) {
            // Runs after the WebView's own handling and passes only the new horizontal and
            // vertical offsets.
            scrollCallback.onScrolled(l,t);
        }
    }
    
}
