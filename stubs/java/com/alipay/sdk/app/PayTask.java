// Stand-in for the Alipay SDK (a payment service that can't be had here): pay() answers "cancelled by
// the user" unless a test's own call to setTestResult gave it another result string.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static String testResult;

	public PayTask(Activity activity) {
	}

	public static void setTestResult(String result) {
		testResult = result;
	}

	/**
	 * orderInfo is ignored here, while Alipay's pay submits that order.
	 */
	public String pay(String orderInfo) {
		if (testResult != null)
			return testResult;
		return "resultStatus={6001};memo={用户中途取消};result={}";
	}
}
