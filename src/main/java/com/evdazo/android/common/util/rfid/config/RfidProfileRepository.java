package com.evdazo.android.common.util.rfid.config;

/**
 * The RFID profiles of a project.
 */
public class RfidProfileRepository {
}
