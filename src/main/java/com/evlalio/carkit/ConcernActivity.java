/*
 * Shows the owner's followed businesses as a paged list with load-more and refresh, and each row
 * has a button that sends a DelectCollectEnt request for that row. Results come back to onResponse
 * by tag. Tag 151 carries a page of entInfoList; a successful tag 135 result reloads from page 1.
 * pageNum is the next page to fetch: it resets to 1 for the first load and on refresh, and goes up
 * only after a page arrives. Tapping a row opens MarketInfoActivity for its entId, and the
 * top-right button passes the loaded list to the map screen.
 */
package com.evlalio.carkit;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlalio.global.Global;
import com.evlalio.util.ImageLoader;
import com.evlalio.util.Log;
import com.evlalio.util.ResultCode;
import com.evlalio.util.Util;
import com.evlalio.view.CircleImageView;
import com.evlalio.view.LoadListView;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConcernActivity extends BaseActivity implements AdapterView.OnItemClickListener, LoadListView.OnLoadListener {

	private ImageLoader imgLoader;
	private LoadListView lv;
	private MyAdapter adapter;
	private List<Map<String, Object>> list;
	/**
	 * Both are sent to the server as strings.
	 */
	private int pageNum = 1, pageSize = 15;

	@Override
	public void onResponse(int tag, String objs) {
		String rCode = "";
		try {
			JSONObject json = new JSONObject(objs);
			rCode = json.getString("resultCode");
			if (rCode.equals("0000")) {
				switch (tag) {
				case 135:
					// Reloads page 1 so the list reflects the change.
					pageNum = 1;
					httpMgr.QueryOwnerAttendEnt(Util.getOwnerId(this, false), pageNum + "", pageSize + "", true);
					break;
				case 151:
					lv.loadComplete();
					List<Map<String, Object>> entList = Util
							.jsonArray2List(json.getJSONArray("entInfoList"));
					// A short page ends paging: with pageSize 15, a page of 9 calls haveNoMore.
					if (entList == null || entList.isEmpty() || entList.size() < pageSize) {
						lv.haveNoMore();
					}
					// Page 1 replaces the list and later pages append to it.
					if (pageNum == 1) {
						list = entList;
					} else {
						list.addAll(entList);
					}
					pageNum++;
					adapter.notifyDataSetChanged();
					break;
				}
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached on a non-"0000" code or a parse error; a failed page only stops the loading
		// indicator.
		switch (tag) {
		case 135:
			Log.makeToast(this, ResultCode.getFailedMsg(rCode));
			break;
		case 151:
			lv.loadComplete();
			break;
		}
	}

	@Override
	public void onFailed(String message, int status, int tag) {
		switch (tag) {
		case 135:
			Log.makeToast(this, ResultCode.getFailedMsg(""));
			break;
		case 151:
			lv.loadComplete();
			break;
		}
	}

	@Override
	public int setContent() {
		return R.layout.activity_concern;
	}

	@Override
	public void setTop() {
		top_center.setText(getString(R.string.my_concern));
		top_left_img.setImageResource(R.drawable.ic_back_arrow);
		top_right_img.setImageResource(R.drawable.find_top_loc);
	}

	@Override
	public void initView() {
		imgLoader = new ImageLoader(this, R.drawable.icon);
		lv = (LoadListView) findViewById(R.id.concern_lv);
		lv.setOnLoadListener(this);
		pageNum = 1;
		httpMgr.QueryOwnerAttendEnt(Util.getOwnerId(this, true), pageNum + "",
				pageSize + "", true);
		// The adapter reads the outer list field on every call, so it shows 0 rows until the first
		// page sets list.
		adapter = new MyAdapter();
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
	}

	@Override
	public void onTopLeftClick() {
		finish();
	}

	@Override
	public void onTopRightClick() {
		// Does nothing until a page has loaded.
		if (list != null) {
			Intent intent = new Intent(this, BaiduMapActivity.class);
			intent.putExtra("objs", Util.listMap2JsonString(list));
			startActivity(intent);
		}
	}

	@Override
	public void onOtherClick(View v) {
		switch (v.getId()) {
		case R.id.concern_item_btn:
			// The tag holds the entId that getView stored on this row's button.
			httpMgr.DelectCollectEnt(v.getTag().toString(), Util.getOwnerId(this, false));
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Looks the row up through the adapter, which returns the list entry for that position.
		String entId = Util.getMapString((Map<String, Object>) parent.getAdapter().getItem(position), "entId");
		Intent intent = new Intent(this, MarketInfoActivity.class);
		intent.putExtra("entId", entId);
		startActivity(intent);
	}

	@Override
	public void onLoad() {
		// Requests the page after the last one received, because pageNum was advanced when that
		// page arrived.
		httpMgr.QueryOwnerAttendEnt(Util.getOwnerId(this, false), pageNum + "", pageSize + "", false);
	}

	@Override
	public void onRefresh() {
		pageNum = 1;
		httpMgr.QueryOwnerAttendEnt(Util.getOwnerId(this, false), pageNum + "", pageSize + "", true);
	}

	private class MyAdapter extends BaseAdapter {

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
			// Reuses recycled rows and keeps their child views in a ViewHolder stored as the row's
			// tag.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = LayoutInflater.from(ConcernActivity.this).inflate(R.layout.concern_item, null);
				vh.civ = (CircleImageView) convertView.findViewById(R.id.concern_item_img);
				vh.dot = (ImageView) convertView.findViewById(R.id.concern_item_dot);
				vh.redpack = (ImageView) convertView.findViewById(R.id.concern_item_redpack);
				vh.coupon = (ImageView) convertView.findViewById(R.id.concern_item_coupon);
				vh.name = (TextView) convertView.findViewById(R.id.concern_item_name);
				vh.address = (TextView) convertView.findViewById(R.id.concern_item_address);
				vh.distance = (TextView) convertView.findViewById(R.id.concern_item_distance);
				vh.btn = (TextView) convertView.findViewById(R.id.concern_item_btn);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			Map<String, Object> map = getItem(position);
			// The logo gets the same screen-scaled 90 px size as the car image on the car info
			// screen.
			vh.civ.setLayoutParams(new RelativeLayout.LayoutParams(Global.widthVal * 90/1080, Global.heightVal * 90/1920));
			imgLoader.DisplayImage(Global.imgUrl + Util.getMapString(map, "logo"), vh.civ, 0, 0, true);
			vh.name.setText(Util.getMapString(map, "entName"));
			vh.address.setText(Util.getMapString(map, "address"));
			if (Util.getMapString(map, "isHaveRedpack").equals("1")) {
				vh.redpack.setVisibility(View.VISIBLE);
			} else {
				vh.redpack.setVisibility(View.GONE);
			}
			if (Util.getMapString(map, "isHaveCoupon").equals("1")) {
				vh.coupon.setVisibility(View.VISIBLE);
			} else {
				vh.coupon.setVisibility(View.GONE);
			}
			// unreadnum must parse as an integer; any count above 0 shows the dot.
			if (Integer.parseInt(Util.getMapString(map, "unreadnum")) > 0) {
				vh.dot.setVisibility(View.VISIBLE);
			} else {
				vh.dot.setVisibility(View.GONE);
			}
			// A position of exactly 0.0 in both latitude and longitude shows "--"; otherwise the
			// distance is taken from the stored global position.
			if (Double.parseDouble(Util.getMapNumString(map, "latitude")) == 0.0 && Double.parseDouble(Util.getMapNumString(map, "longitude")) == 0.0) {
				vh.distance.setText("--");
			} else {
				vh.distance.setText(Util.gps2mString(
						Double.parseDouble(Util.getMapNumString(map, "latitude")),
						Double.parseDouble(Util.getMapNumString(map, "longitude")),
						Global.latitude, Global.longitude));
			}
			// The button carries the row's entId for onOtherClick, with the activity as its
			// listener.
			vh.btn.setTag(Util.getMapString(map, "entId"));
			vh.btn.setOnClickListener(ConcernActivity.this);
			return convertView;
		}

		private class ViewHolder {
			CircleImageView civ;
			ImageView dot, redpack, coupon;
			TextView name, address, distance, btn;
		}
	}

}
