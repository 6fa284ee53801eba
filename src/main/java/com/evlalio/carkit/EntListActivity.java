/*
 * Shows the shops found for a search and lets the user narrow them by a two-level service
 * category, by district and business circle, and by one of six sort orders, loading further pages
 * as the list is scrolled. The filter values live in fields; each filter change sets pageNum to 1
 * and calls SearchEnt, and the tag 119 reply either replaces or extends entList depending on
 * pageNum. A drop-down panel with a left and a right column serves both the service and area tabs,
 * with searchType choosing which data leftList and rightList hold. Panel lists are read from
 * HttpCache first and fetched through HttpManager otherwise. Replies come back by numeric tag to
 * onResponse or onFailed, which fill the columns only while the matching tab is still open.
 */
package com.evlalio.carkit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.evlalio.data.HttpCache;
import com.evlalio.global.Global;
import com.evlalio.httpmanager.HttpManager;
import com.evlalio.httpmanager.OnHttpListener;
import com.evlalio.util.ImageLoader;
import com.evlalio.util.Log;
import com.evlalio.util.ResultCode;
import com.evlalio.util.Util;
import com.evlalio.util.WidthHeightSet;
import com.evlalio.view.CircleImageView;
import com.evlalio.view.ListViewForScrollView;
import com.evlalio.view.LoadListView;
import com.evlalio.view.LoadListView.OnLoadListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click, item-click, HTTP and load-more listener. Its handlers tell
 * callers apart by view id, by the tag string set on each ListView in onCreate, or by the request
 * tag number.
 */
public class EntListActivity extends Activity implements OnClickListener, OnItemClickListener, OnHttpListener,
		OnLoadListener {

	private String TAG = this.getClass().getSimpleName();
	private String RECORDNAME = "search_record";
	/**
	 * Null before the first page arrives and after a first page fails. MyAdapter reads this field
	 * on every call, and each entry carries an "entInfo" JSON string and an "entSerList" array.
	 */
	private List<Map<String, Object>> entList;// 商家列表
	/**
	 * Built lazily on the first sort-tab click, then reused on every later click.
	 */
	private PopupWindow popup;
	private HttpManager httpMgr;
	/**
	 * Rows of the panel's left column: top service categories when searchType is "1", districts
	 * when it is "area". Lists built from a network reply start with an extra "all" row whose id
	 * is 0.
	 */
	private List<Map<String, Object>> leftList;
	/**
	 * Rows of the right column: the service items of the chosen category, or the business circles
	 * of the chosen district. It is set to null whenever a tab opens, so the column is empty until
	 * its data arrives.
	 */
	private List<Map<String, Object>> rightList;
	private String topSerItemCatId = "0"; // 一级分类ID —-0代表全部分类（默认）
	private String serItemId = "0"; // 二级分类ID —-0代表全部分类（默认）
	private String district = "0"; // 区ID —-0代表全部
	private String bussinessId = "0"; // 商圈ID —-0代表全部
	/**
	 * Holds "1" to "6", which is the popup position plus one into Global.findSortType.
	 */
	private String sortType = "1"; // 排序方式
	private String searchType = "1"; // 查询方式 1,服务 area，区域 sort，排序
	private String keyword = ""; // 搜索内容
	/**
	 * "2" when the caller passed the "zc" extra as true, otherwise empty. It is sent with every
	 * search.
	 */
	private String saleType = "";
	/**
	 * The page the next search asks for. A fresh search sets it to 1 first, and each successful
	 * page reply adds one, so onLoad can send it as it stands.
	 */
	private int pageNum = 1;
	private int pageSize = 10;
	LoadListView ent_lv;
	ListView left_lv;
	ListView right_lv;
	View topseritem;
	TextView tv_type_ser;
	ImageView img_type_ser;
	TextView tv_type_area;
	ImageView img_type_area;
	TextView tv_type_orderby;
	ImageView img_type_orderby;
	LinearLayout tv_type;
	TextView tv_title;
	private RLAdapter lAdapter;
	private RLAdapter rAdapter;
	/**
	 * The highlighted row of the left column. A tap in the right column reads its parent id from
	 * this row, and opening either tab resets it to 0.
	 */
	private int leftIndex = 0;
	/**
	 * Name of the last tapped left row. It becomes the tab label when the right column's "all" row
	 * (id 0) is chosen.
	 */
	private String leftName;
	private ImageLoader imgLoader;
	private HttpCache cache;
	// The category and the district whose lists are being fetched, null when none is. One request
	// of each is out at a time, so its reply is stored under what was asked for.
	private String itemCatId, circleDistrict;

	/**
	 * Wires the views and listeners, reads the search parameters from the Intent, and starts page
	 * 1 of the search. This first search sends null for district and circle, sort order "1", and
	 * the caller's category ids.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search);

		findViewById(R.id.search_top_search).setOnClickListener(this);
		findViewById(R.id.search_top_back).setOnClickListener(this);

		httpMgr = new HttpManager(this);
		httpMgr.setListener(this);
		cache = new HttpCache();
		imgLoader = new ImageLoader(this, R.drawable.icon);

		ent_lv = (LoadListView) findViewById(R.id.search_ent_lv);
		ent_lv.setOnLoadListener(this);
		left_lv = (ListView) findViewById(R.id.find_type_left_lv);
		right_lv = (ListView) findViewById(R.id.find_type_right_lv);
		tv_type_ser = (TextView) findViewById(R.id.find_type_ser_txt);
		img_type_ser = (ImageView) findViewById(R.id.find_type_ser_img);
		tv_type_area = (TextView) findViewById(R.id.find_type_area_txt);
		img_type_area = (ImageView) findViewById(R.id.find_type_area_img);
		tv_type_orderby = (TextView) findViewById(R.id.find_type_orderby_txt);
		img_type_orderby = (ImageView) findViewById(R.id.find_type_orderby_img);
		tv_type = (LinearLayout) findViewById(R.id.find_type);
		topseritem = findViewById(R.id.find_type_topseritem_layout);
		tv_title = (TextView) findViewById(R.id.search_top_title);

		topseritem.setOnClickListener(this);
		// The filter panel is 60% of the screen height held in Global.heightVal: 1152 px on a 1920
		// px screen.
		findViewById(R.id.find_type_layout).setLayoutParams(
				new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Global.heightVal * 6 / 10));
		findViewById(R.id.find_type_ser).setOnClickListener(this);
		findViewById(R.id.find_type_area).setOnClickListener(this);
		findViewById(R.id.find_type_orderby).setOnClickListener(this);
		findViewById(R.id.search_content).setOnClickListener(this);
		findViewById(R.id.search_top_loc).setOnClickListener(this);

		// The title bar shows the keyword as plain text and the map button, and hides the edit
		// field, the clear button and the search button.
		findViewById(R.id.search_top_edit).setVisibility(View.GONE);
		findViewById(R.id.search_top_loc).setVisibility(View.VISIBLE);
		findViewById(R.id.search_top_clear).setVisibility(View.GONE);
		findViewById(R.id.search_top_search).setVisibility(View.GONE);

		left_lv.setOnItemClickListener(this);
		right_lv.setOnItemClickListener(this);

		left_lv.setTag("left");
		right_lv.setTag("right");
		ent_lv.setTag("ent");

		keyword = getIntent().getStringExtra("keyword");
		// saleType "2" is passed on to the server. SERAdapter also shows a marker on any item
		// whose own saleType is "2".
		if (getIntent().getBooleanExtra("zc", false)) {
			saleType = "2";
		} else {
			saleType = "";
		}
		// These replace the "0" defaults with the caller's category and service item.
		topSerItemCatId = getIntent().getStringExtra("topSerItemCatId");
		serItemId = getIntent().getStringExtra("serItemId");
		tv_title.setText(keyword);
		tv_title.setVisibility(View.VISIBLE);
		pageNum = 1;
		httpMgr.SearchEnt(Util.getMapString(Global.cityMap, "regionId"), null, null, "1", topSerItemCatId, serItemId,
				"", saleType, "1", pageNum + "", pageSize + "", true);
	}

	/**
	 * Every click first resets all three tabs to grey with down arrows and hides the panel; the
	 * matching case then highlights its own tab. A tap on the panel's backdrop (topseritem)
	 * reaches the default case, so the panel simply closes.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		int color = getResources().getColor(R.color.color_tab_gray);
		tv_type_orderby.setTextColor(color);
		img_type_orderby.setImageResource(R.drawable.find_type_down_nor);
		tv_type_ser.setTextColor(color);
		img_type_ser.setImageResource(R.drawable.find_type_down_nor);
		tv_type_area.setTextColor(color);
		img_type_area.setImageResource(R.drawable.find_type_down_nor);
		topseritem.setVisibility(View.GONE);
		color = getResources().getColor(R.color.color_tab);
		switch (id) {
		case R.id.find_type_ser:
			searchType = "1";
			leftIndex = 0;
			tv_type_ser.setTextColor(color);
			topseritem.setVisibility(View.VISIBLE);
			img_type_ser.setImageResource(R.drawable.find_type_down_sel);
			// The list comes from the cache when it has rows; otherwise it is fetched and the tag
			// 120 reply fills the column.
			leftList = cache.getCacheForList("GetTopSerItemCat", true, this);
			rightList = null;
			// Both lists may have changed size: the lists on screen are told before their next layout.
			if (rAdapter != null) {
				rAdapter.notifyDataSetChanged();
			}
			if (leftList == null || leftList.isEmpty()) {
				httpMgr.GetTopSerItemCat();
				// leftList is null or empty here, so the old left adapter shows an empty column
				// while the request is out.
				if (lAdapter != null) {
					lAdapter.notifyDataSetChanged();
				}
			} else {
				// A fresh adapter is used so the column picks up the cached rows and its first row
				// is highlighted, since leftIndex is 0.
				lAdapter = new RLAdapter(true);
				left_lv.setAdapter(lAdapter);
			}
			break;
		case R.id.find_type_area:
			leftIndex = 0;
			searchType = "area";
			topseritem.setVisibility(View.VISIBLE);
			tv_type_area.setTextColor(color);
			img_type_area.setImageResource(R.drawable.find_type_down_sel);
			rightList = null;
			// The district cache key ends with the current city's regionId, so each city keeps its
			// own district list.
			leftList = cache.getCacheForList("GetDistrictByCity" + Global.cityMap.get("regionId").toString(), false,
					this);
			if (rAdapter != null) {
				rAdapter.notifyDataSetChanged();
			}
			if (leftList == null || leftList.isEmpty()) {
				httpMgr.GetDistrictByCity(Global.cityMap.get("regionId").toString());
				if (lAdapter != null) {
					lAdapter.notifyDataSetChanged();
				}
			} else {
				lAdapter = new RLAdapter(true);
				left_lv.setAdapter(lAdapter);
			}
			break;
		case R.id.find_type_orderby:
			searchType = "sort";
			// The popup's dismiss listener greys this tab again, both after a pick and after a tap
			// outside the popup.
			showPopupWindow();
			tv_type_orderby.setTextColor(color);
			img_type_orderby.setImageResource(R.drawable.find_type_down_sel);
			break;
		case R.id.search_top_back:
			finish();
			break;
		case R.id.search_top_loc:
			// Gathers the parsed entInfo map of each loaded shop for the map screen. A shop whose
			// entInfo fails to parse is left out; with no shops loaded, an empty list is sent.
			List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
			if (entList != null) {
				for (Map<String, Object> map : entList) {
					try {
						Map<String, Object> entinfo = Util.json2Map(new JSONObject(Util.getMapString(map, "entInfo")));
						l.add(entinfo);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			Intent intent = new Intent(this, BaiduMapActivity.class);
			// The map screen receives the shops as one JSON string in the "objs" extra.
			intent.putExtra("objs", Util.listMap2JsonString(l));
			startActivity(intent);
			break;
		case R.id.search_top_search:
			// Restarts the search from page 1 with all current filters.
			pageNum = 1;
			httpMgr.SearchEnt(Global.cityMap.get("regionId").toString(), district, bussinessId, sortType,
					topSerItemCatId, serItemId, "", saleType, "1", pageNum + "", pageSize + "", true);
			break;
		case R.id.find_org_market:
			intent = new Intent(this, MarketInfoActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private void showPopupWindow1() {
		if (popup == null) {
			View view = LayoutInflater.from(this).inflate(R.layout.find_sort, null);
			popup = new PopupWindow(view, Global.widthVal / 2, LayoutParams.WRAP_CONTENT);
			popup.setBackgroundDrawable(new BitmapDrawable());
			popup.setOutsideTouchable(true);
			ListView lv = (ListView) view.findViewById(R.id.find_sort_lv);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.lv_text_item, R.id.lv_item_text,
					Global.findSortType);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					tv_type_orderby.setText(Global.findSortType[position]);
					sortType = (position + 1) + "";
					pageNum = 1;
					httpMgr.SearchEnt(Global.cityMap.get("regionId").toString(), district, bussinessId, sortType,
							topSerItemCatId, serItemId, "", saleType, "1", pageNum + "", pageSize + "", true);
					popup.dismiss();
				}
			});
			popup.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					tv_type_orderby.setTextColor(getResources().getColor(R.color.color_tab_gray));
					img_type_orderby.setImageResource(R.drawable.find_type_down_nor);
				}
			});
		}
		popup.showAsDropDown(tv_type_orderby, Global.widthVal / 2, 0);
	}

	/**
	 * Builds the sort popup once and shows it under the whole tab bar, tv_type. The six labels
	 * come from Global.findSortType[0] to [5], so that array needs at least six entries. Picking a
	 * label stores sortType "1" to "6", restarts the search at page 1 and closes the popup.
	 */
	private void showPopupWindow() {
		if (popup == null) {
			View view = LayoutInflater.from(this).inflate(R.layout.popup_sorttype, null);
			popup = new PopupWindow(view, Global.widthVal, LayoutParams.WRAP_CONTENT);
			// With a background drawable set, setOutsideTouchable lets a tap outside the popup
			// dismiss it.
			popup.setBackgroundDrawable(new BitmapDrawable());
			popup.setOutsideTouchable(true);
			TextView tv1 = (TextView) view.findViewById(R.id.popup_sort1);
			TextView tv2 = (TextView) view.findViewById(R.id.popup_sort2);
			TextView tv3 = (TextView) view.findViewById(R.id.popup_sort3);
			TextView tv4 = (TextView) view.findViewById(R.id.popup_sort4);
			TextView tv5 = (TextView) view.findViewById(R.id.popup_sort5);
			TextView tv6 = (TextView) view.findViewById(R.id.popup_sort6);
			tv1.setText(Global.findSortType[0]);
			tv2.setText(Global.findSortType[1]);
			tv3.setText(Global.findSortType[2]);
			tv4.setText(Global.findSortType[3]);
			tv5.setText(Global.findSortType[4]);
			tv6.setText(Global.findSortType[5]);
			OnClickListener click = new OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.popup_sort1:
						tv_type_orderby.setText(Global.findSortType[0]);
						sortType = "1";
						break;
					case R.id.popup_sort2:
						tv_type_orderby.setText(Global.findSortType[1]);
						sortType = "2";
						break;
					case R.id.popup_sort3:
						tv_type_orderby.setText(Global.findSortType[2]);
						sortType = "3";
						break;
					case R.id.popup_sort4:
						tv_type_orderby.setText(Global.findSortType[3]);
						sortType = "4";
						break;
					case R.id.popup_sort5:
						tv_type_orderby.setText(Global.findSortType[4]);
						sortType = "5";
						break;
					case R.id.popup_sort6:
						tv_type_orderby.setText(Global.findSortType[5]);
						sortType = "6";
						break;
					default:
						break;
					}
					// Runs for every click on the popup. An id outside the six cases keeps the
					// previous sortType but still searches again.
					pageNum = 1;
					httpMgr.SearchEnt(Global.cityMap.get("regionId").toString(), district, bussinessId, sortType,
							topSerItemCatId, serItemId, "", saleType, "1", pageNum + "", pageSize + "", true);
					popup.dismiss();
				}
			};
			tv1.setOnClickListener(click);
			tv2.setOnClickListener(click);
			tv3.setOnClickListener(click);
			tv4.setOnClickListener(click);
			tv5.setOnClickListener(click);
			tv6.setOnClickListener(click);
			popup.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					tv_type_orderby.setTextColor(getResources().getColor(R.color.color_tab_gray));
					img_type_orderby.setImageResource(R.drawable.find_type_down_nor);
				}
			});
		}
		popup.showAsDropDown(tv_type, 0, 0);
	}

	/**
	 * A reply whose resultCode is "0000" is handled by tag in the first switch, which then
	 * returns. Any other code, or a JSON error, falls to the second switch, which handles the
	 * reply as a failure. The tag numbers follow the HttpManager calls named beside each case.
	 */
	@Override
	public void onResponse(int tag, String objs) {
		String rCode = "";
		JSONObject json;
		try {
			json = new JSONObject(objs);
			rCode = json.getString("resultCode");
			if (rCode.equals("0000")) {
				switch (tag) {
				case 119: // SearchEnt
					// The loading footer is stopped before the rows change.
					ent_lv.loadComplete();
					// The row to scroll to after the adapter is rebuilt. It stays 0 for page 1.
					// With 10 rows loaded and 10 more arriving, it is 9, so the last old row ends
					// up at the top.
					int size = 0;
					List<Map<String, Object>> list = Util.jsonArray2List(json.getJSONArray("searchEntList"));
					if (pageNum == 1) {
						entList = list;
					} else {
						if (list != null && !list.isEmpty()) {
							size = entList.size() - 1;
							entList.addAll(list);
						}
					}
					// A short page, such as 7 rows when pageSize is 10, or a missing list, means
					// there is nothing more to load, so the footer stops asking.
					if (list == null || list.size() < pageSize) {
						ent_lv.haveNoMore();
					}
					// A new adapter resets the scroll position, which is why setSelection follows.
					ent_lv.setAdapter(new MyAdapter());
					ent_lv.setSelection(size);
					// Incremented after page 1 as well, so the first onLoad asks for page 2.
					pageNum++;
					break;
				case 120: // GetTopSerItemCat
					// substring(1) drops the opening bracket of the array text, and an "all"
					// object with id 0 is put in front of the remaining elements: "[{a},{b}]"
					// becomes "[{all},{a},{b}]".
					String tmp = json.getString("serItemCatList");
					tmp = "[{\"catName\":\"全部类别\",\"serItemCatId\":0}," + tmp.substring(1, tmp.length());
					JSONArray array = new JSONArray(tmp);
					// The cache holds the list with the "all" row already in it, so later cache
					// reads need no extra row.
					cache.setCache("GetTopSerItemCat", array.toString(), this);
					// The reply is always cached but fills the column only while the service tab
					// is still the open one.
					if (searchType.equals("1")) {
						leftList = Util.jsonArray2List(array);
						if (lAdapter == null) {
							lAdapter = new RLAdapter(true);
							left_lv.setAdapter(lAdapter);
						}
						lAdapter.notifyDataSetChanged();
					}
					break;
				case 121: // GetSerItemByTopCat
					tmp = json.getString("serItemList");
					tmp = "[{\"itemName\":\"全部\",\"serItemId\":0}," + tmp.substring(1, tmp.length());
					array = new JSONArray(tmp);
					// The cache key is the category that was asked for, which onItemClick kept in
					// itemCatId. A category picked since then is asked for now, if it has no list yet.
					String asked = itemCatId;
					// Cleared before any follow-up request, so the follow-up below and later taps
					// in onItemClick can set it again.
					itemCatId = null;
					cache.setCache("GetSerItemByTopCat" + asked, array.toString(), this);
					if (searchType.equals("1") && asked.equals(topSerItemCatId)) {
						rightList = Util.jsonArray2List(array);
						if (rAdapter == null) {
							rAdapter = new RLAdapter(false);
							right_lv.setAdapter(rAdapter);
						}
						rAdapter.notifyDataSetChanged();
					} else if (searchType.equals("1") && !topSerItemCatId.equals("0")
							&& (rightList == null || rightList.isEmpty())) {
						httpMgr.GetSerItemByTopCat(itemCatId = topSerItemCatId);
					}
					break;
				case 124: // GetDistrictByCity
					tmp = json.getString("districtList");
					tmp = "[{\"regionName\":\"全市\",\"regionId\":0}," + tmp.substring(1, tmp.length());
					array = new JSONArray(tmp);
					// Cached under the current city, the same key that onClick reads.
					cache.setCache("GetDistrictByCity" + Global.cityMap.get("regionId").toString(), array.toString(),
							this);
					if (searchType.equals("area")) {
						leftList = Util.jsonArray2List(array);
						if (lAdapter == null) {
							lAdapter = new RLAdapter(true);
							left_lv.setAdapter(lAdapter);
						}
						lAdapter.notifyDataSetChanged();
					}
					break;
				case 125: // GetBusinessCircle
					tmp = json.getString("businessCircleList");
					tmp = "[{\"circleName\":\"全区\",\"businessCircleId\":0}," + tmp.substring(1, tmp.length());
					array = new JSONArray(tmp);
					// As above, the response is cached under the district that was asked for,
					// kept in circleDistrict.
					asked = circleDistrict;
					// Cleared for the same reason as itemCatId above, before the follow-up request
					// that may set it again.
					circleDistrict = null;
					cache.setCache("GetBusinessCircle" + asked, array.toString(), this);
					if (searchType.equals("area") && asked.equals(district)) {
						rightList = Util.jsonArray2List(array);
						if (rAdapter == null) {
							rAdapter = new RLAdapter(false);
							right_lv.setAdapter(rAdapter);
						}
						rAdapter.notifyDataSetChanged();
					} else if (searchType.equals("area") && !district.equals("0")
							&& (rightList == null || rightList.isEmpty())) {
						httpMgr.GetBusinessCircle(circleDistrict = district);
					}
					break;
				case 156: // CreateOrder
					// On a successful order, the full reply text goes to PayActivity as "objs",
					// with an empty ticketId.
					Intent intent = new Intent(this, PayActivity.class);
					intent.putExtra("ticketId", "");
					intent.putExtra("objs", objs);
					startActivity(intent);
					break;
				}
				// Skips the failure handling below.
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// rCode stays empty when parsing failed before resultCode could be read.
		switch (tag) {
		case 119:
			ent_lv.loadComplete();
			// A failed first page clears the list. A failed later page marks the list as finished
			// and keeps the last loaded row in view.
			if (pageNum == 1) {
				entList = null;
				ent_lv.loadComplete();
				ent_lv.setAdapter(new MyAdapter());
			} else {
				ent_lv.haveNoMore();
				ent_lv.setSelection(entList.size() - 1);
			}
			break;
		case 120:
			if (searchType.equals("1")) {
				// Falls back to the cached list, and only while the service tab is open.
				leftList = cache.getCacheForList("GetTopSerItemCat", false, this);
				if (leftList != null && !leftList.isEmpty()) {
					if (lAdapter == null) {
						lAdapter = new RLAdapter(true);
						left_lv.setAdapter(lAdapter);
					}
					lAdapter.notifyDataSetChanged();
				}
			}
			break;
		case 121:
			// Clearing the in-flight marker lets the next category tap send a new request.
			itemCatId = null;
			if (searchType.equals("1")) {
				// Looked up by the category currently chosen, not the one that was asked for.
				rightList = cache.getCacheForList("GetSerItemByTopCat" + topSerItemCatId, false, this);
				if (rightList != null && !rightList.isEmpty()) {
					if (rAdapter == null) {
						rAdapter = new RLAdapter(false);
						right_lv.setAdapter(rAdapter);
					}
					rAdapter.notifyDataSetChanged();
				}
			}
			break;
		case 124:
			if (searchType.equals("area")) {
				leftList = cache.getCacheForList("GetDistrictByCity" + Global.cityMap.get("regionId").toString(),
						false, this);
				if (leftList != null && !leftList.isEmpty()) {
					if (lAdapter == null) {
						lAdapter = new RLAdapter(true);
						left_lv.setAdapter(lAdapter);
					}
					lAdapter.notifyDataSetChanged();
				}
			}
			break;
		case 125:
			circleDistrict = null;
			if (searchType.equals("area")) {
				rightList = cache.getCacheForList("GetBusinessCircle" + district, false, this);
				if (rightList != null && !rightList.isEmpty()) {
					if (rAdapter == null) {
						rAdapter = new RLAdapter(false);
						right_lv.setAdapter(rAdapter);
					}
					rAdapter.notifyDataSetChanged();
				}
			}
			break;
		case 156:
			// The toast text is chosen by ResultCode from the returned code.
			Log.makeToast(this, ResultCode.getFailedMsg(rCode));
			break;
		}
	}

	/**
	 * Handles requests that got no usable reply, and mirrors the failure switch in onResponse. Tag
	 * 124 has no case here, so a failed district request leaves the left column as it was.
	 */
	@Override
	public void onFailed(String message, int status, int tag) {
		switch (tag) {
		case 119:
			// A failed later page keeps the rows already loaded, and the footer offers it again.
			if (pageNum > 1) {
				ent_lv.loadComplete();
				break;
			}
			// A failed first page shows an empty list instead of results from an earlier search.
			entList = null;
			ent_lv.loadComplete();
			ent_lv.setAdapter(new MyAdapter());
			break;
		case 120:
			// As after a failed result code, the cached list is shown only while its tab is open.
			if (!searchType.equals("1")) {
				break;
			}
			leftList = cache.getCacheForList("GetTopSerItemCat", false, this);
			if (leftList != null && !leftList.isEmpty()) {
				if (lAdapter == null) {
					lAdapter = new RLAdapter(true);
					left_lv.setAdapter(lAdapter);
				}
				lAdapter.notifyDataSetChanged();
			}
			break;
		case 121:
			itemCatId = null;
			if (!searchType.equals("1")) {
				break;
			}
			rightList = cache.getCacheForList("GetSerItemByTopCat" + topSerItemCatId, false, this);
			if (rightList != null && !rightList.isEmpty()) {
				if (rAdapter == null) {
					rAdapter = new RLAdapter(false);
					right_lv.setAdapter(rAdapter);
				}
				rAdapter.notifyDataSetChanged();
			}
			break;
		case 125:
			circleDistrict = null;
			if (searchType.equals("area")) {
				rightList = cache.getCacheForList("GetBusinessCircle" + district, false, this);
				if (rightList != null && !rightList.isEmpty()) {
					if (rAdapter == null) {
						rAdapter = new RLAdapter(false);
						right_lv.setAdapter(rAdapter);
					}
					rAdapter.notifyDataSetChanged();
				}
			}
			break;
		case 156:
			// No code is available here, so ResultCode is given an empty one.
			Log.makeToast(this, ResultCode.getFailedMsg(""));
			break;
		default:
			break;
		}
	}

	/**
	 * Shop rows bound straight from entList. getCount is 0 while entList is null.
	 */
	class MyAdapter extends BaseAdapter {
		public int getCount() {
			return entList == null ? 0 : entList.size();
		}

		public Map<String, Object> getItem(int position) {
			return entList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Each row holds the shop's logo, name, address, distance, rating, offer icons and a
		 * nested list of its services.
		 */
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder vh;
			if (view == null) {
				vh = new ViewHolder();
				view = LayoutInflater.from(EntListActivity.this).inflate(R.layout.find_org, null);
				vh.civ = (CircleImageView) view.findViewById(R.id.find_market_img);
				vh.img_redpack = (ImageView) view.findViewById(R.id.find_market_redpack);
				vh.img_coupon = (ImageView) view.findViewById(R.id.find_market_coupon);
				vh.tv_name = (TextView) view.findViewById(R.id.find_market_name);
				vh.tv_address = (TextView) view.findViewById(R.id.find_market_loc_tx);
				vh.tv_distance = (TextView) view.findViewById(R.id.find_market_distance);
				vh.rating = (RatingBar) view.findViewById(R.id.find_market_rating);
				vh.ser_lv = (ListViewForScrollView) view.findViewById(R.id.find_org_ser_lv);
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}
			// A row without shop info is kept blank: the ListView needs a view for every row.
			view.setVisibility(View.INVISIBLE);
			try {
				Map<String, Object> map = getItem(position);
				// entInfo is kept as JSON text and parsed again on every bind.
				final Map<String, Object> entinfo = Util.json2Map(new JSONObject(map.get("entInfo").toString()));
				if (entinfo == null || entinfo.isEmpty()) {
					return view;
				}
				view.setVisibility(View.VISIBLE);
				// The logo size is scaled from a 1080 by 1920 design. On a 720 by 1280 screen it
				// becomes 60 by 60 px.
				vh.civ.setLayoutParams(new RelativeLayout.LayoutParams(Global.widthVal * 90 / 1080, Global.heightVal
						* 90 / 1920));
				imgLoader.DisplayImage(Global.imgUrl + Util.getMapString(entinfo, "logo"), vh.civ, 0, 0, false);
				// A value of "0" hides the icon, and any other value shows it. The same rule
				// applies to the coupon icon below.
				if (entinfo.get("isHaveRedpack").toString().equals("0")) {
					vh.img_redpack.setVisibility(View.GONE);
				} else {
					vh.img_redpack.setVisibility(View.VISIBLE);
				}
				if (entinfo.get("isHaveCoupon").toString().equals("0")) {
					vh.img_coupon.setVisibility(View.GONE);
				} else {
					vh.img_coupon.setVisibility(View.VISIBLE);
				}
				vh.tv_name.setText(entinfo.get("entName").toString());
				vh.tv_address.setText(entinfo.get("address").toString());
				// The distance runs from the device position in Global to the shop's coordinates,
				// and Util.gps2mString turns it into text.
				vh.tv_distance.setText(Util.gps2mString(Global.latitude, Global.longitude,
						Double.parseDouble(Util.getMapNumString(entinfo, "latitude")),
						Double.parseDouble(Util.getMapNumString(entinfo, "longitude"))));
				vh.rating.setRating(Float.parseFloat(Util.getMapNumString(entinfo, "scoreValue")));
				// Each service gets the shop's entId and type "1", so SERAdapter's click handlers
				// can build their intents from the service map alone.
				List<Map<String, Object>> entSerList = Util.jsonArray2List(new JSONArray(Util.getMapArrayString(map,
						"entSerList")));
				for (Map<String, Object> m : entSerList) {
					m.put("entId", Util.getMapString(entinfo, "entId"));
					m.put("type", "1");
				}
				// Each shop has its own service list, so every bind gets a new adapter.
				SERAdapter adapter = new SERAdapter(entSerList);
				vh.ser_lv.setAdapter(adapter);

				final View.OnClickListener click = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent;
						int id = v.getId();
						switch (id) {
						case R.id.find_org_market:
							intent = new Intent(EntListActivity.this, MarketInfoActivity.class);
							intent.putExtra("entId", entinfo.get("entId").toString());
							startActivity(intent);
							break;
						default:
							break;
						}
					}
				};
				// Tapping the shop header opens its detail screen, passing the shop's entId.
				view.findViewById(R.id.find_org_market).setOnClickListener(click);
			} catch (JSONException e) {
				e.printStackTrace();
				// A row whose JSON fails to parse stays invisible.
				return view;
			}
			return view;
		}

		class ViewHolder {
			RatingBar rating;
			TextView tv_distance;
			TextView tv_address;
			TextView tv_name;
			CircleImageView civ;
			ImageView img_redpack;
			ImageView img_coupon;
			ListViewForScrollView ser_lv;
		}
	}

	/**
	 * One adapter class serves both panel columns; isLeft chooses whether it reads leftList or
	 * rightList. It reads those fields on every call, so an adapter keeps working after the list
	 * is replaced, as long as notifyDataSetChanged is called.
	 */
	private class RLAdapter extends BaseAdapter {
		private boolean isLeft = true;

		public RLAdapter(boolean left) {
			isLeft = left;
		}

		@Override
		public int getCount() {
			int i = 0;
			if (isLeft) {
				if (leftList != null) {
					i = leftList.size();
				}
			} else {
				if (rightList != null) {
					i = rightList.size();
				}
			}
			return i;
		}

		@Override
		public Map<String, Object> getItem(int position) {
			// Called only for positions below getCount, so the chosen list is non-null when it
			// runs.
			return isLeft ? leftList.get(position) : rightList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(EntListActivity.this).inflate(R.layout.test_list_item_rl, null);
			TextView tv = (TextView) view.findViewById(R.id.text1);
			// 10 dp is converted to pixels: 30 px at a density of 3.
			int padding = WidthHeightSet.dip2px(EntListActivity.this, 10);
			tv.setPadding(padding, padding, padding, padding);
			if (isLeft) {
				// searchType picks the display key: "catName" or "regionName" on the left,
				// "itemName" or "circleName" on the right.
				if (searchType.equals("1")) {
					tv.setText(getItem(position).get("catName").toString());
				} else {
					tv.setText(getItem(position).get("regionName").toString());
				}
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				// Only the row at leftIndex gets the highlight colour, so a tap must update
				// leftIndex and notify the adapter to move it.
				if (position == leftIndex) {
					view.setBackgroundColor(getResources().getColor(R.color.homepage_line));
				} else {
					view.setBackgroundColor(Color.WHITE);
				}
			} else {
				if (searchType.equals("1")) {
					tv.setText(getItem(position).get("itemName").toString());
				} else {
					tv.setText(getItem(position).get("circleName").toString());
				}
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
			}
			return view;
		}
	}

	/**
	 * The parent's tag, set in onCreate, tells which list was tapped.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
		String tag = parent.getTag().toString();
		Intent intent;
		// A left tap on the "all" row (id 0) applies the filter at once and closes the panel. A
		// tap on any other row loads that row's children into the right column, from the cache or
		// the network.
		if (tag.equals("left")) {
			leftIndex = position;
			lAdapter.notifyDataSetChanged();
			if (searchType.equals("1")) {
				leftName = leftList.get(position).get("catName").toString();
				String id = leftList.get(position).get("serItemCatId").toString();
				// Choosing all categories also clears the service item, and this search sends null
				// for it.
				if (id.equals("0")) {
					tv_type_ser.setTextColor(getResources().getColor(R.color.color_tab_gray));
					img_type_ser.setImageResource(R.drawable.find_type_down_nor);
					serItemId = "0";
					topSerItemCatId = "0";
					topseritem.setVisibility(View.GONE);
					tv_type_ser.setText(getString(R.string.find_type_server));
					pageNum = 1;
					httpMgr.SearchEnt(Global.cityMap.get("regionId").toString(), district, bussinessId, sortType,
							topSerItemCatId, null, "", saleType, "1", pageNum + "", pageSize + "", true);
					return;
				} else {
					// The response handler shows its list only while this field still holds the
					// category it was asked for.
					topSerItemCatId = id;
					rightList = cache.getCacheForList("GetSerItemByTopCat" + id, true, this);
					if (rightList == null || rightList.isEmpty()) {
						if (rAdapter != null) {
							rAdapter.notifyDataSetChanged();
						}
						// Only one item request is out at a time. If one is pending, its reply
						// handler asks for the category now held in topSerItemCatId.
						if (itemCatId == null) {
							httpMgr.GetSerItemByTopCat(itemCatId = id);
						}
						// The reply will set up and fill the right column.
						return;
					}
				}
			} else {
				leftName = leftList.get(position).get("regionName").toString();
				String id = leftList.get(position).get("regionId").toString();
				if (id.equals("0")) {
					tv_type_area.setTextColor(getResources().getColor(R.color.color_tab_gray));
					img_type_area.setImageResource(R.drawable.find_type_down_nor);
					bussinessId = "0";
					district = "0";
					topseritem.setVisibility(View.GONE);
					tv_type_area.setText(getString(R.string.find_type_area));
					pageNum = 1;
					httpMgr.SearchEnt(Global.cityMap.get("regionId").toString(), district, null, sortType,
							topSerItemCatId, serItemId, "", saleType, "1", pageNum + "", pageSize + "", true);
					return;
				} else {
					// The response handler shows its list only while district still holds the
					// district it was asked for.
					district = id;
					rightList = cache.getCacheForList("GetBusinessCircle" + id, true, this);
					if (rightList == null || rightList.isEmpty()) {
						if (rAdapter != null) {
							rAdapter.notifyDataSetChanged();
						}
						// Same single-request rule as for categories, with circleDistrict as the
						// in-flight marker.
						if (circleDistrict == null) {
							httpMgr.GetBusinessCircle(circleDistrict = id);
						}
						return;
					}
				}
			}
			// Cache hit: the right column shows the children at once.
			if (rAdapter == null) {
				rAdapter = new RLAdapter(false);
				right_lv.setAdapter(rAdapter);
			}
			rAdapter.notifyDataSetChanged();
		} else if (tag.equals("right")) {
			// A right tap commits the choice: the panel closes and both tabs turn grey again.
			topseritem.setVisibility(View.GONE);
			tv_type_ser.setTextColor(getResources().getColor(R.color.color_tab_gray));
			img_type_ser.setImageResource(R.drawable.find_type_down_nor);
			tv_type_area.setTextColor(getResources().getColor(R.color.color_tab_gray));
			img_type_area.setImageResource(R.drawable.find_type_down_nor);
			if (searchType.equals("1")) {
				// The parent id comes from the highlighted left row, so the right rows and their
				// parent always match.
				topSerItemCatId = leftList.get(leftIndex).get("serItemCatId").toString();
				serItemId = rightList.get(position).get("serItemId").toString();
				// Id "0" is the "all" row, so the tab shows the parent's name instead.
				if (serItemId.equals("0")) {
					tv_type_ser.setText(leftName);
				} else {
					tv_type_ser.setText(rightList.get(position).get("itemName").toString());
				}
			} else {
				district = leftList.get(leftIndex).get("regionId").toString();
				bussinessId = rightList.get(position).get("businessCircleId").toString();
				if (bussinessId.equals("0")) {
					tv_type_area.setText(leftName);
				} else {
					tv_type_area.setText(rightList.get(position).get("circleName").toString());
				}
			}
			pageNum = 1;
			httpMgr.SearchEnt(Global.cityMap.get("regionId").toString(), district, bussinessId, sortType,
					topSerItemCatId, serItemId, "", saleType, "1", pageNum + "", pageSize + "", true);
		} else {
			intent = new Intent(this, MerchandiseActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Requests the page already held in pageNum, which the last successful reply advanced.
	 */
	@Override
	public void onLoad() {
		httpMgr.SearchEnt(Util.getMapString(Global.cityMap, "regionId"), district, bussinessId, sortType,
				topSerItemCatId, serItemId, "", saleType, "1", pageNum + "", pageSize + "", false);
	}

	/**
	 * Pull-to-refresh restarts the current search at page 1.
	 */
	@Override
	public void onRefresh() {
		pageNum = 1;
		httpMgr.SearchEnt(Util.getMapString(Global.cityMap, "regionId"), district, bussinessId, sortType,
				topSerItemCatId, serItemId, "", saleType, "1", pageNum + "", pageSize + "", true);
	}

	/**
	 * The statistics service is told when the screen resumes and when it pauses.
	 */
	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	/**
	 * Lists the services of one shop inside a shop row, from the list handed to its constructor.
	 */
	private class SERAdapter extends BaseAdapter {

		private List<Map<String, Object>> list;

		public SERAdapter(List<Map<String, Object>> l) {
			list = l;
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Map<String, Object> getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = LayoutInflater.from(EntListActivity.this).inflate(R.layout.find_ser_item, null);
				vh.tv_tc_btn4 = (TextView) convertView.findViewById(R.id.find_org_tc_btn4);
				vh.tv_tc_name4 = (TextView) convertView.findViewById(R.id.find_org_tc_name4);
				vh.tv_tc_price4 = (TextView) convertView.findViewById(R.id.find_org_tc_price4);
				vh.tv_tc_old_price4 = (TextView) convertView.findViewById(R.id.find_org_tc_old_price4);
				vh.tv_tc_zc4 = (TextView) convertView.findViewById(R.id.find_org_tc_zc4);
				vh.rl_tc4 = (RelativeLayout) convertView.findViewById(R.id.find_org_tc4);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			final Map<String, Object> serMap = getItem(position);
			serMap.put("type", "1");
			// The price brief, when present, goes in brackets after the name, for example
			// "Wash(brief)".
			if (Util.getMapString(serMap, "priceBrief").equals("")) {
				vh.tv_tc_name4.setText(Util.getMapString(serMap, "serItemName"));
			} else {
				vh.tv_tc_name4.setText(Util.getMapString(serMap, "serItemName") + "("
						+ Util.getMapString(serMap, "priceBrief") + ")");
			}
			// priceType "1" is a fixed price shown with its struck-through original price. "2" is
			// a low-high range with no original price. Any other value leaves both price fields
			// empty.
			if (Util.getMapString(serMap, "priceType").equals("1")) {
				vh.tv_tc_price4.setText(getString(R.string.find_money) + Util.getMapNumString(serMap, "price"));
				vh.tv_tc_btn4.setText(getString(R.string.buy_btn));
				vh.tv_tc_old_price4.setText(getString(R.string.find_money) + Util.getMapNumString(serMap, "orgPrice"));
				vh.tv_tc_old_price4.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			} else if (Util.getMapString(serMap, "priceType").equals("2")) {
				vh.tv_tc_old_price4.setText("");
				vh.tv_tc_price4.setText(getString(R.string.find_money) + Util.getMapNumString(serMap, "lowPrice")
						+ "-" + Util.getMapNumString(serMap, "highPrice"));
				vh.tv_tc_btn4.setText(getString(R.string.buy_btn2));
			} else {
				vh.tv_tc_old_price4.setText("");
				vh.tv_tc_price4.setText("");
			}

			// Items with saleType "2" show the extra marker view.
			if (Util.getMapString(serMap, "saleType").equals("2")) {
				vh.tv_tc_zc4.setVisibility(View.VISIBLE);
			} else {
				vh.tv_tc_zc4.setVisibility(View.GONE);
			}

			// A new listener is made on every bind, so it holds this row's serMap and not the map
			// of the row the view first showed.
			OnClickListener click = new OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = v.getId();
					Intent intent;
					switch (id) {
					case R.id.find_org_tc4:
						intent = new Intent(EntListActivity.this, MerchandiseActivity.class);
						intent.putExtra("entId", serMap.get("entId").toString());
						intent.putExtra("id", serMap.get("entSerId").toString());
						intent.putExtra("type", "1");
						startActivity(intent);
						break;
					case R.id.find_org_tc_btn4:
						// A fixed-price item is ordered directly when there is an owner id and a
						// default car, and nothing happens when there is no owner id. Other items
						// open the detail screen.
						if (Util.getMapString(serMap, "priceType").equals("1")) {
							if (!Util.getOwnerId(EntListActivity.this, false).equals("")) {
								if (Util.getMapString(Global.defaultCar, "carId").equals("")) {
									// Without a default car no order is sent; a toast asks the
									// user to add one.
									Log.makeToast(EntListActivity.this, "请添加默认车辆信息");
									return;
								}
								// The reply comes back as tag 156 in onResponse, which opens the
								// payment screen.
								httpMgr.CreateOrder(Util.getOwnerId(EntListActivity.this, false),
										Util.getMapString(serMap, "entId"), Util.getMapString(Global.defaultCar, "carId"),
										Util.getMapString(serMap, "entSerId"), "1", "", "");
							}
						} else {
							intent = new Intent(EntListActivity.this, MerchandiseActivity.class);
							intent.putExtra("entId", Util.getMapString(serMap, "entId"));
							intent.putExtra("id", Util.getMapString(serMap, "entSerId"));
							intent.putExtra("type", "1");
							startActivity(intent);
						}
						break;
					}
				}
			};

			vh.rl_tc4.setOnClickListener(click);
			vh.tv_tc_btn4.setOnClickListener(click);

			return convertView;
		}

		class ViewHolder {
			TextView tv_tc_name4;
			TextView tv_tc_price4;
			TextView tv_tc_old_price4;
			RelativeLayout rl_tc4;
			TextView tv_tc_btn4;
			TextView tv_tc_zc4;
		}

	}
}
