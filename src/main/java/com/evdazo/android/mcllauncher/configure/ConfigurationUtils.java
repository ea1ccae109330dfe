package com.evdazo.android.mcllauncher.configure;

import android.util.Base64;

import com.evdazo.android.mcllauncher.configure.model.ConfigurationHeader;
import com.evdazo.android.mcllauncher.configure.model.DecryptException;

/**
 * Helpers of the configuration (staging) files.
 */
public class ConfigurationUtils {

	/**
	 * Decodes the data of a configuration file: the text after its header line, in Base64.
	 *
	 * @param pin the PIN of a protected file; data protected by a PIN is not decoded here.
	 * @return the payload text's bytes
	 * @throws DecryptException when the file has no header, is protected by a PIN or its data is
	 *                          not Base64.
	 */
	public static byte[] decodeQRData(String fileContent, String pin) throws DecryptException {
		int headerEnd = fileContent.indexOf('\r');
		if (headerEnd < 0) {
			throw new DecryptException("No configuration header");
		}
		if (new ConfigurationHeader(fileContent.substring(0, headerEnd)).isPinRequired()) {
			throw new DecryptException("The configuration is protected by a PIN");
		}
		try {
			return Base64.decode(fileContent.substring(headerEnd + 1).trim(), Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new DecryptException("Bad configuration data: " + e.getMessage());
		}
	}
}
