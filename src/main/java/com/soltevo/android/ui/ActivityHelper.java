/*
 * Takes an activity but keeps nothing; the constructor and prepare do nothing.
 */
package com.soltevo.android.ui;

import android.app.Activity;

public class ActivityHelper {

	public ActivityHelper(Activity activity){}
	
    public void prepare() {
    }
}
