/*
 * Shows one shop's details and lets the user follow it or open its related screens. initView reads
 * the "entId" extra and sends a details request and, when an owner id is known, a follow-status
 * request. onResponse sorts replies by tag (133 details, 134 follow, 135 unfollow, 136 follow
 * status) and fills the views. Several rows are tagged and made clickable only after the details
 * reply arrives. onOtherClick turns each click into an activity launch or a follow request. The
 * image flipper flips on its own when it holds more than one picture, and a swipe or tap drives it
 * by hand.
 */
package com.evlalio.carkit;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evlalio.global.Global;
import com.evlalio.util.ImageLoader1;
import com.evlalio.util.Log;
import com.evlalio.util.ResultCode;
import com.evlalio.util.Util;
import com.evlalio.util.WidthHeightSet;
import com.evlalio.view.MyScrollView;
import com.evlalio.view.ProjectView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen callbacks come from BaseActivity. The animation listener exists so that each flipper
 * slide starting can call sv1.scroll().
 */
public class MarketInfoActivity extends BaseActivity implements Animation.AnimationListener {

	private ImageLoader1 imgLoader;
	private ViewFlipper vf; // 图片滚动
	private TextView tv_daily; // 每日福利
	private TextView tv_comment; // 商家评价
	private TextView tv_name; // 商家名字
	private TextView tv_address; // 商家地址
	private TextView tv_specialty; // 商家特长

	private TextView tv_concern; // 关注
	private RatingBar rating; // 商家评分

	private TextView tv_man; // 联系人
	private TextView tv_phone; // 联系电话

	private ProjectView pv_brand; // 主要品牌
	private ProjectView pv_team; // 首席技师

	/**
	 * The "0" default is overwritten in initView by the intent extra, so any caller must put
	 * "entId" in the intent.
	 */
	private String entId = "0";

	private RelativeLayout rl_daily; // 今日福利
	/**
	 * Only the 134, 135 and 136 replies change this flag. A follow click reads it only to choose
	 * between the add and the delete request.
	 */
	private boolean isConcern = false; // 是否关注
	MyScrollView sv1;

	/**
	 * Null until the 133 reply arrives; the address click checks it before opening the map.
	 */
	Map<String, Object> entInfo;

	@Override
	public int setContent() {
		return R.layout.activity_market;
	}

	@Override
	public void setTop() {
		top_center.setText(getStringForId(R.string.market_info_top_title));
		top_left_img.setImageResource(R.drawable.ic_back_arrow);
		findViewById(R.id.top).setBackgroundColor(Color.argb(240, 255, 255, 255));
	}

	@Override
	public void initView() {

		imgLoader = new ImageLoader1(this, R.drawable.ic_launcher);

		sv1 = (MyScrollView) findViewById(R.id.market_sv1);
		vf = (ViewFlipper) findViewById(R.id.market_info_bg_vf);
		tv_daily = (TextView) findViewById(R.id.market_info_daywelfare_body);
		tv_comment = (TextView) findViewById(R.id.market_info_comment_body);
		tv_name = (TextView) findViewById(R.id.market_info_name);
		tv_address = (TextView) findViewById(R.id.market_info_address_body);
		tv_man = (TextView) findViewById(R.id.market_info_contact_man);
		tv_phone = (TextView) findViewById(R.id.market_info_contact_phone);
		tv_specialty = (TextView) findViewById(R.id.market_info_specialty);
		tv_concern = (TextView) findViewById(R.id.market_info_concern_txt);
		rating = (RatingBar) findViewById(R.id.market_info_rating);
		pv_brand = (ProjectView) findViewById(R.id.market_info_brand_pv);
		pv_team = (ProjectView) findViewById(R.id.market_info_team_pv);
		rl_daily = (RelativeLayout) findViewById(R.id.market_info_daywelfare);

		findViewById(R.id.market_info_comment).setOnClickListener(this);
		findViewById(R.id.market_info_project).setOnClickListener(this);
		findViewById(R.id.market_info_package).setOnClickListener(this);
		findViewById(R.id.market_info_better).setOnClickListener(this);
		findViewById(R.id.market_info_hb_yhq).setOnClickListener(this);
		findViewById(R.id.market_info_address).setOnClickListener(this);
		findViewById(R.id.market_info_brand).setOnClickListener(this);
		findViewById(R.id.market_info_concern).setOnClickListener(this);

		entId = getIntent().getStringExtra("entId");

		// Replies come back through onResponse with tags 133 and 136. Without an owner id the
		// status is never asked, so the follow label keeps its layout text.
		httpMgr.GetEntDetailInfo(entId);
		if (!Util.getMapString(Global.ownerInfo, "ownerId").equals(""))
			httpMgr.HasCollectEnt(entId, Util.getMapString(Global.ownerInfo, "ownerId"));

		int width = WidthHeightSet.getWidthPX(this);

		// The flipper is made square at the screen width, for example 1080 by 1080 pixels on a
		// screen 1080 pixels wide.
		vf.setLayoutParams(new LinearLayout.LayoutParams(width, width));
		vf.setInAnimation(this, R.anim.in_right2left);
		vf.setOutAnimation(this, R.anim.out_right2left);

		sv1.scrollY(200);

	}

	@Override
	public void onTopLeftClick() {
		finish();
	}

	@Override
	public void onTopRightClick() {
		return;
	}

	@Override
	public void onOtherClick(View v) {
		// Some ids handled here (daily welfare, phone, team, flipper) only get this listener
		// inside the 133 reply, so those cases run only after the details have loaded.
		switch (v.getId()) {
		case R.id.market_info_project: { // 项目
			Intent intent = new Intent(this, MarketProjectActivity.class);
			intent.putExtra("entId", entId);
			startActivity(intent);
		}
			break;
		case R.id.market_info_package: { // 套餐
			Intent intent = new Intent(this, MarketBetterActivity.class);
			intent.putExtra("type", "pack");
			intent.putExtra("entId", entId);
			startActivity(intent);
		}
			break;
		case R.id.market_info_better: { // 产品
			Intent intent = new Intent(this, MarketBetterActivity.class);
			intent.putExtra("type", "product");
			intent.putExtra("entId", entId);
			startActivity(intent);
		}
			break;
		case R.id.market_info_hb_yhq: { // 红包优惠券
			Intent intent = new Intent(this, GetHbYhqActivity.class);
			intent.putExtra("type", "hb");
			intent.putExtra("entId", entId);
			startActivity(intent);
		}
			break;
		case R.id.market_info_daywelfare: { // 每日福利
			Intent intent = new Intent(this, DailyWelfareActivity.class);
			// The row's tag holds entId, set when the promo list is shown.
			intent.putExtra("entId", v.getTag().toString());
			startActivity(intent);
		}
			break;
		case R.id.market_info_comment: { // 商家评价
			// Like the address, reviews open only once the details have loaded and tagged the row.
			if (v.getTag() == null)
				break;
			Intent intent = new Intent(this, MarketCommentActivity1.class);
			intent.putExtra("entName", v.getTag().toString());
			intent.putExtra("entId", entId);
			startActivity(intent);
		}
			break;
		case R.id.market_info_concern: { // 关注
			// A click only sends the request; isConcern and the label change when the 134 or 135
			// reply succeeds. With an empty owner id the click does nothing.
			if (!isConcern) { // 否
				if (!Util.getOwnerId(this, false).equals(""))
					httpMgr.AddCollectEnt(entId, Util.getOwnerId(this, false));

			} else {
				if (!Util.getOwnerId(this, false).equals(""))
					httpMgr.DelectCollectEnt(entId, Util.getOwnerId(this, false));

			}

		}
			break;
		case R.id.market_info_address: { // 定位
			// The single shop map is wrapped in a one-element list so the map screen gets the same
			// JSON list form it takes for many shops, with isOne set.
			if (entInfo != null) {
				List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
				l.add(entInfo);
				Intent intent = new Intent(this, BaiduMapActivity.class);
				intent.putExtra("objs", Util.listMap2JsonString(l));
				intent.putExtra("isOne", true);
				startActivity(intent);
			}
		}
			break;
		case R.id.market_info_phone: { // 拨号

			// The tag is the "phone" value from the details reply. ACTION_CALL places the call
			// directly, which Android allows only with the CALL_PHONE permission.
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + v.getTag().toString()));
			startActivity(intent);
		}
			break;
		case R.id.market_info_team: { // 技师
			Intent intent = new Intent(this, TeamActivity.class);
			intent.putExtra("entId", entId);
			startActivity(intent);
		}
			break;
		case R.id.market_info_bg_vf: {
			Intent intent = new Intent(this, EntImgActivity.class);
			// The tag is the raw entExpandInfo JSON text, set only when the flipper holds more
			// than one image.
			intent.putExtra("objs", v.getTag().toString());
			startActivity(intent);
		}
		default:
			break;
		}
	}

	@Override
	public void onResponse(int tag, String objs) {
		String rCode;
		try {
			JSONObject json = new JSONObject(objs);
			rCode = json.getString("resultCode");

			if (rCode.equals("0000") || rCode.equals("1600") || rCode.equals("1601")) {

				switch (tag) {
				case 133: { // 商家详情
					entInfo = Util.json2Map(json.getJSONObject("entInfo"));

					List<Map<String, Object>> promoList = Util
							.jsonArray2List(json.getJSONArray("promoList"));

					List<Map<String, Object>> entBrandList = Util.jsonArray2List(json
							.getJSONArray("entBrandList"));

					List<Map<String, Object>> entMasterList = Util
							.jsonArray2List(json.getJSONArray("entMasterList"));

					// The brand adapter is built even for a null list, because getCount returns 0
					// in that case.
					PVAdapter brandAdapter = new PVAdapter(entBrandList, true);
					pv_brand.setAdapter(brandAdapter);

					// The team row becomes clickable only when the master list is present.
					if (entMasterList != null) {
						PVAdapter teamAdapter = new PVAdapter(entMasterList, false);
						pv_team.setAdapter(teamAdapter);
						findViewById(R.id.market_info_team).setOnClickListener(this);
					}

					// Only the first promo's name is shown, and the row gets its tag and click
					// listener only when at least one promo exists.
					if (promoList != null && !promoList.isEmpty()) {
						tv_daily.setText(promoList.get(0).get("promoName").toString());
						rl_daily.setTag(entId);
						rl_daily.setOnClickListener(this);
					}

					tv_comment.setText(String.format(
							getStringForId(R.string.market_goodscore),
							Util.getMapString(entInfo, "goodScoreNum")));

					tv_name.setText(Util.getMapString(entInfo, "entName"));

					top_center.setText(Util.getMapString(entInfo, "entName"));

					// This tag holds the shop name, which the review click needs.
					findViewById(R.id.market_info_comment).setTag(
							Util.getMapString(entInfo, "entName"));

					tv_address.setText(" " + Util.getMapString(entInfo, "address"));
					tv_man.setText(Util.getMapString(entInfo, "contactPerson"));
					tv_phone.setText(" " + Util.getMapString(entInfo, "phone"));
					findViewById(R.id.market_info_phone).setTag(
							Util.getMapString(entInfo, "phone"));
					findViewById(R.id.market_info_phone).setOnClickListener(this);

					tv_specialty.setText(Util.getMapString(entInfo, "specialty"));

					// A shop without a score yet keeps the empty rating.
					if (!Util.getMapString(entInfo, "scoreValue").equals(""))
						rating.setRating(Float.parseFloat(Util.getMapString(entInfo, "scoreValue")));

					Map<String, Object> entExpandInfo = Util.json2Map(json
							.getJSONObject("entExpandInfo"));
					// The flipper is rebuilt with the "back" image first, then each non-empty key
					// img1 to img10, so it holds at most 11 children. For example, back plus img1
					// and img3 gives 3 children.
					vf.removeAllViews();
					ImageView img = new ImageView(this);
					img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
					imgLoader.DisplayImageSRC(Global.imgUrl
							+ Util.getMapString(entExpandInfo, "back"), img, ImageView.ScaleType.FIT_CENTER);
					vf.addView(img);
					for (int i = 1; i < 11; i++) {
						if (!Util.getMapString(entExpandInfo, "img" + i).equals("")) {
							ImageView iv = new ImageView(this);
							iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT));
							iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
							imgLoader.DisplayImageSRC(Global.imgUrl
									+ Util.getMapString(entExpandInfo, "img" + i), iv,
									ImageView.ScaleType.FIT_CENTER);
							vf.addView(iv);
						}
					}
					// A single image stays still and gets no listeners. With two or more, the
					// flipper changes every 3000 ms and takes clicks and swipes.
					if (vf.getChildCount() > 1) {
						vf.setTag(json.getString("entExpandInfo"));
						vf.setOnClickListener(this);
						vf.setFlipInterval(3000);
						// onTouch returns true and so consumes every event, which stops the view's
						// own click from firing. A tap is therefore detected below and passed to
						// onOtherClick by hand.
						vf.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									startX = event.getX();
									break;
								case MotionEvent.ACTION_UP:
									// A swipe must move more than 200 pixels. For example, down at
									// x=100 and up at x=350 gives 350-200=150, which is over 100,
									// so the previous image shows.
									if (event.getX() - 200 > startX) {
										// 手指向右滑动超过200像素，显示上一张
										vf.setInAnimation(MarketInfoActivity.this,
												R.anim.left2right_in);
										vf.setOutAnimation(MarketInfoActivity.this,
												R.anim.left2right_out);
										vf.getInAnimation().setAnimationListener(
												MarketInfoActivity.this);
										vf.showPrevious();

									} else if (event.getX() + 200 < startX) {
										vf.setInAnimation(MarketInfoActivity.this,
												R.anim.in_right2left);
										vf.setOutAnimation(MarketInfoActivity.this,
												R.anim.out_right2left);
										vf.getInAnimation().setAnimationListener(
												MarketInfoActivity.this);
										vf.showNext();
									}
									// After any release the animations go back to right-to-left,
									// so automatic flipping keeps its normal direction after a
									// backward swipe.
									vf.setInAnimation(MarketInfoActivity.this,
											R.anim.in_right2left);
									vf.setOutAnimation(MarketInfoActivity.this,
											R.anim.out_right2left);
									vf.getInAnimation().setAnimationListener(
											MarketInfoActivity.this);

									// 几乎没有移动时视为点击
									if (event.getX() - 10 < startX && event.getX() + 10 > startX) {
										onOtherClick(vf);
									}
									break;
								}

								return true;
							}
						});
						// The listener lets each automatic flip start call onAnimationStart.
						vf.getInAnimation().setAnimationListener(this);
						vf.startFlipping();
					}
					sv1.scrollY(200);
				}
					break;
				case 134: { // 关注
					// Confirmed follow: the label now offers unfollowing.
					isConcern = true;
					tv_concern.setText(getStringForId(R.string.market_del_concern));
				}
					break;
				case 135: { // 取消关注
					isConcern = false;
					tv_concern.setText(getStringForId(R.string.market_concern));
				}
					break;
				case 136: { // 是否关注

					// For the status check, "1600" means not followed. Any other success code,
					// "0000" or "1601", is taken as followed.
					if (json.getString("resultCode").equals("1600")) {
						isConcern = false;
						tv_concern.setText(getStringForId(R.string.market_concern));
					} else {
						isConcern = true;
						tv_concern.setText(getStringForId(R.string.market_del_concern));

					}
				}
					break;
				default:
					break;
				}

				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			rCode = "5001";
		}

		// Reached only on a failure code or a parse error. The code picks the toast message.
		switch (tag) {
		case 133: // 商家详情
			Log.makeToast(this, ResultCode.getFailedMsg(rCode));
			break;
		case 134: // 关注
			Log.makeToast(this, ResultCode.getFailedMsg(rCode));
			break;
		case 135: // 取消关注
			Log.makeToast(this, ResultCode.getFailedMsg(rCode));
			break;
		default:
			break;
		}

	}

	@Override
	public void onFailed(String message, int status, int tag) {
		switch (tag) {
		case 133: // 商家详情

			Log.makeToast(this, ResultCode.getFailedMsg(""));
			finish();
			break;
		case 134: // 关注
			Log.makeToast(this, ResultCode.getFailedMsg(""));
			break;
		case 135: // 取消关注
			Log.makeToast(this, ResultCode.getFailedMsg(""));
			break;
		default:
			break;

		}
	}

	/**
	 * One adapter serves both the brand strip and the team strip; isBrand picks the row layout.
	 */
	private class PVAdapter extends BaseAdapter {

		List<Map<String, Object>> list;
		boolean isBrand = true;

		public PVAdapter(List<Map<String, Object>> l, boolean brand) {
			this.list = l;
			this.isBrand = brand;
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

			Map<String, Object> map = getItem(position);

			if (isBrand) {
				// A new row is inflated on every call, so convertView is replaced each time.
				convertView = LayoutInflater.from(MarketInfoActivity.this).inflate(
						R.layout.market_brand_pv_item, null);
				ImageView img = (ImageView) convertView.findViewById(R.id.brand_pv_img);
				TextView tv = (TextView) convertView.findViewById(R.id.brand_pv_tv);
				// Icon size scales a 90-pixel size meant for a 1080 by 1920 screen. With
				// Global.widthVal 720, the width is 720*90/1080=60.
				img.setLayoutParams(new LinearLayout.LayoutParams(Global.widthVal * 90 / 1080,
						Global.heightVal * 90 / 1920));

				imgLoader.DisplayImageSRC(Global.imgUrl + Util.getMapString(map, "img"), img,
						ImageView.ScaleType.FIT_CENTER);
				// The brand row's text is cleared, so only the logo shows.
				tv.setText("");
			} else {
				convertView = LayoutInflater.from(MarketInfoActivity.this).inflate(
						R.layout.market_team_pv_item, null);
				ImageView img = (ImageView) convertView.findViewById(R.id.market_team_pv_img);
				img.setLayoutParams(new LinearLayout.LayoutParams(Global.widthVal * 90 / 1080,
						Global.heightVal * 90 / 1920));

				imgLoader.DisplayImageSRC(Global.imgUrl + Util.getMapString(map, "img"), img,
						ImageView.ScaleType.FIT_CENTER);
			}

			return convertView;
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {

	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	/**
	 * Only the start of a slide acts. End and repeat are left empty.
	 */
	@Override
	public void onAnimationStart(Animation animation) {
		sv1.scroll();
	}

	/**
	 * Written on ACTION_DOWN and read on ACTION_UP by the flipper's touch listener. It is a field
	 * because that anonymous listener cannot assign a local variable.
	 */
	float startX;
}
