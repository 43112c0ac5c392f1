package com.garvero.timedoctor;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garvero.timedoctor";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "timedoctor";
  public static final int VERSION_CODE = 159;
  public static final String VERSION_NAME = "2.5.0";
}
