package com.pelledex.classroom;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelledex.classroom";
  public static final String BUILD_TYPE = "release";
  public static final String OAK = "YOUR_OAK_KEY";
  public static final String UTSVersion = "36444231414139";
  public static final int VERSION_CODE = 144;
  public static final String VERSION_NAME = "1.0.3";
}
