package com.evdazo.android.mcllauncher.configure;

import android.content.Context;
import android.util.Log;

import com.evdazo.android.mcllauncher.configure.model.ConfigurationProgressModel;

/**
 * Applies a staging configuration (network set-up and registration of the device) and tells how
 * it went.
 */
public class ConfigurationAsyncTask {

	/**
	 * The outcome of a configuration, with the message shown for it and whether it should be
	 * tried again later.
	 */
	public enum CONFIGURATION_RESULT {
		REG_COMPLETE("Registration completed", false),
		NOT_SUPPORTED("This configuration is not supported by this device", false);

		public final String msg;
		public final boolean retryLater;

		CONFIGURATION_RESULT(String msg, boolean retryLater) {
			this.msg = msg;
			this.retryLater = retryLater;
		}
	}

	/**
	 * @param dialog the dialog showing the progress, or null when none does.
	 */
	public ConfigurationAsyncTask(ConfigurationProgressDialog dialog, Context context) {
	}

	/**
	 * Applies the configuration on the calling thread. No staging function is available in this
	 * build, so every configuration is answered as not supported.
	 */
	public CONFIGURATION_RESULT doExecute(ConfigurationProgressModel model) {
		Log.w("MclDroidJava", "Configuration " + model.getPayload().getFunctionName() + " not supported");
		return CONFIGURATION_RESULT.NOT_SUPPORTED;
	}
}
