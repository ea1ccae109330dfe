package com.evdazo.android.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.evdazo.android.MclAndroidApplication;

/**
 * The shared preferences of the MCL runtime (e.g. mcl.base.directory).
 */
public class MclSharedPreferences {

	public static SharedPreferences getMclSharedPreferences() {
		// MODE_PRIVATE keeps the file readable only by this app. Every caller reads the same named
		// file.
		return MclAndroidApplication.getAppContext().getSharedPreferences("mcl_preferences", Context.MODE_PRIVATE);
	}
}
