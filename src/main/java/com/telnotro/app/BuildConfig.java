package com.telnotro.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.telnotro.app";
  public static final String BUILD_TYPE = "release";
  public static final String TELNOTRO_BASE_URL = "https://backend.example";
  public static final int VERSION_CODE = 182;
  public static final String VERSION_NAME = "1.2.73";
}
