/*
 * Application class for the app; it adds nothing to OkyApplication.
 */
package com.soltevo.android.udmpro;

import com.soltevo.android.ui.OkyApplication;

public class UDMApplication extends OkyApplication {

}
