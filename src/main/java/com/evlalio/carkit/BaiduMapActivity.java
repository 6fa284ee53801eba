/*
 * Shows a map of businesses read from a JSON array passed in the "objs" intent extra, one marker
 * per entry, while a location client reports the device position every 5 seconds. Each marker's
 * z-index is its position in list, so a marker click stores that index in markerIndex and initData
 * redraws every marker with that entry highlighted and its info window open. Outside single-entry
 * mode, lifting a finger after the map center moved searches again around the new center, and
 * onResponse redraws from the reply. The info window's views send clicks through
 * BaseActivity.onClick to onOtherClick, and its three count views are filled through gd2v and
 * setData. isFirstLoc decides whether a location fix moves the camera.
 */
package com.evlalio.carkit;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.evlalio.global.Global;
import com.evlalio.httpmanager.GetData2View;
import com.evlalio.util.ImageLoader;
import com.evlalio.util.Log;
import com.evlalio.util.Util;
import com.evlalio.view.CircleImageView;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduMapActivity extends BaseActivity implements GetData2View.SetDataListener {

	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private GetData2View gd2v;
	private List<Map<String, Object>> list;
	private ImageLoader imgLoader;
	/**
	 * Sent unchanged with each drag search; this class keeps them at 1 and 10.
	 */
	private int pageNum = 1, pageSize = 10;
	/**
	 * Raw JSON array text of the shown entries; initData re-parses it on every marker click, and
	 * onResponse replaces it.
	 */
	private String objs;
	/**
	 * True while an info window opened by a marker click is showing; it blocks the drag search so
	 * the window is not wiped by a redraw.
	 */
	private boolean isClick = false;
	/**
	 * Cleared when an entry is highlighted, so later location fixes do not pull the camera away
	 * from it.
	 */
	private boolean isFirstLoc = true; // 是否首次定位
	private double lat, lng;
	/**
	 * Single-entry mode: entry 0 is highlighted at start and drag searches are disabled.
	 */
	private boolean isOne = true;
	/**
	 * -1 means no highlighted marker; any other value is a list index matching a marker's z-index.
	 */
	private int markerIndex = -1;
	private LocationClient mLocClient;
	public MyLocationListenner myListener = new MyLocationListenner();

	@Override
	public void onResponse(int reqtype, String objs) {
		// Fresh search results come with no highlighted marker.
		markerIndex = -1;
		try {
			JSONObject json = new JSONObject(objs);
			// Only a resultCode of "0000" redraws; otherwise, or when a key is missing and the
			// JSONException is caught, the map stays as it was.
			if (json.getString("resultCode").equals("0000")) {
				this.objs = json.getString("entInfoList");
				resetOverlay(this.objs);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFailed(String failReason, int failType, int reqType) {

	}

	@Override
	public int setContent() {
		return R.layout.activity_baidu_map;
	}

	@Override
	public void setTop() {
		top_center.setText("附近");
		top_left_img.setImageResource(R.drawable.ic_back_arrow);
	}

	@Override
	public void initView() {
		// Seeded from the last global position, so the drag comparison and onLoc have values
		// before the first fix arrives.
		lat = Global.latitude;
		lng = Global.longitude;
		gd2v = new GetData2View(this, this);
		imgLoader = new ImageLoader(this, R.drawable.icon);
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();

		mBaiduMap.setMyLocationEnabled(true);
		mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null));
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// A scan span of 5000 ms makes the client repeat fixes every 5 seconds.
		option.setScanSpan(5000);
		mLocClient.setLocOption(option);
		mLocClient.start();
		MapStatusUpdate msu;
		msu = MapStatusUpdateFactory.zoomTo(14);
		mBaiduMap.setMapStatus(msu);
		objs = getIntent().getStringExtra("objs");
		// Defaults to false, so without the extra the drag search stays enabled.
		isOne = getIntent().getBooleanExtra("isOne", false);
		if (isOne)
			markerIndex = 0;
		initData(objs);
		mBaiduMap.setOnMarkerClickListener(markerClickListener);
		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {

			@Override
			public boolean onMapPoiClick(MapPoi poi) {
				return false;
			}

			@Override
			public void onMapClick(LatLng point) {
				// Tapping empty map dismisses the info window and allows drag searches again.
				mBaiduMap.hideInfoWindow();
				isClick = false;
			}
		});
		mBaiduMap.setOnMapTouchListener(new BaiduMap.OnMapTouchListener() {

			@Override
			public void onTouch(MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					// 拖动地图结束后按新的中心点重新搜索附近商家
					if (!isOne && !isClick && lat != mBaiduMap.getMapStatus().target.latitude
							&& lng != mBaiduMap.getMapStatus().target.longitude) {
						// The new center becomes lat/lng, so the next release is compared against
						// it; the search is scoped by the regionId in Global.cityMap.
						lat = mBaiduMap.getMapStatus().target.latitude;
						lng = mBaiduMap.getMapStatus().target.longitude;
						// httpMgr was bound with this activity as its listener in
						// BaseActivity.onCreate, so the reply comes back to this activity.
						httpMgr.SearchEntSimple(Util.getMapString(Global.cityMap, "regionId"), lat, lng, pageNum + "", pageSize + "", false);
					}
					break;
				default:
					break;
				}
			}
		});
	}

	BaiduMap.OnMarkerClickListener markerClickListener = new BaiduMap.OnMarkerClickListener() {
		@Override
		public boolean onMarkerClick(final Marker marker) {
			// initData gives each marker its list position as z-index, e.g. the third entry has
			// z-index 2, so this recovers the entry index.
			markerIndex = marker.getZIndex();
			// An index outside list just hides the info window instead of redrawing.
			if (markerIndex < list.size()) {
				isClick = true;
				// A full redraw swaps the highlighted icon to this entry and opens its info
				// window; the previous highlight reverts to the normal icon.
				initData(objs);
			} else {
				isClick = false;
				mBaiduMap.hideInfoWindow();
			}
			// Returning false leaves the event to the map's default handling.
			return false;
		}
	};

	@Override
	public void onTopLeftClick() {
		finish();
	}

	@Override
	public void onTopRightClick() {

	}

	@Override
	public void onOtherClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.map_ent_img:
		case R.id.map_ent_txt:
			intent = new Intent(this, MarketInfoActivity.class);
			// The tag is the entId that setInfoWindow copied from the marker title.
			intent.putExtra("entId", v.getTag().toString());
			startActivity(intent);
			break;
		case R.id.map_ent_tx3:
			// The Baidu Map app is tried first; the tag holds "lat,lng" of the business as
			// destination, and the origin is the last global position.
			if (Util.isAvilible(this, "com.baidu.BaiduMap")) {
				try {
					intent = Intent.getIntent("intent://map/direction?" + "origin=" + Global.latitude + "," + Global.longitude + "&destination="
							+ v.getTag() + "&mode=driving&" + "src=示例公司|" + getString(R.string.app_name) + "#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
					startActivity(intent);
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			} else {
				if (Util.isAvilible(this, "com.autonavi.minimap")) {
					// Turns "lat,lng" into the query form, e.g. "30.5,114.3" becomes
					// "30.5&lon=114.3", which then follows "&lat=".
					String url = v.getTag().toString().replace(",", "&lon=");
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("androidamap://navi?sourceApplication=" + getString(R.string.app_name) + "&lat="
							+ url + "&dev=0"));
					intent.setPackage("com.autonavi.minimap");
					startActivity(intent);
				} else {
					Log.makeToast(this, "请安装百度地图或者高德地图");
				}
			}
			break;
		}
	}

	private void setInfoWindow(Marker marker) {
		View view = LayoutInflater.from(this).inflate(R.layout.map_ent_view, null);
		// Relies on the z-index being the entry's index in the current list.
		Map<String, Object> map = list.get(marker.getZIndex());
		CircleImageView civ = (CircleImageView) view.findViewById(R.id.map_ent_img);
		TextView tv1 = (TextView) view.findViewById(R.id.map_ent_tx1);
		TextView tv2 = (TextView) view.findViewById(R.id.map_ent_tx2);
		ImageView img = (ImageView) view.findViewById(R.id.map_ent_tx3);
		TextView hb = (TextView) view.findViewById(R.id.map_view_hb);
		TextView yhq = (TextView) view.findViewById(R.id.map_view_yhq);
		TextView hui = (TextView) view.findViewById(R.id.map_view_hui);
		// The marker title holds the entId; the three count views are filled by the request
		// setText starts.
		setText(marker.getTitle(), hb, yhq, hui);
		tv1.setText(Util.getMapString(map, "entName"));
		tv2.setText(Util.getMapString(map, "address"));
		// Sizes are scaled from a 1080x1920 reference, e.g. a 720-px-wide screen gives the image
		// 90*720/1080 = 60 px width.
		civ.setLayoutParams(new LinearLayout.LayoutParams(Global.widthVal * 90 / 1080, Global.heightVal * 90 / 1920));
		imgLoader.DisplayImage(Global.imgUrl + Util.getMapString(map, "logo"), civ, 0, 0, false);
		civ.setTag(marker.getTitle());
		view.findViewById(R.id.map_ent_txt).setLayoutParams(new LinearLayout.LayoutParams(Global.widthVal * 5 / 10, LinearLayout.LayoutParams.WRAP_CONTENT));
		view.findViewById(R.id.map_ent_txt).setTag(marker.getTitle());
		view.findViewById(R.id.map_ent_txt).setOnClickListener(this);
		civ.setOnClickListener(this);
		// Stored as "lat,lng" for the navigation branch of onOtherClick.
		img.setTag(Util.getMapNumString(map, "latitude") + "," + Util.getMapNumString(map, "longitude"));
		Log.d(TAG, Util.getMapNumString(map, "latitude") + "," + Util.getMapNumString(map, "longitude"));
		img.setOnClickListener(this);
		// The -100 y offset lifts the window above the marker icon.
		InfoWindow iw = new InfoWindow(view, marker.getPosition(), -100);
		mBaiduMap.showInfoWindow(iw);
	}

	private void initData(String objs) {
		// clear() also removes the info window, so every call redraws from scratch.
		clearOverlay();
		try {
			// If the text is not a JSON array, the map stays cleared and list keeps its previous
			// value.
			list = Util.jsonArray2List(new JSONArray(objs));
			if (list != null) {
				int i = 0;
				for (Map<String, Object> entinfo : list) {
					if (markerIndex == i) {
						BitmapDescriptor bdA = BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding_sel);
						LatLng llA = new LatLng(Double.parseDouble(Util.getMapNumString(entinfo, "latitude")), Double.parseDouble(Util.getMapNumString(entinfo, "longitude")));
						// The title carries the entId used for views and counts, and zIndex
						// carries the list position that marker clicks read back.
						OverlayOptions ooA = new MarkerOptions().position(llA).title(Util.getMapString(entinfo, "entId")).icon(bdA).zIndex(i).draggable(true);
						Marker marker = (Marker) mBaiduMap.addOverlay(ooA);
						setInfoWindow(marker);
						isFirstLoc = false;
						// Centers the camera on the highlighted entry.
						MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(llA);
						mBaiduMap.animateMapStatus(u);
						// Moves the my-location dot onto the business with fixed accuracy 1 and
						// direction 100; the next location fix puts it back on the device.
						MyLocationData locData = new MyLocationData.Builder().accuracy(1).direction(100).latitude(Double.parseDouble(Util.getMapNumString(entinfo, "latitude")))
								.longitude(Double.parseDouble(Util.getMapNumString(entinfo, "longitude"))).build();
						mBaiduMap.setMyLocationData(locData);
					} else {
						BitmapDescriptor bdA = BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding);
						LatLng llA = new LatLng(Double.parseDouble(Util.getMapNumString(entinfo, "latitude")), Double.parseDouble(Util.getMapNumString(entinfo, "longitude")));
						OverlayOptions ooA = new MarkerOptions().position(llA).title(Util.getMapString(entinfo, "entId")).icon(bdA).zIndex(i).draggable(true);
						mBaiduMap.addOverlay(ooA);
					}
					i++;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void clearOverlay() {
		mBaiduMap.clear();
	}

	/**
	 * Redraws all markers from the given JSON, keeping the current markerIndex.
	 */
	public void resetOverlay(String objs) {
		initData(objs);
	}

	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// mMapView is null after onDestroy, so fixes arriving late are ignored.
			if (location == null || mMapView == null) {
				Log.d("", "BDLocation is null");
				return;
			}
			// Writes the fix to Global as well, so other screens and the next onLoc share it.
			lat = Global.latitude = location.getLatitude();
			lng = Global.longitude = location.getLongitude();
			MyLocationData locData = new MyLocationData.Builder().accuracy(location.getRadius()).direction(100).latitude(lat).longitude(lng).build();
			mBaiduMap.setMyLocationData(locData);
			// Only the first fix, or the first after onLoc, moves the camera; later fixes just
			// move the dot.
			if (isFirstLoc) {
				isFirstLoc = false;
				LatLng ll = new LatLng(lat, lng);
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
				mBaiduMap.animateMapStatus(u);
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	@Override
	public void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Location updates stop before the map is destroyed, and the null mMapView makes any late
		// callback return early.
		mLocClient.stop();
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		mMapView = null;
		super.onDestroy();
	}

	@Override
	public List<String> setData(String objs) {
		List<String> list = new ArrayList<String>();
		try {
			JSONObject json = new JSONObject(objs);
			if (json.getString("resultCode").equals("0000")) {
				list.add(json.getString("redpackCount"));
				list.add(json.getString("couponCount"));
				list.add(json.getString("entPackCount"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Each parameter value is passed through Util.encode before gd2v sends the request to the
	 * CountEntVolume.do endpoint.
	 */
	public void setText(String entId, TextView... tvs) {
		String url = Global.url + "owner/CountEntVolume.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("entId", Util.encode(entId)));
		params.add(new BasicNameValuePair("systemType", Util.encode("2")));
		params.add(new BasicNameValuePair("systemVer", Util.encode("1.0")));
		params.add(new BasicNameValuePair("appType", Util.encode("0")));
		params.add(new BasicNameValuePair("appVer", Util.encode("1.13")));
		gd2v.setTextViewData(params, url, tvs);
	}

	/**
	 * Centers on lat/lng, which after a drag search holds the dragged center until the next fix;
	 * setting isFirstLoc makes that fix recenter as well.
	 */
	public void onLoc(View v) {
		isFirstLoc = true;
		LatLng ll = new LatLng(lat, lng);
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
		mBaiduMap.animateMapStatus(u);
	}
}
