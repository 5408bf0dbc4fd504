/*
 * Download queue fragment that binds its host activity before the base setup runs. It takes its
 * launch target from the core Config and clears the options menu before the base class prepares
 * it.
 */
package com.soltevo.android.udmpro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.soltevo.android.td.lib.PauseExitDialog;
import com.soltevo.android.td.ui.DownloadQueueFragment;

public class UDMProQueueActivity extends DownloadQueueFragment{

	@Override
	public void bindActivity(){
		activity=getActivity();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// the host activity must be bound before the base class sets up its views
		bindActivity();
		super.onCreate(savedInstanceState);
	}

	@Override
	public Intent createLaunchIntent(){
		// The target class comes from the shared core Config, not this package. It needs the
		// activity bound in onCreate.
		return new Intent(activity.getBaseContext(), com.soltevo.android.td.core.Config.LAUNCH_ACTIVITY);
	}




	@Override
	public void showPauseAndExitDialog(Activity act,boolean exit){
		PauseExitDialog dlg=new PauseExitDialog();
		dlg.show(act, exit, act.getResources().getString(R.string.pause_downloads_and_exit_q), false);

	}
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Drops any items already in the menu, so only what the base class adds on this pass stays
		// shown.
		menu.clear();

		super.onPrepareOptionsMenu(menu);
	}


}
