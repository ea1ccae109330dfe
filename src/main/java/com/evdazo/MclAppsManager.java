package com.evdazo;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide state of the MCL applications' installation.
 */
public class MclAppsManager {

	/**
	 * Private constructor below, so this is the only instance and one flag guards every unzip.
	 */
	public static final MclAppsManager INSTANCE = new MclAppsManager();

	/**
	 * True while a PDK is being unzipped; one unzip runs at a time.
	 */
	public final AtomicBoolean isUnzipping = new AtomicBoolean(false);

	private MclAppsManager() {
	}
}
