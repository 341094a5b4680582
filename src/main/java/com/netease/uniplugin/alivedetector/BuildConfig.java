package com.netease.uniplugin.alivedetector;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.netease.uniplugin.alivedetector";
  public static final String BUILD_TYPE = "debug";
}
