/*
 * Adds a hidden header and a footer around a ListView. Drags that start or arrive at the top move
 * the header through DONE, PULL and RELEASE, with the header following a third of the finger's
 * travel. Lifting in RELEASE fires onRefresh and keeps the header open as REFRESHING. Reaching the
 * last item, or tapping the footer, fires onLoad once, and the loading and noMore flags block
 * further calls until the caller ends with loadComplete or haveNoMore.
 */
package com.evlalio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evlalio.carkit.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A list that reloads when pulled down past its header (onRefresh) and asks for the next page when
 * its last row comes into view (onLoad), until haveNoMore is called.
 */
public class LoadListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnLoadListener {
		void onLoad();

		void onRefresh();
	}

	/**
	 * Header states: DONE hidden, PULL below the threshold, RELEASE past it, REFRESHING held open.
	 */
	private static final int DONE = 0, PULL = 1, RELEASE = 2, REFRESHING = 3;
	// The header follows a third of the finger's travel.
	private static final int RATIO = 3;

	private OnLoadListener listener;
	private View header;
	private ImageView headerArrow;
	private ProgressBar headerProgress;
	private TextView headerTips;
	private TextView headerUpdated;
	private int headerHeight;
	private int headerState = DONE;
	private boolean tracking;
	private float startY;

	private ProgressBar footerProgress;
	private TextView footerText;
	private boolean loading;
	private boolean noMore;

	public LoadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		header = inflater.inflate(R.layout.listview_header, this, false);
		headerArrow = (ImageView) header.findViewById(R.id.lvHeaderArrowIv);
		headerProgress = (ProgressBar) header.findViewById(R.id.lvHeaderProgressBar);
		headerTips = (TextView) header.findViewById(R.id.lvHeaderTipsTv);
		headerUpdated = (TextView) header.findViewById(R.id.lvHeaderLastUpdatedTv);
		// Measured unbounded before any layout to learn its full height; a negative top padding of
		// that size then hides it above the first row.
		header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = header.getMeasuredHeight();
		header.setPadding(0, -headerHeight, 0, 0);
		addHeaderView(header, null, false);

		View footer = inflater.inflate(R.layout.listview_footer, this, false);
		footerProgress = (ProgressBar) footer.findViewById(R.id.footer_progress);
		footerText = (TextView) footer.findViewById(R.id.footer_tv);
		// A footer tap goes through the same canLoad gate, so it does nothing after haveNoMore or
		// while a load runs.
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		addFooterView(footer, null, false);
		setOnScrollListener(this);
	}

	public void setOnLoadListener(OnLoadListener l) {
		listener = l;
	}

	/** Ends a refresh or a page load; the footer offers more again. */
	public void loadComplete() {
		// Clearing noMore here means loadComplete after haveNoMore opens paging again.
		loading = false;
		noMore = false;
		footerProgress.setVisibility(View.GONE);
		footerText.setText(R.string.load_more);
		if (headerState == REFRESHING) {
			// The timestamp changes only when a pull refresh ends; Locale.CHINA fixes the date
			// format.
			headerUpdated.setText("最近更新：" + new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date()));
			setHeaderState(DONE);
		}
	}

	/** The last page has been shown: no more onLoad until the next loadComplete. */
	public void haveNoMore() {
		haveNoMore(getContext().getString(R.string.have_no_more));
	}

	public void haveNoMore(String text) {
		loading = false;
		noMore = true;
		footerProgress.setVisibility(View.GONE);
		footerText.setText(text);
	}

	private boolean canLoad() {
		// Paging is blocked while a pull refresh is showing.
		return listener != null && !loading && !noMore && headerState != REFRESHING;
	}

	private void loadMore() {
		if (canLoad()) {
			loading = true;
			startLoad();
		}
	}

	private void startLoad() {
		footerProgress.setVisibility(View.VISIBLE);
		footerText.setText("加载中…");
		listener.onLoad();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Only once the list holds rows of its own: the first page is the screen's request.
		int rows = totalItemCount - getHeaderViewsCount() - getFooterViewsCount();
		// E.g. 1 header, 10 rows and 1 footer make 12 items; first 5 plus 7 visible reaches 12, so
		// the footer is on screen.
		if (rows > 0 && visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && canLoad()) {
			// Called while the list lays out: the footer changes and the request come after.
			loading = true;
			post(new Runnable() {
				@Override
				public void run() {
					if (loading && listener != null) {
						startLoad();
					}
				}
			});
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With no listener, or while refreshing, the list just scrolls.
		if (listener == null || headerState == REFRESHING) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Tracking starts only when the header's position is the first visible one; a drag
			// begun lower picks it up on reaching the top and counts from there.
			tracking = getFirstVisiblePosition() == 0;
			startY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!tracking && getFirstVisiblePosition() == 0) {
				tracking = true;
				startY = ev.getY();
			}
			if (tracking) {
				// With a 150 px header, a 300 px drag pulls 100 (PULL, padding -50) and 450 px
				// pulls 150 (RELEASE, padding 0); further pulling adds space above the header.
				int pulled = (int) ((ev.getY() - startY) / RATIO);
				// Moving back up or not at all hides the header again and lets the list handle the
				// move.
				if (pulled <= 0) {
					if (headerState != DONE) {
						setHeaderState(DONE);
					}
					break;
				}
				int state = pulled >= headerHeight ? RELEASE : PULL;
				if (state != headerState) {
					setHeaderState(state);
				}
				header.setPadding(0, pulled - headerHeight, 0, 0);
				// Keeps the list at the top while the header grows; returning true stops the list
				// from scrolling with the same move.
				setSelection(0);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			tracking = false;
			// A cancelled gesture never refreshes, even past the threshold.
			if (headerState == RELEASE && ev.getAction() == MotionEvent.ACTION_UP) {
				setHeaderState(REFRESHING);
				listener.onRefresh();
			} else if (headerState != DONE) {
				setHeaderState(DONE);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void setHeaderState(int state) {
		headerState = state;
		switch (state) {
		case PULL:
			headerArrow.setVisibility(View.VISIBLE);
			headerArrow.setImageResource(R.drawable.ic_down_arrow);
			headerProgress.setVisibility(View.GONE);
			headerTips.setText("下拉刷新");
			break;
		case RELEASE:
			headerArrow.setVisibility(View.VISIBLE);
			headerArrow.setImageResource(R.drawable.ic_up_arrow);
			headerProgress.setVisibility(View.GONE);
			headerTips.setText("松开刷新");
			break;
		case REFRESHING:
			headerArrow.setVisibility(View.GONE);
			headerProgress.setVisibility(View.VISIBLE);
			headerTips.setText("正在刷新…");
			// Padding 0 holds the header fully shown while refreshing; DONE hides it again.
			header.setPadding(0, 0, 0, 0);
			break;
		default:
			headerArrow.setVisibility(View.VISIBLE);
			headerArrow.setImageResource(R.drawable.ic_down_arrow);
			headerProgress.setVisibility(View.GONE);
			headerTips.setText("下拉刷新");
			header.setPadding(0, -headerHeight, 0, 0);
			break;
		}
	}
}
