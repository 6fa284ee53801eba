/*
 * Displays the get-code layout with a title and back arrow; the back arrow closes the screen, and
 * no other input, request or response is handled.
 */
package com.evlalio.carkit;

import android.view.View;

public class GetCodeActivity extends BaseActivity {

	@Override
	public int setContent() {
		return R.layout.activity_get_code;
	}

	@Override
	public void setTop() {
		top_center.setText(getStringForId(R.string.get_code_top_title));
		top_left_img.setImageResource(R.drawable.ic_back_arrow);
	}

	@Override
	public void initView() {
	}

	@Override
	public void onResponse(int tag, String objs) {
	}

	@Override
	public void onFailed(String message, int status, int tag) {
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

}
