package com.evdazo.android.mcllauncher.configure;

import android.util.Log;

import com.evdazo.android.mcllauncher.configure.model.ConfigurationPayload;
import com.evdazo.android.mcllauncher.configure.model.ConfigurationProgressModel;
import com.evdazo.util.StringUtil;

/**
 * The progress of a configuration being applied.
 */
public class ConfigurationProgressDialog {

	/**
	 * @param payloadText the decoded configuration: a "name|version" line, then name=value lines
	 * @return the configuration to apply, or null when the text is no configuration.
	 */
	public static ConfigurationProgressModel makeConfigurationProgressModel(String payloadText) {
		ConfigurationPayload payload;
		try {
			// A bad version gives null rather than an exception; other exceptions propagate.
			payload = new ConfigurationPayload(payloadText);
		} catch (NumberFormatException e) {
			Log.w("MclDroidJava", "Bad configuration version", e);
			return null;
		}
		// A payload without a function name is not a configuration.
		return StringUtil.isEmpty(payload.getFunctionName()) ? null : new ConfigurationProgressModel(payload);
	}
}
