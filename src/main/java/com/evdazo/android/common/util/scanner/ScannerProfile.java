package com.evdazo.android.common.util.scanner;

/**
 * A scanner configuration.
 */
public class ScannerProfile {
}
