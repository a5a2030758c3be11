/*
 * Exposes one permission name as a compile-time string constant.
 */
package com.solvito.wantiku;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.solvito.KSBzhengquan.permission.JPUSH_MESSAGE";
  }
}
