// Stand-in for the Baidu push SDK (its push server can't be had here): startWork binds at once and hands
// a user id and channel id to the app's push receiver, as the bind message of the real service does.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class PushManager {
	public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";

	/**
	 * loginType is ignored here, while the Baidu SDK reads it as the kind of key given.
	 */
	public static void startWork(Context context, int loginType, String apiKey) {
		String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		Intent intent = new Intent(ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.putExtra("method", "method_bind");
		intent.putExtra("errorCode", 0);
		intent.putExtra("userId", "u" + Math.abs((apiKey + device).hashCode()));
		intent.putExtra("channelId", "c" + Math.abs((device + apiKey).hashCode()));
		context.sendBroadcast(intent);
	}
}
