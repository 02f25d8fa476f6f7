package com.velbeza.unityasiapay;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
