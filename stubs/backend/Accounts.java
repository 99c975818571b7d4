// Stand-in for the app's backend, which can't be had: accounts, captchas, login, welcome offers,
// groups, feedback, invites and ID binding (see ApiServer).
package backend;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import backend.ApiServer.Captcha;
import backend.ApiServer.Coupon;
import backend.ApiServer.Owned;
import backend.ApiServer.User;

final class Accounts {

	static final String CAPTCHA_MARK = "【快递信通】您的验证码是";
	static final long CAPTCHA_TTL = 10 * 60 * 1000L;

	private Accounts() {}

	static Map<String, Object> getCaptcha(ApiServer s, Map<String, String> p) {
		String phone = p.get("mphone");
		String purpose = "1".equals(p.get("update")) ? "1" : "0";
		if (!ApiServer.isPhone(phone))
			return ApiServer.fail("1", "手机号码格式不正确");
		boolean known = s.users.containsKey(phone);
		if ("0".equals(purpose) && known)
			return ApiServer.fail("1", "该手机号码已注册");
		if ("1".equals(purpose) && !known)
			return ApiServer.fail("1", "该手机号码未注册");
		Captcha c = new Captcha();
		c.code = s.digits(4);// SMSReceiver 取标记后 4 位
		c.purpose = purpose;
		c.expiry = s.now() + CAPTCHA_TTL;
		s.captchas.put(phone, c);
		s.outbox.add(new ApiServer.Sms(phone, CAPTCHA_MARK + c.code + "，10分钟内有效，请勿泄露。", s.now()));
		return ApiServer.ok("验证码已发送");
	}

	static Map<String, Object> apply(ApiServer s, Map<String, String> p) {
		String phone = p.get("mphone"), pwd = p.get("pwd");
		String purpose = "1".equals(p.get("update")) ? "1" : "0";
		if (!ApiServer.isPhone(phone))
			return ApiServer.fail("1", "手机号码格式不正确");
		if (ApiServer.empty(pwd))
			return ApiServer.fail("1", "密码不能为空");
		Captcha c = s.captchas.get(phone);
		if (c == null || !c.purpose.equals(purpose) || c.expiry < s.now() || !c.code.equals(p.get("captcha")))
			return ApiServer.fail("1", "验证码不正确或已过期");
		User u = s.users.get(phone);
		if ("1".equals(purpose)) {
			if (u == null)
				return ApiServer.fail("1", "该手机号码未注册");
			s.captchas.remove(phone);
			u.pwd = pwd;
			return ApiServer.ok("找回密码成功");
		}
		if (u != null)
			return ApiServer.fail("1", "该手机号码已注册");
		String inviter = p.get("sharePhone");
		if (!ApiServer.empty(inviter) && (inviter.equals(phone) || !s.users.containsKey(inviter)))
			return ApiServer.fail("1", "邀请人号码未注册");
		s.captchas.remove(phone);
		u = s.newUser(phone, pwd, p.get("realName") == null ? "" : p.get("realName"));
		u.company = p.get("company");
		u.city = p.get("city");
		u.channel = p.get("channelNumber");
		if (!ApiServer.empty(inviter))
			share(s, u, inviter);
		return ApiServer.ok("注册成功");
	}

	private static void share(ApiServer s, User invitee, String inviter) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("mphone", inviter);
		m.put("tophone", invitee.mphone);
		m.put("userId", invitee.sid);
		m.put("insertDate", s.now());
		s.logShares.put(invitee.mphone, m);
	}

	static Map<String, Object> login(ApiServer s, Map<String, String> p) {
		User u = s.users.get(p.get("mphone"));
		if (u == null)
			return ApiServer.fail("1", "该手机号码未注册");
		String pwd = p.get("pwd");
		if (pwd == null || !u.pwd.equalsIgnoreCase(pwd))// 密码以 MD5 发送
			return ApiServer.fail("1", "登录失败，账号或密码不正确");
		if (p.get("channelID") != null)
			u.channelID = p.get("channelID");
		if (p.get("pushUid") != null)
			u.pushUid = p.get("pushUid");
		s.tokens.values().remove(u.sid);// 一个账号一个会话
		String token = s.id();
		s.tokens.put(token, u.sid);
		Map<String, Object> r = ApiServer.ok("登录成功");
		r.put("user", s.gson.toJson(s.courier(u)));
		r.put("vip", s.gson.toJson(s.vip()));
		r.put("times", s.times);
		r.put("token", token);
		r.put("isForceAuth", s.forceAuth ? "1" : "0");
		r.put("freeCashLimit", s.freeCashLimit);
		r.put("companies", s.companies);
		r.put("ivrTemplate", templates(s, "0"));
		r.put("smsTemplate", templates(s, "1"));
		r.put("failsmsTemplate", templates(s, "2"));
		r.put("despoitsmsTemplate", templates(s, "3"));
		r.put("eventInfo", s.eventInfo);
		r.put("productList", s.gson.toJson(s.products));
		return r;
	}

	private static String templates(ApiServer s, String type) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> t : s.templates)
			if (type.equals(t.get("tempalteType")))
				l.add(t);
		return s.gson.toJson(l);
	}

	static Map<String, Object> welcomeInfo(ApiServer s, Map<String, String> p) {
		User u = s.userBySid(p.get("usersid") != null ? p.get("usersid") : p.get("userId"));
		if (u == null)// 应用收到成功答复时总要读取快递员编号
			return ApiServer.fail("1", "用户未登录");
		Map<String, Object> r = ApiServer.ok("");
		List<Map<String, Object>> offer = new ArrayList<Map<String, Object>>();
		Coupon first = null;
		for (Coupon c : s.coupons.values()) {
			if (!c.offered || c.endDate < s.now() || c.beginDate > s.now() || (u != null && owns(s, u, c.sid)))
				continue;
			if (first == null)
				first = c;
			offer.add(Money.couponJson(c, null));
		}
		if (first != null) {
			r.put("type", "0");
			r.put("couponTitle", first.title != null ? first.title : first.name);
			r.put("couponContent", first.content != null ? first.content : first.description);
			r.put("couponData", s.gson.toJson(offer));
		} else if (s.notice != null) {
			r.put("type", "1");
			r.putAll(s.notice);
		}
		return r;
	}

	static boolean owns(ApiServer s, User u, String couponSid) {
		for (Owned o : s.owned.values())
			if (o.userSid.equals(u.sid) && o.couponSid.equals(couponSid))
				return true;
		return false;
	}

	static Map<String, Object> other(ApiServer s, User u, Map<String, String> p, String name) {
		switch (name) {
		case "addPhoneNumGroup": {
			String id = p.get("id"), groupName = p.get("groupName");
			if (ApiServer.empty(id) || ApiServer.empty(groupName))
				return ApiServer.fail("1", "小区名称不能为空");
			Map<String, Object> g = s.groups.get(id);
			if (g != null && !u.sid.equals(g.get("userId")))
				return ApiServer.fail("1", "小区不存在");
			if (g == null) {
				g = new LinkedHashMap<String, Object>();
				g.put("id", id);
				g.put("userId", u.sid);
				g.put("insertDate", s.now());
				s.groups.put(id, g);
			}
			g.put("groupName", groupName);
			g.put("isDel", "0");
			return ApiServer.ok("保存成功");
		}
		case "delPhoneNumGroup": {
			Map<String, Object> g = s.groups.get(p.get("id"));
			if (g == null || !u.sid.equals(g.get("userId")) || "1".equals(g.get("isDel")))
				return ApiServer.fail("1", "小区不存在");
			g.put("isDel", "1");
			return ApiServer.ok("删除成功");
		}
		case "addFeedBack": {
			String sid = p.get("sid"), content = p.get("content");
			if (ApiServer.empty(sid) || ApiServer.empty(content))
				return ApiServer.fail("1", "反馈内容不能为空");
			if (s.feedbacks.containsKey(sid))
				return ApiServer.fail("1", "反馈已提交");
			Map<String, Object> f = new LinkedHashMap<String, Object>();
			f.put("sid", sid);
			f.put("username", u.sid);
			f.put("phone", p.get("phone"));
			f.put("department", p.get("department"));
			f.put("content", content);
			f.put("insertDate", s.now());
			f.put("replay", "");
			f.put("isDeal", "0");
			s.feedbacks.put(sid, f);
			return ApiServer.ok("提交成功");
		}
		case "getFeedBackList": {
			List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
			String sids = p.get("sids") == null ? "" : p.get("sids");
			for (String sid : sids.split(",")) {
				Map<String, Object> f = s.feedbacks.get(sid.trim());
				if (f != null && u.sid.equals(f.get("username")))
					l.add(f);
			}
			Map<String, Object> r = ApiServer.ok("");
			r.put("data", s.gson.toJson(l));
			return r;
		}
		case "addLogShare": {
			String inviter = p.get("mphone");
			if (!ApiServer.isPhone(inviter) || !s.users.containsKey(inviter))
				return ApiServer.fail("1", "邀请人号码未注册");
			if (inviter.equals(u.mphone))
				return ApiServer.fail("1", "邀请人不能是本人");
			if (s.logShares.containsKey(u.mphone))
				return ApiServer.fail("1", "已有邀请人，不能修改");
			share(s, u, inviter);
			return ApiServer.ok("保存成功");
		}
		case "getLogShare": {
			Map<String, Object> r = ApiServer.ok("");
			Map<String, Object> m = s.logShares.get(u.mphone);
			if (m != null)
				r.put("logShare", s.gson.toJson(m));
			return r;
		}
		case "bindCard": {
			if (u.bindtype == 1 || u.bindtype == 2)
				return ApiServer.fail("1", u.bindtype == 1 ? "身份信息已认证" : "身份信息审核中");
			String uname = p.get("uname"), cardid = p.get("cardid");
			if (ApiServer.empty(uname))
				return ApiServer.fail("1", "姓名不能为空");
			if (cardid == null || !cardid.trim().matches("\\d{15}|\\d{17}[0-9Xx]"))
				return ApiServer.fail("1", "身份证号码不正确");
			byte[] img;
			try {
				img = Base64.getMimeDecoder().decode(p.get("bindImage") == null ? "" : p.get("bindImage"));
			} catch (IllegalArgumentException e) {
				img = new byte[0];
			}
			if (img.length == 0)
				return ApiServer.fail("1", "没有身份证照片");
			u.uname = uname.trim();
			u.cardid = cardid.trim();
			u.bindImage = img;
			u.bindtype = 2;
			Map<String, Object> r = ApiServer.ok("绑定身份信息已经提交，我们将尽快审核。");
			r.put("dt", s.gson.toJson(s.courier(u)));
			return r;
		}
		default:
			return null;
		}
	}
}
