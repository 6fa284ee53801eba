/*
 * Shows the owner's orders of one kind as a paged list, and lets each row act on its order by its
 * status code. init reads the kind, attaches the adapter and asks for page 1 through
 * httpMgr.QueryOrderByOwner. Replies come back to onResponse or onFailed by tag, and tag 166 fills
 * or extends the list. onLoad asks for the next page and onRefresh starts over from page 1. The
 * response handler, the adapter and the row click handlers all share list, pageNum and payString.
 * On a success code, tags 177 to 179 reload the list from page 1.
 */
package com.evlalio.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlalio.carkit.OrderCommentActivity;
import com.evlalio.carkit.OrderInfoActivity;
import com.evlalio.carkit.PayActivity;
import com.evlalio.carkit.R;
import com.evlalio.global.Global;
import com.evlalio.util.Log;
import com.evlalio.util.ResultCode;
import com.evlalio.util.Util;
import com.evlalio.view.CircleImageView;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrderFragment extends LoadListViewBaseFragment {
	private MyAdapter adapter;
	/**
	 * Stays null until the first page arrives, and getCount reports 0 rows until then. Page 1
	 * replaces it and later pages are appended to it.
	 */
	List<Map<String, Object>> list;
	/**
	 * pageNum is the page the next request asks for. It moves forward only after a list reply that
	 * succeeds. pageSize is both the requested row count and the test for the last page.
	 */
	private int pageNum = 1, pageSize = 8;
	/**
	 * type is sent as the query filter. payString keeps the raw payMethodList text from the latest
	 * list reply and is handed on to the detail and payment screens.
	 */
	private String type = "1", payString = "";
	public MyOrderFragment() {
	}
	public MyOrderFragment(String t) {
		type = t;
		// Kept in the arguments too, so a fragment the system recreates lists the same kind.
		Bundle args = new Bundle();
		args.putString("type", t);
		setArguments(args);
	}

	@Override
	public void onResponse(int tag, String objs) {
		// Declared outside the try so the failure switch below can still pass a code to
		// getFailedMsg. It stays empty if parsing fails before resultCode is read.
		String rCode = "";
		try {
			JSONObject json = new JSONObject(objs);
			rCode = json.getString("resultCode");
			// Only "0000" reaches this switch. Any other code, or a JSON error, drops through to
			// the failure switch after the try.
			if (rCode.equals("0000")) {
				switch (tag) {
				case 166:
					lv.loadComplete();
					// Stays 0 on page 1, so a fresh list shows from the top. On later pages it
					// keeps the reader's position after the appended rows are drawn.
					int firstVisible = 0;
					payString = json.getString("payMethodList");
					List<Map<String, Object>> l = Util.jsonArray2List(json.getJSONArray("orderList"));
					if(pageNum == 1)
					{
						// The first page replaces the whole list. Setting the adapter again makes
						// the view start over with the new rows.
						list = l;
						lv.setAdapter(adapter);
					}
					else
					{
						firstVisible = lv.getFirstVisiblePosition();
						if(null!=l && !l.isEmpty()){
							list.addAll(l);
						}
					}
					// A short page ends paging. With pageSize 8, a reply of 5 rows calls
					// haveNoMore. A reply of exactly 8 rows leaves loading on, so the next request
					// may return 0 rows, and 0 < 8 then stops it.
					if(l == null || l.size() < pageSize)
					{
						lv.haveNoMore();
					}
					adapter.notifyDataSetChanged();		
					lv.setSelection(firstVisible);
					pageNum++;
					return;
				// All three tags take the same path on success: go back to page 1 and query again
				// with the same arguments that onRefresh uses.
				case 177:
					pageNum = 1;
					httpMgr.QueryOrderByOwner(Util.getOwnerId(getActivity(),true), type, pageNum + "", pageSize + "",true);
					return;
				case 178:
					pageNum = 1;
					httpMgr.QueryOrderByOwner(Util.getOwnerId(getActivity(),true), type, pageNum + "", pageSize + "",true);
					return;
				case 179:
					pageNum = 1;
					httpMgr.QueryOrderByOwner(Util.getOwnerId(getActivity(),true), type, pageNum + "", pageSize + "",true);
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached when resultCode is not "0000" or the JSON could not be read.
		switch (tag) {
		case 166:
			lv.loadComplete();
			// A failed first page empties the view. A failed later page keeps the rows already
			// loaded, stops further loading and scrolls to the last row.
			if(pageNum == 1)
			{
				lv.setAdapter(null);
			}
			else
			{
				lv.haveNoMore();
				lv.setSelection(list.size() - 1);
			}
			return;
		case 177:
			Log.makeToast(getActivity(), ResultCode.getFailedMsg(rCode));
			return;
		case 178:
			Log.makeToast(getActivity(), ResultCode.getFailedMsg(rCode));
			return;
		case 179:
			Log.makeToast(getActivity(), ResultCode.getFailedMsg(rCode));
			return;
		}
	}

	@Override
	public void onFailed(String message, int status, int tag) {
		// Handles the same tags as the failure switch in onResponse. No result code exists here,
		// so an empty code goes to getFailedMsg.
		switch (tag) {
		case 166:
			lv.loadComplete();
			if(pageNum == 1)
			{
				lv.setAdapter(null);
			}
			else
			{
				lv.haveNoMore();
				lv.setSelection(list.size() - 1);
			}
			return;
		case 177:
			Log.makeToast(getActivity(), ResultCode.getFailedMsg(""));
			return;
		case 178:
			Log.makeToast(getActivity(), ResultCode.getFailedMsg(""));
			return;
		case 179:
			Log.makeToast(getActivity(), ResultCode.getFailedMsg(""));
			return;
		}
	}

	@Override
	public void onLoad() {
		// pageNum already points past the last page received, because onResponse advanced it. The
		// last argument is false here, while every other query in this class passes true.
		httpMgr.QueryOrderByOwner(Util.getOwnerId(getActivity(),true), type, pageNum + "", pageSize + "",false);
	}

	@Override
	public void onRefresh() { 
		// Resetting pageNum makes the reply to this request take the page-1 path in onResponse,
		// which replaces the list.
		pageNum = 1;
		httpMgr.QueryOrderByOwner(Util.getOwnerId(getActivity(),true), type, pageNum + "", pageSize + "",true);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked row's map goes to the detail screen as a JSON string, together with the pay
		// methods from the last list reply. The row's ownerNoticeId is then sent to
		// DeleteNoticeById, and a non-empty value of that field is what shows the row's dot.
		Map<String, Object> map = (Map<String, Object>) parent.getAdapter().getItem(position);
		Intent intent = new Intent(getActivity(), OrderInfoActivity.class);
		intent.putExtra("objs", Util.map2JsonString(map));
		intent.putExtra("payMethodList", payString);
		startActivity(intent);		
		httpMgr.DeleteNoticeById(Util.getOwnerId(getActivity(), false), Util.getMapString(map, "ownerNoticeId"));
	}
	
	@Override
	public void init() { 
		// A value from the arguments overrides the field, so a fragment the system rebuilt with
		// the no-argument constructor still queries its own kind.
		if (getArguments() != null)
			type = getArguments().getString("type");
		adapter = new MyAdapter();
		lv.setAdapter(adapter);
		pageNum = 1;
		httpMgr.QueryOrderByOwner(Util.getOwnerId(getActivity(),true), type, pageNum + "", pageSize + "",true);
		lv.setOnItemClickListener(this);

	}

	/**
	 * Reads the fragment's list field directly, so swapping or extending that list followed by
	 * notifyDataSetChanged is enough to refresh rows.
	 */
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
		public View getView(final int position, View convertView,ViewGroup parent) {
			// Views are reused: the lookups run once per inflated row, and the holder is stored as
			// the view's tag.
			ViewHolder vh = null;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.order_item, null);
				vh.civ = (CircleImageView) convertView.findViewById(R.id.market_layout_img);
				vh.tvName = (TextView) convertView.findViewById(R.id.order_item_name);
				vh.tvSer = (TextView) convertView.findViewById(R.id.market_layout_tx1);
				vh.tvState = (TextView) convertView.findViewById(R.id.market_layout_tx2);
				vh.tvPrice = (TextView) convertView.findViewById(R.id.order_item_price);
				vh.tvNumber = (TextView) convertView.findViewById(R.id.order_item_phone);
				vh.tvBtn1 = (TextView) convertView.findViewById(R.id.order_item_btn1);
				vh.tvBtn2 = (TextView) convertView.findViewById(R.id.order_item_btn2);
				vh.tvBtn3 = (TextView) convertView.findViewById(R.id.order_item_btn3);
				vh.dot = (ImageView) convertView.findViewById(R.id.market_layout_dot);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			final Map<String, Object> map = getItem(position);
			
			if(!Util.getMapString(map, "ownerNoticeId").equals(""))
			{
				vh.dot.setVisibility(View.VISIBLE);
			}
			else
			{
				vh.dot.setVisibility(View.GONE);
			}
			
			// Scales a 90-pixel size from a 1080x1920 reference screen. For example, with widthVal
			// 720 the width is 720*90/1080 = 60.
			vh.civ.setLayoutParams(new RelativeLayout.LayoutParams(Global.widthVal*90/1080, Global.heightVal*90/1920));
			imgLoader.DisplayImage(Global.imgUrl + Util.getMapString(map, "logo"),
					vh.civ,0,0,false);
			vh.tvName.setText(Util.getMapString(map, "entName"));
			vh.tvSer.setText(Util.getMapString(map, "orderName"));
			
			// From here on, status is overwritten with a display label, so later checks on the raw
			// code read the map again. tvBtn3 is hidden first because rows are reused, and only
			// status 1 with payType 1 shows it.
			String status = Util.getMapString(map, "status");
			
			vh.tvBtn3.setVisibility(View.GONE);
			if(status.equals("1"))
			{
				status = "待付款";
				vh.tvBtn1.setText("取消");
				vh.tvBtn1.setVisibility(View.VISIBLE);
				vh.tvBtn2.setText(getActivity().getString(R.string.pay));
				vh.tvBtn2.setTextColor(getActivity().getResources().getColor(R.color.color_tab));
				vh.tvBtn2.setBackgroundResource(R.drawable.shape_tx_btn_f70);
				vh.tvBtn2.setVisibility(View.VISIBLE);
				
				// For payType "1" the label is replaced and the third button appears, with its
				// text chosen by isAppoint.
				if(Util.getMapString(map, "payType").equals("1"))
				{
					status = "到店付";
					vh.tvBtn3.setVisibility(View.VISIBLE);
					
					if(Util.getMapString(map, "isAppoint").equals("0"))
					{
						vh.tvBtn3.setText("预约");
					}
					else
					{
						vh.tvBtn3.setText("更改预约");
					}
				}
			}
			else if(status.equals("2"))
			{
				vh.tvBtn1.setVisibility(View.VISIBLE);	
				
				if(Util.getMapString(map, "isAppoint").equals("0"))
				{
					status = "未服务";
					vh.tvBtn1.setText("预约");
				}
				else
				{
					status = "已预约";
					vh.tvBtn1.setText("更改预约");
				}
				
				vh.tvBtn2.setTextColor(getActivity().getResources().getColor(R.color.color_tab_gray));
				vh.tvBtn2.setBackgroundResource(R.drawable.shape_tx_btn);
				vh.tvBtn2.setText("退款");
				vh.tvBtn2.setVisibility(View.VISIBLE);
				
				// payType "1" replaces the label and hides both buttons set just above, so such
				// rows offer no actions.
				if(Util.getMapString(map, "payType").equals("1"))
				{
					status = "到店付";
					vh.tvBtn1.setVisibility(View.GONE);
					vh.tvBtn2.setVisibility(View.GONE);
				}
			}
			else if(status.equals("3"))
			{
				vh.tvBtn1.setVisibility(View.GONE);		
				status = "已服务";
				vh.tvBtn2.setTextColor(getActivity().getResources().getColor(R.color.color_tab_gray));
				vh.tvBtn2.setBackgroundResource(R.drawable.shape_tx_btn);
				vh.tvBtn2.setText("评价");

				// The rating button shows only while isScored is "0".
				if(Util.getMapString(map, "isScored").equals("0"))
				{
					vh.tvBtn2.setVisibility(View.VISIBLE);
				}
				else
				{
					vh.tvBtn2.setVisibility(View.GONE);
				}
			}
			else if(status.equals("4"))
			{
				vh.tvBtn1.setVisibility(View.GONE);		
				status = "已取消";
				vh.tvBtn2.setTextColor(getActivity().getResources().getColor(R.color.color_tab_gray));
				vh.tvBtn2.setBackgroundResource(R.drawable.shape_tx_btn);
				vh.tvBtn2.setText("删除订单");
				vh.tvBtn2.setVisibility(View.VISIBLE);
			}
			else if(status.equals("5"))
			{
				vh.tvBtn1.setVisibility(View.GONE);		
				status = "已退款";
				vh.tvBtn2.setTextColor(getActivity().getResources().getColor(R.color.color_tab_gray));
				vh.tvBtn2.setBackgroundResource(R.drawable.shape_tx_btn);
				vh.tvBtn2.setText("删除订单");
				vh.tvBtn2.setVisibility(View.VISIBLE);
			}
			else if(status.equals("6"))
			{
				// Statuses 6 and 7 show only a label, with both buttons hidden.
				vh.tvBtn1.setVisibility(View.GONE);
				vh.tvBtn2.setVisibility(View.GONE);	
				vh.tvBtn2.setText("");	
				status = "退款已申请";
			}
			else if(status.equals("7"))
			{
				vh.tvBtn1.setVisibility(View.GONE);
				vh.tvBtn2.setVisibility(View.GONE);	
				status = "退款已审核";
				vh.tvBtn2.setText("");
			}
			vh.tvState.setText(status);
			// The two labels that status 1 can produce are drawn in the highlight colour, and all
			// others are grey.
			if (status.equals("待付款") || status.equals("到店付"))
			{
				vh.tvState.setTextColor(getResources().getColor(R.color.color_tab));
			}
			else
			{
				vh.tvState.setTextColor(getResources().getColor(R.color.color_tab_gray));
			}
			
			// payAmt is shown by default. Statuses 1 and 4 show orderAmt instead, and the raw
			// status is read from the map again because the local variable now holds the label.
			vh.tvPrice.setText(getString(R.string.find_money) + Util.getMapNumString(map, "payAmt"));
			if (Util.getMapString(map, "status").equals("1") || Util.getMapString(map,"status").equals("4"))
			{
				vh.tvPrice.setText(getString(R.string.find_money) + Util.getMapNumString(map, "orderAmt"));
			}
			vh.tvNumber.setText(Util.getMapString(map, "phone"));
			
			// A new listener is made for each getView call and captures this row's map. The status
			// is read from the map when the click happens, and the branch is chosen by the id of
			// the clicked view.
			View.OnClickListener click = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String state = Util.getMapString(map, "status");
					switch (v.getId()) {
					case R.id.order_item_phone:
						// ACTION_CALL places the call straight to the row's phone number, not just
						// opening the dialler.
						Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + Util.getMapString(map, "phone")));
						startActivity(intent);
						break;
					case R.id.order_item_btn3:
						if(Util.getMapString(map, "payType").equals("1"))
						{
							Intent intent2 = new Intent(getActivity(), OrderInfoActivity.class);
							intent2.putExtra("objs", Util.map2JsonString(map));
							intent2.putExtra("payMethodList", payString);
							startActivity(intent2);
						}
						break;
					case R.id.order_item_btn1:
						// The first button cancels a status-1 order and opens the detail screen
						// for status 2. Other statuses do nothing here.
						if (state.equals("1")) { 
							httpMgr.CancelOrder(Util.getOwnerId(getActivity(),true), Util.getMapString(map, "serOrderId"));
						} else if (state.equals("2")) {
							Intent intent2 = new Intent(getActivity(), OrderInfoActivity.class);
							intent2.putExtra("objs", Util.map2JsonString(map));
							intent2.putExtra("payMethodList", payString);
							startActivity(intent2);
						} else if (state.equals("3")) { 
							
						} else if (state.equals("4")) { 

						} else if (state.equals("5")) { 

						}
						break;
					case R.id.order_item_btn2:
						if (state.equals("1")) {
							// Both orderInfo and entInfo are built from the same row map. If any
							// put fails, the screen still opens with whatever was added before the
							// error.
							JSONObject json = new JSONObject();
							try {
								json.put("orderInfo", new JSONObject(Util.map2JsonString(map)));
								json.put("entInfo", new JSONObject(Util.map2JsonString(map)));
								json.put("payMethodList", new JSONArray(payString));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							Intent intent2 = new Intent(getActivity(), PayActivity.class);
							intent2.putExtra("ticketId", ""); 
							intent2.putExtra("objs", json.toString());
							startActivity(intent2);
						} else if (state.equals("2")) {
							// Like CancelOrder and DeleteOrder, this only sends a request. Its
							// reply is handled in onResponse or onFailed.
							httpMgr.RefoundOrder(Util.getOwnerId(getActivity(),true), Util.getMapString(map, "serOrderId"));
						} else if (state.equals("3")) { 
							// Passes the row's display fields one by one, without the whole map,
							// to the comment screen.
							Intent intent2 = new Intent(getActivity(), OrderCommentActivity.class);
							intent2.putExtra("serOrderId", Util.getMapString(map,"serOrderId"));
							intent2.putExtra("entName", Util.getMapString(map,"entName"));
							intent2.putExtra("orderName", Util.getMapString(map,"orderName"));
							intent2.putExtra("payAmt", Util.getMapString(map,"payAmt"));
							intent2.putExtra("logo", Util.getMapString(map,"logo"));
							startActivity(intent2);
						} else if (state.equals("4")) { 
							httpMgr.DeleteOrder(Util.getOwnerId(getActivity(),true), Util.getMapString(map, "serOrderId"));
						} else if (state.equals("5")) { 
							httpMgr.DeleteOrder(Util.getOwnerId(getActivity(),true), Util.getMapString(map, "serOrderId"));
						}
						
						break;

					default:
						break;
					}
				}
			};
			vh.tvBtn1.setOnClickListener(click);
			vh.tvBtn2.setOnClickListener(click);
			vh.tvBtn3.setOnClickListener(click);
			vh.tvNumber.setOnClickListener(click);
			return convertView;
		}

		/**
		 * Caches the row's child views so getView does not look them up again for a reused view.
		 */
		private class ViewHolder {
			CircleImageView civ;
			TextView tvName, tvSer, tvState, tvPrice, tvNumber, tvBtn1, tvBtn2, tvBtn3;
			ImageView dot;
		}
	}
}
