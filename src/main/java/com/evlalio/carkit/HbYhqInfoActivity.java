/*
 * Shows one ticket's details, styled by the "type" intent extra: "hb" sets the hb_bg background
 * and hides the yhq section, and any other value sets yhq_bg and shows it. initView reads the
 * extras, binds the views and then asks httpMgr for the ticket info using the ticket id and the
 * owner id. Replies come back through onResponse, which parses the "ticketInfo" object only for
 * tag 132 with result code "0000".
 */
package com.evlalio.carkit;

import android.view.View;
import android.widget.TextView;

import com.evlalio.util.Util;
import com.evlalio.view.CircleImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class HbYhqInfoActivity extends BaseActivity {
	
	/**
	 * Both defaults are overwritten in initView by the "type" and "ticketId" intent extras.
	 */
	private String type = "hb";
	private String ticketId = "0";
	
	private TextView tv_ticket_ent,tv_ticket_time,tv_ticket_price,tv_ticket_txt1,tv_ticket_txt2,tv_market,tv_btn;
	private CircleImageView civ;
	private TextView tv_yhq_name,tv_yhq_condition,tv_yhq_time;

	@Override
	public int setContent() {
		return R.layout.activity_hb_yhq_info;
	}

	@Override
	public void setTop() {
		top_center.setText(getStringForId(R.string.hb_yhq_info_top_title));
		top_left_img.setImageResource(R.drawable.ic_back_arrow);		
	}

	@Override
	public void initView() {
		type = getIntent().getStringExtra("type");
		ticketId = getIntent().getStringExtra("ticketId");
		
		tv_ticket_ent = (TextView) findViewById(R.id.hb_yhq_info_market_name1);
		tv_ticket_time = (TextView) findViewById(R.id.hb_yhq_info_market_time);
		tv_ticket_price = (TextView) findViewById(R.id.hb_yhq_info_market_price);
		tv_ticket_txt1 = (TextView) findViewById(R.id.hb_yhq_info_market_txt1);
		tv_ticket_txt2 = (TextView) findViewById(R.id.hb_yhq_info_market_txt2);
		civ = (CircleImageView) findViewById(R.id.hb_yhq_info_market_img);
		tv_market = (TextView) findViewById(R.id.hb_yhq_info_market_name2);
		tv_btn = (TextView) findViewById(R.id.hb_yhq_info_btn);
		
		// Only the exact string "hb" takes this branch; every other type value gets the yhq
		// background and the visible yhq layout.
		if(type.equals("hb")){
			findViewById(R.id.hb_yhq_info_bg).setBackgroundResource(R.drawable.hb_bg);
			findViewById(R.id.hb_yhq_info_yhq_layout).setVisibility(View.GONE);
		}else{
			findViewById(R.id.hb_yhq_info_bg).setBackgroundResource(R.drawable.yhq_bg);
			findViewById(R.id.hb_yhq_info_yhq_layout).setVisibility(View.VISIBLE);
		}
		
		// The reply is handled in onResponse below, keyed by its tag.
		httpMgr.GetTicketInfo(ticketId, Util.getOwnerId(this, false));
		
		tv_yhq_name = (TextView) findViewById(R.id.hb_yhq_info_yhq_name);
		tv_yhq_condition = (TextView) findViewById(R.id.hb_yhq_info_yhq_condition);	
		tv_yhq_time = (TextView) findViewById(R.id.hb_yhq_info_yhq_time);		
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

	@Override
	public void onResponse(int tag, String objs) {
		JSONObject json;
		try {
			json = new JSONObject(objs);
			// Replies with any result code other than "0000" are ignored, and malformed JSON ends
			// in the catch below, so the screen keeps its layout defaults.
			if(json.getString("resultCode").equals("0000")){
				switch (tag) {
				case 132:
					Util.json2Map(json.getJSONObject("ticketInfo"));
					break;

				default:
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void onFailed(String message, int status, int tag) {
		
	}

}
