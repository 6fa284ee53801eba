// Part of the stub server (a stand-in for the app's backend, see StubServer): communal/ endpoints
// (cities, regions, service categories, banners, version check, devices, feedback).
package com.evlalio.stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class CommunalApi extends Api {

	CommunalApi(Store st) {
		super(st);
	}

	JSONObject dredgeCity(Req q) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject c : st.cities.values())
			rows.add(o("regionId", c.optString("regionId"), "regionName", c.optString("regionName")));
		return ok("openCityList", arr(rows));
	}

	JSONObject districtByCity(Req q) {
		JSONObject city = Store.need(st.cities.get(q.s("cityId")), PRAMETER_ILLEGA);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject d : Store.list(city, "districts"))
			rows.add(o("regionId", d.optString("regionId"), "regionName", d.optString("regionName")));
		return ok("districtList", arr(rows));
	}

	JSONObject businessCircle(Req q) {
		JSONObject district = Store.need(st.districts.get(q.s("districtId")), PRAMETER_ILLEGA);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject c : Store.list(district, "circles"))
			rows.add(o("businessCircleId", c.optString("businessCircleId"), "circleName", c.optString("circleName")));
		return ok("businessCircleList", arr(rows));
	}

	JSONObject topSerItemCat(Req q) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject c : st.cats.values())
			rows.add(o("serItemCatId", c.optString("serItemCatId"), "catName", c.optString("catName")));
		return ok("serItemCatList", arr(rows));
	}

	JSONObject serItemByTopCat(Req q) {
		JSONObject cat = Store.need(st.cats.get(q.s("serItemCatId")), SER_ITEM_NOT_EXIST);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject i : Store.list(cat, "items"))
			rows.add(o("serItemId", i.optString("serItemId"), "itemName", i.optString("itemName"),
					"isHot", i.optString("isHot", "0"), "img", st.img("item" + i.optString("serItemId"))));
		return ok("serItemList", arr(rows));
	}

	JSONObject banner(Req q) {
		String region = q.s("regionId"), pos = q.s("bannerPos");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject b : st.banners) {
			if (!b.optString("regionId").equals(region) || !b.optString("bannerPos").equals(pos))
				continue;
			String web = b.optString("webAddress");
			rows.add(o("img", st.img(b.optString("img")), "bannerType", b.optString("bannerType"),
					"webAddress", web.isEmpty() ? "" : st.host + "/" + web, "destId", b.optString("destId")));
		}
		return ok("bannerList", arr(rows));
	}

	/** 1100 when a newer version is forced, 1102 when one is offered, 1101 when appVer is current. */
	JSONObject checkVersion(Req q) {
		String appVer = q.opt("appVer");
		if (appVer.isEmpty())
			throw new Fail(VERSION_NOT_FOUND);
		String code = compare(st.latestVer, appVer) <= 0 ? VERSION_LATEST : st.latestForced ? VERSION_FORBIDDEN : VERSION_EARLIER;
		JSONObject reply = ok("latestVersion", o("appVer", st.latestVer, "updateContent", st.latestContent,
				"appPath", st.host + "/" + appPath(st.latestVer)));
		return put(reply, "resultCode", code);
	}

	static String appPath(String appVer) {
		return "download/YCXCKit" + appVer + ".apk";
	}

	/** Compares dotted versions part by part as numbers: 1.13 > 1.9. */
	static int compare(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = part(x, i) - part(y, i);
			if (d != 0)
				return d;
		}
		return 0;
	}

	private static int part(String[] parts, int i) {
		try {
			return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
		} catch (NumberFormatException e) {
			throw new Fail(PRAMETER_ILLEGA);
		}
	}

	JSONObject uploadDeviceInfo(Req q) {
		device(q);
		return ok();
	}

	JSONObject registerDevice(Req q) {
		Store.Owner owner = Store.need(st.owners.get(q.s("userId")), OWNER_NOT_FOUND);
		put(device(q), "userId", owner.id);
		return ok();
	}

	JSONObject unregisterDevice(Req q) {
		JSONObject d = Store.need(st.devices.get(q.s("deviceNo")), PRAMETER_NO_DEVICE);
		d.remove("userId");
		return ok();
	}

	JSONObject adviceCollect(Req q) {
		st.feedback.add(q.s("adviceContent"));
		return ok();
	}

	/** The device record of deviceNo, created or refreshed from the request. */
	private JSONObject device(Req q) {
		String no = q.s("deviceNo");
		JSONObject d = st.devices.get(no);
		if (d == null)
			st.devices.put(no, d = o("deviceNo", no));
		for (String k : new String[] { "channelNo", "uuid", "lengthVal", "widthVal", "longitude", "latitude",
				"systemType", "systemVer", "appType", "appVer" })
			if (q.fields.containsKey(k))
				put(d, k, q.opt(k));
		return d;
	}
}
