package com.soltevo.android.td.ui;

import android.os.Bundle;

import com.soltevo.android.ui.BaseActivity2;

/**
 * Adds nothing to BaseActivity2; all behaviour comes from the base class.
 */
public class EmptyActivity extends BaseActivity2 {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
