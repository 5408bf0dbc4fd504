/*
 * Builds one bold white TextView per adapter page inside a SlidingTabStrip hosted by this
 * horizontal scroll view. setViewPager must be called once the pager has its adapter: it clears
 * the strip, registers a page listener and fills in the titles. The listener moves the strip's
 * indicator and the scroll position on every scroll step, and also on a selection made while the
 * pager is idle. A tab click finds its index among the strip's children and selects that page.
 */
package com.soltevo.android.td.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

/**
 * Horizontal strip of tab titles bound to a {@link ViewPager}: one title per page, taken from the
 * adapter's getPageTitle. Clicking a title selects its page; paging moves the indicator drawn by
 * {@link SlidingTabStrip} and keeps the selected title scrolled into view.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	/**
	 * Gives the indicator and divider colours for a tab position.
	 */
	public interface TabColorizer {
		int getIndicatorColor(int position);
		int getDividerColor(int position);
	}

	/**
	 * Dip and sp values are converted to pixels where they are used: 24 dip at density 2 gives a
	 * 48-pixel title offset.
	 */
	private static final int TITLE_OFFSET_DIPS = 24;
	private static final int TAB_VIEW_PADDING_DIPS = 16;
	private static final int TAB_VIEW_TEXT_SIZE_SP = 12;

	// How far the selected title stays from the left edge once the strip has scrolled.
	private final int titleOffset;

	/**
	 * Null until setViewPager is called, which is why onAttachedToWindow checks it.
	 */
	private ViewPager viewPager;
	private final SlidingTabStrip tabStrip;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setHorizontalScrollBarEnabled(false);
		// Few tabs still fill the whole width.
		setFillViewport(true);

		titleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);

		tabStrip = new SlidingTabStrip(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	public void setViewPager(ViewPager viewPager) {
		// Cleared first so that a second call does not keep the old titles.
		tabStrip.removeAllViews();
		this.viewPager = viewPager;
		viewPager.addOnPageChangeListener(new InternalViewPagerListener());
		populateTabStrip();
	}

	private void populateTabStrip() {
		final PagerAdapter adapter = viewPager.getAdapter();
		final OnClickListener tabClickListener = new TabClickListener();
		// The same padding goes on all four sides: 16 dip at density 1.5 is 24 pixels.
		final int padding = (int) (TAB_VIEW_PADDING_DIPS * getResources().getDisplayMetrics().density);

		// The page count and titles are read once here, so pages added later get no tab until
		// setViewPager runs again.
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tabView = new TextView(getContext());
			tabView.setGravity(Gravity.CENTER);
			tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);
			tabView.setTypeface(Typeface.DEFAULT_BOLD);
			// The tabs sit on a black background.
			tabView.setTextColor(Color.WHITE);
			tabView.setPadding(padding, padding, padding, padding);
			tabView.setText(adapter.getPageTitle(i));
			tabView.setOnClickListener(tabClickListener);
			tabStrip.addView(tabView);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (viewPager != null) {
			// Brings into view a page that was selected before the view was attached.
			scrollToTab(viewPager.getCurrentItem(), 0);
		}
	}

	/**
	 * Scrolls so the tab at tabIndex, moved right by positionOffset pixels, is in view.
	 */
	private void scrollToTab(int tabIndex, int positionOffset) {
		View selectedChild = tabStrip.getChildAt(tabIndex);
		if (selectedChild != null) {
			int targetScrollX = selectedChild.getLeft() + positionOffset;
			// Tab 0 at rest stays flush left, and any other position is pulled back by
			// titleOffset: a tab at left 300 with an offset of 48 scrolls to 252.
			if (tabIndex > 0 || positionOffset > 0) {
				// Leave part of the previous tab showing.
				targetScrollX -= titleOffset;
			}
			// HorizontalScrollView clamps the scroll position, so a negative target or one past
			// the end stops at the edge.
			scrollTo(targetScrollX, 0);
		}
	}

	private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
		private int scrollState;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// positionOffset is the fraction of the way to the next page, from 0 to 1.
			tabStrip.onViewPagerPageChanged(position, positionOffset);

			View selectedTitle = tabStrip.getChildAt(position);
			// Example: halfway (0.5) past a 200-pixel tab adds 100 pixels, so the strip follows
			// the drag.
			int extraOffset = selectedTitle != null
					? (int) (positionOffset * selectedTitle.getWidth())
					: 0;
			scrollToTab(position, extraOffset);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Tracked so that onPageSelected can tell a drag, which already moves the indicator,
			// from an instant change.
			scrollState = state;
		}

		@Override
		public void onPageSelected(int position) {
			// A selection without dragging (a tab click or setCurrentItem without scrolling)
			// gets no onPageScrolled calls to move the indicator.
			if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
				tabStrip.onViewPagerPageChanged(position, 0f);
				scrollToTab(position, 0);
			}
		}
	}

	private class TabClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// One shared listener serves every tab, so it finds the clicked tab's index by
			// comparing views by identity against the strip's children.
			for (int i = 0; i < tabStrip.getChildCount(); i++) {
				if (v == tabStrip.getChildAt(i)) {
					viewPager.setCurrentItem(i);
					return;
				}
			}
		}
	}
}
