/*
 * Covers the app's first screens: choosing a city on first run, locating and binding push at
 * startup, stopping location when screens close early, and silent login from a cached account.
 * `startMain` caches a current city so MainActivity opens as it does on any run after the first.
 * Tests that depend on a clean start reset the Global statics and MainActivity flags first,
 * because those outlive a single activity. Results are checked both in Global and in what the test
 * server recorded.
 */
package com.evlalio.carkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.evlalio.data.HttpCache;
import com.evlalio.global.Global;
import com.evlalio.util.Util;
import com.evlalio.view.LoadListView;

public class StartupTest extends AppTestBase {

	/**
	 * Opens MainActivity as on a run after the first, with a city already cached.
	 */
	private MainActivity startMain() {
		new HttpCache().setCache("CurrentCity", "{\"regionId\":\"110100\",\"regionName\":\"北京\"}",
				org.robolectric.RuntimeEnvironment.getApplication());
		return start(MainActivity.class, intent(MainActivity.class));
	}

	@Test
	public void firstRunListsTheOpenCitiesAndAPickStoresTheCityAndOpensMain() throws Exception {
		// Without a cached city the splash goes to the picker. Its list must hold exactly two open
		// cities, counting only data rows between headers and footers, and the located city must
		// read 北京.
		SplashActivity splash = start(SplashActivity.class, intent(SplashActivity.class));
		LocCityActivity city = next(splash, LocCityActivity.class);
		LoadListView lv = (LoadListView) city.findViewById(R.id.search_record_listview);
		waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount() == 2);
		waitUntil(() -> text(city, R.id.loc_city).equals("北京"));

		// Data rows start after the headers, so the header count plus one is the second city,
		// which the server lists as 上海.
		int shanghai = lv.getHeaderViewsCount() + 1;
		assertEquals("上海", ((Map<?, ?>) lv.getAdapter().getItem(shanghai)).get("regionName"));
		// Picking a city must update Global.cityMap, store the choice under CurrentCity for the
		// next start, and close the picker.
		lv.performItemClick(null, shanghai, 0);
		assertEquals("310100", Util.getMapString(Global.cityMap, "regionId"));
		Map<String, Object> cached = new HttpCache().getCacheForMap("CurrentCity", false, city);
		assertEquals("上海", Util.getMapString(cached, "regionName"));
		assertTrue(city.isFinishing());
		next(city, MainActivity.class);
	}

	@Test
	public void mainLocatesBindsPushAndUploadsTheDeviceWithTheOwnerWhenLoggedIn() throws Exception {
		// These statics survive from earlier tests. Clearing them makes the waits below depend on
		// this run's own location fix and push binding.
		Global.deviceNo = null;
		Global.channelNo = null;
		Global.latitude = Global.longitude = 0;
		MainActivity.isLocOK = MainActivity.isPushOK = false;
		loggedIn();

		startMain();
		// The wait ends only when the device record on the server carries a userId, that is, once
		// an upload made with the logged-in owner has arrived.
		waitUntil(() -> Global.deviceNo != null && server.device(Global.deviceNo) != null
				&& new JSONObject(server.device(Global.deviceNo)).has("userId"));
		// The same coordinates must reach both Global and the uploaded record; 1e-9 allows only
		// floating-point rounding.
		assertEquals(39.915, Global.latitude, 1e-9);
		assertEquals(116.404, Global.longitude, 1e-9);
		JSONObject device = new JSONObject(server.device(Global.deviceNo));
		assertEquals(Global.channelNo, device.getString("channelNo"));
		assertEquals(39.915, device.getDouble("latitude"), 1e-9);
		assertEquals(Util.getOwnerId(null, false), device.getString("userId"));
	}

	@Test
	public void screensClosedBeforeTheFirstFixStopLocating() throws Exception {
		// The open cities are cached in advance, so the picker can be tapped at once without a
		// reply. locCity starts null so the check below can see whether a late location result
		// wrote it.
		new HttpCache().setCache("GetDredgeCity", "[{\"regionId\":\"110100\",\"regionName\":\"北京\"},"
				+ "{\"regionId\":\"310100\",\"regionName\":\"上海\"}]", org.robolectric.RuntimeEnvironment.getApplication());
		Global.locCity = null;
		ActivityController<LocCityActivity> city = Robolectric.buildActivity(LocCityActivity.class, intent(LocCityActivity.class)).create();
		LoadListView lv = (LoadListView) city.get().findViewById(R.id.search_record_listview);
		lv.performItemClick(null, lv.getHeaderViewsCount() + 1, 0);
		assertTrue(city.get().isFinishing());
		// After destroy and settle, any location listener still running would set locCity, so it
		// must still be null.
		city.destroy();
		settle();
		assertNull(Global.locCity);

		// A MainActivity destroyed straight after create must likewise leave latitude at zero.
		Global.latitude = 0;
		Robolectric.buildActivity(MainActivity.class, intent(MainActivity.class)).create().destroy();
		settle();
		assertEquals(0, Global.latitude, 0);
	}

	@Test
	public void homeTabLogsInSilentlyWithTheCachedAccount() throws Exception {
		loggedIn();
		String ownerId = Util.getOwnerId(null, false);
		// a new run: the account is only in the cache
		Global.isLogin = false;
		Global.ownerInfo = null;

		startMain();
		// The home tab must log in from the cache alone, restoring the same owner id and account.
		waitUntil(() -> Global.isLogin);
		assertEquals(ownerId, Util.getOwnerId(null, false));
		assertEquals("13800000001", Global.ownerInfo.get("account"));
	}

	@Test
	public void aCachedAccountWhosePasswordChangedIsDropped() throws Exception {
		loggedIn();
		// Changing the password directly on the server makes the app's cached credentials stale.
		// The reply must contain the success code before the test goes on.
		String reply = post("owner/ModifyPassword.do", "ownerId", Util.getOwnerId(null, false), "password", "xyz789",
				"oldPassword", "abc123");
		assertTrue(reply, reply.contains("\"0000\""));
		Global.isLogin = false;

		MainActivity main = startMain();
		// The silent login is refused, so the app clears ownerInfo, stays logged out, and the home
		// tab shows the no-car text.
		waitUntil(() -> Global.ownerInfo == null);
		assertFalse(Global.isLogin);
		assertEquals(main.getString(R.string.have_no_car), text(main, R.id.homepage_car_number));
	}
}
