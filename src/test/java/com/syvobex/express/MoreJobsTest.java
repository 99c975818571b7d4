/*
 * Drives the invite, inviter, feedback, settings and About screens, the SMS, push and manifest
 * receivers, and the location sent with requests, each from a start at SplashActivity against the
 * harness's server. startAs adds the courier to the server, saves its login and waits until Globel
 * shows that courier connected. Incoming events are staged in the platform's own shapes: an SMS as
 * a GSM PDU broadcast, a push as a local broadcast, the address book through a ContentProvider
 * under the contacts authority. The tests then check the screens, the rows the app stores, the SMS
 * the phone sent and the server's records.
 */
package com.syvobex.express;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.google.gson.Gson;
import com.syvobex.express.common.Globel;
import com.syvobex.express.component.contact.Contact;
import com.syvobex.express.component.contact.SideBar;
import com.syvobex.express.entity.LogMark;
import com.syvobex.express.entity.LogPhoneNum;
import com.syvobex.express.entity.LogPhoneNumFlag;
import com.syvobex.express.ui.AboutActivity;
import com.syvobex.express.ui.FeedbackActivity;
import com.syvobex.express.ui.InviteActivity;
import com.syvobex.express.ui.MainActivity;
import com.syvobex.express.ui.SettingActivity;
import com.syvobex.express.ui.SplashActivity;
import com.syvobex.express.util.DbHelper;
import com.syvobex.express.util.HttpRequest;
import com.syvobex.express.util.Md5Util;
import com.syvobex.express.util.PrefUtil;
import com.syvobex.express.util.UiUtils;

import backend.ApiServer;
import net.tsz.afinal.http.AjaxCallBack;
import unnamed.RegisterPopup;

/**
 * Inviting friends and setting one's inviter, feedback, settings and About,
 * the SMS, push, network and boot receivers and the location sent with requests, each from the
 * program's start (SplashActivity, then MainActivity) against the API server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest extends AppHarness {

	/**
	 * Password for each courier startAs adds, and for the inviter user in the inviter test.
	 */
	static final String PW = "secret1";
	/**
	 * Keypad keys by digit: index 0 is rlKey0, so c - '0' maps '5' to tvKey5.
	 */
	static final int[] KEYS = { R.id.rlKey0, R.id.tvKey1, R.id.tvKey2, R.id.tvKey3, R.id.tvKey4,
			R.id.tvKey5, R.id.tvKey6, R.id.tvKey7, R.id.tvKey8, R.id.tvKey9 };

	/** The phone's address book as the contacts provider serves it: name, number. */
	public static class Contacts extends ContentProvider {
		/**
		 * Empty until a test fills it; it is read on each query, so it must be set before the app
		 * asks for contacts.
		 */
		static String[][] rows = {};

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Answers with all rows, whatever the selection; the NUMBER column gets a row's second
			// field and every other requested column its first, so a row {name, number} reads back
			// as that contact.
			MatrixCursor c = new MatrixCursor(projection);
			for (String[] row : rows) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					values[i] = ContactsContract.CommonDataKinds.Phone.NUMBER.equals(projection[i]) ? row[1] : row[0];
				}
				c.addRow(values);
			}
			return c;
		}

		/**
		 * The remaining operations change nothing and answer with null or zero.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@After
	public void noFix() {
		// Clears the injected fix so that later tests start without a location.
		LocationClient.setTestLocation(null);
	}

	// ---------------------------------------------------------------- helpers

	/** A courier on the server whose credentials the app has saved; the program starts and logs in. */
	static MainActivity startAs(String phone) {
		// addUser returns the courier's sid; the wait below compares it with Globel.courier, so an
		// earlier login cannot end the wait, and connect status 1 must also be reached.
		String sid = server.addUser(phone, PW, "张三", 10);
		Application app = RuntimeEnvironment.getApplication();
		PrefUtil.write(app, "first_use", false);
		PrefUtil.write(app, "lastLoginUserName", phone);
		PrefUtil.write(app, "lastLoginPwd", Md5Util.MD5(PW));
		PrefUtil.write(app, "keybroadSendType", 0);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		MainActivity main = follow(splash, MainActivity.class);
		assertTrue("auto-login", idleUntil(() -> Globel.courier != null && sid.equals(Globel.courier.sid)
				&& Globel.getConnectStatus() == 1));
		settle(1500);
		return main;
	}

	/** Closes the invite picture that shows at start. */
	static void closeInvitePicture() {
		// On the start-up invite picture btnOk closes it; in the coupon popup the same id is 收藏.
		tap(R.id.btnOk);
	}

	/** The tab 我的, then one of its entries. */
	static void openMine(int entry) {
		tap("我的");
		idleUntil(() -> true);
		tap(entry);
	}

	/** A touch that ends on the view (the template fields open their popups when the finger lifts). */
	static void touch(View v) {
		// Only an ACTION_UP at (1,1) in view coordinates is dispatched; the event comes from the
		// pool, so it is recycled after use.
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		idleUntil(() -> true);
	}

	/** The courier composes a voice notice for place "B栋" on 群呼 and calls the number from the keypad. */
	static void callFromTemplate(String number) {
		// The company must be set for the template; the looper then runs for 100 ms of its time
		// before the pager is examined.
		PrefUtil.write(RuntimeEnvironment.getApplication(), "userCompany", "顺丰速递");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ViewPager pager = view(R.id.vpIVRViewPager);
		View page = null;
		// The page in view is a child whose left edge equals the pager's scroll offset; page stays
		// null if no child matches.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				page = pager.getChildAt(i);
			}
		}
		// Adds the place B栋 through the place popup and picks it, picks 10分钟内 as the time, then
		// keys the number and adds it.
		touch(page.findViewById(R.id.etPlace));
		tap("新增地点");
		((EditText) view(R.id.etPostPlace)).setText("B栋");
		tap("保存");
		tap("B栋");
		touch(page.findViewById(R.id.etTime));
		tapRow("10分钟内");
		tap(R.id.btnNext);
		for (char c : number.toCharArray()) {
			tap(KEYS[c - '0']);
		}
		tap(R.id.rlKeyAdd);
	}

	/** A GSM SMS-DELIVER PDU (UCS-2 text) as the radio hands it to the phone. */
	static byte[] deliverPdu(String from, String text) {
		// Layout: SMSC length 0, first octet 0x04, address length in digits, type of address,
		// digits as swapped nibbles, PID, coding 0x08, a seven-byte timestamp, then the user-data
		// length in bytes and the UTF-16BE text.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0x00);// no SMSC
		b.write(0x04);// SMS-DELIVER
		String digits = from.replace("+", "");
		b.write(digits.length());
		// 0x91 (international) when the number has a leading plus, 0x81 otherwise; the plus is not
		// counted among the digits.
		b.write(from.startsWith("+") ? 0x91 : 0x81);
		// Two digits per byte, the second in the high nibble, and an odd count pads the last byte
		// with 0xF; for 8613900000051 (13 digits) the first byte is 0x68 and the last 0xF1.
		for (int i = 0; i < digits.length(); i += 2) {
			int hi = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
			b.write(hi << 4 | (digits.charAt(i) - '0'));
		}
		b.write(0x00);// PID
		b.write(0x08);// UCS-2
		// Fixed timestamp bytes; nothing in these tests reads them.
		b.writeBytes(new byte[] { 0x42, 0x10, 0x21, 0x21, 0x43, 0x65, 0x00 });
		byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
		// With UCS-2 the length is in bytes: 好的，放门卫 is 6 characters, 12 bytes.
		b.write(ud.length);
		b.writeBytes(ud);
		return b.toByteArray();
	}

	/** An SMS arrives on the phone. */
	static void receiveSms(String from, String text) {
		// The PDU goes in pdus, and format 3gpp tells the platform's parser to read it as GSM; the
		// broadcast goes to every receiver registered for SMS_RECEIVED.
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { deliverPdu(from, text) });
		sms.putExtra("format", "3gpp");
		RuntimeEnvironment.getApplication().sendBroadcast(sms);
		idleUntil(() -> true);
	}

	/** A push message reaches the phone (as the push receiver hands it on). */
	static void push(String type, String content) {
		// Sent through LocalBroadcastManager, so only receivers the app registered locally see it;
		// the tests use type 1 for call status, 2 for a coupon and captcha for the register popup.
		Intent msg = new Intent("push_broadcast_message");
		msg.putExtra("type", type);
		msg.putExtra("content", content);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(msg);
		idleUntil(() -> true);
	}

	static ShadowSmsManager phoneSms() {
		// Robolectric's shadow of the default SmsManager, which records what the app sends.
		return shadowOf(SmsManager.getDefault());
	}

	// ---------------------------------------------------------------- invite by SMS

	@Test
	public void friendPickedFromContactsIsInvitedBySms() {
		// Numbers in four forms (spaced, +86-prefixed, plain and dashed); the list must show each
		// one as 11 bare digits.
		Contacts.rows = new String[][] { { "张伟", "139 0000 1111" }, { "Amy", "+8613900002222" },
				{ "李娜", "13900003333" }, { "王芳", "139-0000-4444" } };
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		MainActivity main = startAs("13800000001");

		assertEquals(2, PrefUtil.read(main, "show_invite_pic_count", 0));// counted: shown up to 20 starts
		tap(R.id.ivNotiseImage);// the invite picture shown at start
		InviteActivity invite = follow(main, InviteActivity.class);
		settle(0);
		// An empty field is refused with a toast before anything is sent.
		tap(R.id.btnSend);
		assertEquals("邀请的手机号不能为空，请重新输入", toast());

		tap(R.id.tvChose);
		assertTrue(idleUntil(() -> findText("13900004444") != null));
		ListView list = view(R.id.contacts_listview);
		// sorted by the names' pinyin, each letter heading its group
		StringBuilder order = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			Contact c = (Contact) list.getItemAtPosition(i);
			// Each entry as letter, name and number, such as 'AAmy13900002222 '.
			order.append(c.getLetter().charAt(0)).append(c.getName()).append(c.getPhoneNumber()).append(' ');
		}
		assertEquals("AAmy13900002222 L李娜13900003333 W王芳13900004444 Z张伟13900001111 ", order.toString());
		String shown = screenText();
		assertTrue(shown, shown.contains("A\nAmy\n13900002222\nL\n李娜\n13900003333\nW\n王芳\n"));
		// 张伟 sorts last and is not on screen until the letter bar scrolls to it.
		assertNull(findText("张伟"));
		// the letter bar brings the letter's first contact into view
		View side = view(R.id.sidrbar);
		long t = SystemClock.uptimeMillis();
		// 25.5 slot heights down is the middle of the entry at index 25, which must be Z; while
		// the finger is down, the bar shows that letter in the dialog view.
		float z = side.getHeight() * 25.5f / SideBar.LETTERS.length;
		side.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, z, 0));
		assertEquals("Z", text(list.getRootView(), R.id.dialog));
		side.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, z, 0));
		assertTrue(idleUntil(() -> findText("张伟") != null));

		EditText field = invite.findViewById(R.id.etInvitPhone);
		field.setText("139000033331");// one digit too many is refused, not cut
		tap(R.id.btnSend);
		assertEquals("手机号格式不正确，请输入正确的手机号码", toast());
		// Tapping a contact fills the field as number(name); the SMS still goes to the bare
		// digits.
		tap("李娜");
		assertEquals("13900003333(李娜)", field.getText().toString());
		tap(R.id.btnSend);
		// A confirm dialog titled 邀请好友 comes first; 确定 sends the invite from the phone as a
		// multipart SMS.
		assertEquals("邀请好友", ((TextView) view(R.id.tvTitle)).getText().toString());
		tap("确定");
		ShadowSmsManager.TextMultipartParams sent = phoneSms().getLastSentMultipartTextMessageParams();
		assertEquals("13900003333", sent.getDestinationAddress());
		assertTrue(String.join("", sent.getParts()).contains("为快递员打造的通知神器。"));
	}

	// ---------------------------------------------------------------- my inviter, once

	@Test
	public void inviterIsSetOnceAndStaysLocked() {
		// The inviter must be a user on the server; the courier's own number is refused.
		server.addUser("13800000022", PW);
		MainActivity main = startAs("13800000021");
		closeInvitePicture();
		openMine(R.id.llInvite);
		InviteActivity invite = follow(main, InviteActivity.class);
		settle(0);
		EditText inviter = invite.findViewById(R.id.etSharePhone);
		inviter.setText("13800000021");
		tap(R.id.btnSaveSharePhone);
		assertEquals("邀请人不能是本人的注册号码,请输入其它的手机号码", toast());

		inviter.setText("13800000022");
		tap(R.id.btnSaveSharePhone);
		// 提交 confirms; once saved, the field is disabled, the save button is gone, and a reopened
		// screen loads the same inviter from the server.
		tap("提交");
		assertTrue(idleUntil(() -> !inviter.isEnabled()));
		assertEquals(View.GONE, invite.findViewById(R.id.btnSaveSharePhone).getVisibility());

		// opened again, the screen shows the inviter the server keeps, locked
		invite.finish();
		openMine(R.id.llInvite);
		InviteActivity again = follow(main, InviteActivity.class);
		EditText shown = again.findViewById(R.id.etSharePhone);
		assertTrue(idleUntil(() -> "13800000022".equals(shown.getText().toString())));
		assertFalse(shown.isEnabled());
	}

	@Test
	public void withNobodyLoggedInACouponPushAndAnInviterSaveAreRefused() {
		// No saved login; first_use is the only preference set.
		PrefUtil.write(RuntimeEnvironment.getApplication(), "first_use", false);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		MainActivity main = follow(splash, MainActivity.class);
		settle(1500);
		// A coupon push while logged out raises no popup.
		push("2", new Gson().toJson(Map.of("couponTitle", "新用户福利", "couponContent", "送您一张优惠券",
				"couponData", "{\"sid\":\"c1\",\"name\":\"充值送现金\"}")));
		assertFalse(screenText().contains("新用户福利"));// not reminded until logged in

		tap(R.id.ivNotiseImage);
		InviteActivity invite = follow(main, InviteActivity.class);
		((EditText) invite.findViewById(R.id.etSharePhone)).setText("13800000022");
		// Saving an inviter reaches the server and gets the login-expired toast, and the field
		// stays editable.
		tap(R.id.btnSaveSharePhone);
		tap("提交");
		assertTrue(idleUntil(() -> "登录已失效，请重新登录".equals(toast())));
		assertTrue(invite.findViewById(R.id.etSharePhone).isEnabled());
	}

	// ---------------------------------------------------------------- feedback

	@Test
	public void feedbackIsSentAndItsReplyRead() {
		// Feedback is reached through 我的, settings and About.
		MainActivity main = startAs("13800000031");
		closeInvitePicture();
		openMine(R.id.llSetting);
		SettingActivity setting = follow(main, SettingActivity.class);
		tap(R.id.llAbout);
		AboutActivity about = follow(setting, AboutActivity.class);
		tap(R.id.llHelpAndFeeback);
		FeedbackActivity feedback = follow(about, FeedbackActivity.class);

		// An empty submit is refused, and the server gets nothing.
		tap("提交");
		assertEquals("请输入建议或反馈内容", toast());
		assertTrue(server.feedbacks().isEmpty());

		((EditText) feedback.findViewById(R.id.etContent)).setText("希望增加夜间模式");
		tap("提交");
		assertTrue(idleUntil(() -> "提交反馈信息成功!".equals(toast())));
		Map<String, Object> sent = server.feedbacks().get(0);
		assertEquals("希望增加夜间模式", sent.get("content"));
		// The server stores the courier's sid under username; the text clears from the field and
		// shows with the default reply.
		assertEquals(Globel.courier.sid, sent.get("username"));
		assertEquals("", ((EditText) feedback.findViewById(R.id.etContent)).getText().toString());
		assertTrue(screenText().contains("希望增加夜间模式\n您好,感谢您的支持! "));

		// Answering at the server and opening the screen again replaces the default reply with
		// 下个版本会有.
		server.replyFeedback((String) sent.get("sid"), "下个版本会有");
		feedback.finish();
		tap(R.id.llHelpAndFeeback);
		follow(about, FeedbackActivity.class);
		assertTrue(idleUntil(() -> screenText().contains("希望增加夜间模式\n下个版本会有")));
	}

	// ---------------------------------------------------------------- settings, About

	@Test
	public void settingsPersistAndAboutChecksForUpdate() {
		MainActivity main = startAs("13800000041");
		closeInvitePicture();
		openMine(R.id.llSetting);
		SettingActivity setting = follow(main, SettingActivity.class);

		// Choosing 震动 sets Globel.responseType to 0 at once; the batch send type is saved as 1.
		tap(R.id.llKeyStatus);
		tapRow("震动");
		assertEquals("震动", text(setting.getWindow().getDecorView(), R.id.tvKeyStatus));
		assertEquals(0, Globel.responseType);
		tap(R.id.llSendType);
		tapRow("批量输入,统一发送");
		assertEquals("批量输入,统一发送", text(setting.getWindow().getDecorView(), R.id.tvSendType));

		// kept: the settings screen opened again shows the choices, read back from preferences
		Application app = RuntimeEnvironment.getApplication();
		// Read with a default of 9, so a missing key fails rather than matching.
		assertEquals(0, PrefUtil.read(app, "keybroadResponseType", 9));
		assertEquals(1, PrefUtil.read(app, "keybroadSendType", 9));
		setting.finish();
		tap(R.id.llSetting);
		SettingActivity later = follow(main, SettingActivity.class);
		assertEquals("震动", text(later.getWindow().getDecorView(), R.id.tvKeyStatus));
		assertEquals("批量输入,统一发送", text(later.getWindow().getDecorView(), R.id.tvSendType));

		tap(R.id.llAbout);
		AboutActivity about = follow(later, AboutActivity.class);
		// The shown version, then the server's update check answering 当前已是最新版.
		assertEquals("v1.0", text(about.getWindow().getDecorView(), R.id.tvVersion));
		tap(R.id.llCheckVersion);
		assertTrue(idleUntil(() -> "当前已是最新版.".equals(toast())));
	}

	// ---------------------------------------------------------------- a customer's SMS reply

	@Test
	public void customersSmsReplyIsLoggedAgainstTheCall() {
		// The call is stored in LogPhoneNum first; its sid is what the reply must link to.
		MainActivity main = startAs("13800000051");
		closeInvitePicture();
		callFromTemplate("13900000051");
		assertTrue(idleUntil(() -> rowShows("13900000051", "正在呼叫...")));
		String sid = rows(LogPhoneNum.class).get(0).getSid();

		// The sender has +86 and the called number does not, yet the reply matches: it is stored
		// as a LogMark with sent type 4 and becomes the last message in LogPhoneNumFlag and in the
		// number's row.
		receiveSms("+8613900000051", "好的，放门卫");
		List<LogMark> marks = rows(LogMark.class);
		assertEquals(1, marks.size());
		assertEquals(sid, marks.get(0).getLogPhoneNumId());
		assertEquals(4, (int) marks.get(0).getSentType());
		assertEquals("好的，放门卫", marks.get(0).getDiyContent());
		assertEquals("好的，放门卫", DbHelper.instance(main).findById(sid, LogPhoneNumFlag.class).getLastMessage());
		// the call list shows the reply in the number's row
		assertEquals("好的，放门卫", text(row("13900000051"), R.id.tvLastMessage));

		// an SMS from a number never called is not logged
		receiveSms("+8613900000059", "你是谁");
		assertEquals(1, rows(LogMark.class).size());
	}

	// ---------------------------------------------------------------- push messages

	@Test
	public void callStatusPushUpdatesListAndSendsFallbackSms() {
		// The push carries the server's own log record, changed field by field.
		startAs("13800000061");
		closeInvitePicture();
		callFromTemplate("13900000061");
		assertTrue(idleUntil(() -> rowShows("13900000061", "正在呼叫...")));
		Map<String, Object> log = server.logs("13800000061").get(0);
		String sid = (String) log.get("sid");
		Gson gson = new Gson();

		// still calling, no fallback asked of the phone: nothing is sent by the phone
		log.put("status", "1");
		log.put("redialNum", 3);
		log.put("ivrSmsType", "1");
		log.put("isIvrSms", "0");
		log.put("ivrSmsContent", "您的快件已送达B栋，请来取");
		// Cleared, so that an earlier send cannot pass the null check.
		phoneSms().clearLastSentTextMessageParams();
		push("1", gson.toJson(log));
		assertNull(phoneSms().getLastSentTextMessageParams());

		// not redialled any more and the fallback is the phone's own SMS: the phone sends it
		log.put("redialNum", 0);
		push("1", gson.toJson(log));
		ShadowSmsManager.TextSmsParams sms = phoneSms().getLastSentTextMessageParams();
		assertEquals("13900000061", sms.getDestinationAddress());
		assertEquals("您的快件已送达B栋，请来取", sms.getText());
		LogMark mark = rows(LogMark.class).get(0);
		assertEquals(sid, mark.getLogPhoneNumId());
		// The phone's fallback SMS is marked against the call with sent type 3.
		assertEquals(3, (int) mark.getSentType());

		// the call ended: the list and the stored record show the outcome
		log.put("status", "0");
		push("1", gson.toJson(log));
		// Status 0 shows 可送件, is stored on the call and adds no second mark.
		assertTrue(rowShows("13900000061", "可送件"));
		assertEquals("0", rows(LogPhoneNum.class).get(0).getStatus());
		assertEquals(1, rows(LogMark.class).size());
	}

	@Test
	public void couponPushOpensCouponPopup() {
		startAs("13800000071");
		closeInvitePicture();
		ApiServer.Coupon c = new ApiServer.Coupon();
		c.name = "充值送现金";
		c.type = "1";
		c.recharge = 100.0;
		c.donateCash = 20.0;
		c.description = "充值满100元送20元";
		server.addCoupon(c);
		// couponData is a JSON string inside the push JSON, with the server's dates copied in as
		// numbers.
		String coupon = "{\"sid\":\"" + c.sid + "\",\"name\":\"充值送现金\",\"type\":\"1\",\"recharge\":100,"
				+ "\"donateCash\":20,\"description\":\"充值满100元送20元\",\"beginDate\":" + c.beginDate
				+ ",\"endDate\":" + c.endDate + "}";
		push("2", new Gson().toJson(Map.of("couponTitle", "新用户福利", "couponContent", "送您一张优惠券",
				"couponData", coupon)));
		String shown = screenText();
		assertTrue(shown, shown.contains("新用户福利"));
		// Recharge 100 and donate 20 show as 充100送20.
		assertTrue(shown, shown.contains("充100送20"));
		assertTrue(shown, shown.contains("充值送现金"));
		assertEquals("收藏", ((TextView) view(R.id.btnOk)).getText().toString());
	}

	@Test
	public void captchaPushFillsTheOpenRegisterPopup() {
		// nobody logged in: 我的 offers the login, whose 注册 opens the register popup
		PrefUtil.write(RuntimeEnvironment.getApplication(), "first_use", false);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		follow(splash, MainActivity.class);
		settle(1500);
		closeInvitePicture();
		push("captcha", "1357");// no register popup yet: nothing to fill
		openMine(R.id.llLoginRegion);
		tap(R.id.llRegister);
		// Opened through the login region's 注册; the captcha field starts empty and then takes the
		// pushed code.
		assertTrue(RegisterPopup.isShow());
		assertEquals("", ((EditText) view(R.id.etCaptcha)).getText().toString());
		push("captcha", "4821");
		assertEquals("4821", ((EditText) view(R.id.etCaptcha)).getText().toString());
	}

	// ---------------------------------------------------------------- manifest receivers

	@Test
	public void networkAndBootReceiversRunAsRegistered() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowLog.clear();
		// Each action must resolve, within the app's package, to exactly one receiver, the one
		// named.
		String[][] expected = { { "com.founder.ics.NETWORK_STATUS_CHANGED", "com.syvobex.express.receiver.NetworkStatusBroadcastReceiver" },
				{ Intent.ACTION_BOOT_COMPLETED, "com.syvobex.express.receiver.StartupReceiver" } };
		for (String[] e : expected) {
			Intent intent = new Intent(e[0]).setPackage(app.getPackageName()).putExtra("ISONLINE", true);
			List<ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(intent, 0);
			assertEquals(1, found.size());
			assertEquals(e[1], found.get(0).activityInfo.name);
			// Instantiated by reflection and called directly with the resolved intent; ISONLINE is
			// set for the network receiver.
			BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(found.get(0).activityInfo.name)
					.getDeclaredConstructor().newInstance();
			receiver.onReceive(app, intent);
		}
		// StartupReceiver must have written to the log under its tag.
		assertFalse(ShadowLog.getLogsForTag("StartupReceiver").isEmpty());
	}

	// ---------------------------------------------------------------- helpers every screen rests on

	@Test
	public void twoRequestsInFlightOnOneHttpRequestAnswerTheirOwnCallbacks() {
		MainActivity main = startAs("13800000082");
		// One HttpRequest with two posts in flight; each callback writes only its own slot, and
		// the two replies must differ.
		HttpRequest http = new HttpRequest(main);
		String[] replies = new String[2];
		for (int i = 0; i < 2; i++) {
			final int n = i;
			http.post(i == 0 ? "http://api.example/app/getLogShare" : "http://api.example/app/getFeedBackList", null,
					new AjaxCallBack<Object>() {
						@Override
						public void onSuccess(Object o) {
							replies[n] = (String) o;
						}
					});
		}
		assertTrue(idleUntil(() -> replies[0] != null && replies[1] != null));
		assertFalse(replies[0].equals(replies[1]));
	}

	@Test
	public void progressDialogOpensOnTheScreenInFrontAndTheKeyboardClosesWithNoFocus() {
		// The first screen is finished with its dialog still up; a dialog started on the next
		// screen must show the new text there.
		FeedbackActivity first = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		Globel.startProgressDialog(first, "", "正在加载");
		first.finish();// left without stopping it
		SettingActivity next = Robolectric.buildActivity(SettingActivity.class).setup().get();
		Globel.startProgressDialog(next, "", "正在提交");
		Dialog shown = ShadowDialog.getLatestDialog();
		assertEquals("正在提交", ((TextView) shown.findViewById(R.id.tipTextView)).getText().toString());
		Globel.stopProgressDialog();

		// No view holds focus, and closeImm must still return without failing.
		assertNull(next.getCurrentFocus());
		UiUtils.closeImm(next);
	}

	// ---------------------------------------------------------------- location with requests

	@Test
	public void locationFixGoesWithEachRequest() {
		// Longitude, latitude and city code of the injected fix must reach the server with the
		// login, as strings.
		BDLocation here = new BDLocation();
		here.setLongitude(121.47);
		here.setLatitude(31.23);
		here.setCityCode("289");
		LocationClient.setTestLocation(here);
		MainActivity main = startAs("13800000081");
		assertArrayEquals(new String[] { "121.47", "31.23", "289" }, server.location("13800000081"));

		// the courier moves; the next request carries the new fix
		BDLocation there = new BDLocation();
		there.setLongitude(116.4);
		there.setLatitude(39.9);
		there.setCityCode("131");
		// A new fix, followed by a request from the invite screen, must carry 116.4, 39.9 and 131.
		LocationClient.setTestLocation(there);
		idleUntil(() -> true);
		closeInvitePicture();
		openMine(R.id.llInvite);
		follow(main, InviteActivity.class);
		assertTrue(idleUntil(() -> "131".equals(server.location("13800000081")[2])));
		assertArrayEquals(new String[] { "116.4", "39.9", "131" }, server.location("13800000081"));
	}
}
