/*
 * Declares the app's custom permission name as a string constant.
 */
package com.calrarix.pp;

public final class Manifest {
  public static final class permission {
    public static final String pp="getui.permission.GetuiService.com.calrarix.pp";
  }
}
