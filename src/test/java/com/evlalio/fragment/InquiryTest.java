/*
 * Tests the owner's price inquiries against the test server: sending one from InquiryActivity with
 * or without photos, validation, and listing, quoting, paying, reminding and deleting on the main
 * screen's Inquiry tab. ownerWithCar() must run first. It registers and logs in an owner with a
 * car and stores ownerId, which inquiry() and inquiries() then send. Inquiries are created
 * straight through the server's HTTP API and read back through QueryAllInquiry, so the screens are
 * checked against what the server actually stored. The row helpers account for list headers and
 * footers and build each row fresh from the adapter.
 */
package com.evlalio.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evlalio.carkit.AppTestBase;
import com.evlalio.carkit.InquiryActivity;
import com.evlalio.carkit.MainActivity;
import com.evlalio.carkit.MarketInfoActivity;
import com.evlalio.carkit.PayActivity;
import com.evlalio.carkit.R;
import com.evlalio.data.HttpCache;
import com.evlalio.global.Global;
import com.evlalio.util.Util;

public class InquiryTest extends AppTestBase {

	/**
	 * Set only by ownerWithCar(). inquiry() and inquiries() send it, so they need that call first.
	 */
	private String ownerId;

	/** A logged-in owner whose default car (an Audi A4L, 12000 km) the login fetched. */
	private void ownerWithCar() throws Exception {
		registerOwner("13800000001", "abc123");
		// The server login yields the ownerId for direct API calls. The later UI login is what
		// fills Global, including the default car.
		ownerId = new JSONObject(post("owner/Login.do", "mobileNo", "13800000001", "password", "abc123"))
				.getJSONObject("ownerInfo").getString("ownerId");
		post("owner/AddNewCar.do", "ownerId", ownerId, "carModelId", "1101", "carNo", "京A12345", "mileage", "12000",
				"buytime", "2015-06-01");
		login("13800000001", "abc123");
		// The default car arrives after the login returns, and InquiryActivity prefills plate and
		// mileage from it.
		waitUntil(() -> Global.defaultCar != null);
	}

	/** An inquiry sent beforehand (sending it through the screen is J43); answers its id. */
	private String inquiry(String entSerId) {
		post("owner/inquiry/AddInquiryWithNoPic.do", "ownerId", ownerId, "entSerId", entSerId, "carId",
				Util.getMapString(Global.defaultCar, "carId"), "mileage", "12000", "inquriyContent", "异响");
		// Gives the id of the inquiry just posted, which server.quote() needs.
		return server.lastInquiryId();
	}

	private static InquiryActivity inquiryScreen(String entSerId, String isNeedBrief) {
		// isNeedBrief "0" hides the photo grid; the tests send it as a string, "1" or "0".
		return start(InquiryActivity.class, intent(InquiryActivity.class).putExtra("entSerId", entSerId)
				.putExtra("isNeedBrief", isNeedBrief));
	}

	private JSONObject inquiries() throws Exception {
		// Only the first page of eight is read, enough for these tests. The newest inquiry comes
		// first.
		return new JSONObject(post("owner/inquiry/QueryAllInquiry.do", "ownerId", ownerId, "pageNum", "1", "pageSize", "8"));
	}

	/** The Inquiry tab of the main screen with its first page loaded. */
	private InquiryFragment inquiryTab(int rows) throws Exception {
		new HttpCache().setCache("CurrentCity", "{\"regionId\":\"110100\",\"regionName\":\"北京\"}",
				RuntimeEnvironment.getApplication());
		MainActivity main = start(MainActivity.class, intent(MainActivity.class));
		FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(2);
		// Runs the tab switch's fragment transaction now, so findFragmentByTag finds the fragment.
		main.getSupportFragmentManager().executePendingTransactions();
		InquiryFragment f = (InquiryFragment) main.getSupportFragmentManager().findFragmentByTag(tabs.getCurrentTabTag());
		// Waits until the first page shows exactly this many rows, so the rows are loaded before
		// callers read them.
		waitUntil(() -> rows(list(f)) == rows);
		return f;
	}

	private static ListView list(InquiryFragment f) {
		return (ListView) f.getView().findViewById(R.id.price_listview);
	}

	private static int rows(ListView lv) {
		// A ListView with headers wraps its adapter, so the count includes headers and footers.
		// These are subtracted, and a list with no adapter yet counts as 0.
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	private static View row(ListView lv, int i) {
		// Offsets by the headers so index 0 is the first inquiry. A null convertView makes the
		// adapter inflate a fresh row.
		return lv.getAdapter().getView(lv.getHeaderViewsCount() + i, null, lv);
	}

	private static String rowText(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}


	@Test
	public void sendsAnInquiryWithPhotosOrWithoutABrief() throws Exception {
		ownerWithCar();
		Uri photo = pickableImage(40, 30);

		InquiryActivity a = inquiryScreen("103", "1");
		assertEquals("京A12345", text(a, R.id.order_price_car_no));
		assertEquals("12000", text(a, R.id.order_price_distance));
		setText(a, R.id.order_price_edit, "左前门凹陷");
		GridView gv = (GridView) a.findViewById(R.id.order_price_gv);
		// The grid starts with a single add tile at position 0, and clicking it opens the photo
		// popup.
		gv.performItemClick(gv.getAdapter().getView(0, null, gv), 0, 0);
		popup().getContentView().findViewById(R.id.popup_get_photo).performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals("android.intent.action.GET_CONTENT", pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(photo));
		// The picked photo is added in front of the add tile, so the count is 2.
		assertEquals(2, gv.getAdapter().getCount());
		click(a.getWindow().getDecorView(), R.id.order_price_btn);
		waitUntil(a::isFinishing);
		assertEquals("提交成功", toast());
		JSONObject sent = inquiries().getJSONArray("inquiryWithEntList").getJSONObject(0);
		assertEquals("左前门凹陷", sent.getString("inquriyContent"));
		// The one photo attached on the screen reaches the server as the inquiry's only photo.
		assertEquals(1, sent.getJSONArray("photos").length());

		InquiryActivity noBrief = inquiryScreen("304", "0");
		assertEquals(View.GONE, noBrief.findViewById(R.id.order_price_gv).getVisibility());
		// No description is set, yet sending succeeds, so without a brief neither photos nor
		// description are required.
		click(noBrief.getWindow().getDecorView(), R.id.order_price_btn);
		waitUntil(noBrief::isFinishing);
		// The newest inquiry is listed first, so index 0 is this 304 one.
		assertEquals("304", inquiries().getJSONArray("inquiryWithEntList").getJSONObject(0).getString("entSerId"));
	}

	@Test
	public void skipsAPickWithoutAFileAndShowsAPickedPhotoThatIsGoneAsAnEmptyTile() throws Exception {
		ownerWithCar();
		Uri photo = pickableImage(40, 30);
		InquiryActivity a = inquiryScreen("103", "1");
		GridView gv = (GridView) a.findViewById(R.id.order_price_gv);
		// This content URI has no file behind it, so the pick is skipped and the grid keeps only
		// its add tile.
		pick(a, gv, Uri.parse("content://com.android.providers.media.documents/document/image%3A42"));
		assertEquals(1, gv.getAdapter().getCount());
		pick(a, gv, photo);
		// Removing picked.png from the cache directory leaves a tile whose image is gone. Building
		// its view must still return a view, which is the empty tile.
		new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png").delete();
		assertTrue(gv.getAdapter().getView(0, null, gv) != null);
	}

	/** Picks an image from the gallery through the add tile. */
	private static void pick(InquiryActivity a, GridView gv, Uri uri) {
		// The add tile is always last, so the last position is clicked to add another photo.
		gv.performItemClick(gv.getAdapter().getView(gv.getAdapter().getCount() - 1, null, gv), gv.getAdapter().getCount() - 1, 0);
		popup().getContentView().findViewById(R.id.popup_get_photo).performClick();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
	}

	@Test
	public void refusesAnInquiryWithoutMileageDescriptionOrPhotos() throws Exception {
		ownerWithCar();
		InquiryActivity a = inquiryScreen("103", "1");
		// The mileage prefilled from the default car is cleared so the first check fails.
		setText(a, R.id.order_price_distance, "");
		// Checks run in a fixed order: mileage, then description, then photos. Each send is
		// refused by the first missing field.
		click(a.getWindow().getDecorView(), R.id.order_price_btn);
		assertEquals("请填已行驶里程", toast());
		setText(a, R.id.order_price_distance, "15000");
		click(a.getWindow().getDecorView(), R.id.order_price_btn);
		assertEquals("请填写车况描述", toast());
		setText(a, R.id.order_price_edit, "左前门凹陷");
		click(a.getWindow().getDecorView(), R.id.order_price_btn);
		assertEquals("请上传车况图片", toast());
		// settle() lets any stray request finish before the server is asked, so zero inquiries
		// shows none was sent.
		settle();
		assertEquals(0, inquiries().getJSONArray("inquiryWithEntList").length());
	}

	@Test
	public void listsMyInquiriesOnTheInquiryTab() throws Exception {
		ownerWithCar();
		inquiry("103");
		// The quote of 300 plus one part at 50 gives the ¥350 total shown in the row.
		server.quote(inquiry("301"), "300", "刹车片:50");
		InquiryFragment f = inquiryTab(2);
		// The quoted inquiry 301 is newer, so it comes first, and the unquoted 103 follows.
		View quoted = row(list(f), 0), waiting = row(list(f), 1);
		assertEquals("故障维修", rowText(quoted, R.id.price_list_item_name));
		assertEquals("¥350", rowText(quoted, R.id.price_list_item_price));
		assertEquals("付款", rowText(quoted, R.id.price_list_item_btn));
		assertEquals("钣金喷漆", rowText(waiting, R.id.price_list_item_name));
		assertEquals("等待商户报价", rowText(waiting, R.id.price_list_item_price));
		// An inquiry still waiting for a quote has no pay button; it stays INVISIBLE, keeping its
		// space.
		assertEquals(View.INVISIBLE, waiting.findViewById(R.id.price_list_item_btn).getVisibility());

		quoted.findViewById(R.id.price_list_item2).performClick();
		Intent market = shadowOf(f.getActivity()).getNextStartedActivity();
		assertEquals(MarketInfoActivity.class.getName(), market.getComponent().getClassName());
		assertEquals("3", market.getStringExtra("entId"));
		quoted.findViewById(R.id.price_list_item_call).performClick();
		// The call button dials the quoting merchant's phone number.
		assertEquals("tel:01062500003", shadowOf(f.getActivity()).getNextStartedActivity().getData().toString());
	}

	@Test
	public void showsTheMerchantsQuotation() throws Exception {
		ownerWithCar();
		server.quote(inquiry("301"), "300", "刹车片:50");
		InquiryFragment f = inquiryTab(1);
		row(list(f), 0).findViewById(R.id.price_list_item1).performClick();
		waitUntil(() -> popup() != null && popup().isShowing());
		View win = popup().getContentView();
		assertEquals("故障维修", rowText(win, R.id.inquiry_win_sername));
		// The popup formats the same 350 total with a decimal, unlike the list row's "¥350".
		assertEquals("¥350.0", rowText(win, R.id.inquiry_win_pricesum));
		ListView parts = (ListView) win.findViewById(R.id.inquiry_win_lv);
		assertEquals("刹车片", rowText(parts.getAdapter().getView(0, null, parts), R.id.inquiry_win_item1));
		win.findViewById(R.id.inquiry_win_cancel).performClick();
		assertTrue(!popup().isShowing());
	}

	@Test
	public void paysForAQuotedInquiry() throws Exception {
		ownerWithCar();
		server.quote(inquiry("301"), "300", "刹车片:50");
		InquiryFragment f = inquiryTab(1);
		row(list(f), 0).findViewById(R.id.price_list_item_btn).performClick();
		waitUntil(() -> shadowOf(f.getActivity()).peekNextStartedActivity() != null);
		// Paying starts PayActivity with an empty ticketId, that is, with no ticket chosen.
		PayActivity pay = next(f.getActivity(), PayActivity.class);
		assertEquals("", pay.getIntent().getStringExtra("ticketId"));
		assertEquals("¥350", text(pay, R.id.pay_order_price));
	}

	@Test
	public void remindsTheMerchantOnceADay() throws Exception {
		ownerWithCar();
		inquiry("103");
		// Moving the server's clock 25 hours ahead makes the inquiry older than a day, which turns
		// its button into a reminder.
		server.elapse(25 * 3600 * 1000L);
		InquiryFragment f = inquiryTab(1);
		View remind = row(list(f), 0).findViewById(R.id.price_list_item_btn);
		assertEquals(View.VISIBLE, remind.getVisibility());
		assertEquals("提醒", ((TextView) remind).getText().toString());
		remind.performClick();
		waitUntil(() -> "提醒已发送成功".equals(toast()));
		// A second reminder right after the first is refused by the server, and its message is
		// shown as a toast.
		remind.performClick();
		waitUntil(() -> "操作太过频繁".equals(toast()));
	}

	@Test
	public void deletesAnInquiry() throws Exception {
		ownerWithCar();
		inquiry("103");
		inquiry("301");
		InquiryFragment f = inquiryTab(2);
		// Row 0 is the newer inquiry 301. Deleting it leaves the 103 one, shown as 钣金喷漆.
		row(list(f), 0).findViewById(R.id.price_list_item_btn2).performClick();
		waitUntil(() -> rows(list(f)) == 1);
		assertEquals("钣金喷漆", rowText(row(list(f), 0), R.id.price_list_item_name));
	}
}
