// Part of the stub server (a stand-in for the app's backend, see StubServer): enterprises (search,
// details, follows, their services, packages, products, technicians, promotions and reviews).
package com.evlalio.stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class EntApi extends Api {

	EntApi(Store st) {
		super(st);
	}

	/** One enterprise found by a search, with the services that matched. */
	private static final class Hit {
		JSONObject ent;
		List<JSONObject> services;
		double distance, price, score;
		int sales;
	}

	/**
	 * Enterprises of the city, filtered by district, business circle, category, item, sale type and
	 * keyword, sorted by sortType: 1 smart (the platform's seed order), 2 nearest, 3 best rated,
	 * 4 most sold, 5 cheapest, 6 dearest (by the lowest price of the matching services).
	 */
	JSONObject searchEnt(Req q) {
		String city = q.s("city"), district = filter(q, "district"), circle = filter(q, "businessCircleId");
		String cat = filter(q, "topSerItemCatId"), item = filter(q, "serItemId"), saleType = q.opt("saleType");
		String keyword = q.opt("keyword").toLowerCase(Locale.ROOT);
		double lat = q.dbl("latitude", 0), lng = q.dbl("longitude", 0);
		List<Hit> hits = new ArrayList<Hit>();
		for (JSONObject e : st.ents.values()) {
			if (!e.optString("cityId").equals(city) || !district.isEmpty() && !e.optString("districtId").equals(district)
					|| !circle.isEmpty() && !e.optString("businessCircleId").equals(circle))
				continue;
			List<JSONObject> matched = new ArrayList<JSONObject>(), byFilter = new ArrayList<JSONObject>();
			for (JSONObject s : st.itemsOf(st.services, e.optString("entId"))) {
				JSONObject row = st.serviceRow(s);
				if (!cat.isEmpty() && !row.optString("serItemCatId").equals(cat) || !item.isEmpty() && !row.optString("serItemId").equals(item)
						|| !saleType.isEmpty() && !row.optString("saleType").equals(saleType))
					continue;
				byFilter.add(row);
				if (contains(keyword, row.optString("serItemName"), row.optString("priceBrief")))
					matched.add(row);
			}
			// A keyword naming the enterprise itself keeps all its services that pass the filters.
			if (matched.isEmpty() && !keyword.isEmpty() && contains(keyword, entText(e)))
				matched = byFilter;
			if (matched.isEmpty())
				continue;
			Hit h = new Hit();
			h.ent = e;
			h.services = matched;
			h.distance = st.distance(e, lat, lng);
			h.score = Double.parseDouble(st.scoreValue(e.optString("entId")));
			h.sales = st.entSales(e.optString("entId"));
			h.price = Double.MAX_VALUE;
			for (JSONObject s : matched)
				h.price = Math.min(h.price, Double.parseDouble(s.optString("lowPrice")));
			hits.add(h);
		}
		sort(hits, q.opt("sortType"));
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Hit h : page(hits, q, 10)) {
			String entId = h.ent.optString("entId");
			List<JSONObject> packs = new ArrayList<JSONObject>(), products = new ArrayList<JSONObject>();
			for (JSONObject p : st.itemsOf(st.packs, entId))
				packs.add(st.packRow(p));
			for (JSONObject p : st.itemsOf(st.products, entId))
				products.add(st.productRow(p));
			rows.add(o("entInfo", h.ent.has("entInfoShown") ? h.ent.opt("entInfoShown") : put(st.entInfo(h.ent), "distance", Math.round(h.distance)),
					"entSerList", arr(h.services), "entPackList", arr(packs), "entCarProductList", arr(products)));
		}
		return ok("searchEntList", arr(rows));
	}

	/** A filter value; "0" (the client's "all" entry) means no filter, as an absent one. */
	private static String filter(Req q, String name) {
		String v = q.opt(name);
		return v.equals("0") ? "" : v;
	}

	private static void sort(List<Hit> hits, String sortType) {
		Comparator<Hit> c;
		switch (sortType) {
		case "2":
			c = (a, b) -> Double.compare(a.distance, b.distance);
			break;
		case "3":
			c = (a, b) -> Double.compare(b.score, a.score);
			break;
		case "4":
			c = (a, b) -> Integer.compare(b.sales, a.sales);
			break;
		case "5":
			c = (a, b) -> Double.compare(a.price, b.price);
			break;
		case "6":
			c = (a, b) -> Double.compare(b.price, a.price);
			break;
		default:
			return;
		}
		Collections.sort(hits, c);
	}

	private String entText(JSONObject e) {
		StringBuilder sb = new StringBuilder(e.optString("entName")).append(' ').append(e.optString("address"))
				.append(' ').append(e.optString("specialty"));
		for (JSONObject p : st.itemsOf(st.packs, e.optString("entId")))
			sb.append(' ').append(p.optString("packName"));
		for (JSONObject p : st.itemsOf(st.products, e.optString("entId")))
			sb.append(' ').append(p.optString("productName"));
		return sb.toString();
	}

	private static boolean contains(String keyword, String... texts) {
		if (keyword.isEmpty())
			return true;
		for (String t : texts)
			if (t.toLowerCase(Locale.ROOT).contains(keyword))
				return true;
		return false;
	}

	/** Enterprises of the city nearest to the position sent (the map's centre). */
	JSONObject searchEntSimple(Req q) {
		String city = q.s("city");
		final double lat = q.dbl("latitude", 0), lng = q.dbl("longitude", 0);
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject e : st.ents.values())
			if (e.optString("cityId").equals(city))
				found.add(e);
		Collections.sort(found, (a, b) -> Double.compare(st.distance(a, lat, lng), st.distance(b, lat, lng)));
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject e : page(found, q, 10))
			rows.add(put(st.entInfo(e), "distance", Math.round(st.distance(e, lat, lng))));
		return ok("entInfoList", arr(rows));
	}

	/** Counts of an enterprise: claimable red packets and coupons, packages, units sold (both CountEntVolume paths). */
	JSONObject countEntVolume(Req q) {
		String entId = st.ent(q.s("entId")).optString("entId");
		return ok("redpackCount", st.claimable(entId, "2").size(), "couponCount", st.claimable(entId, "1").size(),
				"entPackCount", st.itemsOf(st.packs, entId).size(), "salesVolume", st.entSales(entId));
	}

	JSONObject getEntDetailInfo(Req q) {
		JSONObject e = st.ent(q.s("entId"));
		String entId = e.optString("entId");
		List<JSONObject> brands = new ArrayList<JSONObject>();
		for (int i = 0; i < e.optJSONArray("brands").length(); i++)
			brands.add(o("img", st.img(e.optJSONArray("brands").optString(i))));
		JSONObject expand = o("back", st.img(e.optString("back")));
		for (int i = 0; i < e.optJSONArray("photos").length(); i++)
			put(expand, "img" + (i + 1), st.img(e.optJSONArray("photos").optString(i)));
		return ok("entInfo", st.entInfo(e), "promoList", arr(promos(e)), "entBrandList", arr(brands),
				"entMasterList", arr(masters(entId)), "entExpandInfo", expand);
	}

	private List<JSONObject> masters(String entId) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		List<JSONObject> seed = Store.list(st.ents.get(entId), "masters");
		for (int i = 0; i < seed.size(); i++) {
			JSONObject m = seed.get(i);
			rows.add(o("masterName", m.optString("masterName"), "workKind", m.optInt("workKind"), "age", m.optString("age"),
					"workAge", m.optString("workAge"), "skill", m.optString("skill"), "remark", m.optString("remark"),
					"img", st.img("master" + entId + "_" + (i + 1))));
		}
		return rows;
	}

	JSONObject getMastersByEnt(Req q) {
		return ok("entMasterList", arr(page(masters(st.ent(q.s("entId")).optString("entId")), q, 10)));
	}

	JSONObject getEntPromo(Req q) {
		return ok("promoList", arr(page(promos(st.ent(q.s("entId"))), q, 20)));
	}

	private static List<JSONObject> promos(JSONObject ent) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (int i = 0; i < ent.optJSONArray("promos").length(); i++)
			rows.add(o("promoName", ent.optJSONArray("promos").optString(i)));
		return rows;
	}

	// Follows.

	JSONObject addCollectEnt(Req q) {
		String key = st.owner(q).id + "/" + st.ent(q.s("entId")).optString("entId");
		if (!st.follows.add(key))
			throw new Fail(COLLECTENT_EXIST);
		return ok();
	}

	JSONObject delectCollectEnt(Req q) {
		if (!st.follows.remove(st.owner(q).id + "/" + q.s("entId")))
			throw new Fail(COLLECTENT_NOT_FOUND);
		return ok();
	}

	JSONObject hasCollectEnt(Req q) {
		if (!st.follows.contains(st.owner(q).id + "/" + q.s("entId")))
			throw new Fail(COLLECTENT_NOT_FOUND);
		return ok();
	}

	/** The followed enterprises, oldest follow first, with the owner's unread notices of each. */
	JSONObject queryOwnerAttendEnt(Req q) {
		Store.Owner o = st.owner(q);
		List<JSONObject> followed = new ArrayList<JSONObject>();
		for (String f : st.follows)
			if (f.startsWith(o.id + "/"))
				followed.add(st.ents.get(f.substring(o.id.length() + 1)));
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject e : page(followed, q, 15))
			rows.add(put(st.entInfo(e), "unreadnum", st.unread(o.id, e.optString("entId"))));
		return ok("entInfoList", arr(rows));
	}

	// Items of an enterprise.

	/** A service; with a car and a per-body price, entSerSectionInfo holds that car's price. */
	JSONObject getEntSerDetail(Req q) {
		JSONObject s = Store.need(st.services.get(q.s("entSerId")), ENT_SER_NOT_FOUND);
		JSONObject row = st.serviceRow(s);
		JSONObject reply = ok("entSerInfo", row, "isNeedBrief", row.optString("isNeedBrief"),
				"salesVolume", st.sales("1", s.optString("entSerId")));
		Store.Car car = st.cars.get(q.opt("carId"));
		JSONObject prices = Store.bodyPrices(s);
		if (car != null && prices != null && prices.has(st.bodyType(car)))
			put(reply, "entSerSectionInfo", o("price", Store.money(prices.optDouble(st.bodyType(car))),
					"sectionName", st.bodyTypes.optString(st.bodyType(car))));
		return reply;
	}

	JSONObject getEntPackDetail(Req q) {
		JSONObject p = Store.need(st.packs.get(q.s("entPackId")), ENT_PACK_NOT_FOUND);
		List<JSONObject> sections = new ArrayList<JSONObject>();
		for (JSONObject s : Store.list(p, "sections"))
			sections.add(o("entSerSectionId", s.optString("entSerSectionId"), "sectionName", s.optString("sectionName"),
					"sectionPrice", Store.money(s.optDouble("sectionPrice"))));
		return ok("entPackInfo", st.packRow(p), "entPackSectionList", arr(sections),
				"salesVolume", st.sales("2", p.optString("entPackId")));
	}

	JSONObject getEntProductDetail(Req q) {
		JSONObject p = Store.need(st.products.get(q.s("carProductId")), ENT_CAR_PRODUCT_NOT_FOUND);
		return ok("entCarProductInfo", st.productRow(p), "salesVolume", st.sales("3", p.optString("carProductId")));
	}

	JSONObject getEntPackByEnt(Req q) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject p : page(st.itemsOf(st.packs, st.ent(q.s("entId")).optString("entId")), q, 10))
			rows.add(st.packRow(p));
		return ok("entPackList", arr(rows));
	}

	JSONObject getProductByEnt(Req q) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject p : page(st.itemsOf(st.products, st.ent(q.s("entId")).optString("entId")), q, 10))
			rows.add(st.productRow(p));
		return ok("carProductList", arr(rows));
	}

	/** Services keyed by their category name, one key per category. */
	JSONObject getEntSerByEnt(Req q) {
		JSONObject map = new JSONObject();
		for (JSONObject s : st.itemsOf(st.services, st.ent(q.s("entId")).optString("entId"))) {
			JSONObject row = st.serviceRow(s);
			String cat = row.optString("parentCatName");
			if (!map.has(cat))
				put(map, cat, new JSONArray());
			map.optJSONArray(cat).put(row);
		}
		return ok("entSerMap", map);
	}

	/** The enterprise of the owner's latest paid order; 1200 when there is none. */
	JSONObject getLastComsumEnt(Req q) {
		Store.Owner o = st.owner(q);
		Store.Order last = null;
		for (Store.Order x : st.orders.values())
			if (x.ownerId.equals(o.id) && Store.paid(x) && (last == null || x.time >= last.time))
				last = x;
		JSONObject e = st.ent(last == null ? "" : last.entId);
		return ok("entInfo", st.entInfo(e), "promoList", arr(promos(e)));
	}

	/**
	 * Reviews of an enterprise (commentType 4) or of one item (1 service, 2 package, 3 product),
	 * newest first; scoreType 1 good (4-5 stars), 2 normal (3), 3 bad (1-2), 4 all.
	 */
	JSONObject getScoreInfo(Req q) {
		String type = q.s("commentType"), scoreType = q.s("scoreType"), id = q.s("queryId");
		if (!type.matches("[1-4]") || !scoreType.matches("[1-4]"))
			throw new Fail(PRAMETER_ILLEGA);
		List<Store.Review> found = new ArrayList<Store.Review>();
		for (Store.Review r : st.reviews) {
			boolean mine = type.equals("4") ? r.entId.equals(id) : r.itemType.equals(type) && r.itemId.equals(id);
			boolean band = scoreType.equals("4") || scoreType.equals("1") && r.score >= 4
					|| scoreType.equals("2") && r.score == 3 || scoreType.equals("3") && r.score <= 2;
			if (mine && band)
				found.add(r);
		}
		Collections.sort(found, (a, b) -> Long.compare(b.time, a.time));
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Store.Review r : page(found, q, 10))
			rows.add(o("nickname", r.nickname, "portrait", r.portrait, "isHide", r.isHide, "updateTime", r.time,
					"scoreContent", r.content, "score", r.score, "orderName", r.orderName));
		return ok("scoreVolume", found.size(), "scoreList", arr(rows));
	}
}
