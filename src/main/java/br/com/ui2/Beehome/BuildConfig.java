package br.com.ui2.Beehome;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.com.ui2.Beehome";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 60029;
  public static final String VERSION_NAME = "6.0.29";
}
