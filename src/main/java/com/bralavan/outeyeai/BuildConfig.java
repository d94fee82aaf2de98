package com.bralavan.outeyeai;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bralavan.outeyeai";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.0.0";
  // Field from default config.
  public static final boolean IS_HERMES_ENABLED = true;
  // Field from default config.
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
}
