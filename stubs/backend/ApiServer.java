// Stand-in for the app's backend, which can't be had: a small in-memory API server on the JDK's
// com.sun.net.httpserver. It answers the app's endpoints from real state (users, captchas,
// tokens, balances, templates, products, send logs, bills, orders, pay records, coupons,
// feedback, invites), keeps an outbox of the SMS it "sends" and plays the phone network from
// keypad answers that a test sets. The app reaches it through the JVM's proxy properties
// (http.proxyHost / http.proxyPort), so every request arrives with its absolute URL as target.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

	// ---------------------------------------------------------------- state

	static class User {
		String sid, mphone, pwd, uname, company, city, channel, cardid, channelID, pushUid;
		int bindtype;// 0 未绑定 1 已认证 2 审核中 3 未通过
		byte[] bindImage;
		double balance, balanceCash;// 余额, 其中赠送金额
		int balanceCall, balanceSms;// 免费呼叫/短信条数
		long insertDate;
		String[] location;// 最近一次请求带的位置 l_x, l_y, l_citycode
	}

	/** One SMS the server handed to the phone network. */
	public static class Sms {
		public final String number, text;
		public final long time;

		Sms(String number, String text, long time) {
			this.number = number;
			this.text = text;
			this.time = time;
		}

		@Override
		public String toString() {
			return number + ": " + text;
		}
	}

	/** A coupon definition; fields left null get defaults in addCoupon. */
	public static class Coupon {
		public String sid, name, type = "2", description, productSid;
		public Double discount, recharge, donateCash, donateSms, donateCall;
		public Long beginDate, endDate;
		public boolean offered = true;// 在欢迎信息里推荐
		public String title, content;// 推荐弹窗的标题与内容
	}

	static class Owned {// 领取的优惠券
		String sid, couponSid, userSid, isUsed = "0";
		long insertDate;
	}

	/** A payment order made by alipaySign/weixinSign; only payOrder pays it. */
	public static class Order {
		public String orderId, userSid, productId, couponSid, channel, status = "unpaid";
		public double amount, credit, cashGift;
		public long insertDate;
	}

	static class Log {// 一条呼叫/短信记录
		final Map<String, Object> fields = new LinkedHashMap<String, Object>();
		String owner;
		long created;
		double cost;
		int calls, sms;
	}

	static class Captcha {
		String code, purpose;
		long expiry;
	}

	/** LogPhoneNum fields, as the app posts and reads them. */
	static final String[] LOG_FIELDS = { "sid", "userId", "uphone", "uname", "phoneNum", "latitude",
			"longitude", "senttype", "contentTemplateId", "diyContent", "insertDate", "groupId",
			"groupName", "markId", "diyMarkText", "batchTime", "status", "callId", "startTime",
			"endTime", "callDuration", "beforeBalance", "nowDeduct", "nowBalance", "isIvrSms",
			"ivrSmsType", "ivrSmsContent", "ivrSmsTemplateId", "ivrSmsStatus", "redialNum",
			"lastLogSid", "isRecalled" };

	final Map<String, User> users = new LinkedHashMap<String, User>();// by phone
	final Map<String, Captcha> captchas = new LinkedHashMap<String, Captcha>();
	final Map<String, String> tokens = new LinkedHashMap<String, String>();// token -> user sid
	final List<Map<String, Object>> templates = new ArrayList<Map<String, Object>>();
	final Map<String, String[]> recordings = new LinkedHashMap<String, String[]>();// id -> owner, title
	final Map<String, byte[]> recordingData = new LinkedHashMap<String, byte[]>();
	final List<Map<String, Object>> products = new ArrayList<Map<String, Object>>();
	final Map<String, Log> logs = new LinkedHashMap<String, Log>();
	final Map<String, Order> orders = new LinkedHashMap<String, Order>();
	final List<Object[]> payRecords = new ArrayList<Object[]>();// user sid, pay, insertDate
	final Map<String, Coupon> coupons = new LinkedHashMap<String, Coupon>();
	final Map<String, Owned> owned = new LinkedHashMap<String, Owned>();
	final Map<String, Map<String, Object>> feedbacks = new LinkedHashMap<String, Map<String, Object>>();
	final Map<String, Map<String, Object>> logShares = new LinkedHashMap<String, Map<String, Object>>();// by tophone
	final Map<String, Map<String, Object>> groups = new LinkedHashMap<String, Map<String, Object>>();
	final Map<String, String> keypad = new LinkedHashMap<String, String>();
	final List<Sms> outbox = new ArrayList<Sms>();
	Map<String, String> notice;

	// config the Login answer carries; tests may change these
	public String vipName = "普通会员";
	public double payOfSms = 0.07, payOfVoip = 0.07, payOfVm = 0.09;// 短信/语音模板/录音 每条价格
	public boolean forceAuth = false;
	public String freeCashLimit = "";
	public String eventInfo = "";
	public int dailyLimit = 500;// 每日发送上限
	public String times = "立即,10分钟内,20分钟内,30分钟内,1小时内,2小时内,其它时间";
	public String companies = "顺丰速递,圆通快递,邮政EMS速递,申通快递,宅急送,中通快递,韵达快递,天天快递,汇通快递,"
			+ "中诚快递,中铁快运,优速快递,安能物流,快捷快递,新邦物流,天地华宇,速尔快递,国通快递,增益速递,全峰快递,龙邦速运";

	private long clockOffset;
	private final String secret = UUID.randomUUID().toString();
	private final SecureRandom random = new SecureRandom();
	final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private HttpServer http;
	private ExecutorService pool;

	public ApiServer() {
		template("30", "0", "2", "您好，我是{company2}快递员{courier}，您的快递已送达{place}，请您{time}取件。", "place,company2,courier,time");
		template("31", "0", "1", "您好，我是{company2}快递员{courier}，正在{place}为您送派件，预计{time}送达您的手中", "place,company2,courier,time");
		template("34115", "1", "2", "您的快件已送达{place},请尽快自取,{company}快递员{courier}", "place,company,courier");
		template("46682", "1", "2", "您的快递编号为{number},已送达{place}，请{time}取件,{company}快递员{courier}", "number,place,time,company,courier");
		template("46684", "1", "2", "您的快递已送达{place}，请在{time}取件,{company}快递员{courier}", "place,time,company,courier");
		template("27117", "2", "1", "您的快件已送达{place}，因您未反馈速回电联系,{company},快递员{courier}{phone}", "place,company,courier,phone");
		template("27118", "2", "2", "您的快件已送达{place}，请您在{time}取件,{company},快递员{courier}{phone}", "place,time,company,courier,phone");
		template("30133", "3", "3", "您的快件已送达{place},请尽快自取,{company}快递员{courier}", "place,company,courier");
		double[][] p = { { 10, 0 }, { 20, 0 }, { 50, 5 }, { 100, 15 }, { 200, 40 }, { 500, 120 } };
		for (int i = 0; i < p.length; i++) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("id", String.valueOf(i + 1));
			m.put("money", p[i][0]);
			m.put("sendMoney", p[i][1]);
			products.add(m);
		}
	}

	private void template(String sid, String type, String sendType, String content, String params) {
		Map<String, Object> t = new LinkedHashMap<String, Object>();
		t.put("sid", sid);
		t.put("tempalteType", type);
		t.put("sendType", sendType);
		t.put("textHeader", "");
		t.put("textContent", content);
		t.put("textFooter", "");
		t.put("params", params);
		templates.add(t);
	}

	// ---------------------------------------------------------------- lifecycle

	/** Binds 127.0.0.1 on a free port and starts serving. */
	public static ApiServer start() {
		ApiServer s = new ApiServer();
		try {
			s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		s.pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "api-server");
			t.setDaemon(true);
			return t;
		});
		s.http.setExecutor(s.pool);
		s.http.createContext("/", s::serve);
		s.http.start();
		return s;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws InterruptedException {
		ApiServer s = start();
		System.out.println(s.port());
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- test hooks

	/** Seeds a user as if registered; the password is stored as MD5 of the text given. */
	public String addUser(String phone, String password) {
		return addUser(phone, password, "", 0);
	}

	public synchronized String addUser(String phone, String password, String realName, double balance) {
		User u = newUser(phone, md5(password), realName);
		u.balance = balance;
		return u.sid;
	}

	/** A copy of the user's fields as the app sees them (null if unknown). */
	public synchronized Map<String, Object> user(String phone) {
		User u = users.get(phone);
		return u == null ? null : courier(u);
	}

	public synchronized List<Sms> outbox() {
		return new ArrayList<Sms>(outbox);
	}

	/**
	 * What the recipient presses when called: "1" 可送件, "2" 明天取件, "3" 放至寄存点, anything else
	 * answered without a valid key; null means the call is not connected.
	 */
	public synchronized void setKeypadAnswer(String number, String answer) {
		if (answer == null)
			keypad.remove(number);
		else
			keypad.put(number, answer);
	}

	public synchronized List<Order> orders() {
		return new ArrayList<Order>(orders.values());
	}

	/** Pays an order: credits the balance and adds a pay record. False if unknown or paid. */
	public synchronized boolean payOrder(String orderId) {
		Order o = orders.get(orderId);
		if (o == null || !"unpaid".equals(o.status))
			return false;
		User u = userBySid(o.userSid);
		o.status = "paid";
		u.balance = round(u.balance + o.credit);
		u.balanceCash = round(u.balanceCash + o.cashGift);
		payRecords.add(new Object[] { u.sid, o.amount, now() });
		return true;
	}

	public synchronized Coupon addCoupon(Coupon c) {
		if (c.sid == null)
			c.sid = id();
		if (c.beginDate == null)
			c.beginDate = now();
		if (c.endDate == null)
			c.endDate = c.beginDate + 30L * 86400000L;
		if (!"2".equals(c.type)) {// 充值类优惠券的金额都要有
			c.discount = c.discount == null ? 0.0 : c.discount;
			c.recharge = c.recharge == null ? 0.0 : c.recharge;
			c.donateCash = c.donateCash == null ? 0.0 : c.donateCash;
		}
		coupons.put(c.sid, c);
		return c;
	}

	/** The notice getWelcomeInfo offers when there is no coupon to offer (null clears it). */
	public synchronized void setNotice(String id, String title, String content, String url, String imageUrl) {
		if (id == null) {
			notice = null;
			return;
		}
		notice = new LinkedHashMap<String, String>();
		notice.put("notiseId", id);
		notice.put("notiseTitle", title);
		notice.put("notiseContent", content);
		notice.put("notiseUrl", url);
		notice.put("notiseImageUrl", imageUrl);
	}

	public synchronized boolean replyFeedback(String sid, String reply) {
		Map<String, Object> f = feedbacks.get(sid);
		if (f == null)
			return false;
		f.put("replay", reply);
		f.put("isDeal", "1");
		return true;
	}

	/** Reviews a submitted ID: bindtype becomes 1 (approved) or 3 (rejected). */
	public synchronized boolean reviewBind(String phone, boolean approved) {
		User u = users.get(phone);
		if (u == null || u.bindtype != 2)
			return false;
		u.bindtype = approved ? 1 : 3;
		return true;
	}

	/** The user's send logs as the app would receive them, oldest first. */
	public synchronized List<Map<String, Object>> logs(String phone) {
		List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
		User u = users.get(phone);
		for (Log l : logs.values())
			if (u != null && l.owner.equals(u.sid))
				r.add(new LinkedHashMap<String, Object>(l.fields));
		return r;
	}

	/** Seeds a send log of the user as if sent before (fields given override the defaults); returns its sid. */
	public synchronized String addLog(String phone, Map<String, Object> fields) {
		User u = users.get(phone);
		Log l = new Log();
		for (String f : LOG_FIELDS)
			l.fields.put(f, null);
		l.fields.put("sid", id());
		l.fields.put("userId", u.sid);
		l.fields.put("uphone", u.mphone);
		l.fields.put("senttype", 0);
		l.fields.put("insertDate", now());
		l.fields.putAll(fields);
		l.owner = u.sid;
		l.created = now();
		logs.put((String) l.fields.get("sid"), l);
		return (String) l.fields.get("sid");
	}

	/** The user's 小区 groups that are not deleted: name by id. */
	public synchronized Map<String, String> groups(String phone) {
		Map<String, String> r = new LinkedHashMap<String, String>();
		User u = users.get(phone);
		for (Map<String, Object> g : groups.values())
			if (u != null && u.sid.equals(g.get("userId")) && !"1".equals(g.get("isDel")))
				r.put((String) g.get("id"), (String) g.get("groupName"));
		return r;
	}

	/** The courier's last known location as their phone sent it: l_x, l_y, l_citycode (null if none). */
	public synchronized String[] location(String phone) {
		User u = users.get(phone);
		return u == null || u.location == null ? null : u.location.clone();
	}

	public synchronized List<Map<String, Object>> feedbacks() {
		return new ArrayList<Map<String, Object>>(feedbacks.values());
	}

	/** Moves the server's clock, e.g. to let today's sends become yesterday's bill. */
	public synchronized void shiftClock(long millis) {
		clockOffset += millis;
	}

	// ---------------------------------------------------------------- http

	private static final Pattern NAME = Pattern.compile("app/+([A-Za-z0-9_]+)/?$");

	private void serve(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String path = uri.getPath() == null ? "" : uri.getPath();
			Map<String, String> p = new LinkedHashMap<String, String>();
			parseForm(uri.getRawQuery(), p);
			byte[] body = readAll(ex.getRequestBody());
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			if (body.length > 0 && (ct == null || !ct.startsWith("multipart/")))
				parseForm(new String(body, StandardCharsets.UTF_8), p);
			Matcher m = NAME.matcher(path);
			String name = m.find() ? m.group(1) : path.substring(path.lastIndexOf('/') + 1);
			if ("zf.html".equals(name)) {
				send(ex, 200, "text/html; charset=utf-8", tariffPage().getBytes(StandardCharsets.UTF_8));
				return;
			}
			if ("getBindImage".equals(name)) {
				byte[] img;
				synchronized (this) {
					User u = userBySid(p.get("userId"));
					img = u == null ? null : u.bindImage;
				}
				if (img == null)
					send(ex, 404, "text/plain", new byte[0]);
				else
					send(ex, 200, "image/jpeg", img);
				return;
			}
			Object answer;
			synchronized (this) {
				answer = dispatch(name, p);
			}
			if (answer == null) {
				send(ex, 404, "text/plain", ("no endpoint " + name).getBytes(StandardCharsets.UTF_8));
				return;
			}
			send(ex, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(data);
			os.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0)
			bos.write(b, 0, n);
		return bos.toByteArray();
	}

	private static void parseForm(String s, Map<String, String> into) {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty())
				continue;
			int i = pair.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
			String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
			into.put(k, v);
		}
	}

	/** Endpoints that need the session token Login returned. */
	private static final List<String> PRIVATE = List.of("getCoupon", "loadCoupon", "useCoupon", "alipaySign",
			"weixinSign", "payRecordList", "billList", "yunService4", "logPhoneNum", "history", "uploadRecord",
			"addPhoneNumGroup", "delPhoneNumGroup", "addFeedBack", "getFeedBackList", "addLogShare", "getLogShare",
			"bindCard");

	private Object dispatch(String name, Map<String, String> p) {
		locate(p);
		switch (name) {
		case "getCaptcha":
			return Accounts.getCaptcha(this, p);
		case "apply":
			return Accounts.apply(this, p);
		case "Login":
			return Accounts.login(this, p);
		case "getWelcomeInfo":
			return Accounts.welcomeInfo(this, p);
		}
		if (!PRIVATE.contains(name))
			return null;
		User u = tokens.containsKey(p.get("token")) ? userBySid(tokens.get(p.get("token"))) : null;
		if (u == null)
			return "yunService4".equals(name) ? Sending.refuseAll(this, p, "2", "登录已失效，请重新登录")
					: fail("2", "登录已失效，请重新登录");
		switch (name) {
		case "getCoupon":
			return Money.getCoupon(this, u, p);
		case "loadCoupon":
			return Money.loadCoupon(this, u, p);
		case "useCoupon":
			return Money.useCoupon(this, u, p);
		case "alipaySign":
		case "weixinSign":
			return Money.sign(this, u, p, name);
		case "payRecordList":
			return Money.payRecordList(this, u, p);
		case "billList":
			return Money.billList(this, u, p);
		case "yunService4":
			return Sending.yunService4(this, u, p);
		case "logPhoneNum":
			return Sending.logPhoneNum(this, u, p);
		case "history":
			return Sending.history(this, u, p);
		case "uploadRecord":
			return Sending.uploadRecord(this, u, p);
		case "addPhoneNumGroup":
		case "delPhoneNumGroup":
		case "addFeedBack":
		case "getFeedBackList":
		case "addLogShare":
		case "getLogShare":
		case "bindCard":
			return Accounts.other(this, u, p, name);
		default:
			return null;
		}
	}

	/** Keeps where the courier's phone was (l_x, l_y, l_citycode sent with a request of theirs). */
	private void locate(Map<String, String> p) {
		if (p.get("l_x") == null)
			return;
		User u = tokens.containsKey(p.get("token")) ? userBySid(tokens.get(p.get("token"))) : users.get(p.get("mphone"));
		if (u != null)
			u.location = new String[] { p.get("l_x"), p.get("l_y"), p.get("l_citycode") };
	}

	private String tariffPage() {
		StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>资费标准</title></head><body>");
		synchronized (this) {
			sb.append("<h3>资费标准（").append(vipName).append("）</h3><table border=\"1\">");
			sb.append("<tr><td>语音通知（模板）</td><td>").append(payOfVoip).append(" 元/通</td></tr>");
			sb.append("<tr><td>语音通知（录音）</td><td>").append(payOfVm).append(" 元/通</td></tr>");
			sb.append("<tr><td>短信通知</td><td>").append(payOfSms).append(" 元/条</td></tr>");
			sb.append("</table><h3>充值优惠</h3><table border=\"1\">");
			for (Map<String, Object> pr : products)
				sb.append("<tr><td>充 ").append(money(pr.get("money"))).append(" 元</td><td>送 ")
						.append(money(pr.get("sendMoney"))).append(" 元</td></tr>");
		}
		return sb.append("</table><p>免费呼叫/短信条数优先抵扣，其余从余额扣除。</p></body></html>").toString();
	}

	// ---------------------------------------------------------------- helpers

	long now() {
		return System.currentTimeMillis() + clockOffset;
	}

	String id() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	String digits(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
			sb.append(random.nextInt(10));
		return sb.toString();
	}

	String hmac(String data) {
		return md5(secret + data);
	}

	User newUser(String phone, String pwdHash, String realName) {
		User u = new User();
		u.sid = id();
		u.mphone = phone;
		u.pwd = pwdHash;
		u.uname = realName;
		u.cardid = "";
		u.insertDate = now();
		users.put(phone, u);
		return u;
	}

	User userBySid(String sid) {
		if (sid == null)
			return null;
		for (User u : users.values())
			if (u.sid.equals(sid))
				return u;
		return null;
	}

	Map<String, Object> vip() {
		Map<String, Object> v = new LinkedHashMap<String, Object>();
		v.put("viplevelid", "1");
		v.put("vipname", vipName);
		v.put("payofsms", payOfSms);
		v.put("payofvoip", payOfVoip);
		v.put("payofvm", payOfVm);
		v.put("payofyuliu1", payOfSms);
		v.put("payofyuliu2", payOfSms);
		v.put("payofyuliu3", payOfSms);
		return v;
	}

	Map<String, Object> courier(User u) {
		Map<String, Object> c = new LinkedHashMap<String, Object>();
		c.put("sid", u.sid);
		c.put("mphone", u.mphone);
		c.put("uname", u.uname);
		c.put("cardid", u.cardid);
		c.put("bindtype", u.bindtype);
		c.put("balance", u.balance);
		c.put("balanceCash", u.balanceCash);
		c.put("balanceCall", u.balanceCall);
		c.put("balanceSms", u.balanceSms);
		c.put("company", u.company);
		c.put("viplevel", vip());
		return c;
	}

	static Map<String, Object> ok(String msg) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("s", "0");
		m.put("d", msg);
		return m;
	}

	static Map<String, Object> fail(String code, String msg) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("s", code);
		m.put("d", msg);
		return m;
	}

	static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	static boolean isPhone(String s) {
		return s != null && s.matches("1\\d{10}");
	}

	static double round(double v) {
		return Math.round(v * 100) / 100.0;
	}

	static String money(Object v) {
		return String.format("%.2f", ((Number) v).doubleValue());
	}

	static int intParam(Map<String, String> p, String k, int def) {
		try {
			return Integer.parseInt(p.get(k).trim());
		} catch (Exception e) {
			return def;
		}
	}

	static <T> List<T> page(List<T> all, Map<String, String> p) {
		int size = Math.max(1, intParam(p, "pageSize", 20));
		int from = (Math.max(1, intParam(p, "pageNumber", 1)) - 1) * size;
		return from >= all.size() ? new ArrayList<T>() : new ArrayList<T>(all.subList(from, Math.min(all.size(), from + size)));
	}

	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
