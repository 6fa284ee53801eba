/*
 * Tests the Find tab's merchant list and the screens it opens: filters and sorting, paging and
 * pull-to-refresh, keyword search with history, preset category lists, the category browser, the
 * map and instant ordering. Most tests go through `findTab`, which caches Beijing as the current
 * city, builds MainActivity and switches to tab 1. They then wait for the list to match BEIJING.
 * Helpers read the LoadListView through its adapter and skip header rows, so `names` returns
 * merchant rows only. `pick` and `answered` wait for server replies before the next step relies on
 * them.
 */
package com.evlalio.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.evlalio.carkit.AppTestBase;
import com.evlalio.carkit.BaiduMapActivity;
import com.evlalio.carkit.EntListActivity;
import com.evlalio.carkit.MainActivity;
import com.evlalio.carkit.MarketInfoActivity;
import com.evlalio.carkit.MerchandiseActivity;
import com.evlalio.carkit.MoreActivity;
import com.evlalio.carkit.PayActivity;
import com.evlalio.carkit.R;
import com.evlalio.carkit.SearchActivity;
import com.evlalio.data.HttpCache;
import com.evlalio.global.Global;
import com.evlalio.httpmanager.GetData2View;
import com.evlalio.sql.DatabaseManager;
import com.evlalio.util.Util;
import com.evlalio.view.LoadListView;

public class FindFragmentTest extends AppTestBase {
	/**
	 * The four Beijing merchants in the order the list first shows them. Sublists pick the two
	 * each keyword search is expected to find.
	 */
	private static final List<String> BEIJING = Arrays.asList("车之家汽车服务中心望京店", "极速洗车美容三里屯店", "中关村汽修厂",
			"五道口轮胎专营店");

	@Test
	public void listsNearbyMerchantsWithDistanceBadgesPackagesAndServices() throws Exception {
		MainActivity main = findTab();
		LoadListView lv = (LoadListView) main.findViewById(R.id.find_ent_lv);
		waitUntil(() -> names(lv).equals(BEIJING));
		View row = row(lv, 0);
		// Distance is shown in kilometres with one decimal.
		assertEquals("10.7km", text(row, R.id.find_market_distance));
		// Row 0 shows both badges while row 2 lacks the coupon badge, so each badge follows the
		// merchant's own data.
		assertEquals(View.VISIBLE, row.findViewById(R.id.find_market_redpack).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.find_market_coupon).getVisibility());
		assertEquals(View.GONE, row(lv, 2).findViewById(R.id.find_market_coupon).getVisibility());
		assertEquals("保养洗车套餐", text(row, R.id.find_org_gv_tx1));
		assertEquals("车载香薰", text(row, R.id.find_org_gv_tx3));
		// Service rows are built straight from the nested adapter so their texts and buttons can
		// be checked.
		ListView services = (ListView) row.findViewById(R.id.find_org_ser_lv);
		assertEquals(4, services.getAdapter().getCount());
		View wash = services.getAdapter().getView(0, null, services);
		assertEquals("洗车(五座轿车)", text(wash, R.id.find_org_tc_name4));

		// Each part of a row opens its own screen: the market block opens the merchant by entId, a
		// package cell opens a product with type 3, and a service row opens the service with type
		// 1.
		row.findViewById(R.id.find_org_market).performClick();
		assertEquals("1", started(main, MarketInfoActivity.class).getStringExtra("entId"));
		row.findViewById(R.id.find_org_gv3).performClick();
		Intent product = started(main, MerchandiseActivity.class);
		assertEquals("1021", product.getStringExtra("id"));
		assertEquals("3", product.getStringExtra("type"));
		wash.findViewById(R.id.find_org_tc4).performClick();
		Intent service = started(main, MerchandiseActivity.class);
		assertEquals("101", service.getStringExtra("id"));
		assertEquals("1", service.getStringExtra("type"));
	}

	@Test
	public void filtersByItemAndBusinessCircleAndSortsBySixTypes() throws Exception {
		MainActivity main = findTab();
		LoadListView lv = (LoadListView) main.findViewById(R.id.find_ent_lv);
		// answered waits for outstanding requests, so the first page is loaded before it is
		// counted.
		answered();
		assertEquals(4, names(lv).size());
		// Entry i of the sort popup must give exactly the server's order for sortType i+1, and the
		// header label must show Global.findSortType[i]. Entry 0 maps to type "1".
		for (int i = 0; i < 6; i++) {
			click(main.getWindow().getDecorView(), R.id.find_type_orderby);
			popup().getContentView().findViewById(POPUP_SORT[i]).performClick();
			answered();
			assertEquals(serverOrder(String.valueOf(i + 1)), names(lv));
			assertEquals(Global.findSortType[i], text(main, R.id.find_type_orderby_txt));
		}

		// Filtering by 小保养 keeps the two of the four merchants that offer it, in any order.
		click(main.getWindow().getDecorView(), R.id.find_type_ser);
		pick(main, R.id.find_type_left_lv, "保养轮胎");
		pick(main, R.id.find_type_right_lv, "小保养");
		waitUntil(() -> names(lv).size() == 2 && names(lv).containsAll(Arrays.asList("车之家汽车服务中心望京店", "中关村汽修厂")));
		assertEquals("小保养", text(main, R.id.find_type_ser_txt));
		// The area filter combines with the item filter, leaving one merchant.
		click(main.getWindow().getDecorView(), R.id.find_type_area);
		pick(main, R.id.find_type_left_lv, "海淀区");
		pick(main, R.id.find_type_right_lv, "中关村");
		waitUntil(() -> names(lv).equals(Arrays.asList("中关村汽修厂")));
		assertEquals("中关村", text(main, R.id.find_type_area_txt));
		// Choosing 全市 drops the area filter but keeps the item filter. The business circles
		// fetched for the picked district stay cached under a key ending in its id.
		click(main.getWindow().getDecorView(), R.id.find_type_area);
		pick(main, R.id.find_type_left_lv, "全市");
		waitUntil(() -> names(lv).size() == 2);
		assertTrue(new HttpCache().getCacheForList("GetBusinessCircle110108", false, main).size() == 3);
	}

	@Test
	public void loadsMoreAndRefreshesWithTheChosenFiltersAndKeepsTheRowsWhenAPageFails() throws Exception {
		// Ten copies of merchant 1 are added so the item-filtered result spans two pages.
		server.addBranches("1", 10);
		MainActivity main = findTab();
		LoadListView lv = (LoadListView) main.findViewById(R.id.find_ent_lv);
		answered();
		// A category tapped but left without choosing an item filters nothing.
		click(main.getWindow().getDecorView(), R.id.find_type_ser);
		pick(main, R.id.find_type_left_lv, "保养轮胎");
		click(main.getWindow().getDecorView(), R.id.find_type_orderby);
		popup().getContentView().findViewById(R.id.popup_sort2).performClick();
		answered();
		// With no item picked, the sort request still returns unfiltered merchants such as
		// 极速洗车美容三里屯店.
		assertTrue(names(lv).contains("极速洗车美容三里屯店"));
		click(main.getWindow().getDecorView(), R.id.find_type_ser);
		pick(main, R.id.find_type_left_lv, "保养轮胎");
		pick(main, R.id.find_type_right_lv, "小保养");
		// The filtered first page holds 10, a full page.
		assertEquals(10, names(lv).size());
		// 12 merchants do 小保养: the first, its 10 copies and 中关村汽修厂.
		footer(lv).performClick();
		answered();
		assertEquals(12, names(lv).size());
		// Twelve distinct names prove the second page appended new rows rather than repeating the
		// first.
		assertEquals(12, new HashSet<String>(names(lv)).size());
		assertTrue(names(lv).contains("中关村汽修厂"));
		// Refreshing from the top reloads page one with the same filters: back to 10 rows, still
		// without the wash-only merchant.
		lv.setSelection(0);
		settle();
		pull(lv);
		answered();
		assertEquals(10, names(lv).size());
		assertTrue(!names(lv).contains("极速洗车美容三里屯店"));

		// With the server stopped, the failed next page must leave the 10 rows in place.
		server.stop();
		footer(lv).performClick();
		answered();
		assertEquals(10, names(lv).size());
	}

	@Test
	public void hidesACompanyWhoseInfoIsEmptyOrUnreadable() throws Exception {
		// Merchant 1 gets an empty info object and merchant 2 a JSON null. Both rows must be
		// hidden while the third still shows its name.
		server.showEntInfo("1", new JSONObject());
		server.showEntInfo("2", JSONObject.NULL);
		MainActivity main = findTab();
		LoadListView lv = (LoadListView) main.findViewById(R.id.find_ent_lv);
		answered();
		settle();
		assertEquals(View.GONE, row(lv, 0).getVisibility());
		assertEquals(View.GONE, row(lv, 1).getVisibility());
		assertEquals(BEIJING.get(2), text(row(lv, 2), R.id.find_market_name));
		assertEquals(View.VISIBLE, row(lv, 2).getVisibility());
	}

	@Test
	public void keepsEachFilterListToTheCategoryAndTabItWasAskedFor() throws Exception {
		MainActivity main = findTab();
		View decor = main.getWindow().getDecorView();
		answered();
		click(decor, R.id.find_type_ser);
		answered();
		ListView left = (ListView) main.findViewById(R.id.find_type_left_lv);
		ListView right = (ListView) main.findViewById(R.id.find_type_right_lv);
		// 美容清洗's items come back only after 保养轮胎 was tapped, whose request then fails.
		left.performItemClick(null, 1, 1);
		// Polls for up to ten seconds until AppTestBase.Requests reports done, so the first
		// category's reply lands before the server is stopped.
		for (long end = System.currentTimeMillis() + 10000; !AppTestBase.Requests.done() && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		// The second tap's request fails, and the right list must not show the earlier category's
		// items under the new one.
		server.stop();
		left.performItemClick(null, 2, 2);
		answered();
		assertTrue(right.getAdapter() == null || right.getAdapter().getCount() == 0);
		HttpCache cache = new HttpCache();
		// Only the category that succeeded is cached, keyed by its id, with four items. Nothing is
		// stored for the failed one.
		assertEquals(null, cache.getCacheForList("GetSerItemByTopCat4", false, main));
		assertEquals(4, cache.getCacheForList("GetSerItemByTopCat1", false, main).size());

		// The categories, loaded long ago, are asked for again; their request fails once the area tab is open.
		List<Map<String, Object>> cats = cache.getCacheForList("GetTopSerItemCat", false, main);
		// The cached row is rewritten with the same content, encrypted through Util.String2AES,
		// and only its time set to 0, so opening the filter asks the server again.
		DatabaseManager db = new DatabaseManager(main);
		db.delete("GetTopSerItemCat", null, null);
		db.insert("GetTopSerItemCat", "content , time", "'" + Util.String2AES(Util.listMap2JsonString(cats)) + "' , 0");
		// That request fails once the area tab is already open, and the shared left list must stay
		// empty rather than fill with categories.
		click(decor, R.id.find_type_ser);
		click(decor, R.id.find_type_area);
		answered();
		settle();
		assertEquals(0, left.getAdapter().getCount());
	}

	@Test
	public void searchesByKeywordAndOffersTheHistory() throws Exception {
		MainActivity main = findTab();
		click(main.getWindow().getDecorView(), R.id.find_top_search);
		SearchActivity search = start(SearchActivity.class, started(main, SearchActivity.class));
		LoadListView lv = (LoadListView) search.findViewById(R.id.search_ent_lv);
		setText(search, R.id.search_top_edit, "洗车");
		// The enter key on the edit field searches just as the search button does.
		search.findViewById(R.id.search_top_edit).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		waitUntil(() -> names(lv).equals(BEIJING.subList(0, 2)));
		setText(search, R.id.search_top_edit, "轮胎");
		click(search.getWindow().getDecorView(), R.id.search_top_search);
		waitUntil(() -> names(lv).equals(BEIJING.subList(2, 4)));
		// Searching the same keyword again adds no history entry, so the two distinct keywords
		// give two.
		click(search.getWindow().getDecorView(), R.id.search_top_search);
		assertEquals(2, new HttpCache().getCacheForList("search_record", false, search).size());

		click(main.getWindow().getDecorView(), R.id.find_top_search);
		SearchActivity again = start(SearchActivity.class, started(main, SearchActivity.class));
		ListView history = (ListView) again.findViewById(R.id.search_record_listview);
		assertEquals(View.VISIBLE, again.findViewById(R.id.search_record).getVisibility());
		assertEquals(2, history.getAdapter().getCount());
		// Typing narrows the history, so 洗 keeps only 洗车.
		setText(again, R.id.search_top_edit, "洗");
		assertEquals(1, history.getAdapter().getCount());
		// Picking a history entry puts it back in the edit field and runs that search.
		history.performItemClick(null, 0, 0);
		LoadListView found = (LoadListView) again.findViewById(R.id.search_ent_lv);
		waitUntil(() -> names(found).equals(BEIJING.subList(0, 2)));
		assertEquals("洗车", text(again, R.id.search_top_edit));
	}

	@Test
	public void listsAPresetCategoryAndTheExclusiveOffers() throws Exception {
		// Item 0 of the home menu opens the wash merchant list.
		MainActivity main = main();
		((GridView) main.findViewById(R.id.homepage_project_menu)).performItemClick(null, 0, 0);
		EntListActivity wash = start(EntListActivity.class, started(main, EntListActivity.class));
		assertEquals("洗车", text(wash, R.id.search_top_title));
		LoadListView lv = (LoadListView) wash.findViewById(R.id.search_ent_lv);
		waitUntil(() -> names(lv).equals(BEIJING.subList(0, 2)));

		ViewGroup ads = (ViewGroup) main.findViewById(R.id.homepage_ad_layout);
		// The third child of the single home ad is the exclusive-offer entry.
		waitUntil(() -> ads.getChildCount() == 1);
		((ViewGroup) ads.getChildAt(0)).getChildAt(2).performClick();
		EntListActivity zc = start(EntListActivity.class, started(main, EntListActivity.class));
		assertEquals("专车专享", text(zc, R.id.search_top_title));
		LoadListView zcList = (LoadListView) zc.findViewById(R.id.search_ent_lv);
		waitUntil(() -> names(zcList).equals(BEIJING.subList(0, 2)));
		// The exclusive list narrows each merchant's services to the exclusive ones: here one
		// waxing service with its find_org_tc_zc4 view shown.
		ListView services = (ListView) row(zcList, 0).findViewById(R.id.find_org_ser_lv);
		assertEquals(1, services.getAdapter().getCount());
		View waxing = services.getAdapter().getView(0, null, services);
		assertEquals("打蜡美容(镀晶打蜡)", text(waxing, R.id.find_org_tc_name4));
		assertEquals(View.VISIBLE, waxing.findViewById(R.id.find_org_tc_zc4).getVisibility());
	}

	@Test
	public void browsesAllCategoriesAndSearchesAnItem() throws Exception {
		// Menu item 7 opens the category browser.
		MainActivity main = main();
		((GridView) main.findViewById(R.id.homepage_project_menu)).performItemClick(null, 7, 7);
		MoreActivity more = start(MoreActivity.class, started(main, MoreActivity.class));
		ViewGroup tabs = (ViewGroup) more.findViewById(R.id.more_top_content);
		GridView hot = (GridView) more.findViewById(R.id.more_gv);
		ViewGroup all = (ViewGroup) more.findViewById(R.id.more_pv);
		// The browser has four category tabs and three items in the first tab's panel, next to two
		// hot items.
		waitUntil(() -> tabs.getChildCount() == 4 && all.getChildCount() == 3);
		assertEquals(2, hot.getAdapter().getCount());
		// Let the first tab's items land before changing tab.
		settle();

		// The second tab's four items replace the panel, while the hot grid stays unchanged.
		tabs.getChildAt(1).performClick();
		waitUntil(() -> all.getChildCount() == 4);
		assertEquals("小保养", ((TextView) all.getChildAt(0)).getText().toString());
		assertEquals(2, hot.getAdapter().getCount());
		all.getChildAt(0).performClick();
		// The item opens a search with more set and with the category and item ids, 4 and 13 for
		// 小保养.
		Intent item = started(more, SearchActivity.class);
		assertTrue(item.getBooleanExtra("more", false));
		assertEquals("4", item.getStringExtra("serItemCatId"));
		assertEquals("13", item.getStringExtra("serItemId"));
		SearchActivity search = start(SearchActivity.class, item);
		LoadListView lv = (LoadListView) search.findViewById(R.id.search_ent_lv);
		waitUntil(() -> names(lv).size() == 2 && names(lv).containsAll(Arrays.asList(BEIJING.get(0), BEIJING.get(2))));
	}

	@Test
	public void showsMerchantsOnTheMapWithTheirCountsAndSearchesWhereTheMapIsDragged() throws Exception {
		MainActivity main = findTab();
		LoadListView lv = (LoadListView) main.findViewById(R.id.find_ent_lv);
		waitUntil(() -> names(lv).size() == 4);
		// Each listed merchant becomes one overlay on the map.
		click(main.getWindow().getDecorView(), R.id.find_top_loc);
		BaiduMapActivity map = start(BaiduMapActivity.class, started(main, BaiduMapActivity.class));
		BaiduMap baidu = ((MapView) map.findViewById(R.id.bmapView)).getMap();
		assertEquals(4, baidu.getOverlays().size());

		baidu.clickMarker((Marker) baidu.getOverlays().get(0));
		View info = baidu.getInfoWindow().view;
		assertEquals(BEIJING.get(0), text(info, R.id.map_ent_tx1));
		// The counts are fetched from the server directly, to compare with the info window.
		JSONObject counts = new JSONObject(post("owner/CountEntVolume.do", "entId", "1"));
		waitUntil(() -> text(info, R.id.map_view_hb).equals(counts.getString("redpackCount")));
		assertEquals(counts.getString("couponCount"), text(info, R.id.map_view_yhq));
		assertEquals(counts.getString("entPackCount"), text(info, R.id.map_view_hui));
		// the counts' threads end once idle, so a closed map leaves none behind
		java.lang.reflect.Field gd2v = BaiduMapActivity.class.getDeclaredField("gd2v"), pool = GetData2View.class.getDeclaredField("executorService");
		// The private pool is read by reflection, so the test can wait until its size falls to
		// zero.
		gd2v.setAccessible(true);
		pool.setAccessible(true);
		ThreadPoolExecutor counting = (ThreadPoolExecutor) pool.get(gd2v.get(map));
		waitUntil(() -> counting.getPoolSize() == 0);
		info.findViewById(R.id.map_ent_txt).performClick();
		assertEquals("1", started(map, MarketInfoActivity.class).getStringExtra("entId"));
		// Navigation needs an installed map app; without one, a toast asks for it.
		info.findViewById(R.id.map_ent_tx3).performClick();
		assertEquals("请安装百度地图或者高德地图", toast());

		baidu.clickMap(new LatLng(39.98, 116.32));
		long t = SystemClock.uptimeMillis();
		baidu.drag(new LatLng(39.9833, 116.3163), MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
		waitUntil(() -> ((Marker) baidu.getOverlays().get(0)).getTitle().equals("3"));
		assertEquals(4, baidu.getOverlays().size());
	}

	@Test
	public void ordersAFixedPriceServiceAtOnceWithTheDefaultCar() throws Exception {
		loggedIn();
		MainActivity main = findTab();
		LoadListView lv = (LoadListView) main.findViewById(R.id.find_ent_lv);
		waitUntil(() -> names(lv).size() == 4);
		ListView services = (ListView) row(lv, 0).findViewById(R.id.find_org_ser_lv);
		services.getAdapter().getView(0, null, services).findViewById(R.id.find_org_tc_btn4).performClick();
		// Without a default car, the order button only shows a toast.
		assertEquals("请添加默认车辆信息", toast());

		String ownerId = Util.getOwnerId(main, false);
		// The car is added on the server. The home tab is then shown so the app fetches it as the
		// default car, and going back to Find rebuilds the list.
		post("owner/AddNewCar.do", "ownerId", ownerId, "carModelId", "1101", "carNo", "京A-11111", "mileage", "1000",
				"buytime", "2014-03-01");
		FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(0);
		waitUntil(() -> Global.defaultCar != null);
		tabs.setCurrentTab(1);
		main.getSupportFragmentManager().executePendingTransactions();
		LoadListView again = (LoadListView) main.findViewById(R.id.find_ent_lv);
		waitUntil(() -> names(again).size() == 4);
		ListView list = (ListView) row(again, 0).findViewById(R.id.find_org_ser_lv);
		list.getAdapter().getView(0, null, list).findViewById(R.id.find_org_tc_btn4).performClick();
		waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent pay = started(main, PayActivity.class);
		// An instant order carries an empty ticketId and passes the server's new order id in objs.
		assertEquals("", pay.getStringExtra("ticketId"));
		assertTrue(pay.getStringExtra("objs").contains(server.lastOrderId()));
	}

	/**
	 * Sort popup entries in the order of sortType 1 to 6 and of Global.findSortType.
	 */
	private static final int[] POPUP_SORT = { R.id.popup_sort1, R.id.popup_sort2, R.id.popup_sort3, R.id.popup_sort4,
			R.id.popup_sort5, R.id.popup_sort6 };

	/** The app from its start, on the Find tab. */
	private MainActivity findTab() throws Exception {
		MainActivity main = main();
		((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		main.getSupportFragmentManager().executePendingTransactions();
		return main;
	}

	/** The app from its start, on the Home tab. */
	private MainActivity main() throws Exception {
		new HttpCache().setCache("CurrentCity", "{\"regionId\":\"110100\",\"regionName\":\"北京\"}",
				RuntimeEnvironment.getApplication());
		// setup runs the whole activity lifecycle, and settle then lets the startup work finish.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent(MainActivity.class)).setup().get();
		settle();
		return main;
	}

	/** Merchant names in the order the server sorts them for the sort type. */
	private static List<String> serverOrder(String sortType) throws Exception {
		// Asks for the first page of 10 at the app's current location, the same request the list
		// makes, so the two orders can be compared.
		JSONArray found = new JSONObject(post("owner/SearchEnt.do", "city", "110100", "sortType", sortType, "latitude",
				String.valueOf(Global.latitude), "longitude", String.valueOf(Global.longitude), "pageNum", "1", "pageSize",
				"10")).getJSONArray("searchEntList");
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < found.length(); i++)
			names.add(found.getJSONObject(i).getJSONObject("entInfo").getString("entName"));
		return names;
	}

	/** Taps the row of a filter list that shows the text, once the list holds it, and waits for the replies. */
	private static void pick(MainActivity a, int listId, String label) throws Exception {
		ListView lv = (ListView) a.findViewById(listId);
		int[] at = { -1 };
		// Each adapter view is built and its text1 read, and the last match wins. The wait repeats
		// until the adapter exists and holds the label.
		waitUntil(() -> {
			for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
				if (text(lv.getAdapter().getView(i, null, lv), R.id.text1).equals(label))
					at[0] = i;
			return at[0] >= 0;
		});
		lv.performItemClick(null, at[0], at[0]);
		answered();
	}

	private static View footer(LoadListView lv) {
		// The load-more footer is the adapter's last view.
		return lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
	}

	/** Pulls the list down from its top and lets go, as a user refreshes it. */
	private static void pull(LoadListView lv) {
		// Presses at y 10, moves down in twenty 100-pixel steps with event times rising alongside,
		// then releases at 2000.
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int y = 100; y <= 2000; y += 100)
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t + y / 10, MotionEvent.ACTION_MOVE, 10, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 10, 2000, 0));
	}

	private static View row(LoadListView lv, int i) {
		// Positions are offset by the header count, so index 0 is the first merchant.
		return lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
	}

	private static List<String> names(LoadListView lv) {
		List<String> names = new ArrayList<String>();
		if (lv.getAdapter() == null)
			return names;
		// Only data rows are read. A list with no adapter yet gives an empty list, so waits can
		// poll before the first reply.
		int rows = lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
		for (int i = 0; i < rows; i++)
			names.add(text(row(lv, i), R.id.find_market_name));
		return names;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

}
