package com.evdazo.android.comm.auxdevice;

/**
 * An aux device address that cannot be parsed.
 */
public class InvalidAuxAddress extends Exception {
	public InvalidAuxAddress(String message) {
		super(message);
	}
}
