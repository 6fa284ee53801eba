/*
 * Wrapping row layout of adapter-generated TextViews. setAdapter replaces all children. onMeasure
 * and onLayout run the same left-to-right wrapping arithmetic, so the measured height matches
 * where children are placed. Clicking an item resets every child to the normal background and gray
 * text, highlights the clicked child, and then calls the listener. Listeners are attached only
 * inside setAdapter, so setItemClickListener must be called before it. Every child must be a
 * TextView.
 */
package com.evlalio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evlalio.carkit.R;
import com.evlalio.util.Log;
import com.evlalio.util.WidthHeightSet;

public class ProjectView extends ViewGroup {

	/**
	 * Starts at 3 px; the three-argument constructor and each setAdapter call set it to 10 dp.
	 */
	private int VIEW_MARGIN = 3;
	
	private Context mContext;
	
	private BaseAdapter mAdapter;
	private ItemClickListener itemListener;
	
	private String TAG = this.getClass().getSimpleName();

	public ProjectView(Context context) {
		super(context, null);
		mContext = context;
	}

	public ProjectView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		mContext = context;
	}

	public ProjectView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		VIEW_MARGIN = WidthHeightSet.dip2px(mContext, 10);
	}

	/**
	 * 设置Item项点击事件监听器
	 * @param itemListener
	 */
	public void setItemClickListener(ItemClickListener itemListener) {
		this.itemListener = itemListener;
		// Only stores the listener; items already created keep whatever click handling they had.
		invalidate();
	}
	
	/**
	 * 设置适配器，根据适配器中的数据元素动态创建子TextView
	 * @param adapter
	 */
	public void setAdapter(BaseAdapter adapter) {
		if(adapter!=null){
			this.mAdapter = adapter;
			removeAllViews();
			// convertView is always null, so the adapter builds a new view for every position.
			for (int i = 0; i < mAdapter.getCount(); i++) {
				View view = mAdapter.getView(i, null, this);
				// Copied into a final variable so each click handler reports its own index.
				final int position = i;
				if (itemListener != null) {
					view.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Resets every child first, so exactly one item looks selected after a
							// click.
							initBG();
							v.setBackgroundResource(R.drawable.shape_project_sel);
							((TextView) v).setTextColor(mContext.getResources().getColor(R.color.color_tab));
							itemListener.ItemClick(v, position);
						}
					});
				}
				addView(view);
			}
			Log.d("ProjectView", "setAdapter()");
			VIEW_MARGIN = WidthHeightSet.dip2px(mContext, 10);
			invalidate();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childCount = getChildCount();
		
		int lengthX = 0;
		int rowNum = 0; // 行数
		for (int i = 0; i < childCount; i++) {
			final View v = getChildAt(i);
			// measure(0, 0) is an UNSPECIFIED spec, so each child takes its natural size
			// regardless of this view's width.
			v.measure(0, 0);
			int width = v.getMeasuredWidth();
			int height = v.getMeasuredHeight();
			lengthX += width + VIEW_MARGIN;
			// The wrap test compares against r - l, the width, as children are placed from 0.
			if (lengthX + VIEW_MARGIN > r - l) {
				lengthX = width + VIEW_MARGIN;
				rowNum++;
			}
			// Uses the current child's own height for the row, so rows line up only when children
			// have equal heights; the top is row*(h+10)+10.
			int lengthY = rowNum * (height + VIEW_MARGIN) + VIEW_MARGIN + height;

			v.layout(
					lengthX - width,
					lengthY - height,
					lengthX,
					lengthY);
		}
	}
	
	

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int lengthX = 0;
		int lengthY = 0;
		int rowNum = 0; // 行数
		// The spec size is used whatever the spec mode, so the view always claims the full offered
		// width.
		int maxX = MeasureSpec.getSize(widthMeasureSpec);

		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			child.measure(0, 0);
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();
			lengthX += childWidth + VIEW_MARGIN;
			
			if (lengthX + VIEW_MARGIN > maxX) {
				lengthX = childWidth + VIEW_MARGIN;
				rowNum++;
			}
			// The final height comes from the last child's row and height; with no children the
			// height stays 0.
			lengthY = rowNum * (childHeight + VIEW_MARGIN) + 
					VIEW_MARGIN + childHeight;
		}
		
		Log.d("ProjectView", "maxX: " + maxX + " Y: " + lengthY);
		setMeasuredDimension(maxX, lengthY);
	}
	
	public interface ItemClickListener {

		/**
		 * position is the child's index in the adapter at the time setAdapter ran.
		 */
		void ItemClick(View v, int position);
	}
	
	private void initBG() {
		int childCount = this.getChildCount();
		for (int i = 0; i < childCount; i++) {
			((TextView) this.getChildAt(i)).setTextColor(mContext.getResources().getColor(R.color.color_tab_gray));
			this.getChildAt(i).setBackgroundResource(R.drawable.shape_project_nor);
		}
	}

}
