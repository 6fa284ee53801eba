package com.evlalio.carkit;

/**
 * 自动生成的版本配置类
 */
public final class BuildConfig {
	public final static boolean DEBUG = true;
}
