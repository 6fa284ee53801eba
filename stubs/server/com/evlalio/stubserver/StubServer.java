// Stand-in for the app's backend, which can't be had: a small working replacement on a loopback
// port, with state in memory and the catalogue from seed.json. The merchant's side (quoting,
// confirming payments, serving, refunding) and the SMS gateway are commands of this server.
package com.evlalio.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

	interface Handler {
		JSONObject handle(Req q) throws Exception;
	}

	static final String HELP = "commands:\n"
			+ "  list                                  open inquiries and orders\n"
			+ "  quote <serInquiryId> <price> [<part>:<amount> ...]   quote an inquiry\n"
			+ "  confirm <serOrderId>                  confirm an order's payment (1 -> 2)\n"
			+ "  serve <serOrderId>                    mark an order served (2 -> 3, or 1 -> 3 when paid at the store)\n"
			+ "  approve <serOrderId>                  review a refund request (6 -> 7)\n"
			+ "  refund <serOrderId>                   refund an order (6|7 -> 5)\n"
			+ "  version <appVer> [forced]             set the latest app version\n"
			+ "  elapse <hours>                        let time pass\n"
			+ "  sms <phone>                           the last code sent to a phone\n"
			+ "  quit";

	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final Store st;
	private final OrderApi orderApi;
	private final Map<String, Handler> routes = new HashMap<String, Handler>();
	private final Map<String, byte[]> placeholders = new HashMap<String, byte[]>();
	private volatile boolean verbose;
	private volatile String[] slowRequest;
	private volatile CountDownLatch slowGate;

	private StubServer(int port) throws IOException, JSONException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		st = new Store("127.0.0.1:" + http.getAddress().getPort());
		CommunalApi c = new CommunalApi(st);
		OwnerApi ow = new OwnerApi(st);
		EntApi e = new EntApi(st);
		TicketApi t = new TicketApi(st);
		OrderApi or = orderApi = new OrderApi(st, t, ow);

		route("communal/GetDredgeCity", c::dredgeCity);
		route("communal/GetDistrictByCity", c::districtByCity);
		route("communal/GetBusinessCircle", c::businessCircle);
		route("communal/GetTopSerItemCat", c::topSerItemCat);
		route("communal/GetSerItemByTopCat", c::serItemByTopCat);
		route("communal/GetBanner", c::banner);
		route("communal/CheckVersion", c::checkVersion);
		route("communal/UploadDeviceInfo", c::uploadDeviceInfo);
		route("communal/RegisterDevice", c::registerDevice);
		route("communal/UnregisterDevice", c::unregisterDevice);
		route("communal/AdviceCollect", c::adviceCollect);

		route("owner/SendRegisterCode", ow::sendRegisterCode);
		route("owner/SendFindPwdCode", ow::sendFindPwdCode);
		route("owner/SendReboundCode", ow::sendReboundCode);
		route("owner/ValidateAuthCode", ow::validateAuthCode);
		route("owner/Register", ow::register);
		route("owner/Login", ow::login);
		route("owner/FindPassword", ow::findPassword);
		route("owner/Rebound", ow::rebound);
		route("owner/ModifyPassword", ow::modifyPassword);
		route("owner/GetOwnerInfo", ow::getOwnerInfo);
		route("owner/ModifyOwnerInfo", ow::modifyOwnerInfo);
		route("owner/ModifyOwnerPortrait", ow::modifyOwnerPortrait);
		route("owner/GetCarList", ow::getCarList);
		route("owner/car/GetDefaultCarList", ow::getDefaultCarList);
		route("owner/AddNewCar", ow::addNewCar);
		route("owner/UpdateCar", ow::updateCar);
		route("owner/DeletCar", ow::deletCar);
		route("owner/car/SetDefaultCar", ow::setDefaultCar);
		route("owner/QueryTopCarBrand", ow::queryTopCarBrand);
		route("owner/QuerySeriesByTopBrand", ow::querySeriesByTopBrand);
		route("owner/QueryModelBySeries", ow::queryModelBySeries);

		route("owner/SearchEnt", e::searchEnt);
		route("owner/SearchEntSimple", e::searchEntSimple);
		route("owner/CountEntVolume", e::countEntVolume);
		route("owner/order/CountEntVolume", e::countEntVolume);
		route("owner/GetEntDetailInfo", e::getEntDetailInfo);
		route("owner/GetMastersByEnt", e::getMastersByEnt);
		route("owner/GetEntPromo", e::getEntPromo);
		route("owner/AddCollectEnt", e::addCollectEnt);
		route("owner/DelectCollectEnt", e::delectCollectEnt);
		route("owner/HasCollectEnt", e::hasCollectEnt);
		route("owner/attention/QueryOwnerAttendEnt", e::queryOwnerAttendEnt);
		route("owner/GetEntSerDetail", e::getEntSerDetail);
		route("owner/GetEntPackDetail", e::getEntPackDetail);
		route("owner/GetEntProductDetail", e::getEntProductDetail);
		route("owner/entpack/GetEntPackByEnt", e::getEntPackByEnt);
		route("owner/carproduct/GetProductByEnt", e::getProductByEnt);
		route("owner/entser/GetEntSerByEnt", e::getEntSerByEnt);
		route("owner/GetLastComsumEnt", e::getLastComsumEnt);
		route("owner/GetScoreInfo", e::getScoreInfo);

		route("owner/SearchTicket", t::searchTicket);
		route("owner/SearchTicketByEnt", t::searchTicketByEnt);
		route("owner/GetTicket", t::getTicket);
		route("owner/GetTicketInfoList", t::getTicketInfoList);
		route("owner/GetTicketInfo", t::getTicketInfo);
		route("owner/OwnerTicketInEnt", t::ownerTicketInEnt);
		route("owner/ticket/CountTicketByOwner", t::countTicketByOwner);

		route("owner/order/CreateOrder", or::createOrder);
		route("owner/order/CreateOrderFromTicket", or::createOrderFromTicket);
		route("owner/order/PriceOrder", or::priceOrder);
		route("owner/order/ReadyForPay", or::readyForPay);
		route("owner/order/AfterPay", or::afterPay);
		route("owner/order/QueryOrderByOwner", or::queryOrderByOwner);
		route("owner/order/QueryOrderById", or::queryOrderById);
		route("owner/order/CancelOrder", or::cancelOrder);
		route("owner/order/RefoundOrder", or::refoundOrder);
		route("owner/order/DeleteOrder", or::deleteOrder);
		route("owner/order/BookOrder", or::bookOrder);
		route("owner/AddComment", or::addComment);
		route("owner/notice/DeleteNoticeById", or::deleteNoticeById);
		route("owner/attention/CountAllUnreadMsgByOwner", or::countAllUnreadMsgByOwner);
		route("owner/inquiry/ToAddInquiry", or::toAddInquiry);
		route("owner/inquiry/AddInquiry", or::addInquiry);
		route("owner/inquiry/AddInquiryWithNoPic", or::addInquiryWithNoPic);
		route("owner/inquiry/QueryAllInquiry", or::queryAllInquiry);
		route("owner/inquiry/QueryQuotation", or::queryQuotation);
		route("owner/inquiry/RenoticeEnt", or::renoticeEnt);
		route("owner/inquiry/DeleteInquiry", or::deleteInquiry);

		http.createContext("/", this::exchange);
		http.setExecutor(pool);
		http.start();
	}

	private void route(String endpoint, Handler h) {
		routes.put(endpoint, h);
	}

	/** Starts a server on 127.0.0.1:port; port 0 takes a free one. */
	public static StubServer start(int port) throws IOException {
		try {
			return new StubServer(port);
		} catch (JSONException e) {
			throw new IOException("seed.json", e);
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	// HTTP: POST <section>/<Name>.do answers an encrypted JSON reply; GET serves files.

	private void exchange(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
			if (path.equals("pay/notify"))
				payNotify(ex);
			else if (path.endsWith(".do") && ex.getRequestMethod().equals("POST"))
				reply(ex, path.substring(0, path.length() - 3));
			else if (ex.getRequestMethod().equals("GET"))
				file(ex, path);
			else
				send(ex, 404, "text/plain", new byte[0]);
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", new byte[0]);
		} finally {
			ex.close();
		}
	}

	private void reply(HttpExchange ex, String endpoint) throws IOException {
		Handler h = routes.get(endpoint);
		if (h == null) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		Req q = null;
		JSONObject out;
		try {
			q = Req.parse(ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody());
			String[] slow = slowRequest;
			if (slow != null && slow[0].equals(endpoint) && slow[2].equals(q.opt(slow[1])))
				slowGate.await();
			synchronized (st) {
				out = h.handle(q);
			}
		} catch (Api.Fail f) {
			out = Api.o("resultCode", f.code);
		} catch (Exception e) {
			e.printStackTrace();
			out = Api.o("resultCode", Api.SYSTEM_EXCEPTION);
		}
		if (verbose)
			System.out.println(endpoint + " " + q + " -> " + out.optString("resultCode"));
		send(ex, 200, "text/plain; charset=UTF-8", Req.encrypt(out.toString()).getBytes(StandardCharsets.UTF_8));
	}

	/** The payment notification: transactionNo (query or form) marks its order paid. */
	private void payNotify(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		Req q = Req.parse("application/x-www-form-urlencoded",
				query != null ? new ByteArrayInputStream(query.getBytes(StandardCharsets.UTF_8)) : ex.getRequestBody());
		String code;
		synchronized (st) {
			code = orderApi.payNotify(q.opt("transactionNo"));
		}
		send(ex, 200, "text/plain", code.getBytes(StandardCharsets.UTF_8));
	}

	private void file(HttpExchange ex, String path) throws IOException {
		boolean image = path.startsWith("img/") && path.endsWith(".png");
		String name = image ? path.substring(4, path.length() - 4) : null, latest;
		byte[] uploaded;
		synchronized (st) {
			uploaded = image ? st.images.get(name) : null;
			latest = st.latestVer;
		}
		if (image) {
			send(ex, 200, "image/png", uploaded != null ? uploaded : placeholder(name));
		} else if (path.equals("jsp/about_owner.html")) {
			send(ex, 200, "text/html; charset=UTF-8", ABOUT.getBytes(StandardCharsets.UTF_8));
		} else if (path.equals(CommunalApi.appPath(latest))) {
			send(ex, 200, "application/vnd.android.package-archive", apk(latest));
		} else {
			send(ex, 404, "text/plain", new byte[0]);
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			ex.getResponseBody().write(body);
	}

	/** A 64x64 PNG in one colour taken from the name, the same on every request. */
	private byte[] placeholder(String name) throws IOException {
		synchronized (placeholders) {
			byte[] png = placeholders.get(name);
			if (png == null) {
				int rgb = 0x404040 | (name.hashCode() & 0xbfbfbf);
				BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
				for (int x = 0; x < 64; x++)
					for (int y = 0; y < 64; y++)
						img.setRGB(x, y, rgb);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(img, "png", out);
				placeholders.put(name, png = out.toByteArray());
			}
			return png;
		}
	}

	/** Bytes standing for the APK of a version: a small archive naming it. */
	private static byte[] apk(String appVer) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry("stand-in.txt"));
		zip.write(("Stand-in package of app version " + appVer + "\n").getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
		zip.close();
		return out.toByteArray();
	}

	private static final String ABOUT = "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\">"
			+ "<meta name=\"viewport\" content=\"width=device-width\"><title>关于我们</title></head>\n"
			+ "<body><h2>关于我们</h2><p>本应用为车主提供附近商家的洗车、保养、维修等服务查询、询价、下单与支付。</p>"
			+ "<p>客服电话：4000123456</p></body></html>\n";

	// The merchant's side and test hooks. Order and inquiry commands answer a result code.

	public String quote(String serInquiryId, String price, String... parts) {
		synchronized (st) {
			return orderApi.quote(serInquiryId, price, parts);
		}
	}

	public String confirmPay(String serOrderId) {
		synchronized (st) {
			return orderApi.confirmPay(serOrderId);
		}
	}

	public String serve(String serOrderId) {
		synchronized (st) {
			return orderApi.serve(serOrderId);
		}
	}

	public String reviewRefund(String serOrderId) {
		synchronized (st) {
			return orderApi.reviewRefund(serOrderId);
		}
	}

	public String refund(String serOrderId) {
		synchronized (st) {
			return orderApi.refund(serOrderId);
		}
	}

	/** The version CheckVersion compares with; its package is served at its appPath. */
	public void setLatestVersion(String appVer, boolean forced) {
		synchronized (st) {
			st.latestVer = appVer;
			st.latestForced = forced;
			st.latestContent = "新版本" + appVer + "已发布";
		}
	}

	/** The merchant publishes more promotions. */
	public void promote(String entId, String... promoNames) {
		synchronized (st) {
			for (String p : promoNames)
				st.ent(entId).optJSONArray("promos").put(p);
		}
	}

	/** The merchant publishes n more ticket types ("1" coupons for its first service, "2" red packets); answers their ids. */
	public List<String> publishTickets(String entId, String ticketType, int n) {
		List<String> ids = new ArrayList<String>();
		synchronized (st) {
			JSONObject e = st.ent(entId);
			for (int i = 0; i < n; i++) {
				String id = String.valueOf(1000 + st.ticketTypes.size());
				st.ticketTypes.put(id, Api.o("ticketTypeId", id, "ticketType", ticketType, "entId", e.optString("entId"),
						"entSerId", ticketType.equals("1") ? e.optJSONArray("services").optJSONObject(0).optString("entSerId") : "",
						"ticketName", "特惠" + id, "ticketAmt", 5, "stock", 100, "startDate", "20250101", "endDate", "20351231"));
				ids.add(id);
			}
		}
		return ids;
	}

	/** A slow network: each request to endpoint whose field has that value is answered once the latch opens. */
	public CountDownLatch slow(String endpoint, String field, String value) {
		slowGate = new CountDownLatch(1);
		slowRequest = new String[] { endpoint, field, value };
		return slowGate;
	}

	/** Lets time pass: inquiries, orders, reviews and codes age, and the day moves on. */
	public void elapse(long millis) {
		synchronized (st) {
			st.elapse(millis);
		}
	}

	/** The last code the SMS gateway sent to phone, or null. */
	public String lastSmsCode(String phone) {
		synchronized (st) {
			Store.Sms s = st.sms.get(phone);
			return s == null ? null : s.code;
		}
	}

	/** The device record (JSON) UploadDeviceInfo / RegisterDevice keep for deviceNo, with userId once registered; or null. */
	public String device(String deviceNo) {
		synchronized (st) {
			JSONObject d = st.devices.get(deviceNo);
			return d == null ? null : d.toString();
		}
	}

	/** Opens n more branches of an enterprise: copies of it and its services, under ids of their own. */
	public void addBranches(String entId, int n) throws JSONException {
		synchronized (st) {
			JSONObject e = st.ents.get(entId);
			for (int i = 1; i <= n; i++) {
				String id = entId + String.format("%03d", i);
				st.ents.put(id, new JSONObject(e.toString()).put("entId", id).put("entName", e.optString("entName") + i));
				for (JSONObject s : st.itemsOf(st.services, entId)) {
					JSONObject c = new JSONObject(s.toString()).put("entId", id).put("entSerId", s.optString("entSerId") + String.format("%03d", i));
					st.services.put(c.getString("entSerId"), c);
				}
			}
		}
	}

	/** The search rows of an enterprise carry this entInfo from now on: an empty object, or null, while its details are not filled in. */
	public void showEntInfo(String entId, Object entInfo) throws JSONException {
		synchronized (st) {
			st.ents.get(entId).put("entInfoShown", entInfo);
		}
	}

	public String lastOrderId() {
		synchronized (st) {
			return last(st.orders.keySet());
		}
	}

	public String lastInquiryId() {
		synchronized (st) {
			return last(st.inquiries.keySet());
		}
	}

	/** The feedback texts sent, oldest first. */
	public List<String> feedback() {
		synchronized (st) {
			return new ArrayList<String>(st.feedback);
		}
	}

	private static String last(Iterable<String> ids) {
		String last = null;
		for (String id : ids)
			last = id;
		return last;
	}

	/** Runs one command line; returns the text to print, or null for quit. */
	public String command(String line) {
		String[] w = line.trim().split("\\s+");
		try {
			switch (w[0]) {
			case "":
				return "";
			case "quote":
				return result(quote(w[1], w[2], Arrays.copyOfRange(w, 3, w.length)));
			case "confirm":
				return result(confirmPay(w[1]));
			case "serve":
				return result(serve(w[1]));
			case "approve":
				return result(reviewRefund(w[1]));
			case "refund":
				return result(refund(w[1]));
			case "version":
				setLatestVersion(w[1], w.length > 2 && w[2].equals("forced"));
				return "latest version " + w[1] + (w.length > 2 && w[2].equals("forced") ? " (forced)" : "");
			case "elapse":
				elapse((long) (Double.parseDouble(w[1]) * Store.HOUR));
				return w[1] + " hours passed";
			case "sms":
				return String.valueOf(lastSmsCode(w[1]));
			case "list":
				return list();
			case "quit":
				return null;
			default:
				return HELP;
			}
		} catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
			return HELP;
		}
	}

	private static String result(String code) {
		return code.equals(Api.SUCCESS) ? "ok" : "failed: " + code;
	}

	private String list() {
		StringBuilder sb = new StringBuilder();
		synchronized (st) {
			for (Store.Inquiry i : st.inquiries.values())
				if (!i.deleted)
					sb.append(String.format("inquiry %s  %s  %s  owner %s  %s%n", i.id, st.ents.get(i.entId).optString("entName"),
							st.itemName("1", i.entSerId), st.owners.get(i.ownerId).mobile, i.quote == null ? "to quote" : "quoted"));
			for (Store.Order o : st.orders.values())
				if (!o.deleted)
					sb.append(String.format("order %s  %s  %s  %s  status %s%s%n", o.id, st.ents.get(o.entId).optString("entName"),
							o.name, Store.money(o.payAmt), o.status, o.payType.equals("1") ? " (pay at store)" : ""));
		}
		return sb.length() == 0 ? "nothing open" : sb.toString().trim();
	}

	/** Usage: StubServer [port]; reads merchant commands from stdin. */
	public static void main(String[] args) throws Exception {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		s.verbose = true;
		System.out.println("stub server on 127.0.0.1:" + s.port());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			String out = s.command(line);
			if (out == null) {
				s.stop();
				return;
			}
			if (!out.isEmpty())
				System.out.println(out);
		}
		// Without a console the server keeps running until it is killed.
		Thread.currentThread().join();
	}
}
