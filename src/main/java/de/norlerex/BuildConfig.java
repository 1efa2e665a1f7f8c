package de.norlerex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.idesia.wfm";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 155;
  public static final String VERSION_NAME = "24.4.377.1";
  public static final long BUILD_TIME = 1731584253437L;
  // Field from default config.
  public static final Integer customerId = null;
}
