package com.evdazo.listener;

/**
 * Told when an MCL application starts or terminates.
 */
public interface MclAppLifecycleListener {
	/**
	 * This onStart concerns the MCL application, not an Activity.
	 */
	void onStart();

	void onTerminate();
}
