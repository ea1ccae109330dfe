package com.evdazo.android.common.util.scanner;

import java.util.HashMap;
import java.util.Map;

/**
 * The scanner profiles of a project, one per name, created with the default settings when first
 * asked for.
 */
public class ScannerProfileRepository {

	private final Map<String, ScannerProfile> profiles = new HashMap<>();

	/**
	 * Synchronized so that two callers asking for the same new name get one shared profile, not
	 * two.
	 */
	public synchronized ScannerProfile getProfile(String name) {
		ScannerProfile profile = profiles.get(name);
		if (profile == null) {
			profile = new ScannerProfile();
			profiles.put(name, profile);
		}
		return profile;
	}
}
