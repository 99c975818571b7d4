package com.syvobex.express;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.syvobex.express.common.Globel;
import com.syvobex.express.entity.LogPhoneNum;
import com.syvobex.express.entity.LogPhoneNumFlag;
import com.syvobex.express.ui.HistorySearchActivity;
import com.syvobex.express.ui.MainActivity;
import com.syvobex.express.ui.SplashActivity;
import com.syvobex.express.util.DbHelper;
import com.syvobex.express.util.Md5Util;
import com.syvobex.express.util.PrefUtil;
import com.syvobex.express.util.ScreenUtil;

import net.tsz.afinal.FinalDb;

/**
 * History: browsing today's sends, re-calling, marks, the record's detail,
 * phoning and texting a recipient, place pages and the number search. History is made as the app
 * makes it: a logged-in courier sends through the number list against the API server
 * replacement (keypad answers set per number), or, where only stored rows matter, the records
 * are saved through DbHelper as the number list saves them.
 */
@SuppressWarnings("unchecked")
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest extends AppHarness {

	/** Today's sends under 可派件 / 未接通 / 未反馈, one page per place, states polled from the server. */
	@Test
	public void historyShowsTodaysSendsByOutcomeAndPlace() {
		start("13900000001");
		// 13811110002 gets no keypad answer and ends up under 未接通.
		server.setKeypadAnswer("13811110001", "1");// 可送件
		server.setKeypadAnswer("13811110003", "0");// answered, no valid key
		sendCalls("1号楼", "13811110001", "13811110002", "13811110003");
		sendSms("2号楼", "13811110004");
		tap("历史");
		assertTrue(screenText().contains("暂无呼叫记录"));// nothing finished yet on this phone

		tap("未接通");// asks the server for today's unfinished calls first
		assertTrue(idleUntil(() -> screenText().contains("13811110002")));
		assertEquals(List.of("1号楼\n总计: 1 条", "13811110002 未接通"), pages());
		// The poll has written the outcome into the stored rows: "0" for the call answered with 1,
		// "3" for the SMS.
		assertEquals("0", stored("13811110001").getStatus());
		assertEquals("3", stored("13811110004").getStatus());

		tap("可派件");
		assertEquals(List.of("1号楼\n总计: 1 条", "13811110001 可送件", "2号楼\n总计: 1 条", "13811110004 短信发送成功"), pages());
		tap("未反馈");
		assertEquals(List.of("1号楼\n总计: 1 条", "13811110003 用户未确认"), pages());
	}

	/** Logged out, 历史 offers the login (a tab tap changes nothing); once logged in it shows the history, with no spinner left over. */
	@Test
	public void historyAsksForLoginFirst() {
		server.addUser("13900000010", "pw123456", "李四", 5.0);
		PrefUtil.write(RuntimeEnvironment.getApplication(), "first_use", false);
		PrefUtil.write(RuntimeEnvironment.getApplication(), "show_invite_pic_count", 21);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		follow(splash, MainActivity.class);
		settle(1500);
		tap("历史");
		tap("未接通");// the tabs answer before the login too
		assertTrue(screenText().contains("您还没有登录"));
		tap("可派件");
		// The prompt is one view whose text contains a line break, so the exact text includes the
		// "\n".
		tap("您还没有登录\n点击登录");
		((TextView) shown(R.id.etAccountName)).setText("13900000010");
		((TextView) shown(R.id.etPassword)).setText("pw123456");
		tap(R.id.btnLogin);
		// The login runs over HTTP; wait for it instead of checking at once.
		assertTrue(idleUntil(() -> Globel.courier != null));
		settle(0);
		String screen = screenText();
		assertTrue(screen, screen.contains("暂无呼叫记录") && !screen.contains("您还没有登录"));
		assertTrue(screen, !screen.contains("正在更新历史信息"));
	}

	/** 重呼 in 未接通 ticks the page's numbers; 确定 → 群呼 with 发送 → the call list calls them again. */
	@Test
	public void recallSendsTheTickedNumbersAgainWithTheirPickupNumber() {
		start("13900000002");
		sendCalls("3号楼", "13822220001");// not answered
		// The first send's sid, which the recall must name as its previous log.
		String first = (String) server.logs("13900000002").get(0).get("sid");
		tap("历史");
		tap("未接通");
		assertTrue(idleUntil(() -> pages().contains("13822220001 未接通")));
		tap("重呼");
		// 重呼 starts with every row on the page ticked.
		assertTrue(((CheckBox) shown(R.id.cbCheck)).isChecked());
		tap("确定");

		MainActivity main = MainActivity.getInstance();
		assertTrue(main.ivrFragment.isVisible());// the call tab, with 发送 for the waiting numbers
		assertEquals(View.VISIBLE, shown(R.id.btnSend).getVisibility());
		server.setKeypadAnswer("13822220001", "1");
		shown(R.id.btnSend).performClick();
		assertTrue(idleUntil(() -> server.logs("13900000002").size() == 2));
		Map<String, Object> again = server.logs("13900000002").get(1);
		assertEquals("13822220001", again.get("phoneNum"));
		// The second send points back to the first through lastLogSid.
		assertEquals(first, again.get("lastLogSid"));
		FinalDb db = DbHelper.instance(RuntimeEnvironment.getApplication());
		assertEquals(db.findById(first, LogPhoneNumFlag.class).getFlag(),
				db.findById(again.get("sid"), LogPhoneNumFlag.class).getFlag());// same pickup number
	}

	/** 重呼 with nothing ticked is refused; calls and SMS together ask which way to send. */
	@Test
	public void recallOfMixedRecordsAsksCallOrSms() {
		start("13900000003");
		// senttype 0 is a call and 1 is an SMS; both statuses given here put the rows under 未接通.
		LogPhoneNum call = save("4号楼", "13833330001", 0, "7", "1");
		LogPhoneNum sms = save("4号楼", "13833330002", 1, "-2", "2");
		tap("历史");
		tap("未接通");
		assertTrue(idleUntil(() -> screenText().contains("13833330002")));
		tap("重呼");
		// Tapping the two rows, which start ticked, unticks both, so nothing is left selected.
		tap("13833330001");
		tap("13833330002");
		tap("确定");
		assertEquals("亲，你没有选择重呼的号码哦", ShadowToast.getTextOfLatestToast());

		tap("13833330001");
		tap("13833330002");
		tap("确定");
		assertTrue(screenText().contains("选择呼出类型"));
		tapItem("短信");
		MainActivity main = MainActivity.getInstance();
		assertTrue(main.smsFragment.isVisible());// the SMS tab, with 发送 for the waiting numbers
		assertEquals(View.VISIBLE, shown(R.id.btnSend).getVisibility());
		List<String> waiting = main.selectedPhones;
		Collections.sort(waiting);
		// Each entry is "phone,sid".
		assertEquals(List.of("13833330001," + call.getSid(), "13833330002," + sms.getSid()), waiting);
	}

	/** 重呼 over a long list: a number unticked stays out after the list scrolls away and back; rows never drawn are in. */
	@Test
	public void recallKeepsAnUntickedNumberOutWhileTheListScrolls() {
		start("13900000005");
		List<String> all = new ArrayList<String>();
		for (int i = 10; i < 30; i++) {
			// Twenty rows, 13855550010 to 13855550029: more than the list draws at once, so rows
			// are recycled while it scrolls.
			LogPhoneNum l = save("5号楼", "138555500" + i, 0, "7", "" + i);
			all.add(l.getPhoneNum() + "," + l.getSid());
		}
		tap("历史");
		tap("未接通");
		assertTrue(idleUntil(() -> screenText().contains("5号楼")));
		tap("重呼");
		// Item 0 is the page header and item 1 is the first row; the split drops its status.
		String first = pages().get(1).split(" ")[0];
		tap(first);// untick it
		ExpandableListView list = ((PullToRefreshExpandableListView) shown(R.id.mlvpList)).getRefreshableView();
		// Scrolls down, to the end and back, so the unticked row is recycled and bound again
		// before checking.
		for (int pos : new int[] { 7, 14, list.getCount() - 1, 8, 0 }) {
			list.setSelection(pos);
			settle(0);
		}
		assertTrue(pages().contains(first + " 未接通"));
		tap("确定");

		List<String> recalled = new ArrayList<String>(MainActivity.getInstance().selectedPhones);
		Collections.sort(recalled);
		all.removeIf(p -> p.startsWith(first + ","));
		Collections.sort(all);
		assertEquals(all, recalled);
	}

	/** Tapping a row offers the marks; a mark is stored, shows under 已标记, and tapping it again clears it. */
	@Test
	public void quickMarkAndUnmark() {
		start("13900000004");
		LogPhoneNum log = save("5号楼", "13844440001", 0, "0", "1");
		tap("历史");
		tap("13844440001");
		assertTrue(screenText().contains("选择标记"));
		tapItem("送达传达室");
		assertEquals("标记成功", ShadowToast.getTextOfLatestToast());
		assertEquals("2", stored(log).getMarkId());
		assertEquals("送达传达室", stored(log).getDiyMarkText());

		tap("已标记");
		// A marked record shows under 已标记, with its send status unchanged.
		assertEquals(List.of("5号楼\n总计: 1 条", "13844440001 可送件"), pages());
		tap("13844440001");
		tapItem("送达传达室");
		assertEquals("取消标记成功", ShadowToast.getTextOfLatestToast());
		assertEquals(null, stored(log).getMarkId());
		// With its mark cleared, the record leaves 已标记, and the page is empty.
		assertTrue(screenText().contains("暂无呼叫记录"));
	}

	/** 详细 opens the record; 添加文字标记 stores a custom text mark. */
	@Test
	public void detailTakesACustomTextMark() {
		start("13900000005");
		LogPhoneNum log = save("5号楼", "13844440002", 1, "3", "1");
		tap("历史");
		tap("13844440002");
		tap("详细");
		assertEquals("13844440002", ((TextView) shown(R.id.tvAppTitle)).getText().toString());
		assertTrue(screenText().contains(log.getDiyContent()));
		// The grid builds only the cells in view; scrolling to the end makes the last cell exist
		// so findText can reach it.
		scrollTo(R.id.gvList, -1);
		tapItem("添加文字标记");
		assertTrue(screenText().contains("添加标记"));
		((TextView) shown(R.id.etMarkText)).setText("放在门卫室");
		tap(R.id.btnOk);
		assertEquals("标记成功", ShadowToast.getTextOfLatestToast());
		// A custom text mark is stored with mark id "0".
		assertEquals("0", stored(log).getMarkId());
		assertEquals("放在门卫室", stored(log).getDiyMarkText());
		assertTrue(screenText().contains("放在门卫室"));// the grid's text cell shows it
		tap(R.id.ivLogo);
	}

	/** A record's detail opens on the screen made again (as when the phone is turned) while one was open. */
	@Test
	public void detailOpensOnTheScreenMadeAgain() {
		MainActivity main = start("13900000016");
		save("5号楼", "13844440005", 0, "0", "1");
		save("5号楼", "13844440006", 0, "0", "1");
		tap("历史");
		tap("13844440005");
		tap("详细");
		assertEquals("13844440005", text(top(), R.id.tvAppTitle));

		// Finishing and building MainActivity again stands in for the screen being recreated.
		main.finish();
		Robolectric.buildActivity(MainActivity.class).setup();
		settle(1500);
		tap("历史");
		tap("13844440006");
		tap("详细");
		assertEquals("13844440006", text(top(), R.id.tvAppTitle));
	}

	/** Once 已送达, no other mark is taken and the row no longer opens the mark list. */
	@Test
	public void deliveredRecordRefusesOtherMarks() {
		start("13900000006");
		LogPhoneNum log = save("5号楼", "13844440003", 0, "0", "1");
		tap("历史");
		// The row's flag icon opens the record's mark grid.
		press(R.id.ivFlagStatus);
		scrollTo(R.id.gvList, -1);
		tapItem("已送达");
		// 已送达 is stored as mark id "-1".
		assertEquals("-1", stored(log).getMarkId());
		scrollTo(R.id.gvList, 0);
		tapItem("未送达");
		assertEquals("已经标记为已送达,不能进行标记!", ShadowToast.getTextOfLatestToast());
		assertEquals("-1", stored(log).getMarkId());
		tap(R.id.ivLogo);
		tap("13844440003");
		assertTrue(!screenText().contains("选择标记"));
	}

	/** Phone the recipient from the row, text them from the record; both go to its log. */
	@Test
	public void phoneAndTextTheRecipientFromHistory() {
		start("13900000007");
		LogPhoneNum log = save("6号楼", "13855550001", 0, "7", "1");
		tap("历史");
		tap("未接通");
		assertTrue(idleUntil(() -> screenText().contains("13855550001")));
		press(R.id.llCall);
		// The call intent is started from the application, so it is read from there.
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13855550001", call.getDataString());

		press(R.id.ivFlagStatus);
		tap("发送短信");
		assertEquals(log.getDiyContent(), ((TextView) shown(R.id.etMarkText)).getText().toString());
		((TextView) shown(R.id.etMarkText)).setText("快递放门卫了");
		tap(R.id.btnOk);
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("13855550001", sent.getDestinationAddress());
		assertEquals("快递放门卫了", sent.getText());

		tap("历史");// the record's log tab
		assertTrue(texts(top()).containsAll(List.of("发送本地短信", "快递放门卫了", "呼出本地电话")));
		tap(R.id.ivLogo);
	}

	/** The page header lists every place; picking one turns to its page. */
	@Test
	public void headerJumpsToTheChosenPlace() {
		start("13900000008");
		save("7号楼", "13866660001", 0, "0", "1");
		save("8号楼", "13866660002", 0, "0", "2");
		tap("历史");
		ViewPager pager = shown(R.id.vpViewPager);
		assertEquals(0, pager.getCurrentItem());
		tap("7号楼");
		assertTrue(screenText().contains("选择小区"));
		tapItem("8号楼");
		// Page indexes follow place order: 7号楼 is page 0 and 8号楼 is page 1.
		assertEquals(1, pager.getCurrentItem());
	}

	/** 我的 → 呼叫查询 lists every stored send; a number part of three or more digits filters it. */
	@Test
	public void searchHistoryByNumber() {
		MainActivity main = start("13900000009");
		save("9号楼", "13877770001", 0, "0", "1");
		save("9号楼", "13877770002", 1, "3", "2");
		save("9号楼", "13888880003", 0, "7", "3");
		tap("我的");
		tap("呼叫查询");
		HistorySearchActivity search = follow(main, HistorySearchActivity.class);
		settle(0);
		View screen = search.getWindow().getDecorView();
		assertTrue(texts(screen).containsAll(List.of("13877770001", "13877770002", "13888880003")));
		((TextView) search.findViewById(R.id.etKey)).setText("7777");
		settle(0);
		List<String> shownTexts = texts(screen);
		assertTrue(shownTexts.containsAll(List.of("13877770001", "13877770002")));
		assertTrue(!shownTexts.contains("13888880003"));
	}

	// ------------------------------------------------------------ producing history as the app does

	/** A returning courier: saved login, company chosen, send-at-once keypad; the app from its launcher. */
	static MainActivity start(String phone) {
		server.addUser(phone, "pw123456", "张三", 20.0);
		Context app = RuntimeEnvironment.getApplication();
		PrefUtil.write(app, "first_use", false);
		PrefUtil.write(app, "show_invite_pic_count", 21);
		PrefUtil.write(app, "lastLoginUserName", phone);
		// The saved login holds the password's MD5, so the splash can log in without the form.
		PrefUtil.write(app, "lastLoginPwd", Md5Util.MD5("pw123456"));
		PrefUtil.write(app, "userCompany", "顺丰速递");
		PrefUtil.write(app, "keybroadSendType", 0);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		MainActivity main = follow(splash, MainActivity.class);
		// Waits for the automatic login; the phone check makes sure it is this test's courier.
		assertTrue("login", idleUntil(() -> Globel.courier != null && phone.equals(Globel.courier.mphone)));
		settle(1500);
		return main;
	}

	/** 短信 tab: picks the place, 下一步, then keys in each number and sends it. */
	static void sendSms(String place, String... numbers) {
		tap("短信");
		pickPlace(place);
		press(R.id.btnNext);
		for (String n : numbers)
			dial(n);
	}

	/** 群呼 tab: picks the place and the time, 下一步, then keys in each number and calls it. */
	static void sendCalls(String place, String... numbers) {
		tap("群呼");
		pickPlace(place);
		// Uses touch events, since performClick does not reach an OnTouchListener.
		touch(shown(R.id.etTime));
		tapItem("立即");
		press(R.id.btnNext);
		for (String n : numbers)
			dial(n);
	}

	static void pickPlace(String place) {
		touch(shown(R.id.etPlace));
		// A place saved by an earlier send is already in the list and is picked directly;
		// otherwise it is added first.
		if (findText(place) == null) {
			tap(R.id.btnAddPlace);
			((TextView) view(R.id.etPostPlace)).setText(place);
			tap(R.id.btnSave);
		}
		tap(place);
	}

	static void dial(String number) {
		// Indexed by digit value; only 0 is a layout rather than a text view.
		int[] keys = { R.id.rlKey0, R.id.tvKey1, R.id.tvKey2, R.id.tvKey3, R.id.tvKey4, R.id.tvKey5,
				R.id.tvKey6, R.id.tvKey7, R.id.tvKey8, R.id.tvKey9 };
		for (char c : number.toCharArray())
			tap(keys[c - '0']);
		// The count before the add key is tapped, so the wait sees this number's own send.
		int before = server.logs(Globel.courier.mphone).size();
		tap(R.id.rlKeyAdd);
		assertTrue("sent " + number, idleUntil(() -> server.logs(Globel.courier.mphone).size() > before));
		settle(0);
	}

	/**
	 * The shown view with this id. Unlike view(id) it looks past views of fragments the app only
	 * hid (MainActivity hides a tab's fragment and forgets it), which come first in the tree.
	 */
	static <T extends View> T shown(int id) {
		List<View> roots = windows();
		for (int i = roots.size() - 1; i >= 0; i--) {
			View v = shown(roots.get(i), id);
			if (v != null)
				return (T) v;
		}
		throw new AssertionError("no shown view with id " + id + "; screen:\n" + screenText());
	}

	private static View shown(View v, int id) {
		// A hidden subtree is skipped as a whole, so a view with the same id later in the tree can
		// still be found.
		if (!v.isShown())
			return null;
		if (v.getId() == id)
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = shown(((ViewGroup) v).getChildAt(i), id);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Stores a send as the number list does (record and its day pickup number), for the logged-in courier. */
	static LogPhoneNum save(String place, String phone, int senttype, String status, String flag) {
		LogPhoneNum l = new LogPhoneNum();
		// A fresh sid for every record, so saves never collide.
		l.setSid(ScreenUtil.getUUid());
		l.setUserId(Globel.courier.sid);
		l.setUphone(Globel.courier.mphone);
		l.setUname(Globel.courier.getUname());
		l.setPhoneNum(phone);
		l.setSenttype(senttype);
		if (senttype == 0) {
			// The content and template match what a call (senttype 0) or an SMS would store for
			// this place and courier.
			l.setContentTemplateId("30," + place + ",顺丰速递,张三,立即");
			l.setDiyContent("您好，我是顺丰速递快递员张三，您的快递已送达" + place + "，请您立即取件。");
		} else {
			l.setContentTemplateId("34115," + place + ",顺丰速递,");
			l.setDiyContent("您的快件已送达" + place + ",请尽快自取,顺丰速递快递员");
		}
		l.setInsertDate(new Date());
		l.setGroupId(place);
		l.setGroupName(place);
		Date day = new Date();
		day.setHours(0);
		day.setMinutes(0);
		day.setSeconds(0);
		// Midnight today, cut to whole seconds and written as milliseconds. Midnight at 1700000000
		// s gives "1700000000000"; the milliseconds that setHours keeps are dropped by the
		// division.
		l.setBatchTime(day.getTime() / 1000 + "000");
		l.setStatus(status);
		FinalDb db = DbHelper.instance(RuntimeEnvironment.getApplication());
		db.save(l);
		// One flag row per record, sharing the record's sid.
		LogPhoneNumFlag f = new LogPhoneNumFlag();
		f.setSid(l.getSid());
		f.setFlag(flag);
		db.save(f);
		return l;
	}

	/** The stored record now. */
	static LogPhoneNum stored(LogPhoneNum l) {
		return DbHelper.instance(RuntimeEnvironment.getApplication()).findById(l.getSid(), LogPhoneNum.class);
	}

	/** The stored record sent to this number. */
	static LogPhoneNum stored(String phone) {
		return DbHelper.instance(RuntimeEnvironment.getApplication())
				.findAllByWhere(LogPhoneNum.class, "phoneNum='" + phone + "'").get(0);
	}

	/**
	 * The history pages as shown: each page's header ("place\n总计: n 条") followed by its rows
	 * ("phone status").
	 */
	static List<String> pages() {
		ViewPager pager = shown(R.id.vpViewPager);
		List<String> out = new ArrayList<String>();
		List<View> children = new ArrayList<View>();
		for (int i = 0; i < pager.getChildCount(); i++)
			children.add(pager.getChildAt(i));
		// The pager's children are not in page order, so they are sorted by left edge; only the
		// pages the pager keeps (the current one and its neighbours) are listed.
		children.sort((a, b) -> a.getLeft() - b.getLeft());
		for (View page : children) {
			out.add(((TextView) page.findViewById(R.id.tvGroupName)).getText() + "\n"
					+ ((TextView) page.findViewById(R.id.tvNumber)).getText());
			ViewGroup list = ((PullToRefreshExpandableListView) page.findViewById(R.id.mlvpList)).getRefreshableView();
			for (int r = 0; r < list.getChildCount(); r++) {
				View row = list.getChildAt(r);
				// Rows without tvPhone, such as group headers, are skipped.
				if (row.findViewById(R.id.tvPhone) != null)
					out.add(((TextView) row.findViewById(R.id.tvPhone)).getText() + " "
							+ ((TextView) row.findViewById(R.id.tvSendStatus)).getText());
			}
		}
		return out;
	}

	/** Scrolls the shown list or grid with this id to a position (-1: the end), as a finger would. */
	static void scrollTo(int id, int position) {
		AdapterView<?> list = shown(id);
		list.setSelection(position < 0 ? list.getCount() - 1 : position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the shown view with this id. */
	static void press(int id) {
		shown(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger's press and lift on the view. */
	static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		settle(0);
	}

	/** Taps the list row showing the text. */
	static void tapItem(String text) {
		View row = findText(text);
		if (row == null)
			throw new AssertionError("no row shows \"" + text + "\"; screen:\n" + screenText());
		// Climbs to the AdapterView's direct child, which is the item that performItemClick
		// expects.
		while (!(row.getParent() instanceof AdapterView))
			row = (View) row.getParent();
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		int pos = list.getPositionForView(row);
		list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		settle(0);
	}
}
