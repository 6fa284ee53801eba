/*
 * Two-level service category browser. Top categories come from HttpCache or a request and become a
 * tab row in initTop. Tapping a tab changes topSerItemId and rebuilds the row. initChild loads
 * that category's items from the cache key "GetSerItemByTopCat" plus the id, or requests them. Hot
 * items fill the grid and all items fill ProjectView, and taps on either open SearchActivity.
 * Cached lists always begin with a synthetic entry, and every reader drops it. itemCatId keeps
 * item requests to one at a time.
 */
package com.evlalio.carkit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.evlalio.view.MyGridView;
import com.evlalio.view.ProjectView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreActivity extends Activity implements ProjectView.ItemClickListener,OnHttpListener,View.OnClickListener,AdapterView.OnItemClickListener{
	private LinearLayout topContent;
	private List<Map<String, Object>> topList,hotList,childList;
	private HttpManager httpMgr;
	/**
	 * Selected top category, "0" until a category list loads; also the suffix of the items cache
	 * key.
	 */
	private String topSerItemId = "0";
	/**
	 * The category whose items are being fetched, null when none is. One request is out at a time,
	 * so its reply is stored under the category it was asked for.
	 */
	private String itemCatId;
	private MyGridView gv;
	ProjectView pv;
	private GVAdapter gvAdapter;
	private ProjectAdapter pvAdapter;
	private HttpCache cache;
	private ImageLoader imgLoader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_more);
		cache = new HttpCache();
		httpMgr = new HttpManager(this);
		httpMgr.setListener(this);
		imgLoader = new ImageLoader(this,R.drawable.ic_coating_film);
		topContent = (LinearLayout)findViewById(R.id.more_top_content);
		findViewById(R.id.more_top_back).setOnClickListener(this);
		gv = (MyGridView)findViewById(R.id.more_gv);
		pv = (ProjectView)findViewById(R.id.more_pv);
		
		gvAdapter = new GVAdapter();
		gv.setAdapter(gvAdapter);
		gv.setOnItemClickListener(this);
		
		topContent.setVisibility(View.INVISIBLE);
		hotList = new ArrayList<Map<String,Object>>();
		// A cached list starts with a synthetic entry whose serItemCatId is 0. A size of at least
		// 2 means at least one real category, and remove(0) drops the synthetic entry so the first
		// real category is selected. Otherwise the list is fetched.
		topList = cache.getCacheForList("GetTopSerItemCat",true, this);
		if(topList != null && topList.size() >= 2){
			topList.remove(0);
			topSerItemId = topList.get(0).get("serItemCatId").toString();
			initTop();
		}else{
			httpMgr.GetTopSerItemCat();
		}
	}
	
	private void initChild(boolean first){
		hotList.clear();
		childList = cache.getCacheForList("GetSerItemByTopCat"+topSerItemId,true, this);
		// Cached items also start with the synthetic entry, dropped here. Of the rest, rows with
		// isHot "1" feed the grid.
		if(childList != null && childList.size() >= 2){
			childList.remove(0);
			for(Map<String, Object> m : childList){
				if(Util.getMapString(m, "isHot").equals("1")){
					hotList.add(m);
				}
			}
		}else if(itemCatId == null){
			httpMgr.GetSerItemByTopCat(itemCatId = topSerItemId);
		}
		gvAdapter.notifyDataSetChanged();
		// A fresh adapter makes ProjectView rebuild from the current childList.
		pvAdapter = new ProjectAdapter();
		pv.setAdapter(pvAdapter);
		pv.setVisibility(View.VISIBLE);
		gv.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hides both lists until initChild fills them. The row turns visible once a tab is added, so
	 * an empty topList leaves it hidden.
	 */
	private void initTop(){
		topContent.removeAllViews();
		topContent.setVisibility(View.INVISIBLE);
		pv.setVisibility(View.GONE);
		gv.setVisibility(View.GONE);
		for(int i=0;i<topList.size();i++){
			Map<String, Object> map = topList.get(i);
			TextView tv = new TextView(MoreActivity.this);
			tv.setText(map.get("catName").toString());
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			tv.setTextColor(getResources().getColor(R.color.homepage_car));
			tv.setBackgroundResource(R.drawable.shape_hb_yhq4);
			// First and last tabs get their own shapes; with a single tab the last shape wins. The
			// selected tab has no background and white text.
			if(i==0){
				tv.setBackgroundResource(R.drawable.shape_hb_yhq2);
			}
			if(i==topList.size()-1){
				tv.setBackgroundResource(R.drawable.shape_hb_yhq3);
			}
			if(topSerItemId.equals(Util.getMapString(map, "serItemCatId"))){
				tv.setTextColor(Color.WHITE);
				tv.setBackgroundResource(0);
			}
			// The tag holds the category id that onClick reads when this tab is tapped.
			tv.setTag(Util.getMapString(map, "serItemCatId"));
			tv.setOnClickListener(this);
			// Zero width with weight 1 splits the row evenly among the tabs.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
			tv.setLayoutParams(lp);
			tv.setGravity(Gravity.CENTER);
			topContent.addView(tv);

			topContent.setVisibility(View.VISIBLE);
		}
		initChild(true);

	}

	@Override
	public void ItemClick(View view, int position) {
		
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.more_top_back:
			finish();
			break;
			
		default:
			// Any view other than the back button is a tab whose tag holds its category id.
			topSerItemId = v.getTag().toString();
			initTop();
			break;
		}
	}

	@Override
	public void onResponse(int tag, String json) {
		JSONObject jb;
		String rCode = "";
		try {
			jb = new JSONObject(json);
			rCode = jb.getString("resultCode");
			if(rCode.equals("0000")){
				switch (tag) {
				case 120:// 获取服务一级分类列表
					String tmp = jb.getString("serItemCatList");
					// Drops the server array's opening bracket and prepends a synthetic entry with
					// serItemCatId 0, so "[{A}]" becomes "[{synthetic},{A}]". The cache holds this
					// form, which is why readers remove element 0.
					tmp = "[{\"catName\":\"全部类别\",\"serItemCatId\":0},"+tmp.substring(1, tmp.length());
					JSONArray array = new JSONArray(tmp);
					cache.setCache("GetTopSerItemCat", array.toString(),this);					
					topList = Util.jsonArray2List(array);
					if(topList != null && topList.size() >= 2){
						topList.remove(0);
						topSerItemId = topList.get(0).get("serItemCatId").toString();
						initTop();
						// initTop may already have requested items and set itemCatId. If it found
						// cached items instead, itemCatId is still null and a fresh copy is
						// fetched here.
						if(itemCatId == null){
							httpMgr.GetSerItemByTopCat(itemCatId = topSerItemId);
						}
					}
					break;
				case 121:// 根据服务一级分类获取服务列表
					tmp = jb.getString("serItemList");
					// Same splice as the category list, with a synthetic item whose serItemId is
					// 0.
					tmp = "[{\"itemName\":\"全部\",\"serItemId\":0},"+tmp.substring(1, tmp.length());
					array = new JSONArray(tmp);
					// Stored under the category asked for. initChild then shows the selected tab's
					// items, or asks for them if that tab was picked since.
					cache.setCache("GetSerItemByTopCat"+itemCatId,array.toString(),this);
					// Cleared before initChild so that it may send the next request.
					itemCatId = null;
					initChild(false);
					break;
				}
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A failed items reply must release itemCatId, or initChild would never request items
		// again.
		if(tag == 121){
			itemCatId = null;
		}
		Log.makeToast(this, ResultCode.getFailedMsg(rCode));
	}

	@Override
	public void onFailed(String message, int status, int tag) {
		if(tag == 121){
			itemCatId = null;
		}
		// The generic message is shown for any tag.
		Log.makeToast(this, ResultCode.getFailedMsg(""));
	}
	
	private class ProjectAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			// Reads childList directly, so it follows whatever initChild last loaded, hot or not.
			return childList == null ? 0 : childList.size();
		}

		@Override
		public Map<String, Object> getItem(int position) {
			return childList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if(convertView == null){
				convertView = LayoutInflater.from(MoreActivity.this).inflate(R.layout.project_item, null);
				vh = new ViewHolder();
				vh.tv = (TextView)convertView.findViewById(R.id.project_item_text);
				convertView.setTag(vh);
			}else{
				vh = (ViewHolder)convertView.getTag();
			}
			final Map<String, Object> map = getItem(position);
			vh.tv.setText(Util.getMapString(map, "itemName"));
			// Each bind sets a new listener capturing this row's map, since recycled rows change
			// items. The search opens with an empty keyword, filtered by the selected top category
			// and this item's serItemId.
			vh.tv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MoreActivity.this,SearchActivity.class);
					intent.putExtra("more", true);
					intent.putExtra("keyword", "");
					intent.putExtra("serItemCatId", topSerItemId);
					intent.putExtra("serItemId", map.get("serItemId").toString());
					startActivity(intent);
				}
			});
			return convertView;
		}
		
		class ViewHolder{
			TextView tv;
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only the grid uses this listener, so the item comes from hotList. It opens the same
		// search as a ProjectView row.
		Map<String, Object> map = (Map<String, Object>)parent.getAdapter().getItem(position);
		Intent intent = new Intent(MoreActivity.this,SearchActivity.class);
		intent.putExtra("more", true);
		intent.putExtra("keyword", "");
		intent.putExtra("serItemCatId", topSerItemId);
		intent.putExtra("serItemId", map.get("serItemId").toString());
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with StatService.onPause for Baidu's page statistics.
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
	private class GVAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			return hotList == null ? 0 : hotList.size();
		}

		@Override
		public Map<String, Object> getItem(int position) {
			return hotList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if(convertView == null){
				vh = new ViewHolder();
				convertView = LayoutInflater.from(MoreActivity.this).inflate(R.layout.more_gv_item, null);
				vh.img = (ImageView)convertView.findViewById(R.id.more_gv_item_img);
				vh.tv = (TextView)convertView.findViewById(R.id.more_gv_item_txt);
				convertView.setTag(vh);
			}else{
				vh = (ViewHolder)convertView.getTag();
			}
			Map<String, Object> map = getItem(position);
			// Scales 150 by Global.widthVal/1080 and Global.heightVal/1920, so 720 and 1280 give
			// 100 by 100.
			vh.img.setLayoutParams(new LinearLayout.LayoutParams(Global.widthVal*150/1080,Global.heightVal*150/1920));
			imgLoader.DisplayImage(Global.imgUrl+Util.getMapString(map, "img"), vh.img, 0, 0, false);
			vh.tv.setText(Util.getMapString(map, "itemName"));
			return convertView;
		}
		
		class ViewHolder{
			ImageView img;
			TextView tv;
		}
		
	}
}
