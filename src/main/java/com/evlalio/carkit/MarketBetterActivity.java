/*
 * Shows one enterprise's items in a paged grid, either packages or products depending on the
 * "type" extra, and opens MerchandiseActivity for a tapped item. initView requests the first page.
 * Each successful response with tag 138 or 139 appends its rows to the shared list, advances
 * pageNum and rebinds a fresh MyAdapter. The tip view doubles as the "load more" button and asks
 * for pageNum again. The adapter and the click handler read the same type field to pick their map
 * keys, so it must not change after initView.
 */
package com.evlalio.carkit;

import android.content.Intent;
import android.graphics.Paint;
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
import com.evlalio.util.WidthHeightSet;
import com.evlalio.view.MyGridView;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketBetterActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	/**
	 * Accumulates every page received so far; stays null until the first successful response, then
	 * backs both the adapter and item clicks.
	 */
	private List<Map<String, Object>> list;
	private MyGridView mgv;
	/**
	 * Overwritten in initView by the intent's "type" extra; any value other than "pack" is treated
	 * as products.
	 */
	private String type = "pack";
	private ImageLoader imgLoader;
	private TextView tv_load;
	/**
	 * Next page to request, 1-based; incremented only after a page is appended, so a retry after a
	 * failure asks for the same page.
	 */
	private int pageNum = 1;
	/**
	 * Also the last-page test: a response shorter than this means there is nothing more to load.
	 */
	private int pageSize = 10;

	@Override
	public int setContent() {
		return R.layout.activity_market_better;
	}

	@Override
	public void setTop() {
		top_center.setText(getStringForId(R.string.market_better_top_title));
		top_left_img.setImageResource(R.drawable.ic_back_arrow);
	}

	@Override
	public void initView() {
		type = getIntent().getStringExtra("type");
		tv_load = (TextView) findViewById(R.id.market_better_tip);
		mgv = (MyGridView) findViewById(R.id.market_better_gv);
		mgv.setOnItemClickListener(this);
		imgLoader = new ImageLoader(this, R.drawable.icon);
		pageNum = 1;
		if (type.equals("pack")) {
			top_center.setText(getStringForId(R.string.market_pack));
			httpMgr.GetEntPackByEnt(getIntent().getStringExtra("entId"), "",
					pageNum + "", pageSize + "", true);
		} else {
			top_center.setText(getStringForId(R.string.market_better));
			httpMgr.GetProductByEnt(getIntent().getStringExtra("entId"), "",
					pageNum + "", pageSize + "", true);
		}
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
		// The tip only reaches here while it shows "load more", since its listener is removed once
		// a short page arrives.
		case R.id.market_better_tip:
			if (type.equals("pack")) {
				httpMgr.GetEntPackByEnt(getIntent().getStringExtra("entId"),
						"", pageNum + "", pageSize + "", true);
			} else {
				httpMgr.GetProductByEnt(getIntent().getStringExtra("entId"),
						"", pageNum + "", pageSize + "", true);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onResponse(int tag, String objs) {
		String rCode = "";
		try {
			// If parsing or reading resultCode throws, rCode stays as read so far (possibly empty)
			// and the failure toast below is shown.
			JSONObject json = new JSONObject(objs);
			rCode = json.getString("resultCode");
			// Any code other than "0000" skips the switch and falls through to the failure toast
			// with that code.
			if (rCode.equals("0000")) {
				switch (tag) {
				case 138:
					List<Map<String, Object>> tl = Util.jsonArray2List(json
							.getJSONArray("entPackList"));
					// Example: with pageSize 10, a page of 7 rows switches the tip to "have no
					// more" and drops its listener; a full page of 10 keeps "load more", so a
					// final page of exactly 10 needs one more, empty response to reach the end.
					if (tl != null && tl.size() < pageSize) {
						tv_load.setText(getStringForId(R.string.have_no_more));
						tv_load.setOnClickListener(null);
					} else {
						tv_load.setText(getStringForId(R.string.load_more));
						tv_load.setOnClickListener(this);
					}
					// The first page's list object is adopted as the accumulator, and later pages
					// are added into it.
					if (list == null) {
						list = tl;
					} else {
						list.addAll(tl);
					}
					// The adapter reads the outer list directly, so each new adapter shows every
					// row loaded so far.
					MyAdapter adapter = new MyAdapter();
					pageNum++;
					mgv.setAdapter(adapter);
					break;
				case 139:
					List<Map<String, Object>> tl1 = Util.jsonArray2List(json
							.getJSONArray("carProductList"));
					if (tl1 != null && tl1.size() < pageSize) {
						tv_load.setText(getStringForId(R.string.have_no_more));
						tv_load.setOnClickListener(null);
					} else {
						tv_load.setText(getStringForId(R.string.load_more));
						tv_load.setOnClickListener(this);
					}
					if (list == null) {
						list = tl1;
					} else {
						list.addAll(tl1);
					}
					MyAdapter adapter1 = new MyAdapter();
					pageNum++;
					mgv.setAdapter(adapter1);
					break;
				default:
					break;
				}
				// Returning here keeps a successful response away from the failure toast below.
				return;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Reached on a non-"0000" code or a JSON error; tags other than 138 and 139 show nothing.
		switch (tag) {
		case 138:
			Log.makeToast(MarketBetterActivity.this,
					ResultCode.getFailedMsg(rCode));
			break;
		case 139:
			Log.makeToast(MarketBetterActivity.this,
					ResultCode.getFailedMsg(rCode));
			break;
		}
	}

	@Override
	public void onFailed(String message, int status, int tag) {
		// Network failures show the message ResultCode returns for an empty code.
		switch (tag) {
		case 138:
			Log.makeToast(MarketBetterActivity.this,
					ResultCode.getFailedMsg(""));
			break;
		case 139:
			Log.makeToast(MarketBetterActivity.this,
					ResultCode.getFailedMsg(""));
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) parent.getAdapter()
				.getItem(position);

		Intent intent = new Intent(this, MerchandiseActivity.class);
		intent.putExtra("entId", Util.getMapString(map, "entId"));
		// MerchandiseActivity receives "2" for a package and "3" for a product, plus the row's own
		// id and entId.
		if (type.equals("pack")) {
			intent.putExtra("id", map.get("entPackId").toString());
			intent.putExtra("type", "2");
		} else {
			intent.putExtra("id", map.get("carProductId").toString());
			intent.putExtra("type", "3");
		}
		startActivity(intent);
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Returns 0 while no page has loaded, so the grid can be bound before data arrives.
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
			ViewHolder vh = null;
			// Cells are inflated and sized only once; recycled views reuse the ViewHolder stored
			// in their tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(MarketBetterActivity.this)
						.inflate(R.layout.market_better_item, null);
				vh = new ViewHolder();
				vh.img = (ImageView) convertView
						.findViewById(R.id.market_better_item_img);
				vh.zc = (TextView) convertView
						.findViewById(R.id.market_better_item_zc);
				vh.name = (TextView) convertView
						.findViewById(R.id.market_better_item_name);
				vh.price = (TextView) convertView
						.findViewById(R.id.market_better_item_price);
				vh.old = (TextView) convertView
						.findViewById(R.id.market_better_item_price_old);
				// 设置控件高度=宽度
				int margin = WidthHeightSet.dip2px(MarketBetterActivity.this,
						10f);
				// Makes the image square at half the remaining width; e.g. with Global.widthVal
				// 720 and a margin of 20px, width is (720 - 100) / 2 = 310.
				int width = (Global.widthVal - margin * 5) / 2;
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, width);
				vh.img.setLayoutParams(lp);
				// Set once at inflation; the flag stays on the recycled TextView for every later
				// row.
				vh.old.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				convertView.setPadding(margin / 2, margin / 2, margin / 2,
						margin / 2);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			Map<String, Object> map = getItem(position);
			imgLoader.DisplayImage(Global.imgUrl
					+ Util.getMapString(map, "img"), vh.img, 0, 0, true);
			vh.img.setScaleType(ImageView.ScaleType.CENTER_CROP);
			if (type.equals("pack")) {
				vh.name.setText(Util.getMapString(map, "packName"));
			} else {
				vh.name.setText(Util.getMapString(map, "productName"));
			}
			vh.old.setText(getString(R.string.find_money)
					+ Util.getMapNumString(map, "orgPrice"));
			// priceType "1" shows one price with the struck-through original price; any other
			// value shows a lowPrice-highPrice range and blanks the original price.
			if (Util.getMapString(map, "priceType").equals("1")) {
				vh.price.setText(getString(R.string.find_money)
						+ Util.getMapNumString(map, "price"));
			} else {
				vh.price.setText(getString(R.string.find_money)
						+ Util.getMapNumString(map, "lowPrice") + "-"
						+ Util.getMapNumString(map, "highPrice"));
				vh.old.setText("");
			}
			// Visibility is set on every bind in both branches, so a recycled cell never keeps the
			// previous row's state.
			if (Util.getMapString(map, "saleType").equals("2")) {
				vh.zc.setVisibility(View.VISIBLE);
			} else {
				vh.zc.setVisibility(View.GONE);
			}
			return convertView;
		}

		/**
		 * Caches one cell's five child views so getView skips findViewById on reuse.
		 */
		class ViewHolder {
			ImageView img;
			TextView zc;
			TextView name;
			TextView price;
			TextView old;
		}
	}
}
