/*
 * Drives the coupon, notice, recharge, tariff, bill and pay-record screens through Robolectric as
 * a courier would, checking both what the screens show and what the harness's server holds. Each
 * test starts from the launcher: startAs saves a login and calls startAgain, which tears down
 * every screen, clears Globel.courier and rebuilds SplashActivity and MainActivity until the login
 * lands. Screens reached later are built by open and pushed on a stack, which back and closeApp
 * unwind top first, the way the system would. Coupons made by offer are kept in a list, so
 * closeApp can stop offering them once the test ends.
 */
package com.syvobex.express;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.EditText;

import com.alipay.sdk.app.PayTask;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.syvobex.express.common.Globel;
import com.syvobex.express.ui.AccountBalanceActivity;
import com.syvobex.express.ui.BillHistoryActivity;
import com.syvobex.express.ui.CouponActivity;
import com.syvobex.express.ui.MainActivity;
import com.syvobex.express.ui.PayHistoryActivity;
import com.syvobex.express.ui.SplashActivity;
import com.syvobex.express.ui.TariffWebActivity;
import com.syvobex.express.util.Md5Util;
import com.syvobex.express.util.PrefUtil;

import unnamed.CouponRemindPopup;

import backend.ApiServer;

/**
 * Money and promotions: the start-up coupon or notice, my coupons, recharge through
 * Alipay and WeChat, the tariff page, bills and pay records, and the short-balance prompt; each
 * from the program's start against the API server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class MoneyJobsTest extends AppHarness {

	/**
	 * Main screen of the latest start; startAgain destroys it before building the next one, and
	 * closeApp destroys it at the end.
	 */
	private ActivityController<MainActivity> mainController;
	/**
	 * Screens built by open, newest on top; back pops one, while startAgain and closeApp pop them
	 * all.
	 */
	private final Deque<ActivityController<?>> screens = new ArrayDeque<ActivityController<?>>();
	/**
	 * Every coupon this test put on the server, so that endOffers can withdraw the offer of each.
	 */
	private final List<ApiServer.Coupon> coupons = new ArrayList<ApiServer.Coupon>();

	/** Offers end with the test that made them, so no other test's start shows them. */
	@After
	public void closeApp() {
		endOffers();
		// Clears the notice so that a later test's start does not show it.
		server.setNotice(null, null, null, null, null);
		// With no result set, a tap on the Alipay button leaves an unpaid order and a 支付失败 toast,
		// which the Alipay test relies on.
		PayTask.setTestResult(null);
		// Stacked screens are destroyed top first and the main screen last, the order in which
		// back would unwind them.
		while (!screens.isEmpty()) {
			screens.pop().pause().stop().destroy();
		}
		if (mainController != null) {
			mainController.pause().stop().destroy();
		}
	}

	/**
	 * Only clears the offered flag; the coupons stay on the server, so any a courier collected
	 * still appear in their list.
	 */
	private void endOffers() {
		for (ApiServer.Coupon c : coupons) {
			c.offered = false;
		}
	}

	// ------------------------------------------------------------------

	@Test
	public void startUpCouponIsCollectedIntoMyCoupons() {
		// Balance 10 and one type-2 coupon worth 5: the start-up popup must show its title, its
		// name and 现金 :5元.
		server.addUser("13900001301", "secret1", "李雷", 10);
		ApiServer.Coupon c = offer("2", "新人礼包", 5.0);
		c.title = "新人专享";
		MainActivity main = startAs("13900001301", "secret1");
		assertTrue(idleUntil(() -> findText("收藏") != null));
		String screen = screenText();
		assertTrue(screen, screen.contains("新人专享") && screen.contains("新人礼包") && screen.contains("现金 :5元"));

		// Collecting closes the popup and starts CouponActivity, which must list the coupon rather
		// than the empty message.
		tap("收藏");
		assertTrue(idleUntil(() -> findText("新人礼包") == null));
		open(main, CouponActivity.class);
		assertTrue(idleUntil(() -> findText("新人礼包") != null));
		assertNull(findText("亲,你还没有优惠券哦~"));
	}

	@Test
	public void ignoredCouponIsNotCollectedAndAReadNoticeIsNotShownAgain() {
		// The ignored offer must start no screen and must leave a record in preferences, keyed by
		// the courier's sid, that contains the coupon's sid.
		server.addUser("13900001302", "secret2");
		ApiServer.Coupon c = offer("2", "回馈券", 3.0);
		MainActivity main = startAs("13900001302", "secret2");
		assertTrue(idleUntil(() -> findText("忽略") != null));
		tap("忽略");
		assertNull(findText("回馈券"));
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(PrefUtil.read(main, Globel.courier.sid, "").contains(c.sid));
		// Withdrawn before the next start, so that only the notice can show there.
		endOffers();

		// a notice instead: shown at a start until it is read (知道了)
		server.setNotice("n-13", "系统公告", "今晚22点维护", null, null);
		// A fresh start with the same saved login shows the notice; after 知道了, a further start
		// must not show it.
		main = startAgain();
		assertTrue(idleUntil(() -> findText("今晚22点维护") != null));
		tap("知道了");
		main = startAgain();
		assertNull(screenText(), findText("今晚22点维护"));

		// the ignored coupon was never collected: my coupons are empty
		tap("我的");
		tap("优惠券");
		open(main, CouponActivity.class);
		assertTrue(idleUntil(() -> findText("亲,你还没有优惠券哦~") != null));
	}

	@Test
	public void aLaterStartWithoutALoginOffersNothing() {
		// No saved login, only first_use and the invite count, so this start stays logged out.
		offer("2", "登录有礼", 2.0);
		Context app = RuntimeEnvironment.getApplication();
		PrefUtil.write(app, "first_use", false);
		PrefUtil.write(app, "show_invite_pic_count", 21);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Built by hand rather than by startAgain, whose wait for Globel.courier would time out
		// with no one logged in.
		mainController = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
		settle(1500);
		assertNull(findText("登录有礼"));
		tap("我的");
		assertNotNull(findText("您还没有登录"));

		// a notice put up with no one logged in is closed like any other
		CouponRemindPopup.show(mainController.get(), "n-14", "系统公告", "今晚22点维护", null, null, false, null, null);
		settle(0);
		tap("知道了");
		assertNull(findText("今晚22点维护"));
	}

	// ------------------------------------------------------------------

	@Test
	public void usingAGiftCouponRaisesTheBalanceOnMyPage() {
		// Gift coupon worth 5 on a balance of 10: using it must give 10 + 5 = 15 at the server
		// and, once back resumes the main screen, on 我的.
		server.addUser("13900001303", "secret3", "韩梅梅", 10);
		offer("2", "充值回馈", 5.0);
		MainActivity main = startAs("13900001303", "secret3");
		assertTrue(idleUntil(() -> findText("收藏") != null));
		tap("收藏");
		assertTrue(idleUntil(() -> findText("收藏") == null));
		// Collecting starts CouponActivity; it is opened and closed here, so that the next way to
		// it runs from 我的.
		open(main, CouponActivity.class);
		back();
		endOffers();

		tap("我的");
		assertNotNull(findText("10.00 元"));
		tap("优惠券");
		open(main, CouponActivity.class);
		assertTrue(idleUntil(() -> findText("充值回馈") != null));
		// Selecting the coupon shows its 使用 action; 已使用 appears only after the server has accepted
		// the use.
		tap("充值回馈");
		tap("使用");
		assertTrue(idleUntil(() -> findText("已使用") != null));
		assertEquals("使用优惠券成功", ShadowToast.getTextOfLatestToast());
		assertEquals(15.0, ((Number) server.user("13900001303").get("balance")).doubleValue(), 0.001);

		back();
		assertNotNull(screenText(), findText("15.00 元"));
	}

	@Test
	public void aRechargeCouponIsUsedOnceItsAlipayOrderIsPaid() {
		// Type-1 coupon with recharge 50 and donate 10: using it starts an Alipay order of 50, and
		// once that is paid the balance is 10 + 50 + 10 = 70.
		server.addUser("13900001310", "secret10", "", 10);
		ApiServer.Coupon c = new ApiServer.Coupon();
		c.type = "1";
		c.name = "充50送10";
		c.recharge = 50.0;
		c.donateCash = 10.0;
		coupons.add(server.addCoupon(c));
		MainActivity main = startAs("13900001310", "secret10");
		assertTrue(idleUntil(() -> findText("收藏") != null));
		assertNotNull(findText("充50送10"));
		tap("收藏");
		assertTrue(idleUntil(() -> findText("收藏") == null));
		open(main, CouponActivity.class);
		assertTrue(idleUntil(() -> findText("充50送10") != null));
		tap("充50送10");

		// With 9000 set, PayTask reports the payment as done, as the plain Alipay test shows by
		// its 支付成功 toast.
		PayTask.setTestResult("9000");
		// Clicked with performClick, so no main-looper work runs here; the wait below leaves the
		// looper stopped as well.
		findText("使用").performClick();
		// the payment is made at the server before the wallet answers the app
		waitForServer(() -> orders("13900001310").size() == 1);
		ApiServer.Order order = orders("13900001310").get(0);
		assertEquals(50.0, order.amount, 0.001);
		// payOrder must accept the order; only then is the main looper run, so that 已使用 can show.
		assertTrue(server.payOrder(order.orderId));
		assertTrue(idleUntil(() -> findText("已使用") != null));
		assertEquals(70.0, ((Number) server.user("13900001310").get("balance")).doubleValue(), 0.001);

		back();
		tap("我的");
		assertNotNull(screenText(), findText("70.00 元"));
	}

	// ------------------------------------------------------------------

	@Test
	public void alipayRechargeIsRefusedUntilPaidThenShowsInBalanceAndPayRecords() {
		// Balance 10; the third product is 50 with a bonus of 5, so a paid recharge shows 10 + 50
		// + 5 = 65.
		server.addUser("13900001304", "secret4", "", 10);
		MainActivity main = startAs("13900001304", "secret4");
		tap("我的");
		tap("账户充值");
		AccountBalanceActivity balance = open(main, AccountBalanceActivity.class);
		assertEquals("10.00", text(R.id.tvBalance));
		assertEquals("50", text(R.id.bnum_3));// the products from login
		assertEquals("送5", text(R.id.tv_bnum_3));

		// Without a chosen amount the app refuses before making an order; the next try, with no
		// PayTask result set, leaves one unpaid order and the balance at 10.00.
		tap(R.id.btnAliSure);
		assertEquals("请选择需要充值的金额!", ShadowToast.getTextOfLatestToast());
		tap(R.id.rl_bnum_3);
		tap(R.id.btnAliSure);
		assertTrue(idleUntil(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(1, orders("13900001304").size());
		assertEquals("unpaid", orders("13900001304").get(0).status);
		assertEquals("10.00", text(R.id.tvBalance));

		PayTask.setTestResult("9000");
		tap(R.id.btnAliSure);
		assertTrue(idleUntil(() -> "支付成功".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("65.00", text(R.id.tvBalance));
		// The second order, at index 1, is the paid one; the first stays in the list unpaid.
		ApiServer.Order order = orders("13900001304").get(1);
		assertEquals(50.0, order.amount, 0.001);
		// The screen shows 65.00 from the app's own answer; marking the order paid brings the
		// server's balance to the same 65.
		assertTrue(server.payOrder(order.orderId));
		assertEquals(65.0, ((Number) server.user("13900001304").get("balance")).doubleValue(), 0.001);

		back();
		// The paid recharge is listed as 充值 50.00 元, numbered from 1.
		tap("充值记录");
		open(main, PayHistoryActivity.class);
		assertTrue(idleUntil(() -> findText("充值 50.00 元") != null));
		assertNotNull(findText("1."));
	}

	@Test
	public void payRecordsPageOnAfterAPullDownRefresh() {
		// Twenty-one recharges of the first product, each waited for before the next tap, give one
		// record more than the first page holds.
		server.addUser("13900001309", "secret9", "", 0);
		MainActivity main = startAs("13900001309", "secret9");
		tap("我的");
		tap("账户充值");
		open(main, AccountBalanceActivity.class);
		tap(R.id.rl_bnum_1);
		for (int i = 1; i <= 21; i++) {
			final int n = i;
			tap(R.id.btnAliSure);
			assertTrue(idleUntil(() -> orders("13900001309").size() == n));
		}
		// Each order is paid, so all 21 count as recharge records.
		for (ApiServer.Order o : orders("13900001309")) {
			assertTrue(server.payOrder(o.orderId));
		}
		back();
		tap("充值记录");
		PayHistoryActivity pays = open(main, PayHistoryActivity.class);
		PullToRefreshExpandableListView list = (PullToRefreshExpandableListView) pays.findViewById(R.id.lvList);
		// The first page shows 20 rows; a refresh from the top reloads the same 20, and a pull
		// past the end loads the 21st.
		assertTrue(idleUntil(() -> rows(list) == 20));
		pull(list, true);
		assertTrue(idleUntil(() -> !list.isRefreshing()));
		assertEquals(20, rows(list));
		pull(list, false);
		assertTrue(idleUntil(() -> rows(list) == 21));
	}

	@Test
	public void weChatRechargeShowsOnceTheServerOrderIsPaid() {
		// WeChat path: the second product gives an unpaid weixin order of 20 and leaves the shown
		// balance at 10.00.
		server.addUser("13900001305", "secret5", "", 10);
		MainActivity main = startAs("13900001305", "secret5");
		tap("我的");
		tap("账户充值");
		open(main, AccountBalanceActivity.class);
		tap(R.id.rl_bnum_2);
		tap(R.id.btnWXSure);
		assertTrue(idleUntil(() -> orders("13900001305").size() == 1));
		ApiServer.Order order = orders("13900001305").get(0);
		assertEquals("weixin", order.channel);
		assertEquals("unpaid", order.status);
		assertEquals(20.0, order.amount, 0.001);
		assertEquals("10.00", text(R.id.tvBalance));

		// Once paid at the server, the next start reads 10 + 20 = 30 on 我的.
		assertTrue(server.payOrder(order.orderId));
		main = startAgain();
		tap("我的");
		assertNotNull(screenText(), findText("30.00 元"));
	}

	// ------------------------------------------------------------------

	@Test
	public void tariffPageShowsTheServersZfHtml() throws Exception {
		server.addUser("13900001306", "secret6");
		MainActivity main = startAs("13900001306", "secret6");
		tap("我的");
		tap("账户充值");
		AccountBalanceActivity balance = open(main, AccountBalanceActivity.class);
		tap("资费标准");
		TariffWebActivity tariff = open(balance, TariffWebActivity.class);
		// The shadow WebView only records the URL it was given, so the page itself is fetched
		// below to check its content.
		String url = shadowOf((WebView) tariff.findViewById(R.id.wvContent)).getLastLoadedUrl();
		assertTrue(url, url.endsWith("/zf.html"));
		// what the WebView gets from there, through the same proxy setting
		String page = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(page, page.contains("资费标准") && page.contains("0.07 元/条"));
	}

	// ------------------------------------------------------------------

	@Test
	public void billsAndPayRecordsAreEmptyUntilYesterdaysSendsAreBilled() {
		// Both lists start empty; the empty pay-record message leads on to the recharge screen,
		// and from there to the bills.
		server.addUser("13900001307", "secret7", "", 10);
		MainActivity main = startAs("13900001307", "secret7");
		tap("我的");
		tap("充值记录");
		PayHistoryActivity pays = open(main, PayHistoryActivity.class);
		assertTrue(idleUntil(() -> findText("亲,你真的没有充值记录哦~\n(前往充值)") != null));
		tap(R.id.llRegion);// the empty list leads to the recharge screen
		AccountBalanceActivity balance = open(pays, AccountBalanceActivity.class);
		tap(R.id.ivGotoBill);
		open(balance, BillHistoryActivity.class);
		assertTrue(idleUntil(() -> findText("亲,你现在还没有消费记录哦~\n(提示:当天的账单不汇总)") != null));
		// Three backs close the bills, recharge and pay-record screens, leaving the main screen in
		// front.
		back();
		back();
		back();

		// One SMS to a customer gives one send log at the server.
		sendSms("13700001307");
		assertTrue(idleUntil(() -> server.logs("13900001307").size() == 1));

		server.shiftClock(86400000L);// the send becomes yesterday's
		// Undone in finally, so a failed assertion does not leave later tests a day ahead.
		try {
			main = startAgain();
			tap("我的");
			tap("账户充值");
			balance = open(main, AccountBalanceActivity.class);
			tap(R.id.ivGotoBill);
			open(balance, BillHistoryActivity.class);
			// The bill for the single send shows 1 SMS, 0 calls and a charge of 0.07.
			assertTrue(idleUntil(() -> findText("1条") != null));
			assertNotNull(findText("0通"));
			assertNotNull(findText("-0.07元"));
		} finally {
			server.shiftClock(-86400000L);
		}
	}

	// ------------------------------------------------------------------

	@Test
	public void sendingWithAShortBalanceOffersTheRechargeScreen() {
		// Balance 0: the send stops before the server logs anything, and 我要充值 opens the recharge
		// screen at 0.00.
		server.addUser("13900001308", "secret8", "", 0);
		MainActivity main = startAs("13900001308", "secret8");
		sendSms("13700001308");
		assertTrue(idleUntil(() -> findText("我要充值") != null));
		assertNotNull(findText("亲，你的账户余额不足，充值后才能正常使用哦~"));
		assertTrue(server.logs("13900001308").isEmpty());
		tap("我要充值");
		open(main, AccountBalanceActivity.class);
		assertEquals("0.00", text(R.id.tvBalance));
	}

	// ------------------------------------------------------------------ helpers

	private ApiServer.Coupon offer(String type, String name, double cash) {
		// Fills in the type, name and cash, registers the coupon with the server and records it
		// for endOffers; the first test sets the title on the returned coupon and sees it at
		// start.
		ApiServer.Coupon c = new ApiServer.Coupon();
		c.type = type;
		c.name = name;
		c.donateCash = cash;
		coupons.add(server.addCoupon(c));
		return c;
	}

	/**
	 * Looks up the sid of the phone's user, then keeps only that user's orders, in the order the
	 * server lists them.
	 */
	private static List<ApiServer.Order> orders(String phone) {
		Object sid = server.user(phone).get("sid");
		List<ApiServer.Order> mine = new ArrayList<ApiServer.Order>();
		for (ApiServer.Order o : server.orders()) {
			if (sid.equals(o.userSid)) {
				mine.add(o);
			}
		}
		return mine;
	}

	/** A later start (not the first use) with the saved login of this phone. */
	private MainActivity startAs(String phone, String password) {
		// first_use false skips the first-use path, a count of 21 is past the 20 starts the invite
		// picture is counted for, and the password is saved as its MD5.
		Context app = RuntimeEnvironment.getApplication();
		PrefUtil.write(app, "first_use", false);
		PrefUtil.write(app, "show_invite_pic_count", 21);
		PrefUtil.write(app, "lastLoginUserName", phone);
		PrefUtil.write(app, "lastLoginPwd", Md5Util.MD5(password));
		return startAgain();
	}

	/** Starts the program from its launcher and waits, without moving the app clock, for the login. */
	private MainActivity startAgain() {
		// Tears down the previous start, the top screen first.
		while (!screens.isEmpty()) {
			screens.pop().pause().stop().destroy();
		}
		if (mainController != null) {
			mainController.pause().stop().destroy();
		}
		// Cleared, so that the wait below ends only on this start's login and not on the last one.
		Globel.courier = null;
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent intent = shadowOf(splash).getNextStartedActivity();
		// A later start must lead straight from the splash to MainActivity.
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
		waitFor(() -> Globel.courier != null);
		settle(1500);// the start-up post: getWelcomeInfo
		return mainController.get();
	}

	/** Runs only what is due on the main looper while background HTTP finishes. */
	private static void waitFor(BooleanSupplier condition) {
		// Polls every 20 ms for up to 10 s of wall time, running the main-looper work that is due
		// between checks.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt fails the test instead of being lost.
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the server without letting the app's main looper run. */
	private static void waitForServer(BooleanSupplier condition) {
		// Same polling as waitFor, but the main looper is left alone, so app callbacks stay queued
		// while background threads talk to the server.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Builds the screen {@code from} started, as the system would, on top of the others. */
	private <T extends Activity> T open(Activity from, Class<T> expected) {
		// Takes the intent the given screen last started, checks that it names the expected class,
		// builds that screen through setup and pushes it for back and closeApp.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("expected " + expected.getSimpleName() + " to start", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		ActivityController<T> screen = Robolectric.buildActivity(expected, intent).setup();
		screens.push(screen);
		return screen.get();
	}

	/** Back: the top screen closes and the one below comes to the front again. */
	private void back() {
		// The stack must not be empty, since pop on an empty ArrayDeque throws; with nothing left
		// below, the main screen comes back, restarted and resumed, so that it can refresh what it
		// shows.
		ActivityController<?> top = screens.pop();
		top.get().finish();
		top.pause().stop().destroy();
		ActivityController<?> below = screens.isEmpty() ? mainController : screens.peek();
		below.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sends one SMS notice from the 短信 tab with its first template to the number. */
	private void sendSms(String number) {
		// Company and send type 0 must be set before the 短信 tab reads them; the number is then
		// keyed in digit by digit and added.
		Context app = RuntimeEnvironment.getApplication();
		PrefUtil.write(app, "userCompany", "顺丰速递");
		PrefUtil.write(app, "keybroadSendType", 0);
		tap("短信");
		settle(0);
		EditText place = view(R.id.etPlace);
		place.setText("东门驿站");// what the place popup hands back
		tap(R.id.btnNext);
		settle(0);
		for (char d : number.toCharArray()) {
			// '0' is rlKey0; '1' to '9' index KEYS from 0, so '7' gives index 6, tvKey7.
			tap(d == '0' ? R.id.rlKey0 : KEYS[d - '1']);
		}
		tap(R.id.rlKeyAdd);
	}

	/**
	 * Keys 1 to 9 in order; 0 is handled apart in sendSms.
	 */
	private static final int[] KEYS = { R.id.tvKey1, R.id.tvKey2, R.id.tvKey3, R.id.tvKey4, R.id.tvKey5,
			R.id.tvKey6, R.id.tvKey7, R.id.tvKey8, R.id.tvKey9 };

	private static int rows(PullToRefreshExpandableListView list) {
		// Counts group rows, which the pay-record test compares with its record counts.
		return list.getRefreshableView().getExpandableListAdapter().getGroupCount();
	}

	/** A finger drags the list down from its top (refresh) or up past its end (more). */
	private static void pull(PullToRefreshExpandableListView list, boolean down) {
		// Scrolls to the first or last row so the drag starts at an edge, then drags between 10%
		// and 90% of the height in ten moves 10 ms apart and lifts at 120 ms; on a 1000-pixel list
		// pulled down, the finger goes from 100 to 900 and passes 500 at the fifth move.
		ExpandableListView rows = list.getRefreshableView();
		rows.setSelection(down ? 0 : rows.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		float x = list.getWidth() / 2f, from = list.getHeight() * (down ? 0.1f : 0.9f);
		float to = list.getHeight() * (down ? 0.9f : 0.1f);
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, to, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

}
