/*
 * Base class for the app's Robolectric tests. For each test it starts a stub server on a free
 * port, points Global.url at it and resets the app's static state. A shadow on HttpUtils_2
 * collects each request pool, which lets answered() wait for all background requests and their
 * replies on the main looper. On top of that are small helpers for starting activities, reading
 * and typing text, clicking, and registering or logging in an owner. Tests call waitUntil,
 * answered or settle after each action that sends a request.
 */
package com.evlalio.carkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.evlalio.global.Global;
import com.evlalio.httpmanager.HttpUtils_2;
import com.evlalio.stubserver.StubServer;

/**
 * Starts the stub server on a free loopback port for each test, points the app at it and resets the
 * app's global state, which Robolectric keeps between tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.Requests.class)
public abstract class AppTestBase {
	/**
	 * A fresh server for each test; stopServer stops it.
	 */
	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		// The pool list is static, so the pools from the last test are dropped before new requests
		// are counted.
		Requests.pools.clear();
		// Port 0 makes the server pick a free port, which is read back through port().
		server = StubServer.start(0);
		Global.url = "http://127.0.0.1:" + server.port() + "/";
		Global.ownerInfo = null;
		Global.isLogin = false;
		Global.defaultCar = null;
		Global.cityMap = null;
		Global.isCancel = false;
		Global.loadFor3G4G = true;
		// A fixed test location for the location client, so screens that need one get an answer
		// without a device.
		LocationClient.setTestLocation(39.915, 116.404, "北京");
	}

	/** A test ends once its requests are answered and their replies handled, so that none reaches the next test. */
	@After
	public void stopServer() throws Exception {
		// Waits first, so no reply is handled after the server has stopped or during the next
		// test.
		answered();
		server.stop();
	}

	/** Runs the main looper until the condition holds: replies come from worker threads. */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		// Gives up after 10 seconds. The main looper is run before each check, so handlers posted
		// by worker threads get to run.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The short sleep gives the worker threads time to move on between checks.
			Thread.sleep(20);
		}
	}

	/**
	 * Waits until every request the app sent is answered and its reply handled, as a user waits for a screen to load
	 * before tapping on: the requests run side by side, so an older reply can come back after a newer one.
	 */
	protected static void answered() throws Exception {
		do {
			// Running the main looper can make reply handlers send new requests, so the loop
			// checks again after idling. It ends only when a pass adds nothing new.
			waitUntil(Requests::done);
			shadowOf(Looper.getMainLooper()).idle();
		} while (!Requests.done());
	}

	/** Keeps the request pool of each HttpUtils_2 the app makes. */
	@Implements(HttpUtils_2.class)
	public static class Requests {
		/**
		 * Static, so the constructor shadow can add to it. The copy-on-write list lets done()
		 * iterate it while a new HttpUtils_2 is created.
		 */
		static final List<ThreadPoolExecutor> pools = new CopyOnWriteArrayList<ThreadPoolExecutor>();
		@RealObject
		HttpUtils_2 real;

		/**
		 * Runs the real constructor first, so the private executorService exists, and then reads
		 * it by reflection.
		 */
		@Implementation
		protected void __constructor__(Context context) throws Exception {
			Shadow.invokeConstructor(HttpUtils_2.class, real, ClassParameter.from(Context.class, context));
			pools.add((ThreadPoolExecutor) field(HttpUtils_2.class, real, "executorService"));
		}

		/**
		 * True when every pool has finished every task it was given. An empty list counts as
		 * finished.
		 */
		public static boolean done() {
			for (ThreadPoolExecutor p : pools)
				if (p.getCompletedTaskCount() != p.getTaskCount())
					return false;
			return true;
		}
	}

	/**
	 * Reads a private field that has no getter.
	 */
	private static Object field(Class<?> type, Object o, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Lets pending replies arrive and be handled. */
	protected static void settle() throws Exception {
		// A fixed pause of about 300 ms, for replies that no condition can wait for.
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent);
		// setup runs the activity through create, start and resume, so its views are ready to use.
		return c.setup().get();
	}

	/** The intent of the activity the given one started last, checked to open the given type. */
	protected static Intent started(Activity from, Class<?> type) {
		// getNextStartedActivity removes the intent it returns, so each started activity can be
		// claimed only once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", intent != null);
		// Fails unless the intent opens exactly the given class.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The activity the given one started last, created and shown. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		return start(type, started(from, type));
	}

	/**
	 * The latest popup window, or null. Unlike latestPopup in AccountTest, it does not check that
	 * the popup is showing.
	 */
	protected static android.widget.PopupWindow popup() {
		return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static void setText(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	protected static void click(View root, int id) {
		root.findViewById(id).performClick();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Registers an owner straight through the server's protocol (the job tests register through the screens). */
	protected void registerOwner(String mobile, String password) throws Exception {
		// Asks for a code first, so the server has one to return through lastSmsCode.
		post("owner/SendRegisterCode.do", "mobile", mobile);
		String reply = post("owner/Register.do", "mobile", mobile, "password", password, "authCode", server.lastSmsCode(mobile));
		// The reply must hold "0000" as a quoted value, which the check takes as success.
		assertTrue(reply, reply.contains("\"0000\""));
	}

	/** Posts form fields as the app does and returns the decrypted reply. */
	protected static String post(String path, String... fields) {
		java.util.List<org.apache.http.NameValuePair> list = new java.util.ArrayList<org.apache.http.NameValuePair>();
		// Fields come in name, value pairs, and only the values go through Util.encode. An odd
		// count throws at the last value.
		for (int i = 0; i < fields.length; i += 2)
			list.add(new org.apache.http.message.BasicNameValuePair(fields[i], com.evlalio.util.Util.encode(fields[i + 1])));
		// Sends through the app's own Server class to the current Global.url, so the request
		// matches what the app sends.
		String body = new com.evlalio.httpmanager.Server(org.robolectric.RuntimeEnvironment.getApplication()).doPost(Global.url + path, list);
		// Replies come back encrypted and are decrypted with the app's AES key before returning.
		return com.evlalio.secret.BackAES.decrypt(body, Global.AES_KEY, 0);
	}

	/** Logs in through LoginActivity, as the app's login prompt does. */
	protected void login(String mobile, String password) throws Exception {
		LoginActivity login = start(LoginActivity.class, intent(LoginActivity.class));
		setText(login, R.id.login_account_et, mobile);
		setText(login, R.id.login_pwd_et, password);
		click(login.getWindow().getDecorView(), R.id.login_btn);
		// Waits for the login reply, then settles, so the requests the login starts are handled
		// before the test goes on.
		waitUntil(() -> Global.isLogin);
		settle();
	}

	/** A registered owner, logged in. */
	protected void loggedIn() throws Exception {
		// Every test that uses this helper gets the same owner and password, which those tests
		// rely on.
		registerOwner("13800000001", "abc123");
		login("13800000001", "abc123");
	}

	protected static Intent intent(Class<?> type) {
		// An explicit intent for the given activity, built on the test application context.
		return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), type);
	}

	/** A PNG of the given size that the gallery hands out when picked; returns its content Uri. */
	protected static android.net.Uri pickableImage(int width, int height) throws Exception {
		// Each call overwrites the same file in the cache directory, so the last size asked for is
		// the one picked.
		java.io.File png = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
			android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
					.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		// Static, so the provider instance that Robolectric creates can find the file.
		PickedImages.path = png.getPath();
		Robolectric.setupContentProvider(PickedImages.class, "carkit.test.images");
		return android.net.Uri.parse("content://carkit.test.images/picked");
	}

	/** The gallery's side of a pick: the picked image's file path in the DATA column. */
	public static class PickedImages extends android.content.ContentProvider {
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
			// Ignores the projection and always returns one DATA column that holds the file path,
			// whatever Uri is asked for.
			android.database.MatrixCursor c = new android.database.MatrixCursor(new String[] { android.provider.MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { path });
			return c;
		}

		@Override
		public String getType(android.net.Uri uri) {
			return "image/png";
		}

		@Override
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			return null;
		}

		@Override
		public int delete(android.net.Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
