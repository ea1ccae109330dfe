package com.evdazo.android.common.util.crypto;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.spongycastle.util.encoders.Hex;

/**
 * MD5 digests used to notice changes.
 */
public class DigestUtils {

	/**
	 * @return the MD5 of no bytes, which is also the digest of an empty directory.
	 */
	public static String md50byte() {
		return Hex.toHexString(md5().digest());
	}

	/**
	 * @return the MD5 of the directory's listing (name, size and date of each file, by name), so
	 * that adding, removing or rewriting a file changes it.
	 */
	public static String md5Dir(File dir) {
		MessageDigest md5 = md5();
		// listFiles gives null when dir is not a readable directory, and the digest then equals
		// md50byte.
		File[] files = dir.listFiles();
		if (files != null) {
			// Sorted because listFiles promises no order, and the same listing must give the same
			// digest.
			Arrays.sort(files);
			for (File file : files) {
				// Only names, sizes and times are hashed. Subdirectories count as entries, but
				// their contents are not read.
				md5.update((file.getName() + ":" + file.length() + ":" + file.lastModified() + "\n").getBytes(StandardCharsets.UTF_8));
			}
		}
		return Hex.toHexString(md5.digest());
	}

	private static MessageDigest md5() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// MD5 is required on every Java platform, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
}
