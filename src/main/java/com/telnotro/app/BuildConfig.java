package com.telnotro.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.telnotro.app";
  public static final String BUILD_TYPE = "release";
  // A setting: the system property telnotro.base.url points the app at another backend (tests and
  // the start example use the stand-in under stubs/ on 127.0.0.1).
  public static final String TELNOTRO_BASE_URL = System.getProperty("telnotro.base.url", "https://backend.example");
  public static final int VERSION_CODE = 182;
  public static final String VERSION_NAME = "1.2.73";
}
