package com.evdazo.android.common.util.nfc;

/**
 * The NFC profiles of a project.
 */
public class NfcProfileRepository {
}
