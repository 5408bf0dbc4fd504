/*
 * Shows a paged help dialog: pages holds each page's text, imageResIds holds an optional image
 * resource per page, and the inner HelpPageDialog steps through them from startPage with back and
 * next buttons. show builds that dialog, whose constructor inflates the layout from
 * getHintLayoutId, binds views into fields of the outer object, sets listeners, draws the first
 * page and sets navigation. These steps run in that order because each one uses views that
 * bindViews found. The OK and link buttons both clear the preference flag named by url when it is
 * set, and the link opens a help page chosen by the saved locale.
 */
package com.soltevo.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltevo.android.config.AppConfig;

public class HelpDialog {

	private TextView previousText;
	private TextView dontShowText;

	/**
	 * Preference key cleared on an OK or link click; nothing here sets it, so it stays null unless
	 * assigned from outside.
	 */
	public String url;
	private TextView nextText;
	/**
	 * Page shown first; HelpPageDialog copies it into currentPage when it is built.
	 */
	private int startPage = 0;
	protected TextView text;
	protected Context context;
	private boolean showDontShowOption;
	private String title;
	private HelpPageDialog dialog;

	public ImageView image;
	public Button urlButton;
	public ImageButton previousButton;
	public ImageButton nextButton;
	public Button okButton;
	public CheckBox dontShowAgain;
	/**
	 * The page count comes from pages. imageResIds, when not null, needs an entry for every page,
	 * and a null or non-positive entry means no image.
	 */
	private String[] pages;
	private Integer[] imageResIds;

	public HelpDialog(Context ctx, String[] pageTextArray, Integer[] pageImageResIds, int startPageIndex, 
			boolean dontShow, String helpTitle) {
		context = ctx;
		pages = pageTextArray;
		imageResIds = pageImageResIds;
		startPage = startPageIndex;
		showDontShowOption = dontShow;
		title = helpTitle;
	}

	public class HelpPageDialog extends Dialog {

		/**
		 * Starts at the outer startPage and is the only page index that navigation changes.
		 */
		private int currentPage = startPage;

		/**
		 * Sets the window to dim behind and go fullscreen, then builds the content in an order
		 * where each later step needs the views that bindViews found.
		 */
		public HelpPageDialog(Context context, int theme, String title) {
			super(context);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
					WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			int layoutId = getHintLayoutId();
			this.setTitle(title);
			setContentView(layoutId);
			bindViews(this);
			setupListeners();
			showPageImage(this);
			updateNavigation();
		}

		private void setupListeners() {

			previousButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					previousPage();
				}
			});

			if (nextButton != null) {
				nextButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						nextPage();
					}
				});
			}

			if (dontShowAgain != null) {
				dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						onDontShowChanged(isChecked);
					}
				});
			}

			okButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The toast shows only when the opt-out is offered and checked; when it is not
					// offered, updateNavigation checks the box, but showDontShowOption still
					// blocks the toast.
					if (dontShowAgain.isChecked() && showDontShowOption) {
						UiUtils.showShortCenterToast(context.getApplicationContext(),
								context.getResources().getString(R.string.seeSettingsHelp));
					}
					if (url != null) {
						UiUtils.clearPreferenceFlag(context, url);
					}
					// Any exception thrown by dismiss is ignored, so the click handler completes.
					try {
						HelpPageDialog.this.dismiss();
					} catch (Exception ex) {
					}
				}
			});

			urlButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					openHelpUrl();
					if (url != null) {
						UiUtils.clearPreferenceFlag(context, url);
					}
				}
			});

		}

		/**
		 * Shows the page text, then shows the page image, or hides the image view when
		 * getPageImage gives -1 or another non-positive id.
		 */
		private void showPageImage(HelpPageDialog dialog) {
			int resId = getPageImage(currentPage);
			if (resId <= 0) {
				if (image != null) {
					image.setVisibility(View.GONE);
				}
			}
			showPageText();
			if (resId > 0) {
				if (image != null) {
					image.setVisibility(View.VISIBLE);
					image.setImageResource(resId);
				}
			} else {
				if (image != null) {
					image.setVisibility(View.GONE);
				}
			}

		}

		/**
		 * A scrolling movement method lets long page text scroll inside the TextView.
		 */
		private void showPageText() {
			String pageTxt = getPageText(currentPage);
			text.setText(pageTxt);
			text.setMovementMethod(new ScrollingMovementMethod());
		}

		/**
		 * Steps back without a lower bound check; updateNavigation hides the back button on page
		 * 0, so it cannot be clicked from there.
		 */
		public void previousPage() {
			currentPage--;
			showPageText();
			int resId = getPageImage(currentPage);
			if (resId > 0) {
				if (image != null) {
					image.setVisibility(View.VISIBLE);
					image.setImageResource(resId);
				}
			} else {
				if (image != null) {
					image.setVisibility(View.GONE);
				}
			}

			updateNavigation();
		}

		/**
		 * Hides back on page 0 and next on the last page; with 3 pages, next hides once
		 * currentPage is 2 or more. When the opt-out is not offered, its row is hidden and the box
		 * is checked.
		 */
		private void updateNavigation() {
			if (currentPage == 0) {
				previousButton.setVisibility(View.GONE);
				previousText.setVisibility(View.GONE);
			} else {
				previousButton.setVisibility(View.VISIBLE);
				previousText.setVisibility(View.VISIBLE);
			}
			if (currentPage >= pages.length - 1) {
				nextButton.setVisibility(View.GONE);
				nextText.setVisibility(View.GONE);
			} else {
				nextButton.setVisibility(View.VISIBLE);
				nextText.setVisibility(View.VISIBLE);
			}
			
			if (!showDontShowOption) {
				dontShowText.setVisibility(View.GONE);			
				dontShowAgain.setVisibility(View.GONE);
				dontShowAgain.setChecked(true);
			}
		}

		/**
		 * Steps forward and relies on updateNavigation to hide next on the last page.
		 */
		public void nextPage() {
			currentPage++;
			showPageText();
			int resId = getPageImage(currentPage);
			if (resId > 0) {
				if (image != null) {
					image.setImageResource(resId);
					image.setVisibility(View.VISIBLE);
				}
			} else {
				if (image != null) {
					image.setVisibility(View.GONE);
				}
			}
			updateNavigation();
		}

	}
	
	/**
	 * Builds a new HelpPageDialog on each call and does not show it when the context is an
	 * Activity that is finishing, so no window is added to a closing screen.
	 */
	public void show() {
		dialog = new HelpPageDialog(context, R.style.Theme_AppCompat_Dialog, title);
		if (this.context instanceof Activity) {
			if (!((Activity) this.context).isFinishing()) {
				dialog.show();
			}
		} else {
			dialog.show();
		}
	}

	/**
	 * Layout inflated by HelpPageDialog; bindViews looks up its view ids.
	 */
	public int getHintLayoutId() {
		return R.layout.help_hints;
	}
	
	/**
	 * The index must lie within pages, or the array access throws.
	 */
	public String getPageText(int currentPage) {
		return pages[currentPage];
	}
	
	/**
	 * Returns -1 when no image ids were given or this page's entry is null.
	 */
	public int getPageImage(int currentPage) {
		if(imageResIds!=null && imageResIds[currentPage]!= null) {
			return imageResIds[currentPage];
		}
		return -1;
	}

	/**
	 * Fills the outer fields from the dialog's views; the image lookup is wrapped so that a thrown
	 * Error leaves image unset rather than stopping the binding.
	 */
	public void bindViews(HelpPageDialog dialog) {
		previousButton = (ImageButton) dialog.findViewById(R.id.help_back);
		previousText = (TextView) dialog.findViewById(R.id.help_back_text);
		nextButton = (ImageButton) dialog.findViewById(R.id.help_next);
		nextText = (TextView) dialog.findViewById(R.id.help_next_text);
		text = (TextView) dialog.findViewById(R.id.help_text);
		try {
			image = (ImageView) dialog.findViewById(R.id.help_image);
		} catch (Error e1) {
			e1.printStackTrace();
		}
		dontShowAgain = (CheckBox) dialog.findViewById(R.id.dontshowagain);
		dontShowText = (TextView) dialog.findViewById(R.id.dontshowagainstr);
		okButton = (Button) dialog.findViewById(R.id.OK);
		urlButton = (Button) dialog.findViewById(R.id.URL_LINK);
	}

	/**
	 * Called when the don't-show box changes; it is empty here, and a subclass can override it.
	 */
	public void onDontShowChanged(boolean isChecked) {
		
	}

	/**
	 * The URL defaults to AppConfig.helpUrl. For es, fr, it and pt, a non-blank AppConfig
	 * override replaces it. The saved locale must not be null.
	 */
	public void openHelpUrl() {
		String lang = UiUtils.getSavedLocale(context);
		String url = AppConfig.helpUrl;
		if(lang.equals("es") && AppConfig.helpUrlEs != null && !AppConfig.helpUrlEs.trim().equals("")) {
			url = AppConfig.helpUrlEs;
		}
		else if(lang.equals("fr") && AppConfig.helpUrlFr != null && !AppConfig.helpUrlFr.trim().equals("")) {
			url = AppConfig.helpUrlFr;
		}
		else if(lang.equals("it") && AppConfig.helpUrlIt != null && !AppConfig.helpUrlIt.trim().equals("")) {
			url = AppConfig.helpUrlIt;
		}
		else if(lang.equals("pt") && AppConfig.helpUrlPt != null && !AppConfig.helpUrlPt.trim().equals("")) {
			url = AppConfig.helpUrlPt;
		}
		
		// The context must be an Activity or a ContextThemeWrapper whose base context is an
		// Activity. In the second case the field is replaced by that Activity, so later calls take
		// the first branch.
		Activity current = null;
		if (context instanceof Activity) {
			current = (Activity)context;
		}
		else {
			current = (Activity)((ContextThemeWrapper) context).getBaseContext();
			context = current;
		}		
		FileUtils.openUrl(current, url, null);
	}

}
