/*
 * Fills a group of TextViews from one server call. Each setTextViewData call packs its arguments
 * into a DataLoad and runs a DataLoader on a five-thread pool. The loader posts the parameters
 * through Server, decrypts the reply and passes the plaintext to SetDataListener, which returns
 * one string per view. The strings are written by SetViewData on the UI thread of the Activity
 * that owns the first TextView.
 */
package com.evlalio.httpmanager;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.widget.TextView;

import com.evlalio.global.Global;
import com.evlalio.secret.BackAES;
import com.evlalio.util.Log;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;

public class GetData2View {
	private String TAG = this.getClass().getSimpleName();
	ExecutorService executorService;
	private Server server = null;
	private SetDataListener sdListener;

	public GetData2View(Context c, SetDataListener l) {
		this.sdListener = l;
		server = new Server(c);
		executorService = Executors.newFixedThreadPool(5);
		// Idle threads end after five seconds, so a closed screen leaves no threads behind.
		((ThreadPoolExecutor) executorService).setKeepAliveTime(5, TimeUnit.SECONDS);
		((ThreadPoolExecutor) executorService).allowCoreThreadTimeOut(true);
	}

	/**
	 * Pass at least one TextView from an Activity. With none, tv is an empty array and tv[0]
	 * throws on the pool thread, where submit keeps the exception in the returned Future that this
	 * method discards.
	 */
	public void setTextViewData(List<NameValuePair> nameValueList, String url, TextView... tv) {
		executorService.submit(new DataLoader(new DataLoad(nameValueList, url, tv)));
	}

	/**
	 * The listener field is read on the pool thread when each request finishes, so replacing it
	 * also affects requests still in flight.
	 */
	public void setListener(SetDataListener l) {
		this.sdListener = l;
	}

	public interface SetDataListener {
		/**
		 * Called on the pool thread, so it must not touch views; the list it returns is applied
		 * only when its size equals the number of TextViews.
		 */
		public List<String> setData(String str);
	}

	private class DataLoader implements Runnable {
		private DataLoad dl;

		public DataLoader(DataLoad d) {
			this.dl = d;
		}

		@Override
		public void run() {
			String result = server.doPost(dl.url, dl.nameValueList);
			// The reply is decrypted with Global.AES_KEY before anything else, so setData always
			// receives plaintext.
			result = BackAES.decrypt(result, Global.AES_KEY, Base64.DEFAULT);
			Log.d(TAG, result);
			if (sdListener != null && dl.tv != null) {
				List<String> list = sdListener.setData(result);
				Activity activity = (Activity) dl.tv[0].getContext();
				activity.runOnUiThread(new SetViewData(dl, list));
			}
		}

	}

	/**
	 * Holds one call's arguments so the worker runnable and the UI runnable read the same values.
	 */
	private class DataLoad {
		private List<NameValuePair> nameValueList;
		private String url;
		private TextView[] tv;

		public DataLoad(List<NameValuePair> n, String u, TextView[] t) {
			this.tv = t;
			this.nameValueList = n;
			this.url = u;
		}

	}

	private class SetViewData implements Runnable {
		private DataLoad dl;
		private List<String> list;

		public SetViewData(DataLoad d, List<String> l) {
			this.dl = d;
			this.list = l;
		}

		@Override
		public void run() {
			// A size mismatch leaves every view unchanged rather than filling some of them. For
			// example, 3 views and 2 strings set nothing.
			if (dl.tv != null && list != null && dl.tv.length == list.size()) {
				for (int i = 0; i < list.size(); i++) {
					dl.tv[i].setText(list.get(i));
				}
			}
		}
	}

}
