/*
 * Scales a dp value by the density reported by the activity's resources and rounds it to whole
 * pixels, for sizing views in code.
 */
package com.soltevo.android.ui;

import android.app.Activity;

/**
 * Converts sizes given in dp to pixels of the activity's display.
 */
public class DisplayUtil {

    /**
     * Rounds to the nearest pixel, e.g. 48 dp at a density of 1.5 gives 72 px.
     */
    public static int dpToPx(Activity activity, int dp) {
        float density = activity.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
}
