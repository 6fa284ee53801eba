/*
 * Base for screens: onCreate runs a fixed order — no title bar, the layout from setContent, an
 * HttpManager with this activity as listener, the title bar views found and click-wired, then
 * setTop and initView, so both hooks may use the title views and httpMgr. onClick sends title-bar
 * clicks to onTopLeftClick or onTopRightClick, ignores the center title, and passes other clicks
 * to onOtherClick. onResume and onPause also report to StatService.
 */
package com.evlalio.carkit;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.evlalio.httpmanager.HttpManager;
import com.evlalio.httpmanager.OnHttpListener;

/**
 * 基类Activity<br>
 * <br>
 * 标题栏、初始化、HttpManager绑定等
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener,
		OnHttpListener {
	protected ImageView top_left_img, top_right_img;
	protected TextView top_center, top_right_txt, top_left_txt;
	public HttpManager httpMgr;

	/**
	 * Each subclass gets its own simple class name as log tag.
	 */
	public String TAG = getClass().getSimpleName();

	protected void initTop() {
		top_center = (TextView) findViewById(R.id.top_center);
		top_left_txt = (TextView) findViewById(R.id.top_left_txt);
		top_right_txt = (TextView) findViewById(R.id.top_right_txt);
		top_left_img = (ImageView) findViewById(R.id.top_left_img);
		top_right_img = (ImageView) findViewById(R.id.top_right_img);
		top_center.setOnClickListener(this);
		top_left_txt.setOnClickListener(this);
		top_left_img.setOnClickListener(this);
		top_right_txt.setOnClickListener(this);
		top_right_img.setOnClickListener(this);
	}

	protected String getStringForId(int R_string) {
		return getString(R_string);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.top_left_img:
			onTopLeftClick();
			break;
		case R.id.top_right_img:
			onTopRightClick();
			break;
		case R.id.top_center:
			break;
		case R.id.top_left_txt:
			onTopLeftClick();
			break;
		case R.id.top_right_txt:
			onTopRightClick();
			break;
		default:
			// Any view that registered this activity as click listener outside the title bar lands
			// here.
			onOtherClick(view);
			break;
		}
	}

	public abstract void onTopLeftClick();

	public abstract void onTopRightClick();

	public abstract void onOtherClick(View v);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(setContent());
		httpMgr = new HttpManager(this);
		httpMgr.setListener(this);
		initTop();
		setTop();
		initView();
	}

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

	public abstract int setContent();

	public abstract void setTop();

	public abstract void initView();

}
