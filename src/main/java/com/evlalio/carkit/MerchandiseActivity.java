/*
 * Shows the detail page for one sellable item, which is a service, a package or a product, picked
 * by the "type" ("1", "2" or "3") and "id" intent extras. initView sends the detail request that
 * matches the type, and onResponse routes every reply by its integer tag. The detail reply goes
 * through setMerchandiseInfo, which fills the page and sends follow-up requests for comments,
 * merchant data and collect state; those replies fill the comment list, the merchant panel and the
 * collect label. Shared fields (entId, carId, sectionId, isConcern, entInfo) carry values from one
 * reply to later clicks, and a car picked in the garage screen re-requests the service detail.
 */
package com.evlalio.carkit;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlalio.global.Global;
import com.evlalio.util.ImageLoader1;
import com.evlalio.util.Log;
import com.evlalio.util.ResultCode;
import com.evlalio.util.Util;
import com.evlalio.util.WidthHeightSet;
import com.evlalio.view.CircleImageView;
import com.evlalio.view.ListViewForScrollView;
import com.evlalio.view.LoadListView;
import com.evlalio.view.MyScrollView;
import com.evlalio.view.ProjectView;
import com.evlalio.view.ProjectView.ItemClickListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 商品详情
 * 
 */
public class MerchandiseActivity extends BaseActivity implements LoadListView.OnLoadListener {

	/**
	 * Set from the "type" intent extra in initView; it picks the detail request and is sent again
	 * with the comment and order requests.
	 */
	String type = "1";
	String entId = "";
	String id = "";
	String sectionId = "";
	String carId = "";
	/**
	 * Mirrors whether the merchant is collected; it only changes when a collect, uncollect or
	 * check reply arrives, and it decides which request the collect button sends.
	 */
	boolean isConcern = false;
	private ImageLoader1 imgLoader;
	private TextView tv_comment;
	private TextView tv_info;
	MyScrollView sv;
	TextView tv_price, tv_buy_price, tv_buy_btn, tv_choose, tv_concern;
	private TextView tv_carNo, tv_carName;
	private ImageView img_car;
	ListViewForScrollView lv_comment;

	@Override
	public int setContent() {
		return R.layout.activity_merchandise;
	}

	@Override
	public void setTop() {
		top_center.setText(getStringForId(R.string.merchandise_top_title));
		top_left_img.setImageResource(R.drawable.ic_back_arrow);
		// Alpha 240 of 255 keeps the top bar white but slightly see-through over the scrolling
		// content.
		findViewById(R.id.top).setBackgroundColor(Color.argb(240, 255, 255, 255));
	}

	@Override
	public void initView() {
		imgLoader = new ImageLoader1(this, R.drawable.icon);
		sv = (MyScrollView) findViewById(R.id.merchandise_sv);
		tv_price = (TextView) findViewById(R.id.merchandise_info_price);
		tv_buy_price = (TextView) findViewById(R.id.merchandise_price);
		tv_buy_btn = (TextView) findViewById(R.id.merchandise_buy_btn);
		tv_choose = (TextView) findViewById(R.id.merchandise_choose);
		tv_info = (TextView) findViewById(R.id.merchandise_info);
		tv_comment = (TextView) findViewById(R.id.merchandise_comment);
		img_car = (ImageView) findViewById(R.id.merchandise_car_img);
		tv_carNo = (TextView) findViewById(R.id.merchandise_car_no);
		tv_carName = (TextView) findViewById(R.id.merchandise_car_name);
		tv_concern = (TextView) findViewById(R.id.merchandise_collect_txt);
		lv_comment = (ListViewForScrollView) findViewById(R.id.merchandise_comment_listview);
		tv_info.setOnClickListener(this);
		tv_comment.setOnClickListener(this);
		// The comment tab starts with a count of "0" until the comment-list reply (tag 159) puts
		// in the real scoreVolume.
		tv_comment.setText(String.format(getString(R.string.merchandise_comment), "0"));
		type = getIntent().getStringExtra("type");
		id = getIntent().getStringExtra("id");
		// carId starts as the default car's id; onActivityResult can replace it, and
		// setMerchandiseInfo compares the two to decide whether to show the default car.
		carId = Util.getMapString(Global.defaultCar, "carId");

		// Only the service request takes a car id; package and product details are requested by
		// item id alone, and each reply comes back under its own tag (146, 137, 147).
		if (type.equals("1")) {
			httpMgr.GetEntSerDetail(id, Util.getMapString(Global.defaultCar, "carId"));
		} else if (type.equals("2")) {
			httpMgr.GetEntPackDetail(id);
		} else if (type.equals("3")) {
			httpMgr.GetEntProductDetail(id);
		}
		// Resets paging so the comment request sent from setMerchandiseInfo asks for the first
		// page.
		pageNum = 1;
	}

	/**
	 * Left empty, so the comment list is never paged past the one request made in
	 * setMerchandiseInfo.
	 */
	@Override
	public void onLoad() {
	}

	@Override
	public void onRefresh() {
	}

	// 页码
	private int pageNum = 1;
	// 单页数据量
	private int pageSize = 100;

	/**
	 * Fills the page from a detail reply whose map has "type" added by onResponse. The nested info
	 * object is read from "entSerInfo", "entPackInfo" or "entCarProductInfo" to match that type.
	 * It can run again for the same page after a new car is chosen, so it resets the views it
	 * reuses. A JSONException from here goes back to onResponse, which shows a failure toast with
	 * code "5001".
	 */
	private void setMerchandiseInfo(Map<String, Object> m) throws JSONException {

		ImageView img_bg = (ImageView) findViewById(R.id.merchandise_bg_img);
		TextView tv_name = (TextView) findViewById(R.id.merchandise_info_name);
		TextView tv_price_old = (TextView) findViewById(R.id.merchandise_info_price_old);
		TextView tv_sell_num = (TextView) findViewById(R.id.merchandise_info_sell_num);
		TextView tv_time = (TextView) findViewById(R.id.merchandise_info_time);
		TextView tv_sertxt = (TextView) findViewById(R.id.merchandise_sername_txt);
		TextView tv_sername = (TextView) findViewById(R.id.merchandise_ser_name);
		TextView tv_serbody = (TextView) findViewById(R.id.merchandise_ser_body);

		// Setting both sides to the screen width in pixels makes the background image area square.
		int width = WidthHeightSet.getWidthPX(this);
		img_bg.setLayoutParams(new LinearLayout.LayoutParams(width, width));
		tv_time.setVisibility(View.GONE);
		// Puts the buy button's tag back to "pay" on every fill, so an "inquiry" tag from an
		// earlier reply does not stay on it.
		tv_buy_btn.setTag("pay");
		Map<String, Object> map;
		if (Util.getMapString(m, "type").equals("1")) {
			map = Util.json2Map(new JSONObject(Util.getMapString(m, "entSerInfo")));
			if (Util.getMapString(map, "priceBrief").equals("")) {
				tv_name.setText(Util.getMapString(map, "serItemName"));
				tv_sername.setText(Util.getMapString(map, "serItemName"));
			} else {
				tv_name.setText(Util.getMapString(map, "serItemName") + "(" + Util.getMapString(map, "priceBrief") + ")");
				tv_sername.setText(Util.getMapString(map, "serItemName") + "(" + Util.getMapString(map, "priceBrief") + ")");
			}
			tv_sertxt.setText(getString(R.string.ser_name));
			findViewById(R.id.merchandise_type_choose).setVisibility(View.GONE);

		} else if (Util.getMapString(m, "type").equals("2")) {
			map = Util.json2Map(new JSONObject(Util.getMapString(m, "entPackInfo")));
			tv_name.setText(Util.getMapString(map, "packName"));
			tv_sername.setText(Util.getMapString(map, "packName"));
			tv_sertxt.setText(getStringForId(R.string.pack_name));
			tv_choose.setText(getStringForId(R.string.no_choose));
		} else {
			findViewById(R.id.merchandise_type_choose).setVisibility(View.GONE);
			map = Util.json2Map(new JSONObject(Util.getMapString(m, "entCarProductInfo")));
			tv_name.setText(Util.getMapString(map, "productName"));
			tv_sername.setText(Util.getMapString(map, "productName"));
			tv_sertxt.setText(getStringForId(R.string.product_name));
		}

		// saleType "2" shows the extra "zc" row here, and showChoose checks the same value for its
		// own row.
		if (Util.getMapString(map, "saleType").equals("2")) {
			findViewById(R.id.merchandise_info_zc).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.merchandise_info_zc).setVisibility(View.GONE);
		}

		// entId from this reply is needed by the merchant, collect and order requests. The collect
		// check is only sent when an owner id is stored.
		entId = Util.getMapString(map, "entId");
		// 请求评论列表
		httpMgr.GetScoreInfo(type, "4", id, pageNum + "", pageSize + "", false);
		// 获取商家信息
		httpMgr.GetEntDetailInfo(entId);
		// 是否收藏
		if (!Util.getMapString(Global.ownerInfo, "ownerId").equals("")) {
			httpMgr.HasCollectEnt(entId, Util.getMapString(Global.ownerInfo, "ownerId"));
		}
		// 背景图
		imgLoader.DisplayImageSRC(Global.imgUrl + Util.getMapString(map, "back"), img_bg, ScaleType.FIT_CENTER);
		// 详情图
		LinearLayout ll = (LinearLayout) findViewById(R.id.merchandise_detail_img_content);
		// Clears the earlier images so a second fill, after a car change, does not stack them
		// twice.
		ll.removeAllViews();
		// The detail images come from up to ten keys, "img1" to "img10"; empty keys are skipped,
		// so for example only img1 and img3 set gives two images.
		for (int i = 1; i <= 10; i++) {
			if (!Util.getMapString(map, "img" + i).equals("")) {
				ImageView iv = new ImageView(this);
				iv.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				imgLoader.DisplayImageSRCforLL(Global.imgUrl + Util.getMapString(map, "img" + i), iv,
						ScaleType.FIT_CENTER, ll.getWidth());

				iv.setPadding(0, 10, 0, 10);
				ll.addView(iv);
			}
		}

		// 注入信息
		tv_serbody.setText(Util.getMapString(map, "itemBrief"));
		tv_sell_num.setText(String.format(getStringForId(R.string.sell_num), Util.getMapString(m, "salesVolume")));
		// priceType "1" is a fixed price: both price labels show "price", the section chooser is
		// hidden and buying is enabled at once.
		if (Util.getMapString(map, "priceType").equals("1")) {// 固定价
			tv_price.setText(getString(R.string.find_money) + Util.getMapNumString(map, "price"));// 收藏左侧现价
			findViewById(R.id.merchandise_price_txt).setVisibility(View.VISIBLE);
			tv_buy_price.setText(getString(R.string.find_money) + Util.getMapNumString(map, "price"));// 立即购买左侧现价
			findViewById(R.id.merchandise_type_choose).setVisibility(View.GONE);// 不需选择
																				// 显示马上购买按钮
			tv_buy_btn.setBackgroundResource(R.drawable.shape_btn_f70);
			tv_buy_btn.setTextColor(getResources().getColor(R.color.white));
			tv_buy_btn.setOnClickListener(this);
		} else {// 变动价

			// Any other priceType shows a range such as lowPrice 100 and highPrice 300 as the
			// money sign plus "100-300". The buy-side price stays blank until a car section or
			// package section supplies one.
			tv_price_old.setVisibility(View.GONE);
			tv_price.setText(getString(R.string.find_money) + Util.getMapNumString(map, "lowPrice") + "-"
					+ Util.getMapNumString(map, "highPrice"));
			tv_buy_price.setText("");
			findViewById(R.id.merchandise_price_txt).setVisibility(View.INVISIBLE);

			// For services with a range price, the car decides the price: a service that does not
			// match car models becomes an inquiry, and one that does match reads its price from
			// the section for the car.
			if (Util.getMapString(m, "type").equals("1")) {// 服务
				tv_price_old.setVisibility(View.GONE);
				if (Util.getMapString(map, "isMatch").equals("0")) {// 不匹配车型
					// 马上购买按钮 显示询价
					tv_buy_btn.setBackgroundResource(R.drawable.shape_btn_f70);
					tv_buy_btn.setTextColor(getResources().getColor(R.color.white));
					tv_buy_btn.setText(getString(R.string.inquiry));
					tv_buy_btn.setTag("inquiry");
					tv_buy_btn.setOnClickListener(this);
					// The isNeedBrief flag is kept on tv_price's tag so the inquiry click can pass
					// it to InquiryActivity.
					tv_price.setTag(Util.getMapString(m, "isNeedBrief"));
				} else {// 匹配车型
					findViewById(R.id.merchandise_car_choose).setVisibility(View.VISIBLE);
					findViewById(R.id.merchandise_car_choose).setOnClickListener(this);
					// Equal only while carId still holds the default car's id. After a garage
					// pick, onActivityResult has already filled the car row, so the default car is
					// not drawn over it.
					if (carId.equals(Util.getMapString(Global.defaultCar, "carId"))) {
						img_car.setLayoutParams(new LinearLayout.LayoutParams(Global.widthVal * 90 / 1080,
								Global.heightVal * 90 / 1920));
						imgLoader.DisplayImageSRC(Global.imgUrl + Util.getMapString(Global.defaultCar, "parentBrandImg"), img_car,
								ScaleType.FIT_CENTER);
						tv_carNo.setText(Util.getMapString(Global.defaultCar, "carNo"));
						tv_carName.setText(Util.getMapString(Global.defaultCar, "carSeriesName"));
					}

					String section = Util.getMapString(m, "entSerSectionInfo");
					// An empty value is turned into an empty JSON object so that parsing succeeds
					// and the empty-map branch below runs.
					if (section.equals(""))
						section = "{}";
					Map<String, Object> entSerSectionInfo = Util.json2Map(new JSONObject(section));
					// A non-empty section means the chosen car has a price, and buying is enabled
					// at that price. An empty one means the car cannot be served.
					if (entSerSectionInfo != null && !entSerSectionInfo.isEmpty()) {
						tv_price.setText(getStringForId(R.string.find_money) + entSerSectionInfo.get("price").toString());// 使用默认车
						findViewById(R.id.merchandise_price_txt).setVisibility(View.VISIBLE);// 使用默认车
						tv_buy_price.setText(getStringForId(R.string.find_money) + Util.getMapNumString(entSerSectionInfo, "price"));
						tv_buy_btn.setBackgroundResource(R.drawable.shape_btn_f70);
						tv_buy_btn.setTextColor(getResources().getColor(R.color.white));
						tv_buy_btn.setOnClickListener(this);
					} else {
						Log.makeToast(this, "该车型无法提供服务");
						findViewById(R.id.merchandise_price_txt).setVisibility(View.INVISIBLE);// 使用默认车
						// The buy button of a car priced before is greyed and unhooked again.
						tv_buy_btn.setBackgroundResource(R.drawable.shape_btn_gray);
						tv_buy_btn.setTextColor(getResources().getColor(R.color.color_tab_gray));
						tv_buy_btn.setOnClickListener(null);
					}
				}
			}

		}
		// The original price is always written and struck through, but the range-price branch
		// above has hidden it.
		tv_price_old.setText(getString(R.string.find_money) + Util.getMapNumString(map, "orgPrice"));
		tv_price_old.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); // 设置中间划线
		final String saleType = Util.getMapString(map, "saleType");

		// 套餐类 注入项目类型
		if (Util.getMapString(m, "type").equals("2")) {
			// For packages, the sections the buyer must choose from come from
			// "entPackSectionList".
			final List<Map<String, Object>> entPackSectionList = Util.jsonArray2List(new JSONArray(Util.getMapArrayString(m,
					"entPackSectionList")));
			if (entPackSectionList != null && !entPackSectionList.isEmpty()) {
				// Buying is disabled until a section is tapped in showChoose, which hooks the
				// button up again and sets sectionId.
				tv_buy_btn.setOnClickListener(null);
				findViewById(R.id.merchandise_type_choose).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showChoose(entPackSectionList, saleType);
					}
				});
			} else {
				findViewById(R.id.merchandise_type_choose).setVisibility(View.GONE);
			}
		}
		sv.scrollY(200);
	}

	/**
	 * Opens the section-choice overlay for a package and lists each section's sectionName. The
	 * extra "zc" row shows only when saleType is "2".
	 */
	private void showChoose(final List<Map<String, Object>> list, String saleType) {
		if (saleType.equals("2")) {
			findViewById(R.id.merchandise_buy_zc).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.merchandise_buy_zc).setVisibility(View.GONE);
		}
		findViewById(R.id.merchandise_buy_choose).setVisibility(View.VISIBLE);
		findViewById(R.id.merchandise_buy_cancel).setOnClickListener(this);
		findViewById(R.id.merchandise_choose_buy_btn).setOnClickListener(this);
		final TextView price = (TextView) findViewById(R.id.merchandise_buy_price);
		ProjectView pv = (ProjectView) findViewById(R.id.merchandise_choose_pv);
		PVAdapter adapter = new PVAdapter(list, false);
		// The overlay price starts blank each time it opens, until a section is tapped.
		price.setText("");
		pv.setItemClickListener(new ItemClickListener() {
			@Override
			public void ItemClick(View view, int position) {
				// A tap copies that section's sectionPrice into the overlay, the header price and
				// the buy-bar price, shows its name in the chooser row and enables the buy button.
				price.setText(getString(R.string.find_money) + list.get(position).get("sectionPrice").toString());
				tv_buy_btn.setBackgroundResource(R.drawable.shape_btn_f70);
				tv_buy_btn.setTextColor(Color.WHITE);
				tv_buy_btn.setOnClickListener(MerchandiseActivity.this);
				tv_price.setText(getString(R.string.find_money) + list.get(position).get("sectionPrice").toString());
				findViewById(R.id.merchandise_price_txt).setVisibility(View.VISIBLE);
				tv_buy_price.setText(getString(R.string.find_money) + list.get(position).get("sectionPrice").toString());
				tv_choose.setText(list.get(position).get("sectionName").toString());
				// The only place sectionId is set, so orders for services and products send an
				// empty section id.
				sectionId = list.get(position).get("entSerSectionId").toString();
			}
		});
		pv.setAdapter(adapter);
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
		// Buttons in the layout and in the merchant panel all arrive here; which listeners are
		// attached depends on the replies handled so far.
		switch (v.getId()) {
		// The info and comment tabs swap highlight colours and switch between the detail text and
		// images and the comment list.
		case R.id.merchandise_info:// 详情
			tv_info.setBackgroundColor(Color.WHITE);
			tv_info.setTextColor(getResources().getColor(R.color.color_tab));
			tv_comment.setBackgroundResource(0);
			tv_comment.setTextColor(getResources().getColor(R.color.homepage_car));
			findViewById(R.id.merchandise_ser_body).setVisibility(View.VISIBLE);
			lv_comment.setVisibility(View.GONE);
			findViewById(R.id.merchandise_detail_img_content).setVisibility(View.VISIBLE);
			findViewById(R.id.merchandise_sername_txt).setVisibility(View.VISIBLE);
			findViewById(R.id.merchandise_ser_name).setVisibility(View.VISIBLE);
			break;
		case R.id.merchandise_comment:// 评论
			tv_comment.setBackgroundColor(Color.WHITE);
			tv_comment.setTextColor(getResources().getColor(R.color.color_tab));
			tv_info.setBackgroundResource(0);
			tv_info.setTextColor(getResources().getColor(R.color.homepage_car));
			findViewById(R.id.merchandise_ser_body).setVisibility(View.GONE);
			lv_comment.setVisibility(View.VISIBLE);
			findViewById(R.id.merchandise_sername_txt).setVisibility(View.INVISIBLE);
			findViewById(R.id.merchandise_ser_name).setVisibility(View.INVISIBLE);
			findViewById(R.id.merchandise_detail_img_content).setVisibility(View.GONE);
			break;
		// Sends add or delete by the current isConcern value; the label and flag only change when
		// tag 134 or 135 comes back. Nothing is sent without an owner id.
		case R.id.merchandise_collect:
			if (!isConcern) {
				if (!Util.getOwnerId(this, false).equals("")) {
					httpMgr.AddCollectEnt(entId, Util.getOwnerId(this, false));
				}
			} else {
				if (!Util.getOwnerId(this, false).equals("")) {
					httpMgr.DelectCollectEnt(entId, Util.getOwnerId(this, false));
				}
			}
			break;
		case R.id.merchandise_phone:
			// 使用隐式的intent调用系统打电话的服务
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + v.getTag().toString()));
			startActivity(intent);
			break;
		case R.id.merchandise_loc:
			try {
				// Wraps the single merchant map in a list, as the map screen takes a JSON list,
				// and "isOne" marks that there is only one entry.
				Map<String, Object> map = Util.json2Map(new JSONObject(entInfo.get("entInfo").toString()));
				List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
				l.add(map);
				Intent intent2 = new Intent(this, BaiduMapActivity.class);
				intent2.putExtra("objs", Util.listMap2JsonString(l));
				intent2.putExtra("isOne", true);
				startActivity(intent2);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case R.id.merchandise_car_choose: // 选车
			Intent intent3 = new Intent(this, GarageActivity.class);
			// Request code 1 is the only one started for a result here; onActivityResult does not
			// check it.
			intent3.putExtra("flag", 3);
			startActivityForResult(intent3, 1);
			break;
		case R.id.merchandise_buy_btn:
			// When no owner id is stored the click does nothing at all.
			if (Util.getOwnerId(this, false).equals("")) {// 未登录
			} else {
				// A default car is required even for products and packages; without one a toast
				// asks the user to add it.
				if (Util.getMapString(Global.defaultCar, "carId").equals("")) {
					Log.makeToast(this, "请添加默认车辆信息");
					return;
				}
				// The tag is either "pay" from setMerchandiseInfo or "inquiry" for services that
				// do not match the car.
				if (v.getTag().toString().equals("inquiry")) {// 询价
					Intent inquiryIntent = new Intent(this, InquiryActivity.class);
					inquiryIntent.putExtra("entSerId", id);
					inquiryIntent.putExtra("isNeedBrief", tv_price.getTag().toString());
					startActivity(inquiryIntent);
				} else {// 购买
					// Sends the current carId (default or picked), the item id, the intent type
					// and sectionId; the tag 156 reply opens PayActivity.
					httpMgr.CreateOrder(Util.getOwnerId(this, false), entId, carId, id, type, sectionId, "");
				}
			}
			break;
		// Cancel and confirm in the overlay both just hide it; the chosen section has already been
		// applied at tap time.
		case R.id.merchandise_buy_cancel:
			findViewById(R.id.merchandise_buy_choose).setVisibility(View.GONE);
			break;
		case R.id.merchandise_choose_buy_btn:
			findViewById(R.id.merchandise_buy_choose).setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * 处理网络请求结果
	 */
	@Override
	public void onResponse(int tag, String objs) {
		// Starts as "5001" so that a reply which cannot be parsed still gives a failure message
		// below.
		String rCode = "5001";
		try {
			JSONObject json = new JSONObject(objs);
			rCode = json.getString("resultCode");
			// "1600" and "1601" count as success, since the collect check (tag 136) uses "1600" to
			// mean not collected.
			if (rCode.equals("0000") || rCode.equals("1600") || rCode.equals("1601")) {
				switch (tag) {
				case 146:// 服务详情
					// Each detail reply gets a "type" key ("1", "2" or "3") so setMerchandiseInfo
					// can tell which nested info object to read.
					Map<String, Object> entSerInfo = Util.json2Map(json);
					entSerInfo.put("type", "1");
					setMerchandiseInfo(entSerInfo);
					return;
				case 137:// 套餐详情
					Map<String, Object> entPackInfo = Util.json2Map(json);
					entPackInfo.put("type", "2");
					setMerchandiseInfo(entPackInfo);
					return;
				case 156:// 创建订单
					Intent intent = new Intent(this, PayActivity.class);
					intent.putExtra("ticketId", "");// 服务无卡券
					intent.putExtra("objs", objs);
					startActivity(intent);
					return;
				case 147:// 商品详情
					Map<String, Object> entProductInfo = Util.json2Map(json);
					entProductInfo.put("type", "3");
					setMerchandiseInfo(entProductInfo);
					return;
				case 133:// 商家信息
					// Kept in a field because the location click reads "entInfo" from it later.
					entInfo = Util.json2Map(json);
					setEntInfo(entInfo);
					return;
				case 134:// 添加收藏
					isConcern = true;
					tv_concern.setText(getStringForId(R.string.market_del_concern));
					return;
				case 135:// 取消收藏
					isConcern = false;
					tv_concern.setText(getStringForId(R.string.market_concern));
					return;
				case 136:// 是否收藏
					// "1600" means not collected; "0000" and "1601" both mark it as collected.
					if (json.getString("resultCode").equals("1600")) {
						isConcern = false;
						tv_concern.setText(getStringForId(R.string.market_concern));
					} else {
						isConcern = true;
						tv_concern.setText(getStringForId(R.string.market_del_concern));
					}
					return;
				case 159:// 评论列表
					// Fills the comment count into the tab title, then shows the whole returned
					// page in the list.
					tv_comment.setText(String.format(getString(R.string.merchandise_comment), json.getString("scoreVolume")));
					CommentAdapter adapter = new CommentAdapter(Util.jsonArray2List(json.getJSONArray("scoreList")));
					lv_comment.setAdapter(adapter);
					return;
				default:
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Any JSON error, including one from setMerchandiseInfo after a "0000" reply, falls
			// through to the toast below with code "5001".
			rCode = "5001";
		}
		// Only the tags listed get a failure toast; the collect check (136) and comment list (159)
		// fail without one.
		switch (tag) {
		case 133:
			Log.makeToast(this, ResultCode.getFailedMsg(rCode));
			break;
		case 134:
			Log.makeToast(this, ResultCode.getFailedMsg(rCode));
			break;
		case 135:
		case 156:
			Log.makeToast(this, ResultCode.getFailedMsg(rCode));
			break;
		case 137:
			Log.makeToast(this, ResultCode.getFailedMsg(rCode));
			break;
		case 146:
			Log.makeToast(this, ResultCode.getFailedMsg(rCode));
			break;
		case 147:
			Log.makeToast(this, ResultCode.getFailedMsg(rCode));
			break;
		case 162:
			Log.makeToast(this, ResultCode.getFailedMsg(rCode));
			break;
		}
	}

	/**
	 * The last merchant reply map, holding the "entInfo" JSON string and the "entBrandList" array
	 * string.
	 */
	private Map<String, Object> entInfo;

	/**
	 * Fills the merchant panel and hooks up the collect, phone and location buttons, which only
	 * work after this has run.
	 */
	private void setEntInfo(Map<String, Object> m) throws JSONException {
		CircleImageView civ = (CircleImageView) findViewById(R.id.merchandise_market_img);
		TextView name = (TextView) findViewById(R.id.merchandise_market_name);
		RatingBar rating = (RatingBar) findViewById(R.id.merchandise_market_rating);
		TextView address = (TextView) findViewById(R.id.merchandise_market_loc);
		TextView distance = (TextView) findViewById(R.id.merchandise_market_distance);
		ProjectView pv = (ProjectView) findViewById(R.id.merchandise_market_pv);

		findViewById(R.id.merchandise_collect).setOnClickListener(this);
		findViewById(R.id.merchandise_phone).setOnClickListener(this);
		findViewById(R.id.merchandise_loc).setOnClickListener(this);

		Map<String, Object> map = Util.json2Map(new JSONObject(m.get("entInfo").toString()));
		findViewById(R.id.merchandise_phone).setTag(Util.getMapString(map, "phone"));
		// Sizes scale from a 1080 by 1920 design, so on a 720 by 1280 screen the logo is
		// 720*90/1080 = 60 by 1280*90/1920 = 60 pixels.
		civ.setLayoutParams(new RelativeLayout.LayoutParams(Global.widthVal * 90 / 1080,
				Global.heightVal * 90 / 1920));
		imgLoader.DisplayImageSRC(Global.imgUrl + Util.getMapString(map, "logo"), civ, ScaleType.FIT_CENTER);
		name.setText(Util.getMapString(map, "entName"));
		Log.d(TAG, Util.getMapNumString(map, "scoreValue"));
		rating.setRating(Float.parseFloat(Util.getMapNumString(map, "scoreValue")));
		address.setText(Util.getMapString(map, "address"));
		// Distance runs from the merchant's coordinates to the device position held in Global.
		distance.setText(Util.gps2mString(Double.parseDouble(Util.getMapNumString(map, "latitude")),
				Double.parseDouble(Util.getMapNumString(map, "longitude")), Global.latitude, Global.longitude));
		// With no brands the strip is hidden; otherwise PVAdapter in brand mode shows each brand's
		// "img".
		List<Map<String, Object>> list = Util.jsonArray2List(new JSONArray(m.get("entBrandList").toString()));
		if (list != null && !list.isEmpty()) {
			PVAdapter adapter = new PVAdapter(list, true);
			pv.setAdapter(adapter);
		} else {
			pv.setVisibility(View.GONE);// 无品牌
		}
		sv.scrollY(200);
	}

	@Override
	public void onFailed(String message, int status, int tag) {
		// Every transport failure gives the same generic message, whatever the tag.
		Log.makeToast(this, ResultCode.getFailedMsg(""));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a picked car counts; cancelling the garage leaves carId and the car row unchanged.
		if (resultCode == RESULT_OK) {
			carId = data.getStringExtra("carId");
			imgLoader.DisplayImageSRC(Global.imgUrl + data.getStringExtra("parentBrandImg"), img_car, ScaleType.FIT_CENTER);
			tv_carNo.setText(data.getStringExtra("carNo"));
			tv_carName.setText(data.getStringExtra("carSeriesName"));
			// Re-requests the service detail for the picked car. In the tag 146 reply carId no
			// longer equals the default car's id, so the car row set here is kept.
			httpMgr.GetEntSerDetail(id, carId);
		}
	}

	/**
	 * Binds one page of comment maps to market_comment_item rows, reusing rows through a
	 * ViewHolder.
	 */
	private class CommentAdapter extends BaseAdapter {

		private List<Map<String, Object>> list;

		public CommentAdapter(List<Map<String, Object>> l) {
			list = l;
		}

		@Override
		public int getCount() {
			// A null list shows as an empty list instead of failing.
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
				convertView = LayoutInflater.from(MerchandiseActivity.this).inflate(R.layout.market_comment_item, null);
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
			vh.civ.setLayoutParams(new LinearLayout.LayoutParams(Global.widthVal * 90 / 1080,
					Global.heightVal * 90 / 1920));
			imgLoader.DisplayImageSRC(Global.imgUrl + Util.getMapString(map, "portrait"), vh.civ, ScaleType.FIT_CENTER);
			// isHide "1" shows a fixed anonymous label in a different colour instead of the
			// nickname.
			if (Util.getMapString(map, "isHide").equals("1")) {
				vh.tv_name.setText("匿名");
				vh.tv_name.setTextColor(getResources().getColor(R.color.find_org_loc));
			} else {
				vh.tv_name.setText(Util.getMapString(map, "nickname"));
				vh.tv_name.setTextColor(getResources().getColor(R.color.homepage_car));
			}
			String time = Util.getMapString(map, "updateTime");
			// Cleared first so a reused row whose updateTime is not numeric shows no time left
			// over from the earlier comment.
			vh.tv_time.setText("");
			// A numeric updateTime is read as epoch milliseconds and formatted in the device's
			// default time zone.
			if (Util.isNumber(time)) {
				Date date = new Date(Long.parseLong(time));
				SimpleDateFormat sDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				vh.tv_time.setText(sDate.format(date));
			}
			vh.tv_body.setText(Util.getMapString(map, "scoreContent"));
			vh.rating.setRating(Float.parseFloat(Util.getMapNumString(map, "score")));
			vh.tv_type.setText(String.format(getString(R.string.comment_ordername), Util.getMapString(map, "orderName")));
			return convertView;
		}

		private class ViewHolder {
			CircleImageView civ;
			TextView tv_name;
			TextView tv_time;
			TextView tv_body;
			TextView tv_type;
			RatingBar rating;
		}
	}

	/**
	 * Serves two strips: merchant brand icons when isBrand is true, and package section names for
	 * the chooser when it is false.
	 */
	private class PVAdapter extends BaseAdapter {

		boolean isBrand = true;
		List<Map<String, Object>> list;

		public PVAdapter(List<Map<String, Object>> l, boolean isBrand) {
			list = l;
			this.isBrand = isBrand;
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
			// A new row is inflated for every position with no reuse; these lists are only as long
			// as the brand and section lists.
			View view;
			Map<String, Object> map = getItem(position);
			if (isBrand) {
				view = LayoutInflater.from(MerchandiseActivity.this).inflate(R.layout.market_brand_pv_item, null);
				ImageView img = (ImageView) view.findViewById(R.id.brand_pv_img);
				TextView tv = (TextView) view.findViewById(R.id.brand_pv_tv);
				img.setLayoutParams(new LinearLayout.LayoutParams(Global.widthVal * 90 / 1080,
						Global.heightVal * 90 / 1920));
				imgLoader.DisplayImageSRC(Global.imgUrl + Util.getMapString(map, "img"), img, ScaleType.FIT_CENTER);
				tv.setText("");
			} else {
				// The project_item layout's root view is the TextView itself, so it is cast
				// directly.
				view = LayoutInflater.from(MerchandiseActivity.this).inflate(R.layout.project_item, null);
				((TextView) view).setText(Util.getMapString(map, "sectionName"));
			}
			return view;
		}
	}
}
