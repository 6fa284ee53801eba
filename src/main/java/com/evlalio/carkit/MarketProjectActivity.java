/*
 * Shows one merchant's service items grouped by parent category and sends taps to purchase or
 * inquiry screens. initView wires the list and requests items for the merchant id in the "entId"
 * extra. onResponse flattens the reply's entSerMap with serMap2List and gives the rows to
 * MyAdapter. Each row's button opens InquiryActivity or MerchandiseActivity depending on
 * priceType, while a tap elsewhere on the row always opens MerchandiseActivity. A tag 156 reply is
 * passed whole to PayActivity.
 */
package com.evlalio.carkit;

import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evlalio.util.Log;
import com.evlalio.util.ResultCode;
import com.evlalio.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketProjectActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	ListView lv;
	
	/**
	 * Each value of serMap is JSON array text. Every array is parsed and its objects appended in
	 * the order the key set yields, so {a:[x,y], b:[z]} becomes [x, y, z]. A null map returns
	 * null, which MyAdapter counts as zero rows.
	 */
	private List<Map<String, Object>> serMap2List(Map<String, Object> serMap) throws JSONException{
		List<Map<String, Object>> list = null;
		if(serMap == null){
			
		}else{
			list = new ArrayList<Map<String,Object>>();
			Iterator iter = serMap.keySet().iterator();
			while(iter.hasNext()){
				String key = (String)iter.next();
				JSONArray ja = new JSONArray(serMap.get(key).toString());
				
				List<Map<String, Object>> items = Util.jsonArray2List(ja);
				
				list.addAll(items);
			}
		}
		
		return list;
	}
	
	@Override
	public void onResponse(int tag, String objs) {
		String rCode = "";
		List<Map<String, Object>> list = null;
		try {
			JSONObject jb = new JSONObject(objs);
			rCode = jb.getString("resultCode");
			if(rCode.equals("0000")){
				switch(tag)	{
				case 140:// 获取商家项目信息
					// A null or absent entSerMap leaves the list as it was and shows no toast.
					if(!jb.isNull("entSerMap")){
						list = serMap2List(Util.json2Map(jb.getJSONObject("entSerMap")));
						MyAdapter adapter = new MyAdapter(list);
						lv.setAdapter(adapter);
					}
					break;
					
				case 156:
					Intent intent = new Intent(this,PayActivity.class);
					intent.putExtra("objs", objs);
					startActivity(intent);
					break;
				}
				
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		switch(tag){
		case 140:
			Log.makeToast(this, ResultCode.getFailedMsg(rCode));
			break;
			
		case 156:
			Log.makeToast(this, ResultCode.getFailedMsg(rCode));
			break;
		}
	}

	@Override
	public void onFailed(String message, int status, int tag) {
		// The same generic message is shown whatever the tag.
		Log.makeToast(MarketProjectActivity.this, ResultCode.getFailedMsg(""));
		switch(tag)	{
		}
	}

	@Override
	public int setContent() {
		return R.layout.activity_market_project;
	}

	@Override
	public void setTop() {
		top_center.setText(getStringForId(R.string.market_project));
		top_left_img.setImageResource(R.drawable.ic_back_arrow);
	}

	@Override
	public void initView() {
		lv = (ListView)findViewById(R.id.market_project_lv);
		lv.setOnItemClickListener(this);
		// The request goes out last, after lv is assigned, because the reply path sets lv's
		// adapter.
		httpMgr.GetEntSerByEnt(getIntent().getStringExtra("entId"),"");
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
		
	}
	
	class ViewHolder{
		TextView tv_type,tv_name,tv_zc,tv_old_price,tv_price,tv_btn;
	}
	
	/**
	 * Holds the flattened rows by reference; a null list shows as empty.
	 */
	private class MyAdapter extends BaseAdapter{
		private List<Map<String, Object>> mList;
		
		public MyAdapter(List<Map<String, Object>> list){
			this.mList = list;
		}

		@Override
		public int getCount() {
			return mList== null ? 0 : mList.size();
		}

		@Override
		public Map<String, Object> getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder vh;
			if(convertView == null){
				convertView = LayoutInflater.from(MarketProjectActivity.this).inflate(R.layout.market_project_item, null);
				vh = new ViewHolder();
				vh.tv_type = (TextView)convertView.findViewById(R.id.project_item_type);
				vh.tv_name = (TextView)convertView.findViewById(R.id.project_item_name);
				vh.tv_zc = (TextView)convertView.findViewById(R.id.project_item_zc);
				vh.tv_old_price = (TextView)convertView.findViewById(R.id.project_item_old_price);
				vh.tv_price = (TextView)convertView.findViewById(R.id.project_item_price);
				vh.tv_btn = (TextView)convertView.findViewById(R.id.project_item_btn);
				// The strike-through is set once, when the row view is created, and recycled views
				// keep it.
				vh.tv_old_price.getPaint().setFlags(vh.tv_old_price.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				convertView.setTag(vh);
			}else{
				vh = (ViewHolder)convertView.getTag();
			}
			
			final Map<String, Object> map = getItem(position);
			
			// A category header shows only on the first row of a run with the same parentCatName,
			// so rows must arrive grouped: categories A, A, B put headers on rows 0 and 2.
			// Position 0 is tested first because the comparison reads row position-1.
			if(position == 0 || !map.get("parentCatName").toString().equals(getItem(position-1).get("parentCatName").toString())){
				vh.tv_type.setText(map.get("parentCatName").toString());
				vh.tv_type.setVisibility(View.VISIBLE);
			}else{
				vh.tv_type.setVisibility(View.GONE);
			}
			if(Util.getMapString(map, "priceBrief").equals("")){
				vh.tv_name.setText(map.get("serItemName").toString());
			}else{
				vh.tv_name.setText(map.get("serItemName").toString()+"("+Util.getMapString(map, "priceBrief")+")");
			}
			// priceType "1" shows a struck-out orgPrice beside price. Any other value shows
			// lowPrice-highPrice with the second button label.
			if(map.get("priceType").toString().equals("1")){
				vh.tv_old_price.setText(getStringForId(R.string.find_money) + Util.getMapNumString(map, "orgPrice"));
				vh.tv_price.setText(getStringForId(R.string.find_money) + Util.getMapNumString(map, "price"));
				vh.tv_btn.setText(getStringForId(R.string.buy_btn));				
			}else{
				vh.tv_old_price.setText("");
				vh.tv_price.setText(getStringForId(R.string.find_money) + Util.getMapNumString(map, "lowPrice")+"-"+Util.getMapNumString(map, "highPrice"));
				vh.tv_btn.setText(getStringForId(R.string.buy_btn2));
			}
			
			// The button carries isNeedBrief in its tag so the click handler can read it back from
			// v.
			vh.tv_btn.setTag(Util.getMapString(map, "isNeedBrief"));
			if(Util.getMapString(map, "saleType").equals("2")){
				vh.tv_zc.setVisibility(View.VISIBLE);
			}else{
				vh.tv_zc.setVisibility(View.GONE);
			}
			
			// A new listener is built on every bind because it captures this row's map, and a
			// recycled button must not keep the previous row's item. The click tests for "2", so a
			// priceType other than "1" or "2" shows a price range but opens MerchandiseActivity.
			View.OnClickListener click = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					switch(v.getId()){
					case R.id.project_item_btn:
						if(Util.getMapString(map, "priceType").equals("2")){
							Intent intent = new Intent(MarketProjectActivity.this,InquiryActivity.class);
							intent.putExtra("entSerId", Util.getMapString(map, "entSerId"));
							intent.putExtra("isNeedBrief", v.getTag().toString());
							startActivity(intent);

						}else{
							Intent intent = new Intent(MarketProjectActivity.this,MerchandiseActivity.class);
							intent.putExtra("entId", Util.getMapString(map, "entId"));
							intent.putExtra("id", Util.getMapString(map, "entSerId"));
							intent.putExtra("type", "1");			
							startActivity(intent);
						}
						
						break;
					}
				}
			};
			vh.tv_btn.setOnClickListener(click);

			return convertView;
		}
		
	}

	/**
	 * Row taps ignore priceType and always open the item page, with the same entId, entSerId and
	 * type extras as the fixed-price button.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Map<String, Object> map = (Map<String, Object>)parent.getAdapter().getItem(position);
		Intent intent = new Intent(this,MerchandiseActivity.class);
		intent.putExtra("entId", map.get("entId").toString());
		intent.putExtra("id", map.get("entSerId").toString());
		intent.putExtra("type", "1");			
		startActivity(intent);
	}
	
}
