package com.gartalin;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.gartalin";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 7419;
  public static final String VERSION_NAME = "1.7.38";
  public static final String ENV_NAME = "PROD";
  public static final String IS_PRODUCTION = "true";
  public static final String API_HOST = "service.example";
  public static final String AVATAR_BUCKET = "https://media-bucket.example/";
  public static final String API_PROTOCOL = "https://";
}
