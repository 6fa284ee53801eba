/*
 * Records the screen size into Global, restores the image-loading preference from the HTTP cache,
 * and then forwards to either city selection or the main screen. All of this runs synchronously in
 * onCreate before the splash finishes itself.
 */
package com.evlalio.carkit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;

import com.evlalio.data.HttpCache;
import com.evlalio.global.Global;
import com.evlalio.util.Util;

import java.util.Map;

/**
 * 启动页<br>
 * 屏幕尺寸、图片加载设置，然后进入选择城市或首页
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash_activity);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		Global.widthVal = dm.widthPixels;
		Global.heightVal = dm.heightPixels;

		HttpCache cache = new HttpCache();
		// Written by SetActivity as {"type":"true"} or {"type":"false"}.
		Map<String, Object> loadType = cache.getCacheForMap("loadImgTypeCache", false, this);
		// With no stored preference, Global.loadFor3G4G keeps its default of true. A stored value
		// other than "true" turns it off.
		if (loadType != null && !loadType.isEmpty()) {
			Global.loadFor3G4G = Util.getMapString(loadType, "type").equals("true");
		}

		Intent intent;
		Map<String, Object> city = cache.getCacheForMap("CurrentCity", false, this);
		// With no cached current city, the user is sent to pick one, and the isFirst extra is set
		// to true.
		if (city == null || city.isEmpty()) {
			intent = new Intent(this, LocCityActivity.class);
			intent.putExtra("isFirst", true);
		} else {
			intent = new Intent(this, MainActivity.class);
		}
		startActivity(intent);
		// finish removes the splash from the back stack, so Back does not return to it.
		finish();
	}

}
