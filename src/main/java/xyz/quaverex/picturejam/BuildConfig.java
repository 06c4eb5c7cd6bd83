package xyz.quaverex.picturejam;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "xyz.quaverex.picturejam.full";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "full";
  public static final int VERSION_CODE = 72;
  public static final String VERSION_NAME = "1.4.3a";
  public static final boolean DEVELOPER_VERSION = false;
  public static final boolean FULL_VERSION = true;
}
