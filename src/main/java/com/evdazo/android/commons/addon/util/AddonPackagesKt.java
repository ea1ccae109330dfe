package com.evdazo.android.commons.addon.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Finds the installed add-on apps.
 */
public class AddonPackagesKt {

	public static final String ADDON_PACKAGE_PREFIX = "com.evdazo.android.addon.";
	public static final String FUNCTIONS_META_DATA = "com.evdazo.addon.functions";

	public static List<AddonPackage> getInstalledAddons(Context context) {
		List<AddonPackage> addons = new ArrayList<>();
		for (PackageInfo info : context.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA)) {
			if (!info.packageName.startsWith(ADDON_PACKAGE_PREFIX)) {
				continue;
			}
			// Either may be missing. Such an add-on is still listed, with an empty function list.
			Bundle metaData = info.applicationInfo == null ? null : info.applicationInfo.metaData;
			String functions = metaData == null ? null : metaData.getString(FUNCTIONS_META_DATA);
			// Splits on commas and trims the spaces around them, so "rfid , voice" gives [rfid,
			// voice]. The list has a fixed size.
			addons.add(new AddonPackage(info.packageName, info.versionName,
					functions == null ? Collections.<String>emptyList() : Arrays.asList(functions.split("\\s*,\\s*"))));
		}
		return addons;
	}
}
