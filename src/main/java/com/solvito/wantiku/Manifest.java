/*
 * Holds one string constant naming a JPush message permission, prefixed with the application id.
 */
package com.solvito.wantiku;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE = "com.solvito.KSBkuaijizc.permission.JPUSH_MESSAGE";
  }
}
