/*
 * Shows the amount just paid and offers two ways out. Checking the order queries the server and
 * opens the order detail only when the order status is "2". Going back returns to the main screen.
 * Server replies arrive through onResponse or onFailed under request tag 173.
 */
package com.evlalio.carkit;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.evlalio.util.Log;
import com.evlalio.util.ResultCode;
import com.evlalio.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class PaySuccessActivity extends BaseActivity {
	TextView tv_price,tv_btn_order,tv_btn_back;
	private String payAmt="";
	private String serOrderId="";
	@Override
	public int setContent() {
		return R.layout.activity_pay_success;
	}

	@Override
	public void setTop() {
		top_center.setText(getStringForId(R.string.pay_success_top_title));
		top_left_img.setImageResource(R.drawable.ic_back_arrow);
	}

	@Override
	public void initView() {
		tv_price=(TextView)findViewById(R.id.pay_success_price);
		tv_btn_order=(TextView)findViewById(R.id.pay_success_order_info);
		tv_btn_back=(TextView)findViewById(R.id.pay_success_order_back);
		// Both extras come from the launching Intent. payAmt is shown after Util.subLast0, while
		// the click handler reads serOrderId from the Intent again instead of using this field.
		payAmt=getIntent().getStringExtra("payAmt");		
		serOrderId=getIntent().getStringExtra("serOrderId");	
		tv_price.setText(Util.subLast0(payAmt));
		tv_btn_order.setOnClickListener(this);
		tv_btn_back.setOnClickListener(this);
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
		case R.id.pay_success_order_info:
			// Sends the order query, whose reply comes back to onResponse under tag 173.
			httpMgr.QueryOrderById(Util.getOwnerId(this, false),getIntent().getStringExtra("serOrderId") );
			break;
		case R.id.pay_success_order_back:
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//返回首页并清除其上的页面
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onResponse(int tag, String objs) {String rCode="";
	try {
		JSONObject json = new JSONObject(objs);
		rCode = json.getString("resultCode");
		if (rCode.equals("0000")) {
			switch (tag) {
			case 173:
				String status=Util.getMapString(Util.json2Map(json.getJSONObject("orderInfo")), "status");
				// Status "2" moves on to OrderInfoActivity, passing the raw orderInfo and
				// payMethodList JSON strings. Any other status only shows a toast and keeps this
				// screen open.
				if(status.equals("2")){
					Intent intent = new Intent(this, OrderInfoActivity.class);
					intent.putExtra("objs", json.getString("orderInfo"));
					intent.putExtra("payMethodList", json.getString("payMethodList"));
					startActivity(intent);
					finish();
				}else{
					Log.makeToast(this, "后台正在审核订单状态");
				}
				return;
			
			
			default:
				return;
			}
		}
	} catch (JSONException e) {
		e.printStackTrace();
	}
	switch (tag) {
	case 173:
		Log.makeToast(this, ResultCode.getFailedMsg(rCode));
		break;
	
	default:
		break;
	}
	}

	@Override
	public void onFailed(String message, int status, int tag) {
		switch (tag) {
		case 173:
			// A network-level failure carries no result code, so an empty code is passed to get
			// the generic message.
			Log.makeToast(this, ResultCode.getFailedMsg(""));
			break;
		
		default:
			break;
		}
	}

}
