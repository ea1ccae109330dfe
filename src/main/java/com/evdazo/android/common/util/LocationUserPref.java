package com.evdazo.android.common.util;

/**
 * The user's location preference of a project.
 */
public class LocationUserPref {
}
