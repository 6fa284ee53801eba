/*
 * Runs the payment page for one service order. It reads the order, the merchant and the offered
 * payment methods from the launching intent's "objs" JSON, loads two ticket lists, and lets the
 * user pick at most one ticket and one of up to three payment methods. Every change of ticket or
 * method sends httpMgr.PriceOrder, and the reply updates the shown amount. The confirm button
 * sends ReadyForPay, and its reply starts Alipay, WeChat Pay or UnionPay according to the chosen
 * method's methodCode. Success from any channel (Alipay handler message, UnionPay activity result
 * or the WeChat broadcast) opens PaySuccessActivity and finishes this activity.
 */
package com.evlalio.carkit;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;
import com.evlalio.alipay.PayResult;
import com.evlalio.alipay.SignUtils;
import com.evlalio.util.Log;
import com.evlalio.util.ResultCode;
import com.evlalio.util.Util;
import com.evlalio.view.ListViewForScrollView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.sourceforge.simcpux.MD5;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server replies come back through onResponse and onFailed, keyed by an integer tag. ticketId,
 * payMethodId, index_hb and index_yhq together are the current selection, and every PriceOrder
 * call sends it.
 */
public class PayActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Action of the broadcast that myBroadcastReceiver treats as a finished WeChat payment.
	 * initView registers the receiver for it, and onDestroy unregisters it.
	 */
	public static final String WECHAT_PAY_SUCCESS = "com.evlalio.carkit.wechat.paysuccess";
	
	TextView tv_entName;
	TextView tv_hb_txt;
	TextView tv_yhq_txt;
	TextView tv_hb_btn;
	TextView tv_yhq_btn;
	TextView tv_type1;
	TextView tv_type2;
	TextView tv_type3;
	ImageView img_chb1;
	ImageView img_chb2;
	ImageView img_chb3;
	ImageView img_type1;
	ImageView img_type2;
	ImageView img_type3;
	ListViewForScrollView lv_hb;
	ListViewForScrollView lv_yhq;
	MyAdapter adapter_hb;
	MyAdapter adapter_yhq;

	TextView tv_merchandiseName;
	TextView tv_price;
	TextView tv_payamt;
	TextView tv_after_btn;

	String entId = "";
	String entSerId = "";
	String serOrderId = "";
	/**
	 * Stays "1" unless initView finds at least one payment method, in which case it becomes the
	 * first listed method's payMethodId.
	 */
	String payMethodId = "1";
	/**
	 * Id of the selected ticket, or "" when none is selected. initView reads it from the intent
	 * extra "ticketId" and calls equals on it, so the launching intent must carry that extra.
	 */
	String ticketId = "";

	/**
	 * Row positions of the selected ticket in the red-pack and coupon lists, with -1 meaning none.
	 * onItemClick clears one whenever it sets the other, so at most one is ever >= 0.
	 */
	int index_hb = -1;
	int index_yhq = -1;
	
	private Map<String, Object> entInfo;
	private Map<String, Object> orderInfo;
	/**
	 * Both lists stay null until their onResponse branch fills them. MyAdapter treats null as an
	 * empty list.
	 */
	private List<Map<String, Object>> redpackList;
	private List<Map<String, Object>> couponList;
	/**
	 * Holds at most three entries, in the order unionpay, alipay, wxpay. Entry i drives on-screen
	 * slot i+1.
	 */
	private List<Map<String, Object>> payMethodList;

	@Override
	public int setContent() {
		return R.layout.activity_pay;
	}

	@Override
	public void setTop() {
		top_center.setText(getStringForId(R.string.pay_top_title));
		top_left_img.setImageResource(R.drawable.ic_back_arrow);
	}

	@Override
	public void initView() {
		tv_entName = (TextView) findViewById(R.id.pay_market_name);
		tv_merchandiseName = (TextView) findViewById(R.id.pay_merchandise_name);
		tv_price = (TextView) findViewById(R.id.pay_order_price);
		tv_hb_txt = (TextView) findViewById(R.id.pay_no_hb_txt);
		tv_yhq_txt = (TextView) findViewById(R.id.pay_no_yhq_txt);
		tv_hb_btn = (TextView) findViewById(R.id.pay_no_hb);
		tv_yhq_btn = (TextView) findViewById(R.id.pay_no_yhq);
		tv_type1 = (TextView) findViewById(R.id.pay_type_txt1);
		tv_type2 = (TextView) findViewById(R.id.pay_type_txt2);
		tv_type3 = (TextView) findViewById(R.id.pay_type_txt3);
		tv_payamt = (TextView) findViewById(R.id.pay_confirm_price);
		tv_after_btn = (TextView) findViewById(R.id.pay_after_btn);

		img_chb1 = (ImageView) findViewById(R.id.pay_type_chb1);
		img_chb2 = (ImageView) findViewById(R.id.pay_type_chb2);
		img_chb3 = (ImageView) findViewById(R.id.pay_type_chb3);
		img_type1 = (ImageView) findViewById(R.id.pay_type_img1);
		img_type2 = (ImageView) findViewById(R.id.pay_type_img2);
		img_type3 = (ImageView) findViewById(R.id.pay_type_img3);

		tv_after_btn.setOnClickListener(this);
		tv_hb_btn.setOnClickListener(this);
		tv_yhq_btn.setOnClickListener(this);
		findViewById(R.id.pay_confirm_btn).setOnClickListener(this);

		lv_hb = (ListViewForScrollView) findViewById(R.id.pay_hb_lv);
		// redpackList and couponList are still null here, so both lists start empty. onResponse
		// later swaps in new adapters once the data arrives.
		adapter_hb = new MyAdapter(redpackList, true);
		lv_hb.setAdapter(adapter_hb);
		lv_hb.setOnItemClickListener(this);

		lv_yhq = (ListViewForScrollView) findViewById(R.id.pay_yhq_lv);
		adapter_yhq = new MyAdapter(couponList, false);
		lv_yhq.setAdapter(adapter_yhq);
		lv_yhq.setOnItemClickListener(this);

		// A ticket preselected by the caller hides the pay-later button.
		ticketId = getIntent().getStringExtra("ticketId");
		if (!ticketId.equals("")) {
			tv_after_btn.setVisibility(View.GONE);
		}
		try {
			final JSONObject json = new JSONObject(getIntent().getStringExtra("objs"));
			orderInfo = Util.json2Map(json.getJSONObject("orderInfo"));
			entInfo = Util.json2Map(json.getJSONObject("entInfo"));
			final List<Map<String, Object>> methods = Util.jsonArray2List(json
					.getJSONArray("payMethodList"));
			payMethodList = new ArrayList<Map<String, Object>>();
			// When no methods arrive, payMethodList stays empty, the three type rows get no click
			// listeners, and payMethodId keeps its default.
			if (methods != null && !methods.isEmpty()) {
				// 按银联、支付宝、微信的顺序排列支付方式
				for (Map<String, Object> map : methods) {
					if (Util.getMapString(map, "methodCode").equals("unionpay")) {
						payMethodList.add(map);
						break;
					}
				}
				for (Map<String, Object> map : methods) {
					if (Util.getMapString(map, "methodCode").equals("alipay")) {
						payMethodList.add(map);
						break;
					}
				}
				for (Map<String, Object> map : methods) {
					if (Util.getMapString(map, "methodCode").equals("wxpay")) {
						payMethodList.add(map);
						break;
					}
				}
				// Slot 1 is selected by default: its id becomes payMethodId and its checkbox is
				// marked.
				payMethodId = Util
						.getMapString(payMethodList.get(0), "payMethodId");
				setPayTypeView();
				img_chb1.setImageResource(R.drawable.ic_chb_sel);
				findViewById(R.id.pay_type1).setOnClickListener(this);
				findViewById(R.id.pay_type2).setOnClickListener(this);
				findViewById(R.id.pay_type3).setOnClickListener(this);
			}
			entId = Util.getMapString(entInfo, "entId");
			entSerId = Util.getMapString(orderInfo, "entSerId");
			serOrderId = Util.getMapString(orderInfo, "serOrderId");
			tv_entName.setText(Util.getMapString(entInfo, "entName"));
			tv_merchandiseName.setText(Util.getMapString(orderInfo, "orderName"));
			tv_price.setText(getString(R.string.find_money)
					+ Util.getMapNumString(orderInfo, "orderAmt"));
			tv_payamt.setText(getString(R.string.find_money)
					+ Util.getMapNumString(orderInfo, "payAmt"));
			// Asks the server to price the order for the default method and any preselected
			// ticket. The reply refreshes tv_payamt.
			if (serOrderId != null && payMethodId != null
					&& ticketId != null) {
				httpMgr.PriceOrder(Util.getOwnerId(PayActivity.this, false),
						serOrderId, payMethodId, ticketId);
			}
			// Orders with payType "1" also hide the pay-later button.
			if (Util.getMapString(orderInfo, "payType").equals("1")) {
				tv_after_btn.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Loads both ticket lists. The call with "1" needs this order's entSerId and is skipped
		// when it is empty. The call with "2" is scoped only to the merchant.
		if (!entSerId.equals("")) {
			httpMgr.OwnerTicketInEnt(Util.getOwnerId(PayActivity.this, false),
					entId, "1", entSerId, "1", "1000", false);
		}
		httpMgr.OwnerTicketInEnt(Util.getOwnerId(PayActivity.this, false),
				entId, "2", "", "1", "1000", false);
		
		// 将该app注册到微信
		msgApi.registerApp("YOUR_WECHAT_APP_ID");
		// Registration has to happen here on every path, because onDestroy unregisters
		// unconditionally and would throw for an unregistered receiver.
		IntentFilter intentFilter = new IntentFilter(WECHAT_PAY_SUCCESS);
		// Only the app's own WXPayEntryActivity may report a paid order.
		// Before Android 13, a sender must hold the app's signature permission (see the manifest).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(myBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(myBroadcastReceiver, intentFilter, getPackageName() + ".permission.BROADCAST", null);
		}
	}
	
	/**
	 * Fills up to three slots from payMethodList by index. Slots past the list size keep their
	 * layout defaults. The icon is chosen by methodCode, and an unknown code leaves the slot's
	 * image unchanged.
	 */
	private void setPayTypeView(){
		for (int i = 0; i < payMethodList.size(); i++) {
			Map<String, Object> map = payMethodList.get(i);
			switch (i) {
			case 0:
				tv_type1.setText(Util.getMapString(map, "methodName"));
				if(Util.getMapString(map, "methodCode").equals("alipay")){
					img_type1.setImageResource(R.drawable.alipay);
				}else if(Util.getMapString(map, "methodCode").equals("wxpay")){
					img_type1.setImageResource(R.drawable.wechat);
				}else if(Util.getMapString(map, "methodCode").equals("unionpay")){
					img_type1.setImageResource(R.drawable.unionpay);
				}
				break;
			case 1:
				tv_type2.setText(Util.getMapString(map, "methodName"));
				if(Util.getMapString(map, "methodCode").equals("alipay")){
					img_type2.setImageResource(R.drawable.alipay);
				}else if(Util.getMapString(map, "methodCode").equals("wxpay")){
					img_type2.setImageResource(R.drawable.wechat);
				}else if(Util.getMapString(map, "methodCode").equals("unionpay")){
					img_type2.setImageResource(R.drawable.unionpay);
				}
				break;
			case 2:
				tv_type3.setText(Util.getMapString(map, "methodName"));
				if(Util.getMapString(map, "methodCode").equals("alipay")){
					img_type3.setImageResource(R.drawable.alipay);
				}else if(Util.getMapString(map, "methodCode").equals("wxpay")){
					img_type3.setImageResource(R.drawable.wechat);
				}else if(Util.getMapString(map, "methodCode").equals("unionpay")){
					img_type3.setImageResource(R.drawable.unionpay);
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onTopLeftClick() {
		finish();
	}

	@Override
	public void onTopRightClick() {
	}

	/**
	 * Both "pick" buttons open GetHbYhqActivity with request code 1, which onActivityResult uses
	 * to reload the ticket lists. The red-pack request sends an empty entSerId, while the coupon
	 * request sends this order's.
	 */
	@Override
	public void onOtherClick(View v) {
		switch (v.getId()) {
		case R.id.pay_no_hb:
			final Intent i_hb = new Intent(PayActivity.this,
					GetHbYhqActivity.class);
			i_hb.putExtra("type", "hb");
			i_hb.putExtra("entSerId", "");
			i_hb.putExtra("entId", entId);
			startActivityForResult(i_hb, 1);
			break;
		case R.id.pay_no_yhq:
			final Intent i_yhq = new Intent(PayActivity.this,
					GetHbYhqActivity.class);
			i_yhq.putExtra("type", "yhq");
			i_yhq.putExtra("entSerId", entSerId);
			i_yhq.putExtra("entId", entId);
			startActivityForResult(i_yhq, 1);
			break;
		// Slot 1 needs no size check because its listener is attached only when payMethodList is
		// non-empty. Each slot case moves the checkbox, takes that entry's payMethodId and
		// reprices.
		case R.id.pay_type1:
			img_chb1.setImageResource(R.drawable.ic_chb_sel);
			img_chb2.setImageResource(0);
			img_chb3.setImageResource(0);
			payMethodId = Util.getMapString(payMethodList.get(0), "payMethodId");
			httpMgr.PriceOrder(Util.getOwnerId(PayActivity.this, false),
					serOrderId, payMethodId, ticketId);
			break;
		case R.id.pay_type2:
			// Slots 2 and 3 ignore taps when the list has fewer entries, which leaves the
			// selection unchanged.
			if (payMethodList.size() < 2) {// 服务器未给出这一种支付方式
				break;
			}
			img_chb1.setImageResource(0);
			img_chb2.setImageResource(R.drawable.ic_chb_sel);
			img_chb3.setImageResource(0);
			payMethodId = Util.getMapString(payMethodList.get(1), "payMethodId");
			httpMgr.PriceOrder(Util.getOwnerId(PayActivity.this, false),
					serOrderId, payMethodId, ticketId);
			break;
		case R.id.pay_type3:
			if (payMethodList.size() < 3) {// 服务器未给出这一种支付方式
				break;
			}
			img_chb1.setImageResource(0);
			img_chb2.setImageResource(0);
			img_chb3.setImageResource(R.drawable.ic_chb_sel);
			payMethodId = Util.getMapString(payMethodList.get(2), "payMethodId");
			httpMgr.PriceOrder(Util.getOwnerId(PayActivity.this, false),
					serOrderId, payMethodId, ticketId);
			break;
		case R.id.pay_after_btn:
			httpMgr.AfterPay(Util.getOwnerId(PayActivity.this, false),
					serOrderId);
			break;
		// Starts payment with the current method and ticket. The SDK launch happens later, when
		// onResponse handles the reply.
		case R.id.pay_confirm_btn:
			httpMgr.ReadyForPay(Util.getOwnerId(PayActivity.this, false),
					serOrderId, payMethodId, ticketId);
			break;
		}
	}

	/**
	 * Redraws the two ticket buttons. An empty or null list shows the clickable "去领取" prompt, and
	 * a non-empty one shows a blank, inert label. A selected ticket then overrides its own list's
	 * button, for example index_hb 0 with ticketAmt 5 gives "红包抵扣5元".
	 */
	private void setGetView() {
		if (couponList == null || couponList.isEmpty()) {
			tv_yhq_btn.setText("去领取");
			tv_yhq_btn.setOnClickListener(this);
			tv_yhq_btn.setTextColor(getResources().getColor(
					R.color.homepage_car));
			tv_yhq_btn.setBackgroundResource(R.drawable.shape_tx_btn);
		} else {
			tv_yhq_btn.setText("");
			tv_yhq_btn.setOnClickListener(null);
			tv_yhq_btn.setBackgroundResource(0);
		}
		if (redpackList == null || redpackList.isEmpty()) {
			tv_hb_btn.setText("去领取");
			tv_hb_btn.setTextColor(getResources()
					.getColor(R.color.homepage_car));
			tv_hb_btn.setOnClickListener(this);
			tv_hb_btn.setBackgroundResource(R.drawable.shape_tx_btn);
		} else {
			tv_hb_btn.setText("");
			tv_hb_btn.setOnClickListener(null);
			tv_hb_btn.setBackgroundResource(0);
		}
		// index_hb is checked first. Since onItemClick never leaves both indexes >= 0, only one
		// override can apply.
		if (index_hb >= 0) {
			tv_hb_btn.setText("红包抵扣"
					+ Util.getMapNumString(redpackList.get(index_hb),
							"ticketAmt") + "元");
			tv_hb_btn.setTextColor(getResources().getColor(R.color.color_tab));
			tv_hb_btn.setOnClickListener(null);
			tv_hb_btn.setBackgroundResource(0);
		} else if (index_yhq >= 0) {
			tv_yhq_btn.setText("便宜价￥"
					+ Util.getMapNumString(couponList.get(index_yhq),
							"ticketAmt"));
			tv_yhq_btn
					.setTextColor(getResources().getColor(R.color.color_tab));
			tv_yhq_btn.setOnClickListener(null);
			tv_yhq_btn.setBackgroundResource(0);
		}
	}

	/**
	 * Only "0000" and "2209" count as success. Those dispatch by tag and return. Any other code,
	 * or a JSONException, falls through to the toast switch below. After a parse failure rCode may
	 * still be "".
	 */
	@Override
	public void onResponse(int tag, String objs) {
		String rCode = "";
		try {
			final JSONObject json = new JSONObject(objs);
			rCode = json.getString("resultCode");
			if (rCode.equals("0000") || rCode.equals("2209")) {
				switch (tag) {
				// A fresh adapter is needed because MyAdapter keeps the list reference it was
				// built with, and redpackList is a new object here. A null list shows the "none"
				// text and zero rows.
				case 157:
					redpackList = Util.jsonArray2List(json
							.getJSONArray("tickectList"));
					if (redpackList == null) {
						tv_hb_txt.setText(getString(R.string.pay_no_hb));
					} else {
						tv_hb_txt.setText(String.format(
								getString(R.string.pay_have_hb),
								redpackList.size() + ""));
					}
					adapter_hb = new MyAdapter(redpackList, true);
					lv_hb.setAdapter(adapter_hb);
					setGetView();
					break;
				case 158:
					couponList = Util.jsonArray2List(json
							.getJSONArray("tickectList"));
					if (couponList == null) {
						tv_yhq_txt.setText(getString(R.string.pay_no_yhq));
					} else {
						tv_yhq_txt
								.setText(String.format(
										getString(R.string.pay_have_yhq),
										couponList.size() + ""));
					}
					// Same replacement as the red-pack branch, for couponList.
					adapter_yhq = new MyAdapter(couponList, false);
					lv_yhq.setAdapter(adapter_yhq);
					setGetView();
					break;
				case 164:
					// With "2209" the order goes straight to the success page without starting any
					// payment SDK.
					if(rCode.equals("2209")){
						//跳到支付完成界面
						Intent intent = new Intent(PayActivity.this,PaySuccessActivity.class);
						intent.putExtra("payAmt", tv_payamt.getText().toString());
						intent.putExtra("serOrderId", serOrderId);
						startActivity(intent);
						finish();
					}else{
						// The SDK is chosen by matching payMethodId against payMethodList entries.
						// If orderInfo is missing or empty, or no entry matches, nothing is
						// launched.
						Map<String, Object> info = Util.json2Map(json.getJSONObject("orderInfo"));
						if(info!=null&&!info.isEmpty()){
							orderInfo = info;
							tv_payamt.setText(getString(R.string.find_money)
									+ Util.getMapNumString(info, "payAmt"));
							for (Map<String, Object> map : payMethodList) {
								if (map.get("payMethodId").toString()
										.equals(payMethodId)) {
									if (Util.getMapString(map, "methodCode")
											.equals("alipay")) {
										// The Alipay body falls back to orderName when orderBrief
										// is empty. Every methodCode other than alipay and wxpay
										// goes to UnionPay, using the reply's transactionNo.
										String body = Util.getMapString(info, "orderBrief");
										if(body.equals("")){
											body = Util.getMapString(info, "orderName");
										}
										pay(Util.getMapString(info, "orderName"), body, Util.getMapString(info, "payAmt"), json.getString("transactionOrderNo"), json.getString("payNotifyUrl"), json.getString("timeOutForNotPay"));
									}else if (Util.getMapString(map, "methodCode")
											.equals("wxpay")) {
										wxpay(json.getString("transactionNo"));
									}else{
										UPPayAssistEx.startPayByJAR(PayActivity.this, com.unionpay.uppay.PayActivity.class, null, null, json.getString("transactionNo"), "00");
									}
									break;
								}
							}
						}
					}
					break;
				case 165:
					// The reply to a reprice: it replaces orderInfo and the shown amount, then
					// refreshes the ticket labels. A ticket choice made in onItemClick only
					// appears on the buttons at this point.
					Map<String, Object> map = Util.json2Map(json.getJSONObject("orderInfo"));
					if(map!=null&&!map.isEmpty()){
						orderInfo = map;
						tv_payamt.setText(getString(R.string.find_money)
								+ Util.getMapNumString(map, "payAmt"));
					}
					setGetView();
					break;
				case 189:
					//跳到订单详情界面
					Intent intent = new Intent(PayActivity.this,OrderInfoActivity.class);
					intent.putExtra("objs", json.getString("orderInfo"));
					startActivity(intent);
					finish();
					break;
				}
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Tags without a case here fail silently.
		switch (tag) {
		case 157:
			Log.makeToast(PayActivity.this, ResultCode.getFailedMsg(rCode));
			break;
		case 158:
			Log.makeToast(PayActivity.this, ResultCode.getFailedMsg(rCode));
			break;
		case 165:
			Log.makeToast(PayActivity.this, ResultCode.getFailedMsg(rCode));
			break;
		case 164:
			Log.makeToast(PayActivity.this, ResultCode.getFailedMsg(rCode));
			break;
		case 189:
			Log.makeToast(PayActivity.this, ResultCode.getFailedMsg(rCode));
			break;
		}
	}

	/**
	 * Transport failures carry no result code, so an empty code is passed to getFailedMsg.
	 */
	@Override
	public void onFailed(String message, int status, int tag) {
		switch (tag) {
		case 157:
			Log.makeToast(PayActivity.this, ResultCode.getFailedMsg(""));
			break;
		case 158:
			Log.makeToast(PayActivity.this, ResultCode.getFailedMsg(""));
			break;
		case 165:
			Log.makeToast(PayActivity.this, ResultCode.getFailedMsg(""));
			break;
		case 164:
			Log.makeToast(PayActivity.this, ResultCode.getFailedMsg(""));
			break;
		case 189:
			Log.makeToast(PayActivity.this, ResultCode.getFailedMsg(""));
			break;
		}
	}

	/**
	 * Shared by both ticket lists. isRedPack picks the row layout and which selection index marks
	 * the check.
	 */
	private class MyAdapter extends BaseAdapter {

		List<Map<String, Object>> list;
		boolean isRedPack;

		public MyAdapter(final List<Map<String, Object>> list,
				final boolean redPack) {
			this.list = list;
			isRedPack = redPack;
		}

		public boolean isRedPack() {
			return isRedPack;
		}

		@Override
		public int getCount() {
			// A null list counts as empty, which lets the adapters be built before any data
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// Standard view recycling: the ViewHolder caches the row's child views on first
			// inflate.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = LayoutInflater.from(PayActivity.this).inflate(
						R.layout.pay_hbyhq_item, null);
				vh.money = (TextView) convertView
						.findViewById(R.id.pay_hbyhq_item1);
				vh.date = (TextView) convertView
						.findViewById(R.id.pay_hbyhq_item3);
				vh.txt = (TextView) convertView
						.findViewById(R.id.pay_hbyhq_item2);
				vh.check = (ImageView) convertView
						.findViewById(R.id.pay_hbyhq_img);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			Map<String, Object> map = getItem(position);
			vh.date.setText("期限:" + Util.getMapString(map, "startDate")
					+ " - " + Util.getMapString(map, "endDate"));
			if (!isRedPack) {
				vh.txt.setText(Util.getMapString(map, "ticketName"));
				vh.txt.setVisibility(View.VISIBLE);
				vh.money.setText(getString(R.string.find_money)
						+ Util.getMapNumString(map, "ticketAmt"));
				// A coupon row is also marked when its ticketId equals the preselected ticketId.
				// In that case the row writes its position into index_yhq, so a ticket passed in
				// by the caller becomes the selected coupon when the list is first drawn.
				if (index_yhq == position
						|| ticketId.equals(Util.getMapString(map, "ticketId"))) {
					index_yhq = position;
					vh.check.setImageResource(R.drawable.check_sel);
				} else {
					vh.check.setImageResource(R.drawable.check_nor);
				}
			} else {
				vh.txt.setVisibility(View.GONE);
				vh.money.setText(getString(R.string.find_money)
						+ Util.getMapNumString(map, "ticketAmt"));
				// Red-pack rows consult only index_hb, so a ticketId preselected by the caller is
				// never marked among them.
				if (index_hb == position) {
					vh.check.setImageResource(R.drawable.check_sel);
				} else {
					vh.check.setImageResource(R.drawable.check_nor);
				}
			}
			return convertView;
		}

		class ViewHolder {
			TextView money;
			TextView txt;
			TextView date;
			ImageView check;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Tapping the selected ticket again clears the selection. Tapping another ticket selects
		// it and clears the other list's index. For example, with index_hb 2 holding ticket A,
		// tapping coupon row 0 with ticket B gives index_hb -1, index_yhq 0 and ticketId B.
		MyAdapter adapter = (MyAdapter) parent.getAdapter();
		String id_ticket = Util.getMapString(adapter.getItem(position),
				"ticketId");
		if (adapter.isRedPack()) {
			if (id_ticket.equals(ticketId)) {
				ticketId = "";
				index_hb = -1;
			} else {
				index_yhq = -1;
				index_hb = position;
				ticketId = id_ticket;
			}
		} else {
			if (id_ticket.equals(ticketId)) {
				ticketId = "";
				index_yhq = -1;
			} else {
				index_hb = -1;
				index_yhq = position;
				ticketId = id_ticket;
			}
		}
		// Both adapters are rebuilt so every check mark is redrawn from the new indexes, and then
		// the order is repriced.
		adapter_hb = new MyAdapter(redpackList, true);
		lv_hb.setAdapter(adapter_hb);
		adapter_yhq = new MyAdapter(couponList, false);
		lv_yhq.setAdapter(adapter_yhq);
		httpMgr.PriceOrder(Util.getOwnerId(PayActivity.this, false),
				serOrderId, payMethodId, ticketId);
	}

	// 支付宝
	final int SDK_PAY_FLAG = 1;
	/**
	 * Created on the UI thread with that thread's looper, so pay results from the background
	 * thread are handled on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((String) msg.obj);

				// 支付宝返回此次支付结果及加签
				payResult.getResult();

				String resultStatus = payResult.getResultStatus();

				// 判断resultStatus 为“9000”则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					Intent i = new Intent(PayActivity.this,PaySuccessActivity.class);
					i.putExtra("payAmt", tv_payamt.getText().toString());
					i.putExtra("serOrderId", serOrderId);
					startActivity(i);
					PayActivity.this.finish();
				} else {
					// “8000”代表支付结果还在等待确认
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(PayActivity.this, "支付结果确认中",
								Toast.LENGTH_SHORT).show();
					} else {
						// 其他值判断为支付失败
						Toast.makeText(PayActivity.this, "支付失败",
								Toast.LENGTH_SHORT).show();

					}
				}
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Builds the quoted order string, signs it, and URL-encodes only the signature. A null
	 * signature becomes "". PayTask.pay blocks, so it runs on a new thread, and its result string
	 * reaches mHandler tagged SDK_PAY_FLAG.
	 */
	public void pay(final String subject,final String body,final String price,String orderNo,String notify_url,String time) {

		// 订单
		String orderInfo = getOrderInfo(subject, body, price,orderNo,notify_url,time);

		// 对订单做RSA 签名
		String sign = sign(orderInfo);
		try {
			// 仅需对sign 做URL编码
			sign = URLEncoder.encode(sign == null ? "" : sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// 完整的符合支付宝参数规范的订单信息
		final String payInfo = orderInfo + "&sign=\"" + sign + "\"&"
				+ getSignType();

		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(PayActivity.this);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(payInfo);

				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};

		// 异步调用
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * Every value is wrapped in double quotes and joined with "&". The timeout gets an "m" suffix,
	 * so a timeOutForNotPay of "30" becomes it_b_pay="30m".
	 */
	public String getOrderInfo(String subject, String body, String price,String orderNo,String notify_url,String outtime) {

		// 签约合作者身份ID
		String orderInfo = "partner=" + "\"" + "YOUR_ALIPAY_PARTNER_ID" + "\"";

		// 签约卖家支付宝账号
		orderInfo += "&seller_id=" + "\"" + "seller@example.com" + "\"";

		// 商户网站唯一订单号
		orderInfo += "&out_trade_no=" + "\"" + orderNo + "\"";

		// 商品名称
		orderInfo += "&subject=" + "\"" + subject + "\"";

		// 商品详情
		orderInfo += "&body=" + "\"" + body + "\"";

		// 商品金额
		orderInfo += "&total_fee=" + "\"" + price + "\"";

		// 服务器异步通知页面路径
		orderInfo += "&notify_url=" + "\"" + notify_url
				+ "\"";
		
		// 服务接口名称， 固定值
		orderInfo += "&service=\"mobile.securitypay.pay\"";

		// 支付类型， 固定值
		orderInfo += "&payment_type=\"1\"";

		// 参数编码， 固定值
		orderInfo += "&_input_charset=\"utf-8\"";

		// 设置未付款交易的超时时间（分钟）
		orderInfo += "&it_b_pay=\"" + outtime + "m\"";

		return orderInfo;
	}

	/**
	 * sign the order info. 对订单信息进行签名
	 * 
	 * @param content
	 *            待签名订单信息
	 */
	public String sign(String content) {
		// The signature covers exactly the string from getOrderInfo, so that string must not
		// change after signing.
		return SignUtils
				.sign(content,
						"YOUR_RSA_PRIVATE_KEY");
	}

	/**
	 * get the sign type we use. 获取签名方式
	 * 
	 */
	public String getSignType() {
		// Must name the same algorithm that sign uses, since it travels alongside the signature.
		return "sign_type=\"RSA\"";
	}
	
	//微信支付
	
	final IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);
	
	/**
	 * Builds the request from the server's prepay id. The parameters go to genAppSign in ascending
	 * key order, because the signature string follows list order. The request is sent only when
	 * WeChat is installed, and the outcome later arrives as the WECHAT_PAY_SUCCESS broadcast.
	 */
	public void wxpay(String prepay_id){
		PayReq req = new PayReq();  
        req.appId			= "YOUR_WECHAT_APP_ID";
        req.partnerId		= "YOUR_WECHAT_PARTNER_ID";  //商户号
        req.prepayId		= prepay_id;  //预交易sessionId
        req.packageValue	= "Sign=WXPay";
        req.nonceStr		= genNonceStr();  //随机串
        req.timeStamp		= String.valueOf(genTimeStamp());  
        
        List<NameValuePair> signParams = new LinkedList<NameValuePair>();
        signParams.add(new BasicNameValuePair("appid", req.appId));
        signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
        signParams.add(new BasicNameValuePair("package", req.packageValue));
        signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
        signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
        signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));
        
        req.sign = genAppSign(signParams);

        // 注册api到微信
        msgApi.registerApp("YOUR_WECHAT_APP_ID");  
        
        // The same msgApi, created with this activity as context, was already registered in
        // initView. Registering it again here is harmless.
        boolean b = msgApi.isWXAppInstalled();
        if(b){
        	 msgApi.sendReq(req);  //发送请求
	        Log.d(TAG, "true");
        }else{
        	Log.d(TAG, "false");
        	Log.makeToast(this, "未安装 微信");
        }
	}
	
	/**
	 * 生成随机串
	 * @return
	 */
	private String genNonceStr() {
		// The nonce is the MD5 digest of a random integer from 0 to 9999 in decimal text, for
		// example the bytes of "42".
		Random random = new Random();
		return MD5.getMessageDigest(String.valueOf(random.nextInt(10000)).getBytes());
	}
	
	/**
	 * 生成时间戳
	 * @return
	 */
	private long genTimeStamp() {
		// Whole seconds since the epoch, for example 1700000000999 ms gives 1700000000.
		return System.currentTimeMillis() / 1000;
	}
	
	/**
	 * Produces "name=value&" for each pair in the given order, followed by "key=" and the API key.
	 * The result is the MD5 digest in upper case.
	 */
	private String genAppSign(List<NameValuePair> params) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < params.size(); i++) {
            sb.append(params.get(i).getName());
            sb.append('=');
            sb.append(params.get(i).getValue());
            sb.append('&');
        }
        sb.append("key=");
        sb.append("YOUR_WECHAT_API_KEY");

        String appSign = MD5.getMessageDigest(sb.toString().getBytes()).toUpperCase();
        Log.e("orion",appSign);
        return appSign;
	}
	
	
	// unionpay
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Request code 1 comes back from GetHbYhqActivity. RESULT_OK reloads both ticket lists the
		// same way initView does. Every other request code is read as the UnionPay result.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				if (!entSerId.equals("")) {
					httpMgr.OwnerTicketInEnt(Util.getOwnerId(PayActivity.this, false),
							entId, "1", entSerId, "1", "1000", false);
				}
				httpMgr.OwnerTicketInEnt(Util.getOwnerId(PayActivity.this, false),
						entId, "2", "", "1", "1000", false);
			}
			return;
		}
		if (data == null) {
			return;
		}
		String msg = "";
		/*
		 * 支付控件返回字符串:success、fail、cancel 分别代表支付成功，支付失败，支付取消
		 */
		String str = data.getExtras().getString("pay_result");
		// A "pay_result" value other than success, fail or cancel shows the dialog with an empty
		// message.
		if (str.equalsIgnoreCase("success")) {
			//跳到支付成功界面
			Intent i = new Intent(PayActivity.this,PaySuccessActivity.class);
			i.putExtra("payAmt", tv_payamt.getText().toString());
			i.putExtra("serOrderId", serOrderId);
			startActivity(i);
			finish();
		} else {
			if (str.equalsIgnoreCase("fail")) {
				msg = "支付失败！";
			} else if (str.equalsIgnoreCase("cancel")) {
				msg = "用户取消了支付";
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("支付结果通知");
			builder.setMessage(msg);
			builder.setInverseBackgroundForced(true);
			builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}
	
	//广播
	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
		// Any broadcast with this action counts as success. Its extras are not inspected.
		@Override
		public void onReceive(Context context, Intent intent) {
			//跳到支付成功界面
			Intent mIntent = new Intent(PayActivity.this,PaySuccessActivity.class);
			mIntent.putExtra("payAmt", tv_payamt.getText().toString());
			mIntent.putExtra("serOrderId", serOrderId);
			startActivity(mIntent);
			finish();
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in initView, which always runs before the activity can be
		// destroyed.
		unregisterReceiver(myBroadcastReceiver);
	}
}
