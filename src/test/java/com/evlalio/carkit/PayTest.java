/*
 * Robolectric tests for PayActivity and PaySuccessActivity. payScreen creates an order for item
 * 101 on the server and opens the pay screen with the CreateOrder reply as its objs extra. From
 * there the tests apply a coupon or a red packet, switch between the three pay-method rows and
 * confirm. Each test checks the shown price, the next activity and the order status the server
 * then reports. The Alipay PayTask answers with whatever setTestResult gives it. The union pay
 * activity is built for real so that its result can be handed back to the pay screen.
 */
package com.evlalio.carkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.evlalio.util.Util;

public class PayTest extends AppTestBase {
	@Test
	public void paysWithTheChosenMethodAndCouponAtTheFinalPrice() throws Exception {
		PayActivity pay = payScreen();
		assertEquals("¥30", text(pay, R.id.pay_confirm_price));
		// The one available coupon takes the price from 30 to 5.
		pick(pay, R.id.pay_yhq_lv);
		answered();
		assertEquals("¥5", text(pay, R.id.pay_confirm_price));
		click(root(pay), R.id.pay_type2);
		answered();
		assertEquals("支付宝支付", text(pay, R.id.pay_type_txt2));
		// A status of 9000 is taken as paid. The result is cleared in finally so the next tests
		// get the unpaid answer again.
		PayTask.setTestResult("resultStatus={9000};memo={};result={}");
		try {
			click(root(pay), R.id.pay_confirm_btn);
			waitUntil(pay::isFinishing);
		} finally {
			PayTask.setTestResult(null);
		}
		PaySuccessActivity done = next(pay, PaySuccessActivity.class);
		// The success screen shows the amount actually charged, after the coupon.
		assertEquals("¥5", text(done, R.id.pay_success_price));
	}

	@Test
	public void eachPaymentStandInAnswersUnpaidAndTheAppSaysSo() throws Exception {
		PayActivity pay = payScreen();
		click(root(pay), R.id.pay_type2);
		// With no canned result, the Alipay row ends in the failure toast.
		click(root(pay), R.id.pay_confirm_btn);
		waitUntil(() -> "支付失败".equals(toast()));

		click(root(pay), R.id.pay_type3);
		assertEquals("微信支付", text(pay, R.id.pay_type_txt3));
		click(root(pay), R.id.pay_confirm_btn);
		waitUntil(() -> "未安装 微信".equals(toast()));

		click(root(pay), R.id.pay_type1);
		assertEquals("银联支付", text(pay, R.id.pay_type_txt1));
		click(root(pay), R.id.pay_confirm_btn);
		waitUntil(() -> shadowOf(pay).peekNextStartedActivityForResult() != null);
		// Union pay is started for a result. Building its activity from that same intent yields
		// the result code and data, which are delivered back below.
		IntentForResult unionPay = shadowOf(pay).getNextStartedActivityForResult();
		Activity standIn = Robolectric.buildActivity(com.unionpay.uppay.PayActivity.class, unionPay.intent).create().get();
		shadowOf(pay).receiveResult(unionPay.intent, shadowOf(standIn).getResultCode(), shadowOf(standIn).getResultIntent());
		assertEquals("用户取消了支付", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// After the cancel dialog, the server status stays at "1", not the "2" that the covered
		// payment reaches further down.
		assertEquals("1", status(serOrderId(pay)));
	}

	@Test
	public void aPayRowWithoutAMethodFromTheServerKeepsTheChosenOne() throws Exception {
		loggedIn();
		JSONObject objs = new JSONObject(createOrder());
		objs.getJSONArray("payMethodList").remove(2); // this server offers union pay and Alipay only
		PayActivity pay = start(PayActivity.class, intent(PayActivity.class).putExtra("ticketId", "").putExtra("objs", objs.toString()));
		answered();
		// With no third method from the server, the third row has empty text, and tapping it must
		// leave the selection unchanged.
		assertEquals("", text(pay, R.id.pay_type_txt3));
		click(root(pay), R.id.pay_type3);
		click(root(pay), R.id.pay_confirm_btn);
		// union pay, the first row, is still the chosen method
		waitUntil(() -> shadowOf(pay).peekNextStartedActivityForResult() != null);
		assertEquals(com.unionpay.uppay.PayActivity.class.getName(),
				shadowOf(pay).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void aRedPacketClaimedFromThePayScreenCoversTheWholeAmount() throws Exception {
		PayActivity pay = payScreen();
		assertEquals("去领取", text(pay, R.id.pay_no_hb));
		click(root(pay), R.id.pay_no_hb);
		// The claim screen is opened for a result. Of its two items, the one priced 30 is claimed
		// through item2, and the claim screen then sets RESULT_OK.
		IntentForResult claim = shadowOf(pay).getNextStartedActivityForResult();
		GetHbYhqActivity get = start(GetHbYhqActivity.class, claim.intent);
		GridView grid = (GridView) get.findViewById(R.id.get_hb_yhq_gridview);
		waitUntil(() -> grid.getChildCount() == 2);
		for (int i = 0; i < grid.getChildCount(); i++)
			if (((TextView) grid.getChildAt(i).findViewById(R.id.get_hb_yhq_item_price)).getText().toString().equals("¥30"))
				click(grid.getChildAt(i), R.id.get_hb_yhq_item2);
		waitUntil(() -> shadowOf(get).getResultCode() == Activity.RESULT_OK);

		// Returning OK with no data makes the pay screen list the claimed red packet. Picking it
		// covers all 30, so the price reads 0 and confirming completes the order with status "2".
		shadowOf(pay).receiveResult(claim.intent, Activity.RESULT_OK, null);
		waitUntil(() -> text(pay, R.id.pay_no_hb_txt).equals("1个红包可用"));
		pick(pay, R.id.pay_hb_lv);
		waitUntil(() -> text(pay, R.id.pay_confirm_price).equals("¥0"));
		click(root(pay), R.id.pay_confirm_btn);
		waitUntil(pay::isFinishing);
		next(pay, PaySuccessActivity.class);
		assertEquals("2", status(serOrderId(pay)));
	}

	@Test
	public void paysAtTheStoreAndShowsTheOrder() throws Exception {
		PayActivity pay = payScreen();
		// Paying at the store finishes the pay screen and opens the order detail, which is not yet
		// booked.
		click(root(pay), R.id.pay_after_btn);
		waitUntil(pay::isFinishing);
		OrderInfoActivity order = next(pay, OrderInfoActivity.class);
		assertEquals("洗车", text(order, R.id.market_layout_tx1));
		assertEquals("立即预约", text(order, R.id.order_info_btn));
	}

	@Test
	public void afterPaymentOpensTheOrderOnceConfirmedOrGoesHome() throws Exception {
		loggedIn();
		String id = new JSONObject(createOrder()).getJSONObject("orderInfo").getString("serOrderId");
		Intent paid = intent(PaySuccessActivity.class).putExtra("payAmt", "¥30").putExtra("serOrderId", id);
		PaySuccessActivity done = start(PaySuccessActivity.class, paid);
		click(root(done), R.id.pay_success_order_info);
		// Until the server confirms payment, the order link only shows a toast. Once confirmPay
		// has run, the same link opens the detail and finishes.
		waitUntil(() -> "后台正在审核订单状态".equals(toast()));

		server.confirmPay(id);
		click(root(done), R.id.pay_success_order_info);
		waitUntil(done::isFinishing);
		OrderInfoActivity order = next(done, OrderInfoActivity.class);
		assertEquals(id, text(order, R.id.order_info_no));
		assertEquals("未使用", text(order, R.id.order_info_use));

		// On a fresh success screen, the back button goes home with CLEAR_TOP set and finishes
		// this screen.
		done = start(PaySuccessActivity.class, paid);
		click(root(done), R.id.pay_success_order_back);
		Intent home = shadowOf(done).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(done.isFinishing());
	}

	/** A new owner's order for the 30-yuan car wash at merchant 1, on the pay screen as CreateOrder's callers open it. */
	private PayActivity payScreen() throws Exception {
		loggedIn();
		Intent i = intent(PayActivity.class).putExtra("ticketId", "").putExtra("objs", createOrder());
		PayActivity pay = start(PayActivity.class, i);
		answered();
		// This check also makes sure the coupon reply has arrived before the test acts.
		assertEquals("1张优惠券可用", text(pay, R.id.pay_no_yhq_txt));
		return pay;
	}

	private static String createOrder() {
		// This is the same request as OrderTest.order for item 101 at merchant 1. The raw reply is
		// used unchanged as the objs extra.
		return post("owner/order/CreateOrder.do", "ownerId", ownerId(), "entId", "1", "itemId", "101", "orderType", "1");
	}

	private static String ownerId() {
		return Util.getOwnerId(RuntimeEnvironment.getApplication(), false);
	}

	private static String serOrderId(PayActivity pay) throws Exception {
		// The order id is read from the objs extra, that is, from the reply the screen was opened
		// with.
		return new JSONObject(pay.getIntent().getStringExtra("objs")).getJSONObject("orderInfo").getString("serOrderId");
	}

	private static String status(String serOrderId) throws Exception {
		String reply = post("owner/order/QueryOrderById.do", "ownerId", ownerId(), "serOrderId", serOrderId);
		return new JSONObject(reply).getJSONObject("orderInfo").getString("status");
	}

	/** Taps the first ticket of a list. */
	private static void pick(Activity a, int listId) {
		ListView lv = (ListView) a.findViewById(listId);
		// The click uses position 0 and id 0, with a row view built fresh from the adapter for it.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
	}

	private static View root(Activity a) {
		return a.getWindow().getDecorView();
	}
}
