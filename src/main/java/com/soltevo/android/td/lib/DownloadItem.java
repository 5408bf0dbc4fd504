/*
 * Activity subclass with an empty body, adding nothing to BaseActionBarActivity.
 */
package com.soltevo.android.td.lib;

import com.soltevo.android.ui.BaseActionBarActivity;

public class DownloadItem extends BaseActionBarActivity {
}
