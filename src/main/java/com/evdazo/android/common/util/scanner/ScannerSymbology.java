package com.evdazo.android.common.util.scanner;

/**
 * Symbology of a scanned code, as the device scanner reports it; this build has no scanner that
 * names one.
 */
public enum ScannerSymbology {
}
