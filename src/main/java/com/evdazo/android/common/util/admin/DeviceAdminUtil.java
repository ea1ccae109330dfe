package com.evdazo.android.common.util.admin;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

/**
 * Device administration helpers.
 */
public class DeviceAdminUtil {

	/**
	 * Locks the screen; needs the app to be an active device administrator.
	 */
	public static void lockDevice(Context context) {
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// lockNow throws SecurityException unless this app is an active administrator allowed to
		// force a lock.
		dpm.lockNow();
	}
}
