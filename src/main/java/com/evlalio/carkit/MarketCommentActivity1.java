/*
 * Shows an enterprise's comments in three swipeable tabs, one EntCommentFragment per rating type
 * "1", "2" and "3", all for the entId extra. Tab labels start with a count of 0, and setCommentNum
 * lets other code rewrite a tab's count later. The activity also titles itself with the entName
 * extra, closes on the back arrow, and reports resume and pause to the StatService statistics
 * library.
 */
package com.evlalio.carkit;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.evlalio.fragment.EntCommentFragment;

import java.util.ArrayList;
import java.util.List;

public class MarketCommentActivity1 extends FragmentActivity implements
		View.OnClickListener {
	protected TextView top_center;
	protected ImageView top_left_img;
	private View good, normal, bad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature above must come before setContentView; Android throws if the
		// feature is requested after content is added.
		setContentView(R.layout.activity_market_comment1);

		top_center = (TextView) findViewById(R.id.top_center);
		top_left_img = (ImageView) findViewById(R.id.top_left_img);
		top_center.setText(getString(R.string.market_comment_top_title));
		top_left_img.setImageResource(R.drawable.ic_back_arrow);
		top_left_img.setOnClickListener(this);
		// Replaces the title text set just above with the enterprise name.
		top_center.setText(getIntent().getStringExtra("entName"));

		ViewPager viewPager = (ViewPager) this
				.findViewById(R.id.comment_viewpager);
		SmartTabLayout viewPagerTab = (SmartTabLayout) this
				.findViewById(R.id.comment_viewpagertab);
		List<Fragment> list = new ArrayList<Fragment>();
		// These fragments must stay in the same order as tabViews below, since tab i selects page
		// i.
		list.add(new EntCommentFragment("1", getIntent().getStringExtra(
				"entId")));
		list.add(new EntCommentFragment("2", getIntent().getStringExtra(
				"entId")));
		list.add(new EntCommentFragment("3", getIntent().getStringExtra(
				"entId")));
		MyFragmentPagerAdapter adapter = new MyFragmentPagerAdapter(
				getSupportFragmentManager(), list);

		List<View> tabViews = new ArrayList<View>();
		good = getTabView(String.format(getString(R.string.comment_good), "0"));
        normal = getTabView(String.format(getString(R.string.comment_normal), "0"));
        bad = getTabView(String.format(getString(R.string.comment_bad), "0"));

		tabViews.add(good);
		tabViews.add(normal);
		tabViews.add(bad);

		// With only three pages, a limit of 3 keeps every fragment alive, so switching tabs does
		// not rebuild them.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setAdapter(adapter);
		viewPagerTab.setTabView(tabViews, false);
		viewPagerTab.setViewPager(viewPager);
	}

	private View getTabView(String name) {
		// Each tab is inflated separately so that setCommentNum can later find its own TextView.
		View v = getLayoutInflater().inflate(R.layout.ser_item_tab, null);
		TextView tv = (TextView) v.findViewById(R.id.ser_item_tab_txt);
		tv.setText(name);
		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_left_img:
			finish();
			break;

		default:
			break;
		}
	}

	private class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		List<Fragment> list;

		public MyFragmentPagerAdapter(FragmentManager fm,
				List<Fragment> fragments) {
			super(fm);
			list = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			return list.get(position);
		}

		@Override
		public int getCount() {
			return list.size();
		}

	}

	/**
	 * Formats num into the matching tab label: "1" updates good, "2" updates normal, and any other
	 * value, including "3", updates bad. It must run after onCreate, because the tab views are
	 * null before then.
	 */
	public void setCommentNum(String type, String num) {
        if (type.equals("1")) {
            TextView commentTextView = (TextView) good.findViewById(R.id.ser_item_tab_txt);
            commentTextView.setText(String.format(getString(R.string.comment_good), num));
        } else if (type.equals("2")) {
            TextView commentTextView = (TextView) normal.findViewById(R.id.ser_item_tab_txt);
            commentTextView.setText(String.format(getString(R.string.comment_normal), num));
        } else {
            TextView commentTextView = (TextView) bad.findViewById(R.id.ser_item_tab_txt);
            commentTextView.setText(String.format(getString(R.string.comment_bad), num));
        }
    }

	@Override
	public void onResume() {
		super.onResume();
		// Paired with StatService.onPause below so the statistics library sees each visible period
		// of this screen.
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
