/*
 * Shows remote images in ImageViews. display records the url each view now waits for and answers
 * at once from a static LruCache that every loader shares; otherwise it queues a job on a
 * three-thread pool. The job downloads into a file named by the url's MD5 hex when that file is
 * missing or a refresh is due, then decodes it downsampled to the requested bounds, caches it and
 * posts it to the main thread. Delivery happens only if the view still waits for the same url, so
 * a recycled row keeps its latest image. display touches the view directly, so callers must be on
 * the main thread.
 */
package com.evlalio.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.evlalio.global.Global;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images from the server in the background into ImageViews, with a memory cache shared by all
 * loaders and a file cache in the app's cache dir. The view shows the placeholder until then.
 */
public class ImageLoader {

	/** Told on the main thread when a bitmap has been put into its view. */
	interface OnLoaded {
		/**
		 * Called after setImageBitmap, both for a memory hit inside display and for a result
		 * posted from the pool.
		 */
		void onLoaded(ImageView view, Bitmap bitmap);
	}

	/**
	 * Size is counted in bytes through getByteCount against one eighth of the maximum heap, capped
	 * to int; a 256 MB heap gives a 32 MB budget. Being static, it is shared by all ImageLoader
	 * and ImageLoader1 instances.
	 */
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	/**
	 * Three daemon threads shared by every loader; jobs beyond three wait in the pool's queue in
	 * submission order.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ImageLoader");
			t.setDaemon(true);
			return t;
		}
	});

	private final Context context;
	private final int placeholder;
	private final File cacheDir;
	/**
	 * Results computed on the pool are posted through this main-looper handler, so views are only
	 * touched on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	// The url each view waits for; a recycled row only takes the image of its last request.
	private final Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	// Urls this loader has already fetched afresh (flag true).
	private final Set<String> refreshed = Collections.synchronizedSet(new HashSet<String>());

	public ImageLoader(Context c, int placeholderResId) {
		// The application context is held so that a long-lived loader does not keep an activity; c
		// itself is used only when that returns null.
		context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
		placeholder = placeholderResId;
		// The directory is not created here; download makes it on first use.
		cacheDir = new File(context.getCacheDir(), "images");
	}

	/**
	 * Shows url in view. reqWidth/reqHeight above 0 bound the decoded size. flag true is for images
	 * that may change under the same address (banners, packages, portraits): the first display in
	 * this loader fetches the image again from the server, showing any cached copy meanwhile.
	 */
	public void DisplayImage(String url, ImageView view, int reqWidth, int reqHeight, boolean flag) {
		display(url, view, reqWidth, reqHeight, flag, null);
	}

	void display(final String url, final ImageView view, final int reqWidth, final int reqHeight, boolean refresh,
			final OnLoaded onLoaded) {
		if (view == null) {
			return;
		}
		// A null url is stored as "" so that a still-pending job for the view's earlier url no
		// longer matches and cannot replace the placeholder.
		views.put(view, url == null ? "" : url);
		if (url == null || url.equals("")) {
			showPlaceholder(view);
			return;
		}
		// The requested bounds are part of the key because one url decoded at different bounds
		// gives different bitmaps, e.g. url + "#300x0" and url + "#0x0" are separate entries.
		final String key = url + "#" + reqWidth + "x" + reqHeight;
		// refreshed.add is true only the first time a url is added, so a flagged image is fetched
		// afresh once per loader instance. The && keeps unflagged calls from marking the url.
		final boolean fetch = refresh && refreshed.add(url);
		Bitmap cached = memoryCache.get(key);
		if (cached != null) {
			// On a hit the cached bitmap shows at once; when a refresh is due the job still runs
			// and later replaces it.
			deliver(view, cached, onLoaded);
			if (!fetch) {
				return;
			}
		} else {
			// On a miss the placeholder clears whatever a recycled view was showing.
			showPlaceholder(view);
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Null (no file, download refused or failed, undecodable data) leaves the
				// placeholder or the cached image in place.
				final Bitmap bitmap = load(url, reqWidth, reqHeight, fetch);
				if (bitmap == null) {
					return;
				}
				// Cached even when the view has moved on, so the next display of this url and size
				// is a hit.
				memoryCache.put(key, bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// views holds its keys weakly; a view that has been collected yields null
						// and never matches.
						if (url.equals(views.get(view))) {
							deliver(view, bitmap, onLoaded);
						}
					}
				});
			}
		});
	}

	private void deliver(ImageView view, Bitmap bitmap, OnLoaded onLoaded) {
		view.setImageBitmap(bitmap);
		if (onLoaded != null) {
			onLoaded.onLoaded(view, bitmap);
		}
	}

	private void showPlaceholder(ImageView view) {
		if (placeholder != 0) {
			view.setImageResource(placeholder);
		} else {
			view.setImageDrawable(null);
		}
	}

	/**
	 * An existing file is reused unless fetch is set. When downloading is not allowed, an older
	 * file is still decoded; null comes only when no file exists at all.
	 */
	private Bitmap load(String url, int reqWidth, int reqHeight, boolean fetch) {
		File file = new File(cacheDir, fileName(url));
		if ((fetch || !file.exists()) && mayDownload()) {
			download(url, file);
		}
		if (!file.exists()) {
			return null;
		}
		return decode(file, reqWidth, reqHeight);
	}

	/** False when the setting forbids loading images over mobile data and the active network is mobile. */
	private boolean mayDownload() {
		// The setting true allows any network, mobile data included.
		if (Global.loadFor3G4G) {
			return true;
		}
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			// An unknown network (no active info) counts as allowed, and so does a
			// SecurityException below.
			return info == null || info.getType() != ConnectivityManager.TYPE_MOBILE;
		} catch (SecurityException e) {
			return true;
		}
	}

	private void download(String url, File file) {
		HttpURLConnection conn = null;
		File tmp = null;
		try {
			// If the directory cannot be made the download is dropped silently and load then
			// returns null.
			if (!cacheDir.exists() && !cacheDir.mkdirs()) {
				return;
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setInstanceFollowRedirects(true);
			// Only a 200 is stored; any other code leaves an earlier file untouched.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return;
			}
			// The body goes to a temp file in the same directory and is renamed afterwards, so a
			// failed transfer never replaces the previous copy with a partial one.
			tmp = File.createTempFile("img", ".tmp", cacheDir);
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			// tmp is cleared only after a successful rename, so the finally block deletes it on
			// every other path.
			if (tmp.renameTo(file)) {
				tmp = null;
			}
		} catch (IOException | RuntimeException e) {
			// Failures are only logged, and Log.d prints only in debug builds.
			Log.d("ImageLoader", url + ": " + e);
		} finally {
			if (tmp != null) {
				tmp.delete();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Two passes: the first reads only the dimensions, then sample doubles while both halved sides
	 * stay at or above the bounds given. For 2000x1000 with reqWidth 300 and reqHeight 0: 1000≥300
	 * gives 2, 500≥300 gives 4, 250<300 stops, so the bitmap decodes at 500x250.
	 */
	static Bitmap decode(File file, int reqWidth, int reqHeight) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
		int sample = 1;
		// Unreadable bounds, or neither bound above 0, keep the full size.
		if (opts.outWidth > 0 && opts.outHeight > 0 && (reqWidth > 0 || reqHeight > 0)) {
			while ((reqWidth <= 0 || opts.outWidth / (sample * 2) >= reqWidth)
					&& (reqHeight <= 0 || opts.outHeight / (sample * 2) >= reqHeight)) {
				sample *= 2;
			}
		}
		// New options, so inJustDecodeBounds from the first pass no longer applies.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
		if (bitmap == null) {
			// Not an image: fetched again next time.
			file.delete();
		}
		return bitmap;
	}

	/**
	 * 32 hex characters from MD5 of the url's UTF-8 bytes; the requested size is not included, so
	 * all sizes share one file. If the digest fails, the url's hashCode is the name.
	 */
	private static String fileName(String url) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest(url.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			return String.valueOf(url.hashCode());
		}
	}
}
