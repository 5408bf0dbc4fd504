/*
 * Hosts a ViewPager whose pages are the download queue, the full history and five file categories,
 * with a SlidingTabLayout as its tab bar. TabPagerAdapter inflates a layout for each position and
 * starts loading it: position 0 initializes the download queue, and positions 1 to 6 load
 * HistoryFragment list views for one category. Context-menu selections are routed by the page
 * currently shown. Each page change rebuilds the activity's options menu.
 */
package com.soltevo.android.td.ui;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltevo.android.udmpro.R;
import com.soltevo.android.ui.UiUtils;
import com.soltevo.android.td.base.DownloadConfig;

public class SlidingTabsFragment extends DownloadQueueFragment {

	private SlidingTabLayout slidingTabLayout;
	public ViewPager viewPager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_sample, container, false);
	}

    @Override
    public boolean onContextItemSelected (MenuItem menuItem) {
        if (viewPager.getCurrentItem() == 0) {
            super.onContextItemSelected(menuItem);
        } else if (viewPager.getCurrentItem() == 1) {
            HistoryFragment.handleContextItem(menuItem, HistoryFragment.FileCategory.All);
        } else if (viewPager.getCurrentItem() == 2) {
            HistoryFragment.handleContextItem(menuItem, HistoryFragment.FileCategory.Videos);
        } else if (viewPager.getCurrentItem() == 3) {
            HistoryFragment.handleContextItem(menuItem, HistoryFragment.FileCategory.Music);
        } else if (viewPager.getCurrentItem() == 4) {
            HistoryFragment.handleContextItem(menuItem, HistoryFragment.FileCategory.Images);
        } else if (viewPager.getCurrentItem() == 5) {
            HistoryFragment.handleContextItem(menuItem, HistoryFragment.FileCategory.Archives);
        } else if (viewPager.getCurrentItem() == 6) {
            HistoryFragment.handleContextItem(menuItem, HistoryFragment.FileCategory.Documents);
        }
        return false;
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The pager needs its adapter before setViewPager, which builds the tabs from it.
		viewPager = (ViewPager) view.findViewById(R.id.viewpager);
		viewPager.setAdapter(new TabPagerAdapter());
		viewPager.addOnPageChangeListener(new PageChangeListener());

		slidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
		slidingTabLayout.setViewPager(viewPager);

		RelativeLayout tabBar = (RelativeLayout)view.findViewById(R.id.sliding_tab_layout);
		// Colours the whole tab bar container, not only the strip.
		tabBar.setBackgroundColor(DownloadConfig.defaultBlackColor);

	}

	private class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
            // Lets the activity rebuild its options menu for the page now shown.
            getActivity().supportInvalidateOptionsMenu();

		}
	}

	class TabPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Titles and layouts are defined for positions 0 to 6.
			return DownloadConfig.tabPageCount;
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			// instantiateItem returns the page view itself as its key, so identity comparison is
			// enough.
			return o == view;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			if (position==0) return activity.getString(R.string.DOWNLOADS);
            if (position==1) return activity.getString(R.string.HISTORY);
            if (position==2) return "VIDEOS";
            if (position==3) return "MUSIC";
            if (position==4) return "IMAGES";
            if (position==5) return "ARCHIVES";
            if (position==6) return "DOCUMENTS";
            return "";
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			int resId = 0;

            if (position==0) resId = R.layout.pager_downloads_item;
            if (position==1) resId = R.layout.pager_history_item;
            if (position==2) resId = R.layout.pager_videos_item;
            if (position==3) resId = R.layout.pager_music_item;
            if (position==4) resId = R.layout.pager_pictures_item;
            if (position==5) resId = R.layout.pager_archives_item;
            if (position==6) resId = R.layout.pager_docs_item;

			View view = getActivity().getLayoutInflater().inflate(resId, container, false);
			// Tags each page with its position so it can be told apart later.
			view.setTag(Integer.valueOf(position));

			container.addView(view);

            ((TextView) view.findViewById(R.id.item_subtitle)).setText("Page: " + String.valueOf(position + 1));

			UiUtils.logDebug("SlidingTabsBasicFragment", "instantiateItem() [position: " + position + "]");

            // Loading starts only after the page view has been added to the container.
            if (position==0) DownloadQueueFragment.initialize(activity);

            if (position==1) HistoryFragment.loadListViews(activity, HistoryFragment.FileCategory.All);
            if (position==2) HistoryFragment.loadListViews(activity, HistoryFragment.FileCategory.Videos);
            if (position==3) HistoryFragment.loadListViews(activity, HistoryFragment.FileCategory.Music);
            if (position==4) HistoryFragment.loadListViews(activity, HistoryFragment.FileCategory.Images);
            if (position==5) HistoryFragment.loadListViews(activity, HistoryFragment.FileCategory.Archives);
            if (position==6) HistoryFragment.loadListViews(activity, HistoryFragment.FileCategory.Documents);

			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The key returned by instantiateItem is the view itself, so removing it tears the
			// page down.
			container.removeView((View) object);
			UiUtils.logDebug("SlidingTabsBasicFragment", "destroyItem() [position: " + position + "]");
		}

	}
}
