/*
 * New-download dialog screen that binds the dialog's views into inherited fields, adds a banner to
 * the dialog under certain settings, and stores the prompt preference. onCreate sets activity and
 * initializes app settings before the parent's setup. createSettingsIntent and createBrowseIntent
 * return Intents for classes named in DownloadConfig. bindDialogViews ends by calling
 * resolveRedirects.
 */
package com.soltevo.android.udmpro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltevo.android.config.AppConfig;
import com.soltevo.android.td.base.DownloadConfig;
import com.soltevo.android.td.base.SettingsActivity;
import com.soltevo.android.td.ui.NewDownloadActivity;
import com.soltevo.android.ui.AdsHelper;
import com.soltevo.android.udmpro.config.AppSettingsInitializer;
import com.soltevo.android.udmpro.config.UDMProSettings;

public class UDMProDownloadTurboActivity extends NewDownloadActivity {
	/**
	 * Set once a banner has been attached to a dialog.
	 */
	private boolean adShown;


    @Override
	public void captureActivity() {
		activity = this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: activity is set first, then settings are initialized, both before
		// super.onCreate runs.
		captureActivity();
		AppSettingsInitializer.initialize(activity);
		super.onCreate(savedInstanceState);
	}


    @Override
    public Intent createSettingsIntent() {
        // Only builds an Intent for DownloadConfig.settingsMainClass. Nothing is started here.
        return new Intent(getBaseContext(),
                DownloadConfig.settingsMainClass);

    }

    @Override
    public Intent createBrowseIntent() {
        // Only builds an Intent for DownloadConfig.directoryManagerClass.
        return new Intent(this,DownloadConfig.directoryManagerClass);

    }

	@Override
	public void onDontShowChanged(boolean dontShow) {
		// Inverted on purpose: a checked "don't show" (dontShow true) stores showDialog as
		// false.
		UDMProSettings.setPromptPref(activity,!dontShow);
	}

    /**
     * Empty; bindDialogViews calls it after all views are bound.
     */
    public void resolveRedirects() {

    }

    @Override
    public void onDialogCreated(DownloadDialog d) {
        // The banner is added only when allowRoaming is on and download.providerDetail is neither
        // null nor empty.
        if (DownloadConfig.allowRoaming) {
            if (download.providerDetail != null &&
                    !download.providerDetail.equals("")) {
                dialogLayout = (RelativeLayout)d.findViewById(R.id.adviewlayout);
                // dialogAdView is created on the first dialog and reused for later ones, so it leaves
                // the earlier dialog's layout first.
                if (dialogAdView == null)
                    dialogAdView = AdsHelper.createAdView(this,1,false);
                else if (dialogAdView.getParent() != null)
                    ((ViewGroup) dialogAdView.getParent()).removeView(dialogAdView);
                // The width wraps the ad and the height is fixed at AppConfig.adHeight. The view
                // is centered horizontally in adviewlayout.
                RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        AppConfig.adHeight);
                rp.addRule(RelativeLayout.CENTER_HORIZONTAL, dialogLayout.getId());

                dialogLayout.addView(dialogAdView, rp);
                adShown = true;

            }
        }
    }

    @Override
    public void bindDialogViews(DownloadDialog d) {

        // Every lookup goes through the dialog d rather than the activity, so these fields point
        // into the dialog's layout.
        urlEdit = (EditText) d.findViewById(R.id.urlpath);
        settingsButton = (ImageButton) d.findViewById(R.id.settings);
        localPathEdit = (EditText) d.findViewById(R.id.localpath);
        browseButton = (ImageButton) d.findViewById(R.id.browse);
        dontShowAgainText = (TextView) d.findViewById(R.id.dontshowagainstr);
        // With enableNightLog off, both the don't-show text and its checkbox are hidden, though
        // both are still bound.
        if (!DownloadConfig.enableNightLog)
            dontShowAgainText.setVisibility(View.GONE);
        dontShowAgainCheckBox = (CheckBox) d.findViewById(R.id.dontshowagain);
        if (!DownloadConfig.enableNightLog)
            dontShowAgainCheckBox.setVisibility(View.GONE);
        sizeText = (TextView) d.findViewById(R.id.sizestr);

        okButton = (Button) d.findViewById(R.id.OK);

        cancelButton = (Button) d.findViewById(R.id.CANCEL);

        progressBar = (ProgressBar) d.findViewById(R.id.progressBar);
        // The progress bar follows the resolving flag at bind time: visible while resolving, gone
        // otherwise.
        if (resolving)
            progressBar.setVisibility(View.VISIBLE);
        else
            progressBar.setVisibility(View.GONE);

        // The connection views are bound only when forceLightTheme is on and download.chunksLocked
        // is false. The icon then reflects the chunk count from SettingsActivity.
        if (DownloadConfig.forceLightTheme && !download.chunksLocked) {
            maxChunksText = (TextView) d.findViewById(R.id.downloadchunksmaxstr);
            connectionsButton = (ImageButton) d.findViewById(R.id.conns);
            setConnectionsIcon(SettingsActivity.getNumChunks(activity));
        }
        resolveRedirects();


    }

}
