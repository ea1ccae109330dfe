package com.evdazo.android.common.util;

import java.io.File;

/**
 * An MCL application (Action=Run): a script project with its display geometry.
 */
public class ApplicationInfo extends AbstractApplicationInfo {

	private final String infFileName;

	public ApplicationInfo(final MclProperties properties, final File appDir, final String infFileName, final boolean backupInf) {
		// No Action in [APP_EXEC] marks the old format, whose name is read from [INFO].
		super(properties, appDir, properties.get("APP_EXEC", "Action") == null);
		this.infFileName = infFileName;
	}

	@Override
	public boolean applicationExists() {
		return getAppDir().isDirectory();
	}

	@Override
	public String getName() {
		final String name = get(isOldFormat ? "INFO" : "APP_EXEC", "Name");
		// Without a Name, the application directory's name is used.
		return name != null ? name : getAppDir().getName();
	}

	@Override
	public String getConfigFileName() {
		return infFileName;
	}

	/**
	 * Display values are raw strings, null when absent.
	 */
	public String getDisplayDPI() {
		return get("DISPLAY", "DPI");
	}

	public String getDisplayWidth() {
		return get("DISPLAY", "Width");
	}

	public String getDisplayHeight() {
		return get("DISPLAY", "Height");
	}
}
