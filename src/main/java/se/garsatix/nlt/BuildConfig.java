package se.garsatix.nlt;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "se.sla.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sla";
  public static final int VERSION_CODE = 540;
  public static final String VERSION_NAME = "5.0.4";
}
