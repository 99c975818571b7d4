// Stand-in for the app's backend, which can't be had: coupons, payment orders, pay records and
// daily bills (see ApiServer). Orders are paid only by a test's own ApiServer.payOrder call.
package backend;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import backend.ApiServer.Coupon;
import backend.ApiServer.Log;
import backend.ApiServer.Order;
import backend.ApiServer.Owned;
import backend.ApiServer.User;

final class Money {

	private Money() {}

	static Map<String, Object> couponJson(Coupon c, Owned o) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("sid", c.sid);
		m.put("name", c.name);
		m.put("type", c.type);
		m.put("discount", c.discount);
		m.put("recharge", c.recharge);
		m.put("donateCash", c.donateCash);
		m.put("donateSms", c.donateSms);
		m.put("donateCall", c.donateCall);
		m.put("isUsed", o == null ? "0" : o.isUsed);
		m.put("beginDate", c.beginDate);
		m.put("endDate", c.endDate);
		m.put("description", c.description);
		m.put("couponInCourierSid", o == null ? "" : o.sid);
		m.put("productSid", c.productSid);
		return m;
	}

	static Map<String, Object> getCoupon(ApiServer s, User u, Map<String, String> p) {
		Coupon c = s.coupons.get(p.get("couponSid"));
		if (c == null || c.endDate < s.now())
			return ApiServer.fail("1", "优惠券不存在或已过期");
		if (Accounts.owns(s, u, c.sid))
			return ApiServer.fail("1", "已经收藏过该优惠券");
		Owned o = new Owned();
		o.sid = s.id();
		o.couponSid = c.sid;
		o.userSid = u.sid;
		o.insertDate = s.now();
		s.owned.put(o.sid, o);
		return ApiServer.ok("收藏成功");
	}

	static Map<String, Object> loadCoupon(ApiServer s, User u, Map<String, String> p) {
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
		for (Owned o : s.owned.values()) {
			Coupon c = s.coupons.get(o.couponSid);
			if (o.userSid.equals(u.sid) && c != null && c.endDate >= s.now())
				all.add(couponJson(c, o));
		}
		Collections.reverse(all);// 最新的在前
		Map<String, Object> r = ApiServer.ok("");
		r.put("data", s.gson.toJson(ApiServer.page(all, p)));
		return r;
	}

	static Map<String, Object> useCoupon(ApiServer s, User u, Map<String, String> p) {
		Owned o = s.owned.get(p.get("couponInCourierSid"));
		Coupon c = o == null ? null : s.coupons.get(o.couponSid);
		if (c == null || !o.userSid.equals(u.sid))
			return ApiServer.fail("1", "优惠券不存在");
		if ("1".equals(o.isUsed))
			return ApiServer.fail("1", "优惠券已使用");
		if (c.endDate < s.now())
			return ApiServer.fail("1", "优惠券已过期");
		if ("2".equals(c.type)) {
			double cash = c.donateCash == null ? 0 : c.donateCash;
			u.balance = ApiServer.round(u.balance + cash);
			u.balanceCash = ApiServer.round(u.balanceCash + cash);
			u.balanceSms += c.donateSms == null ? 0 : c.donateSms.intValue();
			u.balanceCall += c.donateCall == null ? 0 : c.donateCall.intValue();
			if (cash > 0)
				s.payRecords.add(new Object[] { u.sid, cash, s.now() });
		} else {
			// 充值类优惠券：对应订单支付后才能使用（优惠已随订单入账）
			Order paid = null;
			for (Order ord : s.orders.values())
				if (u.sid.equals(ord.userSid) && c.sid.equals(ord.couponSid) && "paid".equals(ord.status))
					paid = ord;
			if (paid == null)
				return ApiServer.fail("1", "请先完成支付");
			paid.status = "used";
		}
		o.isUsed = "1";
		Map<String, Object> r = ApiServer.ok("使用优惠券成功");
		r.put("user", s.gson.toJson(s.courier(u)));
		return r;
	}

	static Map<String, Object> sign(ApiServer s, User u, Map<String, String> p, String name) {
		String productId = p.get("productId"), couponSid = p.get("couponSid");
		Order o = new Order();
		if (!ApiServer.empty(couponSid)) {
			Coupon c = s.coupons.get(couponSid);
			Owned own = null;
			for (Owned x : s.owned.values())
				if (x.userSid.equals(u.sid) && x.couponSid.equals(couponSid) && "0".equals(x.isUsed))
					own = x;
			if (c == null || own == null || c.endDate < s.now())
				return ApiServer.fail("1", "优惠券不可用");
			if ("0".equals(c.type)) {// 充 discount 抵 recharge
				o.amount = c.discount;
				o.credit = c.recharge;
			} else if ("1".equals(c.type)) {// 充 recharge 送 donateCash
				o.amount = c.recharge;
				o.credit = c.recharge + c.donateCash;
			} else
				return ApiServer.fail("1", "该优惠券无需支付");
			o.cashGift = Math.max(0, o.credit - o.amount);
		} else {
			Map<String, Object> pr = null;
			for (Map<String, Object> x : s.products)
				if (x.get("id").equals(productId))
					pr = x;
			if (pr == null)
				return ApiServer.fail("1", "请选择充值的金额");
			o.amount = (Double) pr.get("money");
			o.cashGift = (Double) pr.get("sendMoney");
			o.credit = o.amount + o.cashGift;
		}
		o.orderId = s.id();
		o.userSid = u.sid;
		o.productId = productId;
		o.couponSid = couponSid;
		o.channel = "alipaySign".equals(name) ? "alipay" : "weixin";
		o.insertDate = s.now();
		s.orders.put(o.orderId, o);
		Map<String, Object> r = ApiServer.ok("");
		String fee = ApiServer.money(o.amount);
		if ("alipay".equals(o.channel)) {
			String order = "out_trade_no=\"" + o.orderId + "\"&subject=\"账户充值\"&body=\"充值" + fee
					+ "元\"&total_fee=\"" + fee + "\"";
			r.put("sign", order + "&sign=\"" + s.hmac(order) + "\"&sign_type=\"MD5\"");
		} else {
			String nonce = s.digits(16), ts = String.valueOf(s.now() / 1000);
			r.put("appid", "wxapp");
			r.put("partnerid", "partner");
			r.put("prepayid", o.orderId);
			r.put("package", "Sign=WXPay");
			r.put("noncestr", nonce);
			r.put("timestamp", ts);
			// The sign in this stub is MD5 of a server secret with the order id, nonce and
			// timestamp, and appid and partnerid are fixed text. WeChat Pay instead takes the
			// merchant's registered app and merchant ids, and signs every field it is sent, sorted
			// by name, with the merchant key appended, giving an uppercase MD5.
			r.put("sign", s.hmac(o.orderId + nonce + ts).toUpperCase());
		}
		return r;
	}

	static Map<String, Object> payRecordList(ApiServer s, User u, Map<String, String> p) {
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
		for (Object[] pr : s.payRecords) {
			if (!u.sid.equals(pr[0]))
				continue;
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("pay", pr[1]);
			m.put("insertDate", pr[2]);
			all.add(0, m);// 最新的在前
		}
		Map<String, Object> r = ApiServer.ok("");
		r.put("data", s.gson.toJson(ApiServer.page(all, p)));
		return r;
	}

	static long dayStart(long t) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** Daily totals of the user's sends, for days before today (the current day is not billed). */
	static Map<String, Object> billList(ApiServer s, User u, Map<String, String> p) {
		long today = dayStart(s.now());
		TreeMap<Long, double[]> days = new TreeMap<Long, double[]>(Collections.reverseOrder());
		for (Log l : s.logs.values()) {
			long d = dayStart(l.created);
			if (!l.owner.equals(u.sid) || d >= today)
				continue;
			double[] b = days.computeIfAbsent(d, k -> new double[3]);
			b[0] += l.sms;
			b[1] += l.calls;
			b[2] += l.cost;
		}
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
		for (Map.Entry<Long, double[]> e : days.entrySet()) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("billDate", e.getKey());
			m.put("smsCount", (int) e.getValue()[0]);
			m.put("ivrCount", (int) e.getValue()[1]);
			m.put("cost", ApiServer.round(e.getValue()[2]));
			all.add(m);
		}
		Map<String, Object> r = ApiServer.ok("");
		r.put("data", s.gson.toJson(ApiServer.page(all, p)));
		return r;
	}
}
