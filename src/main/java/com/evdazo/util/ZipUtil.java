package com.evdazo.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

/**
 * Zip archives.
 */
public class ZipUtil {

	/**
	 * Extracts every entry of the archive under destDir, keeping the entries' folders.
	 */
	public static void unzip(File zip, File destDir) throws IOException {
		try (ZipFile zipFile = new ZipFile(zip)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(destDir, entry.getName());
				String base = destDir.getCanonicalPath();
				String path = target.getCanonicalPath();
				if (!path.equals(base) && !path.startsWith(base + File.separator)) {
					throw new IOException("Entry is outside the destination folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					try (InputStream in = zipFile.getInputStream(entry)) {
						FileUtils.copyInputStreamToFile(in, target);
					}
				}
			}
		}
	}
}
