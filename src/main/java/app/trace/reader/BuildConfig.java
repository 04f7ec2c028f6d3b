package app.trace.reader;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String TRACE_ORIGIN = "https://203.0.113.10";
  public static final String APPLICATION_ID = "app.trace.reader";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.4.4";
}
