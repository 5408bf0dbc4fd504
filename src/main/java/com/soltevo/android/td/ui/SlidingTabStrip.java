/*
 * A LinearLayout of tab views that paints its own decoration: a coloured indicator under the
 * selected tab, a thin border along the whole bottom edge, and vertical dividers between the tabs.
 * The pager's position and scroll offset arrive through onViewPagerPageChanged, and every setter
 * calls invalidate so that onDraw repaints. Colours come from a custom TabColorizer when one is
 * set. Otherwise they come from the built-in SimpleTabColorizer, whose colour arrays repeat
 * cyclically by tab position.
 */
package com.soltevo.android.td.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A tab strip which contains a number of tab views.
 */
class SlidingTabStrip extends LinearLayout {

	private final int selectedIndicatorThickness;
	private final Paint selectedIndicatorPaint;

	private final int bottomBorderThickness;
	private final Paint bottomBorderPaint;
	private final int bottomBorderColor;

	/**
	 * Fraction of the strip height used for the dividers; onDraw clamps it to 0..1, so 0.5 gives
	 * dividers half as tall as the strip.
	 */
	private final float dividerHeight;
	private final Paint dividerPaint;

	/**
	 * Index of the tab the pager rests on; selectionOffset is how far, from 0 to 1, the pager has
	 * scrolled toward the next tab.
	 */
	private int selectedPosition;
	private float selectionOffset;

	private SlidingTabLayout.TabColorizer customTabColorizer;
	private final SimpleTabColorizer defaultTabColorizer;

	SlidingTabStrip(Context context) {
		this(context, null);
	}

	SlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// LinearLayout normally skips onDraw, so without this call none of the decoration would
		// appear.
		setWillNotDraw(false);

		final float density = getResources().getDisplayMetrics().density;

		TypedValue outValue = new TypedValue();
		context.getTheme().resolveAttribute(android.R.attr.colorForeground,
				outValue, true);
        final int colorForeground = outValue.data;
		// Keeps the theme foreground's RGB and replaces only its alpha.
		bottomBorderColor = withAlpha(colorForeground, (byte) 0x26);

		defaultTabColorizer = new SimpleTabColorizer();
		defaultTabColorizer.setSelectedIndicatorColors(
				Color.rgb(0x33, 0xb5, 0xe5));
		defaultTabColorizer.setDividerColors(withAlpha(colorForeground, (byte) 0x20));

		// Converts dp to pixels: at density 2.0 the border is 4 px and the indicator below is 8
		// px.
		bottomBorderThickness = (int) (2.0f * density);
		bottomBorderPaint = new Paint();
		bottomBorderPaint.setColor(bottomBorderColor);

		selectedIndicatorThickness = (int) (4.0f * density);
		selectedIndicatorPaint = new Paint();

		dividerHeight = 0.5f;
		dividerPaint = new Paint();
		dividerPaint.setStrokeWidth((int) (density * 1.0f));
	}

	void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
		this.customTabColorizer = customTabColorizer;
		invalidate();
	}

	/**
	 * Setting colours drops any custom colorizer, so that the default colorizer takes effect.
	 */
	void setSelectedIndicatorColors(int... colors) {
		// Make sure that the custom colorizer is removed
		customTabColorizer = null;
		defaultTabColorizer.setSelectedIndicatorColors(colors);
		invalidate();
	}

	void setDividerColors(int... colors) {
		// Make sure that the custom colorizer is removed
		customTabColorizer = null;
		defaultTabColorizer.setDividerColors(colors);
		invalidate();
	}

	void onViewPagerPageChanged(int position, float positionOffset) {
		selectedPosition = position;
		selectionOffset = positionOffset;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int height = getHeight();
		final int childCount = getChildCount();
		// For a 48 px strip and a fraction of 0.5, the dividers are 24 px tall.
		final int dividerHeightPx = (int) (Math.min(Math.max(0f, dividerHeight), 1f) * height);
		final SlidingTabLayout.TabColorizer tabColorizer = customTabColorizer != null
				? customTabColorizer
				: defaultTabColorizer;

		// Thick colored underline below the current selection
		if (childCount > 0) {
			// Assumes selectedPosition names an existing child.
			View selectedTitle = getChildAt(selectedPosition);
			int left = selectedTitle.getLeft();
			int right = selectedTitle.getRight();
			int color = tabColorizer.getIndicatorColor(selectedPosition);

			// Mid-swipe, both edges are interpolated toward the next tab: offset 0.25 moves a left
			// edge from 0 toward 100 and lands at 25.
			if (selectionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
				int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
				if (color != nextColor) {
					// The first argument is weighted by the offset, so the colour moves toward the
					// next tab's colour as the swipe progresses.
					color = blendColors(nextColor, color, selectionOffset);
				}

				// Draw the selection partway between the tabs
				View nextTitle = getChildAt(selectedPosition + 1);
				left = (int) (selectionOffset * nextTitle.getLeft() +
						(1.0f - selectionOffset) * left);
				right = (int) (selectionOffset * nextTitle.getRight() +
						(1.0f - selectionOffset) * right);
			}

			selectedIndicatorPaint.setColor(color);

			canvas.drawRect(left, height - selectedIndicatorThickness, right,
					height, selectedIndicatorPaint);
		}

		// Thin underline along the entire bottom edge
		canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);

		// Vertical separators between the titles
		int separatorTop = (height - dividerHeightPx) / 2;
		// There is one divider per gap, so childCount - 1 dividers, each drawn on the right edge
		// of the tab before the gap.
		for (int i = 0; i < childCount - 1; i++) {
			View child = getChildAt(i);
			dividerPaint.setColor(tabColorizer.getDividerColor(i));
			canvas.drawLine(child.getRight(), separatorTop, child.getRight(),
					separatorTop + dividerHeightPx, dividerPaint);
		}
	}

	/**
	 * Set the alpha value of the {@code color} to be the given {@code alpha} value.
	 */
	private static int withAlpha(int color, byte alpha) {
		return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
	}

	/**
	 * Blend {@code color1} and {@code color2} using the given ratio.
	 *
	 * @param ratio of which to blend. 1.0 will return {@code color1}, 0.5 will give an even blend,
	 *              0.0 will return {@code color2}.
	 */
	private static int blendColors(int color1, int color2, float ratio) {
		// Mixes each channel linearly: red values 200 and 100 at a ratio of 0.25 give 125. The
		// result is fully opaque.
		final float inverseRatio = 1.0f - ratio;
		float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
		float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
		float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
		return Color.rgb((int) r, (int) g, (int) b);
	}

	/**
	 * Colours repeat by position: with two colours, position 3 uses index 1. An empty array makes
	 * the modulo throw ArithmeticException.
	 */
	private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
		private int[] selectedIndicatorColors;
		private int[] dividerColors;

		@Override
		public final int getIndicatorColor(int position) {
			return selectedIndicatorColors[position % selectedIndicatorColors.length];
		}

		@Override
		public final int getDividerColor(int position) {
			return dividerColors[position % dividerColors.length];
		}

		void setSelectedIndicatorColors(int... colors) {selectedIndicatorColors = colors; }

		void setDividerColors(int... colors) {
			dividerColors = colors;
		}
	}
}
