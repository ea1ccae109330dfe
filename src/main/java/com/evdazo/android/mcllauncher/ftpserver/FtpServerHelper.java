package com.evdazo.android.mcllauncher.ftpserver;

import android.content.Context;

/**
 * Holder of the device's FTP server. The server itself is not part of this build: init only
 * keeps the application context.
 */
public class FtpServerHelper {

	/**
	 * Created eagerly, so getInstance needs no lock.
	 */
	private static final FtpServerHelper INSTANCE = new FtpServerHelper();

	private Context context;

	public static FtpServerHelper getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		// The application context, so that the singleton never keeps an activity alive.
		this.context = context.getApplicationContext();
	}
}
