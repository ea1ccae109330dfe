package com.evdazo.manager;

import android.content.ComponentName;
import android.content.pm.PackageInstaller;

import com.evdazo.android.common.util.AbstractScreenPinAppManager;
import com.evdazo.intent.Const;

/**
 * The app manager of this build, which targets no manufacturer API: it takes the plain Android
 * path of its base classes, and answers "not handled" to what only a vendor API could do, so
 * that its callers fall back to the Android APIs.
 */
public class AppManager extends AbstractScreenPinAppManager {

	@Override
	public int installApp(String apkPath, boolean isOpAgent) {
		return PackageInstaller.STATUS_FAILURE;
	}

	@Override
	public int uninstallApp(String packageName) {
		return PackageInstaller.STATUS_FAILURE;
	}

	@Override
	public void setDefaultLauncher(String className) {
		setDefaultHomeActivity(context, new ComponentName(Const.getLauncherPackageName(), className));
	}
}
