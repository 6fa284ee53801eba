/*
 * Shows a paged list of comment entries requested through httpMgr.GetScoreInfo and handled in
 * onResponse under tag 159. init takes type and entId from the arguments, attaches the adapter and
 * asks for page 1. A successful response either replaces or extends the shared list, passes
 * scoreVolume to the host activity, and advances pageNum. onLoad then requests whatever page
 * pageNum points to, and onRefresh resets it to 1. MyAdapter draws rows straight from the list
 * field, so every change to that list is followed by notifyDataSetChanged.
 */
package com.evlalio.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evlalio.carkit.MarketCommentActivity1;
import com.evlalio.carkit.R;
import com.evlalio.global.Global;
import com.evlalio.util.Util;
import com.evlalio.view.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public class EntCommentFragment extends LoadListViewBaseFragment {
	
	@SuppressWarnings("unused")
	private MyAdapter adapter;
	/**
	 * Filled in onAttach by a cast, so attaching to any other activity type throws
	 * ClassCastException.
	 */
	private MarketCommentActivity1 activity;
	
	/**
	 * The next page to request. It starts at 1 and rises only after a successful response, so a
	 * failed page is asked for again with the same number.
	 */
	private int pageNum = 1;
	/**
	 * A page holding fewer than this many items marks the end of the data.
	 */
	private int pageSize = 8;
	
	private String type = "1";
	private String entId = "0";
	private String payString = "";
	
	/**
	 * Null until the first successful page arrives. The adapter treats null as empty.
	 */
	List<Map<String, Object>> list;
	
	/**
	 * Keeps the defaults type "1" and entId "0" unless arguments are set later, because init reads
	 * them from the arguments.
	 */
	public EntCommentFragment(){
	}
	
	public EntCommentFragment(String type, String entId){
		this.type = type;
		this.entId = entId;
		// Kept in the arguments too, so a fragment the system recreates shows the same comments.
		Bundle args = new Bundle();
		args.putString("type", type);
		args.putString("entId", entId);
		setArguments(args);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (MarketCommentActivity1) activity;
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	public void onResponse(int tag, String jsonStr) {
		switch (tag) {
		case 159:
			try {
				JSONObject jsobj = new JSONObject(jsonStr);
				// Only result code "0000" counts as success. Other codes fall through to the
				// handling after the try block.
				if (jsobj.getString("resultCode").equals("0000")) {
					if (activity != null)
						activity.setCommentNum(this.type, jsobj.getString("scoreVolume"));
					lv.loadComplete();
					int firstVisible = 0;
					JSONArray arr = jsobj.getJSONArray("scoreList");
					List<Map<String, Object>> list1 = Util.jsonArray2List(arr);
					// Page 1 replaces the list and sets the adapter again, which returns the list
					// to the top. Later pages record the first visible row so the view can be
					// restored after appending.
					if (pageNum == 1) {
						list = list1;
						lv.setAdapter(adapter);
					} else {
						firstVisible = lv.getFirstVisiblePosition();
						if (list1 != null && !list1.isEmpty()) {
							list.addAll(list1);
						}
					}
					
					// For example, a page of 5 items is fewer than 8, so loading stops. A full
					// page of 8 lets the next load run, and a null page also stops it.
					if (list1 == null || list1.size() < pageSize) {
						lv.haveNoMore();
					}
					adapter.notifyDataSetChanged();
					lv.setSelection(firstVisible);
					pageNum++;
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reached when the result code is not "0000" or parsing throws. Page 1 clears the list
			// view, while later pages stop loading and select the last row.
			switch (tag) {
			case 159:
				lv.loadComplete();
				if (pageNum == 1) {
					lv.setAdapter(null);
				} else {
					lv.haveNoMore();
					lv.setSelection(list.size() - 1);
				}
				break;
			}

			break;
		}
	}

	@Override
	public void onFailed(String jsonStr, int statusCode, int tag) {
		switch (tag) {
		case 159:
			lv.loadComplete();
			if (pageNum == 1) {
				lv.setAdapter(null);
			} else {
				lv.haveNoMore();
				lv.setSelection(list.size() - 1);
			}
			break;
		}
	}
	
	@Override
	public void onLoad() {
		// pageNum already points to the page after the last one received.
		httpMgr.GetScoreInfo("4", type, entId, pageNum + "", pageSize + "", true);
	}

	@Override
	public void onRefresh() {
		// With pageNum back at 1, the response replaces the list instead of appending to it.
		pageNum = 1;
		httpMgr.GetScoreInfo("4", type, entId, pageNum + "", pageSize + "", true);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Map<String, Object> m = (Map<String, Object>) parent.getAdapter().getItem(position);
	}

	@Override
	public void init() {
		if (getArguments() != null) {
			type = getArguments().getString("type");
			entId = getArguments().getString("entId");
		}
		adapter = new MyAdapter();
		lv.setAdapter(adapter);
		pageNum = 1;
		// The last argument to GetScoreInfo is true only when type is "1".
		if(type.equals("1"))
		httpMgr.GetScoreInfo("4", type, entId, pageNum + "", pageSize + "", true);
		else
			httpMgr.GetScoreInfo("4", type, entId, pageNum + "", pageSize + "", false);
		lv.setOnItemClickListener(this);
		
	}
	
	@SuppressWarnings("unchecked")
	private class MyAdapter extends BaseAdapter {
		
		private class ViewHolder {
			CircleImageView civ;
			TextView tv_name, tv_time, tv_body, tv_type;
			RatingBar rating;
		}

		@Override
		public int getCount() {
			// Returns 0 while list is null, so the adapter can be attached before any data
			// arrives.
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
		public View getView(int pos, View view, ViewGroup parent) {
			ViewHolder hold;
			// A recycled row reuses the views cached in its tag instead of inflating and searching
			// the layout again.
			if (view == null) {
				hold = new ViewHolder();
				view = LayoutInflater.from(getActivity()).inflate(R.layout.market_comment_item, null);
				hold.civ = (CircleImageView) view.findViewById(R.id.market_comment_item_photo);
				hold.tv_name = (TextView) view.findViewById(R.id.market_comment_item_name);
				hold.tv_time = (TextView) view.findViewById(R.id.market_comment_item_time);
				hold.tv_body = (TextView) view.findViewById(R.id.market_comment_item_body);
				hold.tv_type = (TextView) view.findViewById(R.id.market_comment_item_type);
				hold.rating = (RatingBar) view.findViewById(R.id.market_comment_item_rating);
				view.setTag(hold);
			} else {
				hold = (ViewHolder) view.getTag();
			}

			Map<String, Object> m = getItem(pos);
			// 头像
			hold.civ.setLayoutParams(new LinearLayout.LayoutParams(Global.widthVal * 90 / 1080, Global.heightVal * 90 / 1920));
			imgLoader.DisplayImage(Global.imgUrl + Util.getMapString(m, "portrait"), hold.civ, 0, 0, false);
			// 匿名
			if(Util.getMapString(m, "isHide").equals("1")){
				hold.tv_name.setText("匿名");
				hold.tv_name.setTextColor(getResources().getColor(R.color.find_org_loc));
			}
			else{
				hold.tv_name.setText(Util.getMapString(m, "nickname"));
				hold.tv_name.setTextColor(getResources().getColor(R.color.homepage_car));
			}
			
			// 时间
			String updateTime = Util.getMapString(m, "updateTime");
			// The time is cleared first so a recycled row never keeps the previous item's time. An
			// updateTime that is not numeric leaves it blank, and a numeric one is read as epoch
			// milliseconds.
			hold.tv_time.setText("");
			if (Util.isNumber(updateTime)) {
				Date dateCurrent = new Date(Long.parseLong(updateTime));
				SimpleDateFormat sDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				hold.tv_time.setText(sDate.format(dateCurrent));
			}
			
			hold.tv_body.setText(Util.getMapString(m, "scoreContent"));
			
			// The numeric string from the map is parsed as a float and becomes the star rating.
			String score = Util.getMapNumString(m, "score");
			hold.rating.setRating(Float.parseFloat(score));
			
			// 订单
			hold.tv_type.setText(String.format(getString(R.string.comment_ordername), Util.getMapString(m, "orderName")));
			
			View.OnClickListener toStartout = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					v.getId();
				}
			};

			return view;
		}

	}

}
