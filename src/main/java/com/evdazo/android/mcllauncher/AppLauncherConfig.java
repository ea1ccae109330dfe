package com.evdazo.android.mcllauncher;

import com.evdazo.MclEngineProxy;
import com.evdazo.MclParameterService;

/**
 * The launcher's configuration, read from the device parameters ([RemoteScreen] section of the DPF).
 */
public class AppLauncherConfig {

	private static final AppLauncherConfig CONFIG = new AppLauncherConfig();

	public static AppLauncherConfig getConfig() {
		return CONFIG;
	}

	/**
	 * @return the JPEG quality of the remote screen, or null when it is not configured.
	 */
	public Integer getRemoteScreenQuality() {
		return getInteger("RemoteScreen.Quality");
	}

	/**
	 * @return the remote screen's scale in percent, or null when it is not configured.
	 */
	public Integer getRemoteScreenRatio() {
		return getInteger("RemoteScreen.Ratio");
	}

	/**
	 * A remote screen viewer must give a PIN unless the configuration says otherwise.
	 */
	public boolean isRemoteScreenAuthenticationRequired() {
		final MclParameterService parameters = MclEngineProxy.GetParameterService();
		// Authentication stays required while there is no parameter service, and also when the key
		// is absent.
		return parameters == null || parameters.GetAsBool("RemoteScreen.AuthenticationRequired", true);
	}

	private static Integer getInteger(String key) {
		final MclParameterService parameters = MclEngineProxy.GetParameterService();
		// Checking Get first keeps an absent key as null instead of the -1 fallback.
		if (parameters == null || parameters.Get(key) == null) {
			return null;
		}
		// The long is narrowed to int.
		return (int) parameters.GetAsLong(key, -1);
	}
}
