package com.solranor.bio_x;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solranor.bio_x.huve_check.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "huve_check";
  public static final int VERSION_CODE = 72;
  public static final String VERSION_NAME = "1.9.2";
}
