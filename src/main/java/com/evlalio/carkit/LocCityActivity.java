/*
 * Lets the user pick the current city from the list of opened cities, held in `list`. The list is
 * loaded from HttpCache or by a GetDredgeCity request whose reply arrives at onResponse with tag
 * 101. A Baidu location client records the device's position and city name in Global, and locCity
 * scrolls the list to the row matching that name. A tap stores the city in Global.cityMap and in
 * the cache, then returns or moves to MainActivity. The "isFirst" extra changes the back behaviour
 * between returning to MainActivity and exiting the process.
 */
package com.evlalio.carkit;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.evlalio.data.HttpCache;
import com.evlalio.global.Global;
import com.evlalio.httpmanager.HttpManager;
import com.evlalio.httpmanager.OnHttpListener;
import com.evlalio.push.Utils;
import com.evlalio.util.Log;
import com.evlalio.util.Util;
import com.evlalio.view.LoadListView;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocCityActivity extends BaseActivity implements OnHttpListener,
		AdapterView.OnItemClickListener, LoadListView.OnLoadListener {

	private LoadListView lv;
	private List<Map<String, Object>> list;
	private TextView locCity;

	LocationClient mLocClient;
	public MyLocationListenner myListener = new MyLocationListenner();

	public static final int RequestCode = 1001;

	/**
	 * Holds the "GetDredgeCity" entry (the raw openCityList JSON array) and the "CurrentCity"
	 * entry written on selection.
	 */
	HttpCache cache = new HttpCache();

	@Override
	public int setContent() {
		return R.layout.activity_loccity;
	}

	@Override
	public void setTop() {
		top_center.setText(R.string.loc_city_top_title);

		// At first launch no back arrow is shown.
		if (!getIntent().getBooleanExtra("isFirst", false)) {
			top_left_img.setImageResource(R.drawable.ic_back_arrow);
		}
	}

	@Override
	public void initView() {

		lv = (LoadListView) findViewById(R.id.search_record_listview);
		lv.setOnItemClickListener(this);
		lv.setOnLoadListener(this);
		
		httpMgr = new HttpManager(this);
		httpMgr.setListener(this);

		// The cache is read first; the request is sent only when it yields nothing, and the list
		// is then filled in onResponse.
		list = cache.getCacheForList("GetDredgeCity", true,
				LocCityActivity.this);
		if (list == null || list.isEmpty()) {
			Log.d(TAG, "getDredgeCity from http");
			httpMgr.GetDredgeCity(true);
		} else {
			Log.d(TAG, "getDredgeCity from cache");
			MyAdapter adapter = new MyAdapter();
			lv.setAdapter(adapter);
		}
		locCity = (TextView) findViewById(R.id.loc_city);

		// Location and push start whether the list came from cache or is still loading.
		initBaidu();
	}

	@Override
	public void onTopLeftClick() {
		// Outside first launch, back clears the stack above MainActivity; at first launch there is
		// nothing to return to, so the process exits.
		if (!getIntent().getBooleanExtra("isFirst", false)) {
			Intent intent=new Intent(LocCityActivity.this,MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else {

			System.exit(0);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (!getIntent().getBooleanExtra("isFirst", false)) {
				Intent intent=new Intent(LocCityActivity.this,MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			} else {

				System.exit(0);
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onTopRightClick() {

	}

	@Override
	public void onOtherClick(View v) {

	}

	@Override
	public void onResponse(int tag, String objs) {

		/*
		 * 加载开通城市
		 */
		if (tag == 101) {

			try {
				// Ends the list's loading state before parsing, so it ends even when parsing
				// throws.
				lv.loadComplete();
				lv.haveNoMore("");
				
				JSONObject json = new JSONObject(objs);
				if (json.getString("resultCode").equals("0000")) {

					list = Util.jsonArray2List(json.getJSONArray("openCityList"));
					MyAdapter adapter = new MyAdapter();
					lv.setAdapter(adapter);
					Log.d(TAG, json.getString("openCityList"));
					// Stores the raw array string, which later cache reads turn back into the
					// list.
					cache.setCache("GetDredgeCity",
							json.getString("openCityList"),
							LocCityActivity.this);
					return;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// 若服务器返回码为0000时则解析对应的http_tag,若返回码错误，则取缓存（若有缓存）
		list = cache.getCacheForList("GetDredgeCity", false,
				LocCityActivity.this);
		if (list != null && !list.isEmpty()) {
			Log.d(TAG, "getDredgeCity from cache onResponse");
			MyAdapter adapter = new MyAdapter();
			lv.setAdapter(adapter);
		}

	}

	@Override
	public void onFailed(String message, int status, int tag) {
		lv.loadComplete();
		lv.haveNoMore("");
		// A network failure falls back to the same cached list.
		list = cache.getCacheForList("GetDredgeCity", false,
				LocCityActivity.this);
		if (list != null && !list.isEmpty()) {
			Log.d(TAG, "getDredgeCity from cache onError");
			MyAdapter adapter = new MyAdapter();
			lv.setAdapter(adapter);
		}
	}

	private class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// An adapter is attached only after `list` has been assigned and checked non-empty, so
			// it is non-null here.
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder vh;
			if (null == convertView) {
				v = LayoutInflater.from(LocCityActivity.this).inflate(
						R.layout.loccity_item, null);
				vh = new ViewHolder();
				vh.tv = (TextView) v.findViewById(R.id.loccity_item_tv);
				vh.img = (ImageView) v.findViewById(R.id.loccity_item_img);
				v.setTag(vh);
			} else {
				vh = (ViewHolder) v.getTag();
			}

			/*
			 * 字符串相等需要用equals()方法，不要用==，否则属于内存地址的比较，而不是内存中值的比较
			 */
			if (Global.cityMap != null && !Global.cityMap.isEmpty()
					&& Global.cityMap.get("regionId").toString()
							.equals(list.get(position).get("regionId").toString())) {
				vh.img.setVisibility(View.VISIBLE);
			} else {
				vh.img.setVisibility(View.INVISIBLE);
			}
			vh.tv.setText(list.get(position).get("regionName").toString());
			return v;
		}

		class ViewHolder {
			TextView tv;
			ImageView img;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The chosen row's map becomes the global current city; the cache stores its Map.toString
		// form, not JSON.
		Global.cityMap = (Map<String, Object>) parent.getAdapter().getItem(position);
		cache.setCache("CurrentCity", Global.cityMap.toString(), this);
		Log.d(TAG, "onItemClick "+Global.cityMap.toString());

		// When not first launch, finishing returns to the previous screen; otherwise MainActivity
		// is started.
		if (!getIntent().getBooleanExtra("isFirst", false)) {
			finish();
		} else {
			Intent mainIntent = new Intent(LocCityActivity.this,
					MainActivity.class);
			LocCityActivity.this.startActivity(mainIntent);

			finish();
		}
	}

	/*
	 * 百度地图定位相关
	 */
	private void initBaidu() {
		// 推送-初始化百度推送
		PushManager.startWork(getApplicationContext(),
				0,
				Utils.getMetaValue(this, "api_key"));

		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);

		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		// Requests a fix every 10000 ms with address data, which getCity needs.
		option.setScanSpan(10000);
		option.setIsNeedAddress(true);
		mLocClient.setLocOption(option);

		mLocClient.start();
	}

	public void locCity(View v) {
		// Matching below uses the last recorded Global.locCity, which may come from an earlier fix
		// than the one this start produces.
		mLocClient.start();

		if (Global.locCity == null || list==null || Global.locCity.equals(""))
			return;

		for (int i = 0; i < list.size(); i++) {
			// A row matches when the located name contains its region name; each match overrides
			// the selection, so the last matching row wins.
			if (Global.locCity.contains(list.get(i).get("regionName").toString())) {
				lv.setSelection(i);
			}
		}
	}

	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null) {
				Log.d(TAG, "BDLocation is null");
			} else {
				Log.d("" + location.getCity(),
						"latitude:" + location.getLatitude() + "  longitude:"
								+ location.getLongitude());

				Global.latitude = location.getLatitude();
				Global.longitude = location.getLongitude();
				Global.locCity = location.getCity();
				locCity.setText(location.getCity());

				// Stops after the first non-null location, so the 10-second updates repeat only
				// until a location is delivered.
				mLocClient.stop();
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the client in case no location ever arrived.
		mLocClient.stop();
	}

	@Override
	public void onLoad() {
		
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh always re-requests from the network, with the reply handled in
		// onResponse.
		httpMgr.GetDredgeCity(true);
	}
}
