package com.evdazo.android.common.util;

import java.io.File;

/**
 * A web application: [APP_EXEC] Url opens a page.
 */
public class WebApplicationInfo extends AbstractApplicationInfo {

	public WebApplicationInfo(final MclProperties properties, final File appDir) {
		super(properties, appDir, false);
	}

	public String getUrl() {
		return get("APP_EXEC", "Url");
	}

	@Override
	public boolean applicationExists() {
		// Only checks that a Url is set. The page itself is not contacted.
		return getUrl() != null;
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
