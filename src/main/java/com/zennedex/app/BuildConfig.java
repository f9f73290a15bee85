package com.zennedex.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.zennedex.app";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "v186-BINARY-AUDIO";
  public static final int VERSION_CODE = 186;
}
