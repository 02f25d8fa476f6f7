package com.velbeza.unitykpay;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
