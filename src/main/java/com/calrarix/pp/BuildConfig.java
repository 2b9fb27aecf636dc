package com.calrarix.pp;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
