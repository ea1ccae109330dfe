package com.evdazo.android.common.util;

import com.evdazo.android.common.util.scanner.ScannerProfile;
import com.evdazo.android.common.util.scanner.ScannerResultReceiver;

/**
 * The device's barcode scanner. Each scanner is a manufacturer API; this build targets none, so
 * there is no scanner and getScanner returns null.
 */
public abstract class AbstractScanner {

	/**
	 * Nothing in this class assigns it; callers must check for null before scanning.
	 */
	private static AbstractScanner scanner;

	public static AbstractScanner getScanner() {
		return scanner;
	}

	public abstract void prepareForScan(ScannerResultReceiver receiver, ScannerProfile profile);

	public abstract void doScan(ScannerResultReceiver receiver, ScannerProfile profile);

	public abstract void syncRelease();
}
