package com.evdazo.android.common.util;

import com.evdazo.MclEngineProxy;
import com.evdazo.android.commons.addon.rfid.v3.VisibleReaderParcelable;
import com.evdazo.android.commons.addon.rfid.v4.IReaderConnectionListenerV4;

/**
 * Client of the RFID add-on app and its reader. The add-on may be used only under an MCL licence
 * that activates RFID, which the engine validates: getRfidReader throws without one. No reader is
 * written past the licence: without the native engine no licence activates RFID here, so nothing
 * could reach it, and getRfidReader would answer null (no add-on).
 */
public abstract class AbstractRfidReader {

	/**
	 * The MCL licence does not activate RFID.
	 */
	public static class NoActivatedRfidLicenseException extends Exception {
	}

	/**
	 * Answer of the add-on to a connection request.
	 */
	public interface Result {
		boolean isSuccess();
	}

	/**
	 * Nothing in this class assigns it.
	 */
	private static AbstractRfidReader reader;

	/**
	 * @return the reader of the installed RFID add-on, or null without one
	 */
	public static AbstractRfidReader getRfidReader() throws NoActivatedRfidLicenseException {
		// The licence is checked first, so without RFID activated callers get the exception even
		// when no add-on is installed.
		if (!MclEngineProxy.IsLicenseActivated("RFID")) {
			throw new NoActivatedRfidLicenseException();
		}
		return reader;
	}

	public abstract void registerReaderConnectionListener(IReaderConnectionListenerV4 listener);

	public abstract void unregisterReaderConnectionListener(IReaderConnectionListenerV4 listener);

	public abstract int getVersion();

	public abstract boolean isReaderConnected();

	public abstract boolean isReconnectAvailable();

	public abstract String getBluetoothAddress();

	public abstract int getBatteryLevel();

	public abstract boolean arePermissionsGranted();

	public abstract void grantPermissions();

	public abstract VisibleReaderParcelable[] scanReaders();

	/**
	 * @throws IllegalArgumentException for an address that is no Bluetooth address
	 */
	public abstract Result connect(String macAddress);

	public abstract Result disconnect();

	public abstract void reconnect();
}
