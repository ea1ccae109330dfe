package com.evdazo.android.common.util;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;

/**
 * One installed MCL application, described by its _.inf file.
 */
public interface IApplicationInfo {
	MclProperties getMclProperties();

	boolean hasFeature(String featureName);

	boolean isSystemApp();

	String getApplicationTargetPath();

	LinkedHashMap<String, String> getPdkComponents();

	Bitmap getIcon(int requestedSize);

	Bitmap getIconDisabled(int requestedSize);

	/**
	 * Each kind decides what exists means. For example, ExternalApplicationInfo needs an installed
	 * package and WebApplicationInfo only needs a Url.
	 */
	boolean applicationExists();

	/**
	 * @return the application's name, which is also its folder name under the apps directory.
	 */
	String getName();

	/**
	 * @return the name of the descriptor file the application was read from.
	 */
	String getConfigFileName();
}
