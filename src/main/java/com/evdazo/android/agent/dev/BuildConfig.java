package com.evdazo.android.agent.dev;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evdazo.android.agent.sam";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "samV4xB64Mobile";
  public static final int VERSION_CODE = 34794;
  public static final String VERSION_NAME = "4.20.10.34794";
  // Field from product flavor: manufacturer
  public static final String FLAVOR_manufacturer = "sam";
  // Field from product flavor: version
  public static final String FLAVOR_version = "v4x";
  // Field from the product flavor: architecture
  public static final String FLAVOR_architecture = "b64";
  // Field from the product flavor: hardwareType
  public static final String FLAVOR_hardwareType = "mobile";
}
