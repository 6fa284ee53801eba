/*
 * Turns app actions into HTTP calls against one server API. Each public method fills a parameter
 * map and builds a URL from the static base Global.url, an "owner" or "communal" segment and an
 * endpoint name ending in ".do". Form posts go through postHttpRequest, which encodes each value
 * with Util.encode, appends four fixed client fields, logs the parameters and calls
 * httpUtils.sendPostHttpRequest; file uploads call httpUtils.upLoadImage directly. Every method is
 * void and tags its call with a request-type number, so results can only come back through
 * httpUtils. Several methods also read shared static state from Global: screen size, location and
 * the selected city.
 */
package com.evlalio.httpmanager;

import android.content.Context;

import com.evlalio.global.Global;
import com.evlalio.util.Log;
import com.evlalio.util.Util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Uses the fields httpUtils and context, which are not declared in this class and so come from
 * BaseManager. A null httpUtils makes every request method throw a NullPointerException at its
 * final step.
 */
public class HttpManager extends BaseManager {

	/**
	 * Path segment for the general endpoints: regions, banners, devices, service categories and
	 * the version check. It is concatenated straight after Global.url with no separator, so the
	 * base must already end in "/". For example, a base of "B/" gives "B/communal/GetBanner.do".
	 */
	private String communal = "communal";
	/**
	 * Path segment for the account, car, ticket, order and inquiry endpoints. Some methods add a
	 * sub-path after it, such as "/order/", "/inquiry/" or "/car/".
	 */
	private String owner = "owner";
	private String TAG = HttpManager.class.getSimpleName();

	/**
	 * Passes the context up to BaseManager and also writes it into the inherited context field
	 * directly, so the field holds it after construction whatever the superclass constructor does.
	 */
	public HttpManager(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Sends an inquiry with FormFile attachments. Unlike the List<File> overload below, the
	 * content goes through unchanged, with no URL-encoding, and none of the four client fields are
	 * added. Both overloads hit the same URL with the same ADDINQUIRY request type, so downstream
	 * code cannot tell which one was used.
	 */
	public void uploadImage(String ownerId, String entSerId, String carId, String mileage, String inquriyContent,
			FormFile[] files) {
		String urlStr = Global.url;
		Map<String, String> params = new HashMap<String, String>();

		params.put("ownerId", ownerId);
		params.put("entSerId", entSerId);
		params.put("carId", carId);
		params.put("mileage", mileage);
		params.put("inquriyContent", inquriyContent);

		// With a base of "B/", the URL becomes "B/owner/inquiry/AddInquiry.do".
		urlStr = urlStr + owner + "/inquiry/" + "AddInquiry" + ".do";

		httpUtils.upLoadImage(urlStr, params, files, HttpConstants.ADDINQUIRY);

	}

	/**
	 * The variant for a List<File>. It builds the full parameter set itself because upload calls
	 * never pass through postHttpRequest.
	 */
	public void uploadInquiryImage(String ownerId, String entSerId, String carId, String mileage, String inquriyContent,
                                   List<File> files) {
		String urlStr = Global.url;
		Map<String, String> params = new HashMap<String, String>();

		params.put("ownerId", ownerId);
		params.put("entSerId", entSerId);
		params.put("carId", carId);
		params.put("mileage", mileage);

		try {
			// Only the inquiry text is URL-encoded as UTF-8, so a space becomes "+" and each
			// non-ASCII byte becomes a %XX escape; the other fields are sent as given. Every Java
			// platform must support UTF-8, so the catch branch, which falls back to the raw text,
			// does not run in practice.
			params.put("inquriyContent", URLEncoder.encode(inquriyContent, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			params.put("inquriyContent", inquriyContent);
		}
		// These four client fields repeat the values appended in postHttpRequest, because this
		// path skips that method. Keep the two places in step when a version changes.
		params.put("systemType", Util.encode("2"));
		params.put("systemVer", Util.encode("1.0"));
		params.put("appType", Util.encode("0"));
		params.put("appVer", Util.encode("1.13"));

		urlStr = urlStr + owner + "/inquiry/" + "AddInquiry" + ".do";
		httpUtils.upLoadImage(urlStr, params, files, HttpConstants.ADDINQUIRY);

	}

	/**
	 * Uploads one file under the multipart field name "portrait". It uses the upLoadImage overload
	 * that takes a field name and a single File instead of a collection, and adds the client
	 * fields by hand.
	 */
	public void ModifyOwnerPortrait(String ownerId, File file) {
		String urlStr = Global.url;
		Map<String, String> params = new HashMap<String, String>();

		params.put("ownerId", ownerId);
		params.put("systemType", Util.encode("2"));
		params.put("systemVer", Util.encode("1.0"));
		params.put("appType", Util.encode("0"));
		params.put("appVer", Util.encode("1.13"));

		urlStr = urlStr + owner + "/" + "ModifyOwnerPortrait" + ".do";
		httpUtils.upLoadImage(urlStr, params, "portrait", file, HttpConstants.MODIFYOWNERPORTRAIT);

	}

	/**
	 * Central sender for all form requests. It turns the map into NameValuePairs and encodes each
	 * value's toString() with Util.encode. Numbers therefore travel as text: a double longitude of
	 * 116.5 becomes "116.5", and an int pageNum of 1 becomes "1". A null value in the map throws a
	 * NullPointerException at toString. HashMap iteration order is unspecified, so parameter order
	 * in the body and in the log can change between runs.
	 */
	public void postHttpRequest(String urlStr, Map<String, Object> params, int requestType, boolean isShowPD) {
		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();

		Iterator<String> iter = params.keySet().iterator();
		// Builds the debug log as "key=value&" pairs, leaving a trailing "&". For example,
		// {mobile=123, authCode=9} logs "mobile=123&authCode=9&" in either order. Logged values
		// are taken before Util.encode runs.
		String param_log = "";
		while (iter.hasNext()) {
			String key = iter.next();

			paramsList.add(new BasicNameValuePair(key, Util.encode(params.get(key).toString())));

			// Password values are masked so they never reach the log
			String logValue = key.toLowerCase().contains("password") ? "***" : params.get(key).toString();
			// The test is a case-insensitive substring match. So "oldPassword" in ModifyPassword
			// is masked, as well as "password" in Login, Register and FindPassword.
			param_log += key + "=" + logValue + "&";
		}

		// Client platform and version info sent with every request
		paramsList.add(new BasicNameValuePair("systemType", Util.encode("2")));
		paramsList.add(new BasicNameValuePair("systemVer", Util.encode("1.0")));
		paramsList.add(new BasicNameValuePair("appType", Util.encode("0")));
		paramsList.add(new BasicNameValuePair("appVer", Util.encode("1.13")));

		// The log holds only the caller's parameters; the four fixed fields appended above never
		// appear in it.
		Log.d(TAG, param_log);

		// The display flag and request type are passed on unchanged; this class does nothing else
		// with them.
		httpUtils.sendPostHttpRequest(paramsList, urlStr, requestType, isShowPD);
	}

	/**
	 * Sends an empty map, so the body carries only the four fixed client fields.
	 */
	public void GetDredgeCity(boolean showPd) {

		Map<String, Object> params = new HashMap<String, Object>();
		String urlStr = Global.url;
		urlStr = urlStr + communal + "/" + "GetDredgeCity" + ".do";

		postHttpRequest(urlStr, params, HttpConstants.GETDREDGECITY, showPd);

	}

	/**
	 * Sends the screen size from Global, with Global.heightVal under the key "lengthVal" and
	 * Global.widthVal under "widthVal". RegisterDevice, AdviceCollect and GetBanner use the same
	 * mapping. The display flag is always false here.
	 */
	public void UploadDeviceInfo(String deviceNo, String channelNo, String uuid, double longitude, double latitude) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("deviceNo", deviceNo);
		params.put("channelNo", channelNo);
		params.put("uuid", uuid);
		params.put("lengthVal", Global.heightVal);
		params.put("widthVal", Global.widthVal);

		params.put("longitude", longitude);
		params.put("latitude", latitude);
		String urlStr = Global.url;
		urlStr = urlStr + communal + "/" + "UploadDeviceInfo" + ".do";

		postHttpRequest(urlStr, params, HttpConstants.UPLOADDEVICEINFO, false);

	}

	/**
	 * Sends the same device, screen and location fields as UploadDeviceInfo, plus userId. The
	 * coordinates come from the arguments, not from Global.
	 */
	public void RegisterDevice(String deviceNo, String channelNo, String uuid, String systemVer, String appVer,
			double longitude, double latitude, String userId) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("deviceNo", deviceNo);
		params.put("channelNo", channelNo);
		params.put("uuid", uuid);
		params.put("lengthVal", Global.heightVal);
		params.put("widthVal", Global.widthVal);

		params.put("longitude", longitude);
		params.put("latitude", latitude);
		params.put("userId", userId);
		String urlStr = Global.url;
		urlStr = urlStr + communal + "/" + "RegisterDevice" + ".do";

		postHttpRequest(urlStr, params, HttpConstants.REGISTERDEVICE, false);

	}

	/**
	 * Identifies the device by the same three ids but sends entId instead of screen size or
	 * location.
	 */
	public void UnregisterDevice(String deviceNo, String channelNo, String uuid, String entId) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("deviceNo", deviceNo);
		params.put("channelNo", channelNo);
		params.put("uuid", uuid);
		params.put("entId", entId);
		String urlStr = Global.url;
		urlStr = urlStr + communal + "/" + "UnregisterDevice" + ".do";

		postHttpRequest(urlStr, params, HttpConstants.UNREGISTERDEVICE, false);

	}

	public void AdviceCollect(String deviceNo, String channelNo, String uuid, String userId, String adviceContent) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("deviceNo", deviceNo);
		params.put("channelNo", channelNo);
		params.put("uuid", uuid);
		params.put("lengthVal", Global.heightVal);
		params.put("widthVal", Global.widthVal);
		params.put("userId", userId);
		params.put("adviceContent", adviceContent);
		String urlStr = Global.url;
		urlStr = urlStr + communal + "/" + "AdviceCollect" + ".do";

		postHttpRequest(urlStr, params, HttpConstants.ADVICECOLLECT, true);

	}

	/**
	 * Both banner positions share one URL; only the request type differs. A bannerPos of exactly
	 * "top" maps to GETBANNER_TOP, and any other value, such as "bottom" or "Top", maps to
	 * GETBANNER_BOTTOM. A null bannerPos throws at equals.
	 */
	public void GetBanner(String regionId, String bannerPos) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("regionId", regionId);
		params.put("bannerPos", bannerPos);
		params.put("lengthVal", Global.heightVal);
		params.put("widthVal", Global.widthVal);
		String urlStr = Global.url;
		urlStr = urlStr + communal + "/" + "GetBanner" + ".do";
		if (bannerPos.equals("top")) {
			postHttpRequest(urlStr, params, HttpConstants.GETBANNER_TOP, false);
		} else {
			postHttpRequest(urlStr, params, HttpConstants.GETBANNER_BOTTOM, false);
		}

	}

	/**
	 * The password travels as an ordinary form field encoded by Util.encode; it is masked only in
	 * the debug log. This endpoint uses the key "mobileNo", while the code, register and
	 * find-password calls use "mobile".
	 */
	public void Login(String mobileNo, String password, boolean showPD) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mobileNo", mobileNo);
		params.put("password", password);
		String urlStr = Global.url;
		urlStr = urlStr + owner + "/" + "Login" + ".do";

		postHttpRequest(urlStr, params, HttpConstants.LOGIN, showPD);

	}

	public void SendRegisterCode(String mobile) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mobile", mobile);
		String urlStr = Global.url;
		urlStr = urlStr + owner + "/" + "SendRegisterCode" + ".do";

		postHttpRequest(urlStr, params, HttpConstants.SENDREGISTERCODE, true);
	}

	public void SendFindPwdCode(String mobile) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mobile", mobile);
		String urlStr = Global.url;
		urlStr = urlStr + owner + "/" + "SendFindPwdCode" + ".do";

		postHttpRequest(urlStr, params, HttpConstants.SENDFINDPWDCODE, true);
	}

	public void ValidateAuthCode(String mobile, String authCode) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mobile", mobile);
		params.put("authCode", authCode);
		String urlStr = Global.url;
		urlStr = urlStr + owner + "/" + "ValidateAuthCode" + ".do";

		postHttpRequest(urlStr, params, HttpConstants.VALIDATEAUTHCODE, true);
	}

	public void Register(String mobile, String password, String authCode) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mobile", mobile);
		params.put("password", password);
		params.put("authCode", authCode);
		String urlStr = Global.url;
		urlStr = urlStr + owner + "/" + "Register" + ".do";

		postHttpRequest(urlStr, params, HttpConstants.REGISTER, true);
	}

	/**
	 * Sends the same three fields as Register; only the endpoint and the request type differ.
	 */
	public void FindPassword(String mobile, String password, String authCode) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mobile", mobile);
		params.put("password", password);
		params.put("authCode", authCode);
		String urlStr = Global.url;
		urlStr = urlStr + owner + "/" + "FindPassword" + ".do";

		postHttpRequest(urlStr, params, HttpConstants.FINDPASSWORD, true);
	}

	/**
	 * Here pageNum and pageSize are ints and go out as decimal text. Most other paged calls take
	 * them as Strings and pass them through unchanged.
	 */
	public void GetCarList(String ownerId, int pageNum, int pageSize) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ownerId", ownerId);
		params.put("pageNum", pageNum);
		params.put("pageSize", pageSize);
		String urlStr = Global.url;
		urlStr = urlStr + owner + "/" + "GetCarList" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.GETCARLIST, true);
	}

	public void QueryTopCarBrand() {
		Map<String, Object> params = new HashMap<String, Object>();
		String urlStr = Global.url;
		urlStr = urlStr + owner + "/" + "QueryTopCarBrand" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.QUERYTOPCARBRAND, true);
	}

	/**
	 * Brand, series and model lookups are linked by id parameters: carBrandId here, carSeriesId in
	 * QueryModelBySeries, and carModelId in AddNewCar and UpdateCar.
	 */
	public void QuerySeriesByTopBrand(int carBrandId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("carBrandId", carBrandId);
		String urlStr = Global.url;
		urlStr = urlStr + owner + "/" + "QuerySeriesByTopBrand" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.QUERYSERIESBYTOPBRAND, true);
	}

	public void QueryModelBySeries(int carSeriesId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("carSeriesId", carSeriesId);
		String urlStr = Global.url;
		urlStr = urlStr + owner + "/" + "QueryModelBySeries" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.QUERYMODELBYSERIES, true);
	}

	/**
	 * carNo is upper-cased with the default locale before sending, so "abc123" goes out as
	 * "ABC123". A null carNo throws before any request is made.
	 */
	public void AddNewCar(String ownerId, String carModelId, String carNo, String mileage, String buytime) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ownerId", ownerId);
		params.put("carModelId", carModelId);
		params.put("carNo", carNo.toUpperCase());
		params.put("mileage", mileage);
		params.put("buytime", buytime);
		String urlStr = Global.url;
		urlStr = urlStr + owner + "/" + "AddNewCar" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.ADDNEWCAR, true);
	}

	public void DeletCar(String ownerId, String carId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ownerId", ownerId);
		params.put("carId", carId);
		String urlStr = Global.url;
		urlStr = urlStr + owner + "/" + "DeletCar" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.DELETECAR, true);
	}

	/**
	 * Sends the same fields and upper-casing as AddNewCar, plus the carId of the car being
	 * changed.
	 */
	public void UpdateCar(String ownerId, String carModelId, String carNo, String mileage, String buytime,
			String carId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ownerId", ownerId);
		params.put("carModelId", carModelId);
		params.put("carNo", carNo.toUpperCase());
		params.put("mileage", mileage);
		params.put("buytime", buytime);
		params.put("carId", carId);
		String urlStr = Global.url;
		urlStr = urlStr + owner + "/" + "UpdateCar" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.UPDATECAR, true);
	}

	/**
	 * Unlike SearchEnt, takes the coordinates from its arguments. Note the argument order is lat
	 * before lng, while the keys are "latitude" and "longitude".
	 */
	public void SearchEntSimple(String city, double lat, double lng, String pageNum, String pageSize, boolean showPd) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("city", city);
		params.put("longitude", lng);
		params.put("latitude", lat);
		params.put("pageNum", pageNum);
		params.put("pageSize", pageSize);
		String urlStr = Global.url;
		urlStr = urlStr + owner + "/" + "SearchEntSimple" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.SEARCHENTSIMPLE, showPd);

	}

	public void SearchEnt(String city, String district, String businessCircleId, String sortType,
			String topSerItemCatId, String serItemId, String keyword, String type, String detailType, String pageNum,
                          String pageSize, boolean showPd) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("city", city);
		// A null or "0" value means "no filter", so the key is left out entirely rather than sent
		// as 0. For example, district "0" sends no district key. The same rule applies to
		// businessCircleId, topSerItemCatId and serItemId.
		if (district == null || district.equals("0")) {

		} else {
			params.put("district", district);
		}
		if (businessCircleId == null || businessCircleId.equals("0")) {

		} else {
			params.put("businessCircleId", businessCircleId);
		}
		if (topSerItemCatId == null || topSerItemCatId.equals("0")) {

		} else {
			params.put("topSerItemCatId", topSerItemCatId);
		}

		if (serItemId == null || serItemId.equals("0")) {
		} else {
			params.put("serItemId", serItemId);
		}
		// detailType and, below, keyword use a different empty marker: they are dropped when null
		// or "", and "0" would be sent as is.
		if (detailType == null || detailType.equals("")) {
		} else {
			params.put("detailType", detailType);
		}
		params.put("sortType", sortType);
		// Location comes from Global rather than the arguments, so Global.longitude and
		// Global.latitude must be set before this call.
		params.put("longitude", Global.longitude);
		params.put("latitude", Global.latitude);
		params.put("pageNum", pageNum);
		params.put("pageSize", pageSize);
		if (keyword == null || keyword.equals("")) {
		} else {
			params.put("keyword", keyword);
		}
		// type goes out under the key "saleType", and only when it is not "". It gets no null
		// check, so a null type throws at equals.
		if (type.equals("")) {

		} else {
			params.put("saleType", type);
		}
		String urlStr = Global.url;
		urlStr = urlStr + owner + "/" + "SearchEnt" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.SEARCHENT, showPd);
	}

	// 获取保养一级服务品类
	public void GetTopSerItemCat() {
		Map<String, Object> params = new HashMap<String, Object>();
		String urlStr = Global.url;
		urlStr = urlStr + communal + "/" + "GetTopSerItemCat" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.GETTOPSERITEMCAT, true);
	}

	// 获取保养二级服务品类
	public void GetSerItemByTopCat(String serItemCatId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("serItemCatId", serItemCatId);
		String urlStr = Global.url;
		urlStr = urlStr + communal + "/" + "GetSerItemByTopCat" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.GETSERITEMBYTOPCAT, true);
	}

	/**
	 * Region lookups are linked by id parameters: provinceId, then cityId, then districtId, which
	 * GetBusinessCircle uses.
	 */
	public void GetAllProvince() {
		Map<String, Object> params = new HashMap<String, Object>();
		String urlStr = Global.url;
		urlStr = urlStr + communal + "/" + "GetAllProvince" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.GETALLPROVINCE, true);
	}

	public void GetCityByProvince(String provinceId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("provinceId", provinceId);
		String urlStr = Global.url;
		urlStr = urlStr + communal + "/" + "GetCityByProvince" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.GETCITYBYPROVINCE, true);
	}

	public void GetDistrictByCity(String cityId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("cityId", cityId);
		String urlStr = Global.url;
		urlStr = urlStr + communal + "/" + "GetDistrictByCity" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.GETDISTRICTBYCITY, true);
	}

	public void GetBusinessCircle(String districtId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("districtId", districtId);
		String urlStr = Global.url;
		urlStr = urlStr + communal + "/" + "GetBusinessCircle" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.GETBUSINESSCIRCLE, true);
	}

	public void SearchTicket(String ticketType, String ownerId, String pageNum, String pageSize, boolean showPD) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ticketType", ticketType);
		params.put("ownerId", ownerId);
		params.put("longitude", Global.longitude);
		params.put("latitude", Global.latitude);

		params.put("pageNum", pageNum);
		params.put("pageSize", pageSize);
		// Reads "regionId" from the shared Global.cityMap. If the map or that entry is null, a
		// NullPointerException is thrown before the request is sent.
		params.put("city", Global.cityMap.get("regionId").toString());

		String urlStr = Global.url;
		urlStr = urlStr + owner + "/" + "SearchTicket" + ".do";

		// Only ticketType "1" selects the coupon request type; every other value, including "2",
		// selects red-pack.
		if (ticketType.equals("1")) {
			postHttpRequest(urlStr, params, HttpConstants.SEARCHTICKET_COUPON, showPD);
		} else {
			postHttpRequest(urlStr, params, HttpConstants.SEARCHTICKET_REDPACK, showPD);
		}

	}

	public void GetTicket(String ticketTypeId, String ownerId) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ticketTypeId", ticketTypeId);
		params.put("ownerId", ownerId);
		String urlStr = Global.url;
		urlStr = urlStr + owner + "/" + "GetTicket" + ".do";

		postHttpRequest(urlStr, params, HttpConstants.GETTICKET, true);

	}

	public void GetTicketInfoList(String ticketType, String ownerId, int getMode, String pageNum, String pageSize,
                                  boolean showPD) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ticketType", ticketType);
		params.put("ownerId", ownerId);

		params.put("pageNum", pageNum);
		params.put("pageSize", pageSize);
		// getMode is sent only when it is 1 or 2. Any other value, such as 0, leaves the key out
		// so the server sees no mode filter.
		if (getMode == 1 || getMode == 2) {
			params.put("getMode", getMode);
		}

		String urlStr = Global.url;
		urlStr = urlStr + owner + "/" + "GetTicketInfoList" + ".do";

		// Uses the same "1" means coupon, anything else means red-pack split as SearchTicket.
		if (ticketType.equals("1")) {

			postHttpRequest(urlStr, params, HttpConstants.GETTICKETINFOLIST_COUPON, showPD);
		} else {

			postHttpRequest(urlStr, params, HttpConstants.GETTICKETINFOLIST_REDPACK, showPD);
		}

	}

	public void GetTicketInfo(String ticketId, String ownerId) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ticketId", ticketId);
		params.put("ownerId", ownerId);

		String urlStr = Global.url;
		urlStr = urlStr + owner + "/" + "GetTicketInfo" + ".do";

		postHttpRequest(urlStr, params, HttpConstants.GETTICKETINFO, true);

	}

	public void GetEntDetailInfo(String entId) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("entId", entId);

		String urlStr = Global.url;
		urlStr = urlStr + owner + "/" + "GetEntDetailInfo" + ".do";

		postHttpRequest(urlStr, params, HttpConstants.GETENTDETAILINFO, true);

	}

	public void AddCollectEnt(String entId, String ownerId) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("entId", entId);
		params.put("ownerId", ownerId);

		String urlStr = Global.url;
		urlStr = urlStr + owner + "/" + "AddCollectEnt" + ".do";

		postHttpRequest(urlStr, params, HttpConstants.ADDCOLLECTENT, true);

	}

	public void DelectCollectEnt(String entId, String ownerId) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("entId", entId);
		params.put("ownerId", ownerId);

		String urlStr = Global.url;
		urlStr = urlStr + owner + "/" + "DelectCollectEnt" + ".do";

		postHttpRequest(urlStr, params, HttpConstants.DELECTCOLLECTENT, true);

	}

	/**
	 * Runs with the display flag false, unlike the add and delete calls above it.
	 */
	public void HasCollectEnt(String entId, String ownerId) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("entId", entId);
		params.put("ownerId", ownerId);

		String urlStr = Global.url;
		urlStr = urlStr + owner + "/" + "HasCollectEnt" + ".do";

		postHttpRequest(urlStr, params, HttpConstants.HASCOLLECTENT, false);

	}

	public void GetEntPackDetail(String entPackId) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("entPackId", entPackId);

		String urlStr = Global.url;
		urlStr = urlStr + owner + "/" + "GetEntPackDetail" + ".do";

		postHttpRequest(urlStr, params, HttpConstants.GETENTPACKDETAIL, true);

	}

	public void GetEntSerDetail(String entSerId, String carId) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("carId", carId);
		params.put("entSerId", entSerId);

		String urlStr = Global.url;
		urlStr = urlStr + owner + "/" + "GetEntSerDetail" + ".do";

		postHttpRequest(urlStr, params, HttpConstants.GETENTSERDETAIL, true);

	}

	public void GetEntProductDetail(String carProductId) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("carProductId", carProductId);

		String urlStr = Global.url;
		urlStr = urlStr + owner + "/" + "GetEntProductDetail" + ".do";

		postHttpRequest(urlStr, params, HttpConstants.GETENTPRODUCTDETAIL, true);

	}

	/**
	 * This endpoint and the next two use their own sub-paths: "/entpack/", "/carproduct/" and
	 * "/entser/".
	 */
	public void GetEntPackByEnt(String entId, String ownerId, String pageNum, String pageSize, boolean showPD) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("entId", entId);
		params.put("ownerId", ownerId);

		params.put("pageNum", pageNum);
		params.put("pageSize", pageSize);

		String urlStr = Global.url;
		urlStr = urlStr + owner + "/entpack/" + "GetEntPackByEnt" + ".do";

		postHttpRequest(urlStr, params, HttpConstants.GETENTPACKBYENT, showPD);

	}

	public void GetProductByEnt(String entId, String ownerId, String pageNum, String pageSize, boolean showPD) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("entId", entId);
		params.put("ownerId", ownerId);

		params.put("pageNum", pageNum);
		params.put("pageSize", pageSize);

		String urlStr = Global.url;
		urlStr = urlStr + owner + "/carproduct/" + "GetProductByEnt" + ".do";

		postHttpRequest(urlStr, params, HttpConstants.GETPRODUCTBYENT, showPD);

	}

	/**
	 * Only entId is put into the map for this request.
	 */
	public void GetEntSerByEnt(String entId, String ownerId) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("entId", entId);

		String urlStr = Global.url;
		urlStr = urlStr + owner + "/entser/" + "GetEntSerByEnt" + ".do";

		postHttpRequest(urlStr, params, HttpConstants.GETENTSERBYENT, true);

	}

	public void SearchTicketByEnt(String entId, String ownerId, String ticketType, String entSerId, String pageNum,
                                  String pageSize, boolean showPD) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("entId", entId);
		params.put("ownerId", ownerId);
		params.put("ticketType", ticketType);
		// entSerId is left out when it is null, "0" or "". This is broader than OwnerTicketInEnt,
		// which still sends "0".
		if (entSerId == null || entSerId.equals("0") || entSerId.equals("")) {

		} else {
			params.put("entSerId", entSerId);
		}

		params.put("pageNum", pageNum);
		params.put("pageSize", pageSize);

		String urlStr = Global.url;
		urlStr = urlStr + owner + "/" + "SearchTicketByEnt" + ".do";

		// This test is the reverse of SearchTicket's. Only "2" is red-pack here and all else is
		// coupon, so a ticketType of "3" is coupon here but red-pack in SearchTicket.
		if (ticketType.equals("2")) {
			postHttpRequest(urlStr, params, HttpConstants.SEARCHTICKETBYENT_REDPACK, showPD);
		} else {
			postHttpRequest(urlStr, params, HttpConstants.SEARCHTICKETBYENT_COUPON, showPD);
		}

	}

	public void GetLastComsumEnt(String ownerId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ownerId", ownerId);

		String urlStr = Global.url;
		urlStr = urlStr + owner + "/" + "GetLastComsumEnt" + ".do";

		postHttpRequest(urlStr, params, HttpConstants.GETLASTCOMSUMENT, false);

	}

	public void GetDefaultCarList(String ownerId) {
		// An empty ownerId sends nothing at all, so no response for GETDEFAULTCARLIST will arrive.
		// A null ownerId throws at equals.
		if (ownerId.equals("")) {

		} else {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("ownerId", ownerId);

			String urlStr = Global.url;
			urlStr = urlStr + owner + "/car/" + "GetDefaultCarList" + ".do";

			postHttpRequest(urlStr, params, HttpConstants.GETDEFAULTCARLIST, false);

		}
	}

	public void SetDefaultCar(String ownerId, String carId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ownerId", ownerId);
		params.put("carId", carId);

		String urlStr = Global.url;
		urlStr = urlStr + owner + "/car/" + "SetDefaultCar" + ".do";

		postHttpRequest(urlStr, params, HttpConstants.SETDEFAULTCAR, true);

	}

	public void ToAddInquiry(String ownerId, String entSerId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ownerId", ownerId);
		params.put("entSerId", entSerId);
		String urlStr = Global.url;
		urlStr = urlStr + owner + "/inquiry/" + "ToAddInquiry" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.TOADDINQUIRY, true);
	}

	/*
	 * 添加没有图片的询价
	 */
	public void AddInquiryWithNoPic(String ownerId, String entSerId, String carId, String mileage,
                                    String inquriyContent) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ownerId", ownerId);
		params.put("entSerId", entSerId);
		params.put("carId", carId);
		params.put("mileage", mileage);
		// The content passes only through Util.encode in postHttpRequest. It does not get the
		// extra URLEncoder step that uploadInquiryImage applies.
		params.put("inquriyContent", inquriyContent);
		String urlStr = Global.url;
		urlStr = urlStr + owner + "/inquiry/" + "AddInquiryWithNoPic" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.ADDINQUIRYWITHNOPIC, true);
	}

	public void QueryAllInquiry(String ownerId, String pageNum, String pageSize, boolean showPD) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ownerId", ownerId);
		params.put("pageNum", pageNum);
		params.put("pageSize", pageSize);
		String urlStr = Global.url;
		urlStr = urlStr + owner + "/inquiry/" + "QueryAllInquiry" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.QUERYALLINQUIRY, showPD);
	}

	public void QueryOwnerAttendEnt(String ownerId, String pageNum, String pageSize, boolean showPD) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ownerId", ownerId);
		params.put("pageNum", pageNum);
		params.put("pageSize", pageSize);
		String urlStr = Global.url;
		urlStr = urlStr + owner + "/attention/" + "QueryOwnerAttendEnt" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.QUERYOWNERATTENDENT, showPD);
	}

	public void GetOwnerInfo(String ownerId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ownerId", ownerId);
		String urlStr = Global.url;
		urlStr = urlStr + owner + "/" + "GetOwnerInfo" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.GETOWNERINFO, true);
	}

	public void ModifyOwnerInfo(String ownerId, String nickname, String address, String gender) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ownerId", ownerId);
		params.put("nickname", nickname);
		params.put("address", address);
		params.put("gender", gender);
		String urlStr = Global.url;
		urlStr = urlStr + owner + "/" + "ModifyOwnerInfo" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.MODIFYOWNERINFO, true);
	}

	public void QueryQuotation(String ownerId, String serInquiryId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ownerId", ownerId);
		params.put("serInquiryId", serInquiryId);
		String urlStr = Global.url;
		urlStr = urlStr + owner + "/inquiry/" + "QueryQuotation" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.QUERYQUOTATION, true);
	}

	/**
	 * carId, sectionId and serInquiryId are optional. Each is left out when null or "", but "0" is
	 * still sent. The other four fields are always sent.
	 */
	public void CreateOrder(String ownerId, String entId, String carId, String itemId, String orderType,
			String sectionId, String serInquiryId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ownerId", ownerId);
		params.put("entId", entId);
		params.put("itemId", itemId);
		params.put("orderType", orderType);
		if (carId == null || carId.equals("")) {
		} else {
			params.put("carId", carId);
		}
		if (sectionId == null || sectionId.equals("")) {
		} else {
			params.put("sectionId", sectionId);
		}
		if (serInquiryId == null || serInquiryId.equals("")) {
		} else {
			params.put("serInquiryId", serInquiryId);
		}
		String urlStr = Global.url;
		urlStr = urlStr + owner + "/order/" + "CreateOrder" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.CREATEORDER, true);
	}

	public void CreateOrderFromTicket(String ownerId, String carId, String ticketId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ownerId", ownerId);
		params.put("ticketId", ticketId);
		// Without a carId, the body carries only ownerId and ticketId plus the fixed client
		// fields.
		if (carId == null || carId.equals("")) {
		} else {
			params.put("carId", carId);
		}
		String urlStr = Global.url;
		urlStr = urlStr + owner + "/order/" + "CreateOrderFromTicket" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.CREATEORDERFROMTICKET, true);
	}

	public void OwnerTicketInEnt(String ownerId, String entId, String ticketType, String entSerId, String pageNum,
                                 String pageSize, boolean showPD) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ownerId", ownerId);
		params.put("entId", entId);
		params.put("ticketType", ticketType);

		params.put("pageNum", pageNum);
		params.put("pageSize", pageSize);
		// entSerId is left out only when null or "". A value of "0" is sent, unlike in
		// SearchTicketByEnt.
		if (entSerId != null) {
			if (!entSerId.equals("")) {
				params.put("entSerId", entSerId);
			}
		}

		String urlStr = Global.url;
		urlStr = urlStr + owner + "/" + "OwnerTicketInEnt" + ".do";

		// ticketType "1" selects coupon and every other value selects red-pack, matching
		// SearchTicket.
		if (ticketType.equals("1")) {

			postHttpRequest(urlStr, params, HttpConstants.OWNERTICKETINENT_COUPON, showPD);
		} else {

			postHttpRequest(urlStr, params, HttpConstants.OWNERTICKETINENT_REDPACK, showPD);
		}
	}

	public void GetScoreInfo(String commentType, String scoreType, String queryId, String pageNum, String pageSize,
                             boolean showPD) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("commentType", commentType);
		params.put("scoreType", scoreType);
		params.put("queryId", queryId);
		params.put("pageNum", pageNum);
		params.put("pageSize", pageSize);

		String urlStr = Global.url;
		urlStr = urlStr + owner + "/" + "GetScoreInfo" + ".do";
		// The request type is the literal 159 rather than an HttpConstants field, so renumbering
		// the constants does not change it.
		postHttpRequest(urlStr, params, 159, showPD);
	}

	public void GetMastersByEnt(String entId, String pageNum, String pageSize) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("entId", entId);
		params.put("pageNum", pageNum);
		params.put("pageSize", pageSize);

		String urlStr = Global.url;
		urlStr = urlStr + owner + "/" + "GetMastersByEnt" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.GETMASTERSBYENT, true);
	}

	public void ReadyForPay(String ownerId, String serOrderId, String payMethodId,String ticketId) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ownerId", ownerId);
		params.put("serOrderId", serOrderId);
		params.put("payMethodId", payMethodId);
		// ticketId is dropped when "", but a null ticketId throws at equals. PriceOrder below
		// applies the same rule and sends the same fields to a different endpoint.
		if (!ticketId.equals("")) {
			params.put("ticketId", ticketId);
		}

		String urlStr = Global.url;
		urlStr = urlStr + owner + "/order/" + "ReadyForPay" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.READYFORPAY, true);
	}

	public void AfterPay(String ownerId, String serOrderId) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ownerId", ownerId);
		params.put("serOrderId", serOrderId);

		String urlStr = Global.url;
		urlStr = urlStr + owner + "/order/" + "AfterPay" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.AFTERPAY, true);
	}

	public void PriceOrder(String ownerId, String serOrderId, String payMethodId,String ticketId) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ownerId", ownerId);
		params.put("serOrderId", serOrderId);
		params.put("payMethodId", payMethodId);
		if (!ticketId.equals("")) {
			params.put("ticketId", ticketId);
		}
		String urlStr = Global.url;
		urlStr = urlStr + owner + "/order/" + "PriceOrder" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.PRICEORDER, true);
	}

	public void QueryOrderByOwner(String ownerId, String queryType, String pageNum, String pageSize, boolean isPd) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ownerId", ownerId);
		params.put("queryType", queryType);
		params.put("pageNum", pageNum);
		params.put("pageSize", pageSize);

		String urlStr = Global.url;
		urlStr = urlStr + owner + "/order/" + "QueryOrderByOwner" + ".do";
		// The request type is the literal 166, not a named constant. It stays fixed if the
		// HttpConstants values change.
		postHttpRequest(urlStr, params, 166, isPd);
	}

	public void CheckVersion(boolean isPd) {
		Map<String, Object> params = new HashMap<String, Object>();

		String urlStr = Global.url;
		// The path is written as a single literal. It gives the same URL as joining the communal
		// field with "/CheckVersion.do".
		urlStr = urlStr + "communal/CheckVersion.do";
		postHttpRequest(urlStr, params, HttpConstants.CHECKVERSION, isPd);
	}

	public void QueryOrderById(String ownerId, String serOrderId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ownerId", ownerId);
		params.put("serOrderId", serOrderId);

		String urlStr = Global.url;
		urlStr = urlStr + owner + "/order/" + "QueryOrderById" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.QUERYORDERBYID, true);
	}

	public void RenoticeEnt(String ownerId, String serInquiryId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ownerId", ownerId);
		params.put("serInquiryId", serInquiryId);

		String urlStr = Global.url;
		urlStr = urlStr + owner + "/inquiry/" + "RenoticeEnt" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.RENOTICEENT, true);
	}

	public void CancelOrder(String ownerId, String serOrderId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ownerId", ownerId);
		params.put("serOrderId", serOrderId);
		String urlStr = Global.url;
		urlStr = urlStr + owner + "/order/" + "CancelOrder" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.CANCELORDER, true);
	}

	public void DeleteOrder(String ownerId, String serOrderId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ownerId", ownerId);
		params.put("serOrderId", serOrderId);
		String urlStr = Global.url;
		urlStr = urlStr + owner + "/order/" + "DeleteOrder" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.DELETEORDER, true);
	}

	public void RefoundOrder(String ownerId, String serOrderId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ownerId", ownerId);
		params.put("serOrderId", serOrderId);
		String urlStr = Global.url;
		urlStr = urlStr + owner + "/order/" + "RefoundOrder" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.REFOUNDORDER, true);
	}

	public void BookOrder(String ownerId, String serOrderId, String bookDate) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ownerId", ownerId);
		params.put("serOrderId", serOrderId);
		// bookDate is sent exactly as given; no format is checked or converted here.
		params.put("bookDate", bookDate);
		String urlStr = Global.url;
		urlStr = urlStr + owner + "/order/" + "BookOrder" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.BOOKORDER, true);
	}

	public void CountEntVolume(String entId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("entId", entId);

		String urlStr = Global.url;
		urlStr = urlStr + owner + "/order/" + "CountEntVolume" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.COUNTENTVOLUME, true);
	}

	/**
	 * score and isHide go out as the caller's strings; no range or value check is made here.
	 */
	public void AddComment(String ownerId, String serOrderId, String score, String scoreContent, String isHide) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ownerId", ownerId);
		params.put("serOrderId", serOrderId);
		params.put("score", score);
		params.put("scoreContent", scoreContent);
		params.put("isHide", isHide);

		String urlStr = Global.url;
		urlStr = urlStr + owner + "/" + "AddComment" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.ADDCOMMENT, true);
	}

	/**
	 * Both password fields are masked in the debug log because each key contains "password".
	 */
	public void ModifyPassword(String ownerId, String password, String oldPassword) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ownerId", ownerId);
		params.put("password", password);
		params.put("oldPassword", oldPassword);

		String urlStr = Global.url;
		urlStr = urlStr + owner + "/" + "ModifyPassword" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.MODIFYPASSWORD, true);
	}

	public void SendReboundCode(String mobile) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mobile", mobile);

		String urlStr = Global.url;
		urlStr = urlStr + owner + "/" + "SendReboundCode" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.SENDREBOUNDCODE, true);
	}

	/**
	 * Takes the code sent by SendReboundCode to the same mobile and submits it with the ownerId.
	 */
	public void Rebound(String mobile, String ownerId, String authCode) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mobile", mobile);

		params.put("authCode", authCode);
		params.put("ownerId", ownerId);

		String urlStr = Global.url;
		urlStr = urlStr + owner + "/" + "Rebound" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.REBOUND, true);
	}

	public void DeleteInquiry(String ownerId, String serInquiryId) {
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("serInquiryId", serInquiryId);
		params.put("ownerId", ownerId);

		String urlStr = Global.url;
		urlStr = urlStr + owner + "/inquiry/" + "DeleteInquiry" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.DELETEINQUIRY, true);
	}

	/**
	 * Runs with the display flag false, as do GetLastComsumEnt, DeleteNoticeById and GetEntPromo.
	 */
	public void CountTicketByOwner(String ownerId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ownerId", ownerId);

		String urlStr = Global.url;
		urlStr = urlStr + owner + "/ticket/" + "CountTicketByOwner" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.COUNTTICKETBYOWNER, false);
	}

	public void CountAllUnreadMsgByOwner(String ownerId) {
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("ownerId", ownerId);

		String urlStr = Global.url;
		// Shares the "/attention/" sub-path with QueryOwnerAttendEnt.
		urlStr = urlStr + owner + "/attention/" + "CountAllUnreadMsgByOwner" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.COUNTALLUNREADMSGBYOWNER, true);
	}

	public void DeleteNoticeById(String ownerId, String ownerNoticeId) {
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("ownerId", ownerId);
		params.put("ownerNoticeId", ownerNoticeId);

		String urlStr = Global.url;
		// Uses the "/notice/" sub-path; no other method in this class posts there.
		urlStr = urlStr + owner + "/notice/" + "DeleteNoticeById" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.DELETENOTICEBYID, false);
	}

	public void GetEntPromo(String entId, String pageNum, String pageSize) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("entId", entId);
		params.put("pageNum", pageNum);
		params.put("pageSize", pageSize);

		String urlStr = Global.url;
		// Posted directly under owner with no sub-path, paged like GetMastersByEnt.
		urlStr = urlStr + owner + "/" + "GetEntPromo" + ".do";
		postHttpRequest(urlStr, params, HttpConstants.GETENTPROMO, false);
	}
}
