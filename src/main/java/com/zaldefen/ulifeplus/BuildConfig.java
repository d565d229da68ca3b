package com.zaldefen.ulifeplus;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.projectnursery.babymonitor";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "voox";
  public static final int VERSION_CODE = 33;
  public static final String VERSION_NAME = "2.0.14";
}
