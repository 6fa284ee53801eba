/*
 * Shows download progress for a new app version and hands the finished file to the installer.
 * initView registers one receiver for progress and success broadcasts, then starts the Download
 * service with the url and file name taken from the launching intent. Progress broadcasts move the
 * number bar. The success broadcast passes the file path to Util.installNewAPK and closes the
 * screen. The receiver is unregistered in onDestroy, so registration and removal must stay paired.
 */
package com.evlalio.carkit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.evlalio.global.Global;
import com.evlalio.util.Download;
import com.evlalio.util.Util;
import com.evlalio.view.NumberProgressBar;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载
 */
public class DownloadActivity extends BaseActivity implements NumberProgressBar.OnProgressBarListener {
	public static final String ACTION_DOWNLOAD_PROGRESS = "com.evlalio.carkit.download.progress";
	public static final String ACTION_DOWNLOAD_SUCCESS = "com.evlalio.carkit.download.success";
	/**
	 * Moved only by progress broadcasts; its own onProgressChange callback does nothing.
	 */
	private NumberProgressBar npb;
	private String url;
	private String fileName;
	private boolean cancel;
	private TextView txt;

	@Override
	public int setContent() {
		return R.layout.download_activity;
	}

	@Override
	public void setTop() {
		top_center.setText("下载");
	}

	@Override
	public void initView() {
		npb = (NumberProgressBar) findViewById(R.id.download_numberbar);
		txt = (TextView) findViewById(R.id.download_txt);
		npb.setOnProgressBarListener(this);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_DOWNLOAD_PROGRESS);
		intentFilter.addAction(ACTION_DOWNLOAD_SUCCESS);
		// Only the app's own Download service may hand a file to the installer.
		// Before Android 13, a sender must hold the app's signature permission (see the manifest).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(myBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(myBroadcastReceiver, intentFilter, getPackageName() + ".permission.BROADCAST", null);
		}

		// url and fileName are kept in fields so onResponse can start the service again with the
		// same values.
		url = getIntent().getStringExtra("url");
		fileName = getIntent().getStringExtra("name");
		cancel = getIntent().getBooleanExtra("cancel", false);

		// A missing or empty url starts no download and only clears Global.isCancel, leaving the
		// status text unset.
		if (url == null || url.equals("")) {
			Global.isCancel = false;
		} else {
			Intent intent = new Intent(this, Download.class);
			intent.putExtra("url", url);
			intent.putExtra("title", "新版本下载");
			intent.putExtra("name", fileName);
			startService(intent);
			txt.setText(getIntent().getStringExtra("txt"));
		}
	}

	@Override
	public void onResponse(int tag, String objs) {
		try {
			JSONObject json = new JSONObject(objs);
			String code = json.getString("resultCode");
			// Result codes 1100 and 1102 restart the Download service with the saved url and name;
			// any other code changes nothing.
			if (code.equals("1100") || code.equals("1102")) {
				Intent intent = new Intent(this, Download.class);
				intent.putExtra("url", url);
				intent.putExtra("title", "新版本下载");
				intent.putExtra("name", fileName);
				startService(intent);
			} else if (code.equals("1101")) {

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFailed(String message, int status, int tag) {
	}

	@Override
	public void onTopLeftClick() {
	}

	@Override
	public void onTopRightClick() {
	}

	@Override
	public void onOtherClick(View v) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Must match the registerReceiver call in initView; destroying without it registered would
		// throw.
		unregisterReceiver(myBroadcastReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			event.getAction();
		}
		// Reports every key as handled by this activity, whatever super did.
		return true;
	}

	@Override
	public void onProgressChange(int current, int max) {
	}

	/**
	 * Created as a field initializer, so it already exists when initView registers it.
	 */
	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any action other than success is treated as progress; a missing progress extra reads
			// as 0.
			if (intent.getAction().equals(ACTION_DOWNLOAD_SUCCESS)) {
				// The path extra names the downloaded file; the screen finishes right after
				// passing it to the installer.
				File file = new File(intent.getStringExtra("path"));
				Util.installNewAPK(context, file);
				finish();
			} else {
				int progress = intent.getIntExtra("progress", 0);
				if (npb != null) {
					npb.setProgress(progress);
				}
			}
		}

	};
}
