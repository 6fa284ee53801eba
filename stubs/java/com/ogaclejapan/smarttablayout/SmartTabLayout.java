// Replacement for SmartTabLayout (the served 1.6.1 lacks setTabView(List<View>, boolean)): a tab strip
// that shows the given tab views, selects the ViewPager's page on a tap and follows page changes.
package com.ogaclejapan.smarttablayout;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class SmartTabLayout extends HorizontalScrollView {
	private final LinearLayout strip;
	private final List<View> tabs = new ArrayList<View>();
	private ViewPager viewPager;

	public SmartTabLayout(Context context) {
		this(context, null);
	}

	/**
	 * No tab-layout attributes are read from attrs and no indicator or divider is drawn, unlike
	 * the library's strip.
	 */
	public SmartTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		strip = new LinearLayout(context);
		addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Shows the given views as the tabs; with distributeEvenly they share the strip's width equally. */
	public void setTabView(List<View> tabViews, boolean distributeEvenly) {
		setFillViewport(distributeEvenly);
		strip.removeAllViews();
		tabs.clear();
		for (int i = 0; i < tabViews.size(); i++) {
			final int position = i;
			View tab = tabViews.get(i);
			LinearLayout.LayoutParams lp = distributeEvenly
					? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			strip.addView(tab, lp);
			tabs.add(tab);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (viewPager != null)
						viewPager.setCurrentItem(position);
				}
			});
		}
		select(viewPager != null ? viewPager.getCurrentItem() : 0);
	}

	/**
	 * Only the pager is linked here: no tabs are made from its adapter's page titles, unlike the
	 * library, which fills the strip at this call.
	 */
	public void setViewPager(ViewPager pager) {
		viewPager = pager;
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				select(position);
			}
		});
		select(pager.getCurrentItem());
	}

	private void select(int position) {
		for (int i = 0; i < tabs.size(); i++)
			tabs.get(i).setSelected(i == position);
		if (position >= 0 && position < tabs.size()) {
			View tab = tabs.get(position);
			smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
		}
	}
}
