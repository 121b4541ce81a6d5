package com.obtazo.transfer;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.obtazo.android.kwiksync";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.1.79";
  public static final int VERSION_CODE = 2001079000;
  public static final boolean IS_DEBUG = false;
}
