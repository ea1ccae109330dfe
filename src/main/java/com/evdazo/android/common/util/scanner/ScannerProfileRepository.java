package com.evdazo.android.common.util.scanner;

/**
 * The scanner profiles of a project.
 */
public class ScannerProfileRepository {
}
