/*
 * Robolectric tests for MerchandiseActivity, the item page. Type "1" opens a service, type "2" a
 * package and type "3" an item bought straight away. The tests check what the page shows, how a
 * service's price follows the chosen car, how a package's price follows the chosen section, and
 * where the buy button leads. Tests that need a login first call ownerWithCars, because pricing
 * and buying depend on Global.defaultCar. Every page is opened through item, which returns only
 * once the merchant name has loaded. A car change is simulated by starting GarageActivity with the
 * page's own outgoing intent and feeding GarageActivity's result back into the page.
 */
package com.evlalio.carkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evlalio.global.Global;
import com.evlalio.util.Util;

public class MerchandiseTest extends AppTestBase {

	/** A logged-in owner with cars of the given models, the first the default one the login fetched. */
	private void ownerWithCars(String... carModelIds) throws Exception {
		// The raw Login.do post comes before the app's own login because AddNewCar.do needs the
		// ownerId, and only the login reply carries it.
		registerOwner("13800000001", "abc123");
		String ownerId = new JSONObject(post("owner/Login.do", "mobileNo", "13800000001", "password", "abc123"))
				.getJSONObject("ownerInfo").getString("ownerId");
		// Car i gets a plate ending in i, so the second model passed (index 1) is the car whose
		// plate ends in 1, the one the picking tests select.
		for (int i = 0; i < carModelIds.length; i++)
			post("owner/AddNewCar.do", "ownerId", ownerId, "carModelId", carModelIds[i], "carNo", "京A1234" + i, "mileage",
					"12000", "buytime", "2015-06-01");
		// The app logs in only after the cars exist, so the default car it fetches is the first
		// one added. With no models there is no default car to wait for, hence the length check.
		login("13800000001", "abc123");
		if (carModelIds.length > 0)
			waitUntil(() -> Global.defaultCar != null);
	}

	/** The item page as the lists open it, its details and merchant loaded. */
	private MerchandiseActivity item(String type, String id, String merchant) throws Exception {
		MerchandiseActivity m = start(MerchandiseActivity.class,
				intent(MerchandiseActivity.class).putExtra("type", type).putExtra("id", id));
		// Waiting on the merchant name marks the item's reply as arrived, and settle is called
		// once more before the page is handed back for assertions.
		waitUntil(() -> text(m, R.id.merchandise_market_name).equals(merchant));
		settle();
		return m;
	}

	private static void tap(Activity a, int id) {
		click(a.getWindow().getDecorView(), id);
	}

	private static boolean shown(Activity a, int id) {
		// Only VISIBLE counts as shown, so INVISIBLE and GONE both read as hidden.
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void showsAServiceWithItsReviewsAndMerchant() throws Exception {
		// No owner is logged in here, so the page is checked without any car.
		MerchandiseActivity m = item("1", "101", "车之家汽车服务中心望京店");
		assertEquals("洗车(五座轿车)", text(m, R.id.merchandise_info_name));
		assertEquals("¥30", text(m, R.id.merchandise_info_price));
		assertEquals("¥45", text(m, R.id.merchandise_info_price_old));
		assertEquals("车身外部清洗，轮毂清洁，吸尘", text(m, R.id.merchandise_ser_body));
		assertEquals("北京市朝阳区望京街10号", text(m, R.id.merchandise_market_loc));
		assertEquals("评价(2)", text(m, R.id.merchandise_comment));
		// merchandise_info_zc is hidden for this service and shown for the package opened below,
		// so it distinguishes the two item types.
		assertTrue(!shown(m, R.id.merchandise_info_zc));

		tap(m, R.id.merchandise_comment);
		ListView comments = (ListView) m.findViewById(R.id.merchandise_comment_listview);
		// Tapping the comment label shows the list with one row per comment, matching the count of
		// 2 in the label.
		assertTrue(comments.getVisibility() == View.VISIBLE && comments.getAdapter().getCount() == 2);
		tap(m, R.id.merchandise_loc);
		// The location row must start BaiduMapActivity with isOne set. The false default passed to
		// getBooleanExtra makes a missing extra fail the check.
		Intent map = shadowOf(m).getNextStartedActivity();
		assertEquals(BaiduMapActivity.class.getName(), map.getComponent().getClassName());
		assertTrue(map.getBooleanExtra("isOne", false));

		MerchandiseActivity pack = item("2", "1012", "车之家汽车服务中心望京店");
		assertEquals("全年洗车卡12次", text(pack, R.id.merchandise_info_name));
		assertTrue(shown(pack, R.id.merchandise_info_zc));
	}

	@Test
	public void pricesAServiceForTheChosenCarOrAPackageForTheChosenSection() throws Exception {
		// Models 1201 then 1101 are added, so the default car is 1201, which service 303 cannot
		// serve. The page therefore opens with the does-not-fit toast and an empty price.
		ownerWithCars("1201", "1101");
		MerchandiseActivity m = item("1", "303", "中关村汽修厂");
		assertEquals("该车型无法提供服务", toast());
		assertEquals("", text(m, R.id.merchandise_price));

		tap(m, R.id.merchandise_car_choose);
		// The chooser intent is taken from the shadow and replayed into a real GarageActivity, so
		// the result can later be delivered against that same request intent.
		Intent pick = shadowOf(m).getNextStartedActivity();
		GarageActivity garage = start(GarageActivity.class, pick);
		ListView cars = (ListView) garage.findViewById(R.id.garage_listview);
		// Only data rows are counted, with header and footer views excluded, so a count of 2 means
		// both cars are listed.
		waitUntil(() -> cars.getAdapter().getCount() - cars.getHeaderViewsCount() - cars.getFooterViewsCount() == 2);
		// Position headers+1 is the second car, model 1101, whose plate ends in 1.
		int saloon = cars.getHeaderViewsCount() + 1;
		assertEquals("京A12341", Util.getMapString((Map<String, Object>) cars.getAdapter().getItem(saloon), "carNo"));
		cars.performItemClick(cars.getAdapter().getView(saloon, null, cars), saloon, 1);
		assertTrue(garage.isFinishing());
		// The garage's result is delivered back to the page as the answer to the pick request, and
		// the page then reprices for model 1101 at 680.
		shadowOf(m).receiveResult(pick, Activity.RESULT_OK, shadowOf(garage).getResultIntent());
		waitUntil(() -> text(m, R.id.merchandise_price).equals("¥680"));
		assertEquals("京A12341", text(m, R.id.merchandise_car_no));

		// For a package, the section label reads as unchosen until a section is picked in the
		// sheet. Picking the second section (child 1) sets both the sheet price and the label to
		// 458. Confirming copies that price to the page and hides the sheet.
		MerchandiseActivity pack = item("2", "1011", "车之家汽车服务中心望京店");
		assertEquals("请选择", text(pack, R.id.merchandise_choose));
		tap(pack, R.id.merchandise_type_choose);
		assertTrue(shown(pack, R.id.merchandise_buy_choose));
		ViewGroup sections = (ViewGroup) pack.findViewById(R.id.merchandise_choose_pv);
		sections.getChildAt(1).performClick();
		assertEquals("¥458", text(pack, R.id.merchandise_buy_price));
		assertEquals("SUV", text(pack, R.id.merchandise_choose));
		tap(pack, R.id.merchandise_choose_buy_btn);
		assertTrue(!shown(pack, R.id.merchandise_buy_choose));
		assertEquals("¥458", text(pack, R.id.merchandise_price));
	}

	@Test
	public void buysNothingForACarPickedAfterAPricedOneWhenTheServiceDoesNotFitIt() throws Exception {
		// The order is reversed from the test above. Now 1101 is the default and service 303 is
		// priced at once, while the picked car with plate suffix 1 is model 1201, which the
		// service does not fit.
		ownerWithCars("1101", "1201");
		MerchandiseActivity m = item("1", "303", "中关村汽修厂");
		assertEquals("¥680", text(m, R.id.merchandise_price));
		tap(m, R.id.merchandise_car_choose);
		Intent pick = shadowOf(m).getNextStartedActivity();
		GarageActivity garage = start(GarageActivity.class, pick);
		ListView cars = (ListView) garage.findViewById(R.id.garage_listview);
		waitUntil(() -> cars.getAdapter().getCount() - cars.getHeaderViewsCount() - cars.getFooterViewsCount() == 2);
		int suv = cars.getHeaderViewsCount() + 1;
		assertEquals("京A12341", Util.getMapString((Map<String, Object>) cars.getAdapter().getItem(suv), "carNo"));
		cars.performItemClick(cars.getAdapter().getView(suv, null, cars), suv, 1);
		shadowOf(m).receiveResult(pick, Activity.RESULT_OK, shadowOf(garage).getResultIntent());
		// The toast appears once the new car's price check fails. Buying afterwards must not go
		// through at the earlier 680 but must show the same toast again.
		waitUntil(() -> "该车型无法提供服务".equals(toast()));
		tap(m, R.id.merchandise_buy_btn);
		answered();
		assertEquals("该车型无法提供服务", toast());
	}

	@Test
	public void buysAnItemNowOrStartsAnInquiryForAnUnpricedService() throws Exception {
		ownerWithCars("1101");
		// Type "3" skips car pricing, so the buy button leads straight to PayActivity with an
		// empty ticketId and the item's own price.
		MerchandiseActivity m = item("3", "1021", "车之家汽车服务中心望京店");
		tap(m, R.id.merchandise_buy_btn);
		waitUntil(() -> shadowOf(m).peekNextStartedActivity() != null);
		PayActivity pay = next(m, PayActivity.class);
		assertEquals("", pay.getIntent().getStringExtra("ticketId"));
		assertEquals("车载香薰", text(pay, R.id.pay_merchandise_name));
		assertEquals("¥68", text(pay, R.id.pay_order_price));

		// Service 103 has no price, so its buy button reads as an inquiry and opens
		// InquiryActivity with the service id as entSerId and isNeedBrief "1".
		MerchandiseActivity paint = item("1", "103", "车之家汽车服务中心望京店");
		assertEquals("询价", text(paint, R.id.merchandise_buy_btn));
		tap(paint, R.id.merchandise_buy_btn);
		InquiryActivity inquiry = next(paint, InquiryActivity.class);
		assertEquals("103", inquiry.getIntent().getStringExtra("entSerId"));
		assertEquals("1", inquiry.getIntent().getStringExtra("isNeedBrief"));
	}

	@Test
	public void refusesToBuyWithoutADefaultCar() throws Exception {
		// No models are added, so there is no default car and buying stops at a toast.
		ownerWithCars();
		MerchandiseActivity m = item("3", "1021", "车之家汽车服务中心望京店");
		tap(m, R.id.merchandise_buy_btn);
		assertEquals("请添加默认车辆信息", toast());
		// settle runs first so that an activity started late would still be caught by the null
		// check.
		settle();
		assertTrue(shadowOf(m).getNextStartedActivity() == null);
	}
}
