package com.evdazo.listener;

import android.content.Intent;

/**
 * The host Activity that runs an external activity for an instruction and blocks until the result
 * is handed to the listener.
 */
public interface ActivityResultProvider {
	/**
	 * Blocks the caller until the result is delivered. Results arrive on the main thread, so this
	 * must not be called there.
	 */
	void startExternalActivityAndWaitForResult(Intent intent, int requestCode, ActivityResultListener listener);
}
