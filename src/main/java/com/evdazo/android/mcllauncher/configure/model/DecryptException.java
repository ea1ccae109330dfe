package com.evdazo.android.mcllauncher.configure.model;

/**
 * The data of a configuration file cannot be decoded.
 */
public class DecryptException extends Exception {
	/**
	 * Checked, so decodeQRData callers must handle it. It carries only a message, no cause.
	 */
	public DecryptException(String message) {
		super(message);
	}
}
