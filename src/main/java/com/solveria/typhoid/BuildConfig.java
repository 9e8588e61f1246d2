package com.solveria.typhoid;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1041;
  public static final String VERSION_NAME = "";
  public static final String APPLICATION_ID = "com.solveria.typhoid.release";
  public static final String BUILD_TYPE = "prod";
  public static final boolean MIXPANEL = true;
  public static final boolean INDICATIVE = true;
}
