package com.misaza.bcr1;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.misaza.bcr1";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "alpha_cn";
  public static final int VERSION_CODE = 10421;
  public static final String VERSION_NAME = "1.0.42";
}
