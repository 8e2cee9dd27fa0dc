package jp.co.galsaza.beebea;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "jp.co.cinema_plus.beebea.jepeux";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 400030;
  public static final String VERSION_NAME = "4.0.3";
}
