// Stand-in for the WeChat SDK (a payment app that can't be had here): WeChat is not installed, unless a
// test's own call to setTestPayResult installs it; a payment request then ends in the app's
// <package>.wxapi.WXPayEntryActivity with extra "errCode" (0 = paid), as WeChat's callback does.
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {
	private static Integer testErrCode;

	public static void setTestPayResult(Integer errCode) {
		testErrCode = errCode;
	}

	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {
			private String registered = appId;

			@Override
			public boolean registerApp(String id) {
				registered = id;
				return true;
			}

			@Override
			public boolean isWXAppInstalled() {
				return testErrCode != null;
			}

			@Override
			public boolean sendReq(PayReq req) {
				// Only prepayId is checked, and sign, nonceStr and timeStamp are never read, while
				// WeChat checks the signature.
				if (testErrCode == null || registered == null || req.prepayId == null)
					return false;
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + ".wxapi.WXPayEntryActivity"));
				intent.putExtra("errCode", testErrCode.intValue());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				return true;
			}
		};
	}
}
