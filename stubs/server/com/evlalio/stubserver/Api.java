// Part of the stub server (a stand-in for the app's backend, see StubServer): the base of the
// endpoint sections, with the result codes, JSON helpers and paging they share.
package com.evlalio.stubserver;

import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class Api {

	// Result codes, named as in the client's util/ResultCode.
	static final String SUCCESS = "0000";
	static final String PRAMETER_NULL = "1000";
	static final String PRAMETER_ILLEGA = "1001";
	static final String PRAMETER_IMG_OUT_OF_SIZE = "1002";
	static final String PRAMETER_IMG_OUT_OF_TYPT = "1003";
	static final String PRAMETER_NO_DEVICE = "1004";
	static final String VERSION_FORBIDDEN = "1100";
	static final String VERSION_LATEST = "1101";
	static final String VERSION_EARLIER = "1102";
	static final String VERSION_NOT_FOUND = "1103";
	static final String ENT_NOT_FOUND = "1200";
	static final String OWNER_NOT_FOUND = "1300";
	static final String OWNER_EXIST = "1301";
	static final String OWNER_PASSWORD_MISMATCH = "1303";
	static final String OWNER_PASSWORD_EQUAL_NEW = "1304";
	static final String TICKET_NOT_FOUND = "1400";
	static final String TICKET_HAD_GOT = "1401";
	static final String TICKET_HAD_OUT = "1402";
	static final String TICKET_UNUSABLE = "1404";
	static final String TICKET_OUT_OF_DATE = "1406";
	static final String CAR_NOT_EXIST = "1500";
	static final String COLLECTENT_NOT_FOUND = "1600";
	static final String COLLECTENT_EXIST = "1601";
	static final String NOTICE_NOT_FOUND = "1700";
	static final String SMS_OUT_OF_LIMIT = "1800";
	static final String AUTH_CODE_MISMATCH = "1801";
	static final String AUTH_CODE_EXPIRY = "1802";
	static final String ENT_PACK_NOT_FOUND = "1900";
	static final String ENT_SER_NOT_FOUND = "2000";
	static final String ENT_SER_SECTION_NOT_FOUND = "2003";
	static final String ENT_CAR_PRODUCT_NOT_FOUND = "2100";
	static final String ORDER_NOT_FOUND = "2200";
	static final String ORDER_HAS_SCORED = "2201";
	static final String ORDER_HAD_FINISHED = "2202";
	static final String ORDER_WAIT_FOR_PAY = "2203";
	static final String ORDER_HAD_CANCEL = "2204";
	static final String ORDER_HAD_REFOUND = "2205";
	static final String ORDER_WAIT_FOR_REFOUND = "2206";
	static final String ORDER_STATUS_ERROR = "2207";
	static final String ORDER_FREE_PAY_SUCCESS = "2209";
	static final String INQUIRY_NOT_FOUND = "2300";
	static final String INQUIRY_NOTICE_TOO_OFFEN = "2301";
	static final String INQUIRY_NO_PRICE = "2303";
	static final String INQUIRY_IS_PRICE = "2304";
	static final String INQUIRY_DEL_BY_OWNER = "2305";
	static final String SER_ITEM_NOT_EXIST = "2400";
	static final String SYSTEM_EXCEPTION = "5000";

	/** Ends a request with a result code other than 0000. */
	static final class Fail extends RuntimeException {
		final String code;

		Fail(String code) {
			super(code, null, false, false);
			this.code = code;
		}
	}

	final Store st;

	Api(Store st) {
		this.st = st;
	}

	/** An object from alternating keys and values. */
	static JSONObject o(Object... kv) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			put(o, (String) kv[i], kv[i + 1]);
		return o;
	}

	/** A reply with resultCode 0000 and the given keys. */
	static JSONObject ok(Object... kv) {
		JSONObject o = o(kv);
		put(o, "resultCode", SUCCESS);
		return o;
	}

	static JSONObject put(JSONObject o, String key, Object value) {
		try {
			return o.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(key, e);
		}
	}

	static JSONArray arr(Collection<?> values) {
		JSONArray a = new JSONArray();
		for (Object v : values)
			a.put(v);
		return a;
	}

	/** The pageNum-th (1-based) slice of pageSize rows. */
	static <T> List<T> page(List<T> all, Req q, int defaultSize) {
		int num = q.num("pageNum", 1), size = q.num("pageSize", defaultSize);
		if (num < 1 || size < 1)
			throw new Fail(PRAMETER_ILLEGA);
		long from = (long) (num - 1) * size;
		if (from >= all.size())
			return all.subList(0, 0);
		return all.subList((int) from, (int) Math.min(all.size(), from + size));
	}
}
