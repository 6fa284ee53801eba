/*
 * ScrollView whose header (the first child of its first child) moves at half the scroll speed.
 * Touches feed a VelocityTracker and reposition the header on each move. On release, a Timer posts
 * messages to the Handler every 4 ms. Each message repositions the header and lowers mYV by 20
 * until it reaches 0, which cancels the timer, so the header keeps catching up while the fling
 * settles. Requires the first child to be a LinearLayout with at least one child.
 */
package com.evlalio.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.evlalio.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class MyScrollView extends ScrollView {
	
	private final String TAG = this.getClass().getSimpleName();

	private View inner;
	private View imageView;

	private VelocityTracker vt;// 速度追踪对象

	private Rect normal = new Rect(); // 矩形

	// 上一次的滚动速度
	float mYV = 0;

	private MyTimer mTimer;

	// 异步刷新线程
	private Handler handler = new Handler() {
		// The Handler is created on the constructing thread, so scroll() runs there and not on the
		// Timer thread. Starting from 500, exactly 25 messages bring mYV to 0 and stop the timer.
		public void handleMessage(Message msg) {
			Log.d(TAG, "mYV : " + mYV);
			scroll();
			mYV -= 20;
			if (mYV <= 0) {
				mTimer.cancel();
			}
		}
	};

	/**
	 * @param context
	 */
	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * 根据 XML 生成视图工作完成.该函数在生成视图的最后调用，在所有子视图添加完之后
	 */
	@Override
	protected void onFinishInflate() {
		if (getChildCount() > 0) {
			inner = getChildAt(0);
			// The cast throws if the first child is not a LinearLayout; imageView becomes that
			// layout's first child.
			imageView = ((LinearLayout) inner).getChildAt(0);
		}
	}
	
	/**
	 * 通过手工设置Y向坐标来控制滚动视图
	 * @param y
	 */
	public void scrollY(int y){
		scrollTo(0, y);
		Log.d(TAG, "scrollY");
		// 500 gives 25 ticks at 2 ms each, about 50 ms of header correction after the jump.
		mYV = 500;
		mTimer.schedule(2);
	}

	// 触摸事件传递
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// With no children, inner stays null and only the normal ScrollView handling runs.
		if (inner != null) {
			commOnTouchEvent(ev);
		}
		super.dispatchTouchEvent(ev);
		// Always reports the event as handled, whatever the superclass returned.
		return true;
	}

	// 触摸事件
	public void commOnTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (vt == null) {
				vt = VelocityTracker.obtain();
			} else {
				vt.clear();
			}
			vt.addMovement(ev);
			// The header's starting bounds are recorded only on the first ACTION_DOWN, while
			// normal is still empty.
			if (normal.isEmpty()) {
				normal.set(imageView.getLeft(), imageView.getTop(),
						imageView.getRight(), imageView.getBottom());
			}
			break;
		
		case MotionEvent.ACTION_UP:
			// Relies on a prior ACTION_DOWN having created vt.
			vt.addMovement(ev);
			vt.computeCurrentVelocity(1000); // 这样可以测算竖直方向的速度
			// The velocity is in pixels per second; for example, 1000 px/s gives 50 ticks of 4 ms
			// before mYV reaches 0.
			mYV = Math.abs(vt.getYVelocity());
			if (mYV > 10) {
				mTimer.schedule(4);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			vt.addMovement(ev); // 将当前MotionEvent移动到当前的位置
			
			scroll();
			break;
		default:
			break;
		}
	}

	/**
	 * 滚动逻辑
	 */
	public void scroll() {
		// Only while the scroll offset is within the header's height: at scrollY 200, the header's
		// top is set to 100.
		if (getScrollY() <= imageView.getHeight()) {
				imageView.layout(imageView.getLeft(), getScrollY()/2,
						imageView.getRight(), getScrollY()/2
								+ imageView.getHeight());
		}
	}

	/**
	 * 初始化方法
	 */
	private void init() {
		mTimer = new MyTimer(handler);
	}

	/**
	 * 定时器
	 */
	class MyTimer {
		private Handler handler;
		private Timer timer;
		private MyTask mTask;

		public MyTimer(Handler handler) {
			this.handler = handler;
			timer = new Timer();
		}

		/**
		 * Any previous task is cancelled first, so at most one task posts messages; a timer
		 * discarded by cancel() is recreated.
		 */
		public void schedule(long period) {
			if (mTask != null) {
				mTask.cancel();
				mTask = null;
			}
			mTask = new MyTask(handler);
			if (timer == null)
				timer = new Timer();
			// The first message fires immediately, then one every period milliseconds.
			timer.schedule(mTask, 0, period);
		}

		public void cancel() {
			if (mTask != null) {
				mTask.cancel();
				mTask = null;
			}
			// The timer's thread ends with it; the next schedule starts a new one.
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}

		class MyTask extends TimerTask {
			private Handler handler;

			public MyTask(Handler handler) {
				this.handler = handler;
			}

			@Override
			public void run() {
				// Sends an empty message; the Handler ignores its content and uses the tick only
				// as a trigger.
				handler.obtainMessage().sendToTarget();
			}

		}
	}

}
