package com.example.nnviewer;

public final class BuildConfig {
  public final static boolean DEBUG = Boolean.parseBoolean("true");
}
