/*
 * Looks up one application meta-data entry from the installed package info and returns it as a
 * string.
 */
package com.evlalio.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class Utils {

	/**
	 * 读取 AndroidManifest 中 application 的 meta-data，不存在时返回null
	 */
	public static String getMetaValue(Context context, String metaKey) {
		if (context == null || metaKey == null)
			return null;
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			if (metaData != null) {
				Object value = metaData.get(metaKey);
				// Non-string values come back through toString; for example, an integer 5 becomes
				// "5".
				return value == null ? null : value.toString();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
}
