package com.soltevo.android.udmpro.service;

import com.soltevo.android.td.lib.service.DownloadService;
import com.soltevo.android.udmpro.config.UDMProLib;

public class UDMProService extends DownloadService {

	@Override
	/**
	 * Creates the service and does setup tasks
	 */
	public void onCreate() {
		//Create the UdmPro Object
		UDMProLib.getUDMProLibInstance(getApplicationContext());
		// Called after the lib instance is obtained, so base setup runs once it exists.
		super.onCreate();
	}

}
