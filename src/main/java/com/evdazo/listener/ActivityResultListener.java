package com.evdazo.listener;

import android.content.Intent;

/**
 * Receives the result of an activity started through an {@link ActivityResultProvider}.
 */
public interface ActivityResultListener {
	/**
	 * requestCode is the one given to startExternalActivityAndWaitForResult, so concurrent calls
	 * can be told apart.
	 */
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
