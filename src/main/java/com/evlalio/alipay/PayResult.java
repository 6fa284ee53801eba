/*
 * Parses the raw string that Alipay returns into its resultStatus and result values, and ignores
 * any other key. The regex is scanned once, in the constructor. A null or empty input leaves both
 * values null.
 */
package com.evlalio.alipay;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 支付宝支付结果，形如 resultStatus={9000};memo={...};result={...}
 */
public class PayResult {
	// key={value}，value 到下一个 ";key={" 或结尾为止，可含 ";" 与 "}"
	private static final Pattern PARAM = Pattern.compile("(\\w+)=\\{(.*?)\\}(?=;\\w+=\\{|$)", Pattern.DOTALL);

	private String resultStatus;
	private String result;

	public PayResult(String rawResult) {
		if (TextUtils.isEmpty(rawResult))
			return;
		// Example: "resultStatus={9000};memo={};result={a;b}" yields resultStatus "9000" and
		// result "a;b". If a key appears twice, the later value wins.
		Matcher m = PARAM.matcher(rawResult);
		while (m.find()) {
			if (m.group(1).equals("resultStatus")) {
				resultStatus = m.group(2);
			} else if (m.group(1).equals("result")) {
				result = m.group(2);
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
