package com.evdazo.android.common.util.device.permission;

/**
 * Thrown for a permission parameter name that is not known.
 */
public class PermissionUnknownException extends Exception {
	/**
	 * Checked, so callers must handle an unknown permission name.
	 */
	public PermissionUnknownException(String message) {
		super(message);
	}
}
