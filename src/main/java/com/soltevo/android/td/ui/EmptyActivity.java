package com.soltevo.android.td.ui;

import android.os.Bundle;

import com.soltevo.android.ui.BaseAppCompatActivity;

/**
 * Adds nothing to BaseAppCompatActivity; all behaviour comes from the base class.
 */
public class EmptyActivity extends BaseAppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
