/*
 * Wraps its own ImageLoader, which has its own placeholder and refresh set but the shared memory
 * cache. Both methods set the scale type first and never ask for a refresh. The second decodes
 * bounded by parentWidth and, through the OnLoaded callback, sets the view's height from the
 * bitmap's aspect ratio.
 */
package com.evlalio.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evlalio.global.Global;

/**
 * The loader of the shop and package screens: shows the image with a given scale type, or sizes the
 * view to the image's aspect at a given width. Loading and caching are ImageLoader's.
 */
public class ImageLoader1 {

	private final ImageLoader loader;

	public ImageLoader1(Context c, int placeholderResId) {
		loader = new ImageLoader(c, placeholderResId);
	}

	public void DisplayImageSRC(String url, ImageView view, ImageView.ScaleType scale) {
		view.setScaleType(scale);
		// Bounds 0,0 decode the image at full size.
		loader.display(url, view, 0, 0, false, null);
	}

	/**
	 * The view's height is set, once the image is there, so that the image keeps its aspect at
	 * parentWidth (the width of the layout the view goes into).
	 */
	public void DisplayImageSRCforLL(String url, ImageView view, ImageView.ScaleType scale, final int parentWidth) {
		view.setScaleType(scale);
		loader.display(url, view, parentWidth, 0, false, new ImageLoader.OnLoaded() {
			@Override
			public void onLoaded(ImageView v, Bitmap bitmap) {
				// The width falls back from parentWidth to the parent's current width, then to
				// Global.widthVal; if all are 0 or less the height is left alone.
				int width = parentWidth;
				if (width <= 0 && v.getParent() instanceof View) {
					width = ((View) v.getParent()).getWidth();
				}
				if (width <= 0) {
					width = Global.widthVal;
				}
				if (width <= 0 || bitmap.getWidth() <= 0) {
					return;
				}
				ViewGroup.LayoutParams lp = v.getLayoutParams();
				int inner = width - v.getPaddingLeft() - v.getPaddingRight();
				// Padding is taken off the width before scaling and added back to the height;
				// width 1080 with no padding and a 540x270 bitmap gives 1080*270/540 = 540.
				// Integer division rounds down.
				int height = inner * bitmap.getHeight() / bitmap.getWidth() + v.getPaddingTop() + v.getPaddingBottom();
				if (lp == null) {
					// A view with no layout params yet gets MATCH_PARENT width.
					v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
				} else {
					lp.height = height;
					v.setLayoutParams(lp);
				}
			}
		});
	}
}
