// Stand-in for the app's backend, which can't be had: voice calls and SMS (yunService4), their
// status polling, history and uploaded recordings (see ApiServer). The phone network is played
// here: an SMS goes to the server's outbox, and a call ends by the keypad answer a test set for
// the number, else as not connected, on the next logPhoneNum poll.
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import backend.ApiServer.Log;
import backend.ApiServer.User;

final class Sending {

	// LogPhoneNum.status codes the app reads
	static final String CALLING = "1", DELIVER = "0", UNCONFIRMED = "2", SMS_SENT = "3",
			SMS_FAILED = "4", TOMORROW = "6", NOT_CONNECTED = "7", DEPOSIT = "8";

	private Sending() {}

	private static String[] split(String s) {
		return s == null || s.trim().isEmpty() ? new String[0] : s.split(",");
	}

	private static String entry(ApiServer s, String sid, String code, String msg, Log l) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("sid", sid);
		m.put("s", code);
		m.put("d", msg);
		if (l != null)
			m.put("dt", s.gson.toJson(l.fields));
		return s.gson.toJson(m);
	}

	static List<String> refuseAll(ApiServer s, Map<String, String> p, String code, String msg) {
		List<String> out = new ArrayList<String>();
		for (String sid : split(p.get("sid")))
			out.add(entry(s, sid, code, msg, null));
		return out;
	}

	private static boolean knownTemplate(ApiServer s, User u, String contentTemplateId) {
		if (ApiServer.empty(contentTemplateId))
			return false;
		String tid = contentTemplateId.split(",")[0];
		for (Map<String, Object> t : s.templates)
			if (tid.equals(t.get("sid")))
				return true;
		String[] rec = s.recordings.get(tid);
		return rec != null && rec[0].equals(u.sid);
	}

	/** Charges one unit: free quota first, then the balance. Returns the money taken, or -1. */
	private static double charge(ApiServer s, User u, boolean call, double price) {
		if (call && u.balanceCall > 0) {
			u.balanceCall--;
			return 0;
		}
		if (!call && u.balanceSms > 0) {
			u.balanceSms--;
			return 0;
		}
		if (u.balance + 1e-9 < price)
			return -1;
		u.balance = ApiServer.round(u.balance - price);
		u.balanceCash = Math.min(u.balanceCash, u.balance);
		return price;
	}

	static List<String> yunService4(ApiServer s, User u, Map<String, String> p) {
		String[] sids = split(p.get("sid")), phones = split(p.get("phoneNum"));
		List<String> out = new ArrayList<String>();
		int senttype = ApiServer.intParam(p, "senttype", 0);
		boolean call = senttype == 0;
		String tpl = p.get("contentTemplateId");
		long today = Money.dayStart(s.now());
		for (int i = 0; i < sids.length; i++) {
			String sid = sids[i].trim(), phone = i < phones.length ? phones[i].trim() : "";
			Log old = s.logs.get(sid);
			if (old != null) {// 重发同一记录：已受理的不重复扣费
				out.add(old.owner.equals(u.sid) ? entry(s, sid, "0", "已提交", old) : entry(s, sid, "1", "记录不存在", null));
				continue;
			}
			if (call ? !phone.matches("\\d{3,20}") : !ApiServer.isPhone(phone)) {
				out.add(entry(s, sid, "1", "号码不正确", null));
				continue;
			}
			if (!knownTemplate(s, u, tpl) && ApiServer.empty(p.get("diyContent"))) {// 无模板时以自己的文字发送
				out.add(entry(s, sid, "1", "通知模板不存在", null));
				continue;
			}
			int sentToday = 0;
			for (Log l : s.logs.values())
				if (l.owner.equals(u.sid) && l.created >= today)
					sentToday++;
			if (sentToday >= s.dailyLimit) {
				out.add(entry(s, sid, "-2", "今日服务次数已达上线！", null));
				continue;
			}
			boolean recording = tpl != null && s.recordings.containsKey(tpl.split(",")[0]);
			double before = u.balance;
			double deduct = charge(s, u, call, call ? (recording ? s.payOfVm : s.payOfVoip) : s.payOfSms);
			if (deduct < 0) {
				out.add(entry(s, sid, "-1", "余额不足", null));
				continue;
			}
			Log l = new Log();
			for (String f : ApiServer.LOG_FIELDS)
				l.fields.put(f, p.get(f));
			l.fields.put("sid", sid);
			l.fields.put("phoneNum", phone);
			l.fields.put("userId", u.sid);
			l.fields.put("uphone", u.mphone);
			l.fields.put("senttype", senttype);
			l.fields.put("redialNum", ApiServer.intParam(p, "redialNum", 0));
			l.fields.put("insertDate", s.now());
			l.fields.put("status", CALLING);
			l.fields.put("beforeBalance", ApiServer.money(before));
			l.fields.put("nowDeduct", ApiServer.money(deduct));
			l.fields.put("nowBalance", ApiServer.money(u.balance));
			l.owner = u.sid;
			l.created = s.now();
			l.cost = deduct;
			if (call)
				l.calls = 1;
			else {
				l.sms = 1;
				String text = p.get("diyContent");
				s.outbox.add(new ApiServer.Sms(phone, text == null ? "" : text, s.now()));
			}
			s.logs.put(sid, l);
			out.add(entry(s, sid, "0", "提交成功", l));
		}
		return out;
	}

	private static String time(long t) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
	}

	/**
	 * The fallback SMS text with its [地点] and [时间] blanks filled: ivrSmsTemplateId is
	 * "templateId,value,..." with one value for each of the template's params, in their order.
	 */
	private static String fillBlanks(ApiServer s, String text, String ivrSmsTemplateId) {
		String[] values = split(ivrSmsTemplateId);
		for (Map<String, Object> t : s.templates)
			if (values.length > 0 && values[0].equals(t.get("sid"))) {
				String[] params = ((String) t.get("params")).split(",");
				for (int i = 0; i < params.length && i + 1 < values.length; i++)
					if (params[i].matches("place|time"))
						text = text.replace("place".equals(params[i]) ? "[地点]" : "[时间]", values[i + 1]);
			}
		return text;
	}

	/** Ends a log that is still "calling": the network's outcome for its number. */
	private static void complete(ApiServer s, Log l) {
		String phone = (String) l.fields.get("phoneNum");
		long start = s.now();
		l.fields.put("callId", s.id());
		l.fields.put("startTime", time(start));
		if (Integer.valueOf(1).equals(l.fields.get("senttype"))) {
			l.fields.put("status", SMS_SENT);// 短信在受理时已交给网络
			l.fields.put("endTime", time(start));
			l.fields.put("callDuration", "0");
			return;
		}
		String answer = s.keypad.get(phone);
		String status;
		if (answer == null) {
			status = NOT_CONNECTED;
			l.fields.put("callDuration", "0");
			l.fields.put("endTime", time(start));
		} else {
			status = "1".equals(answer) ? DELIVER : "2".equals(answer) ? TOMORROW : "3".equals(answer) ? DEPOSIT : UNCONFIRMED;
			String text = (String) l.fields.get("diyContent");
			long secs = 3 + (text == null ? 10 : Math.max(5, text.length() / 5));// 播报时长加按键
			l.fields.put("callDuration", String.valueOf(secs));
			l.fields.put("endTime", time(start + secs * 1000));
		}
		l.fields.put("status", status);
		// 未接通/未确认时，按要求由服务器补发短信
		String smsText = (String) l.fields.get("ivrSmsContent");
		if ((NOT_CONNECTED.equals(status) || UNCONFIRMED.equals(status)) && "0".equals(l.fields.get("isIvrSms"))
				&& "0".equals(l.fields.get("ivrSmsType")) && !ApiServer.empty(smsText) && ApiServer.isPhone(phone)) {
			User u = s.userBySid(l.owner);
			double deduct = charge(s, u, false, s.payOfSms);
			if (deduct < 0) {
				l.fields.put("ivrSmsStatus", SMS_FAILED);
			} else {
				s.outbox.add(new ApiServer.Sms(phone, fillBlanks(s, smsText, (String) l.fields.get("ivrSmsTemplateId")), s.now()));
				l.fields.put("ivrSmsStatus", SMS_SENT);
				l.sms++;
				l.cost += deduct;
			}
		}
	}

	static Map<String, Object> logPhoneNum(ApiServer s, User u, Map<String, String> p) {
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for (String sid : split(p.get("ids"))) {
			Log l = s.logs.get(sid.trim());
			if (l == null || !l.owner.equals(u.sid))
				continue;
			if (CALLING.equals(l.fields.get("status")))
				complete(s, l);
			data.add(l.fields);
		}
		Map<String, Object> r = ApiServer.ok("");
		r.put("data", s.gson.toJson(data));
		return r;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> history(ApiServer s, User u, Map<String, String> p) {
		String want = p.get("status");
		Map<String, Map<String, Object>> groups = new LinkedHashMap<String, Map<String, Object>>();
		List<Log> mine = new ArrayList<Log>();
		for (Log l : s.logs.values())
			if (l.owner.equals(u.sid))
				mine.add(0, l);// 最新的在前
		for (Log l : mine) {
			String st = (String) l.fields.get("status");
			boolean marked = !ApiServer.empty((String) l.fields.get("markId"));
			boolean match = "mark".equals(want) ? marked
					: "fail".equals(want) ? st.matches("2|4|7") : st.matches("0|3|6|8");
			if (!match && !marked)
				continue;
			String key = l.fields.get("groupId") + "|" + l.fields.get("batchTime");
			Map<String, Object> g = groups.get(key);
			if (g == null) {
				g = new LinkedHashMap<String, Object>();
				g.put("groupId", l.fields.get("groupId"));
				g.put("groupName", l.fields.get("groupName"));
				g.put("batchTime", l.fields.get("batchTime"));
				g.put("logPhoneNums", new ArrayList<Object>());
				g.put("logPhoneNumsMark", new ArrayList<Object>());
				groups.put(key, g);
			}
			if (match)
				((List<Object>) g.get("logPhoneNums")).add(l.fields);
			if (marked)
				((List<Object>) g.get("logPhoneNumsMark")).add(l.fields);
		}
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> g : groups.values())
			if (!((List<?>) g.get("logPhoneNums")).isEmpty())
				all.add(g);
		Map<String, Object> r = ApiServer.ok("");
		r.put("data", s.gson.toJson(ApiServer.page(all, p)));
		return r;
	}

	static Map<String, Object> uploadRecord(ApiServer s, User u, Map<String, String> p) {
		byte[] wav;
		try {
			wav = Base64.getMimeDecoder().decode(p.get("ivrRecord") == null ? "" : p.get("ivrRecord"));
		} catch (IllegalArgumentException e) {
			wav = new byte[0];
		}
		if (wav.length < 44 || !new String(wav, 0, 4).equals("RIFF") || !new String(wav, 8, 4).equals("WAVE"))
			return ApiServer.fail("1", "录音文件格式不正确");
		String templateId = "R" + (s.recordings.size() + 1);
		s.recordings.put(templateId, new String[] { u.sid, p.get("ivrTitle") });
		s.recordingData.put(templateId, wav);
		Map<String, Object> r = ApiServer.ok("上传成功");
		r.put("templateId", templateId);
		return r;
	}
}
