/*
 * File browser screen that points the inherited activity field at itself before
 * FileBrowserActivity.onCreate runs.
 */
package com.soltevo.android.udmpro;

import android.os.Bundle;

import com.soltevo.android.ui.FileBrowserActivity;

public class UDMProDirectoryFileManagerActivity extends FileBrowserActivity {


	@Override
	public void captureActivity() {
		activity = this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		captureActivity();
		super.onCreate(savedInstanceState);
	}


}
