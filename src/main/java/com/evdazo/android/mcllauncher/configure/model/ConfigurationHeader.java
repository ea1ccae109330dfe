package com.evdazo.android.mcllauncher.configure.model;

/**
 * The first line of a configuration (.mcfg) file: {@code MCFG|<pin>|<expiration>}, where pin is Y
 * when the data is protected by a PIN, and expiration is the last valid day as a hexadecimal count
 * of days from 1 January 2017, or empty when the file does not expire.
 */
public class ConfigurationHeader {
	private final boolean pinRequired;
	private final String expirationDate;

	/**
	 * @throws IllegalArgumentException when the line is not a configuration header.
	 */
	public ConfigurationHeader(String headerLine) {
		// Limit -1 keeps trailing empty fields, so "MCFG|N|" gives three fields with no
		// expiration. Without it the split gives two fields and the line is rejected.
		String[] fields = headerLine.trim().split("\\|", -1);
		if (fields.length != 3 || !"MCFG".equals(fields[0])) {
			throw new IllegalArgumentException("Not a configuration header: " + headerLine);
		}
		// Anything but Y or y means no PIN.
		pinRequired = "Y".equalsIgnoreCase(fields[1]);
		expirationDate = fields[2].trim();
	}

	public boolean isPinRequired() {
		return pinRequired;
	}

	public String getExpirationDate() {
		return expirationDate;
	}
}
