package com.privilor.ooreader;

public final class Manifest {
  /**
   * Holds permission name constants, each prefixed with the app package so the names stay unique.
   */
  public static final class permission {
    public static final String C2D_MESSAGE = "com.privilor.ooreader.permission.C2D_MESSAGE";
  }
}
