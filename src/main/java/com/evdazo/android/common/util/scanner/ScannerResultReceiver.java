package com.evdazo.android.common.util.scanner;

import android.content.Context;

/**
 * Receives what the scanner reads.
 */
public interface ScannerResultReceiver {
	Context getContext();

	boolean isAutoTrigger();

	/**
	 * @return true when the data was used
	 */
	boolean scanPartial(String data, ScannerSymbology symbology, String decoder);

	/**
	 * @return true when the data was used
	 */
	boolean scanComplete(String data, ScannerSymbology symbology, String decoder);

	/**
	 * Called when the scan trigger is released; no scanned data comes with it.
	 */
	void onTriggerRelease();
}
