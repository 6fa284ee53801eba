/*
 * Shows a static about page: the top bar gets a title and a back arrow, initView points the
 * WebView at a page under Global.url, and the top-left arrow closes the screen, while network
 * callbacks and other clicks are left empty.
 */
package com.evlalio.carkit;

import android.view.View;
import android.webkit.WebView;

import com.evlalio.global.Global;

public class AboutActivity extends BaseActivity{
	WebView web;

	@Override
	public int setContent() {
		return R.layout.activity_about;
	}
	
	@Override
	public void setTop() {
		top_center.setText("关于我们");
		top_left_img.setImageResource(R.drawable.ic_back_arrow);
	}

	@Override
	public void initView() {
		web=(WebView) findViewById(R.id.about_web);
		web.loadUrl(Global.url+"jsp/about_owner.html");
	}
	
	@Override
	public void onResponse(int tag, String objs) {
		
	}

	@Override
	public void onFailed(String message, int status, int tag) {
		
	}

	@Override
	public void onOtherClick(View v) {
		
	}

	@Override
	public void onTopLeftClick() {
		finish();
	}

	@Override
	public void onTopRightClick() {
		
	}

}
