/*
 * Drives the Home tab of MainActivity against the test server: its flipping top banners, bottom
 * promotion, shortcut grid, last-visited merchant, QR scanning, and the merchant lists that the
 * Home tab and the search screen share. Each test first seeds the current city in HttpCache
 * through home(), so MainActivity starts straight onto Home, and then settles. It clicks a view
 * and reads the next started intent to check where the click leads. scan() and frame() build a
 * real QR image and feed it to CaptureActivity's shadowed camera as one NV21 preview frame, so
 * decoding runs end to end.
 */
package com.evlalio.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.evlalio.carkit.AppTestBase;
import com.evlalio.carkit.EntListActivity;
import com.evlalio.carkit.MainActivity;
import com.evlalio.carkit.MarketInfoActivity;
import com.evlalio.carkit.MerchandiseActivity;
import com.evlalio.carkit.MoreActivity;
import com.evlalio.carkit.R;
import com.evlalio.carkit.SearchActivity;
import com.evlalio.data.HttpCache;
import com.evlalio.global.Global;
import com.evlalio.util.Util;
import com.evlalio.view.AdImageView;
import com.evlalio.view.LoadListView;
import com.evlalio.zxing.CaptureActivity;
import com.evlalio.zxing.encode.QRCodeEncoder;

public class HomepageFragmentTest extends AppTestBase {

	@Test
	public void topBannersFlipAndOpenTheirTargetByType() throws Exception {
		// The adapter can fill the ad layout only after the banner reply arrives, so the test
		// waits for the AdImageView before looking inside it.
		MainActivity main = home();
		ViewGroup adLayout = (ViewGroup) main.findViewById(R.id.homepage_ad_layout);
		waitUntil(() -> adLayout.getChildCount() == 1);
		AdImageView ads = (AdImageView) adLayout.getChildAt(0);
		// Robolectric never tells the window it has become visible, which the flipper waits for.
		main.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
		// The test server sends four banners, one of each target type that the clicks below go
		// through in order.
		assertEquals(4, ads.getChildCount());
		assertTrue(ads.isFlipping());
		// After 2100 ms of main-looper time the flipper has moved exactly one step. That holds for
		// a flip interval above 1050 and up to 2100 ms; a shorter interval would have flipped
		// twice.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals(1, ads.getDisplayedChild());

		// The banners are clicked by index whatever is showing, so each click opens the target of
		// its own banner and not the displayed one.
		ads.getChildAt(0).performClick();
		assertEquals("1", started(main, MarketInfoActivity.class).getStringExtra("entId"));
		ads.getChildAt(1).performClick();
		Intent pack = started(main, MerchandiseActivity.class);
		assertEquals("1011", pack.getStringExtra("id"));
		assertEquals("2", pack.getStringExtra("type"));
		ads.getChildAt(2).performClick();
		Intent zc = started(main, EntListActivity.class);
		assertTrue(zc.getBooleanExtra("zc", false));
		assertEquals("专车专享", zc.getStringExtra("keyword"));
		ads.getChildAt(3).performClick();
		// The last banner carries a web address, so it starts a plain ACTION_VIEW intent on the
		// test server's page and no app screen.
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://127.0.0.1:" + server.port() + "/jsp/about_owner.html", web.getDataString());
	}

	@Test
	public void bottomPromotionOpensItsProductOrTheSpecialCarList() throws Exception {
		MainActivity main = home();
		// The promotion image gets its listener only once the promotion reply is in, so waiting
		// for it keeps the click from going nowhere.
		waitUntil(() -> main.findViewById(R.id.homepage_welfare_img).hasOnClickListeners());
		main.findViewById(R.id.homepage_welfare_img).performClick();
		Intent product = started(main, MerchandiseActivity.class);
		assertEquals("1021", product.getStringExtra("id"));
		assertEquals("3", product.getStringExtra("type"));

		// 上海's promo is of type 5, and comes from the server's reply on this first start
		MainActivity shanghai = home("{\"regionId\":\"310100\",\"regionName\":\"上海\"}");
		waitUntil(() -> shanghai.findViewById(R.id.homepage_welfare_img).hasOnClickListeners());
		shanghai.findViewById(R.id.homepage_welfare_img).performClick();
		Intent zc = started(shanghai, EntListActivity.class);
		assertTrue(zc.getBooleanExtra("zc", false));
		assertEquals("专车专享", zc.getStringExtra("keyword"));
	}

	@Test
	public void gridShortcutsOpenTheirCategoryAndTheEighthOpensMore() throws Exception {
		MainActivity main = home();
		GridView grid = (GridView) main.findViewById(R.id.homepage_project_menu);
		// Each pair is the topSerItemCatId and serItemId that grid positions 0 to 6 must pass. For
		// example, position 2 must open the list with category "4" and item "13".
		String[][] expected = { { "1", "7" }, { "1", "1" }, { "4", "13" }, { "4", "14" }, { "9", "43" }, { "9", "50" },
				{ "13", "0" } };
		for (int i = 0; i < expected.length; i++) {
			// A null view is passed, so the item listener must choose its target from the position
			// alone.
			grid.performItemClick(null, i, i);
			Intent list = started(main, EntListActivity.class);
			assertEquals(expected[i][0], list.getStringExtra("topSerItemCatId"));
			assertEquals(expected[i][1], list.getStringExtra("serItemId"));
			assertEquals(Global.home_gv_tx[i], list.getStringExtra("keyword"));
		}
		// Position 7 is the one shortcut that opens MoreActivity instead of a merchant list.
		grid.performItemClick(null, 7, 7);
		started(main, MoreActivity.class);
	}

	@Test
	public void showsTheMerchantLastConsumedAtAndOpensIt() throws Exception {
		loggedIn();
		// The order is created and paid before MainActivity starts, so Home's first fetch already
		// finds merchant 2 as the one last consumed at.
		post("owner/order/CreateOrder.do", "ownerId", Util.getOwnerId(RuntimeEnvironment.getApplication(), false),
				"entId", "2", "carId", "", "itemId", "201", "orderType", "1");
		server.confirmPay(server.lastOrderId());
		MainActivity main = home();
		waitUntil(() -> main.findViewById(R.id.homepage_market_layout).isShown());
		assertEquals("极速洗车美容三里屯店", text(main, R.id.homepage_market_name));
		assertEquals("北京市朝阳区三里屯路19号", text(main, R.id.homepage_market_tips));
		main.findViewById(R.id.homepage_market_layout).performClick();
		assertEquals("2", started(main, MarketInfoActivity.class).getStringExtra("entId"));
	}

	@Test
	public void scansAMerchantsCodeToOpenItAndRefusesAnotherCode() throws Exception {
		MainActivity main = home();
		// The camera permission is granted before the first scan, which opens CaptureActivity and
		// its camera.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

		Intent result = scan(main, "0100000000002");
		// The scanner's result is handed back to MainActivity as if CaptureActivity had finished
		// with RESULT_OK.
		shadowOf(main).receiveResult(new Intent(main, CaptureActivity.class), Activity.RESULT_OK, result);
		assertEquals("2", started(main, MarketInfoActivity.class).getStringExtra("entId"));

		// This code differs from the accepted one only in its leading "02". Home must answer it
		// with a toast and start nothing.
		result = scan(main, "0200000000002");
		shadowOf(main).receiveResult(new Intent(main, CaptureActivity.class), Activity.RESULT_OK, result);
		assertEquals("无效的二维码", toast());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void itemsOfACategoryStayWithItWhenAnotherIsPickedBeforeTheyArrive() throws Exception {
		// The search screen reads the city that home() stored, so Home is started first only for
		// that side effect.
		home(); // the city the search screen reads
		SearchActivity search = search();
		click(search.getWindow().getDecorView(), R.id.find_type_ser);
		answered();
		ListView left = (ListView) search.findViewById(R.id.find_type_left_lv);
		left.performItemClick(null, 1, 1); // 美容清洗
		// Both category requests are in flight at once. Only after this does answered() let their
		// replies in.
		left.performItemClick(null, 2, 2); // 保养轮胎, before the first list arrives
		answered();
		// Row 1 of the right list holds the second-picked category's item, so the earlier reply,
		// arriving late, did not overwrite it.
		assertEquals("小保养", text(((ListView) search.findViewById(R.id.find_type_right_lv)).getChildAt(1), R.id.text1));
		HttpCache cache = new HttpCache();
		// Each reply is cached under its own category's key: position 1 maps to category 1 (洗车)
		// and position 2 to category 4 (小保养), whatever order they came back in.
		assertEquals("洗车", cache.getCacheForList("GetSerItemByTopCat1", false, search).get(1).get("itemName"));
		assertEquals("小保养", cache.getCacheForList("GetSerItemByTopCat4", false, search).get(1).get("itemName"));
	}

	@Test
	public void aMerchantWithoutInfoLeavesABlankRow() throws Exception {
		// Merchant 2's info request now answers with an empty object, so its row has nothing to
		// show.
		server.showEntInfo("2", new JSONObject());
		LoadListView list = (LoadListView) washList(home()).findViewById(R.id.search_ent_lv);
		SearchActivity search = search();
		setText(search, R.id.search_top_edit, "洗车");
		click(search.getWindow().getDecorView(), R.id.search_top_search);
		answered();
		for (LoadListView lv : new LoadListView[] { list, (LoadListView) search.findViewById(R.id.search_ent_lv) }) {
			// The adapter holds two extra items besides the merchants, so two merchant rows show
			// here.
			assertEquals(2, lv.getAdapter().getCount() - 2);
			View one = lv.getAdapter().getView(1, null, lv), two = lv.getAdapter().getView(2, null, lv);
			// The row order is not fixed, so the test takes whichever row is visible as the shop
			// and requires the other to be INVISIBLE.
			View shop = one.getVisibility() == View.INVISIBLE ? two : one;
			assertEquals(View.INVISIBLE, (shop == one ? two : one).getVisibility());
			assertEquals("车之家汽车服务中心望京店", text(shop, R.id.find_market_name));
		}
	}

	@Test
	public void aLaterPageThatCannotBeLoadedKeepsTheRowsLoaded() throws Exception {
		// Ten more branches of merchant 1 make the first page long enough to end with a load-more
		// footer.
		server.addBranches("1", 10);
		LoadListView list = (LoadListView) washList(home()).findViewById(R.id.search_ent_lv);
		SearchActivity search = search();
		setText(search, R.id.search_top_edit, "洗车");
		click(search.getWindow().getDecorView(), R.id.search_top_search);
		answered();
		// With the server stopped, the next page request must fail.
		server.stop();
		for (LoadListView lv : new LoadListView[] { list, (LoadListView) search.findViewById(R.id.search_ent_lv) }) {
			// There are 12 adapter items, with the footer at index 11. After the failed page the
			// count stays 12 and the footer returns to its load-more text.
			assertEquals(12, lv.getAdapter().getCount());
			lv.getAdapter().getView(11, null, lv).performClick(); // 加载更多
			answered();
			assertEquals(12, lv.getAdapter().getCount());
			assertEquals("加载更多", text(lv.getAdapter().getView(11, null, lv), R.id.footer_tv));
		}
	}

	/** The app from its start, on the Home tab. */
	private MainActivity home() throws Exception {
		// 北京 is the default city. The promotion test passes 上海 to get the other promotion type.
		return home("{\"regionId\":\"110100\",\"regionName\":\"北京\"}");
	}

	private MainActivity home(String city) throws Exception {
		// Seeding CurrentCity before the activity is built means MainActivity starts with a city
		// already chosen. settle() then lets the first round of replies arrive.
		new HttpCache().setCache("CurrentCity", city, RuntimeEnvironment.getApplication());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent(MainActivity.class)).setup().get();
		settle();
		return main;
	}


	/** The 洗车 list the Home tab's first shortcut opens. */
	private static EntListActivity washList(MainActivity main) throws Exception {
		((GridView) main.findViewById(R.id.homepage_project_menu)).performItemClick(null, 0, 0);
		// The started intent is launched as a real EntListActivity, and answered() waits for its
		// first page so callers see loaded rows.
		EntListActivity wash = start(EntListActivity.class, started(main, EntListActivity.class));
		answered();
		return wash;
	}

	/** The search screen, as the Find tab opens it. */
	private static SearchActivity search() throws Exception {
		// The empty keyword and the false "more" flag match what the Find tab sends.
		return start(SearchActivity.class, intent(SearchActivity.class).putExtra("keyword", "").putExtra("more", false));
	}

	private static String text(View root, int id) {
		// Works on any view that holds the id, a row as well as an activity's window, so callers
		// can read text inside list items.
		return ((android.widget.TextView) root.findViewById(id)).getText().toString();
	}

	/** Taps the QR button and shows the camera a frame holding the code; the scanner's result. */
	private static Intent scan(MainActivity main, String code) throws Exception {
		main.findViewById(R.id.homepage_top_qr).performClick();
		// Reading this intent also checks that the QR button opened CaptureActivity before the
		// test builds that activity.
		Intent open = started(main, CaptureActivity.class);
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, open).setup().get();
		// CaptureActivity keeps its Camera in a private field. Reflection reaches it so the shadow
		// can be handed a preview frame of the size the camera reports.
		Field f = CaptureActivity.class.getDeclaredField("camera");
		f.setAccessible(true);
		Camera camera = (Camera) f.get(capture);
		Camera.Size size = camera.getParameters().getPreviewSize();
		shadowOf(camera).invokePreviewCallback(frame(code, size.width, size.height));
		// A decoded code makes CaptureActivity finish, and its result intent carries what was
		// read.
		assertTrue(capture.isFinishing());
		return shadowOf(capture).getResultIntent();
	}

	/** An NV21 frame whose luminance shows the QR code of the text, dark on light. */
	private static byte[] frame(String text, int width, int height) throws Exception {
		// The code takes three quarters of the shorter side. For a 640x480 preview that is 360
		// pixels, centred with left 140 and top 60 when the bitmap comes back 360 square.
		int side = Math.min(width, height) * 3 / 4;
		Intent data = new Intent().putExtra("ENCODE_DATA", text);
		Bitmap code = new QRCodeEncoder(RuntimeEnvironment.getApplication(), data, side, false).encodeAsBitmap();
		// NV21 holds a full-size luminance plane followed by a half-size interleaved chroma plane.
		// For 640x480 that is 307200 plus 153600 bytes.
		byte[] nv21 = new byte[width * height * 3 / 2];
		// The whole frame starts light; the next fill sets every chroma byte to 128, neutral
		// chroma, so only luminance carries the image.
		java.util.Arrays.fill(nv21, (byte) 0xDC);
		java.util.Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
		int left = (width - code.getWidth()) / 2, top = (height - code.getHeight()) / 2;
		for (int y = 0; y < code.getHeight(); y++)
			for (int x = 0; x < code.getWidth(); x++)
				if ((code.getPixel(x, y) & 0xFF) < 128)
					nv21[(top + y) * width + left + x] = 0x14;
		return nv21;
	}
}
