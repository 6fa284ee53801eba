/*
 * Tests the main screen's fourth tab, the owner's own page, for a logged-in owner. It checks the
 * red packet and coupon counts, the unread-message dot raised by a merchant's quote, and the
 * buttons to each owner screen. It then logs out and checks that Global state and the cached login
 * are cleared and the tab switches to its login and register view. userTab() seeds the city and
 * switches tabs. quotedInquiry() creates the unread message through the server's API before the
 * tab loads.
 */
package com.evlalio.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.TextView;

import com.evlalio.carkit.AppTestBase;
import com.evlalio.carkit.ConcernActivity;
import com.evlalio.carkit.GarageActivity;
import com.evlalio.carkit.HbYhqActivity;
import com.evlalio.carkit.LoginActivity;
import com.evlalio.carkit.MainActivity;
import com.evlalio.carkit.OrderActivity1;
import com.evlalio.carkit.R;
import com.evlalio.carkit.RegisterActivity;
import com.evlalio.carkit.SetActivity;
import com.evlalio.carkit.UserInfoActivity;
import com.evlalio.data.HttpCache;
import com.evlalio.global.Global;
import com.evlalio.util.Util;

public class UserFragmentTest extends AppTestBase {

	@Test
	public void showsTicketCountsAndUnreadDotOpensTheOwnerScreensAndLogsOut() throws Exception {
		// loggedIn() must come before quotedInquiry(), which reads the owner id it stores.
		loggedIn(); // a new owner gets one red packet and one coupon
		quotedInquiry();
		MainActivity main = userTab();
		View tab = main.getSupportFragmentManager().findFragmentByTag(
				((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag()).getView();
		View dot = tab.findViewById(R.id.user_menu_msg_dot);
		// Counts and the dot fill in from separate replies, so the test waits for all three
		// together.
		waitUntil(() -> text(tab, R.id.user_hb_tx).equals("1") && text(tab, R.id.user_yhq_tx).equals("1")
				&& dot.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, tab.findViewById(R.id.user_photo_layout).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.user_photo_layout_unlogin).getVisibility());
		assertEquals("13800000001", text(tab, R.id.user_phone));

		ShadowActivity shadow = shadowOf(main);
		click(tab, R.id.user_photo_layout);
		// The avatar opens UserInfoActivity for a result, while the menu item opens it as a plain
		// start.
		assertTrue(shadow.getNextStartedActivityForResult().intent.getComponent().getClassName()
				.equals(UserInfoActivity.class.getName()));
		click(tab, R.id.user_hb);
		assertEquals("hb", next(main, HbYhqActivity.class).getIntent().getStringExtra("type"));
		click(tab, R.id.user_yhq);
		assertEquals("yhq", next(main, HbYhqActivity.class).getIntent().getStringExtra("type"));
		click(tab, R.id.user_menu_info);
		next(main, UserInfoActivity.class);
		click(tab, R.id.user_menu_car);
		// The garage is opened with flag 2; 0 here would mean the extra was missing.
		assertEquals(2, next(main, GarageActivity.class).getIntent().getIntExtra("flag", 0));
		click(tab, R.id.user_menu_comment);
		next(main, ConcernActivity.class);
		click(tab, R.id.user_menu_order);
		next(main, OrderActivity1.class);
		click(tab, R.id.user_top_set_img);
		next(main, SetActivity.class);
		click(tab, R.id.user_top_set_tx);
		next(main, SetActivity.class);

		click(tab, R.id.user_exit);
		// Logging out clears the owner, the login flag and the default car in Global, as well as
		// the cached login reply.
		assertNull(Global.ownerInfo);
		assertFalse(Global.isLogin);
		assertNull(Global.defaultCar);
		Map<String, Object> cached = new HttpCache().getCacheForMap("Login", false, main);
		assertTrue(cached == null || cached.isEmpty());
		assertEquals(View.GONE, tab.findViewById(R.id.user_photo_layout).getVisibility());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.user_photo_layout_unlogin).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.user_exit).getVisibility());
		// The dot hides and the counts reset to "0" at once, without waiting for a server reply.
		assertEquals(View.GONE, dot.getVisibility());
		assertEquals("0", text(tab, R.id.user_hb_tx));

		click(tab, R.id.user_unlogin_login);
		next(main, LoginActivity.class);
		click(tab, R.id.user_unlogin_register);
		// Register opens RegisterActivity with type "register".
		assertEquals("register", next(main, RegisterActivity.class).getIntent().getStringExtra("type"));
	}

	/** MainActivity with a city chosen, on the fourth tab. */
	private MainActivity userTab() {
		new HttpCache().setCache("CurrentCity", "{\"regionId\":\"110100\",\"regionName\":\"北京\"}",
				RuntimeEnvironment.getApplication());
		MainActivity main = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		// Runs the tab switch now, so callers can find the tab's fragment at once.
		main.getSupportFragmentManager().executePendingTransactions();
		return main;
	}

	/** A merchant's quote on an inquiry of the owner's car: one unread message. */
	private void quotedInquiry() {
		// Reads the owner id that loggedIn() stored, without a context.
		String ownerId = Util.getOwnerId(null, false);
		String car = post("owner/AddNewCar.do", "ownerId", ownerId, "carModelId", "1101", "carNo", "京-A12345",
				"mileage", "1000", "buytime", "2020-01-01");
		// The greedy leading .* makes this take the digits after the last "carId" key in the
		// reply, with or without quotes. For example, {"code":"0000","carId":"57"} gives "57".
		String carId = car.replaceAll(".*\"carId\":\"?([0-9]+).*", "$1");
		String inquiry = post("owner/inquiry/AddInquiryWithNoPic.do", "ownerId", ownerId, "entSerId", "101",
				"carId", carId, "mileage", "1000", "inquriyContent", "洗车多少钱");
		// "0000" in the reply marks success, and the reply is shown if the check fails.
		assertTrue(inquiry, inquiry.contains("\"0000\""));
		// The merchant's quote of 30 is what gives the owner one unread message.
		assertEquals("0000", server.quote(server.lastInquiryId(), "30"));
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
