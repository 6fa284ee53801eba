/*
 * Thin wrappers over android.util.Log and Toast: debug lines print only in debug builds, errors
 * always, and a toast is skipped for a null context. String.valueOf turns a null tag or message
 * into "null".
 */
package com.evlalio.util;

import android.content.Context;
import android.widget.Toast;

import com.evlalio.carkit.BuildConfig;

/**
 * 日志与Toast
 */
public class Log {

	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG)
			android.util.Log.d(String.valueOf(tag), String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(String.valueOf(tag), String.valueOf(msg));
	}

	public static void makeToast(Context context, String msg) {
		if (context != null)
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
