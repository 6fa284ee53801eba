/*
 * Runs a camera preview and decodes its frames until one of them holds a QR code, then finishes
 * with that text as the result. The camera is opened in onResume (after asking for permission
 * where that is needed) and released in onPause. The preview starts once both the camera and the
 * preview surface exist, whichever comes second. Every preview frame goes to decode, and the done
 * flag makes sure only the first success is used and that the camera is not reopened afterwards.
 */
package com.evlalio.zxing;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evlalio.carkit.R;
import com.evlalio.util.Log;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Scans a QR code: decodes the camera's preview frames until one holds a code, then returns
 * RESULT_OK with its text in the extra "resultCode".
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private static final String TAG = "CaptureActivity";
	private static final int REQUEST_CAMERA = 1;

	/**
	 * One reader is reused for every frame. Its hints are set once in onCreate, and it is reset
	 * after each attempt.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	private Camera camera;
	private SurfaceHolder holder;
	/**
	 * Tracks the surface callbacks, so openCamera knows whether it can start the preview at once.
	 */
	private boolean hasSurface;
	/**
	 * Preview size read from the camera parameters; decode needs it to read the frame bytes. It
	 * stays 0 if reading the parameters failed, and then no frame is decoded.
	 */
	private int previewWidth;
	private int previewHeight;
	/**
	 * Set by the first successful decode. It stops any later frames from producing a second result
	 * and stops the camera from opening again.
	 */
	private boolean done;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.erweima);
		holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		holder.addCallback(this);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// Only QR codes are looked for, and their text is read as UTF-8.
		hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		reader.setHints(hints);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// From API 23 the camera permission is granted at run time. The camera opens here only
		// when it is already granted; otherwise it opens from the permission result.
		if (Build.VERSION.SDK_INT >= 23
				&& checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA);
		} else {
			openCamera();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != REQUEST_CAMERA) {
			return;
		}
		// An empty result array, or a refusal, shows a message and closes the screen, because
		// there is nothing to scan with.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			openCamera();
		} else {
			Log.makeToast(this, "没有相机权限，无法扫描");
			finish();
		}
	}

	@Override
	protected void onPause() {
		// The camera is released before the activity pauses, so other apps can use it. onResume
		// opens it again.
		closeCamera();
		super.onPause();
	}

	private void openCamera() {
		// Guards against opening twice, for example when onResume runs again after the permission
		// result has already opened the camera.
		if (camera != null || done) {
			return;
		}
		try {
			// Camera.open throws when the camera is busy or not allowed, and returns null when
			// there is no back-facing camera. Both cases end the screen.
			camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null;
		}
		if (camera == null) {
			Log.makeToast(this, "无法打开相机");
			finish();
			return;
		}
		try {
			Camera.Parameters params = camera.getParameters();
			List<String> focusModes = params.getSupportedFocusModes();
			// Continuous focus is used only when the device lists it. The other parameters stay
			// unchanged.
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(params);
			}
			// Parameters are read again after the set, and the size from them is what decode uses
			// for the width and height of each frame.
			Camera.Size size = camera.getParameters().getPreviewSize();
			previewWidth = size.width;
			previewHeight = size.height;
			camera.setDisplayOrientation(displayOrientation());
		} catch (RuntimeException e) {
			Log.d(TAG, "camera parameters: " + e);
		}
		// The frame callback is set before the preview starts, so it gets the preview's first
		// frames.
		camera.setPreviewCallback(this);
		// If the surface does not exist yet, surfaceCreated starts the preview later.
		if (hasSurface) {
			startPreview();
		}
	}

	/** Degrees to turn the back camera's picture so that it stands upright on the screen. */
	private int displayOrientation() {
		// Turns the display's rotation constant into degrees.
		int degrees = 0;
		switch (getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}
		int cameraOrientation = 90;
		try {
			Camera.CameraInfo info = new Camera.CameraInfo();
			// Camera id 0 is taken as the camera whose mounting angle is wanted.
			Camera.getCameraInfo(0, info);
			cameraOrientation = info.orientation;
		} catch (RuntimeException e) {
			// Most back cameras are mounted at 90 degrees.
		}
		// The +360 keeps the result from going negative. For example, sensor 90 with the display
		// at 0 gives 90, and sensor 90 with the display at 270 gives 180.
		return (cameraOrientation - degrees + 360) % 360;
	}

	private void startPreview() {
		try {
			// Preview failures are only logged, and the screen stays open.
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException | RuntimeException e) {
			Log.d(TAG, "preview: " + e);
		}
	}

	private void closeCamera() {
		if (camera != null) {
			// The callback is cleared before stopping, so no frame reaches onPreviewFrame for a
			// camera that is being released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			// Nulling the camera lets openCamera open it again after the next onResume.
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		if (done || data == null) {
			return;
		}
		// Frames that give no code are dropped, and the camera goes on sending more.
		String text = decode(data, previewWidth, previewHeight);
		if (text != null) {
			// Set before finishing, so frames that are already queued cannot set a second result.
			done = true;
			Intent intent = new Intent();
			intent.putExtra("resultCode", text);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/** The text of the QR code in an NV21 frame (its luminance plane), or null when there is none. */
	String decode(byte[] data, int width, int height) {
		// Only the first width * height bytes are read, which is the luminance plane of an NV21
		// frame. A frame that is too short, or an unknown size, yields null.
		if (width <= 0 || height <= 0 || data.length < width * height) {
			return null;
		}
		try {
			// Uses the whole frame, with no crop and no mirroring.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height,
					false);
			return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			return null;
		} finally {
			// Runs whether the decode worked or not, so state kept by decodeWithState does not
			// carry into the next frame.
			reader.reset();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder h) {
		// If the camera is already open, the preview starts now; otherwise openCamera starts it.
		hasSurface = true;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder h) {
		// Only the flag is cleared. The camera itself is released in onPause.
		hasSurface = false;
	}
}
