/*
 * Hosts a SlidingTabsFragment in the sample_content_fragment container and routes the options menu
 * by the view pager's current page. Page 0 is handed to the tabs fragment, and later pages use
 * HistoryFragment's static menu helpers with a file category picked from the page index. The
 * static currentActivity, set in onCreate, is shared by menu building, the help and exit dialogs
 * and the static messageHandler, so those rely on onCreate having run. The back key asks for
 * confirmation through DownloadHelper instead of closing the window.
 */
package com.soltevo.android.td.ui;

import android.app.Activity;
import com.soltevo.android.udmpro.R;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.soltevo.android.config.ActionTypes;
import com.soltevo.android.config.AppConfig;
import com.soltevo.android.search.core.viewer.SearchFileManager;
import com.soltevo.android.td.base.DownloadConfig;
import com.soltevo.android.td.base.SettingsActivity;
import com.soltevo.android.td.lib.DownloadHelper;
import com.soltevo.android.td.ui.HistoryFragment.FileCategory;
import com.soltevo.android.ui.BaseFragment;
import com.soltevo.android.ui.HelpDialog;
import com.soltevo.android.ui.UiUtils;

public class MainActivity extends EmptyActivity {
	public SlidingTabsFragment mainFragment;
	private Toolbar toolbar;
	public static Activity currentActivity=null;


	@Override
	public void onCreate(Bundle saved) {
		// Assigned before super.onCreate, so any code reached from there already sees this
		// instance.
		currentActivity=this;
		super.onCreate(saved);
		// The thumbnail size is stored in SearchFileManager's static field before any view is
		// built.
		SearchFileManager.iconSize=DownloadHelper.getThumbnailSize(currentActivity);
		// The layout variant follows AppConfig.adsOnTop: ads on top when true, ads at the
		// bottom otherwise.
		if (AppConfig.adsOnTop) {
			setContentView(R.layout.activity_main_ads_top);
		} else {
			setContentView(R.layout.activity_main_ads_bottom);
		}

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Only a fresh start builds the fragment, since on recreation the fragment manager
		// restores it. mainFragment is assigned only in showMainFragment, so after a recreation it
		// stays null.
		if (saved == null) {
			showMainFragment();
		}
	}

	/**
	 * Hook for the banner; this window adds none itself.
	 */
	public void setupAds() {
	}

	/**
	 * Last step of creation, after the ads: asks for the language on the first start.
	 */
	public void finishCreate() {
		showLanguagePromptOnce();
	}

	/**
	 * Factory used by showMainFragment, so a subclass can supply another tabs fragment.
	 */
	public SlidingTabsFragment createMainFragment() {
		return new SlidingTabsFragment();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The menu contents depend on the current page, so they are rebuilt each time the window
		// returns.
		supportInvalidateOptionsMenu();
		HistoryFragment.refreshIfPending();
	}



	private void showMainFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		mainFragment = createMainFragment();
		fragmentTransaction.replace(R.id.sample_content_fragment, mainFragment);
		fragmentTransaction.commit();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Cleared first because each call rebuilds the whole menu for the page now showing.
		menu.clear();

		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment f=fragmentManager.findFragmentById(R.id.sample_content_fragment);
		if (f instanceof SlidingTabsFragment) {
			SlidingTabsFragment st = (SlidingTabsFragment)f;
			if (st!=null && st.viewPager!=null && st.viewPager.getCurrentItem()==0) {
				st.onPrepareOptionsMenu(menu);
			} else
			if (st!=null && st.viewPager!=null && st.viewPager.getCurrentItem()>=1) {
				// Building always uses FileCategory.All, whichever history page is shown.
				FileCategory fc = FileCategory.All;
				HistoryFragment.buildOptionsMenu(menu,fc);

				menu.add(0, ActionTypes.Action.SETTINGS.ordinal(), 0, currentActivity.getResources().getString(R.string.settings)).setIcon(android.R.drawable.ic_menu_preferences);
				BaseFragment.addMenuItems(menu);
			}
			// The rate entry is removed when this is the full version or when
			// SettingsActivity.isRated returns false.
			if (AppConfig.fullVersion || !SettingsActivity.isRated(currentActivity)) {
				menu.removeItem(ActionTypes.Action.RATE_APP.ordinal());
			}
		}

		return true;
	}


	public void showHelp(String url){
		// The dialog text is one string: a space, then the system info appended to an empty
		// string.
		HelpDialog hd = new HelpDialog(this,new String[]{" "+ DownloadHelper.appendSystemInfo(currentActivity,"")},null,0,false,
				currentActivity.getString(R.string.InstructionsTitle));
		hd.url=url;
		hd.show();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment f=fragmentManager.findFragmentById(R.id.sample_content_fragment);
		// Help is handled here only while DownloadConfig.pauseOnLowBattery is true; otherwise the
		// item falls through to the page routing below.
		if (DownloadConfig.pauseOnLowBattery && item.getItemId() == ActionTypes.Action.HELP.ordinal()) {
			showHelp(AppConfig.appTitle+"_HELP");
		} else
		if (f instanceof SlidingTabsFragment) {
			SlidingTabsFragment st = (SlidingTabsFragment)f;
			if (item.getItemId() == ActionTypes.Action.WEB_BROWSER.ordinal()) {
				openWebBrowser();
				ret=true;

			} else
			if (st.viewPager.getCurrentItem() == 0) {
			  st.onOptionsItemSelected(item);
			} else
			if (st.viewPager.getCurrentItem() >= 1) {
				FileCategory fc = FileCategory.All;
				// Page index maps to category: for example page 3 gives Music, while page 1 or any
				// index above 6 keeps All.
				if (st.viewPager.getCurrentItem() == 2)
					fc = FileCategory.Videos;
				else
				if (st.viewPager.getCurrentItem() == 3)
					fc = FileCategory.Music;
				else
				if (st.viewPager.getCurrentItem() == 4)
					fc = FileCategory.Images;
				else
				if (st.viewPager.getCurrentItem() == 5)
					fc = FileCategory.Archives;
				else
				if (st.viewPager.getCurrentItem() == 6)
					fc = FileCategory.Documents;
				// Items the history helper does not handle go to the tabs fragment. The return
				// value then comes from super, whereas page 0 keeps true.
				boolean handled = HistoryFragment.handleMenuItem(item,fc);
				if (!handled) {
					st.onOptionsItemSelected(item);
				}
				ret=super.onOptionsItemSelected(item);
			}
		}

		return ret;
	}


	public void openWebBrowser(){
		Intent appIntent = new Intent(getBaseContext(), DownloadConfig.browserActivityClass);

		// CLEAR_TOP makes the browser window reuse an instance already in the task and drop the
		// windows above it.
		appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(appIntent);
	}
	@Override
	public void onBackPressed() {
		// forceExit is false here, so DownloadHelper.confirmExit asks before pausing downloads and
		// leaving.
		showExitDialog(currentActivity,false);
	}

	public void showExitDialog(Activity a, boolean forceExit){
		DownloadHelper helper = new DownloadHelper();
		helper.confirmExit(a, forceExit, a.getResources().getString(R.string.pause_downloads_and_exit_q), false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode,resultCode,intent);

	}

	static public Handler messageHandler = new Handler() {
		public synchronized void handleMessage(Message msg) {

			Bundle bundle = msg.getData();
			// A bundle without message_type yields null and the message is ignored. Only type 10
			// has an effect, a toast shown through currentActivity.
			Integer id = (Integer) bundle.get("message_type");
			if (id == null) {
				return;
			}
			switch (id) {
				// Message type 10 asks to point the user to the settings
				case 10:
					String text = currentActivity.getResources().getString(R.string.seeSettings);
					UiUtils.showShortCenterToast(currentActivity, text);
					break;

			}
		}
	};

}
