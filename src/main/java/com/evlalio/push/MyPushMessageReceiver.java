/*
 * Handles two push-service broadcast actions. A RECEIVE broadcast whose method is method_bind
 * passes its error code and ids to onBind; other methods are ignored. A MESSAGE broadcast's text
 * is only logged. onBind rebroadcasts userId and channelId under MainActivity.PUSH_INTENTFILTER.
 */
package com.evlalio.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evlalio.carkit.MainActivity;
import com.evlalio.util.Log;

/**
 * 百度推送消息接收：绑定成功后把 userId、channelId 转发给 MainActivity
 */
public class MyPushMessageReceiver extends BroadcastReceiver {
	private static final String TAG = MyPushMessageReceiver.class.getSimpleName();
	public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
	public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_RECEIVE.equals(action)) {
			String method = intent.getStringExtra("method");
			// A missing errorCode reads as -1, so onBind drops it as a failed bind.
			int errorCode = intent.getIntExtra("errorCode", -1);
			if ("method_bind".equals(method)) {
				onBind(context, errorCode, intent.getStringExtra("userId"), intent.getStringExtra("channelId"));
			}
		} else if (ACTION_MESSAGE.equals(action)) {
			Log.d(TAG, "message: " + intent.getStringExtra("message_string"));
		}
	}

	private void onBind(Context context, int errorCode, String userId, String channelId) {
		Log.d(TAG, "onBind errorCode=" + errorCode + " userId=" + userId + " channelId=" + channelId);
		if (errorCode != 0)
			return;
		Intent intent = new Intent(MainActivity.PUSH_INTENTFILTER);
		// setPackage limits delivery to receivers inside this app.
		intent.setPackage(context.getPackageName());
		intent.putExtra("userId", userId);
		intent.putExtra("channelId", channelId);
		context.sendBroadcast(intent);
	}
}
