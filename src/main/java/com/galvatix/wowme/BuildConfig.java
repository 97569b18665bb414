package com.galvatix.wowme;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galvatix.wowme";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "site";
  public static final int VERSION_CODE = 20310;
  public static final String VERSION_NAME = "2.3.10";
  public static final boolean AD_BLOCK = true;
  public static final boolean YT_BACKGROUND_PLAY = true;
  public static final String STORE = "site";
}
