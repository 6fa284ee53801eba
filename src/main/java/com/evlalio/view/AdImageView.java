/*
 * Builds a self-rotating advertisement banner from a list of ad maps. The list constructor makes
 * one full-width image per ad, loads it from the ad's "img" host path, and attaches a click
 * handler that routes on the ad's bannerType. Type 1 opens a web link, types 2 to 4 open the shop
 * or merchandise screens with the ad's destId, and type 5 opens a fixed entity-list search.
 * Flipping every two seconds starts only when there are at least two ads. The gesture-listener
 * methods consume nothing.
 */
package com.evlalio.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.evlalio.carkit.EntListActivity;
import com.evlalio.carkit.MarketInfoActivity;
import com.evlalio.carkit.MerchandiseActivity;
import com.evlalio.carkit.R;
import com.evlalio.global.Global;
import com.evlalio.util.ImageLoader;
import com.evlalio.util.Util;

import java.util.List;
import java.util.Map;

public class AdImageView extends ViewFlipper implements GestureDetector.OnGestureListener {


	public AdImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdImageView(Context context) {
		super(context);
	}
	
	public AdImageView(Context context, List<Map<String, Object>> list) {
		super(context);
		ImageLoader il = new ImageLoader(context, 0);
		for (final Map<String, Object> ad : list) {
			ImageView adImgView = new ImageView(context);
			// Banner height is a fixed fraction of screen width: with widthVal 1080, the height is
			// 368.96, cast to 368 below.
			float height = Global.widthVal * 0.34163702f;
			il.DisplayImage("http://" + ad.get("img").toString(), adImgView, Global.widthVal, (int)height, false);
			adImgView.setLayoutParams(new FrameLayout.LayoutParams(Global.widthVal,
					(int)height));
			adImgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			adImgView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// bannerType is compared as a string from getMapNumString; any value other
					// than "1" to "5" makes the click do nothing.
					if (Util.getMapNumString(ad, "bannerType").equals("1")) {// 链接
						Intent intent = new Intent();
		                intent.setAction(Intent.ACTION_VIEW);
		                // The link is built by prefixing Global.imgUrl to the ad's webAddress, not
		                // used as given.
		                intent.setData(Uri.parse(Global.imgUrl + Util.getMapString(ad, "webAddress")));
		                context.startActivity(intent);
					} else if (Util.getMapNumString(ad, "bannerType").equals("2")) {// 商户信息
						Intent intent = new Intent(context, MarketInfoActivity.class);
						intent.putExtra("entId", Util.getMapString(ad, "destId"));
						context.startActivity(intent);
					} else if (Util.getMapNumString(ad, "bannerType").equals("3")) {// 套餐
						Intent intent = new Intent(context, MerchandiseActivity.class);
						intent.putExtra("id", Util.getMapString(ad, "destId"));
						// The same activity serves packages and products; the "type" extra is "2"
						// for a package and "3" for a product.
						intent.putExtra("type", "2");
						context.startActivity(intent);
					} else if (Util.getMapNumString(ad, "bannerType").equals("4")) {// 产品
						Intent intent = new Intent(context, MerchandiseActivity.class);
						intent.putExtra("id", Util.getMapString(ad, "destId"));
						intent.putExtra("type", "3");
						context.startActivity(intent);
					} else if (Util.getMapNumString(ad, "bannerType").equals("5")) {// 专车专享
						// Type 5 ignores destId and opens a fixed search for the keyword 专车专享 with
						// zero category and item ids.
						Intent intent = new Intent(context, EntListActivity.class);
						intent.putExtra("topSerItemCatId", "0");
						intent.putExtra("zc", true);
						intent.putExtra("serItemId", "0");
						intent.putExtra("keyword", "专车专享");
						context.startActivity(intent);
					}
				}
			});
			this.addView(adImgView);
		}

		// The animations apply to every flip, whether automatic or triggered some other way.
		this.setInAnimation(context, R.anim.in_right2left);
		this.setOutAnimation(context, R.anim.out_right2left);
		this.setFlipInterval(2000);
		// With zero or one ad there is nothing to rotate, so flipping stops; otherwise each child
		// shows for 2000 ms in turn.
		if (list.size() < 2) {
			this.stopFlipping();
		} else {
			this.startFlipping();
		}
	}
	
	/**
	 * Returning false from each callback leaves every gesture unconsumed.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

}
