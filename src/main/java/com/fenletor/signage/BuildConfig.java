package com.fenletor.signage;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.fenletor.signage";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "new_install";
  public static final int VERSION_CODE = 2030400;
  public static final String VERSION_NAME = "2.3.4";
  public static final long buildDate = 1757498528883L;
  public static final String prefName ;
  public static final String rootFolderName ;
  static {
    prefName  = "GoSignage";
    rootFolderName  = "signage";
  }
}
