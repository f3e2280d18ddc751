/*
 * Holds fixed build and protocol values as public static final fields. The class has no methods.
 */
package app.sdk.common;

/**
 * Static public final constants.
 */
public final class SdkConstants {
  public static final String PACKAGE_NAME = "com.brirotro.sdk.common";
  @Deprecated
  public static final String LEGACY_PACKAGE_NAME = "com.brirotro.sdk.common";
  public static final String BUILD_TYPE =  "debug";
  public static final String VERSION_NAME = "1.2.0";
  /**
   * Boolean.parseBoolean returns true only for the string "true", ignoring case, so this constant
   * is true.
   */
  public static final boolean DEBUG_ENABLED = Boolean.parseBoolean("true");
  public static final int HEADER_BYTE = 0xFE;

  public static final String EMPTY_STRING = "";

}
