/*
 * Drives the garage screens end to end against the test server: listing and paging an owner's
 * cars, choosing a default car from home, adding a car through the brand, series, model and
 * car-info screens, editing, deleting, and choosing a car for a purchase. Cars are mostly created
 * by posting straight to the server through addCar, so each screen under test starts with known
 * rows. Helpers read rows through the list's own adapter and always shift indexes by the header
 * count, so row 0 means the first car. owner() must run before addCar or any post that needs
 * ownerId.
 */
package com.evlalio.carkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evlalio.data.HttpCache;
import com.evlalio.global.Global;
import com.evlalio.util.Util;
import com.evlalio.view.LoadListView;
import com.evlalio.view.MyLetterListView;

import kankan.wheel.widget.WheelView;

public class GarageTest extends AppTestBase {
	/**
	 * Set by owner() and sent with every direct server call; tests that skip owner() leave it
	 * null.
	 */
	private String ownerId;

	@Test
	public void listsMyCarsTwelveAPageAndLoadsTheNextPage() throws Exception {
		owner();
		// Thirteen cars is one more than a page of twelve, so exactly one car is left for the
		// second page.
		for (int i = 0; i < 13; i++)
			addCar("1101", "京A-" + (10000 + i));
		GarageActivity garage = garage(2, 12);
		assertEquals("京A-10000", rowText(garage, 0, R.id.market_layout_tx1));
		assertEquals("奥迪  奥迪A4L", rowText(garage, 0, R.id.market_layout_tx2));
		LoadListView lv = list(garage);
		// The last adapter position lies past the twelve car rows, so it is the footer. Clicking
		// it asks for the second page, which brings the count to 13 and puts 京A-10012 in row 12.
		lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).performClick();
		waitUntil(() -> cars(garage) == 13);
		assertEquals("京A-10012", rowText(garage, 12, R.id.market_layout_tx1));
	}

	@Test
	public void setsTheDefaultCarFromHomeAndHomeShowsIt() throws Exception {
		owner();
		addCar("1101", "京A-11111");
		addCar("4101", "京B-22222");
		ActivityController<MainActivity> main = main();
		View carBlock = main.get().findViewById(R.id.homepage_car_layout);
		// The home car block fills in asynchronously, so the test waits for the first car added to
		// show before going on.
		waitUntil(() -> text(main.get(), R.id.homepage_car_number).equals("京A-11111"));

		carBlock.performClick();
		GarageActivity garage = next(main.get(), GarageActivity.class);
		waitUntil(() -> cars(garage) == 2);
		// Row 1 is the second car. Choosing it finishes the garage, and home only shows the new
		// default after its pause and resume cycle.
		clickRow(garage, 1);
		waitUntil(garage::isFinishing);
		main.pause().resume();
		waitUntil(() -> text(main.get(), R.id.homepage_car_number).equals("京B-22222"));
		// The default is checked by model id in Global.defaultCar, not only on screen.
		assertEquals("4101", Global.defaultCar.get("carModelId").toString());
	}

	@Test
	public void addsACarThroughBrandSeriesModelPlateMileageAndMonth() throws Exception {
		owner();
		GarageActivity garage = garage(2, 0);
		click(garage.getWindow().getDecorView(), R.id.top_right_txt);
		AddCarActivity add = next(garage, AddCarActivity.class);
		ListView brands = (ListView) add.findViewById(R.id.add_car_brand_lv);
		waitUntil(() -> brands.getAdapter() != null && brands.getAdapter().getCount() == 5);
		// Touching D selects the brand under that letter, which the next line checks by name.
		touchLetter(add, "D");
		assertEquals("大众", itemName(brands, brands.getSelectedItemPosition()));
		// Position 3 is the brand just selected. Clicking it swaps the same list to that brand's
		// series, which is why position() then searches series names.
		brands.performItemClick(null, 3, 3);
		waitUntil(() -> position(brands, "朗逸") >= 0);
		brands.performItemClick(null, position(brands, "朗逸"), 0);
		ListView models = (ListView) add.findViewById(R.id.add_car_model_lv);
		waitUntil(() -> models.getAdapter() != null && models.getAdapter().getCount() == 1);
		assertEquals("2015款 1.6L 自动舒适版", itemName(models, 0));
		models.performItemClick(null, 0, 0);
		CarInfoActivity info = next(add, CarInfoActivity.class);
		Intent infoIntent = info.getIntent();

		setText(info, R.id.car_info_no, "1234");
		setText(info, R.id.car_info_distance, "5000");
		click(info.getWindow().getDecorView(), R.id.car_info_save);
		// A four-character plate is rejected on save with a toast.
		assertEquals("请填写正确车牌号", toast());
		setText(info, R.id.car_info_no, "12a456");
		// The field keeps only five characters, so 12a456 is cut to 12a45; the garage later shows
		// it in upper case.
		assertEquals("12a45", text(info, R.id.car_info_no));
		click(info.getWindow().getDecorView(), R.id.car_info_car_no_layout);
		// On the plate popup, left wheel index 1 picks Global.province[1] and right index 0 picks
		// A, giving the prefix checked at the end.
		wheels(1, 0);
		click(info.getWindow().getDecorView(), R.id.car_info_buy_date_layout);
		// The year wheel index is the year minus 1990, so index 0 is 1990, and month index 0 is
		// 01. The current year is set first to check that the text follows each turn.
		wheels(Calendar.getInstance().get(Calendar.YEAR) - 1990, 0);
		assertEquals(Calendar.getInstance().get(Calendar.YEAR) + "年01月", text(info, R.id.car_info_buy_date));
		// 2014 - 1990 = 24 selects 2014, and month index 2 selects 03, which the server then
		// stores as 2014-03-01.
		wheels(2014 - 1990, 2);
		assertEquals("2014年03月", text(info, R.id.car_info_buy_date));
		click(info.getWindow().getDecorView(), R.id.car_info_save);
		waitUntil(info::isFinishing);

		// Results are handed back by hand, one screen at a time. The car-info result finishes the
		// add screen, and the add result makes the garage reload its list.
		shadowOf(add).receiveResult(infoIntent, Activity.RESULT_OK, null);
		assertTrue(add.isFinishing());
		shadowOf(garage).receiveResult(add.getIntent(), Activity.RESULT_OK, null);
		waitUntil(() -> cars(garage) == 1);
		assertEquals(Global.province[1] + "A-12A45", rowText(garage, 0, R.id.market_layout_tx1));
		assertEquals("大众  朗逸", rowText(garage, 0, R.id.market_layout_tx2));
		assertTrue(rowText(garage, 0, R.id.market_layout_tx3).endsWith(" 5000"));
		// The buy month is also checked in the server's own car list.
		assertTrue(post("owner/GetCarList.do", "ownerId", ownerId, "pageNum", "1").contains("\"buytime\":\"2014-03-01\""));
	}

	@Test
	public void keepsABrandsSeriesWhenAnotherBrandAnswersLate() throws Exception {
		AddCarActivity add = start(AddCarActivity.class, intent(AddCarActivity.class));
		ListView brands = (ListView) add.findViewById(R.id.add_car_brand_lv);
		waitUntil(() -> brands.getAdapter() != null && brands.getAdapter().getCount() == 5);
		// Audi's series come late: it is left for Volkswagen before they arrive.
		CountDownLatch audi = server.slow("owner/QuerySeriesByTopBrand", "carBrandId", "1");
		// Position 0 is the brand whose series reply is being held.
		brands.performItemClick(null, 0, 0);
		// The back arrow returns from series to the five brands without finishing the screen.
		click(add.getWindow().getDecorView(), R.id.top_left_img);
		waitUntil(() -> brands.getAdapter().getCount() == 5);
		brands.performItemClick(null, 3, 3);
		waitUntil(() -> position(brands, "朗逸") >= 0);
		// The held reply is released only after the second brand's series are shown. answered()
		// lets it arrive, and the list must still hold 朗逸.
		audi.countDown();
		answered();
		assertTrue(position(brands, "朗逸") >= 0);
	}

	@Test
	public void reopensTheBrandListFromItsCacheWithinTenMinutes() throws Exception {
		owner();
		GarageActivity garage = garage(2, 0);
		click(garage.getWindow().getDecorView(), R.id.top_right_txt);
		AddCarActivity add = next(garage, AddCarActivity.class);
		ListView brands = (ListView) add.findViewById(R.id.add_car_brand_lv);
		waitUntil(() -> brands.getAdapter() != null && brands.getAdapter().getCount() == 5);
		// Finishing the first add screen leaves the brand list cached for the next one.
		add.finish();

		click(garage.getWindow().getDecorView(), R.id.top_right_txt);
		AddCarActivity again = next(garage, AddCarActivity.class);
		// The newest request pool has no tasks, so the second screen filled its five brands
		// without asking the server.
		assertEquals(0, Requests.pools.get(Requests.pools.size() - 1).getTaskCount());
		assertEquals(5, ((ListView) again.findViewById(R.id.add_car_brand_lv)).getAdapter().getCount());
	}

	@Test
	public void editsACarsMileage() throws Exception {
		owner();
		addCar("1101", "京A-11111");
		GarageActivity garage = garage(2, 1);
		clickRow(garage, 0);
		CarInfoActivity info = next(garage, CarInfoActivity.class);
		// The fields are prefilled from the car addCar created: the plate is split into its 京A
		// prefix and 11111, and buytime 2014-03-01 is shown as 2014年03月.
		assertEquals("京A", text(info, R.id.car_info_car_no_province));
		assertEquals("11111", text(info, R.id.car_info_no));
		assertEquals("2014年03月", text(info, R.id.car_info_buy_date));
		setText(info, R.id.car_info_distance, "23000");
		click(info.getWindow().getDecorView(), R.id.car_info_save);
		waitUntil(info::isFinishing);

		// Handing the result back makes the garage reload, which shows the new mileage in the
		// third text.
		shadowOf(garage).receiveResult(info.getIntent(), Activity.RESULT_OK, null);
		waitUntil(() -> rowText(garage, 0, R.id.market_layout_tx3).endsWith(" 23000"));
	}

	@Test
	public void deletesACarByLongPressAndReportsACarAlreadyGone() throws Exception {
		owner();
		addCar("1101", "京A-11111");
		addCar("4101", "京B-22222");
		// Long-press deletion is exercised with the garage opened with flag 1.
		GarageActivity garage = garage(1, 2);
		longPressRow(garage, 0);
		// In this dialog the negative button is the one that deletes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitUntil(() -> cars(garage) == 1);
		assertEquals("京B-22222", rowText(garage, 0, R.id.market_layout_tx1));

		// The last car is deleted on the server directly, so the next delete from the list meets a
		// car the server no longer has and must show its error toast.
		post("owner/DeletCar.do", "ownerId", ownerId, "carId", rowCarId(garage, 0));
		longPressRow(garage, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitUntil(() -> "车辆信息不存在".equals(toast()));
	}

	@Test
	public void picksACarForAPurchase() throws Exception {
		owner();
		addCar("1101", "京A-11111");
		addCar("4201", "京B-22222");
		main();
		// main() loads the default car, which the purchase screen needs before it shows its car
		// chooser.
		waitUntil(() -> Global.defaultCar != null);
		MerchandiseActivity service = start(MerchandiseActivity.class,
				intent(MerchandiseActivity.class).putExtra("entId", "1").putExtra("id", "102").putExtra("type", "1"));
		waitUntil(() -> service.findViewById(R.id.merchandise_car_choose).isShown());
		click(service.getWindow().getDecorView(), R.id.merchandise_car_choose);
		Intent pick = shadowOf(service).peekNextStartedActivity();
		// The chooser opens the garage with flag 3. In that mode the add button is hidden and a
		// row click returns the car at once.
		assertEquals(3, pick.getIntExtra("flag", 0));
		GarageActivity garage = next(service, GarageActivity.class);
		waitUntil(() -> cars(garage) == 2);
		assertEquals(View.INVISIBLE, garage.findViewById(R.id.top_right_txt).getVisibility());
		clickRow(garage, 1);
		// No wait is needed because the garage finishes within the row click.
		assertTrue(garage.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(garage).getResultCode());

		// Passing the garage's result intent back switches the purchase to the second car, whose
		// series and price are then shown.
		shadowOf(service).receiveResult(pick, Activity.RESULT_OK, shadowOf(garage).getResultIntent());
		assertEquals("京B-22222", text(service, R.id.merchandise_car_no));
		assertEquals("途观", text(service, R.id.merchandise_car_name));
		waitUntil(() -> text(service, R.id.merchandise_info_price).contains("398"));
	}

	/**
	 * Logs in through the base class and keeps the owner id the app stored for that login.
	 */
	private void owner() throws Exception {
		loggedIn();
		ownerId = Util.getOwnerId(RuntimeEnvironment.getApplication(), false);
	}

	/**
	 * Adds a car through the server API rather than the screens, with mileage 1000 and buytime
	 * 2014-03-01 that later assertions read back, and returns the server's carId.
	 */
	private String addCar(String modelId, String carNo) throws Exception {
		String reply = post("owner/AddNewCar.do", "ownerId", ownerId, "carModelId", modelId, "carNo", carNo,
				"mileage", "1000", "buytime", "2014-03-01");
		return new JSONObject(reply).getString("carId");
	}

	private ActivityController<MainActivity> main() throws Exception {
		// Caches a current city under the same CurrentCity key the splash screen checks in
		// LauncherTest before it routes to main.
		new HttpCache().setCache("CurrentCity", "{\"regionId\":\"110100\",\"regionName\":\"北京\"}",
				RuntimeEnvironment.getApplication());
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
				intent(MainActivity.class)).setup();
		settle();
		return c;
	}

	/**
	 * Waits for both the expected row count and a set adapter. Because cars() reports 0 while the
	 * adapter is null, a zero-row garage is only returned once the list has actually been bound.
	 */
	private GarageActivity garage(int flag, int rows) throws Exception {
		GarageActivity g = start(GarageActivity.class, intent(GarageActivity.class).putExtra("flag", flag));
		waitUntil(() -> cars(g) == rows && list(g).getAdapter() != null);
		settle();
		return g;
	}

	private static LoadListView list(GarageActivity g) {
		return (LoadListView) g.findViewById(R.id.garage_listview);
	}

	private static int cars(GarageActivity g) {
		LoadListView lv = list(g);
		// Adapter count minus header and footer views. With a null adapter the answer is 0, so
		// conditions can be polled before loading ends.
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	private static String rowText(GarageActivity g, int row, int id) {
		LoadListView lv = list(g);
		// getView with a null convert view binds a fresh row, so the text read is what the adapter
		// would show for that car.
		View v = lv.getAdapter().getView(row + lv.getHeaderViewsCount(), null, lv);
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	private static String rowCarId(GarageActivity g, int row) {
		LoadListView lv = list(g);
		// Adapter items are maps, and carId is what the direct delete call needs.
		return ((java.util.Map<String, Object>) lv.getAdapter().getItem(row + lv.getHeaderViewsCount())).get("carId").toString();
	}

	private static void clickRow(GarageActivity g, int row) {
		LoadListView lv = list(g);
		// The position includes the headers, while the id argument carries the plain row index.
		lv.performItemClick(null, row + lv.getHeaderViewsCount(), row);
	}

	private static void longPressRow(GarageActivity g, int row) {
		LoadListView lv = list(g);
		// Calls the long-click listener directly with a null view, so the listener must not rely
		// on the view.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, row + lv.getHeaderViewsCount(), row);
	}

	@SuppressWarnings("unchecked")
	private static String itemName(ListView lv, int position) {
		java.util.Map<String, Object> m = (java.util.Map<String, Object>) lv.getAdapter().getItem(position);
		// Brand, series and model items carry different name keys, so one helper serves all three
		// list levels; the keys are tried in that order.
		Object name = m.containsKey("carBrandName") ? m.get("carBrandName")
				: m.containsKey("carSeriesName") ? m.get("carSeriesName") : m.get("modelName");
		return name.toString();
	}

	private static int position(ListView lv, String name) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (itemName(lv, i).equals(name))
				return i;
		// Returns -1 when the name is absent, so callers can wait for it to appear.
		return -1;
	}

	/** Touches the A-Z bar at a letter. */
	private static void touchLetter(AddCarActivity add, String letter) throws Exception {
		MyLetterListView bar = (MyLetterListView) add.findViewById(R.id.add_car_brand_mllv);
		// The bar is split into 26 equal bands. For D, at index 3, y = height × 3.5 / 26, the
		// middle of the fourth band.
		float y = bar.getHeight() * ("ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(letter) + 0.5f) / 26;
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point and time make a single touch.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, y, 0));
		settle();
	}

	/** Turns the two wheels of the popup just opened. */
	private static void wheels(int left, int right) {
		// Only the most recent popup is read, so the wheels must belong to the popup the preceding
		// click opened.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((WheelView) popup.getContentView().findViewById(R.id.wheelview_left)).setCurrentItem(left);
		((WheelView) popup.getContentView().findViewById(R.id.wheelview_right)).setCurrentItem(right);
	}
}
