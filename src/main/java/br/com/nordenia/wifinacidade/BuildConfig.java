package br.com.nordenia.wifinacidade;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.com.nordenia.wifinacidade";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Default";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "1.1.8";
  public static final boolean SHOW_WIFI_WEBSITE = false;
}
