/*
 * Download history fragment that binds its host activity before the base setup runs. It points the
 * settings entry at UDMProSettings and shows a pause-and-exit confirmation with its own prompt
 * text.
 */
package com.soltevo.android.udmpro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.soltevo.android.td.lib.PauseExitDialog;
import com.soltevo.android.td.ui.DownloadHistoryFragment;
import com.soltevo.android.udmpro.config.UDMProSettings;

public class UDMProHistoryActivity extends DownloadHistoryFragment{
	

	@Override
	public void bindActivity(){
		// The inherited activity field is only set here, so it stays null until onCreate runs.
		activity=getActivity();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// the host activity must be bound before the base class sets up its views
		bindActivity();
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public Intent createSettingsIntent(){
		// Needs the activity bound in onCreate, or this dereferences null.
		return new Intent(activity.getBaseContext(), UDMProSettings.class);
	}





	@Override
	public void showPauseAndExitDialog(Activity act,boolean exit){
		PauseExitDialog dlg=new PauseExitDialog();
		dlg.show(act, exit, act.getResources().getString(R.string.pause_downloads_and_exit_q), false);

	}



}
