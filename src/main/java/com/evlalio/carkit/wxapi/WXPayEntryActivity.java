/*
 * Reads errCode from the launching intent and treats only 0 as success. A missing extra defaults
 * to -1 and counts as failure.
 */
package com.evlalio.carkit.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evlalio.carkit.PayActivity;
import com.evlalio.util.Log;

/**
 * WeChat's payment callback: a successful payment is handed on to PayActivity by broadcast.
 */
public class WXPayEntryActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getIntExtra("errCode", -1) == 0) {
			sendBroadcast(new Intent(PayActivity.WECHAT_PAY_SUCCESS).setPackage(getPackageName()));
		} else {
			Log.makeToast(this, "支付失败");
		}
		// The activity finishes immediately, since no layout is ever set.
		finish();
	}
}
