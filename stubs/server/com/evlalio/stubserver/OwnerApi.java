// Part of the stub server (a stand-in for the app's backend, see StubServer): the owner's account
// (SMS codes, register, login, password, profile, portrait) and garage (cars, car catalogue).
package com.evlalio.stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

final class OwnerApi extends Api {

	static final long CODE_LIFE = 10 * 60 * 1000L;
	static final int CODES_PER_DAY = 10;
	static final int MAX_IMAGE = 5 * 1024 * 1024;

	OwnerApi(Store st) {
		super(st);
	}

	// SMS codes: the gateway stand-in prints each code and keeps the last one per number.

	JSONObject sendRegisterCode(Req q) {
		String mobile = mobile(q);
		if (st.ownerByMobile(mobile) != null)
			throw new Fail(OWNER_EXIST);
		return sendCode(mobile);
	}

	JSONObject sendFindPwdCode(Req q) {
		String mobile = mobile(q);
		Store.need(st.ownerByMobile(mobile), OWNER_NOT_FOUND);
		return sendCode(mobile);
	}

	JSONObject sendReboundCode(Req q) {
		String mobile = mobile(q);
		if (st.ownerByMobile(mobile) != null)
			throw new Fail(OWNER_EXIST);
		return sendCode(mobile);
	}

	/** Checks the code without using it up: Register, FindPassword and Rebound send it again. */
	JSONObject validateAuthCode(Req q) {
		checkCode(mobile(q), q.s("authCode"));
		return ok();
	}

	private JSONObject sendCode(String mobile) {
		Store.Sms s = st.sms.get(mobile);
		if (s == null)
			st.sms.put(mobile, s = new Store.Sms());
		if (!st.today().equals(s.day)) {
			s.day = st.today();
			s.countToday = 0;
		}
		if (s.countToday >= CODES_PER_DAY)
			throw new Fail(SMS_OUT_OF_LIMIT);
		s.countToday++;
		s.code = String.format("%06d", st.random.nextInt(1000000));
		s.sentAt = st.now();
		System.out.println("SMS to " + mobile + ": " + s.code);
		return ok();
	}

	private void checkCode(String mobile, String code) {
		Store.Sms s = st.sms.get(mobile);
		if (s == null || s.code == null || !s.code.equals(code))
			throw new Fail(AUTH_CODE_MISMATCH);
		if (st.now() - s.sentAt > CODE_LIFE)
			throw new Fail(AUTH_CODE_EXPIRY);
	}

	private void useCode(String mobile) {
		st.sms.get(mobile).code = null;
	}

	private static String mobile(Req q) {
		String m = q.s("mobile");
		if (!m.matches("1\\d{10}"))
			throw new Fail(PRAMETER_ILLEGA);
		return m;
	}

	private static String password(Req q, String field) {
		String p = q.s(field);
		if (p.length() < 6)
			throw new Fail(PRAMETER_ILLEGA);
		return p;
	}

	// Account.

	JSONObject register(Req q) {
		String mobile = mobile(q), password = password(q, "password");
		if (st.ownerByMobile(mobile) != null)
			throw new Fail(OWNER_EXIST);
		checkCode(mobile, q.s("authCode"));
		useCode(mobile);
		Store.Owner o = new Store.Owner();
		o.id = st.id();
		o.mobile = mobile;
		o.password = password;
		o.nickname = "车主" + mobile.substring(7);
		st.owners.put(o.id, o);
		// Ticket types marked "auto" are given to every new owner.
		for (JSONObject t : st.ticketTypes.values())
			if (t.optBoolean("auto") && t.optInt("stock") > 0 && !st.expired(t))
				st.grant(o, t, "1");
		return ok("ownerInfo", st.ownerInfo(o));
	}

	JSONObject login(Req q) {
		Store.Owner o = Store.need(st.ownerByMobile(q.s("mobileNo")), OWNER_NOT_FOUND);
		if (!o.password.equals(q.s("password")))
			throw new Fail(OWNER_PASSWORD_MISMATCH);
		return ok("ownerInfo", st.ownerInfo(o));
	}

	JSONObject findPassword(Req q) {
		String mobile = mobile(q), password = password(q, "password");
		Store.Owner o = Store.need(st.ownerByMobile(mobile), OWNER_NOT_FOUND);
		checkCode(mobile, q.s("authCode"));
		useCode(mobile);
		o.password = password;
		return ok();
	}

	JSONObject rebound(Req q) {
		Store.Owner o = st.owner(q);
		String mobile = mobile(q);
		if (st.ownerByMobile(mobile) != null)
			throw new Fail(OWNER_EXIST);
		checkCode(mobile, q.s("authCode"));
		useCode(mobile);
		o.mobile = mobile;
		return ok();
	}

	JSONObject modifyPassword(Req q) {
		Store.Owner o = st.owner(q);
		String old = q.s("oldPassword"), password = password(q, "password");
		if (!o.password.equals(old))
			throw new Fail(OWNER_PASSWORD_MISMATCH);
		if (password.equals(old))
			throw new Fail(OWNER_PASSWORD_EQUAL_NEW);
		o.password = password;
		return ok();
	}

	JSONObject getOwnerInfo(Req q) {
		return ok("ownerInfo", st.ownerInfo(st.owner(q)));
	}

	/** Changes the fields sent; gender is "0" unset, "1" or "2". */
	JSONObject modifyOwnerInfo(Req q) {
		Store.Owner o = st.owner(q);
		String gender = q.fields.containsKey("gender") ? q.opt("gender") : o.gender;
		if (!gender.matches("[012]"))
			throw new Fail(PRAMETER_ILLEGA);
		if (q.fields.containsKey("nickname"))
			o.nickname = q.opt("nickname");
		if (q.fields.containsKey("address"))
			o.address = q.opt("address");
		o.gender = gender;
		return ok();
	}

	JSONObject modifyOwnerPortrait(Req q) {
		Store.Owner o = st.owner(q);
		Req.Part file = Store.need(q.files.get("portrait"), PRAMETER_NULL);
		o.portrait = keepImage("portrait" + o.id + "_" + st.id(), file);
		return ok("portrait", st.img(o.portrait));
	}

	/** Stores an uploaded image under name after checking its size and kind; returns the name. */
	String keepImage(String name, Req.Part file) {
		checkImage(file);
		st.images.put(name, file.data);
		return name;
	}

	static void checkImage(Req.Part file) {
		if (file.data.length == 0 || file.data.length > MAX_IMAGE)
			throw new Fail(PRAMETER_IMG_OUT_OF_SIZE);
		if (!isImage(file))
			throw new Fail(PRAMETER_IMG_OUT_OF_TYPT);
	}

	/** An image by its first bytes (PNG, JPEG, GIF, BMP, WebP) or, failing that, by its file name. */
	private static boolean isImage(Req.Part file) {
		byte[] b = file.data;
		String head = new String(b, 0, Math.min(b.length, 12), StandardCharsets.ISO_8859_1);
		if (head.startsWith("\u0089PNG") || head.startsWith("\u00ff\u00d8") || head.startsWith("GIF8")
				|| head.startsWith("BM") || (head.startsWith("RIFF") && head.endsWith("WEBP")))
			return true;
		return file.fileName.toLowerCase(Locale.ROOT).matches(".*\\.(png|jpe?g|gif|bmp|webp)");
	}

	// Garage.

	JSONObject getCarList(Req q) {
		Store.Owner o = st.owner(q);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Store.Car c : page(st.carsOf(o), q, 12))
			rows.add(st.carRow(c));
		return ok("carList", arr(rows));
	}

	/** All the owner's cars, the default first. */
	JSONObject getDefaultCarList(Req q) {
		Store.Owner o = st.owner(q);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Store.Car c : st.carsOf(o))
			if (c.isDefault)
				rows.add(0, st.carRow(c));
			else
				rows.add(st.carRow(c));
		return ok("carList", arr(rows));
	}

	JSONObject addNewCar(Req q) {
		Store.Owner o = st.owner(q);
		Store.Car c = new Store.Car();
		c.id = st.id();
		c.ownerId = o.id;
		c.isDefault = st.defaultCar(o) == null;
		fillCar(c, q);
		st.cars.put(c.id, c);
		return ok("carId", c.id);
	}

	JSONObject updateCar(Req q) {
		Store.Car c = st.car(st.owner(q), q.s("carId"));
		fillCar(c, q);
		return ok();
	}

	private void fillCar(Store.Car c, Req q) {
		c.modelId = Store.need(st.models.get(q.s("carModelId")), CAR_NOT_EXIST).optString("carModelId");
		c.carNo = q.s("carNo").toUpperCase(Locale.ROOT);
		c.mileage = q.s("mileage");
		c.buytime = q.s("buytime");
		if (!c.buytime.matches("\\d{4}-\\d{2}-\\d{2}"))
			throw new Fail(PRAMETER_ILLEGA);
	}

	/** Removes a car; when it was the default, the owner's first remaining car becomes the default. */
	JSONObject deletCar(Req q) {
		Store.Owner o = st.owner(q);
		Store.Car c = st.car(o, q.s("carId"));
		st.cars.remove(c.id);
		List<Store.Car> left = st.carsOf(o);
		if (c.isDefault && !left.isEmpty())
			left.get(0).isDefault = true;
		return ok();
	}

	JSONObject setDefaultCar(Req q) {
		Store.Owner o = st.owner(q);
		Store.Car chosen = st.car(o, q.s("carId"));
		for (Store.Car c : st.carsOf(o))
			c.isDefault = c == chosen;
		return ok();
	}

	/** Brands keyed by their initial letter, A to Z. */
	JSONObject queryTopCarBrand(Req q) {
		Map<String, List<JSONObject>> byLetter = new TreeMap<String, List<JSONObject>>();
		for (JSONObject b : st.brands.values())
			group(byLetter, b.optString("initial")).add(o("carBrandId", b.optInt("carBrandId"),
					"carBrandName", b.optString("carBrandName"), "initial", b.optString("initial"),
					"img", st.img(b.optString("img"))));
		return ok("carBrandMap", groups(byLetter));
	}

	JSONObject querySeriesByTopBrand(Req q) {
		JSONObject brand = Store.need(st.brands.get(q.s("carBrandId")), PRAMETER_ILLEGA);
		Map<String, List<JSONObject>> byLetter = new TreeMap<String, List<JSONObject>>();
		for (JSONObject s : Store.list(brand, "series"))
			group(byLetter, s.optString("initial")).add(o("carSeriesId", s.optInt("carSeriesId"),
					"carSeriesName", s.optString("carSeriesName")));
		return ok("carSeriesMap", groups(byLetter));
	}

	/** Models keyed by their group (the model year). */
	JSONObject queryModelBySeries(Req q) {
		JSONObject series = Store.need(st.series.get(q.s("carSeriesId")), PRAMETER_ILLEGA);
		Map<String, List<JSONObject>> byGroup = new TreeMap<String, List<JSONObject>>();
		for (JSONObject m : Store.list(series, "models"))
			group(byGroup, m.optString("group")).add(o("carModelId", m.optString("carModelId"),
					"modelName", m.optString("modelName")));
		return ok("carModelMap", groups(byGroup));
	}

	private static List<JSONObject> group(Map<String, List<JSONObject>> groups, String key) {
		List<JSONObject> l = groups.get(key);
		if (l == null)
			groups.put(key, l = new ArrayList<JSONObject>());
		return l;
	}

	private static JSONObject groups(Map<String, List<JSONObject>> groups) {
		JSONObject o = new JSONObject();
		for (Map.Entry<String, List<JSONObject>> e : groups.entrySet())
			put(o, e.getKey(), arr(e.getValue()));
		return o;
	}
}
