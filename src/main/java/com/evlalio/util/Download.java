/*
 * Runs each requested download on its own thread. onStartCommand normalizes the url, picks a file
 * name, and skips a url that is already downloading. The worker thread writes to a ".part" file
 * and renames it into place, then broadcasts success or posts a failure toast on the main thread.
 * The running set and lastStartId are shared with the workers. Each worker removes its url and
 * calls stopIfIdle when done, so the service stops once nothing is running and no newer start has
 * arrived.
 */
package com.evlalio.util;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.evlalio.carkit.DownloadActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads the file of extra "url" as extra "name" on a background thread, broadcasting
 * DownloadActivity.ACTION_DOWNLOAD_PROGRESS (percent) and then ACTION_DOWNLOAD_SUCCESS (path).
 */
public class Download extends Service {

	private static final String TAG = "Download";
	// Urls being downloaded; DownloadActivity may ask for the same one twice.
	private final Set<String> running = Collections.synchronizedSet(new HashSet<String>());
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * volatile because worker threads read it in stopIfIdle after the main thread writes it.
	 */
	private volatile int lastStartId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		String u = intent == null ? null : intent.getStringExtra("url");
		// A start without a url must still let the service stop, so stopIfIdle is called before
		// returning.
		if (u == null || u.equals("")) {
			stopIfIdle();
			return START_NOT_STICKY;
		}
		// An app path may come without the scheme (MainActivity passes appPath as is).
		final String url = u.contains("://") ? u : "http://" + u;
		String name = intent.getStringExtra("name");
		if (name == null || name.equals("")) {
			name = url.substring(url.lastIndexOf('/') + 1);
		}
		if (!running.add(url)) {
			return START_NOT_STICKY;
		}
		final File file = new File(downloadDir(), name);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (download(url, file)) {
						Intent done = new Intent(DownloadActivity.ACTION_DOWNLOAD_SUCCESS);
						done.setPackage(getPackageName());
						done.putExtra("path", file.getAbsolutePath());
						sendBroadcast(done);
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Log.makeToast(getApplicationContext(), "下载失败");
							}
						});
					}
				} finally {
					// Runs even after an unexpected error, so the same url can be requested again
					// and the service can still stop.
					running.remove(url);
					stopIfIdle();
				}
			}
		}, TAG).start();
		return START_NOT_STICKY;
	}

	private void stopIfIdle() {
		if (running.isEmpty()) {
			// Does nothing if a later start came in meanwhile.
			stopSelf(lastStartId);
		}
	}

	private File downloadDir() {
		File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		// Falls back to the internal cache directory when external storage is unavailable or its
		// directory cannot be created.
		if (dir == null || !(dir.exists() || dir.mkdirs())) {
			dir = getCacheDir();
		}
		return dir;
	}

	private boolean download(String url, File file) {
		HttpURLConnection conn = null;
		// Writing to a side file means a failed or partial download never replaces an existing
		// file with the same name.
		File tmp = new File(file.getPath() + ".part");
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.d(TAG, url + ": HTTP " + conn.getResponseCode());
				return false;
			}
			// getContentLength is -1 when no length is sent. In that case no percentages are sent
			// until the final 100.
			long total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buf = new byte[8192];
				long done = 0;
				int last = -1;
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					done += n;
					if (total > 0) {
						// Example: 2500 of 10000 bytes gives 25. Multiplying before dividing keeps
						// whole percents, and long arithmetic avoids overflow on large files.
						int progress = (int) (done * 100 / total);
						if (progress != last) {
							last = progress;
							progress(progress);
						}
					}
				}
				// Guarantees a final 100 even when the length was unknown.
				if (last != 100) {
					progress(100);
				}
			} finally {
				out.close();
				in.close();
			}
			// Any existing file with the name is removed first. If either the delete or the rename
			// fails, the result is false.
			return (!file.exists() || file.delete()) && tmp.renameTo(file);
		} catch (IOException | RuntimeException e) {
			Log.d(TAG, url + ": " + e);
			return false;
		} finally {
			// After a successful rename tmp no longer exists, so this only removes a leftover
			// partial file.
			tmp.delete();
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void progress(int progress) {
		Intent intent = new Intent(DownloadActivity.ACTION_DOWNLOAD_PROGRESS);
		intent.setPackage(getPackageName());
		intent.putExtra("progress", progress);
		sendBroadcast(intent);
	}
}
