/*
 * Lists the comments on one shop, split into three tabs by score type. initView requests the first
 * page of all three types for the "entId" extra. onResponse picks a list by response tag 159, 160
 * or 161, stores that reply's scoreList in it and puts its scoreVolume into the matching tab
 * label. Tapping a tab recolours the tabs, switches scoreType, requests that type again and
 * redraws at once from the list already held. The shared scoreType decides which list MyAdapter
 * counts and reads, so it must be set before notifyDataSetChanged.
 */
package com.evlalio.carkit;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlalio.global.Global;
import com.evlalio.util.ImageLoader;
import com.evlalio.util.Util;
import com.evlalio.view.CircleImageView;
import com.evlalio.view.LoadListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief 商铺的评价
 * 
 */
public class MarketCommentActivity extends BaseActivity {

	private LoadListView lv;

	private String scoreType = "1";// 1 = 好评，2 = 中评，3 = 差评
	/**
	 * Sent to the server as strings; pageNum is only ever set to 1 here, so each request asks for
	 * the first ten comments.
	 */
	private int pageNum = 1, pageSize = 10;

	private RelativeLayout comment_good, comment_normal, comment_bad;
	private TextView tv_good, tv_normal, tv_bad;

	/**
	 * One list per score type; each successful reply replaces its list whole rather than appending
	 * to it.
	 */
	private List<Map<String, Object>> goodList = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> normalList = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> badList = new ArrayList<Map<String, Object>>();

	private MyAdapter adapter;
	
	private ImageLoader imgLoader;

	@Override
	public int setContent() {
		return R.layout.activity_market_comment;
	}

	@Override
	public void setTop() {
		top_center.setText(getStringForId(R.string.market_comment_top_title));
		top_left_img.setImageResource(R.drawable.ic_back_arrow);
	}

	@Override
	public void initView() {
		
		imgLoader = new ImageLoader(this, R.drawable.icon);

		lv = (LoadListView) findViewById(R.id.market_comment_listview);

		comment_good = (RelativeLayout) findViewById(R.id.market_comment_good);
		comment_normal = (RelativeLayout) findViewById(R.id.market_comment_normal);
		comment_bad = (RelativeLayout) findViewById(R.id.market_comment_bad);

		tv_good = (TextView) findViewById(R.id.market_comment_good_txt);
		tv_normal = (TextView) findViewById(R.id.market_comment_normal_txt);
		tv_bad = (TextView) findViewById(R.id.market_comment_bad_txt);

		// Labels start blank and stay blank for any type whose request fails or returns a
		// non-"0000" code.
		tv_good.setText("");
		tv_normal.setText("");
		tv_bad.setText("");

		comment_good.setOnClickListener(this);
		comment_normal.setOnClickListener(this);
		comment_bad.setOnClickListener(this);

		top_center.setText(getIntent().getStringExtra("entFullName"));

		pageNum = 1;
		// The first call uses the current scoreType ("1"), and the next two fetch types "2" and
		// "3" so that every tab label gets its count at start-up.
		httpMgr.GetScoreInfo("4", scoreType, getIntent().getStringExtra("entId"), pageNum + "", pageSize + "", true);
		httpMgr.GetScoreInfo("4", "2", getIntent().getStringExtra("entId"), pageNum + "", pageSize + "", false);
		httpMgr.GetScoreInfo("4", "3", getIntent().getStringExtra("entId"), pageNum + "", pageSize + "", false);

		adapter = new MyAdapter();
		lv.setAdapter(adapter);

	}

	@Override
	public void onTopLeftClick() {
		finish();
	}

	@Override
	public void onTopRightClick() {

	}

	@Override
	public void onOtherClick(View v) {
		switch (v.getId()) {
		case R.id.market_comment_good:
		case R.id.market_comment_normal:
		case R.id.market_comment_bad:
			// Every tab is reset to gray, both its first child's text and its second child's
			// background, before the tapped one is highlighted, so only one tab ever shows the
			// checked colour.
			int normal_color = getResources().getColor(R.color.color_tab_gray);
			((TextView) comment_good.getChildAt(0)).setTextColor(normal_color);
			comment_good.getChildAt(1).setBackgroundColor(normal_color);
			((TextView) comment_normal.getChildAt(0)).setTextColor(normal_color);
			comment_normal.getChildAt(1).setBackgroundColor(normal_color);
			((TextView) comment_bad.getChildAt(0)).setTextColor(normal_color);
			comment_bad.getChildAt(1).setBackgroundColor(normal_color);
			
			int check_color = getResources().getColor(R.color.color_tab);
			if (v.getId() == R.id.market_comment_good) {
				scoreType = "1";
				((TextView) comment_good.getChildAt(0)).setTextColor(check_color);
				comment_good.getChildAt(1).setBackgroundColor(check_color);
			} else if (v.getId() == R.id.market_comment_normal) {
				scoreType = "2";
				((TextView) comment_normal.getChildAt(0)).setTextColor(check_color);
				comment_normal.getChildAt(1).setBackgroundColor(check_color);
			} else if (v.getId() == R.id.market_comment_bad) {
				scoreType = "3";
				((TextView) comment_bad.getChildAt(0)).setTextColor(check_color);
				comment_bad.getChildAt(1).setBackgroundColor(check_color);
			}

			// Only the chosen type is requested again; its reply replaces that list and triggers
			// another redraw in onResponse.
			httpMgr.GetScoreInfo("4", scoreType, getIntent().getStringExtra("entId"), pageNum + "", pageSize + "", true);
			// The adapter reads the chosen tab's list at once.
			adapter.notifyDataSetChanged();
			break;
		}
	}

	@Override
	public void onResponse(int tag, String objs) {
		JSONObject json;
		try {
			json = new JSONObject(objs);
			// A reply with any other result code changes nothing, so the previous list and label
			// stay in place.
			if (json.getString("resultCode").equals("0000")) {

				switch (tag) {
				case 159:// 查询评价
					tv_good.setText(String.format(getString(R.string.comment_good), json.getString("scoreVolume")));
					goodList = Util.jsonArray2List(json.getJSONArray("scoreList"));
					break;
				case 160:// 查询评价
					tv_normal.setText(String.format(getString(R.string.comment_normal), json.getString("scoreVolume")));
					normalList = Util.jsonArray2List(json.getJSONArray("scoreList"));
					break;
				case 161:// 查询评价
					tv_bad.setText(String.format(getString(R.string.comment_bad), json.getString("scoreVolume")));
					badList = Util.jsonArray2List(json.getJSONArray("scoreList"));
					break;

				default:
					break;
				}
				// The adapter is refreshed for every tag, even one that updated a list not
				// currently shown, because the adapter itself picks the list from scoreType.
				adapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFailed(String message, int status, int tag) {
		// No tag changes any state on failure, so a failed type keeps its blank label and whatever
		// list it held before.
		switch (tag) {
		case 159:// 查询评价
			break;
		case 160:// 查询评价
			break;
		case 161:// 查询评价
			break;

		default:
			break;
		}

	}

	/**
	 * Serves rows from whichever of the three lists matches scoreType at the moment it is asked.
	 */
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			int count = 0;
			// "1" reads goodList and "2" reads normalList; any other value, including "3", falls
			// through to badList, and a null list counts as zero rows.
			if (scoreType.equals("1")) {
				if (goodList != null) {
					count = goodList.size();
				}
			} else if (scoreType.equals("2")) {
				if (normalList != null) {
					count = normalList.size();
				}
			} else {
				if (badList != null) {
					count = badList.size();
				}
			}
			return count;
		}

		@Override
		public Map<String, Object> getItem(int position) {
			Map<String, Object> item = null;
			if (scoreType.equals("1")) {
				if (goodList != null) {
					item = goodList.get(position);
				}
			} else if (scoreType.equals("2")) {
				if (normalList != null) {
					item = normalList.get(position);
				}
			} else {
				if (badList != null) {
					item = badList.get(position);
				}
			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// Rows are recycled: a new row is inflated and its child views cached in a ViewHolder
			// tag only when there is no convertView to reuse.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = LayoutInflater.from(MarketCommentActivity.this).inflate(R.layout.market_comment_item, null);
				vh.civ = (CircleImageView) convertView.findViewById(R.id.market_comment_item_photo);
				vh.tv_name = (TextView) convertView.findViewById(R.id.market_comment_item_name);
				vh.tv_time = (TextView) convertView.findViewById(R.id.market_comment_item_time);
				vh.tv_body = (TextView) convertView.findViewById(R.id.market_comment_item_body);
				vh.tv_type = (TextView) convertView.findViewById(R.id.market_comment_item_type);
				vh.rating = (RatingBar) convertView.findViewById(R.id.market_comment_item_rating);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			Map<String, Object> map = getItem(position);
			// The server's relative "portrait" path is appended to Global.imgUrl to build the full
			// image address.
			String incoImg = Global.imgUrl + Util.getMapString(map, "portrait");
			imgLoader.DisplayImage(incoImg, vh.civ, 0,0,false);

			vh.tv_name.setText(Util.getMapString(map, "nickname"));

			String time = Util.getMapString(map, "updateTime");
			// Cleared first so a recycled row never keeps the previous comment's time when this
			// one's updateTime is not numeric.
			vh.tv_time.setText("");
			// A numeric updateTime is read as epoch milliseconds and shown as "yyyy-MM-dd HH:mm"
			// in the device's default time zone.
			if (Util.isNumber(time)) {
				Date date = new Date(Long.parseLong(time));
				SimpleDateFormat sDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				vh.tv_time.setText(sDate.format(date));
			}

			vh.tv_body.setText(Util.getMapString(map, "scoreContent"));
			// The score string is parsed as a float, so "4" shows 4.0 stars and "4.5" shows four
			// and a half.
			vh.rating.setRating(Float.parseFloat(Util.getMapNumString(map, "score")));
			
			vh.tv_type.setText(String.format(getString(R.string.comment_ordername),Util.getMapString(map, "orderName")));
			
			// Listener is created but never attached to a view
			new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					v.getId();
				}
			};
			
			return convertView;
		}

		private class ViewHolder {
			CircleImageView civ;
			TextView tv_name, tv_time, tv_body, tv_type;
			RatingBar rating;

		}

	}

}
