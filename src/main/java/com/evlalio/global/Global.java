/*
 * Process-wide static state shared by the app's screens. It holds server address prefixes, the
 * login session, the default car, screen size, location and current city, and push ids. It also
 * holds setting flags and fixed label tables for plate input, sort choices and the home grid. All
 * fields are plain mutable statics, so they are written in one screen and read in another, and
 * they reset when the process restarts.
 */
package com.evlalio.global;

import android.content.res.Resources;

import com.evlalio.carkit.R;

import java.util.Map;

/**
 * 全局变量
 */
public class Global {

	/**
	 * 服务器地址，以"/"结尾。主机由系统属性 carkit.server 指定（默认 127.0.0.1:8080）
	 */
	public static String url = "http://" + System.getProperty("carkit.server", "127.0.0.1:8080") + "/";
	/**
	 * 图片、下载路径的前缀，服务器返回的路径形如 "host:port/path"
	 */
	public static String imgUrl = "http://";
	/**
	 * 请求参数与返回数据的AES密钥
	 */
	public static final String AES_KEY = "E6e5m8y5s8x2KvwU";

	/**
	 * 登录用户信息，未登录时为null
	 */
	public static Map<String, Object> ownerInfo = null;
	/**
	 * Set to false, together with clearing ownerInfo and defaultCar, when UserFragment logs out.
	 */
	public static boolean isLogin = false;
	/**
	 * 默认车辆
	 */
	public static Map<String, Object> defaultCar = null;

	/**
	 * 屏幕宽高（px）
	 */
	public static int widthVal = Resources.getSystem().getDisplayMetrics().widthPixels;
	/**
	 * Both sizes start from the system resources and are overwritten by SplashActivity with the
	 * activity's display metrics.
	 */
	public static int heightVal = Resources.getSystem().getDisplayMetrics().heightPixels;

	/**
	 * 定位信息
	 */
	public static double latitude = 0.0;
	public static double longitude = 0.0;
	public static String locCity = null;
	/**
	 * 当前城市 regionId regionName
	 */
	public static Map<String, Object> cityMap = null;

	/**
	 * 百度推送 userId channelId
	 */
	public static String deviceNo = null;
	public static String channelNo = null;

	/**
	 * 强制更新的下载已开始
	 */
	public static boolean isCancel = false;
	/**
	 * 2G/3G/4G网络下是否加载图片
	 */
	public static boolean loadFor3G4G = true;

	/**
	 * 车牌省份简称
	 */
	public static final String[] province = { "京", "津", "沪", "渝", "冀", "豫", "云", "辽", "黑", "湘", "皖", "鲁", "新",
			"苏", "浙", "赣", "鄂", "桂", "甘", "晋", "蒙", "陕", "吉", "闽", "贵", "粤", "青", "藏", "川", "宁", "琼" };
	/**
	 * 车牌字母
	 */
	public static final String[] A2Z = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
			"P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	/**
	 * 排序方式，下标+1 即上传的 sortType
	 */
	public static final String[] findSortType = { "智能排序", "距离最近", "评价最高", "人气最高", "价格最低", "价格最高" };

	/**
	 * 首页项目标签：前七个作为搜索关键字，最后一个进入更多
	 */
	public static final String[] home_gv_tx = { "洗车", "美容", "保养", "轮胎", "维修", "钣喷", "改装", "更多" };
	/**
	 * Parallel to home_gv_tx: the icon at index i goes with the label at index i. Both arrays must
	 * keep the same length and order.
	 */
	public static final int[] home_gv_rid = { R.drawable.homepage_gv_item_0, R.drawable.homepage_gv_item_1,
			R.drawable.homepage_gv_item_2, R.drawable.homepage_gv_item_3, R.drawable.homepage_gv_item_4,
			R.drawable.homepage_gv_item_5, R.drawable.homepage_gv_item_6, R.drawable.homepage_gv_item_7 };
}
