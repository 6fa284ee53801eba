/*
 * Converts dp to pixels by display density, rounding to nearest (10 dp at density 2.75 is 27.5 +
 * 0.5, so 28), and reports the screen width in pixels.
 */
package com.evlalio.util;

import android.content.Context;

/**
 * 尺寸转换
 */
public class WidthHeightSet {

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 屏幕宽度（px）
	 */
	public static int getWidthPX(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
