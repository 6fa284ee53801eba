/*
 * Builds the home screen: a city and search bar, a rotating top banner, a bottom banner image, the
 * user's default car card, a grid of service shortcuts, a red-packet and coupon strip, and a card
 * for the merchant where the user last spent money. initView sets up the fixed parts once and may
 * start an automatic login. onResume refreshes the city, car, banners and merchant card each time
 * the screen shows. Data is read first from HttpCache, keyed by request name plus region id;
 * otherwise it comes from httpMgr requests whose replies return by numeric tag through onResponse
 * or onFailed. Global.ownerInfo, isLogin, cityMap and defaultCar are shared state that these
 * methods both read and overwrite.
 */
package com.evlalio.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.evlalio.carkit.EntListActivity;
import com.evlalio.carkit.GarageActivity;
import com.evlalio.carkit.GetHbYhqActivity;
import com.evlalio.carkit.LocCityActivity;
import com.evlalio.carkit.MainActivity;
import com.evlalio.carkit.MarketInfoActivity;
import com.evlalio.carkit.MerchandiseActivity;
import com.evlalio.carkit.MoreActivity;
import com.evlalio.carkit.R;
import com.evlalio.carkit.SearchActivity;
import com.evlalio.data.HttpCache;
import com.evlalio.global.Global;
import com.evlalio.util.ImageLoader;
import com.evlalio.util.Log;
import com.evlalio.util.Util;
import com.evlalio.util.WidthHeightSet;
import com.evlalio.view.AdImageView;
import com.evlalio.view.CircleImageView;
import com.evlalio.view.MyGridView;
import com.evlalio.zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页
 *
 */
public class HomepageFragment extends BaseFragment {
	String TAG=HomepageFragment.class.getSimpleName();
	TextView top_city_txt;
	ImageView top_city_img;
	ImageView top_search;
	ImageView top_qr;

	/**
	 * Rebuilt from adList on every setAdView call and placed as the only child of adLayout.
	 */
	AdImageView adView;

	RelativeLayout adLayout;
	RelativeLayout carView;
	RelativeLayout marketView;
	private ImageView bottomAD;

	ImageLoader imgLoader;

	/**
	 * Holds the banner lists, the current city and the login reply; banner keys are the request
	 * name joined with the region id.
	 */
	HttpCache cache;

	/**
	 * Top banner entries, filled from the cache in initAdView or from reply 106, and read by
	 * setAdView.
	 */
	List<Map<String, Object>> adList;

	@Override
	public int setContent() {
		return R.layout.fragment_homepage;
	}

	@Override
	public void initView(View view, LayoutInflater inflater) {
		cache = new HttpCache();

		// Created before any view setup because initCarView, called further down, already uses
		// imgLoader.
		imgLoader = new ImageLoader(getActivity(), R.drawable.icon);

		top_city_txt = (TextView) view.findViewById(R.id.homepage_top_city_tx);
		top_city_img = (ImageView) view.findViewById(R.id.homepage_top_city_img);
		top_search = (ImageView) view.findViewById(R.id.homepage_top_search);
		top_qr = (ImageView) view.findViewById(R.id.homepage_top_qr);

		bottomAD = (ImageView)view.findViewById(R.id.homepage_welfare_img);

		// Scales a 502 by 315 artwork to the screen width with its ratio kept; with
		// Global.widthVal 1080 the width is 502*1080/1124 = 482 and the height is 482/(502/315) =
		// 302, both truncated.
		int imgWidth = (int) (502f * Global.widthVal / 1124);
		int imgHeight = (int) (imgWidth / (502f / 315));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imgWidth,imgHeight);
		// A 10dp margin on all four sides, converted to pixels for this device.
		int margin = WidthHeightSet.dip2px(getActivity(), 10);
		lp.setMargins(margin, margin, margin,margin);
		bottomAD.setLayoutParams(lp);

		adLayout = (RelativeLayout) view.findViewById(R.id.homepage_ad_layout);
		carView = (RelativeLayout) view.findViewById(R.id.homepage_car_layout);
		// Stored credentials mean the user can own a car, so the no-car text is shown; with no
		// stored owner, a prompt to log in is shown instead. onResume replaces either text once a
		// default car is known.
		if (Global.ownerInfo != null && !Global.ownerInfo.isEmpty())
			initCarView("", getString(R.string.have_no_car), "", "");
		else
			initCarView("", "请登录后添加车辆信息", "", "");

		initGridView(view);

		marketView = (RelativeLayout) view.findViewById(R.id.homepage_market_layout);
		// Starts hidden; initMarketView treats GONE as the sign that the last-consumed merchant
		// still has to be fetched.
		marketView.setVisibility(View.GONE);
		initWelfareView(view);

		// Logs in again with the saved account and password when the owner is known but this
		// session is not logged in; the reply is handled by the login branch of onResponse.
		if (Global.ownerInfo != null && !Global.ownerInfo.isEmpty()
				&& !Global.isLogin)
			httpMgr.Login(Util.getMapString(Global.ownerInfo, "account"),
					Util.getMapString(Global.ownerInfo, "password"), false);
	}

	@Override
	public void onClick(View v) {
		// The city text and city icon share one branch. The intent variable declared in that first
		// case stays in scope for the later cases, which reassign it.
		switch (v.getId()) {
		case R.id.homepage_top_city_tx:
		case R.id.homepage_top_city_img:
			Intent intent = new Intent(getActivity(), LocCityActivity.class);
			// Tells LocCityActivity that this city pick comes from the home screen and not from
			// first start-up.
			intent.putExtra("isFirst", false);
			startActivity(intent);
			break;
		case R.id.homepage_top_search:
			intent = new Intent(getActivity(), SearchActivity.class);
			intent.putExtra("keyword", "");
			intent.putExtra("more", false);
			startActivity(intent);
			break;
		case R.id.homepage_top_qr:
			intent = new Intent(getActivity(), CaptureActivity.class);
			// Started for a result so the scan returns with request code MainActivity.QRCODE.
			startActivityForResult(intent, MainActivity.QRCODE);
			Log.d(TAG,"QRcode qrCode qrcode");
			break;
		}
	}

	private void initTopView() {
		// Reloads the current city from the cache on every resume, so a city chosen in
		// LocCityActivity appears on return. When the map is non-empty, regionName is expected to
		// be present.
		Global.cityMap = cache.getCacheForMap("CurrentCity", false, getActivity());
		if (Global.cityMap != null && !Global.cityMap.isEmpty())
			top_city_txt.setText(Global.cityMap.get("regionName").toString());
		top_city_txt.setOnClickListener(this);
		top_city_img.setOnClickListener(this);
		top_search.setOnClickListener(this);
		top_qr.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Must run first because initAdView builds its cache keys from Global.cityMap, which this
		// call refreshes.
		initTopView();

		// A known default car is drawn at once. If the user is logged in but has no default car
		// yet, the car list is requested, and reply 144 draws the card. In every other case the
		// placeholder from initView stays.
		if (Global.ownerInfo != null && Global.defaultCar != null
				&& !Global.defaultCar.isEmpty() && Global.isLogin)
			initCarView(Global.imgUrl
					+ Util.getMapString(Global.defaultCar, "parentBrandImg"),
					Util.getMapString(Global.defaultCar, "carNo"),
					getActivity().getString(R.string.homepage_car_tips2),
					Util.getMapString(Global.defaultCar, "mileage"));
		else if (Global.ownerInfo != null && !Global.ownerInfo.isEmpty()
				&& Global.isLogin)
			httpMgr.GetDefaultCarList(Util.getOwnerId(getActivity(), false));

		initAdView();

		// Passing null only checks whether the merchant card still needs to be fetched.
		initMarketView(null);
	}

	/**
	 * 广告栏
	 */
	private void initAdView() {
		// The cache key joins the request name with the region id, so each city has its own
		// banners; regionId "5" gives "GetBannertop5".
		adList = cache.getCacheForList("GetBannertop"
				+ Util.getMapString(Global.cityMap, "regionId"), true, getActivity());
		if (adList != null && !adList.isEmpty()) {
			Log.d(TAG,"initAdView for cache");
			setAdView();
		} else {
			Log.d(TAG,"initAdView for http");
			// Without a cached list and without a city there is nothing to request, and the top
			// banner stays empty.
			if (Global.cityMap != null && !Global.cityMap.isEmpty())
				httpMgr.GetBanner(Global.cityMap.get("regionId").toString(), "top");
		}

		// Only the first bottom banner is used, for both its image and its click target.
		final List<Map<String,Object>> bottomList = cache.getCacheForList("GetBannerbottom"
				+ Util.getMapString(Global.cityMap, "regionId"), true, getActivity());
		if (bottomList != null && !bottomList.isEmpty()) {
			imgLoader.DisplayImage(Global.imgUrl
					+ bottomList.get(0).get("img").toString(), bottomAD, 0, 0,true);
			bottomAD.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// bannerType picks the target: 1 opens webAddress in a browser, 2 opens the
					// merchant destId, 3 and 4 open the item destId with type "2" or "3", and 5
					// opens the dedicated-car service list. Any other value does nothing.
					if(Util.getMapNumString(bottomList.get(0),"bannerType").equals("1")){
						Intent intent =new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						// The web address is stored relative to Global.imgUrl and is joined to it
						// before parsing.
						Uri contentUrl =Uri.parse(Global.imgUrl+Util.getMapString(bottomList.get(0),"webAddress"));
						intent.setData(contentUrl);
						startActivity(intent);
					}else if(Util.getMapNumString(bottomList.get(0),"bannerType").equals("2")){
						Intent intent =new Intent(getActivity(), MarketInfoActivity.class);

						intent.putExtra("entId", Util.getMapString(bottomList.get(0), "destId"));
						startActivity(intent);
					}else if(Util.getMapNumString(bottomList.get(0),"bannerType").equals("3")){
						Intent intent =new Intent(getActivity(), MerchandiseActivity.class);

						intent.putExtra("id", Util.getMapString(bottomList.get(0),"destId"));
						intent.putExtra("type", "2");
						startActivity(intent);
					}else if(Util.getMapNumString(bottomList.get(0),"bannerType").equals("4")){
						Intent intent = new Intent(getActivity(), MerchandiseActivity.class);

						intent.putExtra("id", Util.getMapString(bottomList.get(0), "destId"));
						intent.putExtra("type", "3");
						startActivity(intent);
					}else if(Util.getMapNumString(bottomList.get(0),"bannerType").equals("5")){
						Intent intent =new Intent(getActivity(), EntListActivity.class);
						intent.putExtra("topSerItemCatId", "0");
						intent.putExtra("zc", true);
						intent.putExtra("serItemId", "0");
						intent.putExtra("keyword", "专车专享");
						startActivity(intent);
					}
				}
			});
		}else {
			// No cached bottom banner, so it is requested; reply 129 both caches it and draws it.
			if (Global.cityMap != null && !Global.cityMap.isEmpty())
				httpMgr.GetBanner(Global.cityMap.get("regionId").toString(),"bottom");
		}
	}

	private void setAdView(){
		if (adList != null && !adList.isEmpty()) {
			Log.d(TAG,"setAdView");
			adView = new AdImageView(getActivity(), adList);
			// Clearing first keeps repeated calls from cache and network from stacking several
			// carousels.
			adLayout.removeAllViews();
			adLayout.addView(adView);
		}
	}

	/**
	 * 爱车标签
	 *
	 * @param imgUrl
	 * @param number
	 * @param tips
	 * @param km
	 */
	private void initCarView(String imgUrl, String number, String tips, String km) {
		CircleImageView civ = (CircleImageView) carView.findViewById(R.id.homepage_car_img);
		// Sizes the avatar at 90 units on a 1080 by 1920 reference screen; a 720 by 1280 screen
		// gives 90*720/1080 = 60 by 90*1280/1920 = 60 pixels. Multiplying before dividing keeps
		// the integer result exact.
		civ.setLayoutParams(new RelativeLayout.LayoutParams(90 * Global.widthVal / 1080,
				90 * Global.heightVal / 1920));
		// An empty URL means no car image; the view keeps whatever it showed before.
		if (!imgUrl.equals(""))
			imgLoader.DisplayImage(imgUrl, civ, 0, 0, false);

		((TextView) carView.findViewById(R.id.homepage_car_number)).setText(number);
		((TextView) carView.findViewById(R.id.homepage_car_tips)).setText(tips);
		((TextView) carView.findViewById(R.id.homepage_car_km)).setText(km);

		OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The garage opens only for a logged-in owner. For guests, tapping the card does
				// nothing.
				if (!Util.getOwnerId(getActivity(), false).equals("")) {
					Intent intent = new Intent(getActivity(), GarageActivity.class);
					intent.putExtra("flag", 1);
					getActivity().startActivity(intent);
				}
			}
		};

		carView.setOnClickListener(onClickListener);
	}

	/**
	 * 项目标签
	 *
	 * @param view
	 */
	private void initGridView(View view) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// One cell per entry of Global.home_gv_rid. Global.home_gv_tx must be at least as long, or
		// indexing it throws.
		for (int i = 0; i < Global.home_gv_rid.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("img", Global.home_gv_rid[i]);
			map.put("tx", Global.home_gv_tx[i]);
			list.add(map);
		}

		MyGridView myGV = (MyGridView) view.findViewById(R.id.homepage_project_menu);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		myGV.setLayoutParams(lp);

		SimpleAdapter adapter = new SimpleAdapter(getActivity(), list, R.layout.homepage_gridview_item,
				new String[] { "img", "tx" }, new int[] {
				R.id.homepage_gridview_item_img,
				R.id.homepage_gridview_item_tx });
		myGV.setAdapter(adapter);
		// With 4 columns, position 7 is the last cell of the second row.
		myGV.setNumColumns(4);
		myGV.setBackgroundColor(Color.WHITE);
		myGV.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				// Each position from 0 to 6 carries a fixed category id, service id and keyword
				// for EntListActivity. Position 7 opens the full MoreActivity menu.
				if (position != 7) {
					Intent intent = new Intent(getActivity(), EntListActivity.class);
					if (position == 0) {
						intent.putExtra("topSerItemCatId", "1");
						intent.putExtra("serItemId", "7");
						intent.putExtra("keyword", Global.home_gv_tx[0]);
					} else if (position == 1) {
						intent.putExtra("topSerItemCatId", "1");
						intent.putExtra("serItemId", "1");
						intent.putExtra("keyword", Global.home_gv_tx[1]);
					} else if (position == 2) {
						intent.putExtra("topSerItemCatId", "4");
						intent.putExtra("serItemId", "13");
						intent.putExtra("keyword", Global.home_gv_tx[2]);
					} else if (position == 3) {
						intent.putExtra("topSerItemCatId", "4");
						intent.putExtra("serItemId", "14");
						intent.putExtra("keyword", Global.home_gv_tx[3]);
					} else if (position == 4) {
						intent.putExtra("topSerItemCatId", "9");
						intent.putExtra("serItemId", "43");
						intent.putExtra("keyword", Global.home_gv_tx[4]);
					} else if (position == 5) {
						intent.putExtra("topSerItemCatId", "9");
						intent.putExtra("serItemId", "50");
						intent.putExtra("keyword", Global.home_gv_tx[5]);
					} else if (position == 6) {
						intent.putExtra("topSerItemCatId", "13");
						intent.putExtra("serItemId", "0");
						intent.putExtra("keyword", Global.home_gv_tx[6]);
					}
					// A position above 7 reaches this line with no extras set.
					getActivity().startActivity(intent);

				} else {
					Intent intent = new Intent(getActivity(), MoreActivity.class);
					getActivity().startActivity(intent);
				}
			}
		});
	}

	/**
	 * 亲们最近在…消费了标签
	 */
	@SuppressLint("DefaultLocale")
	private void initMarketView(Map<String, Object> map) {
		// A null or empty map leaves the card as it was.
		if (map != null && !map.isEmpty()) {
			CircleImageView civ = (CircleImageView) marketView.findViewById(R.id.homepage_market_img);
			TextView name = (TextView) marketView.findViewById(R.id.homepage_market_name);
			TextView tips = (TextView) marketView.findViewById(R.id.homepage_market_tips);
			TextView num = (TextView) marketView.findViewById(R.id.homepage_market_num);
			RatingBar rating = (RatingBar) marketView.findViewById(R.id.homepage_market_rating);

			name.setText(Util.getMapString(map, "entName"));
			num.setText(Util.getMapString(map, "goodScoreNum"));
			tips.setText(Util.getMapString(map, "address"));
			civ.setLayoutParams(new RelativeLayout.LayoutParams(90 * Global.widthVal / 1080,
					90 * Global.heightVal / 1920));
			imgLoader.DisplayImage(Global.imgUrl
					+ Util.getMapString(map, "logo"), civ, 0, 0, false);
			// scoreValue must be numeric text, or parseFloat throws NumberFormatException.
			rating.setRating(Float.parseFloat(Util.getMapNumString(map,"scoreValue")));

			// The merchant id is kept on the view, and the click listener reads it back from v at
			// tap time.
			marketView.setTag(Util.getMapString(map, "entId"));
			marketView.setVisibility(View.VISIBLE);
			marketView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), MarketInfoActivity.class);
					intent.putExtra("entId", v.getTag().toString());
					getActivity().startActivity(intent);
				}
			});
		}
		// Fetches only while the card is hidden. Once reply 143 makes it visible, the next call
		// passes this check without a request, so no request loop forms.
		if (Global.ownerInfo != null && !Global.ownerInfo.isEmpty()
				&& marketView.getVisibility() == View.GONE)
			httpMgr.GetLastComsumEnt(Util.getOwnerId(getActivity(), false));
	}

	/**
	 * 救急红包标签
	 *
	 * @param view
	 */
	private void initWelfareView(View view) {
		RelativeLayout hb = (RelativeLayout) view.findViewById(R.id.homepage_welfare_hb);
		RelativeLayout yhq = (RelativeLayout) view.findViewById(R.id.homepage_welfare_yhq);

		// The tags double as the type extra, which lets one listener serve both entries.
		hb.setTag("hb");
		yhq.setTag("yhq");

		OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), GetHbYhqActivity.class);
				intent.putExtra("type", v.getTag().toString());
				intent.putExtra("entSerId", "");
				intent.putExtra("entId", "0");
				getActivity().startActivity(intent);
			}
		};
		hb.setOnClickListener(onClickListener);
		yhq.setOnClickListener(onClickListener);
	}

	/**
	 * Lets the home screen ask the host activity to switch tabs.
	 */
	public interface FragmentCallBack{
		public void setTab(int tab);
	}

	FragmentCallBack callback;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement FragmentCallBack, or this cast throws
		// ClassCastException at attach time.
		callback = (FragmentCallBack) activity;
	}

	@Override
	public void onResponse(int tag, String objs) {
		try {
			// Replies whose resultCode is "0000" are handled per tag and then return. Any other
			// code, or a JSONException, drops to the fallback switch after the try block.
			JSONObject json = new JSONObject(objs);
			if (json.getString("resultCode").equals("0000")) {
				List<Map<String,Object>> bottomList;
				switch (tag) {
					case 107: //login
						Global.isLogin = true;

						// The login reply carries no credentials, so the ones from the old
						// ownerInfo are copied in; a later automatic login in initView needs them.
						json = json.getJSONObject("ownerInfo");
						json.put("account", Util.getMapString(Global.ownerInfo, "account"));
						json.put("password",Util.getMapString(Global.ownerInfo, "password"));

						Global.ownerInfo = Util.json2Map(json);
						// Stores the merged owner record, credentials included, under the key
						// "Login".
						cache.setCache("Login", json.toString(), getActivity());

						// The device is registered only once location and push set-up have both
						// reported ready in MainActivity.
						if (MainActivity.isLocOK && MainActivity.isPushOK
								&& Global.isLogin)
							httpMgr.RegisterDevice(
									Global.deviceNo,
									Global.channelNo,
									Util.getIMEI(getActivity()),
									"1.0",
									"1.13",
									Global.longitude,
									Global.latitude,
									Util.getOwnerId(getActivity(), false));

						// Redraws the whole screen now that isLogin is true; with no default car
						// yet, this triggers the car list request.
						onResume();
						break;
					case 144: //default car
						List<Map<String, Object>> carList = Util.jsonArray2List(json.getJSONArray("carList"));
						if (carList != null && !carList.isEmpty()) {
							for (Map<String, Object> map : carList) {
								// Each car with isDefault "1" becomes Global.defaultCar and is
								// drawn; if several are marked, the last one wins. Every entry
								// must carry isDefault.
								if (map.get("isDefault").toString().equals("1")) {
									Global.defaultCar = map;
									initCarView(
											Global.imgUrl
													+ Util.getMapString(map,"parentBrandImg"),
											Util.getMapString(map,"carNo"),
											getActivity().getString(
													R.string.homepage_car_tips2),
											Util.getMapString(map,"mileage"));
								}
							}
						}

						// The card falls back to the no-car placeholder here only when ownerInfo
						// has been cleared.
						if (Global.ownerInfo == null)
							initCarView(
									"",
									getActivity().getString(
											R.string.have_no_car), "", "");
						break;
					case 143: //last consumed enterprise
						// The merchant map fills and shows the last-consumed card through
						// initMarketView.
						Map<String, Object> m = Util.json2Map(json.getJSONObject("entInfo"));
						Util.jsonArray2List(json.getJSONArray("promoList"));
						initMarketView(m);
						break;
					case 106://top
						adList = Util.jsonArray2List(json.getJSONArray("bannerList"));
						// A non-empty list is cached as raw JSON under the per-city key. An empty
						// reply falls back to whatever the cache still holds.
						if (adList != null && !adList.isEmpty())
							cache.setCache("GetBannertop"
									+ Util.getMapString(Global.cityMap, "regionId"),
									json.getString("bannerList"), getActivity());
						else
							adList = cache.getCacheForList("GetBannertop"
									+ Util.getMapString(Global.cityMap, "regionId"), false, getActivity());
						// Does nothing if both the reply and the cache are empty.
						setAdView();
						break;
					case 129://bottom
						bottomList = Util.jsonArray2List(json.getJSONArray("bannerList"));
						if (bottomList != null && !bottomList.isEmpty()) {
							cache.setCache("GetBannerbottom"
									+ Util.getMapString(Global.cityMap, "regionId"),
									json.getString("bannerList"), getActivity());
							imgLoader.DisplayImage(Global.imgUrl
									+ bottomList.get(0).get("img").toString(), bottomAD, 0, 0, true);
							// Same bannerType routing as in initAdView, bound to the freshly
							// received first entry.
							bottomAD.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									if(Util.getMapNumString(bottomList.get(0),"bannerType").equals("1")){
										Intent intent =new Intent();
										intent.setAction(Intent.ACTION_VIEW);
										Uri contentUrl =Uri.parse(Global.imgUrl+Util.getMapString(bottomList.get(0),"webAddress"));
										intent.setData(contentUrl);
										startActivity(intent);
									}else if(Util.getMapNumString(bottomList.get(0),"bannerType").equals("2")){
										Intent intent =new Intent(getActivity(), MarketInfoActivity.class);
										intent.putExtra("entId", Util.getMapString(bottomList.get(0), "destId"));
										startActivity(intent);
									}else if(Util.getMapNumString(bottomList.get(0),"bannerType").equals("3")){
										Intent intent =new Intent(getActivity(), MerchandiseActivity.class);
										intent.putExtra("id", Util.getMapString(bottomList.get(0), "destId"));
										intent.putExtra("type", "2");
										startActivity(intent);
									}else if(Util.getMapNumString(bottomList.get(0),"bannerType").equals("4")){
										Intent intent = new Intent(getActivity(), MerchandiseActivity.class);
										intent.putExtra("id", Util.getMapString(bottomList.get(0), "destId"));
										intent.putExtra("type", "3");
										startActivity(intent);
									}else if(Util.getMapNumString(bottomList.get(0),"bannerType").equals("5")){
										Intent intent =new Intent(getActivity(), EntListActivity.class);
										intent.putExtra("topSerItemCatId", "0");
										intent.putExtra("zc", true);
										intent.putExtra("serItemId", "0");
										intent.putExtra("keyword", "专车专享");
										startActivity(intent);
									}
								}
							});
						}
						break;
				}
				// Skips the fallback switch below, which is only for failed or unreadable replies.
				return;
			}
		} catch (JSONException e) {
			// A malformed reply is logged and then treated like a failed one.
			e.printStackTrace();
		}
		// Fallback for a non-success code or bad JSON: the banners come from the cache alone, and
		// a failed login is undone.
		switch (tag) {
			case 107: //login
				// Clearing the owner stops initView and onResume from trying the saved login or
				// loading cars again.
				Global.ownerInfo = null;
				initCarView(
						"",
						getActivity().getString(
								R.string.have_no_car), "", "");
				break;
			case 106: //top
				// The cache is read here with false, unlike the first read in initAdView, which
				// passes true.
				adList = cache.getCacheForList(
						"GetBannertop"
								+ Util.getMapString(Global.cityMap, "regionId"),
						false, getActivity());
				setAdView();
				break;
			case 129: //bottom
				// Draws the cached bottom banner, if any, with the same click routing as the other
				// two bottom-banner paths.
				List<Map<String,Object>> bottomList = cache.getCacheForList(
						"GetBannerbottom"
								+ Util.getMapString(Global.cityMap, "regionId"),
						false, getActivity());
				if (bottomList != null && !bottomList.isEmpty()) {
					imgLoader.DisplayImage(Global.imgUrl
							+ bottomList.get(0).get("img").toString(), bottomAD, 0, 0, true);
					bottomAD.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if(Util.getMapNumString(bottomList.get(0),"bannerType").equals("1")){
								Intent intent =new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								Uri contentUrl =Uri.parse(Global.imgUrl+Util.getMapString(bottomList.get(0),"webAddress"));
								intent.setData(contentUrl);
								startActivity(intent);
							}else if(Util.getMapNumString(bottomList.get(0),"bannerType").equals("2")){
								Intent intent =new Intent(getActivity(), MarketInfoActivity.class);
								intent.putExtra("entId", Util.getMapString(bottomList.get(0), "destId"));
								startActivity(intent);
							}else if(Util.getMapNumString(bottomList.get(0),"bannerType").equals("3")){
								Intent intent =new Intent(getActivity(), MerchandiseActivity.class);
								intent.putExtra("id", Util.getMapString(bottomList.get(0), "destId"));
								intent.putExtra("type", "2");
								startActivity(intent);
							}else if(Util.getMapNumString(bottomList.get(0),"bannerType").equals("4")){
								Intent intent = new Intent(getActivity(), MerchandiseActivity.class);
								intent.putExtra("id", Util.getMapString(bottomList.get(0), "destId"));
								intent.putExtra("type", "3");
								startActivity(intent);
							}else if(Util.getMapNumString(bottomList.get(0),"bannerType").equals("5")){
								Intent intent =new Intent(getActivity(), EntListActivity.class);
								intent.putExtra("topSerItemCatId", "0");
								intent.putExtra("zc", true);
								intent.putExtra("serItemId", "0");
								intent.putExtra("keyword", "专车专享");
								startActivity(intent);
							}
						}
					});
				}
				break;
		}
	}

	@Override
	public void onFailed(String message, int status,int tag) {
		// Network failures take the same fallbacks as bad replies, but a failed login only clears
		// the owner and leaves the car card unchanged.
		switch (tag) {
			case 107: //login
				Global.ownerInfo = null;
				break;
			case 106: //top
				// Keeps the top carousel filled from the cache when the request fails.
				adList = cache.getCacheForList(
						"GetBannertop"
								+ Util.getMapString(Global.cityMap, "regionId"),
						false, getActivity());
				setAdView();
				break;
			case 129: //bottom
				// Keeps the bottom banner filled from the cache when the request fails.
				List<Map<String,Object>> bottomList = cache.getCacheForList(
						"GetBannerbottom"
								+ Util.getMapString(Global.cityMap, "regionId"),
						false, getActivity());
				if (bottomList != null && !bottomList.isEmpty()) {
					imgLoader.DisplayImage(Global.imgUrl
							+ bottomList.get(0).get("img").toString(), bottomAD, 0, 0, true);
					bottomAD.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if(Util.getMapNumString(bottomList.get(0),"bannerType").equals("1")){
								Intent intent =new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								Uri contentUrl =Uri.parse(Global.imgUrl+Util.getMapString(bottomList.get(0),"webAddress"));
								intent.setData(contentUrl);
								startActivity(intent);
							}else if(Util.getMapNumString(bottomList.get(0),"bannerType").equals("2")){
								Intent intent =new Intent(getActivity(), MarketInfoActivity.class);
								intent.putExtra("entId", Util.getMapString(bottomList.get(0), "destId"));
								startActivity(intent);
							}else if(Util.getMapNumString(bottomList.get(0),"bannerType").equals("3")){
								Intent intent =new Intent(getActivity(), MerchandiseActivity.class);
								intent.putExtra("id", Util.getMapString(bottomList.get(0), "destId"));
								intent.putExtra("type", "2");
								startActivity(intent);
							}else if(Util.getMapNumString(bottomList.get(0),"bannerType").equals("4")){
								Intent intent = new Intent(getActivity(), MerchandiseActivity.class);
								intent.putExtra("id", Util.getMapString(bottomList.get(0), "destId"));
								intent.putExtra("type", "3");
								startActivity(intent);
							}else if(Util.getMapNumString(bottomList.get(0),"bannerType").equals("5")){
								Intent intent =new Intent(getActivity(), EntListActivity.class);
								intent.putExtra("topSerItemCatId", "0");
								intent.putExtra("zc", true);
								intent.putExtra("serItemId", "0");
								intent.putExtra("keyword", "专车专享");
								startActivity(intent);
							}
						}
					});
				}
				break;
		}
	}
}
