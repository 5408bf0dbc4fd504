package com.soltevo.android.td.ui;

import android.app.Activity;
import com.soltevo.android.udmpro.R;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.soltevo.android.config.AppConfig;
import com.soltevo.android.td.lib.DownloadHelper;
import com.soltevo.android.ui.BaseActivity;
import com.soltevo.android.ui.UiUtils;

/**
 * Hosts two action-bar tabs, Downloads and History. Menu building and item handling go to
 * whichever fragment the static currentFragment holds.
 */
public class TabbedActivity extends ActionBarActivity {
	public static Activity currentActivity=null;
	private boolean tabsInitialized;
	public static boolean resumeFromExit;

	private static String appTag = "TurboDownloaderPro";

	static boolean adsShown=false;
	public static Fragment currentFragment=null;
	
	/**
	 * The first selection creates the fragment instance and adds it under the tag; later
	 * selections attach that same instance again. Unselecting detaches it.
	 */
	public static class TabFragmentListener<T extends BaseActivity> implements ActionBar.TabListener {
		private Fragment fragment;
		private final Activity activity;
		private final String tag;
		private final Class<T> fragmentClass;

		/** Constructor used each time a new tab is created.
		 * @param activity  The host Activity, used to instantiate the fragment
		 * @param tag  The identifier tag for the fragment
		 * @param fragmentClass  The fragment's Class, used to instantiate the fragment
		 */
		public TabFragmentListener(Activity activity, String tag,
								   Class<T> fragmentClass) {
			this.activity = activity;
			this.tag = tag;
			this.fragmentClass = fragmentClass;
		}

		/* The following are each of the ActionBar.TabListener callbacks */

		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			if (fragment == null) {
				// Instantiate the fragment and add it to the activity
				fragment = Fragment.instantiate(activity, fragmentClass.getName());
				// The fragment goes into the activity's root content view.
				ft.add(android.R.id.content, fragment, tag);
			} else {
				// Attach the instance that onTabUnselected detached
				ft.attach(fragment);
			}
			// currentFragment is updated so the menu callbacks below reach the tab's fragment.
			TabbedActivity.currentFragment=fragment;
			((ActionBarActivity)currentActivity).invalidateOptionsMenu();
		}

		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			if (fragment != null) {
				// Detach the fragment, because another one is being attached
				ft.detach(fragment);
			}
		}

		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// User selected the already selected tab. Usually do nothing.
		}
	}


	@Override
	protected void onDestroy(){

		super.onDestroy();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPostCreate (Bundle savedInstanceState){
		// Tabs are built 3000 ms after creation on the main looper. Until then tabsInitialized
		// stays false, so onResume does not try to select a tab.
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setupTabs();
				checkAdsShown();
			}}, 3000);
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A resume flagged by resumeFromExit asks the queue to scroll to its end and selects tab 0
		// (Downloads) once tabs exist. The flag is cleared on every resume, so this happens only
		// once.
		if (resumeFromExit) {
			if (this instanceof ActionBarActivity && ((ActionBarActivity) this).getSupportActionBar() != null) {
				DownloadQueueFragment.scrollToEndPending = true;
				if (tabsInitialized)
					((ActionBarActivity) this).getSupportActionBar().setSelectedNavigationItem(0);
			}
		}
		resumeFromExit = false;
	}

	/**
	 * Tab order sets the indices: Downloads is 0 and History is 1. onResume depends on index 0
	 * being the queue.
	 */
	protected void setupTabs() {
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		actionBar.setDisplayShowTitleEnabled(false);
		String title="Downloads";

		actionBar.addTab(
				actionBar.newTab()
						.setText(title)
						.setTabListener(new TabFragmentListener(this, "queue", getQueueFragmentClass())));

		title="History";
		actionBar.addTab(
				actionBar.newTab()
						.setText(title)
						.setTabListener(new TabFragmentListener(this, "history", getHistoryFragmentClass())));
		tabsInitialized=true;
	}

	public Class getQueueFragmentClass(){
		return DownloadQueueFragment.class;
	}

	public Class getHistoryFragmentClass(){
		return HistoryFragment.class;
	}

	@Override
	public void onBackPressed() {
		showExitDialog(currentActivity,false);
	}

	public void showExitDialog(Activity a, boolean forceExit){
		DownloadHelper helper = new DownloadHelper();
		helper.confirmExit(a, forceExit, a.getResources().getString(R.string.pause_downloads_and_exit_q), false);

	}

	/**
	 * The menu is cleared and rebuilt by the current fragment. With no current fragment, the menu
	 * stays empty.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		menu.clear();
		if (currentFragment instanceof DownloadQueueFragment) {
			((DownloadQueueFragment)currentFragment).onPrepareOptionsMenu(menu);
		} else if (currentFragment instanceof HistoryFragment) {
			((HistoryFragment) currentFragment).onPrepareOptionsMenu(menu);
		}


		return true;
	}


	/**
	 * Always reports the item as consumed, even when no fragment handled it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (currentFragment instanceof DownloadQueueFragment) {
			((DownloadQueueFragment)currentFragment).onOptionsItemSelected(item);
		} else if (currentFragment instanceof HistoryFragment) {
			((HistoryFragment) currentFragment).onOptionsItemSelected(item);
		}

		return true;
	}


	@Override
	public void onPause() {
		super.onPause();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}




	public void checkAdsShown() {
		if (AppConfig.showBannerAds) {
			adsShown = true;
		}
	}

	/**
	 * Reads "message_type" from the message bundle. A missing key is ignored, and so is any type
	 * other than 10. currentActivity must be set before a type 10 message arrives.
	 */
	static public Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {

			Bundle bundle = msg.getData();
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

	public void onNewIntent(Intent intent) {
		intent.getExtras();
	}
}
