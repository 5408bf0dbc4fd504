package com.soltevo.android.udmpro;

import android.os.Bundle;
import android.view.View;

import com.soltevo.android.td.ui.SlidingTabsFragment;

/**
 * Fragment returned by UDMProTabSliderActivity.createMainFragment. It only defers to SlidingTabsFragment.
 */
public class TabSliderFragment extends SlidingTabsFragment {
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
