package com.cynelin.vivimass;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cynelin.vivimass";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "4.45";
  public static final int VERSION_CODE = 545;
}
