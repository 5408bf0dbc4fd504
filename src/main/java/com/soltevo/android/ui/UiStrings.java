/*
 * Holds one shared, reassignable text string that starts empty.
 */
package com.soltevo.android.ui;

public class UiStrings {
	public static String pendingText="";
	
}
