package de.lanbemex.groupalarm;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.lanbemex.groupalarm";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "live";
  public static final int VERSION_CODE = 54;
  public static final String VERSION_NAME = "2.3.5";
  public static final String SERVER = "https://www.alertservice.example/";
  public static final String SIP_HOST = "voip.example";
}
