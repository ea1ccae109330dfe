package com.evdazo.util;

/**
 * Released when the MCL application exits.
 */
public interface Releasable {
	void release();
}
