// Part of the stub server (a stand-in for the app's backend, see StubServer): orders, inquiries,
// reviews and notices, with the merchant's side of them (quote, confirm a payment, serve, refund).
package com.evlalio.stubserver;

import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

final class OrderApi extends Api {

	private final TicketApi ticketApi;
	private final OwnerApi ownerApi;

	OrderApi(Store st, TicketApi ticketApi, OwnerApi ownerApi) {
		super(st);
		this.ticketApi = ticketApi;
		this.ownerApi = ownerApi;
	}

	// Creating and pricing orders.

	/** An order for a service ("1"), package ("2") or product ("3"), or for a quoted inquiry. */
	JSONObject createOrder(Req q) {
		Store.Owner ow = st.owner(q);
		Store.Order o = newOrder(ow, st.ent(q.s("entId")).optString("entId"), q.s("orderType"), q.s("itemId"));
		if (!q.opt("carId").isEmpty())
			o.carId = st.car(ow, q.opt("carId")).id;
		if (!q.opt("serInquiryId").isEmpty()) {
			Store.Inquiry i = inquiry(ow, q.opt("serInquiryId"));
			if (i.quote == null)
				throw new Fail(INQUIRY_NO_PRICE);
			if (!o.type.equals("1") || !o.itemId.equals(i.entSerId))
				throw new Fail(PRAMETER_ILLEGA);
			o.inquiryId = i.id;
			o.carId = o.carId.isEmpty() ? i.carId : o.carId;
			o.orderAmt = i.quote.manHourSum + i.quote.partsSum;
		} else {
			o.orderAmt = listPrice(o, q.opt("sectionId"));
		}
		return keep(o);
	}

	/** An order for the service of a coupon the owner holds, at the coupon's price. */
	JSONObject createOrderFromTicket(Req q) {
		Store.Owner ow = st.owner(q);
		Store.Ticket t = ticketApi.mine(ow, q.s("ticketId"));
		JSONObject type = st.ticketTypes.get(t.typeId);
		if (t.used || !type.optString("ticketType").equals("1"))
			throw new Fail(TICKET_UNUSABLE);
		if (st.expired(type))
			throw new Fail(TICKET_OUT_OF_DATE);
		Store.Order o = newOrder(ow, type.optString("entId"), "1", type.optString("entSerId"));
		if (!q.opt("carId").isEmpty())
			o.carId = st.car(ow, q.opt("carId")).id;
		try {
			o.orderAmt = listPrice(o, "");
		} catch (Fail unpriced) {
			o.orderAmt = type.optDouble("ticketAmt");
		}
		o.ticketId = t.id;
		o.payAmt = ticketPrice(ow, o, t.id);
		st.orders.put(o.id, o);
		return orderReply(o);
	}

	private Store.Order newOrder(Store.Owner ow, String entId, String type, String itemId) {
		Map<String, JSONObject> kind;
		String missing;
		if (type.equals("1")) {
			kind = st.services;
			missing = ENT_SER_NOT_FOUND;
		} else if (type.equals("2")) {
			kind = st.packs;
			missing = ENT_PACK_NOT_FOUND;
		} else if (type.equals("3")) {
			kind = st.products;
			missing = ENT_CAR_PRODUCT_NOT_FOUND;
		} else {
			throw new Fail(PRAMETER_ILLEGA);
		}
		JSONObject item = kind.get(itemId);
		if (item == null || !item.optString("entId").equals(entId))
			throw new Fail(missing);
		Store.Order o = new Store.Order();
		o.id = st.id();
		o.ownerId = ow.id;
		o.entId = entId;
		o.type = type;
		o.itemId = itemId;
		o.name = st.itemName(type, itemId);
		o.brief = item.optString("itemBrief");
		o.serCode = st.serCode();
		o.time = st.now();
		return o;
	}

	/** The price of the ordered item: fixed, for the car's body type, or for the package section. */
	private double listPrice(Store.Order o, String sectionId) {
		if (o.type.equals("1")) {
			JSONObject s = st.services.get(o.itemId), prices = Store.bodyPrices(s);
			if (s.optString("priceType").equals("1"))
				return s.optDouble("price");
			if (prices == null)
				throw new Fail(INQUIRY_NO_PRICE);
			if (o.carId.isEmpty())
				throw new Fail(CAR_NOT_EXIST);
			String body = st.bodyType(st.cars.get(o.carId));
			if (!prices.has(body))
				throw new Fail(ENT_SER_SECTION_NOT_FOUND);
			return prices.optDouble(body);
		}
		JSONObject item = o.type.equals("2") ? st.packs.get(o.itemId) : st.products.get(o.itemId);
		List<JSONObject> sections = Store.list(item, "sections");
		if (sections.isEmpty())
			return item.optDouble("price");
		if (sectionId.isEmpty())
			throw new Fail(PRAMETER_NULL);
		for (JSONObject s : sections)
			if (s.optString("entSerSectionId").equals(sectionId)) {
				o.sectionId = sectionId;
				o.name += "(" + s.optString("sectionName") + ")";
				return s.optDouble("sectionPrice");
			}
		throw new Fail(ENT_SER_SECTION_NOT_FOUND);
	}

	private JSONObject keep(Store.Order o) {
		o.payAmt = o.orderAmt;
		st.orders.put(o.id, o);
		return orderReply(o);
	}

	private JSONObject orderReply(Store.Order o) {
		return ok("orderInfo", st.orderRow(o), "entInfo", st.entInfo(st.ents.get(o.entId)), "payMethodList", st.payMethods);
	}

	/** What is left to pay with the ticket: the amount less a red packet, or a coupon's price. */
	private double ticketPrice(Store.Owner ow, Store.Order o, String ticketId) {
		if (ticketId.isEmpty())
			return o.orderAmt;
		Store.Ticket t = ticketApi.mine(ow, ticketId);
		JSONObject type = st.ticketTypes.get(t.typeId);
		if (t.used || !type.optString("entId").equals(o.entId))
			throw new Fail(TICKET_UNUSABLE);
		if (st.expired(type))
			throw new Fail(TICKET_OUT_OF_DATE);
		double amt = type.optDouble("ticketAmt");
		if (type.optString("ticketType").equals("2"))
			return Math.max(0, o.orderAmt - amt);
		if (!o.type.equals("1") || !o.itemId.equals(type.optString("entSerId")))
			throw new Fail(TICKET_UNUSABLE);
		return Math.min(amt, o.orderAmt);
	}

	private String payMethod(Req q) {
		String id = q.s("payMethodId");
		for (int i = 0; i < st.payMethods.length(); i++)
			if (st.payMethods.optJSONObject(i).optString("payMethodId").equals(id))
				return id;
		throw new Fail(PRAMETER_ILLEGA);
	}

	/** A preview of the amount to pay; nothing is kept. */
	JSONObject priceOrder(Req q) {
		Store.Owner ow = st.owner(q);
		Store.Order o = order(ow, q.s("serOrderId"), "1");
		payMethod(q);
		return ok("orderInfo", put(st.orderRow(o), "payAmt", Store.money(ticketPrice(ow, o, q.opt("ticketId")))));
	}

	/** Fixes the amount and ticket; 2209 when nothing is left to pay (the order is then paid). */
	JSONObject readyForPay(Req q) {
		Store.Owner ow = st.owner(q);
		Store.Order o = order(ow, q.s("serOrderId"), "1");
		String method = payMethod(q), ticketId = q.opt("ticketId");
		o.payAmt = ticketPrice(ow, o, ticketId);
		o.ticketId = ticketId;
		o.payMethodId = method;
		if (o.payAmt <= 0) {
			markPaid(o);
			return put(ok("orderInfo", st.orderRow(o)), "resultCode", ORDER_FREE_PAY_SUCCESS);
		}
		o.transactionNo = "T" + o.id + "-" + st.id();
		return ok("orderInfo", st.orderRow(o), "transactionOrderNo", o.transactionNo, "transactionNo", o.transactionNo,
				"payNotifyUrl", "http://" + st.host + "/pay/notify", "timeOutForNotPay", "30");
	}

	/** Pay at the store: the order stays unpaid until the merchant confirms the payment. */
	JSONObject afterPay(Req q) {
		Store.Order o = order(st.owner(q), q.s("serOrderId"), "1");
		o.payType = "1";
		return ok("orderInfo", st.orderRow(o));
	}

	private void markPaid(Store.Order o) {
		o.status = "2";
		if (!o.ticketId.isEmpty())
			st.tickets.get(o.ticketId).used = true;
	}

	// The owner's orders.

	/** queryType 1 all, 2 to pay (status 1), 3 to serve (2), 4 to rate (3, not rated), 5 refunds (5-7). */
	JSONObject queryOrderByOwner(Req q) {
		Store.Owner ow = st.owner(q);
		String type = q.s("queryType");
		List<Store.Order> found = new ArrayList<Store.Order>();
		for (Store.Order o : st.orders.values()) {
			if (!o.ownerId.equals(ow.id) || o.deleted)
				continue;
			boolean in = type.equals("1") || type.equals("2") && o.status.equals("1") || type.equals("3") && o.status.equals("2")
					|| type.equals("4") && o.status.equals("3") && o.isScored.equals("0")
					|| type.equals("5") && "567".contains(o.status);
			if (in)
				found.add(o);
		}
		Collections.sort(found, (a, b) -> Long.compare(b.time, a.time));
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Store.Order o : page(found, q, 8))
			rows.add(st.orderRow(o));
		return ok("payMethodList", st.payMethods, "orderList", arr(rows));
	}

	JSONObject queryOrderById(Req q) {
		return ok("orderInfo", st.orderRow(order(st.owner(q), q.s("serOrderId"))), "payMethodList", st.payMethods);
	}

	JSONObject cancelOrder(Req q) {
		Store.Order o = order(st.owner(q), q.s("serOrderId"), "1");
		o.status = "4";
		o.ticketId = "";
		return ok();
	}

	JSONObject refoundOrder(Req q) {
		order(st.owner(q), q.s("serOrderId"), "2").status = "6";
		return ok();
	}

	JSONObject deleteOrder(Req q) {
		order(st.owner(q), q.s("serOrderId"), "4", "5").deleted = true;
		return ok();
	}

	/** An appointment for a paid order, or for one to be paid at the store. */
	JSONObject bookOrder(Req q) {
		Store.Order o = order(st.owner(q), q.s("serOrderId"), "1", "2");
		if (o.status.equals("1") && !o.payType.equals("1"))
			throw new Fail(ORDER_WAIT_FOR_PAY);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setLenient(false);
		try {
			o.appointTime = Store.time(f.parse(q.s("bookDate")).getTime());
		} catch (ParseException e) {
			throw new Fail(PRAMETER_ILLEGA);
		}
		o.isAppoint = "1";
		return ok();
	}

	/** A review of a served order, shown for the enterprise and the item. */
	JSONObject addComment(Req q) {
		Store.Owner ow = st.owner(q);
		Store.Order o = order(ow, q.s("serOrderId"));
		if (o.isScored.equals("1"))
			throw new Fail(ORDER_HAS_SCORED);
		status(o, "3");
		int score = q.num("score", 0);
		if (score < 1 || score > 5)
			throw new Fail(PRAMETER_ILLEGA);
		Store.Review r = new Store.Review();
		r.entId = o.entId;
		r.itemType = o.type;
		r.itemId = o.itemId;
		r.nickname = ow.nickname;
		r.portrait = ow.portrait.isEmpty() ? "" : st.img(ow.portrait);
		r.isHide = q.opt("isHide").equals("1") ? "1" : "0";
		r.content = q.s("scoreContent");
		r.orderName = o.name;
		r.score = score;
		r.time = st.now();
		st.reviews.add(r);
		o.isScored = "1";
		return ok();
	}

	/** The owner's order, in one of the given statuses when any are given. */
	private Store.Order order(Store.Owner ow, String id, String... statuses) {
		Store.Order o = st.orders.get(id);
		if (o == null || !o.ownerId.equals(ow.id) || o.deleted)
			throw new Fail(ORDER_NOT_FOUND);
		if (statuses.length > 0)
			status(o, statuses);
		return o;
	}

	/** Ends the request with the code of the order's status unless it is one of those allowed. */
	private static void status(Store.Order o, String... allowed) {
		if (Arrays.asList(allowed).contains(o.status))
			return;
		switch (o.status) {
		case "1":
			throw new Fail(ORDER_WAIT_FOR_PAY);
		case "3":
			throw new Fail(ORDER_HAD_FINISHED);
		case "4":
			throw new Fail(ORDER_HAD_CANCEL);
		case "5":
			throw new Fail(ORDER_HAD_REFOUND);
		case "6":
		case "7":
			throw new Fail(ORDER_WAIT_FOR_REFOUND);
		default:
			throw new Fail(ORDER_STATUS_ERROR);
		}
	}

	// Notices (a merchant's quote, a served order, a refund), shown as unread until deleted.

	JSONObject deleteNoticeById(Req q) {
		Store.Owner ow = st.owner(q);
		Store.Notice n = st.notices.get(q.opt("ownerNoticeId"));
		if (n == null || !n.ownerId.equals(ow.id))
			throw new Fail(NOTICE_NOT_FOUND);
		st.notices.remove(n.id);
		return ok();
	}

	JSONObject countAllUnreadMsgByOwner(Req q) {
		return ok("unreadnum", st.unread(st.owner(q).id, null));
	}

	// Inquiries.

	/** What the inquiry screen shows before sending: the default car and the service. */
	JSONObject toAddInquiry(Req q) {
		Store.Owner ow = st.owner(q);
		JSONObject s = Store.need(st.services.get(q.s("entSerId")), ENT_SER_NOT_FOUND);
		Store.Car car = st.defaultCar(ow);
		return ok("carInfo", car == null ? o() : st.carRow(car), "serItemInfo", st.serviceRow(s));
	}

	/** The upload: business fields as sent (inquriyContent url-encoded), photos as file1, file2... */
	JSONObject addInquiry(Req q) throws Exception {
		String content = q.opt("inquriyContent");
		try {
			content = URLDecoder.decode(content, "UTF-8");
		} catch (IllegalArgumentException notEncoded) {
			// sent as typed
		}
		Map<String, Req.Part> photos = new TreeMap<String, Req.Part>((a, b) -> number(a) - number(b));
		for (Map.Entry<String, Req.Part> f : q.files.entrySet())
			if (f.getKey().startsWith("file"))
				photos.put(f.getKey(), f.getValue());
		for (Req.Part p : photos.values())
			OwnerApi.checkImage(p);
		Store.Inquiry i = newInquiry(q, content);
		for (Req.Part p : photos.values())
			i.photos.add(ownerApi.keepImage("inq" + i.id + "_" + (i.photos.size() + 1), p));
		return ok("serInquiryId", i.id);
	}

	private static int number(String fileField) {
		try {
			return Integer.parseInt(fileField.substring(4));
		} catch (NumberFormatException e) {
			return Integer.MAX_VALUE;
		}
	}

	JSONObject addInquiryWithNoPic(Req q) {
		return ok("serInquiryId", newInquiry(q, q.opt("inquriyContent")).id);
	}

	private Store.Inquiry newInquiry(Req q, String content) {
		Store.Owner ow = st.owner(q);
		JSONObject s = Store.need(st.services.get(q.s("entSerId")), ENT_SER_NOT_FOUND);
		Store.Inquiry i = new Store.Inquiry();
		i.carId = st.car(ow, q.s("carId")).id;
		i.mileage = q.s("mileage");
		i.id = st.id();
		i.ownerId = ow.id;
		i.entSerId = s.optString("entSerId");
		i.entId = s.optString("entId");
		i.content = content;
		i.createTime = i.remindTime = st.now();
		st.inquiries.put(i.id, i);
		return i;
	}

	JSONObject queryAllInquiry(Req q) {
		Store.Owner ow = st.owner(q);
		List<Store.Inquiry> found = new ArrayList<Store.Inquiry>();
		for (Store.Inquiry i : st.inquiries.values())
			if (i.ownerId.equals(ow.id) && !i.deleted)
				found.add(0, i);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Store.Inquiry i : page(found, q, 8))
			rows.add(inquiryRow(i));
		return ok("inquiryWithEntList", arr(rows));
	}

	private JSONObject inquiryRow(Store.Inquiry i) {
		JSONObject e = st.ents.get(i.entId), s = st.serviceRow(st.services.get(i.entSerId));
		Store.Car car = st.cars.get(i.carId);
		List<String> photos = new ArrayList<String>();
		for (String p : i.photos)
			photos.add(st.img(p));
		return o("serInquiryId", i.id, "entId", i.entId, "entSerId", i.entSerId, "carId", i.carId,
				"carNo", car == null ? "" : car.carNo, "entName", e.optString("entName"), "address", e.optString("address"),
				"phone", e.optString("phone"), "logo", st.img(e.optString("logo")), "scoreValue", st.scoreValue(i.entId),
				"goodScoreNum", st.goodScoreNum(i.entId), "serItemName", s.optString("serItemName"),
				"priceBrief", s.optString("priceBrief"), "lowPrice", s.optString("lowPrice"), "highPrice", s.optString("highPrice"),
				"mileage", i.mileage, "inquriyContent", i.content, "photos", arr(photos),
				"isReply", i.quote == null ? "0" : "1", "repyPrice", i.quote == null ? "" : Store.money(i.quote.manHourSum + i.quote.partsSum),
				"remindTime", i.remindTime, "createTime", i.createTime);
	}

	JSONObject queryQuotation(Req q) {
		Store.Inquiry i = inquiry(st.owner(q), q.s("serInquiryId"));
		Store.Quote quote = Store.need(i.quote, INQUIRY_NO_PRICE);
		// Reading the quotation reads its notice.
		st.notices.values().removeIf(n -> n.inquiryId.equals(i.id));
		List<JSONObject> parts = new ArrayList<JSONObject>();
		for (String[] p : quote.parts)
			parts.add(o("partsName", p[0], "partsNum", "1", "partsUnit", "件", "partsAmt", p[1]));
		return ok("entSerName", st.serviceRow(st.services.get(i.entSerId)).optString("serItemName"),
				"inquiryPriceInfo", o("manHourPrice", Store.money(quote.manHourSum), "manHourDiscount", "无", "manHour", "1",
						"manHourSum", Store.money(quote.manHourSum), "partsSum", Store.money(quote.partsSum)),
				"inquiryPartsInfoList", arr(parts));
	}

	/** Reminds the merchant; at most once a day, counted from the inquiry or the last reminder. */
	JSONObject renoticeEnt(Req q) {
		Store.Inquiry i = inquiry(st.owner(q), q.s("serInquiryId"));
		if (i.quote != null)
			throw new Fail(INQUIRY_IS_PRICE);
		if (st.now() - i.remindTime < Store.DAY)
			throw new Fail(INQUIRY_NOTICE_TOO_OFFEN);
		i.remindTime = st.now();
		System.out.println("reminder to " + st.ents.get(i.entId).optString("entName") + ": quote inquiry " + i.id);
		return ok();
	}

	JSONObject deleteInquiry(Req q) {
		inquiry(st.owner(q), q.s("serInquiryId")).deleted = true;
		return ok();
	}

	private Store.Inquiry inquiry(Store.Owner ow, String id) {
		Store.Inquiry i = st.inquiries.get(id);
		if (i == null || !i.ownerId.equals(ow.id))
			throw new Fail(INQUIRY_NOT_FOUND);
		if (i.deleted)
			throw new Fail(INQUIRY_DEL_BY_OWNER);
		return i;
	}

	// The merchant's side; each answers a result code.

	/** Quotes an inquiry: price is the labour, each part "name:amount" adds to the total. */
	String quote(String serInquiryId, String price, String... parts) {
		Store.Inquiry i = st.inquiries.get(serInquiryId);
		if (i == null)
			return INQUIRY_NOT_FOUND;
		if (i.deleted)
			return INQUIRY_DEL_BY_OWNER;
		if (i.quote != null)
			return INQUIRY_IS_PRICE;
		Store.Quote quote = new Store.Quote();
		try {
			quote.manHourSum = Double.parseDouble(price);
			for (String p : parts) {
				int colon = p.lastIndexOf(':');
				double amt = Double.parseDouble(p.substring(colon + 1));
				quote.parts.add(new String[] { p.substring(0, colon), Store.money(amt) });
				quote.partsSum += amt;
			}
		} catch (RuntimeException e) {
			return PRAMETER_ILLEGA;
		}
		i.quote = quote;
		st.notify(i.ownerId, i.entId, "商家已报价").inquiryId = i.id;
		return SUCCESS;
	}

	/** Confirms the payment of an order (paid online, or at the store): status 1 to 2. */
	String confirmPay(String serOrderId) {
		return merchant(serOrderId, o -> {
			status(o, "1");
			markPaid(o);
		});
	}

	/** Marks an order served: status 2 to 3, or 1 to 3 when it is paid at the store. */
	String serve(String serOrderId) {
		return merchant(serOrderId, o -> {
			status(o, "1", "2");
			if (o.status.equals("1") && !o.payType.equals("1"))
				throw new Fail(ORDER_WAIT_FOR_PAY);
			markPaid(o);
			o.status = "3";
			st.notify(o.ownerId, o.entId, "订单已服务，欢迎评价").orderId = o.id;
		});
	}

	/** Reviews a refund request: status 6 to 7. */
	String reviewRefund(String serOrderId) {
		return merchant(serOrderId, o -> {
			status(o, "6");
			o.status = "7";
		});
	}

	/** Refunds an order whose refund was requested: status 6 or 7 to 5; its ticket is given back. */
	String refund(String serOrderId) {
		return merchant(serOrderId, o -> {
			status(o, "6", "7");
			o.status = "5";
			if (!o.ticketId.isEmpty())
				st.tickets.get(o.ticketId).used = false;
			st.notify(o.ownerId, o.entId, "退款已完成").orderId = o.id;
		});
	}

	/** Marks the order paid whose payment is transactionNo (the payment notification). */
	String payNotify(String transactionNo) {
		for (Store.Order o : st.orders.values())
			if (!transactionNo.isEmpty() && o.transactionNo.equals(transactionNo))
				return confirmPay(o.id);
		return ORDER_NOT_FOUND;
	}

	private interface Step {
		void apply(Store.Order o);
	}

	private String merchant(String serOrderId, Step step) {
		Store.Order o = st.orders.get(serOrderId);
		if (o == null)
			return ORDER_NOT_FOUND;
		try {
			step.apply(o);
			return SUCCESS;
		} catch (Fail f) {
			return f.code;
		}
	}
}
