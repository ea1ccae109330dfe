package com.evdazo.android.common.util;

import android.app.Activity;

import com.evdazo.android.common.util.device.permission.Permission;
import com.evdazo.android.common.util.device.permission.PermissionManager;

import java.util.EnumSet;

/**
 * The user's location preference of a project.
 */
public class LocationUserPref {

	/**
	 * Runs the callback once the user allows location, asking for it first when a GPS or network
	 * location is wanted and not allowed yet.
	 */
	public void enable(Activity activity, Runnable callback, boolean gps, boolean network) {
		if (gps || network) {
			// Either source asks for the one GPS permission, and the callback is passed on with
			// it.
			PermissionManager.getInstance().requestPermissionsAndRun(activity, EnumSet.of(Permission.GPS), callback);
		} else {
			// No location is wanted, so there is nothing to ask and the callback runs at once.
			callback.run();
		}
	}
}
