/*
 * Exercises claiming red packets and coupons and listing the owner's own tickets, against the test
 * server's ticket data. Claim screens are opened with the extras the home tab's buttons pass, and
 * with Global.cityMap set, because the claim list is searched by city. The helpers only see the
 * rows the AdapterView currently has as children: `rows` collects one TextView's text per row,
 * `claim` taps a matching row's claim area, and `tap` clicks the n-th ticket row. Totals are then
 * confirmed by posting to the server directly rather than only through the UI.
 */
package com.evlalio.carkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evlalio.global.Global;
import com.evlalio.util.Util;

public class TicketTest extends AppTestBase {
	@Test
	public void claimsRedPacketsAndCouponsOfTheCity() throws Exception {
		loggedIn();
		// The city the app keeps once it has been chosen; the claim screen searches in it.
		Map<String, Object> city = new HashMap<String, Object>();
		city.put("regionId", "110100");
		city.put("regionName", "北京");
		Global.cityMap = city;
		GetHbYhqActivity get = start(GetHbYhqActivity.class, // as the home tab's welfare buttons open it
				intent(GetHbYhqActivity.class).putExtra("type", "hb").putExtra("entId", "0").putExtra("entSerId", ""));
		AdapterView<?> grid = (AdapterView<?>) get.findViewById(R.id.get_hb_yhq_gridview);
		// Three red packets are offered, and claiming the ¥20 one removes it from the list,
		// leaving two.
		waitUntil(() -> rows(grid, R.id.get_hb_yhq_item_price).size() == 3);
		claim(grid, R.id.get_hb_yhq_item_price, "¥20");
		waitUntil(() -> rows(grid, R.id.get_hb_yhq_item_price).size() == 2);
		// A successful claim also sets the activity's result to RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(get).getResultCode());

		// Switching to the coupon tab reloads the same grid with coupons.
		click(get.getWindow().getDecorView(), R.id.hb_yhq_top_yhq);
		waitUntil(() -> rows(grid, R.id.get_hb_yhq_item_name).contains("一元洗车券"));
		claim(grid, R.id.get_hb_yhq_item_name, "一元洗车券");
		waitUntil(() -> !rows(grid, R.id.get_hb_yhq_item_name).contains("一元洗车券"));
		// Two of each means the claimed one plus the one a newly logged-in owner already holds, as
		// the listing tests below also show.
		JSONObject held = new JSONObject(post("owner/ticket/CountTicketByOwner.do", "ownerId", ownerId()));
		assertEquals(2, held.getInt("redpackCount"));
		assertEquals(2, held.getInt("couponCount"));
	}

	@Test
	public void eachClaimTabOffersItsOwnNextPage() throws Exception {
		loggedIn();
		server.publishTickets("1", "1", 8); // 12 coupons to claim in the city, 3 red packets
		Map<String, Object> city = new HashMap<String, Object>();
		city.put("regionId", "110100");
		Global.cityMap = city;
		GetHbYhqActivity get = start(GetHbYhqActivity.class,
				intent(GetHbYhqActivity.class).putExtra("type", "hb").putExtra("entId", "0").putExtra("entSerId", ""));
		AdapterView<?> grid = (AdapterView<?>) get.findViewById(R.id.get_hb_yhq_gridview);
		// The three red packets fit on one page, so the tab shows its end-of-list tip.
		waitUntil(() -> rows(grid, R.id.get_hb_yhq_item_price).size() == 3);
		assertEquals("没有更多了！", text(get, R.id.get_hb_yhq_tips));
		click(get.getWindow().getDecorView(), R.id.hb_yhq_top_yhq);
		// The coupon tab pages on its own: its first page holds 10, and tapping the tip loads the
		// remaining 2 of the 12.
		waitUntil(() -> rows(grid, R.id.get_hb_yhq_item_name).size() == 10);
		click(get.getWindow().getDecorView(), R.id.get_hb_yhq_tips);
		waitUntil(() -> rows(grid, R.id.get_hb_yhq_item_name).size() == 12);
	}

	@Test
	public void listsMyCouponsByFilterAndUsesOne() throws Exception {
		// Ticket type 3 is claimed on the server directly, giving the owner a second coupon beside
		// the one already held.
		ownerWithCar();
		post("owner/GetTicket.do", "ticketTypeId", "3", "ownerId", ownerId());
		HbYhqActivity mine = start(HbYhqActivity.class, intent(HbYhqActivity.class).putExtra("type", "yhq"));
		AdapterView<?> list = (AdapterView<?>) mine.findViewById(R.id.hb_yhq_listview);
		waitUntil(() -> rows(list, R.id.hb_yhq_item_name).size() == 2);
		// The self and auto filters each narrow the two coupons to one, told apart by name.
		click(mine.getWindow().getDecorView(), R.id.hb_yhq_type_self);
		waitUntil(() -> rows(list, R.id.hb_yhq_item_name).toString().equals("[洗车特惠券]"));
		click(mine.getWindow().getDecorView(), R.id.hb_yhq_type_auto);
		waitUntil(() -> rows(list, R.id.hb_yhq_item_name).toString().equals("[新人洗车券]"));

		// Using the auto coupon opens payment for a wash priced ¥5, with the pay-later button
		// hidden.
		tap(list, 0);
		waitUntil(() -> shadowOf(mine).peekNextStartedActivity() != null);
		PayActivity pay = next(mine, PayActivity.class);
		waitUntil(() -> text(pay, R.id.pay_confirm_price).equals("¥5"));
		assertEquals("洗车", text(pay, R.id.pay_merchandise_name));
		assertEquals(View.GONE, pay.findViewById(R.id.pay_after_btn).getVisibility());
	}

	@Test
	public void theNextPageOfMyRedPacketsKeepsTheListsPlace() throws Exception {
		loggedIn();
		// Eleven published red packets plus the owner's own make 12, more than one page of 10.
		for (String id : server.publishTickets("3", "2", 11))
			post("owner/GetTicket.do", "ticketTypeId", id, "ownerId", ownerId());
		HbYhqActivity mine = start(HbYhqActivity.class, intent(HbYhqActivity.class).putExtra("type", "hb"));
		ListView list = (ListView) mine.findViewById(R.id.hb_yhq_listview);
		// getCount includes header and footer rows, so they are added to each expected total.
		int more = list.getHeaderViewsCount() + list.getFooterViewsCount();
		waitUntil(() -> list.getCount() == 10 + more);
		// Selecting row 10 scrolls to the end of the first page, which triggers loading the next
		// one.
		list.setSelection(10);
		waitUntil(() -> list.getCount() == 12 + more); // with the new owner's 新人红包
		// Once the replies are in, the list must not have jumped back to the top.
		answered();
		assertTrue(list.getFirstVisiblePosition() > 0);
	}

	@Test
	public void aCouponNeedsACarAndAnExpiredTicketIsNotUsed() throws Exception {
		loggedIn();
		HbYhqActivity mine = start(HbYhqActivity.class, intent(HbYhqActivity.class).putExtra("type", "yhq"));
		AdapterView<?> list = (AdapterView<?>) mine.findViewById(R.id.hb_yhq_listview);
		// The new owner holds one coupon but no car, so using it is refused with a toast.
		waitUntil(() -> rows(list, R.id.hb_yhq_item_name).size() == 1);
		tap(list, 0);
		assertEquals("请添加车辆信息", toast());

		// Moving the server clock twenty years ahead makes every ticket expired.
		server.elapse(20L * 365 * 24 * 3600 * 1000);
		mine = start(HbYhqActivity.class, intent(HbYhqActivity.class).putExtra("type", "hb"));
		AdapterView<?> redPackets = (AdapterView<?>) mine.findViewById(R.id.hb_yhq_listview);
		// An expired red packet shows the expired label instead of its amount, and tapping it is
		// refused.
		waitUntil(() -> rows(redPackets, R.id.hb_yhq_item_money).toString().equals("[已过期]"));
		tap(redPackets, 0);
		assertEquals("已经过期了！", toast());
	}

	/** A registered owner with a car, logged in through the screen, which fetches the default car. */
	private void ownerWithCar() throws Exception {
		registerOwner("13800000001", "abc123");
		JSONObject owner = new JSONObject(post("owner/Login.do", "mobileNo", "13800000001", "password", "abc123"));
		post("owner/AddNewCar.do", "ownerId", owner.getJSONObject("ownerInfo").getString("ownerId"), "carModelId", "1101",
				"carNo", "京A12345", "mileage", "20000", "buytime", "2020-01-01");
		login("13800000001", "abc123");
		// Login fetches the default car in the background, and the coupon use later needs it to be
		// set.
		waitUntil(() -> Global.defaultCar != null);
	}

	private static String ownerId() {
		return Util.getOwnerId(RuntimeEnvironment.getApplication(), false);
	}

	/** The texts of a view in each shown row. */
	private static List<String> rows(AdapterView<?> list, int id) {
		List<String> texts = new ArrayList<String>();
		// Only rows attached as children are read, so the result covers what is on screen. Rows
		// without the view, such as headers, are skipped.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(id);
			if (t != null)
				texts.add(t.getText().toString());
		}
		return texts;
	}

	/** Taps the claim area of the row whose view id shows text. */
	private static void claim(AdapterView<?> grid, int id, String text) {
		// Every shown row with that text is tapped, not only the first.
		for (int i = 0; i < grid.getChildCount(); i++)
			if (((TextView) grid.getChildAt(i).findViewById(id)).getText().toString().equals(text))
				click(grid.getChildAt(i), R.id.get_hb_yhq_item2);
	}

	/** Taps the n-th ticket row of a list. */
	private static void tap(AdapterView<?> list, int n) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// n counts down only on ticket rows, so headers are never counted. The post-decrement
			// makes the click happen at the n-th such row; any later ticket rows see n below zero
			// and are left alone.
			if (row.findViewById(R.id.hb_yhq_item_name) != null && n-- == 0)
				list.performItemClick(row, list.getPositionForView(row), 0);
		}
	}
}
