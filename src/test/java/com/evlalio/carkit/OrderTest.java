/*
 * Robolectric tests for the order screens: OrderActivity1 with its five tabbed MyOrderFragment
 * lists, plus OrderInfoActivity, OrderCommentActivity and the pay screen reached from a row.
 * Orders are created directly on the test server through order. They are moved on by
 * server.confirmPay, serve and refund, or by posting the app's own endpoints, and then read back
 * in the app. orderInfo and status read the server's copy, so a test can check what the app's
 * buttons changed. Rows are found by order name among each list's shown child views, so the orders
 * in one test must have distinct names. Checks wait until the fragments' replies have filled the
 * lists.
 */
package com.evlalio.carkit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evlalio.fragment.MyOrderFragment;
import com.evlalio.global.Global;
import com.evlalio.util.Util;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class OrderTest extends AppTestBase {
	/**
	 * These are page indices of the order ViewPager. They also build the fragment tags and index
	 * the tab strip's children, so they must match the tab order.
	 */
	private static final int ALL = 0, TO_SERVE = 1, TO_PAY = 2, TO_RATE = 3, REFUNDS = 4;

	@Test
	public void listsMyOrdersByStatusInTheTabs() throws Exception {
		loggedIn();
		// Three orders in three states: item 101 unpaid, item 104 paid, and item 402 paid and
		// served, each with its own name.
		order("101");
		server.confirmPay(order("104"));
		String served = order("402");
		server.confirmPay(served);
		server.serve(served);
		OrderActivity1 orders = orders();
		// All three rows must be present before any label is read, because the All list fills only
		// after its reply arrives.
		waitUntil(() -> label(orders, ALL, "洗车") != null && label(orders, ALL, "打蜡美容") != null && label(orders, ALL, "四轮定位") != null);
		assertEquals("待付款", label(orders, ALL, "洗车"));
		assertEquals("未服务", label(orders, ALL, "打蜡美容"));
		assertEquals("已服务", label(orders, ALL, "四轮定位"));

		// The tab strip's first child holds one view per tab, so clicking child TO_PAY should
		// switch the pager to page TO_PAY.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) orders.findViewById(R.id.price_viewpagertab)).getChildAt(0);
		tabs.getChildAt(TO_PAY).performClick();
		assertEquals(TO_PAY, ((ViewPager) orders.findViewById(R.id.price_viewpager)).getCurrentItem());
		// Each status tab lists only its own orders: unpaid under to-pay, paid under to-serve and
		// served under to-rate. The refunds tab stays empty, which is why its check needs no wait.
		waitUntil(() -> names(orders, TO_PAY).equals("[洗车]"));
		waitUntil(() -> names(orders, TO_SERVE).equals("[打蜡美容]"));
		waitUntil(() -> names(orders, TO_RATE).equals("[四轮定位]"));
		assertEquals("[]", names(orders, REFUNDS));
	}

	@Test
	public void cancelsAnUnpaidOrder() throws Exception {
		loggedIn();
		String id = order("101");
		OrderActivity1 orders = orders();
		waitUntil(() -> "待付款".equals(label(orders, ALL, "洗车")));
		// btn1 on an unpaid row cancels the order, after which the server reports status "4".
		click(row(orders, ALL, "洗车"), R.id.order_item_btn1);
		waitUntil(() -> "已取消".equals(label(orders, ALL, "洗车")));
		assertEquals("4", status(id));
	}

	@Test
	public void showsTheOrdersAgainOnceARefreshSucceedsAfterAFailedOne() throws Exception {
		loggedIn();
		order("101");
		OrderActivity1 orders = orders();
		waitUntil(() -> "待付款".equals(label(orders, ALL, "洗车")));
		// This is the tag that FragmentPagerAdapter gives its pages: the pager id plus the
		// position.
		MyOrderFragment all = (MyOrderFragment) orders.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.price_viewpager + ":" + ALL);
		String url = Global.url;
		Global.url = "http://127.0.0.1:1/"; // no server there: the requests fail as offline
		all.onRefresh();
		answered();
		// The URL is restored before the second refresh, which must bring the order back rather
		// than leave the list in its failed state.
		Global.url = url;
		all.onRefresh();
		waitUntil(() -> "待付款".equals(label(orders, ALL, "洗车")));
	}

	@Test
	public void keepsEachTabsOrdersWhenTheScreenIsRecreated() throws Exception {
		loggedIn();
		order("101");
		server.confirmPay(order("104"));
		// setup then recreate runs the full lifecycle and rebuilds the activity. get returns the
		// recreated instance, whose tabs must still list their orders.
		OrderActivity1 orders = Robolectric.buildActivity(OrderActivity1.class, intent(OrderActivity1.class)).setup().recreate().get();
		waitUntil(() -> names(orders, TO_PAY).equals("[洗车]") && names(orders, TO_SERVE).equals("[打蜡美容]"));
	}

	@Test
	public void paysAPendingOrderFromTheList() throws Exception {
		loggedIn();
		order("101");
		OrderActivity1 orders = orders();
		waitUntil(() -> "待付款".equals(label(orders, ALL, "洗车")));
		// On an unpaid row, btn2 opens PayActivity for that order, with its store, item and
		// default method filled in.
		click(row(orders, ALL, "洗车"), R.id.order_item_btn2);
		PayActivity pay = next(orders, PayActivity.class);
		assertEquals("车之家汽车服务中心望京店", text(pay, R.id.pay_market_name));
		assertEquals("洗车", text(pay, R.id.pay_merchandise_name));
		assertEquals("支付宝支付", text(pay, R.id.pay_type_txt2));
		// The coupon line loads after the screen opens. The price stays at the item's 30 because
		// no coupon is applied yet.
		waitUntil(() -> text(pay, R.id.pay_no_yhq_txt).equals("1张优惠券可用"));
		assertEquals("¥30", text(pay, R.id.pay_confirm_price));
	}

	@Test
	public void requestsARefund() throws Exception {
		loggedIn();
		String id = order("101");
		server.confirmPay(id);
		OrderActivity1 orders = orders();
		waitUntil(() -> "未服务".equals(label(orders, ALL, "洗车")));
		// On a paid but unserved row, btn2 requests a refund and the server then reports status
		// "6".
		click(row(orders, ALL, "洗车"), R.id.order_item_btn2);
		waitUntil(() -> "退款已申请".equals(label(orders, ALL, "洗车")));
		assertEquals("6", status(id));
	}

	@Test
	public void deletesACancelledAndARefundedOrder() throws Exception {
		loggedIn();
		// The cancel and refund requests go straight to the server. The refunded order also needs
		// server.refund to reach the refunded label.
		post("owner/order/CancelOrder.do", "ownerId", ownerId(), "serOrderId", order("101"));
		String refunded = order("104");
		server.confirmPay(refunded);
		post("owner/order/RefoundOrder.do", "ownerId", ownerId(), "serOrderId", refunded);
		server.refund(refunded);
		OrderActivity1 orders = orders();
		waitUntil(() -> "已取消".equals(label(orders, ALL, "洗车")) && "已退款".equals(label(orders, ALL, "打蜡美容")));
		// btn2 deletes a cancelled row and a refunded row alike, and each delete leaves the other
		// order listed.
		click(row(orders, ALL, "洗车"), R.id.order_item_btn2);
		waitUntil(() -> names(orders, ALL).equals("[打蜡美容]"));
		click(row(orders, ALL, "打蜡美容"), R.id.order_item_btn2);
		waitUntil(() -> names(orders, ALL).equals("[]"));
	}

	@Test
	public void showsTheOrderWithItsServiceCodeAsAQrImage() throws Exception {
		loggedIn();
		String id = order("101");
		server.confirmPay(id);
		OrderActivity1 orders = orders();
		waitUntil(() -> "未服务".equals(label(orders, ALL, "洗车")));
		ListView lv = list(orders, ALL);
		View row = row(orders, ALL, "洗车");
		// A click on the row itself, rather than on a button, opens the order detail.
		lv.performItemClick(row, lv.getPositionForView(row), 0);
		OrderInfoActivity info = next(orders, OrderInfoActivity.class);
		assertEquals(id, text(info, R.id.order_info_no));
		assertEquals("未使用", text(info, R.id.order_info_use));
		assertEquals("立即预约", text(info, R.id.order_info_btn));
		String serCode = text(info, R.id.order_info_code);
		assertEquals(orderInfo(id).getString("serCode"), serCode);
		// The QR image's ARGB pixels are read out, binarised and decoded with ZXing. The decoded
		// text must equal the code the page shows, which in turn equals the server's serCode.
		Bitmap qr = ((BitmapDrawable) ((ImageView) info.findViewById(R.id.order_info_qrcode)).getDrawable()).getBitmap();
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
		assertEquals(serCode, new QRCodeReader().decode(image).getText());
	}

	@Test
	public void booksAndChangesTheAppointment() throws Exception {
		loggedIn();
		String id = order("101");
		server.confirmPay(id);
		OrderActivity1 orders = orders();
		waitUntil(() -> "未服务".equals(label(orders, ALL, "洗车")));
		// A paid, unserved row offers booking on btn1, and the detail screen's button then opens
		// the appointment popup.
		assertEquals("预约", ((TextView) row(orders, ALL, "洗车").findViewById(R.id.order_item_btn1)).getText().toString());
		click(row(orders, ALL, "洗车"), R.id.order_item_btn1);
		OrderInfoActivity info = next(orders, OrderInfoActivity.class);
		// DatePicker months count from zero, so the month 4 set below becomes 05 in the stored
		// appointTime.
		View popup = appointmentPopup(info);
		((DatePicker) popup.findViewById(R.id.ser_popup_date)).updateDate(2030, 4, 6);
		pickTime(popup, 9, 30);
		click(popup, R.id.ser_popup_confirm);
		waitUntil(info::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
		assertEquals("2030-05-06 09:30:00", orderInfo(id).getString("appointTime"));

		// A fresh list shows the order as booked. The popup starts from the stored time, and
		// changing only the hour to 14 rebooks it with minute 00.
		OrderActivity1 again = orders();
		waitUntil(() -> "已预约".equals(label(again, ALL, "洗车")));
		click(row(again, ALL, "洗车"), R.id.order_item_btn1);
		info = next(again, OrderInfoActivity.class);
		assertEquals("更改预约", text(info, R.id.order_info_btn));
		popup = appointmentPopup(info);
		assertEquals("2030-05-06 09:30:00", ((TextView) popup.findViewById(R.id.ser_popup_text)).getText().toString());
		pickTime(popup, 14, 0);
		click(popup, R.id.ser_popup_confirm);
		waitUntil(info::isFinishing);
		assertEquals("2030-05-06 14:00:00", orderInfo(id).getString("appointTime"));
	}

	@Test
	public void changesOnlyTheMinuteOfAnAppointment() throws Exception {
		loggedIn();
		String id = order("101");
		server.confirmPay(id);
		// Booking is posted straight to the server, so the popup has to read the booked time back,
		// with hour 9.
		post("owner/order/BookOrder.do", "ownerId", ownerId(), "serOrderId", id, "bookDate", "2030-05-06 09:30:00");
		OrderActivity1 orders = orders();
		waitUntil(() -> "已预约".equals(label(orders, ALL, "洗车")));
		click(row(orders, ALL, "洗车"), R.id.order_item_btn1);
		OrderInfoActivity info = next(orders, OrderInfoActivity.class);
		TimePicker time = (TimePicker) appointmentPopup(info).findViewById(R.id.ser_popup_time);
		assertEquals(9, time.getHour());
		// Minute 45 differs from the booked 30, so a single change is enough here, unlike in
		// pickTime.
		time.setMinute(45);
		click(popup().getContentView(), R.id.ser_popup_confirm);
		waitUntil(info::isFinishing);
		assertEquals("2030-05-06 09:45:00", orderInfo(id).getString("appointTime"));
	}

	@Test
	public void ratesAServedOrderOnceItHasStarsAndText() throws Exception {
		loggedIn();
		String id = order("101");
		server.confirmPay(id);
		server.serve(id);
		OrderActivity1 orders = orders();
		// A served order sits in the to-rate tab, and btn2 there opens the comment screen.
		waitUntil(() -> "已服务".equals(label(orders, TO_RATE, "洗车")));
		click(row(orders, TO_RATE, "洗车"), R.id.order_item_btn2);
		OrderCommentActivity comment = next(orders, OrderCommentActivity.class);
		View root = comment.getWindow().getDecorView();
		// Submitting checks the stars first and then the text. Only with both does it post the
		// rating and finish, after which the server reports isScored "1".
		click(root, R.id.comment_btn);
		assertEquals("请评分", toast());
		((RatingBar) comment.findViewById(R.id.comment_ratingbar)).setRating(4);
		click(root, R.id.comment_btn);
		assertEquals("请填写评论", toast());
		((EditText) comment.findViewById(R.id.comment_edit)).setText("洗得很干净");
		click(root, R.id.comment_btn);
		waitUntil(comment::isFinishing);
		assertEquals("评价成功！", toast());
		assertEquals("1", orderInfo(id).getString("isScored"));
	}

	/** The order list as the user tab opens it, with all five tabs' lists requested. */
	private OrderActivity1 orders() {
		return start(OrderActivity1.class, intent(OrderActivity1.class));
	}

	private static ListView list(OrderActivity1 a, int tab) {
		// The lookup returns null until the pager has created that page, and the null carries
		// through to row and names.
		MyOrderFragment f = (MyOrderFragment) a.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.price_viewpager + ":" + tab);
		return f == null ? null : f.lv;
	}

	/** The shown row of a tab's list whose order has that name, or null. */
	private static View row(OrderActivity1 a, int tab, String orderName) {
		ListView lv = list(a, tab);
		// Only the list's child views are scanned, that is the rows currently laid out, not the
		// adapter's data. A row outside the shown area therefore reads as absent.
		for (int i = 0; lv != null && i < lv.getChildCount(); i++) {
			TextView name = (TextView) lv.getChildAt(i).findViewById(R.id.market_layout_tx1);
			if (name != null && name.getText().toString().equals(orderName))
				return lv.getChildAt(i);
		}
		return null;
	}

	private static String label(OrderActivity1 a, int tab, String orderName) {
		View row = row(a, tab, orderName);
		// market_layout_tx2 is the row's status label; the order name is in market_layout_tx1.
		return row == null ? null : ((TextView) row.findViewById(R.id.market_layout_tx2)).getText().toString();
	}

	private static String names(OrderActivity1 a, int tab) {
		List<String> names = new ArrayList<String>();
		ListView lv = list(a, tab);
		for (int i = 0; lv != null && i < lv.getChildCount(); i++) {
			TextView name = (TextView) lv.getChildAt(i).findViewById(R.id.market_layout_tx1);
			if (name != null)
				names.add(name.getText().toString());
		}
		// List.toString gives the "[a, b]" form, so "[]" means no row is shown, including when the
		// fragment does not exist yet.
		return names.toString();
	}

	private static View appointmentPopup(OrderInfoActivity info) {
		click(info.getWindow().getDecorView(), R.id.order_info_btn);
		// The application's latest popup window is taken to be the one the button has just opened.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** The picker starts at the current or the booked time and reports only changes, so the minute is moved twice. */
	private static void pickTime(View popup, int hour, int minute) {
		TimePicker time = (TimePicker) popup.findViewById(R.id.ser_popup_time);
		time.setHour(hour);
		// For minute 30 this sets 31 and then 30. For minute 0 it sets 1 and then 0, so a change
		// is reported even when the picker already showed the target minute.
		time.setMinute((minute + 1) % 60);
		time.setMinute(minute);
	}

	/** A new order of one of merchant 1's or 4's fixed-price services; its id. */
	private static String order(String entSerId) throws Exception {
		// The first digit of the item id is used as the merchant id, so 101 gives entId "1" and
		// 402 gives entId "4".
		String reply = post("owner/order/CreateOrder.do", "ownerId", ownerId(), "entId", entSerId.substring(0, 1), "itemId", entSerId,
				"orderType", "1");
		return new JSONObject(reply).getJSONObject("orderInfo").getString("serOrderId");
	}

	/** The order as the server keeps it. */
	private static JSONObject orderInfo(String serOrderId) throws Exception {
		String reply = post("owner/order/QueryOrderById.do", "ownerId", ownerId(), "serOrderId", serOrderId);
		return new JSONObject(reply).getJSONObject("orderInfo");
	}

	private static String status(String serOrderId) throws Exception {
		return orderInfo(serOrderId).getString("status");
	}

	private static String ownerId() {
		return Util.getOwnerId(RuntimeEnvironment.getApplication(), false);
	}
}
