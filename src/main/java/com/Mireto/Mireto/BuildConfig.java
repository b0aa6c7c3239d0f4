package com.Mireto.Mireto;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
