/*
 * A loading dialog built only through createDialog with the CustomProgressDialog style and the
 * progressdialog layout, centered and not dismissed by touches outside it. Its image starts the
 * progress_round animation each time the dialog starts and clears it when the dialog stops.
 */
package com.evlalio.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.evlalio.carkit.R;

/**
 * The "loading" dialog shown during a request: a turning image and a message.
 */
public class LoadingDialog extends Dialog {

	private LoadingDialog(Context context, int theme) {
		super(context, theme);
	}

	public static LoadingDialog createDialog(Context c) {
		LoadingDialog dialog = new LoadingDialog(c, R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.progressdialog);
		// Gravity is set on the window's current attributes, before the dialog is shown.
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The view exists because createDialog sets the content before any show.
		ImageView img = (ImageView) findViewById(R.id.loadingImageView);
		img.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.progress_round));
	}

	@Override
	protected void onStop() {
		// Clearing stops the animation while the dialog is not visible; the next start begins it
		// afresh.
		findViewById(R.id.loadingImageView).clearAnimation();
		super.onStop();
	}
}
