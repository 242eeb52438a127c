package cc.telnovio.lorvoza;

/**
 * Auto-generated file. Do not modify!
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.StageLive";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "vuforia";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "0.9.7";
  public static final int XAPK_VER = 6;
}
