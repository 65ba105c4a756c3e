package design.spline.runtime;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "design.spline.runtime";
  public static final String BUILD_TYPE = "release";
}
