/*
 * Draws a thin horizontal progress line with the percentage written just after its filled part,
 * followed by the unfilled line. Progress runs from 0 to a fixed maximum of 100. Only setProgress
 * changes it, and that call also redraws the view and tells the listener. The sizes come from dp
 * and sp values in the constructor; onMeasure uses them to find a height and onDraw to lay out the
 * bar, the text and the rest of the bar.
 */
package com.evlalio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A horizontal progress bar with the percentage written at the end of the reached part.
 */
public class NumberProgressBar extends View {

	public interface OnProgressBarListener {
		void onProgressChange(int current, int max);
	}

	private static final int REACHED_COLOR = Color.rgb(66, 145, 241);
	private static final int UNREACHED_COLOR = Color.rgb(204, 204, 204);

	/**
	 * The maximum is fixed, so the progress is always a percentage.
	 */
	private static final int MAX = 100;
	/**
	 * Starts at 0, so the bar first shows "0%" with the whole line unfilled.
	 */
	private int progress;
	private OnProgressBarListener listener;
	private final Paint reachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint unreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Thickness of the filled line, which is slightly thicker than the unfilled one.
	 */
	private final float reachedHeight;
	private final float unreachedHeight;
	/**
	 * Gap between the text and the line on each side of it.
	 */
	private final float textOffset;

	public NumberProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		reachedHeight = dp(1.5f);
		unreachedHeight = dp(1f);
		textOffset = dp(3f);
		reachedPaint.setColor(REACHED_COLOR);
		unreachedPaint.setColor(UNREACHED_COLOR);
		textPaint.setColor(REACHED_COLOR);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
				getResources().getDisplayMetrics()));
	}

	/**
	 * Converts dp to pixels for this display.
	 */
	private float dp(float v) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
	}

	public void setOnProgressBarListener(OnProgressBarListener l) {
		listener = l;
	}

	/** Values outside 0..100 are ignored. */
	public void setProgress(int p) {
		// Values out of range leave the old progress in place and tell no one.
		if (p < 0 || p > MAX) {
			return;
		}
		progress = p;
		invalidate();
		// The listener is told on every valid call, even when the value has not changed.
		if (listener != null) {
			listener.onProgressChange(progress, MAX);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height is the taller of the text and the thicker line, rounded up, plus vertical
		// padding. The width is whatever the parent gives.
		int height = (int) Math.ceil(Math.max(textPaint.descent() - textPaint.ascent(),
				Math.max(reachedHeight, unreachedHeight))) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float left = getPaddingLeft();
		float right = getWidth() - getPaddingRight();
		float centerY = getHeight() / 2f;
		// The label is the integer progress with a percent sign. Its width changes with the number
		// of digits, so it is measured each time the view is drawn.
		String text = progress + "%";
		float textWidth = textPaint.measureText(text);
		// The text and both gaps are taken off the width before it is split, so the label still
		// fits at 100%. For example, a width of 300, text 30 wide and a gap of 6 leave 258; at 50%
		// the filled line ends at 129.
		float reachedEnd = left + (right - left - textWidth - textOffset * 2) * progress / MAX;
		// At 0% no filled line is drawn, and the label starts at the left edge.
		if (progress > 0) {
			canvas.drawRect(left, centerY - reachedHeight / 2, reachedEnd, centerY + reachedHeight / 2, reachedPaint);
		}
		// In the example, the label starts at 129 + 6 = 135.
		float textStart = progress > 0 ? reachedEnd + textOffset : left;
		// The baseline is shifted by the mean of ascent and descent, which centres the text on the
		// line's middle.
		canvas.drawText(text, textStart, centerY - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
		// The unfilled line starts one gap after the label: 135 + 30 + 6 = 171 in the example.
		float unreachedStart = textStart + textWidth + textOffset;
		// At 100% the label ends at the right edge (258 + 6 + 30 + 6 = 300), so no unfilled line
		// is drawn.
		if (unreachedStart < right) {
			canvas.drawRect(unreachedStart, centerY - unreachedHeight / 2, right, centerY + unreachedHeight / 2,
					unreachedPaint);
		}
	}
}
