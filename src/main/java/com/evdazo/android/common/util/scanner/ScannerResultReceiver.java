package com.evdazo.android.common.util.scanner;

/**
 * Receives what the scanner reads.
 */
public interface ScannerResultReceiver {
}
