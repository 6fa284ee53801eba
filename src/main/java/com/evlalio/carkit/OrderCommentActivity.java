/*
 * Lets the user rate a service order with stars and submit a written comment. initView fills the
 * order's name, shop, amount and logo from the starting intent. The submit click checks the input
 * and calls HttpManager.AddComment, and onResponse or onFailed reports the result for request tag
 * 182, closing the screen only on success.
 */
package com.evlalio.carkit;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlalio.global.Global;
import com.evlalio.httpmanager.HttpManager;
import com.evlalio.util.ImageLoader;
import com.evlalio.util.Log;
import com.evlalio.util.ResultCode;
import com.evlalio.util.Util;
import com.evlalio.view.CircleImageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：评价<br>
 */
public class OrderCommentActivity extends BaseActivity {
	private TextView serName, entName, price;
	private Button btn;
	private CircleImageView civ;
	private CheckBox chb;
	private RatingBar rb;
	private EditText et;
	/**
	 * Replaced in initView by the serOrderId extra, which is null when the intent lacks it.
	 */
	private String serOrderId = "0";

	@Override
	public int setContent() {
		return R.layout.activity_comment;
	}

	@Override
	public void setTop() {
		top_center.setText(getStringForId(R.string.order_comment_top_title));
		top_left_img.setImageResource(R.drawable.ic_back_arrow);
	}

	@Override
	public void initView() {
		serName = (TextView) findViewById(R.id.market_layout_tx1);
		entName = (TextView) findViewById(R.id.market_layout_tx2);
		price = (TextView) findViewById(R.id.comment_price);
		btn = (Button) findViewById(R.id.comment_btn);
		civ = (CircleImageView) findViewById(R.id.market_layout_img);
		chb = (CheckBox) findViewById(R.id.comment_chb);
		rb = (RatingBar) findViewById(R.id.comment_ratingbar);
		et = (EditText) findViewById(R.id.comment_edit);
		rb.setRating(0);

		Intent i = getIntent();
		serOrderId = i.getStringExtra("serOrderId");
		serName.setText(i.getStringExtra("orderName"));
		entName.setText(i.getStringExtra("entName"));
		price.setText(i.getStringExtra("payAmt"));

		ImageLoader il = new ImageLoader(this, R.drawable.icon);
		// Sizes the logo as 90/1080 of screen width by 90/1920 of height; on a 720x1280 screen
		// that is 720*90/1080 = 60 by 1280*90/1920 = 60 pixels, with multiplication first so
		// integer division loses less.
		civ.setLayoutParams(new RelativeLayout.LayoutParams(Global.widthVal * 90 / 1080,
				Global.heightVal * 90 / 1920));
		il.DisplayImage(Global.imgUrl + i.getStringExtra("logo"), civ, 0, 0,
				false);
		btn.setOnClickListener(this);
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
		case R.id.comment_btn:
			HttpManager hm = new HttpManager(this);
			hm.setListener(this);
			// The cast truncates, so a half-star rating becomes 0 and is rejected just like no
			// rating.
			int score = (int) rb.getRating();
			if (score == 0) {
				Log.makeToast(this, "请评分");
			} else if (et.getText().toString().equals("")) {
				Log.makeToast(this, "请填写评论");
			} else {
				// The two calls differ only in the last argument, "1" when the checkbox is ticked
				// and "0" otherwise.
				if (chb.isChecked()) {
					hm.AddComment(Util.getOwnerId(this, false), serOrderId,
							score + "", et.getText() + "", "1");
				} else {
					hm.AddComment(Util.getOwnerId(this, false), serOrderId,
							score + "", et.getText() + "", "0");
				}
			}
			break;
		}

	}

	@Override
	public void onResponse(int tag, String objs) {
		try {
			// A resultCode of "0000" gives a success toast and closes the screen; any other code
			// shows its mapped message and keeps the screen open. Only a body that is not JSON
			// with a resultCode reaches the generic message below.
			String rCode = new JSONObject(objs).getString("resultCode");
			if (rCode.equals("0000")) {
				switch (tag) {
				case 182:
					Log.makeToast(this, "评价成功！");
					finish();
					break;
				}
				return;
			}else {
				switch (tag) {
				case 182:
					Log.makeToast(this, ResultCode.getFailedMsg(rCode));
					break;
				}
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		switch (tag) {
		case 182:
			Log.makeToast(this, ResultCode.getFailedMsg(""));
			break;
		}

	}

	@Override
	public void onFailed(String message, int status, int tag) {
		switch (tag) {
		case 182:
			Log.makeToast(this, ResultCode.getFailedMsg(""));
			break;
		}
	}
}
