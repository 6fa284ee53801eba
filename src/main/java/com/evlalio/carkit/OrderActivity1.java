/*
 * Shows the order list as five swipeable pages under a custom tab strip, with a back arrow in the
 * top bar that closes the screen. onCreate builds one MyOrderFragment and one tab view per page,
 * hands the fragments to the inner adapter and links the tabs to the pager. The statistics service
 * is told each time the screen resumes and pauses.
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
import com.evlalio.fragment.MyOrderFragment;

import java.util.ArrayList;
import java.util.List;

public class OrderActivity1 extends FragmentActivity implements
		View.OnClickListener {
	protected TextView top_center;
	protected ImageView top_left_img;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_order1);
		top_center = (TextView) findViewById(R.id.top_center);
		top_left_img = (ImageView) findViewById(R.id.top_left_img);
		top_center.setText(getString(R.string.order_top_title));
		top_left_img.setImageResource(R.drawable.ic_back_arrow);
		top_left_img.setOnClickListener(this);

		ViewPager viewPager = (ViewPager) findViewById(R.id.price_viewpager);
		SmartTabLayout viewPagerTab = (SmartTabLayout) findViewById(R.id.price_viewpagertab);
		
		// Page order here must match the tab labels added below, because tab i selects fragment i;
		// the fragment arguments run 1, 3, 2, 4, 5, not in ascending order.
		List<Fragment> list = new ArrayList<Fragment>();
		list.add(new MyOrderFragment("1"));
		list.add(new MyOrderFragment("3"));
		list.add(new MyOrderFragment("2"));
		list.add(new MyOrderFragment("4"));
		list.add(new MyOrderFragment("5"));
		MyFragmentPagerAdapter adapter = new MyFragmentPagerAdapter(
				getSupportFragmentManager(), list);

		
		List<View> l=new ArrayList<View>();
		l.add(getTabView("全部"));
		l.add(getTabView("未服务"));
		l.add(getTabView("待付款"));
		l.add(getTabView("待评价"));
		l.add(getTabView("退款"));
		
		// A limit of five is more than the four neighbours a five-page pager has, so no page view
		// is torn down while switching tabs.
		viewPager.setOffscreenPageLimit(5);
		viewPager.setAdapter(adapter);
		viewPagerTab.setTabView(l, false);
		viewPagerTab.setViewPager(viewPager);
	}

	private View getTabView(String name){
		// Inflated with a null parent, so layout parameters on the layout's root element are not
		// applied to the returned view.
		View v=getLayoutInflater().inflate(R.layout.ser_item_tab, null);
		TextView tv=(TextView) v.findViewById(R.id.ser_item_tab_txt);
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
	
	
	/**
	 * Serves the fragments prebuilt in onCreate instead of creating them on demand; the page count
	 * is simply the list size.
	 */
	private class MyFragmentPagerAdapter extends FragmentPagerAdapter{
		List<Fragment> list;
		
		public MyFragmentPagerAdapter(FragmentManager fm, List<Fragment> l) {
			super(fm);
			this.list=l;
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

}
