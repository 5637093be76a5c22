package fi.selbenix.maggio.library.standalone;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.examplenews.newsapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "examplenews";
  public static final String VERSION_NAME = "202503.25";
  public static final int VERSION_CODE = 2025030250;

  public static final boolean IS_RUNNING_TESTS = false;
  public static final boolean IS_FIREBASE_ANALYTICS_ENABLED = false;
}
