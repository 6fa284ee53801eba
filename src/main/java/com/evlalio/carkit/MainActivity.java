/*
 * Hosts the four main tabs in a FragmentTabHost and starts app-wide work: Baidu push, periodic
 * Baidu location, a broadcast receiver for push registration data and a version check. Owner info
 * cached under "Login" is loaded into Global before the tabs are built. Device info is uploaded
 * only once both the push identifiers and a location fix are known. The static isPushOK and
 * isLocOK flags coordinate this, and either the location listener or the receiver can complete the
 * pair. HTTP replies reach onResponse, where only the version-check codes lead to action, and scan
 * results reach onActivityResult.
 */
package com.evlalio.carkit;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.evlalio.data.HttpCache;
import com.evlalio.fragment.FindFragment;
import com.evlalio.fragment.HomepageFragment;
import com.evlalio.fragment.InquiryFragment;
import com.evlalio.fragment.UserFragment;
import com.evlalio.global.Global;
import com.evlalio.httpmanager.HttpManager;
import com.evlalio.httpmanager.OnHttpListener;
import com.evlalio.push.Utils;
import com.evlalio.util.Log;
import com.evlalio.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MainActivity extends FragmentActivity implements HomepageFragment.FragmentCallBack, OnHttpListener {
	private String TAG = getClass().getSimpleName();
	private FragmentTabHost mTabHost = null;
	private View indicator = null;

	/**
	 * Created in init, so onCreate must call init before the CheckVersion call at its end.
	 */
	private HttpManager httpmgr;

	LocationClient mLocClient;
	public MyLocationListenner myListener = new MyLocationListenner();

	public static final int QRCODE = 12;
	// 广播接收器的action //
	public static String PUSH_INTENTFILTER = "com.evlalio.carkit.push.receiver";
	/**
	 * Both actions are registered in onCreate, but the home action is received with no handling.
	 */
	public static String HOME_INTENTFILTER = "com.evlalio.carkit.home.receiver";
	/**
	 * These are static, so they are shared by every instance. The receiver and the location
	 * listener each set one of them true.
	 */
	public static boolean isPushOK = false;
	public static boolean isLocOK = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

		// Restores the owner map that LoginActivity saves under "Login".
		Global.ownerInfo = new HttpCache().getCacheForMap("Login", false, this);

		// 百度定位 推送//
		initBaidu();

		init();
		initTab();

		// 注册广播接收器//
		IntentFilter intentFilter = new IntentFilter(PUSH_INTENTFILTER);
		intentFilter.addAction(HOME_INTENTFILTER);
		// Registered here and unregistered in onDestroy. The two calls must stay paired.
		registerReceiver(myBroadcastReceiver, intentFilter);
		
		httpmgr.CheckVersion(false);
	}

	private void init() {
		httpmgr = new HttpManager(this);
		httpmgr.setListener(this);

		Log.d(TAG, "widthVal:" + Global.widthVal + " heightVal:" + Global.heightVal);
	}

	private void initBaidu() {
		// 百度推送//
		PushManager.startWork(getApplicationContext(), 0,
				Utils.getMetaValue(this, "api_key"));
		// 定位//
		mLocClient = new LocationClient(this); // 声明LocationClient类
		mLocClient.registerLocationListener(myListener); // 注册监听函数

		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll"); // 设置坐标类型
		// The scan span is in milliseconds, so a fix arrives about every 100 seconds and each one
		// updates Global.latitude and Global.longitude.
		option.setScanSpan(100000);
		option.setIsNeedAddress(true);
		mLocClient.setLocOption(option);
		mLocClient.start();
	}

	// 初始化四个主页面//
	private void initTab() {
		Resources r = getResources();
		indicator = getIndicatorView(r.getString(R.string.homepage), R.drawable.btn_homepage);
		mTabHost.addTab(mTabHost.newTabSpec(r.getString(R.string.homepage)).setIndicator(indicator),
				HomepageFragment.class, null);

		indicator = getIndicatorView(r.getString(R.string.find_top_title), R.drawable.btn_find);
		mTabHost.addTab(mTabHost.newTabSpec(r.getString(R.string.find_top_title)).setIndicator(indicator),
				FindFragment.class, null);

		indicator = getIndicatorView(r.getString(R.string.price_top_title), R.drawable.btn_price);
		mTabHost.addTab(mTabHost.newTabSpec(r.getString(R.string.price_top_title)).setIndicator(indicator),
				InquiryFragment.class, null);

		indicator = getIndicatorView(r.getString(R.string.user_top_title), R.drawable.btn_user);
		mTabHost.addTab(mTabHost.newTabSpec(r.getString(R.string.user_top_title)).setIndicator(indicator),
				UserFragment.class, null);
		mTabHost.getTabWidget().setDividerDrawable(null);
	}

	@SuppressLint("NewApi")
	private View getIndicatorView(String name, int iconId) {
		View v = getLayoutInflater().inflate(R.layout.tab_layout, null);
		TextView tv = (TextView) v.findViewById(R.id.tabText);
		// Puts the icon above the label in each tab indicator.
		tv.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getResources().getDrawable(iconId), null, null);
		tv.setText(name);
		return v;
	}

	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null) {
				Log.d(TAG, "BDLocation is null");
			} else {
				Log.d("" + location.getCity(), "latitude:" + location.getLatitude() + "  longitude:" + location.getLongitude());
				Global.latitude = location.getLatitude();
				Global.longitude = location.getLongitude();
				
				isLocOK = true;
				// The upload needs both flags. Clearing both means later fixes do not repeat it
				// until the push flag is set true again.
				if (isPushOK && isLocOK) {//百度推送的机器码和通道id 获取后 进行上传
					isPushOK = false;
					isLocOK = false;
					//上传百度推送的机器码和通道id 以及手机IMEI
					httpmgr.UploadDeviceInfo(Global.deviceNo, Global.channelNo, Util.getIMEI(MainActivity.this), Global.longitude, Global.latitude);
					// Only when logged in, RegisterDevice is also sent, carrying the owner id.
					if (Global.isLogin) {//如果已经登录 上传百度推送信息时 一并带上表示已登录的ownerid
						httpmgr.RegisterDevice(Global.deviceNo, Global.channelNo, Util.getIMEI(MainActivity.this), "1.0", "1.13", Global.longitude, Global.latitude, Util.getOwnerId(MainActivity.this, false));
					}
				}
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(PUSH_INTENTFILTER)) {
				// Extras are taken only while deviceNo or channelNo is missing. Once both are set,
				// later push broadcasts are ignored.
				if (Global.deviceNo == null || Global.channelNo == null) {//防止中启动后 因为某种原因百度推送信息没有得到
					Log.d(TAG, "myBroadcastReceiver deviceNo or channelId is null");
					Global.deviceNo = intent.getExtras().getString("userId");
					Global.channelNo = intent.getExtras().getString("channelId");

					isPushOK = true;
					// isPushOK was just set, so this check really waits on a location fix having
					// arrived.
					if (isPushOK && isLocOK) {
						httpmgr.UploadDeviceInfo(Global.deviceNo, Global.channelNo, Util.getIMEI(MainActivity.this), Global.longitude, Global.latitude);
						if (Global.isLogin) {
							httpmgr.RegisterDevice(Global.deviceNo, Global.channelNo, Util.getIMEI(MainActivity.this), "1.0", "1.13", Global.longitude, Global.latitude, Util.getOwnerId(MainActivity.this, false));
						}
					}
				}
			} else if (action.equals(HOME_INTENTFILTER)) {
			}
		}

	};
	@Override
	public void setTab(int index) {
		// The index follows the order of addTab in initTab: 0 is the homepage tab and 3 is the
		// user tab.
		mTabHost.setCurrentTab(index);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		mTabHost = null;
		unregisterReceiver(myBroadcastReceiver);
		// Stops the periodic location updates started in initBaidu.
		mLocClient.stop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {//扫描二维码界面的返回处理
		super.onActivityResult(requestCode, resultCode, intent);
		Log.d(TAG, "main activity result");
		// The scanned text is expected in the "resultCode" extra.
		if (resultCode == RESULT_OK && intent != null) {
			String scanned = intent.getStringExtra("resultCode");
			// A missing scan result, or one shorter than 13 characters, is ignored without a
			// message.
			if (scanned == null || scanned.length() < 13) {
				
			} else {
				Log.d(TAG, scanned);
				// For example, "0100000000042" starts with "01", and its remainder "00000000042"
				// becomes entId "42".
				if (scanned.substring(0, 2).equals("01")) {//01 开头表示 entId
					Intent intent1 = new Intent(this, MarketInfoActivity.class);
					intent1.putExtra("entId", getEntId(scanned.substring(2)));
					startActivity(intent1);
				} else {
					Log.makeToast(this, "无效的二维码");
				}
			}
		}
	}

	// 去掉前导的0 至少保留一位
	private String getEntId(String str) {
		// Leading zeros are stripped while more than one character remains, so "000" gives "0" and
		// "0070" gives "70".
		while (str.length() > 1 && str.substring(0, 1).equals("0")) {
			str = str.substring(1);
		}
		Log.d(TAG, str);
		return str;
	}

	@Override
	public void onResponse(int tag, String objs) {
		try {
			JSONObject json = new JSONObject(objs);
			String code = json.getString("resultCode");
			// A success code has no handling that depends on the tag.
			if (code.equals("0000")) {
				switch (tag) {
				default:
					break;
				}
				return;
			} else if (code.equals("1102")) {//提示更新
				json = json.getJSONObject("latestVersion");
				String content = json.getString("updateContent");
				// The URL is Global.imgUrl plus appPath, and the file name is "YCXCKit" + appVer +
				// ".apk". For example, appVer "2.0" gives "YCXCKit2.0.apk".
				String url = Global.imgUrl + json.getString("appPath");
				String name = "YCXCKit" + json.getString("appVer") + ".apk";
				Util.updateDialog(this, content, url, name);
			} else if (code.equals("1100")) {//当前版本被禁用 下载新版本
				// Global.isCancel lets only the first such reply open the download screen. Later
				// ones return at once.
				if (Global.isCancel) {
					return;
				}
				Global.isCancel = true;

				json = json.getJSONObject("latestVersion");
				// 获取版本信息 ： 文件路径，文件名
				Intent intent = new Intent(this, DownloadActivity.class);
				intent.putExtra("url", json.getString("appPath"));
				intent.putExtra("title", "新版本下载");
				intent.putExtra("txt", "当前版本被禁用，正在下载新版本");
				intent.putExtra("name", "YCXCKit" + json.getString("appVer") + ".apk");
				intent.putExtra("cancel", true);
				startActivity(intent);
				// Closes the tab screen so the download screen is left in its place.
				finish();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		switch (tag) {
		default:
			break;
		}
	}

	@Override
	public void onFailed(String message, int status, int tag) {
		switch (tag) {
		default:
			break;
		}
	}

	/**
	 * Time of the last back press. It starts at 0, so the first press always gets the toast.
	 */
	private double time = 0.0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			double t = System.currentTimeMillis();
			// For example, a press at 10000 ms stores the time, and a second press at 11500 ms
			// gives 1500 < 2000, which exits the process.
			if (t - time < 2000) {
				System.exit(0);
			} else {
				time = t;
				Log.makeToast(this, "再按一次退出程序");
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
