package com.elvorio.wsy;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.elvorio.meimeigongxiang";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "meimeigongxiang";
  public static final int VERSION_CODE = 2017091524;
  public static final String VERSION_NAME = "2.9.0";
}
