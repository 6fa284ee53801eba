/*
 * Static helpers: moving between org.json values and maps or lists, reading those maps with
 * defaults of "", "0" or "[]", AES encoding of request parameters, login and update dialogs, regex
 * input checks, network and device ids, distance formatting and an APK install intent. json2Map
 * keeps JSON nulls as JSONObject.NULL, which is why the map getters treat that sentinel like a
 * missing key.
 */
package com.evlalio.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.evlalio.carkit.DownloadActivity;
import com.evlalio.carkit.LoginActivity;
import com.evlalio.global.Global;
import com.evlalio.secret.BackAES;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 工具类
 */
public class Util {
	private static final String TAG = "Util";

	/**
	 * Eleven digits: a 1, then 3 to 9, then nine more digits.
	 */
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
	// 数字、字母组合，6-16位
	private static final Pattern PWD = Pattern.compile("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,16}$");
	/**
	 * Optional minus, digits, optional fraction; "1.", ".5" and "+1" fail.
	 */
	private static final Pattern NUMBER = Pattern.compile("^-?\\d+(\\.\\d+)?$");

	/**
	 * JSONObject 转 Map，嵌套的 JSONObject/JSONArray 原样保留（toString 即其JSON文本）
	 */
	public static Map<String, Object> json2Map(JSONObject json) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (json == null)
			return map;
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// opt gives JSONObject.NULL for a JSON null, and nested objects or arrays stay as they
			// are.
			map.put(key, json.opt(key));
		}
		return map;
	}

	/**
	 * JSONArray 转 List，每个对象元素转为 Map；[] 得到空列表
	 */
	public static List<Map<String, Object>> jsonArray2List(JSONArray array) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (array == null)
			return list;
		for (int i = 0; i < array.length(); i++) {
			// Elements that are not objects (numbers, strings, null) are skipped, so the list can
			// be shorter than the array.
			JSONObject obj = array.optJSONObject(i);
			if (obj != null)
				list.add(json2Map(obj));
		}
		return list;
	}

	public static String map2JsonString(Map<String, Object> map) {
		if (map == null)
			return "{}";
		return new JSONObject(map).toString();
	}

	public static String listMap2JsonString(List<Map<String, Object>> list) {
		JSONArray array = new JSONArray();
		if (list != null) {
			for (Map<String, Object> map : list) {
				array.put(new JSONObject(map));
			}
		}
		return array.toString();
	}

	/**
	 * 取字符串值，不存在或为null时返回""
	 */
	public static String getMapString(Map<String, Object> map, String key) {
		if (map == null)
			return "";
		Object o = map.get(key);
		// The NULL sentinel would otherwise print as "null".
		if (o == null || o == JSONObject.NULL)
			return "";
		return o.toString();
	}

	/**
	 * 取数值，不存在或为空时返回"0"
	 */
	public static String getMapNumString(Map<String, Object> map, String key) {
		String s = getMapString(map, key).trim();
		// Only emptiness is checked; a non-numeric value is returned unchanged.
		return s.equals("") ? "0" : s;
	}

	/**
	 * 取JSON数组文本，不存在或为空时返回"[]"
	 */
	public static String getMapArrayString(Map<String, Object> map, String key) {
		String s = getMapString(map, key).trim();
		return s.equals("") ? "[]" : s;
	}

	/**
	 * 请求参数加密
	 */
	public static String encode(String s) {
		return String2AES(s);
	}

	/**
	 * AES加密，Base64输出
	 */
	public static String String2AES(String s) {
		if (s == null)
			return null;
		try {
			// The key is the UTF-8 bytes of Global.AES_KEY; if cipher setup or encryption throws,
			// the stack trace is printed and null is returned. NO_WRAP keeps the Base64 output on
			// one line.
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Global.AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
			byte[] data = cipher.doFinal(s.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(data, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * AES解密，失败返回null
	 */
	public static String AES2String(String s) {
		// Uses the same key as String2AES, with Base64.DEFAULT flags.
		return BackAES.decrypt(s, Global.AES_KEY, Base64.DEFAULT);
	}

	/**
	 * 登录用户的ownerId，未登录返回""；prompt为true时未登录弹出登录提示
	 */
	public static String getOwnerId(Context context, boolean prompt) {
		// A missing ownerInfo, or one without ownerId, counts as logged out.
		String ownerId = getMapString(Global.ownerInfo, "ownerId");
		if (ownerId.equals("") && prompt)
			showLoginDialog(context, false);
		return ownerId;
	}

	/**
	 * 登录提示，确定进入登录界面；finish为true时取消则关闭当前界面
	 */
	public static void showLoginDialog(final Context context, final boolean finish) {
		// No dialog is shown for a finishing activity, since showing one there can fail.
		if (context instanceof Activity && ((Activity) context).isFinishing())
			return;
		new AlertDialog.Builder(context).setTitle("提示").setMessage("您还没有登录，请先登录")
				.setPositiveButton("登录", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(context, LoginActivity.class);
						intent.putExtra("isLogin", true);
						intent.putExtra("type", "login");
						// Starting an activity from a non-activity context needs a new task.
						if (!(context instanceof Activity))
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (finish && context instanceof Activity)
							((Activity) context).finish();
					}
				}).setCancelable(false).create().show();
	}

	public static boolean isMobilePhone(String s) {
		return s != null && MOBILE.matcher(s).matches();
	}

	public static boolean isPWD(String s) {
		return s != null && PWD.matcher(s).matches();
	}

	public static boolean isNumber(String s) {
		return s != null && NUMBER.matcher(s).matches();
	}

	@SuppressWarnings("deprecation")
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A network that is only connecting counts as unavailable.
		return info != null && info.isConnected();
	}

	/**
	 * 设备号，取不到时用 ANDROID_ID
	 */
	@SuppressWarnings("deprecation")
	public static String getIMEI(Context context) {
		String id = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId may throw without phone permission or on devices without telephony;
			// either way ANDROID_ID is used, and the result is never null.
			if (tm != null)
				id = tm.getDeviceId();
		} catch (SecurityException e) {
			Log.d(TAG, "getDeviceId: " + e.getMessage());
		} catch (UnsupportedOperationException e) {
			Log.d(TAG, "getDeviceId: " + e.getMessage());
		}
		if (id == null || id.equals(""))
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	/**
	 * 是否安装了某应用
	 */
	public static boolean isAvilible(Context context, String packageName) {
		try {
			// NameNotFoundException means the package is not installed.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 两点间距离：1000米以内显示米，否则显示公里（一位小数）
	 */
	public static String gps2mString(double lat1, double lng1, double lat2, double lng2) {
		double radLat1 = Math.toRadians(lat1);
		double radLat2 = Math.toRadians(lat2);
		double a = radLat1 - radLat2;
		double b = Math.toRadians(lng1) - Math.toRadians(lng2);
		// Haversine central angle in radians, times 6378137 m (the WGS84 equatorial radius).
		// Points 0.01° of latitude apart give about 1113 m, shown as "1.1km"; 999.6 m stays below
		// 1000 and rounds to "1000m".
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		double m = s * 6378137.0;
		if (m < 1000)
			return Math.round(m) + "m";
		// Locale.US keeps the decimal point as "." whatever the device locale is.
		return String.format(Locale.US, "%.1fkm", m / 1000);
	}

	/**
	 * 毫秒转小时
	 */
	public static double getTimeHours(double millis) {
		// E.g. 5400000 ms gives 1.5.
		return millis / (1000 * 60 * 60);
	}

	/**
	 * 弹窗左右边距，按1080宽40px缩放
	 */
	public static int getPadding(Context context) {
		// Integer math: a 720 px wide screen gives 28800/1080 = 26.
		return WidthHeightSet.getWidthPX(context) * 40 / 1080;
	}

	/**
	 * 去掉小数末尾的0和小数点，如 "12.50" → "12.5"，"12.00" → "12"
	 */
	public static String subLast0(String s) {
		// Strings without a "." come back as they are, so "100" keeps its zeros; "0.00" becomes
		// "0".
		if (s == null || s.indexOf('.') < 0)
			return s;
		s = s.replaceAll("0+$", "");
		if (s.endsWith("."))
			s = s.substring(0, s.length() - 1);
		return s;
	}

	/**
	 * 建议更新提示，确定后进入下载界面
	 */
	public static void updateDialog(final Context context, String content, final String url, final String fileName) {
		if (context instanceof Activity && ((Activity) context).isFinishing())
			return;
		new AlertDialog.Builder(context).setTitle("发现新版本").setMessage(content)
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(context, DownloadActivity.class);
						intent.putExtra("url", url);
						intent.putExtra("title", "新版本下载");
						intent.putExtra("txt", "正在下载新版本");
						intent.putExtra("name", fileName);
						intent.putExtra("cancel", false);
						if (!(context instanceof Activity))
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				}).setNegativeButton("以后再说", null).create().show();
	}

	/**
	 * 安装APK
	 */
	public static void installNewAPK(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Any RuntimeException from startActivity, such as no app to handle the intent, ends in a
		// toast naming the file.
		try {
			context.startActivity(intent);
		} catch (RuntimeException e) {
			e.printStackTrace();
			Log.makeToast(context, "无法安装：" + file.getName());
		}
	}
}
