/*
 * Searches enterprises by keyword together with a service-category filter, an area filter and a
 * sort order, and shows them in a paged list whose rows each hold their own list of services. The
 * filter and page fields are shared state: every SearchEnt call reads their current values, and
 * each reply comes back through onResponse or onFailed under an integer tag. The two filter tabs
 * share one two-level panel. Its left and right lists are filled from HttpCache when a copy exists
 * and fetched otherwise, with at most one child-list request of each kind sent from a row click at
 * a time. Typed keywords are saved to a cached search history, which a list under the search box
 * offers again, filtered as the user types.
 */
package com.evlalio.carkit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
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
import android.widget.EditText;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends Activity implements OnClickListener,
		OnItemClickListener, OnHttpListener, OnLoadListener {
	private String TAG = getClass().getSimpleName();
	LoadListView ent_lv;
	private List<Map<String, Object>> entList;
	LinearLayout tv_type;
	View topseritem;
	ImageView img_search;
	TextView tv_type_ser;
	ImageView img_type_ser;
	TextView tv_type_area;
	ImageView img_type_area;
	TextView tv_type_orderby;
	ImageView img_type_orderby;
	private ImageLoader imgLoader;
	private HttpManager httpMgr;
	private HttpCache cache;
	/**
	 * Current service-category filter. "0" means no category, which matches the id of the
	 * catch-all entry that onResponse puts at the top of the fetched category list.
	 */
	private String topSerItemCatId = "0";
	/**
	 * Service item within topSerItemCatId. "0" is the catch-all row of the right-hand list.
	 */
	private String serItemId = "0";
	/**
	 * District filter. "0" means the whole city. The value also keys the cached business-circle
	 * list.
	 */
	private String district = "0";
	/**
	 * Business-circle filter within district. "0" means the whole district.
	 */
	private String bussinessId = "0";
	/**
	 * Sort order sent to SearchEnt, one-based against Global.findSortType: the entry at index i
	 * sets it to i + 1.
	 */
	private String sortType = "1";
	/**
	 * Decides which filter tab owns the two-level panel. Replies for the other tab are cached but
	 * not shown, and RLAdapter picks its text keys by this value.
	 */
	private String searchType = "1";// 1：一级分类 area：地区 sort：排序
	/**
	 * Kept in step with the search box by the TextWatcher, but first set from the intent, so it
	 * starts as whatever the caller passed.
	 */
	private String keyword = "";
	/**
	 * Rows of the two-level panel: parent rows (categories or districts) on the left and the
	 * children of the picked parent on the right. RLAdapter reads these fields directly, so
	 * replacing them needs only a notify.
	 */
	private List<Map<String, Object>> leftList;
	private List<Map<String, Object>> rightList;
	private RLAdapter lAdapter;
	private RLAdapter rAdapter;
	ListView left_lv;
	ListView right_lv;
	private String leftName;
	/**
	 * Next page to request. Every new search resets it to 1 and each successful search reply adds
	 * one, so onLoad asks for the page after the last one received.
	 */
	private int pageNum = 1;
	/**
	 * Page length. A reply shorter than this marks the end of the results.
	 */
	private int pageSize = 10;
	EditText et_search;
	TextView tv_clear;
	ListView record_lv;
	View record;
	/**
	 * HttpCache key under which the search history is stored as a JSON list of maps, each with one
	 * "keyword" entry.
	 */
	private String RECORDNAME = "search_record";
	private List<Map<String, Object>> recordList;
	/**
	 * Sort popup. It is built once, on first use, and after that is only shown again.
	 */
	private PopupWindow popup;
	/**
	 * The category and the district whose lists are being fetched, null when none is. One request
	 * of each is out at a time, so its reply is stored under what was asked for.
	 */
	private String itemCatId, circleDistrict;

	/**
	 * Wires every view and listener, then loads the history. A search runs at once only when the
	 * intent carries "more". Otherwise the results stay empty until the user searches or filters.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search);
		findViewById(R.id.search_top_back).setOnClickListener(this);
		httpMgr = new HttpManager(this);
		httpMgr.setListener(this);
		cache = new HttpCache();
		imgLoader = new ImageLoader(this, R.drawable.icon);
		ent_lv = (LoadListView) this.findViewById(R.id.search_ent_lv);
		ent_lv.setOnLoadListener(this);
		img_search = (ImageView) findViewById(R.id.search_top_search);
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
		et_search = (EditText) findViewById(R.id.search_top_edit);
		tv_clear = (TextView) findViewById(R.id.search_top_clear);
		record_lv = (ListView) findViewById(R.id.search_record_listview);
		topseritem.setOnClickListener(this);
		img_search.setOnClickListener(this);
		tv_clear.setOnClickListener(this);
		record = findViewById(R.id.search_record);
		// The filter panel is 60 percent of Global.heightVal tall, e.g. 1920 px gives 1152 px.
		findViewById(R.id.find_type_layout).setLayoutParams(
				new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						Global.heightVal * 6 / 10));
		findViewById(R.id.find_type_ser).setOnClickListener(this);
		findViewById(R.id.find_type_area).setOnClickListener(this);
		findViewById(R.id.find_type_orderby).setOnClickListener(this);
		findViewById(R.id.search_content).setOnClickListener(this);
		findViewById(R.id.search_top_loc).setOnClickListener(this);
		left_lv.setOnItemClickListener(this);
		right_lv.setOnItemClickListener(this);
		// One listener serves all four lists, and these tags are how onItemClick tells them apart.
		left_lv.setTag("left");
		right_lv.setTag("right");
		ent_lv.setTag("ent");
		keyword = getIntent().getStringExtra("keyword");
		// A history found in the cache is shown at once. Without one, an empty list is used, and
		// searches add to it.
		recordList = cache.getCacheForList(RECORDNAME, false, this);
		if (recordList == null) {
			recordList = new ArrayList<Map<String, Object>>();
			Log.d(TAG, "recordList is null");
		} else {
			record.setVisibility(View.VISIBLE);
		}
		record_lv.setTag("record");
		// Final so the TextWatcher below can refilter it as the keyword changes.
		final RecordAdapter adapter = new RecordAdapter();
		record_lv.setAdapter(adapter);
		record_lv.setOnItemClickListener(this);
		// Focus on the box shows the history and the clear button in place of the map button.
		// Losing focus reverses this.
		et_search
				.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							record.setVisibility(View.VISIBLE);
							findViewById(R.id.search_top_loc).setVisibility(
									View.INVISIBLE);
							tv_clear.setVisibility(View.VISIBLE);
						} else {
							record.setVisibility(View.GONE);
							findViewById(R.id.search_top_loc).setVisibility(
									View.VISIBLE);
							tv_clear.setVisibility(View.INVISIBLE);
						}
					}
				});
		// Enter runs page 1 of the search and stores the keyword in the history. It acts on key
		// down only, so one press searches once.
		et_search.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					pageNum = 1;
					httpMgr.SearchEnt(Global.cityMap.get("regionId").toString(),
							district, bussinessId, sortType, topSerItemCatId,
							serItemId, keyword, "", "1", pageNum + "", pageSize
									+ "", true);
					// The keyword is stored only if no history entry equals it and it is not
					// empty. The whole list is then written back to the cache.
					boolean addCache = true;
					for (Map<String, Object> map : recordList) {
						if (map.get("keyword").toString().equals(keyword))
							addCache = false;
					}
					if (addCache && !keyword.equals("")) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("keyword", keyword);
						recordList.add(map);
						cache.setCache(RECORDNAME,
								Util.listMap2JsonString(recordList),
								SearchActivity.this);
					}
					// Focus moves to the top bar so the box loses it. Through the focus listener,
					// this hides the history.
					et_search.clearFocus();
					findViewById(R.id.search_top).setFocusable(true);
					findViewById(R.id.search_top).setFocusableInTouchMode(true);
					return true;
				}
				return false;
			}
		});
		et_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Every edit updates the search keyword and refilters the history list. The search
				// itself waits for Enter, the search button or a history pick.
				keyword = s.toString();
				adapter.update();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Opened with "more": the category and item filters come from the intent, and the first
		// page is fetched without showing the history.
		if (getIntent().getBooleanExtra("more", false)) {
			record.setVisibility(View.GONE);
			topSerItemCatId = getIntent().getStringExtra("serItemCatId");
			serItemId = getIntent().getStringExtra("serItemId");
			pageNum = 1;
			httpMgr.SearchEnt(Util.getMapString(Global.cityMap, "regionId"),
					district, bussinessId, sortType, topSerItemCatId, serItemId,
					keyword, "", "1", pageNum + "", pageSize + "", true);
		}
	}

	/**
	 * Every click first returns all three tab headers to the gray, closed look and hides the
	 * filter panel. Only the tab clicked, if any, is then highlighted again with the selected
	 * color loaded below.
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
		case R.id.search_top_back:
			finish();
			break;
		case R.id.search_top_clear:
			et_search.setText("");
			et_search.clearFocus();
			findViewById(R.id.search_top).setFocusable(true);
			findViewById(R.id.search_top).setFocusableInTouchMode(true);
			break;
		// Collects each result's entInfo JSON into a list and hands it to the map screen as one
		// JSON string. Rows whose entInfo does not parse are skipped, and with no results yet the
		// list is empty.
		case R.id.search_top_loc:
			List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
			if (entList != null) {
				for (Map<String, Object> map : entList) {
					try {
						Map<String, Object> entinfo = Util.json2Map(new JSONObject(Util
								.getMapString(map, "entInfo")));
						l.add(entinfo);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			Intent intent = new Intent(this, BaiduMapActivity.class);
			intent.putExtra("objs", Util.listMap2JsonString(l));
			startActivity(intent);
			break;
		// Same search-and-record steps as the Enter key. It also hides the history and restores
		// the map button directly, without waiting for the focus listener.
		case R.id.search_top_search:
			et_search.clearFocus();
			findViewById(R.id.search_top).setFocusable(true);
			findViewById(R.id.search_top).setFocusableInTouchMode(true);
			record.setVisibility(View.GONE);
			findViewById(R.id.search_top_loc).setVisibility(View.VISIBLE);
			tv_clear.setVisibility(View.INVISIBLE);
			pageNum = 1;
			httpMgr.SearchEnt(Global.cityMap.get("regionId").toString(),
					district, bussinessId, sortType, topSerItemCatId, serItemId,
					keyword, "", "1", pageNum + "", pageSize + "", true);
			boolean addCache = true;
			for (Map<String, Object> map : recordList) {
				if (map.get("keyword").toString().equals(keyword))
					addCache = false;
			}
			if (addCache && !keyword.equals("")) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("keyword", keyword);
				recordList.add(map);
				cache.setCache(RECORDNAME,
						Util.listMap2JsonString(recordList), SearchActivity.this);
			}
			break;
		// Opens the category panel. leftIndex 0 highlights the first row, and the right list stays
		// empty until a category is picked.
		case R.id.find_type_ser:
			searchType = "1";
			leftIndex = 0;
			tv_type_ser.setTextColor(color);
			topseritem.setVisibility(View.VISIBLE);
			img_type_ser.setImageResource(R.drawable.find_type_down_sel);
			// Cached categories fill the left list at once. Otherwise they are requested, and
			// onResponse fills the list under tag 120 if this tab is still open. Both adapters are
			// notified because the list sizes may have changed.
			leftList = cache.getCacheForList("GetTopSerItemCat", true, this);
			rightList = null;
			// Both lists may have changed size: the lists on screen are told before their next
			// layout.
			if (rAdapter != null) {
				rAdapter.notifyDataSetChanged();
			}
			if (leftList == null || leftList.isEmpty()) {
				httpMgr.GetTopSerItemCat();
				if (lAdapter != null) {
					lAdapter.notifyDataSetChanged();
				}
			} else {
				lAdapter = new RLAdapter(true);
				left_lv.setAdapter(lAdapter);
			}
			break;
		// Same flow as the category tab, using the districts of the current city, cached per city
		// region id.
		case R.id.find_type_area:
			leftIndex = 0;
			searchType = "area";
			topseritem.setVisibility(View.VISIBLE);
			tv_type_area.setTextColor(color);
			img_type_area.setImageResource(R.drawable.find_type_down_sel);
			rightList = null;
			leftList = cache.getCacheForList(
					"GetDistrictByCity"
							+ Global.cityMap.get("regionId").toString(), false,
					this);
			if (rAdapter != null) {
				rAdapter.notifyDataSetChanged();
			}
			if (leftList == null || leftList.isEmpty()) {
				httpMgr.GetDistrictByCity(Global.cityMap.get("regionId")
						.toString());
				if (lAdapter != null) {
					lAdapter.notifyDataSetChanged();
				}
			} else {
				lAdapter = new RLAdapter(true);
				left_lv.setAdapter(lAdapter);
			}
			break;
		// The sort tab uses the popup instead of the panel. The popup's dismiss listener turns the
		// header gray again.
		case R.id.find_type_orderby:
			searchType = "sort";
			showPopupWindow();
			tv_type_orderby.setTextColor(color);
			img_type_orderby.setImageResource(R.drawable.find_type_down_sel);
			break;
		default:
			break;
		}
	}

	/**
	 * Sort popup as a list, one third of the screen wide and dropped two thirds across the order
	 * header: with widthVal 1080 it is 360 px wide at offset 720. It shares the popup field with
	 * showPopupWindow, and each builds it only when that field is null, so whichever is called
	 * first fixes its content.
	 */
	private void showPopupWindow1() {
		if (popup == null) {
			View view = LayoutInflater.from(this).inflate(R.layout.find_sort,
					null);
			popup = new PopupWindow(view, Global.widthVal / 3,
					LayoutParams.WRAP_CONTENT);
			// The background drawable lets outside touches dismiss the popup on platforms that
			// need one for setOutsideTouchable to work.
			popup.setBackgroundDrawable(new BitmapDrawable());
			popup.setOutsideTouchable(true);
			ListView lv = (ListView) view.findViewById(R.id.find_sort_lv);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					R.layout.lv_text_item, R.id.lv_item_text,
					Global.findSortType);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView,
						int position, long rowId) {
					tv_type_orderby.setText(Global.findSortType[position]);
					// List positions are zero-based and sort types one-based: position 2 sends
					// "3".
					sortType = (position + 1) + "";
					pageNum = 1;
					httpMgr.SearchEnt(Global.cityMap.get("regionId").toString(),
							district, bussinessId, sortType, topSerItemCatId,
							serItemId, keyword, "", "1", pageNum + "", pageSize
									+ "", true);
					popup.dismiss();
				}
			});
			popup.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					tv_type_orderby.setTextColor(getResources().getColor(
							R.color.color_tab_gray));
					img_type_orderby
							.setImageResource(R.drawable.find_type_down_nor);
				}
			});
		}
		popup.showAsDropDown(tv_type_orderby, Global.widthVal * 2 / 3, 0);
	}

	/**
	 * Full-width sort popup with six fixed entries, dropped under the tab bar. Entry n sets
	 * sortType to n and runs page 1 of the search.
	 */
	private void showPopupWindow() {
		if (popup == null) {
			View view = LayoutInflater.from(this).inflate(
					R.layout.popup_sorttype, null);
			popup = new PopupWindow(view, Global.widthVal,
					LayoutParams.WRAP_CONTENT);
			popup.setBackgroundDrawable(new BitmapDrawable());
			popup.setOutsideTouchable(true);

			TextView tv1 = (TextView) view.findViewById(R.id.popup_sort1);
			TextView tv2 = (TextView) view.findViewById(R.id.popup_sort2);
			TextView tv3 = (TextView) view.findViewById(R.id.popup_sort3);
			TextView tv4 = (TextView) view.findViewById(R.id.popup_sort4);
			TextView tv5 = (TextView) view.findViewById(R.id.popup_sort5);
			TextView tv6 = (TextView) view.findViewById(R.id.popup_sort6);
			// Global.findSortType must hold at least six labels, since they are read by index here
			// and in the click handler.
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
					// This step runs even for an unmatched id. In that case the search repeats
					// with the sort type unchanged.
					pageNum = 1;
					httpMgr.SearchEnt(Global.cityMap.get("regionId").toString(),
							district, bussinessId, sortType, topSerItemCatId,
							serItemId, keyword, "", "1", pageNum + "", pageSize
									+ "", true);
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
					tv_type_orderby.setTextColor(getResources().getColor(
							R.color.color_tab_gray));
					img_type_orderby
							.setImageResource(R.drawable.find_type_down_nor);
				}
			});
		}
		popup.showAsDropDown(tv_type, 0, 0);
	}

	/**
	 * Result rows over entList. The field is read on every call, so onResponse can replace or
	 * extend the list and then set a new adapter.
	 */
	class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return entList == null ? 0 : entList.size();
		}

		@Override
		public Map<String, Object> getItem(int position) {
			return entList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder vh;
			if (view == null) {
				vh = new ViewHolder();
				view = LayoutInflater.from(SearchActivity.this).inflate(
						R.layout.find_org, null);
				vh.civ = (CircleImageView) view
						.findViewById(R.id.find_market_img);
				vh.img_redpack = (ImageView) view
						.findViewById(R.id.find_market_redpack);
				vh.img_coupon = (ImageView) view
						.findViewById(R.id.find_market_coupon);
				vh.tv_name = (TextView) view.findViewById(R.id.find_market_name);
				vh.tv_address = (TextView) view
						.findViewById(R.id.find_market_loc_tx);
				vh.tv_distance = (TextView) view
						.findViewById(R.id.find_market_distance);
				vh.rating = (RatingBar) view
						.findViewById(R.id.find_market_rating);
				vh.ser_lv = (ListViewForScrollView) view
						.findViewById(R.id.find_org_ser_lv);
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}
			// A row without enterprise info is kept blank: the ListView needs a view for every row.
			view.setVisibility(View.INVISIBLE);
			try {
				final Map<String, Object> map = getItem(position);
				// entInfo is itself a JSON string inside the row. A parse error ends the row early
				// and leaves it invisible.
				final Map<String, Object> entinfo = Util.json2Map(new JSONObject(map
						.get("entInfo").toString()));
				if (entinfo == null || entinfo.isEmpty()) {
					return view;
				}
				view.setVisibility(View.VISIBLE);
				// The logo size scales a 90 px design on a 1080 x 1920 base: on a 720 x 1280
				// screen it is 60 x 60 px.
				vh.civ.setLayoutParams(new RelativeLayout.LayoutParams(
						Global.widthVal * 90 / 1080, Global.heightVal * 90 / 1920));
				imgLoader.DisplayImage(Global.imgUrl
						+ Util.getMapString(entinfo, "logo"), vh.civ, 0, 0, false);
				// Any value other than "0" shows the red-packet badge. The coupon badge below
				// follows the same rule.
				if (entinfo.get("isHaveRedpack").toString().equals("0"))
					vh.img_redpack.setVisibility(View.GONE);
				else
					vh.img_redpack.setVisibility(View.VISIBLE);
				if (entinfo.get("isHaveCoupon").toString().equals("0"))
					vh.img_coupon.setVisibility(View.GONE);
				else
					vh.img_coupon.setVisibility(View.VISIBLE);
				vh.tv_name.setText(entinfo.get("entName").toString());
				vh.tv_address.setText(entinfo.get("address").toString());
				// Distance from the position stored in Global to the enterprise's coordinates,
				// formatted by Util.gps2mString from the numeric strings that getMapNumString
				// returns.
				vh.tv_distance.setText(Util.gps2mString(
						Global.latitude,
						Global.longitude,
						Double.parseDouble(Util.getMapNumString(entinfo, "latitude")),
						Double.parseDouble(Util.getMapNumString(entinfo, "longitude"))));
				vh.rating.setRating(Float.parseFloat(Util.getMapNumString(entinfo,
						"scoreValue")));

				// Each service is stamped with the enterprise id and type "1", which SERAdapter's
				// click handler puts into its intents.
				List<Map<String, Object>> entSerList = Util
						.jsonArray2List(new JSONArray(Util.getMapArrayString(map,
								"entSerList")));
				for (Map<String, Object> m : entSerList) {
					m.put("entId", Util.getMapString(entinfo, "entId"));
					m.put("type", "1");
				}
				// A new adapter is made on each bind, so a recycled row never keeps the services
				// of the enterprise it showed before.
				SERAdapter adapter = new SERAdapter(entSerList);
				vh.ser_lv.setAdapter(adapter);

				// Only the shop header area opens the enterprise page, passing entId.
				OnClickListener click = new OnClickListener() {
					@Override
					public void onClick(View v) {
						int id = v.getId();
						switch (id) {
						case R.id.find_org_market:
							Intent intent = new Intent(SearchActivity.this,
									MarketInfoActivity.class);
							intent.putExtra("entId", entinfo.get("entId").toString());
							startActivity(intent);
							break;
						default:
							break;
						}
					}
				};

				view.findViewById(R.id.find_org_market).setOnClickListener(click);
			} catch (JSONException e) {
				e.printStackTrace();
				return view;
			}
			return view;
		}

		/**
		 * Keeps the row's child views on the view's tag, so findViewById runs only when a row is
		 * inflated.
		 */
		class ViewHolder {
			CircleImageView civ;
			ImageView img_redpack;
			ImageView img_coupon;
			TextView tv_name;
			TextView tv_address;
			TextView tv_distance;
			RatingBar rating;
			ListViewForScrollView ser_lv;
		}
	}

	/**
	 * Each reply is parsed first. A resultCode of "0000" is handled by the first switch, whose
	 * cases all return. The second switch therefore runs only for another code, a JSON error, or a
	 * tag with no success case.
	 */
	@Override
	public void onResponse(int tag, String objs) {
		String rCode = "";
		try {
			JSONObject json = new JSONObject(objs);
			rCode = json.getString("resultCode");
			if (rCode.equals("0000")) {
				String tmp;
				switch (tag) {
				// Page 1 replaces the results. A later page is appended and the list is scrolled
				// to the last old row: with 10 rows loaded plus a page of 10, position 9 is
				// selected.
				case 119:// search results
					int size = 0;
					ent_lv.loadComplete();
					List<Map<String, Object>> list = Util.jsonArray2List(json
							.getJSONArray("searchEntList"));
					if (pageNum == 1) {
						entList = list;
					} else if (list != null && !list.isEmpty()) {
						size = entList.size() - 1;
						entList.addAll(list);
					}
					// Fewer than pageSize rows (e.g. 7 of 10), or none at all, marks the end, so
					// the footer stops loading.
					if (list == null || list.size() < pageSize) {
						ent_lv.haveNoMore();
					}
					ent_lv.setAdapter(new MyAdapter());
					ent_lv.setSelection(size);
					// Advanced only on success, so a failed page is asked for again by the next
					// onLoad.
					pageNum++;
					return;
				case 120:// top service categories
					// The array text has the entry below spliced in at its front. onItemClick
					// treats that entry's id 0 as clearing the filter.
					tmp = json.getString("serItemCatList");
					// prepend an "all" entry with id 0
					tmp = "[{\"catName\":\"全部类别\",\"serItemCatId\":0},"
							+ tmp.substring(1, tmp.length());
					JSONArray array = new JSONArray(tmp);
					// The list with its catch-all entry is cached whatever tab is open, and shown
					// only if the category tab still is.
					cache.setCache("GetTopSerItemCat", array.toString(),
							SearchActivity.this);
					if (searchType.equals("1")) {
						leftList = Util.jsonArray2List(array);
						if (lAdapter == null) {
							lAdapter = new RLAdapter(true);
							left_lv.setAdapter(lAdapter);
						}
						lAdapter.notifyDataSetChanged();
					}
					return;
				case 121:// service items of a category
					// Same splice, with a catch-all item that makes a right-hand click search the
					// whole category.
					tmp = json.getString("serItemList");
					tmp = "[{\"itemName\":\"全部\",\"serItemId\":0},"
							+ tmp.substring(1, tmp.length());
					array = new JSONArray(tmp);
					// The cache key is the category that was asked for, kept in itemCatId. A
					// category picked since then is asked for now, if it has no list yet.
					String asked = itemCatId;
					itemCatId = null;
					cache.setCache("GetSerItemByTopCat" + asked,
							array.toString(), SearchActivity.this);
					// The list is shown only if the category asked for is still the one picked.
					// Otherwise, if the picked category is not the catch-all and still has no
					// list, it is requested now, because onItemClick sends no second request while
					// one is out. Example: pick 5, then 8 before 5 answers. The list for 5 is
					// cached, then 8 is asked for.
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
					return;
				case 124:// districts of the city
					// Districts are cached under the current city's region id, the same key the
					// area tab reads.
					tmp = json.getString("districtList");
					tmp = "[{\"regionName\":\"全市\",\"regionId\":0},"
							+ tmp.substring(1, tmp.length());
					array = new JSONArray(tmp);
					cache.setCache("GetDistrictByCity"
							+ Global.cityMap.get("regionId").toString(),
							array.toString(), SearchActivity.this);
					if (searchType.equals("area")) {
						leftList = Util.jsonArray2List(array);
						if (lAdapter == null) {
							lAdapter = new RLAdapter(true);
							left_lv.setAdapter(lAdapter);
						}
						lAdapter.notifyDataSetChanged();
					}
					return;
				case 125:// business circles of a district
					tmp = json.getString("businessCircleList");
					tmp = "[{\"circleName\":\"全区\",\"businessCircleId\":0},"
							+ tmp.substring(1, tmp.length());
					array = new JSONArray(tmp);
					// As above, the key is the district that was asked for, kept in
					// circleDistrict.
					asked = circleDistrict;
					circleDistrict = null;
					cache.setCache("GetBusinessCircle" + asked,
							array.toString(), SearchActivity.this);
					// Same catch-up as for service items. The circles are shown only for the
					// district still picked; otherwise the picked district's circles are requested
					// if they are still missing.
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
					return;
				// The raw reply is passed whole to the payment screen, with an empty ticketId.
				case 156:// order created
					Intent intent = new Intent(SearchActivity.this,
							PayActivity.class);
					intent.putExtra("ticketId", "");
					intent.putExtra("objs", objs);
					startActivity(intent);
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Fallbacks for a non-success code or a reply that did not parse.
		switch (tag) {
		case 119:
			// On page 1 the results are cleared and an empty list is shown. On a later page,
			// loading stops and the view stays at the last row.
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
			// The category and district lists fall back to their cached copy while their tab is
			// still open. Nothing changes if no copy exists.
			if (searchType.equals("1")) {
				leftList = cache.getCacheForList("GetTopSerItemCat", false,
						SearchActivity.this);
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
			// Clearing the marker lets the next category click send a request again.
			itemCatId = null;
			if (searchType.equals("1")) {
				rightList = cache.getCacheForList("GetSerItemByTopCat"
						+ topSerItemCatId, false, SearchActivity.this);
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
				leftList = cache.getCacheForList("GetDistrictByCity"
						+ Global.cityMap.get("regionId").toString(), false, this);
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
				rightList = cache.getCacheForList("GetBusinessCircle"
						+ district, false, this);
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
			// The toast text is looked up from the returned code.
			Log.makeToast(this, ResultCode.getFailedMsg(rCode));
			break;
		}
	}

	/**
	 * Called for failed requests. It mirrors the fallbacks at the end of onResponse for most tags,
	 * but a failed later search page keeps the results and leaves the footer able to load.
	 */
	@Override
	public void onFailed(String message, int status, int tag) {
		switch (tag) {
		case 119:
			// A failed later page keeps the results already loaded, and the footer offers it
			// again.
			if (pageNum > 1) {
				ent_lv.loadComplete();
				break;
			}
			// A failed first page empties the results list.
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
			// The in-flight marker is cleared even when the tab has changed, so a later pick can
			// send a request.
			itemCatId = null;
			if (!searchType.equals("1")) {
				break;
			}
			rightList = cache.getCacheForList("GetSerItemByTopCat"
					+ topSerItemCatId, false, this);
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
				rightList = cache.getCacheForList("GetBusinessCircle"
						+ district, false, this);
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
			Log.makeToast(this, ResultCode.getFailedMsg(""));
			break;
		}
	}

	/**
	 * Position of the highlighted parent row. A right-hand click rereads the parent's id from
	 * leftList at this index, so the index must stay in step with leftList.
	 */
	private int leftIndex = 0;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long rowId) {
		// The tag set in onCreate says which list was clicked.
		String tag = parent.getTag().toString();
		if (tag.equals("left")) {
			// The parent row is highlighted at once, before its children arrive.
			leftIndex = position;
			lAdapter.notifyDataSetChanged();
			if (searchType.equals("1")) {
				leftName = leftList.get(position).get("catName").toString();
				String id = leftList.get(position).get("serItemCatId")
						.toString();
				// The catch-all category clears both service filters, closes the panel, resets the
				// header label and searches page 1 at once, sending null as the item id.
				if (id.equals("0")) {
					tv_type_ser.setTextColor(getResources().getColor(
							R.color.color_tab_gray));
					img_type_ser.setImageResource(R.drawable.find_type_down_nor);
					serItemId = "0";
					topSerItemCatId = "0";
					topseritem.setVisibility(View.GONE);
					tv_type_ser.setText(getString(R.string.find_type_server));
					pageNum = 1;
					httpMgr.SearchEnt(
							Global.cityMap.get("regionId").toString(), district,
							bussinessId, sortType, topSerItemCatId, null,
							keyword, "", "1", pageNum + "", pageSize + "", true);
					return;
				}
				// Remembered now, so the response for the child list is shown only while this
				// category is still the one picked.
				topSerItemCatId = id;
				rightList = cache.getCacheForList(
						"GetSerItemByTopCat" + id, true, this);
				// With no cached child list, the right side is shown empty and a request is sent
				// unless one is already out. The reply handler then catches up with this pick.
				if (rightList == null || rightList.isEmpty()) {
					if (rAdapter != null) {
						rAdapter.notifyDataSetChanged();
					}
					if (itemCatId == null) {
						httpMgr.GetSerItemByTopCat(itemCatId = id);
					}
					return;
				}
			} else {
				leftName = leftList.get(position).get("regionName").toString();
				String id = leftList.get(position).get("regionId").toString();
				// The whole-city row clears district and circle, closes the panel and searches at
				// once, sending null as the circle id.
				if (id.equals("0")) {
					tv_type_area.setTextColor(getResources().getColor(
							R.color.color_tab_gray));
					img_type_area.setImageResource(R.drawable.find_type_down_nor);
					bussinessId = "0";
					district = "0";
					topseritem.setVisibility(View.GONE);
					tv_type_area.setText(getString(R.string.find_type_area));
					pageNum = 1;
					httpMgr.SearchEnt(
							Global.cityMap.get("regionId").toString(), district,
							null, sortType, topSerItemCatId, serItemId,
							keyword, "", "1", pageNum + "", pageSize + "", true);
					return;
				}
				district = id;
				rightList = cache.getCacheForList(
						"GetBusinessCircle" + id, true, this);
				if (rightList == null || rightList.isEmpty()) {
					if (rAdapter != null) {
						rAdapter.notifyDataSetChanged();
					}
					if (circleDistrict == null) {
						httpMgr.GetBusinessCircle(circleDistrict = id);
					}
					return;
				}
			}
			// Reached only when the child list came from the cache.
			if (rAdapter == null) {
				rAdapter = new RLAdapter(false);
				right_lv.setAdapter(rAdapter);
			}
			rAdapter.notifyDataSetChanged();
		} else if (tag.equals("right")) {
			// A child click closes the panel and resets both filter headers to gray before setting
			// the label of the pick.
			topseritem.setVisibility(View.GONE);
			tv_type_ser.setTextColor(getResources().getColor(
					R.color.color_tab_gray));
			img_type_ser.setImageResource(R.drawable.find_type_down_nor);
			tv_type_area.setTextColor(getResources().getColor(
					R.color.color_tab_gray));
			img_type_area.setImageResource(R.drawable.find_type_down_nor);
			// The parent id is reread from leftList at leftIndex, so it matches the highlighted
			// row. Picking the catch-all child (id 0) labels the tab with the parent's name.
			if (searchType.equals("1")) {
				topSerItemCatId = leftList.get(leftIndex).get("serItemCatId")
						.toString();
				serItemId = rightList.get(position).get("serItemId").toString();
				if (serItemId.equals("0")) {
					tv_type_ser.setText(leftName);
				} else {
					tv_type_ser.setText(rightList.get(position).get("itemName")
							.toString());
				}
			} else {
				district = leftList.get(leftIndex).get("regionId").toString();
				bussinessId = rightList.get(position).get("businessCircleId")
						.toString();
				if (bussinessId.equals("0")) {
					tv_type_area.setText(leftName);
				} else {
					tv_type_area.setText(rightList.get(position)
							.get("circleName").toString());
				}
			}
			pageNum = 1;
			httpMgr.SearchEnt(Global.cityMap.get("regionId").toString(),
					district, bussinessId, sortType, topSerItemCatId, serItemId,
					keyword, "", "1", pageNum + "", pageSize + "", true);
		} else if (tag.equals("record")) {
			// The history row's text becomes the keyword. setText also fires the TextWatcher,
			// which sets keyword again and refilters the history.
			keyword = (String) parent.getAdapter().getItem(position);
			et_search.setText(keyword);
			et_search.clearFocus();
			findViewById(R.id.search_top).setFocusable(true);
			findViewById(R.id.search_top).setFocusableInTouchMode(true);
			record.setVisibility(View.GONE);
			pageNum = 1;
			httpMgr.SearchEnt(Global.cityMap.get("regionId").toString(),
					district, bussinessId, sortType, topSerItemCatId, serItemId,
					keyword, "", "1", pageNum + "", pageSize + "", true);
		}
	}

	/**
	 * History rows filtered by the current keyword. An empty keyword shows every entry.
	 */
	private class RecordAdapter extends BaseAdapter {
		List<String> list;
		int padding;

		/**
		 * Keeps entries holding a value equal to the keyword, or all of them when the keyword is
		 * empty.
		 */
		public RecordAdapter() {
			if (recordList == null) {
				return;
			}
			list = new ArrayList<String>();
			for (Map<String, Object> map : recordList) {
				if (map.containsValue(keyword) || keyword.equals("")) {
					String msg = map.get("keyword").toString();
					Log.d(TAG, msg);
					list.add(msg);
				}
			}
			// The 10 dp padding is converted to pixels once and used by every row.
			padding = WidthHeightSet.dip2px(SearchActivity.this, 10);
		}

		/**
		 * Keeps entries whose keyword contains the typed text anywhere (e.g. "wash" matches "car
		 * wash"), then redraws.
		 */
		public void update() {
			if (recordList == null) {
				return;
			}
			list = new ArrayList<String>();
			for (Map<String, Object> map : recordList) {
				if (map.get("keyword").toString().indexOf(keyword) >= 0
						|| keyword.equals("")) {
					list.add(map.get("keyword").toString());
				}
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public String getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call.
			View view = LayoutInflater.from(SearchActivity.this).inflate(
					R.layout.lv_text_item, null);
			TextView tv = (TextView) view.findViewById(R.id.lv_item_text);
			tv.setText(getItem(position));
			tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			tv.setPadding(padding, padding, padding, padding);
			return view;
		}
	}

	/**
	 * Serves either side of the two-level panel from leftList or rightList, read afresh on each
	 * call, with text keys chosen by searchType.
	 */
	private class RLAdapter extends BaseAdapter {
		private boolean isLeft = true;

		public RLAdapter(boolean left) {
			isLeft = left;
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so the panel can be notified while a fetch is out.
			return isLeft ? leftList == null ? 0 : leftList.size()
					: rightList == null ? 0 : rightList.size();
		}

		@Override
		public Map<String, Object> getItem(int position) {
			return isLeft ? leftList.get(position) : rightList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(SearchActivity.this).inflate(
					R.layout.test_list_item_rl, null);
			TextView tv = (TextView) view.findViewById(R.id.text1);
			int padding = WidthHeightSet.dip2px(SearchActivity.this, 10);
			tv.setPadding(padding, padding, padding, padding);
			if (isLeft) {
				if (searchType.equals("1"))
					tv.setText(getItem(position).get("catName").toString());
				else
					tv.setText(getItem(position).get("regionName").toString());
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				// Only the row at leftIndex gets the highlight color; every other left row is
				// white.
				if (position == leftIndex) {
					view.setBackgroundColor(getResources().getColor(
							R.color.homepage_line));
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
	 * Footer load of the next page. pageNum is not reset here, and the last argument is false,
	 * where every other search in this class passes true.
	 */
	@Override
	public void onLoad() {
		httpMgr.SearchEnt(Util.getMapString(Global.cityMap, "regionId"),
				district, bussinessId, sortType, topSerItemCatId, serItemId,
				keyword, "", "1", pageNum + "", pageSize + "", false);
	}

	/**
	 * Pull-to-refresh starts again at page 1 with the current filters.
	 */
	@Override
	public void onRefresh() {
		pageNum = 1;
		httpMgr.SearchEnt(Util.getMapString(Global.cityMap, "regionId"),
				district, bussinessId, sortType, topSerItemCatId, serItemId,
				keyword, "", "1", pageNum + "", pageSize + "", true);
	}

	/**
	 * Service rows of one enterprise, shown inside a result row. It writes into the maps it is
	 * given.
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
				convertView = LayoutInflater.from(SearchActivity.this).inflate(
						R.layout.find_ser_item, null);
				vh.tv_tc_btn4 = (TextView) convertView
						.findViewById(R.id.find_org_tc_btn4);
				vh.tv_tc_name4 = (TextView) convertView
						.findViewById(R.id.find_org_tc_name4);
				vh.tv_tc_price4 = (TextView) convertView
						.findViewById(R.id.find_org_tc_price4);
				vh.tv_tc_old_price4 = (TextView) convertView
						.findViewById(R.id.find_org_tc_old_price4);
				vh.tv_tc_zc4 = (TextView) convertView
						.findViewById(R.id.find_org_tc_zc4);
				vh.rl_tc4 = (RelativeLayout) convertView
						.findViewById(R.id.find_org_tc4);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			final Map<String, Object> serMap = getItem(position);
			// type is set again on the shared map. MyAdapter has already stamped the same value.
			serMap.put("type", "1");
			// A non-empty priceBrief is shown in parentheses after the name: name A with brief B
			// shows as A(B).
			if (Util.getMapString(serMap, "priceBrief").equals("")) {
				vh.tv_tc_name4.setText(Util.getMapString(serMap, "serItemName"));
			} else {
				vh.tv_tc_name4.setText(Util.getMapString(serMap, "serItemName")
						+ "(" + Util.getMapString(serMap, "priceBrief") + ")");
			}
			// Type "1" shows the price, the original price struck through and the buy label. Type
			// "2" shows a low-high range and the second label. Any other type blanks both prices
			// and does not set the button text.
			if (Util.getMapString(serMap, "priceType").equals("1")) { // 一口价
				vh.tv_tc_price4.setText(getString(R.string.find_money)
						+ Util.getMapNumString(serMap, "price"));
				vh.tv_tc_btn4.setText(getString(R.string.buy_btn));
				vh.tv_tc_old_price4.setText(getString(R.string.find_money)
						+ Util.getMapNumString(serMap, "orgPrice"));
				vh.tv_tc_old_price4.getPaint().setFlags(
						Paint.STRIKE_THRU_TEXT_FLAG); // 设置中划线
			} else if (Util.getMapString(serMap, "priceType").equals("2")) { // 价格区间
				vh.tv_tc_old_price4.setText("");
				vh.tv_tc_price4.setText(getString(R.string.find_money)
						+ Util.getMapNumString(serMap, "lowPrice") + "-"
						+ Util.getMapNumString(serMap, "highPrice"));
				vh.tv_tc_btn4.setText(getString(R.string.buy_btn2));
			} else {
				vh.tv_tc_old_price4.setText("");
				vh.tv_tc_price4.setText("");
			}
			// saleType "2" shows the extra tag view; any other value hides it.
			if (Util.getMapString(serMap, "saleType").equals("2")) {
				vh.tv_tc_zc4.setVisibility(View.VISIBLE);
			} else {
				vh.tv_tc_zc4.setVisibility(View.GONE);
			}
			OnClickListener click = new OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = v.getId();
					switch (id) {
					// Tapping the row opens the service detail page with the enterprise and
					// service ids.
					case R.id.find_org_tc4:
						Intent intent = new Intent(SearchActivity.this,
								MerchandiseActivity.class);
						intent.putExtra("entId", serMap.get("entId").toString());
						intent.putExtra("id", serMap.get("entSerId").toString());
						intent.putExtra("type", "1");
						startActivity(intent);
						break;
					case R.id.find_org_tc_btn4:
						// For priceType "1" the button orders directly. With no owner id nothing
						// happens; with no default car a toast asks for one; otherwise CreateOrder
						// is sent, and its reply comes back through onResponse or onFailed. Other
						// price types open the detail page instead.
						if (Util.getMapString(serMap, "priceType").equals("1")) {
							if (!Util.getOwnerId(SearchActivity.this, false).equals("")) {
								if (Util.getMapString(Global.defaultCar, "carId").equals("")) {
									Log.makeToast(SearchActivity.this, "请添加默认车辆信息");
								} else {
									httpMgr.CreateOrder(Util.getOwnerId(SearchActivity.this,
											false), Util.getMapString(serMap,
											"entId"), Util.getMapString(Global.defaultCar,
											"carId"), Util.getMapString(serMap,
											"entSerId"), "1", "", "");
								}
							}
						} else {
							intent = new Intent(SearchActivity.this,
									MerchandiseActivity.class);
							intent.putExtra("entId",
									Util.getMapString(serMap, "entId"));
							intent.putExtra("id",
									Util.getMapString(serMap, "entSerId"));
							intent.putExtra("type", "1");
							startActivity(intent);
						}
						break;
					default:
						break;
					}
				}
			};
			// Listeners are rebound on each bind, so a recycled row acts on the service it now
			// shows.
			vh.rl_tc4.setOnClickListener(click);
			vh.tv_tc_btn4.setOnClickListener(click);
			return convertView;
		}

		class ViewHolder {
			TextView tv_tc_name4;
			TextView tv_tc_price4;
			TextView tv_tc_old_price4;
			TextView tv_tc_zc4;
			TextView tv_tc_btn4;
			RelativeLayout rl_tc4;
		}
	}

	/**
	 * StatService calls in onResume and onPause, paired, feed the Baidu statistics SDK's page
	 * tracking.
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
}
