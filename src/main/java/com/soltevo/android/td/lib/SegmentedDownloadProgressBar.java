/*
 * View that draws a download's progress in one of three states. When completed it fills the whole
 * bar, with a segment list it draws each span, and with neither it shows only the background.
 * setSegments, showComplete and reset each switch the state and call invalidate so onDraw
 * repaints. setCompleted and clear are aliases.
 */
package com.soltevo.android.td.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Bar that shows the downloaded parts of a file as filled segments over a background. Each
 * segment covers start..end of total bytes, scaled to the width of the view.
 */
public class SegmentedDownloadProgressBar extends View {

    // Callers set its colour before each update.
    public Paint progressPaint = new Paint();
    private final Paint backgroundPaint = new Paint();

    /**
     * Held by reference and read again on each draw, so changes to the list appear at the next
     * repaint.
     */
    private ArrayList<ProgressSegment> segments;
    /**
     * Takes priority over segments in onDraw, and showComplete also drops the list.
     */
    private boolean completed;

    public SegmentedDownloadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressPaint.setColor(Color.CYAN);
        backgroundPaint.setColor(Color.DKGRAY);
    }

    public void setSegments(ArrayList<ProgressSegment> segments) {
        this.segments = segments;
        completed = false;
        invalidate();
    }

    /** Draws the whole bar as done. */
    public void showComplete() {
        segments = null;
        completed = true;
        invalidate();
    }

    public void setCompleted() {
        showComplete();
    }

    /** Drops the segments: the bar shows no progress. */
    public void reset() {
        segments = null;
        completed = false;
        invalidate();
    }

    public void clear() {
        reset();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int width = getWidth();
        final int height = getHeight();

        // The background is painted first on every draw, so any part not covered by a segment
        // shows as not yet downloaded.
        canvas.drawRect(0, 0, width, height, backgroundPaint);

        if (completed) {
            canvas.drawRect(0, 0, width, height, progressPaint);
        } else if (segments != null) {
            for (ProgressSegment segment : segments) {
                // The float cast keeps the division from truncating to 0: start 250 and end 750 of
                // a total of 1000 on a 400-pixel view fill pixels 100 to 300.
                float left = (float) segment.start / segment.total * width;
                float right = (float) segment.end / segment.total * width;
                canvas.drawRect(left, 0, right, height, progressPaint);
            }
        }
    }
}
