// Part of the stub server (a stand-in for the app's backend, see StubServer): the seed catalogue,
// the in-memory state, and the reply rows built from them.
package com.evlalio.stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {

	static final long HOUR = 3600 * 1000L, DAY = 24 * HOUR;

	static final class Owner {
		String id, mobile, password, nickname, address = "", gender = "0", portrait = "";
	}

	static final class Car {
		String id, ownerId, modelId, carNo, mileage, buytime;
		boolean isDefault;
	}

	/** A red packet or coupon an owner holds. */
	static final class Ticket {
		String id, typeId, ownerId, getMode;
		boolean used;
	}

	static final class Order {
		String id, ownerId, entId, type, itemId, carId = "", sectionId = "", inquiryId = "", name, brief, serCode;
		String status = "1", payType = "0", isAppoint = "0", appointTime = "", isScored = "0";
		String ticketId = "", payMethodId = "", transactionNo = "";
		double orderAmt, payAmt;
		long time;
		boolean deleted;
	}

	static final class Inquiry {
		String id, ownerId, carId, entSerId, entId, mileage, content;
		List<String> photos = new ArrayList<String>();
		long createTime, remindTime;
		boolean deleted;
		Quote quote;
	}

	static final class Quote {
		double manHourSum, partsSum;
		List<String[]> parts = new ArrayList<String[]>();
	}

	static final class Notice {
		String id, ownerId, entId, orderId = "", inquiryId = "", content;
		long time;
	}

	static final class Review {
		String entId, itemType, itemId, nickname, portrait, isHide, content, orderName;
		int score;
		long time;
	}

	static final class Sms {
		String code, day;
		long sentAt;
		int countToday;
	}

	final String host;
	final Random random = new SecureRandom();

	// Seed catalogue, in seed order.
	final Map<String, JSONObject> cities = new LinkedHashMap<String, JSONObject>();
	final Map<String, JSONObject> districts = new LinkedHashMap<String, JSONObject>();
	final Map<String, JSONObject> cats = new LinkedHashMap<String, JSONObject>();
	final Map<String, JSONObject> items = new LinkedHashMap<String, JSONObject>();
	final Map<String, JSONObject> brands = new LinkedHashMap<String, JSONObject>();
	final Map<String, JSONObject> series = new LinkedHashMap<String, JSONObject>();
	final Map<String, JSONObject> models = new LinkedHashMap<String, JSONObject>();
	final Map<String, JSONObject> ents = new LinkedHashMap<String, JSONObject>();
	final Map<String, JSONObject> services = new LinkedHashMap<String, JSONObject>();
	final Map<String, JSONObject> packs = new LinkedHashMap<String, JSONObject>();
	final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
	final Map<String, JSONObject> ticketTypes = new LinkedHashMap<String, JSONObject>();
	final List<JSONObject> banners = new ArrayList<JSONObject>();
	final JSONArray payMethods;
	final JSONObject bodyTypes;
	String latestVer, latestContent;
	boolean latestForced;

	// State.
	final Map<String, Owner> owners = new LinkedHashMap<String, Owner>();
	final Map<String, Car> cars = new LinkedHashMap<String, Car>();
	final Map<String, Ticket> tickets = new LinkedHashMap<String, Ticket>();
	final Map<String, Order> orders = new LinkedHashMap<String, Order>();
	final Map<String, Inquiry> inquiries = new LinkedHashMap<String, Inquiry>();
	final Map<String, Notice> notices = new LinkedHashMap<String, Notice>();
	final List<Review> reviews = new ArrayList<Review>();
	final Map<String, Sms> sms = new HashMap<String, Sms>();
	final Map<String, JSONObject> devices = new HashMap<String, JSONObject>();
	final List<String> feedback = new ArrayList<String>();
	/** Follows as "ownerId/entId", in the order they were made. */
	final Set<String> follows = new LinkedHashSet<String>();
	/** Uploaded images by name, served under /img/. */
	final Map<String, byte[]> images = new HashMap<String, byte[]>();
	/** Time made to pass by elapse(), added to the day used for ticket validity. */
	long shift;
	private int seq = 1000;

	Store(String host) throws IOException, JSONException {
		this.host = host;
		JSONObject seed = new JSONObject(new String(Req.readAll(seedStream()), StandardCharsets.UTF_8));
		JSONObject v = seed.getJSONObject("latestVersion");
		latestVer = v.getString("appVer");
		latestForced = v.optBoolean("forced");
		latestContent = v.optString("updateContent");
		payMethods = seed.getJSONArray("payMethods");
		bodyTypes = seed.getJSONObject("bodyTypes");
		for (JSONObject c : list(seed, "cities")) {
			cities.put(c.getString("regionId"), c);
			for (JSONObject d : list(c, "districts")) {
				d.put("cityId", c.getString("regionId"));
				districts.put(d.getString("regionId"), d);
			}
		}
		for (JSONObject c : list(seed, "categories")) {
			cats.put(c.getString("serItemCatId"), c);
			for (JSONObject i : list(c, "items")) {
				i.put("serItemCatId", c.getString("serItemCatId"));
				i.put("catName", c.getString("catName"));
				items.put(i.getString("serItemId"), i);
			}
		}
		for (JSONObject b : list(seed, "carBrands")) {
			brands.put(b.getString("carBrandId"), b);
			for (JSONObject s : list(b, "series")) {
				s.put("carBrandId", b.getString("carBrandId"));
				series.put(s.getString("carSeriesId"), s);
				for (JSONObject m : list(s, "models")) {
					m.put("carSeriesId", s.getString("carSeriesId"));
					models.put(m.getString("carModelId"), m);
				}
			}
		}
		long now = now();
		for (JSONObject e : list(seed, "merchants")) {
			String entId = e.getString("entId");
			ents.put(entId, e);
			for (JSONObject s : list(e, "services")) {
				s.put("entId", entId);
				services.put(s.getString("entSerId"), s);
			}
			for (JSONObject p : list(e, "packages")) {
				p.put("entId", entId);
				packs.put(p.getString("entPackId"), p);
			}
			for (JSONObject p : list(e, "products")) {
				p.put("entId", entId);
				products.put(p.getString("carProductId"), p);
			}
			for (JSONObject r : list(e, "reviews")) {
				Review rv = new Review();
				rv.entId = entId;
				rv.itemType = r.getString("itemType");
				rv.itemId = r.getString("itemId");
				rv.nickname = r.getString("nickname");
				rv.portrait = "";
				rv.isHide = r.optString("isHide", "0");
				rv.content = r.getString("scoreContent");
				rv.orderName = itemName(rv.itemType, rv.itemId);
				rv.score = r.getInt("score");
				rv.time = now - r.optInt("daysAgo") * DAY;
				reviews.add(rv);
			}
		}
		for (JSONObject t : list(seed, "ticketTypes"))
			ticketTypes.put(t.getString("ticketTypeId"), t);
		banners.addAll(list(seed, "banners"));
	}

	private static InputStream seedStream() throws IOException {
		InputStream in = Store.class.getResourceAsStream("seed.json");
		if (in != null)
			return in;
		return new FileInputStream(new File("stubs/server/com/evlalio/stubserver/seed.json"));
	}

	static List<JSONObject> list(JSONObject o, String key) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		JSONArray a = o.optJSONArray(key);
		for (int i = 0; a != null && i < a.length(); i++)
			l.add(a.optJSONObject(i));
		return l;
	}

	String id() {
		return String.valueOf(++seq);
	}

	long now() {
		return System.currentTimeMillis();
	}

	/** Today as yyyyMMdd, moved on by the time elapse() made pass. */
	String today() {
		return new SimpleDateFormat("yyyyMMdd").format(new Date(now() + shift));
	}

	/** Makes time pass: every stored moment moves back by millis. */
	void elapse(long millis) {
		shift += millis;
		for (Order o : orders.values())
			o.time -= millis;
		for (Inquiry i : inquiries.values()) {
			i.createTime -= millis;
			i.remindTime -= millis;
		}
		for (Notice n : notices.values())
			n.time -= millis;
		for (Review r : reviews)
			r.time -= millis;
		for (Sms s : sms.values())
			s.sentAt -= millis;
	}

	// Lookups that end the request when the thing is unknown.

	static <T> T need(T thing, String code) {
		if (thing == null)
			throw new Api.Fail(code);
		return thing;
	}

	Owner owner(Req q) {
		return need(owners.get(q.s("ownerId")), Api.OWNER_NOT_FOUND);
	}

	Owner ownerByMobile(String mobile) {
		for (Owner o : owners.values())
			if (o.mobile.equals(mobile))
				return o;
		return null;
	}

	JSONObject ent(String entId) {
		return need(ents.get(entId), Api.ENT_NOT_FOUND);
	}

	Car car(Owner owner, String carId) {
		Car c = cars.get(carId);
		if (c == null || !c.ownerId.equals(owner.id))
			throw new Api.Fail(Api.CAR_NOT_EXIST);
		return c;
	}

	Car defaultCar(Owner owner) {
		for (Car c : cars.values())
			if (c.ownerId.equals(owner.id) && c.isDefault)
				return c;
		return null;
	}

	List<Car> carsOf(Owner owner) {
		List<Car> l = new ArrayList<Car>();
		for (Car c : cars.values())
			if (c.ownerId.equals(owner.id))
				l.add(c);
		return l;
	}

	// Values as the client reads them.

	/** An image path as the client appends it to "http://": host:port/img/name.png. */
	String img(String name) {
		return name == null || name.isEmpty() ? "" : host + "/img/" + name + ".png";
	}

	/** An amount without trailing zeros: 30, 9.9, 0. */
	static String money(double d) {
		BigDecimal b = BigDecimal.valueOf(Math.round(d * 100) / 100.0).stripTrailingZeros();
		return b.signum() == 0 ? "0" : b.toPlainString();
	}

	static String time(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	/** Distance in metres on the same sphere the client uses. */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double a = Math.toRadians(lat1) - Math.toRadians(lat2);
		double b = Math.toRadians(lng1) - Math.toRadians(lng2);
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(b / 2), 2)));
		return s * 6378137.0;
	}

	double distance(JSONObject ent, double lat, double lng) {
		return distance(lat, lng, ent.optDouble("latitude"), ent.optDouble("longitude"));
	}

	// Enterprise figures, computed from the reviews, orders and tickets.

	List<Review> reviewsOf(String entId) {
		List<Review> l = new ArrayList<Review>();
		for (Review r : reviews)
			if (r.entId.equals(entId))
				l.add(r);
		return l;
	}

	String scoreValue(String entId) {
		List<Review> l = reviewsOf(entId);
		if (l.isEmpty())
			return "0";
		double sum = 0;
		for (Review r : l)
			sum += r.score;
		return BigDecimal.valueOf(Math.round(sum * 10 / l.size()) / 10.0).toPlainString();
	}

	int goodScoreNum(String entId) {
		int n = 0;
		for (Review r : reviewsOf(entId))
			if (r.score >= 4)
				n++;
		return n;
	}

	/** Units sold of one item: the seed figure plus the paid orders for it. */
	int sales(String type, String itemId) {
		JSONObject item = "1".equals(type) ? services.get(itemId) : "2".equals(type) ? packs.get(itemId) : products.get(itemId);
		int n = item == null ? 0 : item.optInt("sold");
		for (Order o : orders.values())
			if (o.type.equals(type) && o.itemId.equals(itemId) && paid(o))
				n++;
		return n;
	}

	int entSales(String entId) {
		int n = 0;
		for (JSONObject s : itemsOf(services, entId))
			n += sales("1", s.optString("entSerId"));
		for (JSONObject p : itemsOf(packs, entId))
			n += sales("2", p.optString("entPackId"));
		for (JSONObject p : itemsOf(products, entId))
			n += sales("3", p.optString("carProductId"));
		return n;
	}

	static boolean paid(Order o) {
		return o.status.equals("2") || o.status.equals("3");
	}

	List<JSONObject> itemsOf(Map<String, JSONObject> kind, String entId) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject i : kind.values())
			if (i.optString("entId").equals(entId))
				l.add(i);
		return l;
	}

	String itemName(String type, String itemId) {
		if ("1".equals(type)) {
			JSONObject s = services.get(itemId);
			return s == null ? "" : items.get(s.optString("serItemId")).optString("itemName");
		}
		JSONObject p = "2".equals(type) ? packs.get(itemId) : products.get(itemId);
		return p == null ? "" : p.optString("2".equals(type) ? "packName" : "productName");
	}

	boolean expired(JSONObject ticketType) {
		return ticketType.optString("endDate").compareTo(today()) < 0;
	}

	/** Ticket types of an enterprise that can still be claimed. */
	List<JSONObject> claimable(String entId, String ticketType) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject t : ticketTypes.values())
			if (t.optString("entId").equals(entId) && t.optString("ticketType").equals(ticketType)
					&& t.optInt("stock") > 0 && !expired(t))
				l.add(t);
		return l;
	}

	int unread(String ownerId, String entId) {
		int n = 0;
		for (Notice x : notices.values())
			if (x.ownerId.equals(ownerId) && (entId == null || x.entId.equals(entId)))
				n++;
		return n;
	}

	Notice notify(String ownerId, String entId, String content) {
		Notice n = new Notice();
		n.id = id();
		n.ownerId = ownerId;
		n.entId = entId;
		n.content = content;
		n.time = now();
		notices.put(n.id, n);
		return n;
	}

	// Reply rows.

	JSONObject ownerInfo(Owner o) {
		return Api.o("ownerId", o.id, "mobileNo", o.mobile, "nickname", o.nickname, "address", o.address,
				"gender", o.gender, "portrait", o.portrait.isEmpty() ? "" : img(o.portrait));
	}

	JSONObject entInfo(JSONObject e) {
		String id = e.optString("entId");
		return Api.o("entId", id, "entName", e.optString("entName"), "address", e.optString("address"),
				"phone", e.optString("phone"), "contactPerson", e.optString("contactPerson"),
				"specialty", e.optString("specialty"), "logo", img(e.optString("logo")),
				"latitude", e.optDouble("latitude"), "longitude", e.optDouble("longitude"),
				"scoreValue", scoreValue(id), "goodScoreNum", goodScoreNum(id),
				"isHaveRedpack", claimable(id, "2").isEmpty() ? "0" : "1",
				"isHaveCoupon", claimable(id, "1").isEmpty() ? "0" : "1", "salesVolume", entSales(id));
	}

	/** Price fields of an item: fixed (priceType 1) or a range (priceType 2). */
	private static void prices(JSONObject row, String priceType, double price, double low, double high, double org) {
		Api.put(row, "priceType", priceType);
		Api.put(row, "price", money(price));
		Api.put(row, "lowPrice", money(low));
		Api.put(row, "highPrice", money(high));
		Api.put(row, "orgPrice", money(org));
	}

	/** Detail images named after the item: back plus img1, img2. */
	private void detailImages(JSONObject row, String prefix) {
		Api.put(row, "back", img(prefix + "_back"));
		Api.put(row, "img1", img(prefix + "_1"));
		Api.put(row, "img2", img(prefix + "_2"));
	}

	/** Per body-type prices of a service, or null when it is not priced per car. */
	static JSONObject bodyPrices(JSONObject service) {
		return service.optJSONObject("bodyPrices");
	}

	JSONObject serviceRow(JSONObject s) {
		JSONObject item = items.get(s.optString("serItemId"));
		JSONObject row = Api.o("entSerId", s.optString("entSerId"), "entId", s.optString("entId"),
				"serItemId", item.optString("serItemId"), "serItemCatId", item.optString("serItemCatId"),
				"parentCatName", item.optString("catName"), "serItemName", item.optString("itemName"),
				"priceBrief", s.optString("priceBrief"), "itemBrief", s.optString("itemBrief"),
				"saleType", s.optString("saleType", "1"), "isMatch", bodyPrices(s) == null ? "0" : "1",
				"isNeedBrief", s.optString("isNeedBrief", "0"), "img", img("ser" + s.optString("entSerId")));
		if ("1".equals(s.optString("priceType"))) {
			prices(row, "1", s.optDouble("price"), s.optDouble("price"), s.optDouble("price"), s.optDouble("orgPrice"));
		} else {
			double low = s.optDouble("lowPrice", Double.MAX_VALUE), high = s.optDouble("highPrice", 0);
			JSONObject bp = bodyPrices(s);
			for (Iterator<String> k = bp == null ? null : bp.keys(); k != null && k.hasNext();) {
				double p = bp.optDouble(k.next());
				low = Math.min(low, p);
				high = Math.max(high, p);
			}
			prices(row, "2", low, low, high, s.optDouble("orgPrice"));
		}
		detailImages(row, "ser" + s.optString("entSerId"));
		return row;
	}

	JSONObject packRow(JSONObject p) {
		JSONObject row = Api.o("entPackId", p.optString("entPackId"), "entId", p.optString("entId"),
				"packName", p.optString("packName"), "img", img("pack" + p.optString("entPackId")),
				"itemBrief", p.optString("itemBrief"), "saleType", p.optString("saleType", "1"));
		List<JSONObject> sections = list(p, "sections");
		if (sections.isEmpty()) {
			prices(row, "1", p.optDouble("price"), p.optDouble("price"), p.optDouble("price"), p.optDouble("orgPrice"));
		} else {
			double low = Double.MAX_VALUE, high = 0;
			for (JSONObject s : sections) {
				low = Math.min(low, s.optDouble("sectionPrice"));
				high = Math.max(high, s.optDouble("sectionPrice"));
			}
			prices(row, "2", low, low, high, p.optDouble("orgPrice"));
		}
		detailImages(row, "pack" + p.optString("entPackId"));
		return row;
	}

	JSONObject productRow(JSONObject p) {
		JSONObject row = Api.o("carProductId", p.optString("carProductId"), "entId", p.optString("entId"),
				"productName", p.optString("productName"), "img", img("product" + p.optString("carProductId")),
				"itemBrief", p.optString("itemBrief"), "saleType", p.optString("saleType", "1"));
		prices(row, "1", p.optDouble("price"), p.optDouble("price"), p.optDouble("price"), p.optDouble("orgPrice"));
		detailImages(row, "product" + p.optString("carProductId"));
		return row;
	}

	JSONObject carRow(Car c) {
		JSONObject m = models.get(c.modelId), s = series.get(m.optString("carSeriesId")),
				b = brands.get(s.optString("carBrandId"));
		return Api.o("carId", c.id, "carNo", c.carNo, "mileage", c.mileage, "buytime", c.buytime,
				"carModelId", c.modelId, "modelName", m.optString("modelName"),
				"carSeriesId", s.optInt("carSeriesId"), "carSeriesName", s.optString("carSeriesName"),
				"carBrandId", b.optInt("carBrandId"), "carBrandName", b.optString("carBrandName"),
				"parentBrandImg", img(b.optString("img")), "isDefault", c.isDefault ? "1" : "0");
	}

	String bodyType(Car c) {
		return models.get(c.modelId).optString("bodyType");
	}

	JSONObject orderRow(Order o) {
		JSONObject e = ents.get(o.entId);
		String notice = "";
		for (Notice n : notices.values())
			if (n.orderId.equals(o.id))
				notice = n.id;
		return Api.o("serOrderId", o.id, "orderType", o.type, "status", o.status, "payType", o.payType,
				"isAppoint", o.isAppoint, "appointTime", o.appointTime, "isScored", o.isScored,
				"orderName", o.name, "orderBrief", o.brief, "orderAmt", money(o.orderAmt), "payAmt", money(o.payAmt),
				"orderTime", o.time, "serCode", o.serCode, "entId", o.entId, "entName", e.optString("entName"),
				"logo", img(e.optString("logo")), "phone", e.optString("phone"), "address", e.optString("address"),
				"entSerId", o.type.equals("1") ? o.itemId : "", "entPackId", o.type.equals("2") ? o.itemId : "",
				"carProductId", o.type.equals("3") ? o.itemId : "", "carId", o.carId, "serInquiryId", o.inquiryId,
				"ticketId", o.ticketId, "ownerNoticeId", notice);
	}

	/** A claimable ticket type, as the claim lists show it. */
	JSONObject ticketTypeRow(JSONObject t, double lat, double lng) {
		JSONObject e = ents.get(t.optString("entId"));
		return Api.o("ticketTypeId", t.optString("ticketTypeId"), "ticketType", t.optString("ticketType"),
				"entId", e.optString("entId"), "entName", e.optString("entName"), "logo", img(e.optString("logo")),
				"entSerId", t.optString("entSerId"), "ticketName", t.optString("ticketName"),
				"ticketAmt", money(t.optDouble("ticketAmt")), "startDate", t.optString("startDate"),
				"endDate", t.optString("endDate"), "stock", t.optInt("stock"),
				"latitude", e.optDouble("latitude"), "longitude", e.optDouble("longitude"),
				"distance", Math.round(distance(e, lat, lng)));
	}

	/** A held ticket; status "1" usable, "3" used, "4" expired. */
	JSONObject ticketRow(Ticket t) {
		JSONObject type = ticketTypes.get(t.typeId), e = ents.get(type.optString("entId"));
		return Api.o("ticketId", t.id, "ticketTypeId", t.typeId, "ticketType", type.optString("ticketType"),
				"entId", e.optString("entId"), "entName", e.optString("entName"), "logo", img(e.optString("logo")),
				"entSerId", type.optString("entSerId"), "ticketName", type.optString("ticketName"),
				"ticketAmt", money(type.optDouble("ticketAmt")), "startDate", type.optString("startDate"),
				"endDate", type.optString("endDate"), "latitude", e.optDouble("latitude"),
				"longitude", e.optDouble("longitude"), "getMode", t.getMode,
				"status", t.used ? "3" : expired(type) ? "4" : "1");
	}

	boolean usable(Ticket t) {
		return !t.used && !expired(ticketTypes.get(t.typeId));
	}

	Ticket grant(Owner owner, JSONObject type, String getMode) {
		Ticket t = new Ticket();
		t.id = id();
		t.typeId = type.optString("ticketTypeId");
		t.ownerId = owner.id;
		t.getMode = getMode;
		tickets.put(t.id, t);
		Api.put(type, "stock", type.optInt("stock") - 1);
		return t;
	}

	/** A 12-digit consumption code no other order has. */
	String serCode() {
		while (true) {
			String c = String.format("%012d", (random.nextLong() & Long.MAX_VALUE) % 1000000000000L);
			boolean taken = false;
			for (Order o : orders.values())
				taken |= c.equals(o.serCode);
			if (!taken)
				return c;
		}
	}
}
