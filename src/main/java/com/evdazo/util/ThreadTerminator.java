package com.evdazo.util;

/**
 * Stops a worker when the MCL application exits.
 */
public interface ThreadTerminator {
	void terminate();
}
