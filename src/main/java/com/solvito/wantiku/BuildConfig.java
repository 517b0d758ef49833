package com.solvito.wantiku;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solvito.KSBkuaijizc";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mKSB_z_kuaijiZC";
  public static final int VERSION_CODE = 1050;
  public static final String VERSION_NAME = "1.0.5.0";
}
