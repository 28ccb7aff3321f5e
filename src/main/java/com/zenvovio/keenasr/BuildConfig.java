package com.zenvovio.keenasr;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.zenvovio.keenasr";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0_RC5";
  public static final String FLAVOR = "fat";
  public static final String BUILD_TIME = "28004226";
  public static final String GIT_HASH = "fad0d8a250d5fc30469377ba08b6d660c975dfb8";
}
