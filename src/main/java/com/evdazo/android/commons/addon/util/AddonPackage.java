package com.evdazo.android.commons.addon.util;

import java.util.List;

/**
 * One installed add-on app: a package named com.evdazo.android.addon.&lt;short name&gt;, whose
 * application meta-data com.evdazo.addon.functions lists what it provides.
 */
public class AddonPackage {

	private final String packageName;
	private final String versionName;
	private final List<String> functions;

	public AddonPackage(String packageName, String versionName, List<String> functions) {
		this.packageName = packageName;
		this.versionName = versionName;
		this.functions = functions;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getShortName() {
		// Takes the text after the last dot. For example, com.evdazo.android.addon.rfid gives
		// rfid; a name with no dot comes back whole.
		return packageName.substring(packageName.lastIndexOf('.') + 1);
	}

	public String getVersionName() {
		return versionName;
	}

	public List<String> getFunctions() {
		return functions;
	}
}
