/*
 * Full-screen image viewer, built in code around a MatrixImageView. It starts on the image named
 * by the "img" extra, and the view's next/previous callbacks step through the non-empty "img1" to
 * "img10" entries of the "data" map. A down callback or the back key closes it.
 */
package com.evlalio.carkit;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.baidu.mobstat.StatService;
import com.evlalio.global.Global;
import com.evlalio.util.ImageLoader;
import com.evlalio.util.Log;
import com.evlalio.util.Util;
import com.evlalio.view.MatrixImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImageViewActivity extends Activity implements MatrixImageView.OnChangeImgBitmap {
	
	MatrixImageView imageView = null;
	ImageLoader imgloader;
	private String img;
	private int mLocationX;
	private int mLocationY;
	private int mWidth;
	private int mHeight;
	private float downX;
	private int currentIdx;
	private HashMap<String, Object> map;
	List<Integer> imgList;

	@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				map = (HashMap<String, Object>) getIntent().getSerializableExtra("data");
				img = getIntent().getStringExtra("img");
				
				mLocationX = getIntent().getIntExtra("locationX", 0);
				mLocationY = getIntent().getIntExtra("locationY", 0);
				mWidth = getIntent().getIntExtra("width", 0);
				mHeight = getIntent().getIntExtra("height", 0);
				
				LinearLayout ll = new LinearLayout(this);
				ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				imageView = new MatrixImageView(this);
				imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setOnChangeImgBitmap(this);
				ll.addView(imageView);
				setContentView(ll);
				// imgList holds the slot numbers whose values are non-empty, and currentIdx is the
				// position of the slot matching img. Example: only img1 and img3 set, with img
				// equal to img3's value, gives [1, 3] and currentIdx 1. With no match, currentIdx
				// stays 0.
				imgList = new ArrayList<Integer>();
				for(int i=1;i<11;i++){
					if(Util.getMapString(map, "img"+i).equals("")) continue;
					imgList.add(i);
					if(Util.getMapString(map, "img"+i).equals(img)){
						currentIdx=imgList.size()-1;
					}
				}
				imgloader = new ImageLoader(this, R.drawable.ic_launcher);
				imgloader.DisplayImage(Global.imgUrl+img, imageView, 0, 0, false);
		}
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removes the exit animation only when the activity is actually closing.
		if (isFinishing()) {
			overridePendingTransition(0, 0);
		}
		StatService.onPause(this);
	}

	@Override
	public void onNext() {
		// At the last non-empty slot a toast is shown and the image is left unchanged.
		if(currentIdx>=imgList.size()-1){
			Log.makeToast(this, "已经是最后一张了");
			return;
		}
		currentIdx++;
		imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The index into imgList is turned back into a slot number to build the "imgN" key.
		// Example: imgList [1, 3] at index 1 loads the value of "img3".
		imgloader.DisplayImage(Global.imgUrl+Util.getMapString(map, "img"+String.valueOf((imgList.get(currentIdx)))), imageView, 0, 0, false);
	}

	@Override
	public void onPrevious() {
		// At the first non-empty slot a toast is shown and the image is left unchanged.
		if(currentIdx==0){
			Log.makeToast(this, "已经是第一张了");
			return;
		}
		currentIdx--;
		imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imgloader.DisplayImage(Global.imgUrl+Util.getMapString(map, "img"+String.valueOf((imgList.get(currentIdx)))), imageView, 0, 0, false);
	}

	@Override
	public void onDown() {
		finish();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
}
