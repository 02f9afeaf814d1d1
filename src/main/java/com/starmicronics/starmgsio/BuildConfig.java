package com.starmicronics.starmgsio;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.starmicronics.starmgsio";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.5.0";
}
