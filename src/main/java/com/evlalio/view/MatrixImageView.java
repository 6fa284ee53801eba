/*
 * Shows one image that the user can pinch to zoom and then drag, and that passes a tap or a
 * horizontal fling to a listener. Every touch goes first to a scale detector and then to a gesture
 * detector. The first pinch switches the view from fit-centre scaling to its own matrix, which
 * starts as that fitted transform, and records the fitted scale in baseScale. Zooming and dragging
 * edit that matrix, and keepInView corrects it after each change. Setting a new image returns the
 * view to fit-centre, so the next pinch fits the matrix again.
 */
package com.evlalio.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that can be zoomed with two fingers and then moved. At its fitted size a horizontal
 * fling asks for the next (leftwards) or previous (rightwards) image, and a single tap for closing.
 */
public class MatrixImageView extends ImageView {

	/**
	 * Callbacks the view raises: onNext and onPrevious on a horizontal fling while the image is
	 * not zoomed, and onDown on a single tap (not on a finger going down).
	 */
	public interface OnChangeImgBitmap {
		void onNext();

		void onPrevious();

		void onDown();
	}

	/**
	 * Upper limit of zoom as a multiple of baseScale, so the image can grow to four times its
	 * fitted size.
	 */
	private static final float MAX_ZOOM = 4f;

	/**
	 * Null is allowed, and every callback checks it first.
	 */
	private OnChangeImgBitmap listener;
	/**
	 * The image matrix is shared by pinching, dragging and keepInView. It only means something
	 * once the scale type is MATRIX, because toMatrix sets it whenever the view switches.
	 */
	private final Matrix matrix = new Matrix();
	/**
	 * Scratch array for Matrix.getValues, reused so that scaleOf allocates nothing on each gesture
	 * event.
	 */
	private final float[] values = new float[9];
	/**
	 * Scratch rectangle that keepInView maps through the matrix to find where the image lies on
	 * screen.
	 */
	private final RectF bounds = new RectF();
	// Scale of the image fitted into the view, when zooming began.
	private float baseScale = 1f;
	/**
	 * Detects taps, drags and flings.
	 */
	private final GestureDetector gestures;
	/**
	 * Detects pinches, and is consulted so that a drag is not applied while a pinch is running.
	 */
	private final ScaleGestureDetector scaler;

	public MatrixImageView(Context context) {
		super(context);
		// Detector for single-finger gestures, built once per view; its callbacks read and change
		// the shared matrix.
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			// Returning true for the down event is what makes the detector go on to report the
			// scroll, fling and tap-up that follow.
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			// Any single tap raises onDown, whatever the zoom.
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (listener != null) {
					listener.onDown();
				}
				return true;
			}

			// A drag only pans a zoomed image. At the fitted size a drag does nothing, which
			// leaves the horizontal motion free to become a fling.
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// The scale check keeps the two detectors from both moving the matrix during a
				// two-finger gesture. The distances are the last move minus the new one, so they
				// are negated to follow the finger.
				if (isZoomed() && !scaler.isInProgress()) {
					matrix.postTranslate(-distanceX, -distanceY);
					keepInView();
					setImageMatrix(matrix);
				}
				return true;
			}

			// Paging only happens at the fitted size and for a mainly horizontal fling. For
			// example, velocities of (-1200, 300) pass the test and (-200, 900) do not; e1 can be
			// null, and then the direction cannot be worked out.
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (listener == null || e1 == null || isZoomed() || Math.abs(velocityX) <= Math.abs(velocityY)) {
					return false;
				}
				// The finger moving left (end x less than start x) asks for the next image; moving
				// right, or no change at all, asks for the previous one.
				if (e2.getX() < e1.getX()) {
					listener.onNext();
				} else {
					listener.onPrevious();
				}
				return true;
			}
		});
		// Detector for pinches, which scales the matrix around the focus point between the
		// fingers.
		scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The first pinch switches the view to the fitted matrix. With no image, or before
				// layout, the event is ignored.
				if (!toMatrix()) {
					return false;
				}
				// Current scale, read from the matrix. Scaling is uniform, so the X value stands
				// for both axes.
				float scale = scaleOf();
				float factor = detector.getScaleFactor();
				// Clamps the resulting scale to between baseScale and MAX_ZOOM times baseScale.
				// For example, with baseScale 2, current scale 2 and a factor of 5, the target is
				// min(8, 10) = 8.
				float target = Math.max(baseScale, Math.min(baseScale * MAX_ZOOM, scale * factor));
				// Turns the clamped target back into a relative factor, here 8 / 2 = 4, so
				// postScale lands exactly on the limit instead of going past it.
				factor = target / scale;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				// Scaling around the focus can pull an edge away from the view's border, so the
				// position is corrected before the matrix is shown.
				keepInView();
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	/**
	 * Replaces any earlier listener. Passing null stops paging and tap callbacks.
	 */
	public void setOnChangeImgBitmap(OnChangeImgBitmap l) {
		listener = l;
	}

	// A new image starts fitted again.
	@Override
	public void setImageDrawable(Drawable drawable) {
		// A matrix from the earlier image would be wrong for a new one, so the view goes back to
		// FIT_CENTER. toMatrix then fits the matrix and baseScale to the new image on the next
		// pinch.
		if (getScaleType() == ScaleType.MATRIX) {
			setScaleType(ScaleType.FIT_CENTER);
		}
		super.setImageDrawable(drawable);
	}

	/**
	 * Does the same reset as setImageDrawable, for images set by resource id.
	 */
	@Override
	public void setImageResource(int resId) {
		if (getScaleType() == ScaleType.MATRIX) {
			setScaleType(ScaleType.FIT_CENTER);
		}
		super.setImageResource(resId);
	}

	/**
	 * The scale detector sees each event first, so isInProgress is already current when the
	 * gesture detector calls onScroll for the same event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaler.onTouchEvent(event);
		gestures.onTouchEvent(event);
		// Always true, so the view keeps getting the rest of every touch sequence, even when
		// neither detector used the event.
		return true;
	}

	/** Switches to matrix scaling with the image fitted to the view; false without an image. */
	private boolean toMatrix() {
		// Sizes are measured inside the padding, the same way keepInView measures them.
		Drawable d = getDrawable();
		int vw = getWidth() - getPaddingLeft() - getPaddingRight();
		int vh = getHeight() - getPaddingTop() - getPaddingBottom();
		// A zero or negative intrinsic size (for example a colour drawable) or a view that has not
		// been laid out gives no fitted scale, so zooming is refused.
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || vw <= 0 || vh <= 0) {
			return false;
		}
		// Only the first switch fits the matrix. Later pinches on the same image keep the current
		// zoom and position.
		if (getScaleType() != ScaleType.MATRIX) {
			int dw = d.getIntrinsicWidth();
			int dh = d.getIntrinsicHeight();
			// The fitted scale is the smaller of the two axis ratios. For example, a 1080 x 1920
			// view and a 540 x 540 image give min(2.0, 3.56) = 2.0.
			baseScale = Math.min(vw / (float) dw, vh / (float) dh);
			matrix.setScale(baseScale, baseScale);
			// Centres the fitted image. In that example it moves by ((1080 - 1080) / 2, (1920 -
			// 1080) / 2) = (0, 420).
			matrix.postTranslate((vw - dw * baseScale) / 2, (vh - dh * baseScale) / 2);
			// The matrix and the scale type are set together, so the first pinch shows the same
			// picture fit-centre showed, with no jump.
			super.setScaleType(ScaleType.MATRIX);
			setImageMatrix(matrix);
		}
		return true;
	}

	/**
	 * Scale factor of the current matrix, as used by the pinch clamp and by isZoomed.
	 */
	private float scaleOf() {
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private boolean isZoomed() {
		// The 1% margin means float rounding after zooming back down to baseScale still counts as
		// the fitted size, so paging by fling works again.
		return getScaleType() == ScaleType.MATRIX && scaleOf() > baseScale * 1.01f;
	}

	/** Centres the image where it is smaller than the view, and leaves no gap at an edge elsewhere. */
	private void keepInView() {
		// Uses the padded view size and the image's intrinsic rectangle as mapped on screen.
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		int vw = getWidth() - getPaddingLeft() - getPaddingRight();
		int vh = getHeight() - getPaddingTop() - getPaddingBottom();
		// The intrinsic rectangle, mapped through the matrix, gives the image's current place on
		// screen.
		bounds.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(bounds);
		// The X and Y corrections are worked out separately and applied as one translation after
		// the scale or drag.
		matrix.postTranslate(shift(bounds.left, bounds.right, vw), shift(bounds.top, bounds.bottom, vh));
	}

	/**
	 * Offset along one axis that puts the image's span [start, end] into the view's range [0,
	 * size].
	 */
	private static float shift(float start, float end, int size) {
		// If the image fits along this axis, it is centred. For example, span 100..600 in a view
		// of 1000 gives (1000 - 500) / 2 - 100 = 150, so the span becomes 250..750.
		if (end - start <= size) {
			return (size - (end - start)) / 2 - start;
		}
		// If the image is larger than the view, a gap at the start edge is closed. For example,
		// start 50 gives a shift of -50.
		if (start > 0) {
			return -start;
		}
		// A gap at the end edge is closed too. For example, span -200..900 in a view of 1000 gives
		// a shift of 100. If the image covers the whole view, nothing moves.
		if (end < size) {
			return size - end;
		}
		return 0;
	}
}
