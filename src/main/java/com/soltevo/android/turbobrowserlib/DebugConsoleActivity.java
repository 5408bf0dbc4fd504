/*
 * Main-screen activity that, when debug logging and the debug-console setting are both on, adds a
 * black, self-scrolling text view to debug_console_layout and exposes it through UiUtils.logView
 * and UiUtils.logScrollView. onCreate sets currentActivity before the parent runs, clears the help
 * flag, and shows the version notice and a hint toast. It then either builds the console or falls
 * through to the empty ad setup. Back always leads to WebBrowserActivity.
 */
package com.soltevo.android.turbobrowserlib;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.soltevo.android.config.AppConfig;
import com.soltevo.android.td.base.SettingsActivity;
import com.soltevo.android.td.ui.MainActivity;
import com.soltevo.android.ui.UiUtils;
import com.soltevo.android.ui.VersionPreferences;

public class DebugConsoleActivity extends MainActivity {
    protected View consoleView;
    protected boolean consoleShown;

    /**
     * Left empty, so this screen shows no ads.
     */
    @Override
    public void setupAds() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        // Set before super.onCreate so it already refers to this activity during the parent's
        // setup and for the calls below.
        currentActivity = this;
        super.onCreate(savedInstanceState);

        // The help flag is only cleared here; no help is shown.
        if (UiUtils.getBooleanPreference(currentActivity, AppConfig.appTitle + "_HELP"))
            UiUtils.clearPreferenceFlag(currentActivity, AppConfig.appTitle + "_HELP");

        Bundle extras = getIntent().getExtras();
        VersionPreferences.showVersionNotice(currentActivity, messageHandler, true);
        // A hint toast pointing to the settings appears when the chunk count setting is exactly 1.
        if (SettingsActivity.getNumChunks(currentActivity) == 1)
            UiUtils.showShortCenterToast(currentActivity, currentActivity.getResources().getString(Resources2.StringResources.seeSettings));

        // The console appears only with debug logging and the debug-console setting on. Every other
        // path calls the empty setupAds and returns.
        if (!AppConfig.debugLogging) {
            setupAds();
            return;
        } else {
            if (SettingsActivity.isDebugConsoleShown(currentActivity))
                showMainFragment();
            else {
                setupAds();
                return;
            }
        }


    }

    @Override
    public void onBackPressed() {
        // super is not called. Instead WebBrowserActivity is started with FLAG_ACTIVITY_CLEAR_TOP,
        // which clears the activities above it if an instance is already in the task.
        Intent upIntent = new Intent(getBaseContext(),WebBrowserActivity.class);
        upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(upIntent);
    }

    public void showMainFragment() {
        final TextView tv = new TextView(this);
        tv.setBackgroundColor(Color.BLACK);
        final ScrollView msv = new ScrollView(this);
        msv.addView(tv);
        //the following mechanism makes logView scroll to bottom
        msv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Runs on every layout pass, so each time appended text makes tv taller the view
                // jumps to its bottom edge.
                msv.scrollTo(0, tv.getBottom());
            }
        });
        consoleView = msv;
        // The layout becomes visible only now. The scroll view fills it, aligned to the top and
        // centered horizontally.
        RelativeLayout ll = (RelativeLayout)findViewById(Resources2.IdResources.debug_console_layout);
        ll.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        rp.addRule(RelativeLayout.ALIGN_PARENT_TOP, ll.getId());
        rp.addRule(RelativeLayout.CENTER_HORIZONTAL, ll.getId());
        ll.addView(consoleView, rp);
        // The fixed id 1011 is set after the view has been added.
        consoleView.setId(1011);
        // These are static fields, so they keep pointing at these views past this activity's
        // lifetime until they are overwritten.
        UiUtils.logView = tv;
        UiUtils.logScrollView = msv;
        consoleShown = true;
    }


}
