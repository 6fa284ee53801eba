/*
 * Runs HTTP requests on a five-thread pool and brings each result back through one Handler bound
 * to the Looper of the thread that built the object. That handler decrypts successful bodies,
 * screens them for update prompts and calls the OnHttpListener. Each send method checks the
 * network first. When it is down, a FAILD_NETWORK_NOT_EXISTS message is posted at once and no task
 * starts. Otherwise the method may show the LoadingDialog and submits a ServerRequestTask. The
 * task picks a Server or FileUpload call by its method code, and sendMessage posts the status and
 * body with the request's tag in arg1.
 */
package com.evlalio.httpmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.evlalio.carkit.DownloadActivity;
import com.evlalio.global.Global;
import com.evlalio.secret.BackAES;
import com.evlalio.util.Log;
import com.evlalio.util.Util;
import com.evlalio.view.LoadingDialog;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils_2 {

	private static final String TAG = HttpUtils_2.class.getSimpleName();
	/**
	 * Starting value of the tag field until addTag overwrites it.
	 */
	private static final int TAG_DEFAULT = -852165198;
	/**
	 * Only closeHttpRequest sets this, and nothing resets it. Once true, sendMessage drops every
	 * message, including results of tasks already running.
	 */
	private boolean isCancel = false;
	// 线程池
	private ExecutorService executorService = Executors.newFixedThreadPool(5);
	private Context mContext;
	/**
	 * One dialog per instance, shown by the send methods and dismissed by the handler on any
	 * message.
	 */
	private LoadingDialog dialog;
	private OnHttpListener listener;
	private int tag = TAG_DEFAULT;
	/**
	 * 执行相应网络请求的类 Server
	 */
	private Server server = null;

	/**
	 * Must run on a thread with a Looper, because the mHandler field initializer, which runs
	 * before this body, creates a Handler bound to the current thread.
	 */
	public HttpUtils_2(Context context) {
		this.mContext = context;
		server = new Server(mContext);
		dialog = LoadingDialog.createDialog(context);
		// Idle threads end after five seconds, so a closed screen leaves no threads behind.
		((ThreadPoolExecutor) executorService).setKeepAliveTime(5, TimeUnit.SECONDS);
		((ThreadPoolExecutor) executorService).allowCoreThreadTimeOut(true);

	}

	/**
	 * get请求（HTTPS）
	 * 
	 * @param path
	 * @param tag
	 * @param isPD 是否显示加载框
	 */
	public void sendGetHttpRequest(String path, int tag, boolean isPD) {
		// If the network is down, the failure still goes through mHandler's queue, so the listener
		// hears back later rather than inside this call.
		if (!Util.isNetworkAvailable(mContext)) {

			sendMessage(HttpConstants.FAILD_NETWORK_NOT_EXISTS, null, tag);
		} else {
			// The dialog is shown only when isPD is true and it is not already visible, so
			// overlapping requests share one dialog.
			if (!dialog.isShowing() && isPD) {
				dialog.show();
			}
			// Method code 7 makes the task call Server.doHttpsGet.
			executorService.submit(new ServerRequestTask(7, path, tag));
		}
	}

	/**
	 * post 请求
	 * 
	 * @param nameValueList
	 * @param path
	 * @param tag
	 * @param isPD 是否显示加载框
	 */

	public void sendPostHttpRequest(List<NameValuePair> nameValueList, String path, int tag, boolean isPD) {
		if (!Util.isNetworkAvailable(mContext)) {
			sendMessage(HttpConstants.FAILD_NETWORK_NOT_EXISTS, null, tag);
		} else {
			if (!dialog.isShowing() && isPD) {
				dialog.show();
			}
			Log.d(TAG, path);
			// Method code 4 routes the task to Server.doPost with the name/value list.
			executorService.submit(new ServerRequestTask(4, path, nameValueList, tag));
		}
	}

	/**
	 * This overload never shows the loading dialog, however long the upload takes.
	 */
	public void upLoadImage(String path, Map<String, String> map, FormFile[] files, int tag) {
		if (!Util.isNetworkAvailable(mContext)) {
			sendMessage(HttpConstants.FAILD_NETWORK_NOT_EXISTS, null, tag);
		} else {
			Log.d(TAG, path);
			executorService.submit(new ServerRequestTask(9, path, map, files, tag));
		}
	}

	/**
	 * Method code 8 passes the whole file list and the map to FileUpload.post; the dialog is shown
	 * without an isPD switch.
	 */
	public void upLoadImage(String path, Map<String, String> map, List<File> list, int tag) {
		if (!Util.isNetworkAvailable(mContext)) {
			sendMessage(HttpConstants.FAILD_NETWORK_NOT_EXISTS, null, tag);
		} else {
			if (!dialog.isShowing()) {
				dialog.show();
			}
			Log.d(TAG, path);
			executorService.submit(new ServerRequestTask(8, path, map, list, tag));
		}
	}

	public void upLoadImage(String path, Map<String, String> map, String portrait, File file, int tag) {
		if (!Util.isNetworkAvailable(mContext)) {
			sendMessage(HttpConstants.FAILD_NETWORK_NOT_EXISTS, null, tag);
		} else {
			if (!dialog.isShowing()) {
				dialog.show();
			}
			Log.d(TAG, path);
			// Method code 9 passes portrait and file to the single-file FileUpload.post.
			executorService.submit(new ServerRequestTask(9, path, map, portrait, file, tag));
		}
	}

	/**
	 * 请求远程服务器资源的线程任务
	 */
	private class ServerRequestTask extends Thread {
		private int tag;
		// 请求地址
		private String url;
		// POST请求参数
		private List<NameValuePair> nameValuesPair;
		// 请求方法
		private int method;
		private Map<String, String> map;
		private FormFile[] files;
		private List<File> list;
		private File file;
		private String portrait;

		public ServerRequestTask(int method, String strUrl, int tag) {
			this.url = strUrl;
			this.method = method;
			this.tag = tag;
		}

		public ServerRequestTask(int method, String strUrl, List<NameValuePair> nameValuePair, int tag) {
			this.url = strUrl;
			this.nameValuesPair = nameValuePair;
			this.method = method;
			this.tag = tag;
		}

		public ServerRequestTask(int method, String strUrl, Map<String, String> map, FormFile[] files, int tag) {
			this.url = strUrl;
			this.method = method;
			this.tag = tag;
			this.map = map;
			this.files = files;
		}

		public ServerRequestTask(int method, String strUrl, Map<String, String> map, List<File> list, int tag) {
			this.url = strUrl;
			this.method = method;
			this.tag = tag;
			this.map = map;
			this.list = list;
		}

		public ServerRequestTask(int method, String strUrl, Map<String, String> map, String portrait, File file, int tag) {
			this.url = strUrl;
			this.method = method;
			this.tag = tag;
			this.map = map;
			this.portrait = portrait;
			this.file = file;
		}

		@Override
		public void run() {
			// Stays null if the HTTPS GET throws and is set to empty if an upload throws; both
			// cases end as FAILD below.
			String strInfo = null;
			sendStartHttpReqeust();
			// 0: GET, 4: POST, 7: HTTPS GET, 8: 多图上传, 9: 单图上传
			switch (method) {
			case 0:
				strInfo = server.doGet(url);
				break;
			case 4:
				strInfo = server.doPost(url, nameValuesPair);
				break;
			case 7:
				// The exception is only printed, leaving strInfo null.
				try {
					strInfo = server.doHttpsGet(url);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 8:

				try {
					strInfo = FileUpload.post(url, list, map, null);
				} catch (Exception e) {

					e.printStackTrace();
					strInfo = "";
				}
				break;
			case 9:

				try {
					strInfo = FileUpload.post(url, portrait, file, map, null);
				} catch (Exception e) {

					e.printStackTrace();
					strInfo = "";
				}
				break;
			}
			// Null and empty bodies both count as failure. Any other text, even a server error
			// payload, is posted as HTTP_SUCCESS and decrypted later in the handler.
			if (strInfo == null || strInfo.equals("")) {
				sendMessage(HttpConstants.FAILD, strInfo, tag);
			} else {
				sendMessage(HttpConstants.HTTP_SUCCESS, strInfo, tag);
			}

		}

	}

	/**
	 * 添加ID标记
	 * 
	 * @param id
	 */
	public void addTag(int id) {
		// Sets only the instance field; each request still reports the tag passed to its own send
		// call.
		tag = id;
	}

	/**
	 * 关闭该网络连接<br>
	 * 并且在UI线程不回应用
	 * 
	 */
	public void closeHttpRequest() {
		isCancel = true;
	}

	private void sendMessage(int what, Object obj, int tag) {
		// Dropped messages never reach the handler, so a dialog shown for that request is not
		// dismissed by it.
		if (!isCancel && mHandler != null) {
			Message msg = Message.obtain();
			msg.what = what;
			// arg1 carries the request tag so the handler can return it to the listener unchanged.
			msg.arg1 = tag;
			msg.obj = obj;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Looks up this app's package info on the worker thread at the start of every task and
	 * discards the result. Its only visible effect is a printed stack trace if the lookup fails.
	 */
	protected void sendStartHttpReqeust() {
		try {
			mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Performs the same package lookup as sendStartHttpReqeust and also discards the result.
	 */
	protected void sendEndHttpReqeust() {
		try {
			mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Overrides dispatchMessage rather than handleMessage, so a Runnable or Callback attached to a
	 * message is bypassed and every message lands in this method.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			final int tag = msg.arg1;
			// Any single reply closes the shared dialog, even while other requests are still
			// running.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			try {
				int status = msg.what;
				String result = "";
				// Only these statuses read msg.obj. For example, FAILD with a null obj leaves
				// result empty and ends as onFailed("", 1, tag).
				switch (status) {

				case HttpConstants.FAILD_SESSION_TIMEOUT:
				case HttpConstants.FAILD_CONNECTION_SERVER_FAILD:
					result = msg.obj.toString();
					break;
				case HttpConstants.HTTP_SUCCESS:
					result = msg.obj.toString();
					break;
				}
				// Decryption uses Global.AES_KEY. If it throws, the catch below reports
				// FAILD_CONNECTION_ERROR instead.
				if (status == HttpConstants.HTTP_SUCCESS) {
					result = BackAES.decrypt(result, Global.AES_KEY, Base64.DEFAULT);
					Log.d(TAG, result);
					// checkVersion returns false when it has started an update prompt or a
					// download. The listener then gets neither onResponse nor onFailed for this
					// reply.
					if (checkVersion(result)) {
						listener.onResponse(tag, result);
					}
				} else if (status == HttpConstants.FAILD_NETWORK_NOT_EXISTS) {
					Log.makeToast(mContext, "无网络连接");
					listener.onFailed(result, status, tag);
				} else {
					listener.onFailed(result, status, tag);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (listener != null) {
					if (msg.what == HttpConstants.FAILD_NETWORK_NOT_EXISTS) {
						Log.makeToast(mContext, "无网络连接");
					} else {
						listener.onFailed("", HttpConstants.FAILD_CONNECTION_ERROR, tag);
					}
				}
			}

		};
	};

	/**
	 * Parses the decrypted body and inspects resultCode. A code of 1102 opens Util.updateDialog
	 * and 1100 starts DownloadActivity; both return false. Any other code, or a body that is not
	 * JSON or lacks resultCode, returns true so the reply goes on to the listener.
	 */
	public boolean checkVersion(String result) {

		try {
			JSONObject jsonObject = new JSONObject(result);
			String resultCode = jsonObject.getString("resultCode");
			if (resultCode.equals("1102")) { // 建议更新

				JSONObject appinfo = jsonObject.getJSONObject("latestVersion");
				String version = appinfo.getString("updateContent");
				// The download URL is Global.imgUrl followed by appPath, and the file name is
				// YCXCKit plus appVer plus .apk. For example, appVer 2.1 gives YCXCKit2.1.apk.
				String url = Global.imgUrl + appinfo.getString("appPath");
				String name = "YCXCKit" + appinfo.getString("appVer") + ".apk";
				Util.updateDialog(mContext, version, url, name);
				return false;
			} else if (resultCode.equals("1100")) { // 强制更新

				// Global.isCancel lets the forced download start only once. After it is set, later
				// 1100 replies are swallowed and return false.
				if (Global.isCancel) {
					return false;
				}
				Global.isCancel = true;
				JSONObject appinfo = jsonObject.getJSONObject("latestVersion");
				Intent intent = new Intent(mContext, DownloadActivity.class);
				intent.putExtra("url", Global.imgUrl + appinfo.getString("appPath"));
				intent.putExtra("title", "新版本下载");
				intent.putExtra("txt", "当前版本有更新，正在下载新版本");
				intent.putExtra("name", "YCXCKit" + appinfo.getString("appVer") + ".apk");// 文件名
				intent.putExtra("cancel", true);
				// mContext must be an Activity because the next step casts it to finish it. Any
				// other Context throws ClassCastException, which escapes the JSONException catch
				// and becomes FAILD_CONNECTION_ERROR in the handler.
				mContext.startActivity(intent);
				((Activity) mContext).finish();
				return false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Replaces the listener for all pending and future replies of this instance. Set it before the
	 * first reply arrives, because the success and failure paths call it without a null check.
	 */
	public void setHttpListener(OnHttpListener listener) {
		this.listener = listener;
	}

}
