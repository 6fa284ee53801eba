/*
 * Draws the letters A to Z down a vertical bar and turns a touch on the bar into the letter under
 * the finger. A touch's y position is mapped to one of 26 equal cells. The chosen cell is drawn
 * highlighted, and the listener gets the index, the letter and a state value: a down event, a move
 * onto a different letter, or the end of the touch. The field choose links touch handling and
 * drawing; -1 means no letter is highlighted.
 */
package com.evlalio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * The A-Z index bar beside the brand list. Touching a letter tells the listener its index and the
 * touch state: STATE_DOWN when the finger goes down, STATE_MOVE when it moves onto another letter,
 * STATE_UP when it leaves the bar.
 */
public class MyLetterListView extends View {

	/**
	 * The state argument is STATE_DOWN, STATE_MOVE, or -1 when the finger lifts or the touch is
	 * cancelled.
	 */
	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(int selectionIndex, String sectionLetter, int state);
	}

	public static final int STATE_DOWN = -3;
	public static final int STATE_MOVE = -2;
	private static final int STATE_UP = -1;
	/**
	 * The fixed set of 26 letters. Both the cell size and the index mapping depend on its length.
	 */
	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private OnTouchingLetterChangedListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Index of the highlighted letter, or -1 when no touch is active.
	 */
	private int choose = -1;

	public MyLetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 12 sp text, which follows the user's font scale. Centre alignment lets onDraw pass the
		// middle x of the bar.
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				getResources().getDisplayMetrics()));
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener l) {
		listener = l;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int top = getPaddingTop();
		// Each letter gets an equal share of the padded height. For example, 520 pixels with no
		// padding gives cells of 20.
		float cell = (getHeight() - top - getPaddingBottom()) / (float) LETTERS.length;
		float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		// ascent is negative and descent positive, so this offset centres the glyphs vertically
		// within a cell and not on their baseline.
		float baseline = cell / 2 - (paint.descent() + paint.ascent()) / 2;
		for (int i = 0; i < LETTERS.length; i++) {
			// The chosen letter is drawn in orange and bold, the others in grey.
			paint.setColor(i == choose ? Color.rgb(255, 119, 0) : Color.rgb(102, 102, 102));
			paint.setFakeBoldText(i == choose);
			canvas.drawText(LETTERS[i], x, top + cell * i + baseline, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// Maps the touch to a cell. For example, y = 100 on a 520-pixel bar gives (int) (100 / 520
		// * 26) = 5, which is "F". A bar with no height maps to 0.
		int index = height <= 0 ? 0 : (int) ((event.getY() - getPaddingTop()) / height * LETTERS.length);
		// Touches above or below the bar clamp to A or Z, so the index is always valid for
		// LETTERS.
		index = Math.max(0, Math.min(LETTERS.length - 1, index));
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			choose = index;
			report(index, STATE_DOWN);
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			// While the finger moves within the same letter, nothing is reported, so the listener
			// hears only about changes.
			if (index != choose) {
				choose = index;
				report(index, STATE_MOVE);
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The end is reported with the last letter that was chosen, not the letter under the
			// lifting finger. The highlight is then cleared.
			if (choose >= 0) {
				report(choose, STATE_UP);
			}
			choose = -1;
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Reports to the listener, if one is set, with the letter looked up from the index.
	 */
	private void report(int index, int state) {
		if (listener != null) {
			listener.onTouchingLetterChanged(index, LETTERS[index], state);
		}
	}
}
