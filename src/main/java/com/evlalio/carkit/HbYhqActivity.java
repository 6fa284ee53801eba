/*
 * Shows a paged list of either red packets ("hb") or coupons, each split into three sub-lists:
 * all, auto and self. That gives six cached lists, each with its own page counter. The top tabs
 * set `type` and the lower tabs set `mode`; changeMode either shows a cached non-empty list or
 * resets that list's counter and calls getHttpData. onResponse stores each page into the list
 * chosen by the current `type`, `mode` and counter, then advances the counter. Tapping a coupon
 * requests an order; the response tagged 192 opens PayActivity with the remembered ticketId.
 */
package com.evlalio.carkit;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.evlalio.global.Global;
import com.evlalio.httpmanager.HttpManager;
import com.evlalio.httpmanager.OnHttpListener;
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

/**红包优惠券中心**/
public class HbYhqActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, OnHttpListener, LoadListView.OnLoadListener {

	private final String TAG = this.getClass().getSimpleName();
	private TextView tv_hb, tv_yhq;
	private LinearLayout ll_all, ll_self, ll_auto;
	private LoadListView listview;
	private HttpManager httpMgr;
	/**
	 * onCreate overwrites this from the "type" extra; any value other than "hb" is handled as a
	 * coupon.
	 */
	private String type = "hb";
	/**
	 * Each counter is the next page to request for one type/mode pair. When it is 1, the next
	 * response replaces the cached list instead of appending to it.
	 */
	private int hbAllPageNum = 1, hbAutoPageNum = 1, hbSelfPageNum = 1,
			yhqAllPageNum = 1, yhqAutoPageNum = 1, yhqSelfPageNum = 1,pageSize = 10;
	MyAdapter adapter;
	private ImageLoader imgLoader;
	private List<Map<String, Object>> allRedpackList, autoRedpackList,selfRedpackList,
			allCouponList, autoCouponList,selfCouponList;
	/**
	 * Set just before an order request, so the tag-192 response can pass it on to PayActivity.
	 */
	private String ticketId = "";
	// 0:全部, 1:auto, 2:self
	private int mode=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_hb_yhq);
		httpMgr = new HttpManager(this);
		httpMgr.setListener(this);
		imgLoader = new ImageLoader(this, R.drawable.icon);
		tv_hb = (TextView) findViewById(R.id.hb_yhq_top_hb);
		tv_yhq = (TextView) findViewById(R.id.hb_yhq_top_yhq);
		ll_all = (LinearLayout) findViewById(R.id.hb_yhq_type_all);
		ll_self = (LinearLayout) findViewById(R.id.hb_yhq_type_self);
		ll_auto = (LinearLayout) findViewById(R.id.hb_yhq_type_auto);
		findViewById(R.id.hb_yhq_top_right).setOnClickListener(this);
		findViewById(R.id.hb_yhq_top_back).setOnClickListener(this);
		tv_hb.setOnClickListener(this);
		tv_yhq.setOnClickListener(this);
		ll_all.setOnClickListener(this);
		ll_self.setOnClickListener(this);
		ll_auto.setOnClickListener(this);
		// The caller must supply the "type" extra. A missing extra yields null, and the equals
		// call below would then throw.
		type = getIntent().getStringExtra("type");
		if (type.equals("hb")) {
			tv_hb.setBackgroundResource(0);
			tv_hb.setTextColor(getResources().getColor(R.color.white));
			tv_yhq.setBackgroundResource(R.drawable.shape_hb_yhq3);
			tv_yhq.setTextColor(getResources().getColor(R.color.homepage_car));
			getHttpData("2", true);
		} else {
			tv_yhq.setBackgroundResource(0);
			tv_yhq.setTextColor(getResources().getColor(R.color.white));
			tv_hb.setBackgroundResource(R.drawable.shape_hb_yhq2);
			tv_hb.setTextColor(getResources().getColor(R.color.homepage_car));
			getHttpData("1", true);
		}
		listview = (LoadListView) findViewById(R.id.hb_yhq_listview);
		listview.setOnLoadListener(this);
		listview.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.hb_yhq_top_back:
			finish();
			break;
		case R.id.hb_yhq_top_hb:
			// type is switched before changeMode, so changeMode picks the list for the newly
			// chosen kind; the tab colours are painted afterwards.
			type = "hb";
			changeMode();
			tv_hb.setBackgroundResource(0);
			tv_hb.setTextColor(getResources().getColor(R.color.white));
			tv_yhq.setBackgroundResource(R.drawable.shape_hb_yhq3);
			tv_yhq.setTextColor(getResources().getColor(R.color.homepage_car));
			break;
		case R.id.hb_yhq_top_yhq:
			type = "yhq";
			changeMode();
			tv_yhq.setBackgroundResource(0);
			tv_yhq.setTextColor(getResources().getColor(R.color.white));
			tv_hb.setBackgroundResource(R.drawable.shape_hb_yhq2);
			tv_hb.setTextColor(getResources().getColor(R.color.homepage_car));
			break;
		case R.id.hb_yhq_top_right:// 领取红包和优惠券
			// Opens the claim screen for the kind currently shown, with entId "0" and an empty
			// entSerId.
			Intent intent = new Intent(this, GetHbYhqActivity.class);
			intent.putExtra("type", type);
			intent.putExtra("entId", "0");
			intent.putExtra("entSerId", "");
			startActivity(intent);
			break;
		case R.id.hb_yhq_type_all:
		case R.id.hb_yhq_type_self:
		case R.id.hb_yhq_type_auto:
			// Each of the three tabs is painted active or gray in turn, and mode is set by whichever
			// one was clicked.
			int color;
			if(v.getId()==R.id.hb_yhq_type_all){
				mode = 0;
				color = getResources().getColor(R.color.color_tab);
			}else{
				color = getResources().getColor(R.color.color_tab_gray);
			}
			((TextView)ll_all.getChildAt(0)).setTextColor(color);
			ll_all.getChildAt(1).setBackgroundColor(color);
			
			if(v.getId()==R.id.hb_yhq_type_self){
				mode = 2;
				color = getResources().getColor(R.color.color_tab);
			}else{
				color = getResources().getColor(R.color.color_tab_gray);
			}
			((TextView)ll_self.getChildAt(0)).setTextColor(color);
			ll_self.getChildAt(1).setBackgroundColor(color);
			
			if(v.getId()==R.id.hb_yhq_type_auto){
				mode = 1;
				color = getResources().getColor(R.color.color_tab);
			}else{
				color = getResources().getColor(R.color.color_tab_gray);
			}
			((TextView)ll_auto.getChildAt(0)).setTextColor(color);
			ll_auto.getChildAt(1).setBackgroundColor(color);
			changeMode();
			break;
		default:
			break;
		}
	}

	/**
	 * Ticket type "2" means red packet and anything else means coupon. The page number comes from
	 * the counter matching that type and the current mode. Example: ticketType "2", mode 2,
	 * hbSelfPageNum 3 requests page "3" with page size "10". isPD is passed through unchanged.
	 */
	private void getHttpData(String ticketType, boolean isPD) {
		int num = 1;
		if (ticketType.equals("2")) {// 红包
			if(mode==1){
				num = hbAutoPageNum;
			}else if(mode==2){
				num = hbSelfPageNum;
			}else{
				num = hbAllPageNum;
			}
		}else {
			if(mode==1){
				num = yhqAutoPageNum;
			}else if(mode==2){
				num = yhqSelfPageNum;
			}else{
				num = yhqAllPageNum;
			}
		}
		httpMgr.GetTicketInfoList(ticketType, Util.getOwnerId(this, true),mode,
				num + "", pageSize + "",isPD);
	}

	/**
	 * A non-null, non-empty cached list is shown at once. Otherwise that pair's counter is reset
	 * to 1 and a fetch is issued, returning before setAdapter so the old rows stay visible until
	 * the response arrives. A list cached empty is fetched again on every switch.
	 */
	private void changeMode() {
		if (type.equals("hb")) {// 红包
			if(mode==1){
				if (autoRedpackList != null && !autoRedpackList.isEmpty()) {
					adapter = new MyAdapter(autoRedpackList, true);
				} else {
					hbAutoPageNum=1;
					getHttpData("2", true);
					return;
				}
			}else if(mode==2){
				if (selfRedpackList != null && !selfRedpackList.isEmpty()) {
					adapter = new MyAdapter(selfRedpackList, true);
				} else {
					hbSelfPageNum=1;
					getHttpData("2", true);
					return;
				}
			}else{
				if (allRedpackList != null && !allRedpackList.isEmpty()) {
					adapter = new MyAdapter(allRedpackList, true);
				} else {
					hbAllPageNum=1;
					getHttpData("2", true);
					return;
				}
			}
		} else {
			if(mode==1){
				if (autoCouponList != null && !autoCouponList.isEmpty()) {
					adapter = new MyAdapter(autoCouponList, false);
				} else {
					yhqAutoPageNum=1;
					getHttpData("1", true);
					return;
				}
			}else if(mode==2){
				if (selfCouponList != null && !selfCouponList.isEmpty()) {
					adapter = new MyAdapter(selfCouponList, false);
				} else {
					yhqSelfPageNum=1;
					getHttpData("1", true);
					return;
				}
			}else{
				if (allCouponList != null && !allCouponList.isEmpty()) {
					adapter = new MyAdapter(allCouponList, false);
				} else {
					yhqAllPageNum=1;
					getHttpData("1", true);
					return;
				}
			}
		}
		listview.setAdapter(adapter);
	}

	@Override
	public void onResponse(int tag, String objs) {
		String code = "";
		try {
			JSONObject json = new JSONObject(objs);
			code = json.getString("resultCode");
			if (code.equals("0000")) {
				switch (tag) {
				case 130://红包列表
					// The adapter on screen is kept so an appended page can be detected by
					// comparing list references.
					MyAdapter shown = adapter;
					List<Map<String, Object>> ticketList = Util
							.jsonArray2List(json.getJSONArray("ticketInfo"));
					listview.loadComplete();
					// The list is chosen by `mode` at the time the response arrives. Example:
					// after a first page of 10, hbAutoPageNum is 2; onLoad then fetches page 2,
					// its 10 items are appended into the same list object (20 rows), and the
					// counter becomes 3.
					if(mode==1){
						if(hbAutoPageNum==1) autoRedpackList = ticketList;
						else autoRedpackList.addAll(ticketList);
						hbAutoPageNum++;
						adapter = new MyAdapter(autoRedpackList, true);
					}else if(mode==2){
						if(hbSelfPageNum==1) selfRedpackList = ticketList;
						else selfRedpackList.addAll(ticketList);
						hbSelfPageNum++;
						adapter = new MyAdapter(selfRedpackList, true);
					}else{
						if(hbAllPageNum==1) allRedpackList = ticketList;
						else allRedpackList.addAll(ticketList);
						hbAllPageNum++;
						adapter = new MyAdapter(allRedpackList, true);
					}
					// A page shorter than pageSize marks the end: with 7 items on a page,
					// haveNoMore is called and further loading stops.
					if(ticketList == null || ticketList.size() < pageSize){
						listview.haveNoMore();
					}
					// An appended page redraws the adapter shown over the same list, so the list
					// keeps its scroll position.
					if (shown != null && shown.list == adapter.list) {
						(adapter = shown).notifyDataSetChanged();
						break;
					}
					// On a page-1 response the stored list is a new object, so the shown adapter
					// no longer matches and the new one is attached.
					listview.setAdapter(adapter);
					break;
				case 131://优惠券列表
					shown = adapter;
					listview.loadComplete();
					ticketList = Util.jsonArray2List(json.getJSONArray("ticketInfo"));
					if(mode==1){
						if(yhqAutoPageNum==1) autoCouponList = ticketList;
						else autoCouponList.addAll(ticketList);
						yhqAutoPageNum++;
						adapter = new MyAdapter(autoCouponList, false);
					}else if(mode==2){
						if(yhqSelfPageNum==1) selfCouponList = ticketList;
						else selfCouponList.addAll(ticketList);
						yhqSelfPageNum++;
						adapter = new MyAdapter(selfCouponList, false);
					}else{
						if(yhqAllPageNum==1) allCouponList = ticketList;
						else allCouponList.addAll(ticketList);
						yhqAllPageNum++;
						adapter = new MyAdapter(allCouponList, false);
					}
					if(ticketList == null || ticketList.size() < pageSize){
						listview.haveNoMore();
					}
					// An appended page redraws the adapter shown over the same list, so the list
					// keeps its scroll position.
					if (shown != null && shown.list == adapter.list) {
						(adapter = shown).notifyDataSetChanged();
						break;
					}
					listview.setAdapter(adapter);
					break;
				// The raw response text is forwarded whole, together with the ticket id saved in
				// onItemClick.
				case 192:// 生成的订单信息
					Intent intent = new Intent(this, PayActivity.class);
					intent.putExtra("ticketId", ticketId);
					intent.putExtra("objs", objs);
					startActivity(intent);
					break;
				}
				// Success returns here so the failure toasts below are skipped; tags not listed
				// are ignored.
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only for a non-"0000" result code or unparsable JSON.
		switch (tag) {
		case 130://红包列表
			listview.loadComplete();
			Log.makeToast(this, ResultCode.getFailedMsg(code));
			break;
		case 131://优惠券列表
			listview.loadComplete();
			Log.makeToast(this, ResultCode.getFailedMsg(code));
			break;
		case 192:// 生成的订单信息
			Log.makeToast(this, ResultCode.getFailedMsg(code));
			break;
		}
	}

	@Override
	public void onFailed(String message, int status, int tag) {
		switch (tag) {
		case 130://红包列表
			listview.loadComplete();
			break;
		case 131://优惠券列表
			listview.loadComplete();
			break;
		case 192:// 生成的订单信息
			Log.makeToast(this, ResultCode.getFailedMsg(""));
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The item comes from whichever adapter is attached to the list, so it matches the rows on
		// screen. Status "4" stops here with an expiry toast.
		Map<String, Object> map = (Map<String, Object>) parent.getAdapter()
				.getItem(position);
		if (Util.getMapString(map, "status").equals("4")) {
			Log.makeToast(this, "已经过期了！");
			return;
		}
		if (type.equals("hb")) {// 红包
			Intent intent = new Intent(this, MarketInfoActivity.class);
			intent.putExtra("entId", Util.getMapString(map, "entId"));
			startActivity(intent);
		} else {// 优惠券
			// A coupon order needs a default car with a non-empty carId; without one, only a
			// prompt is shown.
			if (Util.getMapString(Global.defaultCar, "carId").equals("")) {
				Log.makeToast(this, "请添加车辆信息");
			} else {
				ticketId = Util.getMapString(map, "ticketId");
				httpMgr.CreateOrderFromTicket(Util.getOwnerId(this,false),
						Util.getMapString(Global.defaultCar, "carId"), ticketId);
			}
		}
	}

	@Override
	public void onLoad() {
		if (type.equals("hb")) {
			getHttpData("2", false);
		} else {
			getHttpData("1", false);
		}
	}

	@Override
	public void onRefresh() {
		if (type.equals("hb")) {
			if(mode==1){
				hbAutoPageNum = 1;
			}else if(mode==2){
				hbSelfPageNum = 1;
			}else{
				hbAllPageNum = 1;
			}
			getHttpData("2", true);
		} else {
			if(mode==1){
				yhqAutoPageNum = 1;
			}else if(mode==2){
				yhqSelfPageNum = 1;
			}else{
				yhqAllPageNum = 1;
			}
			getHttpData("1", true);
		}
	}

	/**
	 * Caches the row's child views in the row tag so recycled rows skip findViewById.
	 */
	class ViewHolder {
		ImageView img;
		CircleImageView civ;
		TextView tv_name, tv_time, tv_tip1, tv_tip2, tv_money, tv_num, tv_txt;
	}

	/**
	 * Holds the caller's list reference, not a copy, which is why onResponse can compare `list`
	 * fields to spot appended pages. isHB selects the red-packet or coupon row texts.
	 */
	private class MyAdapter extends BaseAdapter {
		private List<Map<String, Object>> list;

		private boolean isHB = true;// true:红包，false:优惠券

		public MyAdapter(List<Map<String, Object>> l, boolean hb) {
			list = l;
			isHB = hb;
		}

		@Override
		public int getCount() {
			// A null list shows as zero rows.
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
			// A row is inflated only when convertView is null; a recycled row reuses the
			// ViewHolder stored in its tag.
			ViewHolder vh = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(HbYhqActivity.this).inflate(
						R.layout.hb_yhq_item, null);
				vh = new ViewHolder();
				vh.img = (ImageView) convertView.findViewById(R.id.hb_yhq_item_img);// 图标
				vh.civ = (CircleImageView) convertView.findViewById(R.id.hb_yhq_item_market);// 商家logo
				vh.tv_name = (TextView) convertView.findViewById(R.id.hb_yhq_item_name);
				vh.tv_time = (TextView) convertView.findViewById(R.id.hb_yhq_item_time);
				vh.tv_tip1 = (TextView) convertView.findViewById(R.id.hb_yhq_item_tips);// 距离,商家名称
				vh.tv_tip2 = (TextView) convertView.findViewById(R.id.hb_yhq_item_tip);// 距离
				vh.tv_money = (TextView) convertView.findViewById(R.id.hb_yhq_item_money);
				vh.tv_num = (TextView) convertView.findViewById(R.id.hb_yhq_item_num);
				vh.tv_txt = (TextView) convertView.findViewById(R.id.hb_yhq_item_txt);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			Resources r = getResources();
			Map<String, Object> map = getItem(position);
			// The logo scales from a 90-pixel size on a 1080x1920 reference screen. Example: a
			// screen 720 wide gives 90*720/1080 = 60 pixels of width.
			vh.civ.setLayoutParams(new RelativeLayout.LayoutParams(90 * Global.widthVal / 1080, 90 * Global.heightVal / 1920));
			imgLoader.DisplayImage(Global.imgUrl+ Util.getMapString(map, "logo"), vh.civ, 0, 0, false);
			vh.tv_name.setText(Util.getMapString(map, "entName"));
			StringBuffer sb = new StringBuffer(Util.getMapString(map,"startDate"));
			// Inserting at 6 before 4 keeps index 4 valid: "abcdefgh" becomes "abcdef.gh" and then
			// "abcd.ef.gh". A string shorter than 6 characters throws
			// StringIndexOutOfBoundsException.
			sb = sb.insert(6, ".").insert(4, ".");
			StringBuffer ab = new StringBuffer(Util.getMapString(map, "endDate"));
			ab = ab.insert(6, ".").insert(4, ".");
			vh.tv_time.setText(String.format(r.getString(R.string.hb_yhq_date),sb,ab));
			vh.tv_money.setText(Util.getMapNumString(map, "ticketAmt"));
			vh.tv_txt.setText(r.getString(R.string.find_money));
			if (isHB) {
				vh.tv_tip2.setText("");
				// Distance is from the stored Global position to the item's coordinates.
				// Non-numeric latitude or longitude values make parseDouble throw.
				vh.tv_tip1.setText("距离:"
						+ Util.gps2mString(Global.latitude, Global.longitude,
								Double.parseDouble(Util.getMapNumString(map,"latitude")), 
								Double.parseDouble(Util.getMapNumString(map,"longitude"))));
				vh.tv_num.setText(r.getString(R.string.hb_yhq_txt1));
				vh.img.setBackgroundResource(R.drawable.item_hb);
			}else {
				vh.img.setBackgroundResource(R.drawable.item_yhq);
				vh.tv_tip1.setText(Util.getMapString(map, "entName"));
				vh.tv_tip2.setText(Util.gps2mString(Global.latitude, Global.longitude,
								Double.parseDouble(Util.getMapNumString(map,"latitude")),
								Double.parseDouble(Util.getMapNumString(map,"longitude"))));
				vh.tv_name.setText(Util.getMapString(map, "ticketName"));
				vh.tv_num.setText("便宜价");
			}
			// Applied after both branches, so an expired item always shows the expiry text in
			// place of the amount.
			if (Util.getMapString(map, "status").equals("4")) {
				vh.tv_money.setText("已过期");
				vh.tv_txt.setText("");
			}
			return convertView;
		}
	}
	/**
	 * Paired with StatService.onPause below so the statistics library sees each visible period.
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
