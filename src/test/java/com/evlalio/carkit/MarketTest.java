/*
 * Exercises the merchant screens against the test server: the merchant page and the pages it
 * opens, followed merchants, service lists, package and product grids, tabbed reviews,
 * technicians, daily promotions and full-screen photos. Most tests start one activity with an
 * entId extra, wait for its asynchronous load, then read rows through the list's own adapter,
 * skipping headers so row 0 is the first data item. Started activities are checked by the intent
 * they queued, except where next() opens the following screen. Two tests point Global.url at a
 * closed port so loads fail, then set it back before the retry that succeeds.
 */
package com.evlalio.carkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import org.json.JSONObject;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evlalio.fragment.EntCommentFragment;
import com.evlalio.global.Global;
import com.evlalio.util.Util;

public class MarketTest extends AppTestBase {

	/** The merchant page as the lists open it, its details loaded. */
	private MarketInfoActivity market(String entId, String entName) throws Exception {
		// Waiting for the name means the details request has answered and filled the page.
		MarketInfoActivity m = start(MarketInfoActivity.class, intent(MarketInfoActivity.class).putExtra("entId", entId));
		waitUntil(() -> text(m, R.id.market_info_name).equals(entName));
		return m;
	}

	/** Taps a view of the activity and returns the intent it started. */
	private static Intent tap(Activity a, int id, Class<?> expected) {
		click(a.getWindow().getDecorView(), id);
		// Reading the next started activity also takes it off the queue, so successive taps each
		// see their own intent.
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(expected.getName(), started.getComponent().getClassName());
		return started;
	}

	/** A logged-in owner whose default car (an Audi A4L saloon) the login fetched; answers the ownerId. */
	private String ownerWithCar() throws Exception {
		registerOwner("13800000001", "abc123");
		// The owner id comes from a direct login reply, because the car must be added before the
		// app's own login.
		String ownerId = new JSONObject(post("owner/Login.do", "mobileNo", "13800000001", "password", "abc123"))
				.getJSONObject("ownerInfo").getString("ownerId");
		post("owner/AddNewCar.do", "ownerId", ownerId, "carModelId", "1101", "carNo", "京A12345", "mileage", "12000",
				"buytime", "2015-06-01");
		// Logging in through the app only after the car exists lets that login pick the car up as
		// the default.
		login("13800000001", "abc123");
		waitUntil(() -> Global.defaultCar != null);
		return ownerId;
	}

	/** The data rows of a list, headers and footers left out. */
	private static int rows(ListView lv) {
		// A null adapter counts as 0 rows, so the count can be polled before loading ends.
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/** Data row i of a list, bound by the list's own adapter. */
	private static View row(ListView lv, int i) {
		return lv.getAdapter().getView(lv.getHeaderViewsCount() + i, null, lv);
	}

	private static void clickRow(ListView lv, int i) {
		// The bound row view is passed in, so listeners that read the clicked view get one.
		lv.performItemClick(row(lv, i), lv.getHeaderViewsCount() + i, i);
	}

	/** The data row of a list whose item has the given value under key. */
	private static int rowOf(ListView lv, String key, String value) {
		for (int i = 0; i < rows(lv); i++)
			if (Util.getMapString((Map<String, Object>) lv.getAdapter().getItem(lv.getHeaderViewsCount() + i), key).equals(value))
				return i;
		// Failing with the key and value, rather than returning -1, points straight at the missing
		// item.
		throw new AssertionError("no row with " + key + "=" + value);
	}

	private static String rowText(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void showsMerchantDetailsAndOpensItsPages() throws Exception {
		MarketInfoActivity m = market("1", "车之家汽车服务中心望京店");
		// The address and phone fields are shown with a leading space.
		assertEquals(" 北京市朝阳区望京街10号", text(m, R.id.market_info_address_body));
		assertEquals("王经理", text(m, R.id.market_info_contact_man));
		assertEquals(" 01064700001", text(m, R.id.market_info_contact_phone));
		assertEquals("保养 洗车 钣金喷漆", text(m, R.id.market_info_specialty));
		assertEquals("每日前20名洗车半价", text(m, R.id.market_info_daywelfare_body));
		assertTrue(((RatingBar) m.findViewById(R.id.market_info_rating)).getRating() > 0);
		assertEquals(2, ((ViewGroup) m.findViewById(R.id.market_info_brand_pv)).getChildCount());
		assertEquals(2, ((ViewGroup) m.findViewById(R.id.market_info_team_pv)).getChildCount());
		ViewFlipper vf = (ViewFlipper) m.findViewById(R.id.market_info_bg_vf);
		// Merchant 1 has four photos in the header flipper.
		assertEquals(4, vf.getChildCount());

		assertEquals("1", tap(m, R.id.market_info_project, MarketProjectActivity.class).getStringExtra("entId"));
		assertEquals("pack", tap(m, R.id.market_info_package, MarketBetterActivity.class).getStringExtra("type"));
		assertEquals("product", tap(m, R.id.market_info_better, MarketBetterActivity.class).getStringExtra("type"));
		assertEquals("hb", tap(m, R.id.market_info_hb_yhq, GetHbYhqActivity.class).getStringExtra("type"));
		assertEquals("1", tap(m, R.id.market_info_daywelfare, DailyWelfareActivity.class).getStringExtra("entId"));
		assertEquals("车之家汽车服务中心望京店", tap(m, R.id.market_info_comment, MarketCommentActivity1.class).getStringExtra("entName"));
		assertEquals("1", tap(m, R.id.market_info_team, TeamActivity.class).getStringExtra("entId"));
		// The map is opened for this merchant alone, marked by isOne.
		assertTrue(tap(m, R.id.market_info_address, BaiduMapActivity.class).getBooleanExtra("isOne", false));
		click(m.getWindow().getDecorView(), R.id.market_info_phone);
		// The phone row starts an intent with the number as a tel: URI.
		assertEquals("tel:01064700001", shadowOf(m).getNextStartedActivity().getData().toString());
	}

	@Test
	public void theReviewsRowWaitsForTheMerchantsDetails() throws Exception {
		MarketInfoActivity gone = start(MarketInfoActivity.class, intent(MarketInfoActivity.class).putExtra("entId", "99"));
		answered();
		// For an unknown merchant id the server answers with the not-found toast, so the page
		// never loads.
		assertEquals("找不到对应企业", toast());
		click(gone.getWindow().getDecorView(), R.id.market_info_comment);
		// With no details loaded, tapping the reviews row starts nothing.
		assertEquals(null, shadowOf(gone).getNextStartedActivity());
	}

	@Test
	public void theOlderReviewScreenShowsTheRepliedReviews() throws Exception {
		MarketCommentActivity c = start(MarketCommentActivity.class, intent(MarketCommentActivity.class).putExtra("entId", "1"));
		ListView lv = (ListView) c.findViewById(R.id.market_comment_listview);
		answered();
		// At least one data row beyond the headers and footers means reviews were listed.
		assertTrue(lv.getCount() > lv.getHeaderViewsCount() + lv.getFooterViewsCount());
	}

	@Test
	public void wrapsAMerchantsBrandsWithinTheRowsItMeasured() throws Exception {
		MarketInfoActivity m = market("5", "浦东汽车养护中心");
		ViewGroup brands = (ViewGroup) m.findViewById(R.id.market_info_brand_pv);
		// Merchant 5 has eight brands.
		assertEquals(8, brands.getChildCount());
		settle();
		// After layout, the last brand's bottom equals the container's height. The measured height
		// therefore fits the wrapped rows exactly, with no brand cut off and no empty row left.
		assertEquals(brands.getHeight(), brands.getChildAt(7).getBottom());
	}

	@Test
	public void followsAndUnfollowsAMerchantFromItsPageAndFromAnItem() throws Exception {
		loggedIn();
		MarketInfoActivity m = market("2", "极速洗车美容三里屯店");
		settle();
		// The page starts unfollowed, and each tap flips the label once the server answers.
		assertEquals("关注", text(m, R.id.market_info_concern_txt));
		click(m.getWindow().getDecorView(), R.id.market_info_concern);
		waitUntil(() -> text(m, R.id.market_info_concern_txt).equals("取消关注"));
		click(m.getWindow().getDecorView(), R.id.market_info_concern);
		waitUntil(() -> text(m, R.id.market_info_concern_txt).equals("关注"));

		// Item 2021 of type 3 belongs to merchant 2, as the merchant name shown on it confirms.
		MerchandiseActivity item = start(MerchandiseActivity.class,
				intent(MerchandiseActivity.class).putExtra("type", "3").putExtra("id", "2021"));
		waitUntil(() -> text(item, R.id.merchandise_market_name).equals("极速洗车美容三里屯店"));
		settle();
		click(item.getWindow().getDecorView(), R.id.merchandise_collect);
		waitUntil(() -> text(item, R.id.merchandise_collect_txt).equals("取消关注"));
		MarketInfoActivity again = market("2", "极速洗车美容三里屯店");
		// A follow made from the item shows on a freshly opened merchant page, so both screens
		// read the same server state.
		waitUntil(() -> text(again, R.id.market_info_concern_txt).equals("取消关注"));
		// Unfollowing from the item leaves the merchant unfollowed again.
		click(item.getWindow().getDecorView(), R.id.merchandise_collect);
		waitUntil(() -> text(item, R.id.merchandise_collect_txt).equals("关注"));
	}

	@Test
	public void listsFollowedMerchantsWithUnreadDotsUnfollowsOneAndMapsThem() throws Exception {
		String ownerId = ownerWithCar();
		post("owner/AddCollectEnt.do", "entId", "1", "ownerId", ownerId);
		post("owner/AddCollectEnt.do", "entId", "3", "ownerId", ownerId);
		post("owner/inquiry/AddInquiryWithNoPic.do", "ownerId", ownerId, "entSerId", "103", "carId",
				Util.getMapString(Global.defaultCar, "carId"), "mileage", "12000", "inquriyContent", "左前门凹陷");
		// The inquiry to merchant 1's service 103 is quoted through the test server, and the list
		// is then expected to show a dot on merchant 1 only.
		server.quote(server.lastInquiryId(), "300");

		ConcernActivity c = start(ConcernActivity.class, intent(ConcernActivity.class));
		ListView lv = (ListView) c.findViewById(R.id.concern_lv);
		waitUntil(() -> rows(lv) == 2);
		View first = row(lv, 0), second = row(lv, 1);
		assertEquals("车之家汽车服务中心望京店", rowText(first, R.id.concern_item_name));
		// Merchant 1, the quoted one, shows its dot, while merchant 3 has its dot gone.
		assertEquals(View.VISIBLE, first.findViewById(R.id.concern_item_dot).getVisibility());
		assertEquals("中关村汽修厂", rowText(second, R.id.concern_item_name));
		assertEquals(View.GONE, second.findViewById(R.id.concern_item_dot).getVisibility());

		clickRow(lv, 0);
		// A row click opens that merchant's page with its entId.
		assertEquals("1", next(c, MarketInfoActivity.class).getIntent().getStringExtra("entId"));
		click(c.getWindow().getDecorView(), R.id.top_right_img);
		Intent map = shadowOf(c).getNextStartedActivity();
		assertEquals(BaiduMapActivity.class.getName(), map.getComponent().getClassName());
		// The map button passes the followed merchants in the objs extra, so the second merchant's
		// name appears there.
		assertTrue(map.getStringExtra("objs").contains("中关村汽修厂"));

		// The second row was bound before the map opened. Its unfollow button still removes
		// merchant 3, leaving one row.
		second.findViewById(R.id.concern_item_btn).performClick();
		waitUntil(() -> rows(lv) == 1);
		assertEquals("车之家汽车服务中心望京店", rowText(row(lv, 0), R.id.concern_item_name));
	}

	@Test
	public void listsTheMerchantsServicesByCategoryAndOpensAnItemOrAnInquiry() throws Exception {
		MarketProjectActivity p = start(MarketProjectActivity.class, intent(MarketProjectActivity.class).putExtra("entId", "1"));
		ListView lv = (ListView) p.findViewById(R.id.market_project_lv);
		// Merchant 1 has four services, and rows are found by entSerId rather than by order.
		waitUntil(() -> rows(lv) == 4);
		View wash = row(lv, rowOf(lv, "entSerId", "101"));
		assertEquals("洗车(五座轿车)", rowText(wash, R.id.project_item_name));
		// A fixed price shows as ¥30, and a price range shows as ¥300-2000.
		assertEquals("¥30", rowText(wash, R.id.project_item_price));
		View paint = row(lv, rowOf(lv, "entSerId", "103"));
		assertEquals("¥300-2000", rowText(paint, R.id.project_item_price));

		clickRow(lv, rowOf(lv, "entSerId", "101"));
		Intent item = shadowOf(p).getNextStartedActivity();
		assertEquals(MerchandiseActivity.class.getName(), item.getComponent().getClassName());
		assertEquals("101", item.getStringExtra("id"));
		// A service row opens an item of type 1, with the entSerId as its id.
		assertEquals("1", item.getStringExtra("type"));
		paint.findViewById(R.id.project_item_btn).performClick();
		Intent inquiry = shadowOf(p).getNextStartedActivity();
		assertEquals(InquiryActivity.class.getName(), inquiry.getComponent().getClassName());
		assertEquals("103", inquiry.getStringExtra("entSerId"));
		// The row's button asks for a quote instead, passing the service and isNeedBrief 1.
		assertEquals("1", inquiry.getStringExtra("isNeedBrief"));
	}

	@Test
	public void showsTheMerchantsPackagesAndProductsInAGrid() throws Exception {
		MarketBetterActivity packs = start(MarketBetterActivity.class,
				intent(MarketBetterActivity.class).putExtra("type", "pack").putExtra("entId", "1"));
		GridView gv = (GridView) packs.findViewById(R.id.market_better_gv);
		waitUntil(() -> gv.getAdapter() != null && gv.getAdapter().getCount() == 2);
		// With both packages loaded, the tip says there are no more.
		assertEquals("没有更多了", text(packs, R.id.market_better_tip));
		View card = gv.getAdapter().getView(0, null, gv);
		assertEquals("保养洗车套餐", rowText(card, R.id.market_better_item_name));
		// Packages show their price as a range, in the same form as ranged services.
		assertEquals("¥358-458", rowText(card, R.id.market_better_item_price));
		gv.performItemClick(card, 0, 0);
		Intent item = shadowOf(packs).getNextStartedActivity();
		assertEquals("1011", item.getStringExtra("id"));
		// Packages open as item type 2 and products as type 3, next to type 1 for services.
		assertEquals("2", item.getStringExtra("type"));

		MarketBetterActivity products = start(MarketBetterActivity.class,
				intent(MarketBetterActivity.class).putExtra("type", "product").putExtra("entId", "1"));
		GridView pg = (GridView) products.findViewById(R.id.market_better_gv);
		waitUntil(() -> pg.getAdapter() != null && pg.getAdapter().getCount() == 2);
		pg.performItemClick(pg.getAdapter().getView(1, null, pg), 1, 1);
		item = shadowOf(products).getNextStartedActivity();
		assertEquals("1022", item.getStringExtra("id"));
		assertEquals("3", item.getStringExtra("type"));
	}

	@Test
	public void showsGoodNormalAndBadReviewsInTabs() throws Exception {
		MarketInfoActivity m = market("1", "车之家汽车服务中心望京店");
		click(m.getWindow().getDecorView(), R.id.market_info_comment);
		MarketCommentActivity1 c = next(m, MarketCommentActivity1.class);
		assertEquals("车之家汽车服务中心望京店", text(c, R.id.top_center));
		ViewGroup tabs = (ViewGroup) ((ViewGroup) c.findViewById(R.id.comment_viewpagertab)).getChildAt(0);
		// Once loaded, the tab titles carry the review counts: 3 good, 1 normal, 1 bad.
		waitUntil(() -> tabText(tabs, 0).equals("好评(3)") && tabText(tabs, 1).equals("中评(1)") && tabText(tabs, 2).equals("差评(1)"));
		ViewPager vp = (ViewPager) c.findViewById(R.id.comment_viewpager);
		ListView good = comments(vp, 0);
		assertEquals(3, rows(good));
		assertEquals("小刘", rowText(row(good, 0), R.id.market_comment_item_name));
		// The third good review is shown under the name 匿名.
		assertEquals("匿名", rowText(row(good, 2), R.id.market_comment_item_name));

		tabs.getChildAt(2).performClick();
		// Clicking a tab moves the pager to the same index.
		assertEquals(2, vp.getCurrentItem());
		ListView bad = comments(vp, 2);
		assertEquals(1, rows(bad));
		assertEquals("香薰味道太冲", rowText(row(bad, 0), R.id.market_comment_item_body));
	}

	@Test
	public void showsReviewsOnceAPullRefreshSucceedsAfterFailedLoads() throws Exception {
		String url = Global.url;
		Global.url = "http://127.0.0.1:1/"; // no server there: the requests fail as offline
		MarketCommentActivity1 c = start(MarketCommentActivity1.class, reviews());
		// The first load fails, and answered() lets that failure finish before the pull.
		answered();
		ListView good = comments((ViewPager) c.findViewById(R.id.comment_viewpager), 0);
		// A pull while still offline fails too, so the retries must keep working after more than
		// one failure.
		pull(good);
		answered();
		Global.url = url;
		// Only this pull, made after the URL is restored, can load the three good reviews.
		pull(good);
		waitUntil(() -> rows(good) == 3);
		assertEquals("小刘", rowText(row(good, 0), R.id.market_comment_item_name));
	}

	@Test
	public void keepsEachTabsReviewsWhenTheScreenIsRecreated() throws Exception {
		// recreate() destroys and rebuilds the activity, so the tabs shown are the fragments the
		// fragment manager restored.
		MarketCommentActivity1 c = Robolectric.buildActivity(MarketCommentActivity1.class, reviews()).setup().recreate().get();
		ViewGroup tabs = (ViewGroup) ((ViewGroup) c.findViewById(R.id.comment_viewpagertab)).getChildAt(0);
		waitUntil(() -> tabText(tabs, 0).equals("好评(3)") && tabText(tabs, 2).equals("差评(1)"));
		// FragmentPagerAdapter tags its fragments android:switcher:<pager id>:<position>, so this
		// finds the restored third tab.
		ListView bad = ((EntCommentFragment) c.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.comment_viewpager + ":2")).lv;
		assertEquals("香薰味道太冲", rowText(row(bad, 0), R.id.market_comment_item_body));
	}

	private static Intent reviews() {
		return intent(MarketCommentActivity1.class).putExtra("entId", "1").putExtra("entName", "车之家汽车服务中心望京店");
	}

	/** Pulls the list down well past its header and lets go, as a user refreshes it. */
	private static void pull(ListView lv) {
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			// DOWN at y 10, then MOVE and UP at y 1500 in 50 ms steps: a drag of 1490 pixels.
			MotionEvent e = MotionEvent.obtain(t, t + i * 50, actions[i], 100, i == 0 ? 10 : 1500, 0);
			// The list's own onTouchEvent is called directly, so the events do not pass through
			// its parents.
			lv.onTouchEvent(e);
			e.recycle();
		}
	}

	private static String tabText(ViewGroup tabs, int i) {
		// Each tab is a child view that holds its title in ser_item_tab_txt.
		return rowText(tabs.getChildAt(i), R.id.ser_item_tab_txt);
	}

	/** The review list of tab i. */
	private static ListView comments(ViewPager vp, int i) {
		return ((EntCommentFragment) ((FragmentPagerAdapter) vp.getAdapter()).getItem(i)).lv;
	}

	@Test
	public void listsTheMerchantsTechniciansAndExpandsARemark() throws Exception {
		TeamActivity t = start(TeamActivity.class, intent(TeamActivity.class).putExtra("entId", "1"));
		ListView lv = (ListView) t.findViewById(R.id.team_show_listview);
		waitUntil(() -> rows(lv) == 2);
		View master = row(lv, 0);
		assertEquals("张师傅", rowText(master, R.id.team_show_item_name));
		// The intro joins trade, age and years of work with varying whitespace, so it is matched
		// loosely.
		assertTrue(rowText(master, R.id.team_show_item_introduce).matches("汽车维修工\\s*42岁\\s*从业18年"));
		assertEquals("德系车专修", rowText(master, R.id.team_show_item_body_txt));
		View body = master.findViewById(R.id.team_show_item_body);
		// The visibility is compared with its starting value, so the test holds whichever state
		// the remark starts in.
		int folded = body.getVisibility();
		master.findViewById(R.id.team_show_item_arrow).performClick();
		assertTrue(body.getVisibility() != folded);
	}

	@Test
	public void aFailedTechnicianLoadCanBeTriedAgainFromTheFooter() throws Exception {
		String url = Global.url;
		Global.url = "http://127.0.0.1:1/"; // no server there: every request fails on the network
		TeamActivity t = start(TeamActivity.class, intent(TeamActivity.class).putExtra("entId", "1"));
		ListView lv = (ListView) t.findViewById(R.id.team_show_listview);
		answered();
		// The last adapter position is the footer, which offers a retry after a failed load.
		View footer = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
		footer.performClick();
		// The second offline click fails as well. Only the click after Global.url is restored
		// loads the two technicians.
		answered();
		Global.url = url;
		footer.performClick();
		waitUntil(() -> rows(lv) == 2);
	}

	@Test
	public void listsTheMerchantsDailyPromotions() throws Exception {
		DailyWelfareActivity d = start(DailyWelfareActivity.class, intent(DailyWelfareActivity.class).putExtra("entId", "1"));
		ListView lv = (ListView) d.findViewById(R.id.daily_lv);
		waitUntil(() -> rows(lv) == 2);
		assertEquals("每日前20名洗车半价", rowText(row(lv, 0), R.id.daily_item_txt));
		assertEquals("保养送免费检测", rowText(row(lv, 1), R.id.daily_item_txt));
	}

	@Test
	public void theNextPageOfPromotionsKeepsTheListsPlace() throws Exception {
		for (int i = 1; i <= 25; i++)
			server.promote("4", "促销" + i);
		DailyWelfareActivity d = start(DailyWelfareActivity.class, intent(DailyWelfareActivity.class).putExtra("entId", "4"));
		ListView lv = (ListView) d.findViewById(R.id.daily_lv);
		waitUntil(() -> rows(lv) == 20);
		// Selecting position 20, the end of the first page, makes the list load the next page.
		lv.setSelection(20);
		// Merchant 4's rows grow to 26 once the second page arrives.
		waitUntil(() -> rows(lv) == 26);
		answered();
		// After the page is added, the list is not sent back to the top.
		assertTrue(lv.getFirstVisiblePosition() > 0);
	}

	@Test
	public void opensTheMerchantsPhotosFullScreenAndSwipesThroughThem() throws Exception {
		MarketInfoActivity m = market("1", "车之家汽车服务中心望京店");
		ViewFlipper vf = (ViewFlipper) m.findViewById(R.id.market_info_bg_vf);
		touch(vf, MotionEvent.ACTION_DOWN, 300, 0);
		// A down and an up at the same x, 50 ms apart, count as a tap, which opens the photo grid.
		touch(vf, MotionEvent.ACTION_UP, 300, 50);
		EntImgActivity grid = next(m, EntImgActivity.class);
		GridView gv = (GridView) grid.findViewById(R.id.ent_img_gv);
		// The grid holds three photos for merchant 1.
		assertEquals(3, gv.getAdapter().getCount());
		gv.performItemClick(gv.getAdapter().getView(0, null, gv), 0, 0);
		ImageViewActivity photo = next(grid, ImageViewActivity.class);
		View image = ((ViewGroup) photo.findViewById(android.R.id.content)).getChildAt(0);
		// The image view sits two levels below the content frame.
		image = ((ViewGroup) image).getChildAt(0);

		swipe(image, 100, 500);
		// Swiping right on the first photo only shows a toast.
		assertEquals("已经是第一张了", toast());
		swipe(image, 500, 100);
		swipe(image, 500, 100);
		swipe(image, 500, 100);
		// Of the three left swipes, the first two move to photos two and three, and the third
		// meets the end and shows the toast.
		assertEquals("已经是最后一张了", toast());
		touch(image, MotionEvent.ACTION_DOWN, 300, 0);
		touch(image, MotionEvent.ACTION_UP, 300, 50);
		// A tap on the photo closes the viewer.
		assertTrue(photo.isFinishing());
	}

	/**
	 * Shared by touch(), so every move and up carries the time of the down that began its gesture.
	 * Each gesture must therefore start with ACTION_DOWN.
	 */
	private static long downTime;

	private static void touch(View v, int action, float x, long at) {
		if (action == MotionEvent.ACTION_DOWN)
			downTime = SystemClock.uptimeMillis();
		// All events sit at y 300, and at is the offset in ms from the down.
		MotionEvent e = MotionEvent.obtain(downTime, downTime + at, action, x, 300, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A quick horizontal fling from x1 to x2. */
	private static void swipe(View v, float x1, float x2) {
		touch(v, MotionEvent.ACTION_DOWN, x1, 0);
		// Four moves at quarter steps, 10 ms apart. From 500 to 100 they land at 400, 300, 200 and
		// 100, and the up follows at 50 ms.
		for (int i = 1; i <= 4; i++)
			touch(v, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, i * 10);
		touch(v, MotionEvent.ACTION_UP, x2, 50);
	}
}
