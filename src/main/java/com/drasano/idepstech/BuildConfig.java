package com.drasano.idepstech;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.potensic.sansisco";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Sansisco";
  public static final int VERSION_CODE = 104;
  public static final String VERSION_NAME = "v1.2.0";
  // Fields from product flavor: Sansisco
  public static final String Target = "GooglePlay";
}
