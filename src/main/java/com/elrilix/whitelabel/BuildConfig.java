package com.elrilix.whitelabel;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.elrilix.woodframing";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "shipSdk";
  public static final String REMOTE_LOG_URL = "https://remote-logging.example";
  public static final int VERSION_CODE = 126;
  public static final String VERSION_NAME = "2.1.2";
}
