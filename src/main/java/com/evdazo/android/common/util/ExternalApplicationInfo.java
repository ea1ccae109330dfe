package com.evdazo.android.common.util;

import android.content.pm.PackageManager;

import com.evdazo.android.MclAndroidApplication;

import java.io.File;

/**
 * An external Android application (Action=EXE): [APP_EXEC] Package names the package to start.
 */
public class ExternalApplicationInfo extends AbstractApplicationInfo {

	/**
	 * The false flag is passed on unchanged to AbstractApplicationInfo.
	 */
	public ExternalApplicationInfo(final MclProperties properties, final File appDir) {
		super(properties, appDir, false);
	}

	public String getPackageName() {
		return get("APP_EXEC", "Package");
	}

	@Override
	public boolean applicationExists() {
		// Without a package name there is nothing to look up, so the application counts as
		// missing.
		if (getPackageName() == null) {
			return false;
		}
		try {
			// Flags 0 ask for no extra details. Only whether the package is installed matters, and
			// the lookup throws NameNotFoundException when it is not.
			MclAndroidApplication.getAppContext().getPackageManager().getPackageInfo(getPackageName(), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@Override
	public String getName() {
		final String name = get("APP_EXEC", "Name");
		// When [APP_EXEC] has no Name, the folder name stands in.
		return name != null ? name : getAppDir().getName();
	}

	@Override
	public String getConfigFileName() {
		return "_.inf";
	}
}
