package com.evdazo.android.rpc;

import android.content.pm.PackageManager;

import com.evdazo.android.MclAndroidApplication;
import com.evdazo.android.engine.IAppLauncher;
import com.evdazo.intent.Const;

/**
 * Client of the engine app's App-Launcher service.
 */
public class IAppLauncherProvider {

	/**
	 * One connector for the process, so every caller shares one binding to the engine.
	 */
	private static final ServiceConnector connector = new ServiceConnector(Const.APPLAUNCHER_SERVICE_ACTION, Const.MCL_ENGINE_SERVICE_CLASSNAME);

	/**
	 * @return the App-Launcher, or null when the engine app is not installed or not connected yet.
	 */
	public static IAppLauncher getIAppLauncher() {
		// Checked on each call, so no bind is tried for an absent package and a later install is
		// seen.
		if (!isEngineInstalled()) {
			return null;
		}
		return IAppLauncher.Stub.asInterface(connector.getBinder(MclAndroidApplication.getAppContext(), Const.getEnginePackageName()));
	}

	public static boolean isEngineInstalled() {
		try {
			// Throws NameNotFoundException when the package is not installed; flags 0 ask for no
			// extra detail.
			MclAndroidApplication.getAppContext().getPackageManager().getPackageInfo(Const.getEnginePackageName(), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
