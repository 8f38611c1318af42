package com.cysavik.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.cysavik.app";
  public static final String BUILD_TYPE = "debug";
  public static final String APP_NAME = "TRUST 777";
  public static final String API_BASE_URL = "https://api.example/";
  public static final String API_HMAC_SECRET = "disabled";
  public static final boolean ALLOW_CLEARTEXT = true;
  public static final boolean BLOCK_ROOTED_DEVICES = false;
  public static final String SSL_PINS = "";
  public static final int VERSION_CODE = 113;
  public static final String VERSION_NAME = "1.0.13";
}
