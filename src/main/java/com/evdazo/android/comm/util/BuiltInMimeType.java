package com.evdazo.android.comm.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The file types the program knows: text and uncompressed formats are gzip-compressed on upload,
 * formats that are compressed already are sent as they are.
 */
public class BuiltInMimeType {

    private static final Set<String> COMPRESSIBLE = new HashSet<>(Arrays.asList(
            "txt", "csv", "log", "xml", "json", "htm", "html", "css", "js", "ini", "inf", "mcl", "sql", "dat", "bmp", "svg"));

    public static boolean isCompress(String extension) {
        // Extensions are matched without the dot and in any case, so "CSV" compresses and ".csv"
        // does not; null never compresses.
        return extension != null && COMPRESSIBLE.contains(extension.toLowerCase(Locale.ENGLISH));
    }
}
