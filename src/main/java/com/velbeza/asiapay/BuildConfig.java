package com.velbeza.asiapay;

/** 自动生成的文件。请勿编辑！ */
public final class BuildConfig {
	public final static boolean DEBUG = Boolean.parseBoolean("true");
}
