/*
 * Draws its drawable through a BitmapShader instead of ImageView's own drawing. The bitmap is
 * scaled to cover the padded content box, centered, then painted as a circle or as a rectangle
 * with 10 dp corners. Drawables that are not bitmaps are rendered once into an ARGB bitmap, which
 * is reused while the same drawable stays set. With no drawable or no room, ImageView's drawing is
 * used.
 */
package com.evlalio.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows its image center-cropped into a circle, or, after setType(true), into a rectangle with
 * rounded corners.
 */
public class CircleImageView extends ImageView {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix shaderMatrix = new Matrix();
	private final RectF rect = new RectF();
	private final float radius;
	private boolean roundRect;
	private Drawable lastDrawable;
	private Bitmap lastBitmap;

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Corner radius of 10 dp in pixels.
		radius = 10 * context.getResources().getDisplayMetrics().density;
	}

	/** true: rounded corners; false: a circle. */
	public void setType(boolean b) {
		if (roundRect != b) {
			roundRect = b;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int w = getWidth() - left - getPaddingRight();
		int h = getHeight() - top - getPaddingBottom();
		Bitmap bitmap = w > 0 && h > 0 ? bitmapOf(getDrawable(), w, h) : null;
		if (bitmap == null) {
			super.onDraw(canvas);
			return;
		}
		// The larger ratio covers the box (center-crop): a 200x100 bitmap in a 100x100 box keeps
		// scale 1 and is shifted 50 px left to center it.
		float scale = Math.max(w / (float) bitmap.getWidth(), h / (float) bitmap.getHeight());
		shaderMatrix.setScale(scale, scale);
		shaderMatrix.postTranslate(left + (w - bitmap.getWidth() * scale) / 2, top + (h - bitmap.getHeight() * scale) / 2);
		// CLAMP repeats the edge pixels; a new shader is built on every draw.
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(shaderMatrix);
		paint.setShader(shader);
		if (roundRect) {
			rect.set(left, top, left + w, top + h);
			canvas.drawRoundRect(rect, radius, radius, paint);
		} else {
			// The diameter is the shorter side, centered in the box.
			canvas.drawCircle(left + w / 2f, top + h / 2f, Math.min(w, h) / 2f, paint);
		}
	}

	private Bitmap bitmapOf(Drawable d, int w, int h) {
		if (d == null) {
			return null;
		}
		if (d instanceof BitmapDrawable) {
			// A BitmapDrawable's own bitmap is used directly, without caching.
			return ((BitmapDrawable) d).getBitmap();
		}
		if (d == lastDrawable && lastBitmap != null) {
			return lastBitmap;
		}
		// Intrinsic sizes are preferred; a drawable without one (reported as -1) is rendered at
		// the box size.
		int bw = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : w;
		int bh = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : h;
		Bitmap bitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);
		// The drawable's bounds are restored so ImageView's own placement of it is unchanged.
		Rect bounds = d.copyBounds();
		d.setBounds(0, 0, bw, bh);
		d.draw(c);
		d.setBounds(bounds);
		lastDrawable = d;
		lastBitmap = bitmap;
		return bitmap;
	}
}
