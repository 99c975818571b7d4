/*
 * Drives the app's account screens through Robolectric against the shared API server replacement
 * inherited from AppHarness, then checks both the screen and what the server, the preferences and
 * the local database hold afterwards. Each test builds MainActivity, or the screen it opens, waits
 * for server replies with idleUntil, and reads popups and toasts. The helpers at the end simulate
 * the phone: a touch routed through the window, a gallery picture and its crop written as JPEG
 * files, and an incoming SMS built as a raw PDU broadcast. The `forceAuth` flag on the server is
 * shared between tests, so the @After method clears it.
 */
package com.syvobex.express;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvobex.express.common.Globel;
import com.syvobex.express.entity.CommonTemplate;
import com.syvobex.express.entity.Courier;
import com.syvobex.express.ui.AccountActivity;
import com.syvobex.express.ui.MainActivity;
import com.syvobex.express.ui.SerivceItemsActivity;
import com.syvobex.express.util.DbHelper;
import com.syvobex.express.util.Md5Util;
import com.syvobex.express.util.PrefUtil;

import com.sun.net.httpserver.HttpServer;

import backend.ApiServer;
import unnamed.ImageLoader;

/**
 * The account jobs from MainActivity against the API server replacement: auto-login,
 * login, register and reset the password with the SMS captcha, the terms, the forced identity
 * verification (AccountActivity) and the 我的 tab.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginJobsTest extends AppHarness {

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * `forceAuth` lives on the shared server, so it is reset after every test; otherwise a later
	 * login would also be sent to the forced verification screen.
	 */
	@After
	public void resetServer() {
		server.forceAuth = false;
	}

	// ------------------------------------------------------------------

	@Test
	public void autoLoginWithSavedCredentialsStoresCourierAndTemplatesAndShowsMyPage() {
		// The courier is created on the server with a name and a balance of 12.5; the app receives
		// only the saved phone and the MD5 of the password, as a returning install would.
		server.addUser("13900001001", "secret1", "张三", 12.5);
		PrefUtil.write(app, "first_use", false);
		PrefUtil.write(app, "lastLoginUserName", "13900001001");
		PrefUtil.write(app, "lastLoginPwd", Md5Util.MD5("secret1"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		tap("我的");

		// Auto-login runs asynchronously, so the test polls until the connect status becomes 1
		// before it reads the database.
		assertTrue("connected", idleUntil(() -> Globel.getConnectStatus() == 1));
		List<Courier> couriers = DbHelper.instance(main).findAllByWhere(Courier.class, "mphone='13900001001'");
		assertEquals(1, couriers.size());
		assertEquals("张三", couriers.get(0).getUname());
		List<CommonTemplate> templates = DbHelper.instance(main).findAll(CommonTemplate.class);
		assertEquals(8, templates.size());
		assertNotNull("the session token", Globel.loginToken);

		// the 我的 tab shows the courier as soon as the login ends
		String screen = screenText();
		// The 12.5 balance set on the server appears as "12.50 元", which shows the amount is
		// formatted with two decimals.
		assertTrue(screen, screen.contains("13900001001") && screen.contains("张三") && screen.contains("12.50 元")
				&& screen.contains("未绑定"));
		assertNull(findText("您还没有登录"));
	}

	// ------------------------------------------------------------------

	@Test
	public void loginPopupRefusesEmptyFieldsAndWrongPasswordThenLogsIn() {
		server.addUser("13900001002", "secret2", "李四", 0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		tap("我的");
		settle(1100);// first use: the login popup after a second

		tap(R.id.btnLogin);
		assertEquals("手机号码不能为空，请重新输入！", ShadowToast.getTextOfLatestToast());
		type(R.id.etAccountName, "13900001002");
		tap(R.id.btnLogin);
		assertEquals("密码不能为空，请重新输入！", ShadowToast.getTextOfLatestToast());
		type(R.id.etPassword, "wrong-one");
		tap(R.id.btnLogin);
		// The wrong password reaches the server, so the refusal toast is awaited rather than read
		// at once; the popup and a null courier show nothing was kept.
		assertTrue(idleUntil(() -> "登录失败，账号或密码不正确".equals(ShadowToast.getTextOfLatestToast())));
		assertNull(Globel.courier);
		assertNotNull("the popup stays", findText("注册新用户"));

		type(R.id.etPassword, "secret2");
		tap(R.id.btnLogin);
		assertTrue("popup closes", idleUntil(() -> findText("注册新用户") == null));
		assertEquals("13900001002", Globel.courier.getMphone());
		assertEquals(1, Globel.getConnectStatus());
		assertEquals("13900001002", PrefUtil.read(main, "lastLoginUserName", ""));
		assertEquals(Md5Util.MD5("secret2"), PrefUtil.read(main, "lastLoginPwd", ""));
		assertNotNull(Globel.loginToken);
		assertEquals(1, DbHelper.instance(main).findAllByWhere(Courier.class, "mphone='13900001002'").size());
		assertEquals(8, DbHelper.instance(main).findAll(CommonTemplate.class).size());
		assertNotNull("the 我的 tab shows the courier", findText("李四"));
		// A null next started activity means the login opened no AccountActivity, because
		// `forceAuth` is off.
		assertNull("no verification prompt unless the server forces it", shadowOf(main).getNextStartedActivity());
	}

	// ------------------------------------------------------------------

	@Test
	public void registerWithTheSmsCaptchaAndCompanyThenLoggedIn() {
		String phone = "13900001003";
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle(1100);
		tap("注册新用户");
		assertNotNull(findText("用户注册"));

		type(R.id.etAccountName, phone);
		tap(R.id.tvGetCaptcha);
		assertTrue(idleUntil(() -> "获取验证码已发送".equals(ShadowToast.getTextOfLatestToast())));
		assertNotNull("captcha SMS sent", lastSmsTo(phone));
		assertFalse("counting down", view(R.id.tvGetCaptcha).isEnabled());

		// The password and confirm fields differ only in letter case; the register still goes
		// through, and the saved hash checked below is of "abc123".
		type(R.id.etPassword, "Abc123");
		type(R.id.etConfirmPassword, "abc123");
		type(R.id.etRealName, "王五");
		// a wrong captcha is refused by the server
		type(R.id.etCaptcha, "xxxx");
		tap(R.id.btnRegister);
		assertTrue(idleUntil(() -> "验证码不正确或已过期".equals(ShadowToast.getTextOfLatestToast())));
		assertNull(server.user(phone));

		// the SMS arrives on the phone and fills the captcha
		receiveSms("1069000000", lastSmsTo(phone).text);
		// Pulls the four digits that follow "您的验证码是" out of the captcha SMS the server sent; the
		// wait below passes only once the app's own SMS handling has put them into etCaptcha.
		String code = lastSmsTo(phone).text.replaceAll(".*您的验证码是(\\d{4}).*", "$1");
		assertTrue(idleUntil(() -> code.equals(text(R.id.etCaptcha))));

		tap(R.id.tvCompany);
		// The company list row is found through its adapter, and 圆通快递 must then reach the server
		// record and the `userCompany` preference.
		pickRow("圆通快递");
		assertEquals("圆通快递", text(R.id.tvCompany));

		tap(R.id.btnRegister);
		assertTrue("registered and logged in", idleUntil(() -> Globel.courier != null && findText("注册新用户") == null));
		assertEquals(phone, Globel.courier.getMphone());
		assertEquals("王五", server.user(phone).get("uname"));
		assertEquals("圆通快递", server.user(phone).get("company"));
		assertEquals("圆通快递", PrefUtil.read(main, "userCompany", ""));
		assertEquals(Md5Util.MD5("abc123"), PrefUtil.read(main, "lastLoginPwd", ""));
		assertNull("register popup closed", findText("用户注册"));
	}

	// ------------------------------------------------------------------

	@Test
	public void resetPasswordWithTheSmsCaptchaThenAutoLoginSucceeds() throws Exception {
		String phone = "13900001004";
		server.addUser(phone, "oldpass1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle(1100);
		tap("忘记密码?");
		assertNull("login popup closed", findText("注册新用户"));
		assertNotNull(findText("找回密码"));

		type(R.id.etAccountName, phone);
		tap(R.id.tvGetCaptcha);
		assertTrue(idleUntil(() -> lastSmsTo(phone) != null));
		receiveSms("1069000000", lastSmsTo(phone).text);
		assertTrue(idleUntil(() -> text(R.id.etCaptcha).length() == 4));
		type(R.id.etPassword, "New2025y");
		type(R.id.etConfirmPassword, "New2025y");
		tap("找回");
		assertTrue(idleUntil(() -> "找回密码成功!".equals(ShadowToast.getTextOfLatestToast())));
		assertNull(findText("找回密码"));
		assertNull("no login follows a reset", Globel.courier);

		// the next start logs in with the saved credentials
		main.finish();
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue("auto-login", idleUntil(() -> Globel.getConnectStatus() == 1));
		assertEquals(phone, Globel.courier.getMphone());

		// on a phone with nothing saved, the new password is typed as it was set
		next.finish();
		freshProcess();
		// Clears the saved login preferences so the next MainActivity cannot auto-login and the
		// password must be typed in.
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		settle(1100);
		type(R.id.etAccountName, phone);
		// "New2024y" is not the password that was set, so the server refuses it before the correct
		// "New2025y" is tried.
		type(R.id.etPassword, "New2024y");
		tap(R.id.btnLogin);
		assertTrue(idleUntil(() -> "登录失败，账号或密码不正确".equals(ShadowToast.getTextOfLatestToast())));
		type(R.id.etPassword, "New2025y");
		tap(R.id.btnLogin);
		assertTrue("logged in", idleUntil(() -> Globel.courier != null && findText("注册新用户") == null));
		assertEquals(phone, Globel.courier.getMphone());
	}

	@Test
	public void loginAndRegisterOpenOnTheScreenMadeAgain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle(1100);
		tap("注册新用户");
		assertNotNull(findText("用户注册"));

		// the screen is made again, as when the phone is turned, with both popups open
		main.finish();
		Robolectric.buildActivity(MainActivity.class).setup();
		settle(1100);
		tap("我的");
		tap("您还没有登录");
		assertTrue(screenText(), texts(top()).contains("注册新用户"));
		tap("注册新用户");
		assertTrue(screenText(), texts(top()).contains("用户注册"));
	}

	// ------------------------------------------------------------------

	@Test
	public void termsOpenFromRegisterAndReturn() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle(1100);
		tap("注册新用户");
		tap("《快递通知服务条款》");
		SerivceItemsActivity terms = follow(main, SerivceItemsActivity.class);
		assertEquals("服务条款", ((TextView) terms.findViewById(R.id.tvAppTitle)).getText().toString());
		assertEquals(terms.getString(R.string.RegisterProtocol),
				((TextView) terms.findViewById(R.id.tvContent)).getText().toString());
		terms.findViewById(R.id.btnReturn).performClick();
		assertTrue(terms.isFinishing());
	}

	// ------------------------------------------------------------------

	@Test
	public void forcedVerificationOpensAccountWhereIdAndPhotoAreSubmittedAndShownAgain() throws Exception {
		// Marks external storage as mounted so the account screen can use files under the external
		// storage directory for the picture and its crop.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String phone = "13900001005";
		server.addUser(phone, "secret5");
		server.forceAuth = true;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle(1100);
		type(R.id.etAccountName, phone);
		type(R.id.etPassword, "secret5");
		tap(R.id.btnLogin);
		assertTrue(idleUntil(() -> Globel.courier != null));
		AccountActivity account = follow(main, AccountActivity.class);
		assertEquals(phone, text(R.id.tvPhone));

		type(R.id.etRealName, "赵六");
		type(R.id.etICCardNo, "11010519491231002X");
		tap(R.id.btnBind);
		assertEquals("没有身份证照片信息！请拍照后再试", ShadowToast.getTextOfLatestToast());

		// pick a picture from the gallery, then the system crops it into the asked file
		touchAt(account.findViewById(R.id.tvPhotoTip));// the words lie over the photo
		assertEquals(View.VISIBLE, account.findViewById(R.id.llPhotoRegion).getVisibility());
		tap("从相册选择");
		Intent pick = shadowOf(account).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
		File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/card.jpg");
		writeJpeg(picture, picture(640, 480));
		// Plays the gallery: the chooser intent comes back with the URI of the JPEG just written.
		shadowOf(account).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// The app answers the gallery result by starting a crop of that same picture, naming in
		// EXTRA_OUTPUT the file the result should go to.
		Intent crop = shadowOf(account).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(Uri.fromFile(picture), crop.getData());
		Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap source;
		try (InputStream in = new FileInputStream(crop.getData().getPath())) {
			source = BitmapFactory.decodeStream(in);
		}
		// Plays the crop app: it decodes the source picture and writes a 500×500 scaled copy into
		// the requested output file.
		writeJpeg(new File(output.getPath()), Bitmap.createScaledBitmap(source, 500, 500, true));
		shadowOf(account).receiveResult(crop, Activity.RESULT_OK, new Intent());
		// The width of 500 rather than 640 shows the photo on screen comes from the crop output,
		// not from the gallery picture.
		assertEquals(500, shownBitmap(account).getWidth());

		tap(R.id.btnBind);
		assertTrue(idleUntil(() -> !view(R.id.btnBind).isEnabled()));
		assertEquals("绑定身份信息已经提交，我们将尽快审核。", ShadowToast.getTextOfLatestToast());
		assertEquals(2, server.user(phone).get("bindtype"));
		assertEquals("赵六", server.user(phone).get("uname"));
		assertEquals("11010519491231002X", server.user(phone).get("cardid"));

		// opened again from the 我的 tab: the uploaded photo comes back from the server
		account.finish();
		tap("我的");
		tap(R.id.llAccount);
		AccountActivity again = follow(main, AccountActivity.class);
		TextView status = again.findViewById(R.id.tvStatus);
		assertEquals("审核中...", status.getText().toString());
		assertEquals(again.getResources().getColor(R.color.orange), status.getCurrentTextColor());
		// The photo of the reopened screen is downloaded from the server, so it is polled for; its
		// 500×500 size matches the uploaded crop.
		assertTrue("photo loaded", idleUntil(() -> shownBitmap(again) != null));
		Bitmap shown = shownBitmap(again);
		assertEquals(500, shown.getWidth());
		assertEquals(500, shown.getHeight());
		assertEquals(View.GONE, again.findViewById(R.id.btnBind).getVisibility());
	}

	@Test
	public void aPhotoViewAskedAgainKeepsTheImageInMemoryWhenTheEarlierDownloadEndsLater() throws Exception {
		// The two images differ only in size, 100 for "cached" and 300 for "slow", so the width of
		// the bitmap shown tells which download reached the view.
		ByteArrayOutputStream small = new ByteArrayOutputStream(), large = new ByteArrayOutputStream();
		picture(100, 100).compress(Bitmap.CompressFormat.PNG, 100, small);
		picture(300, 300).compress(Bitmap.CompressFormat.PNG, 100, large);
		CountDownLatch slowServed = new CountDownLatch(1);
		HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler serves every path; a path containing "slow" waits 500 ms and then counts
		// down the latch after its body is written.
		images.createContext("/", ex -> {
			boolean slow = ex.getRequestURI().getPath().contains("slow");
			SystemClock.sleep(slow ? 500 : 0);
			byte[] body = (slow ? large : small).toByteArray();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
			if (slow)
				slowServed.countDown();
		});
		images.start();
		try {
			// The nanoTime segment makes the URLs new on every run, so nothing the loader fetched
			// before can answer them.
			String base = "http://127.0.0.1:" + images.getAddress().getPort() + "/" + System.nanoTime();
			ImageLoader loader = ImageLoader.getInstance(app);
			ImageView other = new ImageView(app), photo = new ImageView(app);
			// This first load of cached.png, into a different view, puts that image into the
			// loader's memory before the race.
			loader.addTask(base + "/cached.png", other);
			assertTrue(idleUntil(() -> other.getDrawable() != null));

			loader.addTask(base + "/slow.png", photo);
			loader.addTask(base + "/cached.png", photo);// in memory: shown at once
			assertEquals(100, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
			// Waits until the slow response has been fully sent; settle then lets the loader
			// deliver it, and the width must still be 100.
			assertTrue(slowServed.await(10, TimeUnit.SECONDS));
			settle(0);
			assertEquals(100, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
		} finally {
			images.stop(0);
		}
	}

	// ------------------------------------------------------------------ helpers

	private static ApiServer.Sms lastSmsTo(String phone) {
		// Scans the whole outbox and keeps the last match, so a resent captcha is the one
		// returned; the result is null when nothing went to that number.
		ApiServer.Sms last = null;
		for (ApiServer.Sms sms : server.outbox())
			if (sms.number.equals(phone))
				last = sms;
		return last;
	}

	/** Taps the list row showing {@code text} in the topmost list, as the list would report it. */
	private static void pickRow(String text) {
		// Rows are built through the adapter instead of read from the drawn children, so a row
		// scrolled out of view is still found.
		ListView list = view(R.id.lvList);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView name = row.findViewById(R.id.tvName);
			if (text.equals(String.valueOf(name.getText()))) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				idleUntil(() -> true);
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** A finger put down and lifted at the middle of the view, as its window delivers it. */
	private static void touchAt(View view) {
		// Coordinates are taken in the window and the events go to the root view, so the view on
		// top at that point gets the touch, as with a real finger; a view at (20, 300) sized
		// 200×100 is touched at (120, 350).
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The lift is stamped 50 ms after the press, on the same point.
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		idleUntil(() -> true);
	}

	private static Bitmap shownBitmap(Activity activity) {
		// Returns null both when no drawable is set and when the drawable is not a bitmap, because
		// instanceof is false for null.
		Drawable d = ((ImageView) activity.findViewById(R.id.ivICCardPhoto)).getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	private static Bitmap picture(int width, int height) {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// A solid ARGB_8888 fill is enough, since the tests check only the sizes.
		new Canvas(b).drawColor(Color.rgb(40, 120, 200));
		return b;
	}

	private static void writeJpeg(File file, Bitmap bitmap) throws Exception {
		// Creates the missing parent folders, such as DCIM, before the file is written.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/**
	 * Delivers an SMS to the app as the phone does: an SMS_RECEIVED broadcast whose "pdus" hold a
	 * GSM SMS-DELIVER PDU (no SMSC, UCS-2 text).
	 */
	private void receiveSms(String from, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00);// SMSC: the phone's default
		pdu.write(0x04);// SMS-DELIVER, no more messages
		// The address length counts digits, not bytes: 10 for "1069000000".
		pdu.write(from.length());
		pdu.write(0x81);// address type: unknown numbering
		// Digits are packed two to a byte with each pair swapped, so "10" becomes 0x01 and "69"
		// becomes 0x96; an odd count is padded with F first.
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2)
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		pdu.write(0x00);// protocol
		pdu.write(0x08);// UCS-2
		byte[] stamp = { 0x52, 0x10, 0x10, 0x00, 0x00, 0x00, 0x23 };// 25-01-01 00:00:00 +08
		pdu.write(stamp, 0, stamp.length);
		// UCS-2 text is written as UTF-16BE bytes, and the one-byte length holds their count, so
		// the text must stay within 127 characters.
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		pdu.write(body.length);
		pdu.write(body, 0, body.length);
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// `pdus` and `format` are the extras the platform's SMS_RECEIVED broadcast carries, with a
		// single PDU here.
		intent.putExtra("pdus", new Object[] { pdu.toByteArray() });
		intent.putExtra("format", "3gpp");
		app.sendBroadcast(intent);
	}
}
