/*
 * Drives the app through its screens under Robolectric to check that voice-call and SMS notices
 * are composed from templates or recordings and then sent from the number list. Results are
 * checked on screen, in the local database and in the harness server's logs, outbox and user
 * records. Each test begins with startAs, which registers a courier, seeds the preferences read at
 * launch and waits for the splash screen's automatic login; openCallList and fillVoiceTemplate
 * build on it to reach the number list. currentPage, touch and pullDown pick the visible pager
 * page and feed raw touch events, since template fields react to a lifted finger rather than a
 * click. Tests that change server fields restore them in finally blocks.
 */
package com.syvobex.express;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.syvobex.express.common.Globel;
import com.syvobex.express.entity.IVRTemplate;
import com.syvobex.express.entity.LogPhoneNum;
import com.syvobex.express.entity.TMessage;
import com.syvobex.express.entity.TPlace;
import com.syvobex.express.entity.TSoundItem;
import com.syvobex.express.ui.AccountBalanceActivity;
import com.syvobex.express.ui.MainActivity;
import com.syvobex.express.ui.SplashActivity;
import com.syvobex.express.util.DbHelper;
import com.syvobex.express.util.FileUtils;
import com.syvobex.express.util.Md5Util;
import com.syvobex.express.util.PrefUtil;

import unnamed.ChoiceListPopup;
import unnamed.PlaceEditPopup;

/**
 * Composing voice-call and SMS notices and sending them from the number
 * list, from the program's start (SplashActivity, then tabs 群呼 / 短信 of MainActivity) against
 * the API server replacement, as a courier the app logs in with saved credentials. The screen is
 * a phone's (360 x 780 dp), tall enough for the number list above the keypad.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class SendJobsTest extends AppHarness {

	/**
	 * Password every courier is registered with; startAs saves its MD5 as the remembered login
	 * password, so the app logs in with the same secret the server holds.
	 */
	static final String PW = "123456";
	/**
	 * Keypad views indexed by digit value, so KEYS[c - '0'] turns '0' into rlKey0 and '9' into
	 * tvKey9.
	 */
	static final int[] KEYS = { R.id.rlKey0, R.id.tvKey1, R.id.tvKey2, R.id.tvKey3, R.id.tvKey4,
			R.id.tvKey5, R.id.tvKey6, R.id.tvKey7, R.id.tvKey8, R.id.tvKey9 };

	/**
	 * A courier on the server with the credentials saved in the app; the program starts and logs
	 * in by itself. The send mode is set (number list without its first-use chooser) and the
	 * invite picture is already seen.
	 */
	static MainActivity startAs(String phone, double balance) {
		// The returned sid is what the auto-login must end up with in Globel.courier; the balance
		// is what sends are charged against (zero in shortBalanceOffersRecharge).
		final String sid = server.addUser(phone, PW, "张三", balance);
		Context app = RuntimeEnvironment.getApplication();
		// first_use false and show_invite_pic_count 21 keep the first-use and invite-picture
		// screens away; keybroadSendType 0 selects immediate sending, and removing it makes the
		// number list ask for a mode first.
		PrefUtil.write(app, "first_use", false);
		PrefUtil.write(app, "show_invite_pic_count", 21);
		// The remembered user name and hashed password let SplashActivity log in without any
		// input.
		PrefUtil.write(app, "lastLoginUserName", phone);
		PrefUtil.write(app, "lastLoginPwd", Md5Util.MD5(PW));
		PrefUtil.write(app, "keybroadSendType", 0);
		// setup() takes the splash through its lifecycle; follow yields the MainActivity it leads
		// to.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		MainActivity main = follow(splash, MainActivity.class);
		// Login counts as done only when the courier carries this test's sid and the connection
		// status is 1, so a courier left from an earlier test cannot satisfy the wait early.
		assertTrue("auto-login", idleUntil(() -> Globel.courier != null && sid.equals(Globel.courier.sid)
				&& Globel.getConnectStatus() == 1));
		// A further 1500 ms is settled after login before the test touches the main screen.
		settle(1500);
		return main;
	}

	/** The page the pager shows. */
	static View currentPage(int pagerId) {
		// Idling 100 ms lets a pending page change, such as setCurrentItem or a tab switch, lay
		// out before positions are compared.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ViewPager pager = view(pagerId);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			// The shown page is the child whose left edge equals the pager's scrollX: with pages W
			// pixels wide and item 2 selected, scrollX is 2W and only the child laid out at 2W
			// matches, whatever its child index.
			if (child.getLeft() == pager.getScrollX()) {
				return child;
			}
		}
		// Reached when no child lines up, for instance mid-scroll or with an empty pager.
		throw new AssertionError("no current page");
	}

	/** A touch on the view (template fields open their popups when the finger lifts). */
	static void touch(View v, int action) {
		long now = SystemClock.uptimeMillis();
		// A single-pointer event at (1,1) with no meta state; one call sends one action, so
		// callers send ACTION_UP alone to trigger fields that react on lift, or DOWN and UP in
		// separate calls to hold a button.
		MotionEvent e = MotionEvent.obtain(now, now, action, 1, 1, 0);
		v.dispatchTouchEvent(e);
		// The event came from the shared pool through obtain, so it is recycled once dispatched.
		e.recycle();
		// The always-true condition is used only to run the work the touch queued.
		idleUntil(() -> true);
	}

	/** Pulls the list down from its top and lets go, as a user refreshes it. */
	static void pullDown(View list) {
		long t = SystemClock.uptimeMillis();
		// The drag runs down the horizontal centre of the list.
		float x = list.getWidth() / 2f;
		// The finger goes down 5 px below the list's top, so the pull starts inside the list.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
		// Moves in 4 px steps from y 9 to 605, which is 150 moves, each stamped y ms after the
		// down, for a 600 px drag.
		for (int y = 9; y <= 605; y += 4) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		// The lift comes 700 ms after the down, later than the last move at 605 ms, so event times
		// keep rising.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 605, 0));
		idleUntil(() -> true);
	}

	/** Presses the keypad keys of the number, then its send key. */
	static void dialAndSend(String number) {
		// Each character must be a digit; anything else indexes outside KEYS and throws
		// ArrayIndexOutOfBoundsException.
		for (char c : number.toCharArray()) {
			tap(KEYS[c - '0']);
		}
		// The add key submits the typed number; in batch send mode it is labelled 下条 and the
		// number is queued instead.
		tap(R.id.rlKeyAdd);
	}

	/** 群呼 page: a new place picked in PlaceEditPopup and a preset time from ChoiceListPopup. */
	static void fillVoiceTemplate(String place) {
		// Works on whichever template page the pager shows at the time.
		View page = currentPage(R.id.vpIVRViewPager);
		// The place field opens its popup when the finger lifts, so only ACTION_UP is sent.
		touch(page.findViewById(R.id.etPlace), MotionEvent.ACTION_UP);
		tap("新增地点");
		type(R.id.etPostPlace, place);
		tap("保存");
		// Tapping the saved place name picks it for the template's place field.
		tap(place);
		touch(page.findViewById(R.id.etTime), MotionEvent.ACTION_UP);
		// 10分钟内 is among the time options the server returns by default (see the reset in
		// smsTimeIsPickedFromTheServersTimeOptions).
		tapRow("10分钟内");
	}

	/** Logged in with a company set, a voice notice composed, then 下一步 to the number list. */
	static MainActivity openCallList(String phone, double balance) {
		MainActivity main = startAs(phone, balance);
		// With a company already stored, 下一步 skips the company chooser it would otherwise open.
		PrefUtil.write(main, "userCompany", "顺丰速递");
		fillVoiceTemplate("B栋");
		tap(R.id.btnNext);
		// The number list's group name is the chosen place, which shows the list has opened.
		assertEquals("B栋", ((TextView) view(R.id.tvGroupName)).getText().toString());
		return main;
	}

	// ---------------------------------------------------------------- voice notice from a template

	@Test
	public void voiceNoticeFromTemplateOpensNumberList() {
		MainActivity main = startAs("13800000009", 10);
		View page = currentPage(R.id.vpIVRViewPager);

		touch(page.findViewById(R.id.etPlace), MotionEvent.ACTION_UP);
		tap("新增地点");
		type(R.id.etPostPlace, "A栋");
		type(R.id.etDepositPlace, "快递柜");
		tap("保存");
		tap("A栋");
		assertEquals("A栋", text(page, R.id.etPlace));
		// A deposit place was typed, so the deposit-message box is ticked.
		assertTrue(((CheckBox) page.findViewById(R.id.cbSendDespoitMessage)).isChecked());

		touch(page.findViewById(R.id.etTime), MotionEvent.ACTION_UP);
		tapRow("10分钟内");
		assertEquals("10分钟内", text(page, R.id.etTime));

		// no company stored yet: 下一步 asks for it first
		tap(R.id.btnNext);
		// Picking a company row stores it under userCompany, which is read back next.
		tapRow("顺丰速递");
		assertEquals("顺丰速递", PrefUtil.read(main, "userCompany", ""));

		tap(R.id.btnNext);
		assertEquals("A栋", ((TextView) view(R.id.tvGroupName)).getText().toString());
		String notice = ((TextView) view(R.id.tvMessageContent)).getText().toString();
		// The notice combines company and courier name (张三 from startAs) with the chosen place and
		// time.
		assertTrue(notice, notice.contains("顺丰速递快递员张三") && notice.contains("A栋") && notice.contains("10分钟内"));
		assertNotNull(findText("还没有号码\n请用下方键盘输入"));

		tap(R.id.ivBack);// back on the voice tab, the number list leaves the fragment manager
		// Leaving the number list removes the fragment tagged fragment_-1, while the voice tab's
		// fragment_0 remains.
		assertNull(main.getSupportFragmentManager().findFragmentByTag("fragment_-1"));
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("fragment_0"));
	}

	@Test
	public void nextRefusesUnfilledPlaceThenTime() {
		MainActivity main = startAs("13800000091", 10);
		PrefUtil.write(main, "userCompany", "顺丰速递");
		// Place is checked before time: with both empty, only the place message appears.
		tap(R.id.btnNext);
		assertEquals("亲，地点信息没还有填写哦~", toast());

		View page = currentPage(R.id.vpIVRViewPager);
		touch(page.findViewById(R.id.etPlace), MotionEvent.ACTION_UP);
		tap("新增地点");
		// A place with an empty name is refused with a toast.
		tap("保存");
		assertEquals("派件地点不能为空", toast());
		type(R.id.etPostPlace, "A栋");
		tap("保存");
		tap("A栋");
		tap(R.id.btnNext);
		assertEquals("亲，时间信息没还有填写哦~", toast());
		// Neither refusal opened the number list.
		assertNull(main.callLogFragment);
	}

	@Test
	public void placesAreEditedAndDeleted() {
		startAs("13800000010", 10);
		View page = currentPage(R.id.vpIVRViewPager);
		touch(page.findViewById(R.id.etPlace), MotionEvent.ACTION_UP);
		tap("新增地点");
		type(R.id.etPostPlace, "D栋");
		type(R.id.etDepositPlace, "门卫");
		tap("保存");
		tap("新增地点");
		type(R.id.etPostPlace, "E栋");
		tap("保存");
		assertEquals("门卫", text(row("D栋"), R.id.tvSubName));
		// A place saved without a deposit place shows -- as its subtitle.
		assertEquals("--", text(row("E栋"), R.id.tvSubName));

		// The settings icon on a row reveals its edit and delete buttons; each row is looked up
		// again before use.
		row("D栋").findViewById(R.id.ivSetting).performClick();
		row("D栋").findViewById(R.id.btnEdit).performClick();
		type(R.id.etPostPlace, "D座");
		tap("保存");
		row("E栋").findViewById(R.id.ivSetting).performClick();
		row("E栋").findViewById(R.id.btnDelete).performClick();
		idleUntil(() -> true);
		assertNull(findText("E栋"));
		List<TPlace> places = rows(TPlace.class);
		assertEquals(1, places.size());
		// A place is stored as name and deposit place joined by |, so renaming D栋 to D座 keeps 门卫.
		assertEquals("D座|门卫", places.get(0).getName());

		tap("D座");
		assertEquals("D座", text(page, R.id.etPlace));
		// The picked place has a deposit place, so the box is ticked and the content names it.
		assertTrue(((CheckBox) page.findViewById(R.id.cbSendDespoitMessage)).isChecked());
		assertTrue(text(page, R.id.tvContent).contains("寄存地点:门卫"));
	}

	@Test
	public void otherTimeIsTypedIn() {
		startAs("13800000011", 10);
		View page = currentPage(R.id.vpIVRViewPager);
		touch(page.findViewById(R.id.etTime), MotionEvent.ACTION_UP);
		tapRow("其它时间");
		assertNotNull(findText("编辑时间"));
		// An empty custom time is refused with a toast, and the editor stays to be filled.
		tap("确定");
		assertEquals("内容不能为空", toast());
		type(R.id.etMarkText, "10点半以前");
		tap("确定");
		assertEquals("10点半以前", text(page, R.id.etTime));
		assertTrue(text(page, R.id.tvContent).contains("10点半以前"));
	}

	@Test
	public void companyIsFilteredOrTypedIn() {
		MainActivity main = startAs("13800000012", 10);
		tap(R.id.btnNext);
		assertNotNull(findText("选择快递公司"));
		// Typing 中 into the chooser's search field narrows the list to matching names.
		type(R.id.etPlace, "中");
		idleUntil(() -> true);
		assertNotNull(findText("中通快递"));
		assertNull(findText("顺丰速递"));
		// 其它... opens an editor for a company that is not in the list.
		tapRow("其它...");
		type(R.id.etMarkText, "小马快递");
		tap("确定");
		assertEquals("小马快递", PrefUtil.read(main, "userCompany", ""));
		assertNull(findText("选择快递公司"));
		assertTrue(text(currentPage(R.id.vpIVRViewPager), R.id.tvContent).contains("小马快递"));
	}

	// ---------------------------------------------------------------- recordings

	@Test
	public void voiceIsRecordedNamedPlayedAndDeleted() {
		// The microphone delivers samples as a device does: a read blocks until they are recorded.
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				// Sleeping size / sampleRate seconds makes recording take real time: 1600 samples
				// at 8000 Hz block for 200 ms.
				SystemClock.sleep(size * 1000L / record.getSampleRate());
				for (int i = 0; i < size; i++) {
					// A sine of amplitude 8000, advancing one radian every four samples, gives
					// non-silent samples well inside the 16-bit range.
					data[offset + i] = (short) (8000 * Math.sin(i / 4.0));
				}
				return size;
			}
		});
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Every media source reports a 3000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// Each player the app creates is collected so the latest one can be checked after play.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

		startAs("13800000013", 10);
		tap("录音");
		View page = currentPage(R.id.vpRecordViewPager);
		TextView state = page.findViewById(R.id.record_microphone);
		// Only DOWN is sent, so the record button stays held while the looper idles.
		touch(page.findViewById(R.id.btnOk), MotionEvent.ACTION_DOWN);
		// held for three seconds (the timer counts down from 15)
		assertTrue(idleUntil(() -> state.getText().toString().matches("剩余([0-9]|1[0-2])秒")));
		touch(page.findViewById(R.id.btnOk), MotionEvent.ACTION_UP);
		// After release the status text becomes 听一下 once recording has finished.
		assertTrue(idleUntil(() -> "听一下".equals(state.getText().toString())));

		tap("保存录音");
		assertNotNull(findText("添加名称"));
		type(R.id.etMarkText, "取件通知");
		tap("确定");
		assertEquals("保存录音成功", toast());
		List<TSoundItem> sounds = rows(TSoundItem.class);
		assertEquals(1, sounds.size());
		// A recording's id is the courier's sid followed by a counter that starts at 1.
		assertEquals(Globel.courier.sid + "1", sounds.get(0).getId());
		assertEquals("取件通知", sounds.get(0).getTitle());
		File wav = new File(sounds.get(0).getSoundPath());
		// The file must be larger than a 44-byte header plus 2 * 8000 bytes of samples.
		assertTrue(wav.length() > 44 + 2 * 8000);
		assertEquals("取件通知", text(page, R.id.tvSoundTitle));

		page.findViewById(R.id.ivSoundPlay).performClick();
		// The latest player created is the one the play icon started.
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());

		page.findViewById(R.id.llRemoveSound).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Deletion happens only after the AlertDialog's positive button is pressed.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> true);
		assertEquals("删除录音成功", toast());
		assertTrue(rows(TSoundItem.class).isEmpty());
		// With no recordings left, the current page shows the start-recording prompt again.
		assertEquals("点击开始录音", text(currentPage(R.id.vpRecordViewPager), R.id.tvSoundTitle));
	}

	@Test
	public void recordModeHoldsAtMostFiveRecordingsAndSwitchesBack() {
		MainActivity main = startAs("13800000131", 10);
		// Five recordings of this courier are put straight into the database, with ids sid1 to
		// sid5.
		for (int i = 1; i <= 5; i++) {
			TSoundItem s = new TSoundItem();
			s.setId(Globel.courier.sid + i);
			s.setUserId(Globel.courier.sid);
			s.setTitle("录音" + i);
			s.setSoundPath(new File(FileUtils.getSoundCachePath(), s.getId() + ".wav").getPath());
			s.setTemplateId("T" + i);// uploaded earlier; the file itself is gone
			DbHelper.instance(main).save(s);
		}
		tap("录音");
		ViewPager pager = view(R.id.vpRecordViewPager);
		// Five recordings give five pages and no 点击开始录音 page.
		assertEquals(5, pager.getAdapter().getCount());
		assertNull(findText("点击开始录音"));
		// In record mode the switch button offers 合成; tapping it shows the template pager again
		// and relabels the button 录音.
		assertEquals("合成", ((TextView) view(R.id.btnSwitch)).getText().toString());

		tap("合成");
		assertEquals(View.VISIBLE, view(R.id.vpIVRViewPager).getVisibility());
		assertEquals("录音", ((TextView) view(R.id.btnSwitch)).getText().toString());
		assertNotNull(main.ivrFragment);
		// Switching back does not create the SMS fragment.
		assertNull(main.smsFragment);
	}

	@Test
	public void recordingWhoseFileIsGoneIsTappedTwice() {
		// a device's player refuses stop() when it was never prepared
		ShadowMediaPlayer.setCreateListener(
				(player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
		MainActivity main = startAs("13800000132", 10);
		TSoundItem s = new TSoundItem();
		s.setId(Globel.courier.sid + "1");
		s.setUserId(Globel.courier.sid);
		s.setTitle("录音1");
		s.setSoundPath(new File(FileUtils.getSoundCachePath(), s.getId() + ".wav").getPath());
		s.setTemplateId("T1");// uploaded earlier; the file itself is gone
		DbHelper.instance(main).save(s);
		tap("录音");
		((ViewPager) view(R.id.vpRecordViewPager)).setCurrentItem(1, false);
		View page = currentPage(R.id.vpRecordViewPager);
		// Pager item 1 holds the saved recording.
		assertEquals("录音1", text(page, R.id.tvSoundTitle));
		// The play icon is clicked twice on a recording whose file does not exist; under ASSERT
		// behaviour any player call in a wrong state fails the test, so reaching the next
		// assertion shows none was made.
		page.findViewById(R.id.ivSoundPlay).performClick();
		page.findViewById(R.id.ivSoundPlay).performClick();
		assertEquals("录音1", text(page, R.id.tvSoundTitle));
	}

	@Test
	public void fallbackSmsIsWrittenAndAttached() {
		MainActivity main = startAs("13800000014", 10);
		tap("录音");
		View page = currentPage(R.id.vpRecordViewPager);
		CheckBox box = page.findViewById(R.id.cbFailSendMessage);
		// Ticking the fallback box opens the message chooser first and leaves the box unticked
		// until a message is confirmed.
		box.performClick();
		assertNotNull(findText("选择短信"));
		assertFalse(box.isChecked());

		tap("新增短信");
		tap("确定");
		assertEquals("内容不能为空", toast());
		type(R.id.etMarkText, "未接通,请回电");
		tap("确定");
		// Confirming a new message fills the chooser's content field; the next 确定 attaches it to
		// the recording.
		assertEquals("未接通,请回电", ((TextView) view(R.id.etContent)).getText().toString());
		tap("确定");
		assertTrue(box.isChecked());
		assertEquals("未接通,请回电", text(page, R.id.tvSelectMessage));
		assertEquals("未接通,请回电", main.lastTitle);
		// main.currentTab is 1 while the record page is shown.
		assertEquals(1, main.currentTab);

		// the saved text is edited from the list
		tap("未接通,请回电");
		// Tapping the attached text opens the chooser again, where a long press on the row offers
		// 编辑.
		longPressRow("未接通,请回电");
		tapRow("编辑");
		type(R.id.etMarkText, "请速回电");
		tap("确定");
		tap("确定");
		assertEquals("请速回电", text(page, R.id.tvSelectMessage));
		assertEquals("请速回电", main.lastTitle);
		List<TMessage> messages = rows(TMessage.class);
		// Editing replaces the stored message rather than adding a second one.
		assertEquals(1, messages.size());
		assertEquals("请速回电", messages.get(0).getName());
	}

	@Test
	public void recordingIsUploadedThenCalledWithFallbackSms() throws Exception {
		MainActivity main = startAs("13800000015", 10);
		String courier = Globel.courier.sid;
		// a recording saved earlier, not yet uploaded
		File wav = new File(FileUtils.getSoundCachePath(), courier + "1.wav");
		// A 44-byte header with only the RIFF and WAVEfmt markers set, then 32000 data bytes.
		try (FileOutputStream out = new FileOutputStream(wav)) {
			byte[] b = new byte[44 + 32000];
			System.arraycopy("RIFF".getBytes(), 0, b, 0, 4);
			System.arraycopy("WAVEfmt ".getBytes(), 0, b, 8, 8);
			out.write(b);
		}
		TSoundItem s = new TSoundItem();
		s.setId(courier + "1");
		s.setUserId(courier);
		s.setTitle("取件通知");
		s.setSoundPath(wav.getPath());
		// Saved without a template id, so the recording counts as not yet uploaded.
		DbHelper.instance(main).save(s);

		tap("录音");
		((ViewPager) view(R.id.vpRecordViewPager)).setCurrentItem(1, false);
		View page = currentPage(R.id.vpRecordViewPager);
		assertEquals("取件通知", text(page, R.id.tvSoundTitle));
		page.findViewById(R.id.cbFailSendMessage).performClick();
		type(R.id.etContent, "未接通,请回电");
		tap("确定");
		// 下一步 uploads the recording, and the number list appears only after that, hence the wait.
		tap(R.id.btnNext);
		assertTrue(idleUntil(() -> main.callLogFragment != null && findText("号码列表") != null));
		assertEquals("取件通知", ((TextView) view(R.id.tvMessageContent)).getText().toString());
		String templateId = rows(TSoundItem.class).get(0).getTemplateId();
		// The upload gave the stored recording a template id.
		assertNotNull(templateId);

		dialAndSend("13900000015");
		assertTrue(idleUntil(() -> rowShows("13900000015", "正在呼叫...")));
		Map<String, Object> log = server.logs("13800000015").get(0);
		assertEquals(templateId, log.get("contentTemplateId"));
		assertEquals("取件通知", log.get("diyContent"));
		// The server's call log carries the uploaded template id, the recording title as custom
		// content, and isIvrSms "0".
		assertEquals("0", log.get("isIvrSms"));

		// nobody answers: the call ends as not connected and the server sends the fallback SMS
		pullDown(view(R.id.lvList));
		assertTrue(idleUntil(() -> rowShows("13900000015", "未接通")));
		// The last outbox entry renders as number, colon and text.
		assertEquals("13900000015: 未接通,请回电", server.outbox().get(server.outbox().size() - 1).toString());
	}

	// ---------------------------------------------------------------- SMS notice

	@Test
	public void smsNoticeFromTemplateIsSent() {
		MainActivity main = startAs("13800000016", 10);
		PrefUtil.write(main, "userCompany", "顺丰速递");
		// The SMS tab shows its templates in the same vpIVRViewPager.
		tap("短信");
		assertNotNull(main.smsFragment);
		tap(R.id.btnNext);
		assertEquals("亲，地点信息没还有填写哦~", toast());

		View page = currentPage(R.id.vpIVRViewPager);
		touch(page.findViewById(R.id.etPlace), MotionEvent.ACTION_UP);
		tap("新增地点");
		type(R.id.etPostPlace, "C栋");
		tap("保存");
		tap("C栋");
		tap(R.id.btnNext);
		assertNotNull(main.smsLogFragment);
		assertEquals("C栋", ((TextView) view(R.id.tvGroupName)).getText().toString());
		// A place alone is enough on this SMS template; its text is filled from place and company.
		String sms = "您的快件已送达C栋,请尽快自取,顺丰速递快递员";
		assertEquals(sms, ((TextView) view(R.id.tvMessageContent)).getText().toString());

		dialAndSend("13900000016");
		assertTrue(idleUntil(() -> rowShows("13900000016", "正在发送...")));
		assertEquals("13900000016: " + sms, server.outbox().get(server.outbox().size() - 1).toString());
		// The server logs the send with senttype 1.
		assertEquals(1, server.logs("13800000016").get(0).get("senttype"));
	}

	@Test
	public void smsTimeIsPickedFromTheServersTimeOptions() {
		// server.times are the time options the server hands out; Globel.timeOptions holds them
		// after login, so the finally block resets both.
		server.times = "10分钟内,20分钟内,30分钟内,1小时内,2小时内,其它时间";// no 立即 first
		try {
			startAs("13800000161", 10);
			tap("短信");
			((ViewPager) view(R.id.vpIVRViewPager)).setCurrentItem(2, false);
			View page = currentPage(R.id.vpIVRViewPager);
			touch(page.findViewById(R.id.etTime), MotionEvent.ACTION_UP);
			tapRow("20分钟内");
			assertEquals("20分钟内", text(page, R.id.etTime));
		} finally {
			server.times = "立即,10分钟内,20分钟内,30分钟内,1小时内,2小时内,其它时间";
			Globel.timeOptions = server.times.split(",");
		}
	}

	/** A template may begin with its place, and one from the server may put a welcome text before it. */
	@Test
	public void smsTemplateBeginningWithPlaceOrAfterWelcomeText() {
		MainActivity main = startAs("13800000162", 10);
		PrefUtil.write(main, "userCompany", "顺丰速递");
		String[] params = { "place", "company", "courier" };
		// Two templates replace those loaded at login; the second argument of the second one is
		// put before its filled text, as the last assertion shows.
		Globel.ivrNotifyTemplates = new ArrayList<IVRTemplate>(List.of(
				new IVRTemplate("9001", "", "{place}有您的快件,请尽快自取,{company}快递员{courier}", params, new String[3], 2),
				new IVRTemplate("9002", "您好，", "您的快件已送达{place},请尽快自取,{company}快递员{courier}", params.clone(),
						new String[3], 2)));
		tap("短信");
		tap(R.id.btnNext);
		// The first template's place is still empty, so 下一步 is refused and no SMS list opens.
		assertEquals("亲，地点信息没还有填写哦~", toast());
		assertNull(main.smsLogFragment);

		((ViewPager) view(R.id.vpIVRViewPager)).setCurrentItem(1, false);
		View page = currentPage(R.id.vpIVRViewPager);
		touch(page.findViewById(R.id.etPlace), MotionEvent.ACTION_UP);
		tap("新增地点");
		type(R.id.etPostPlace, "C栋");
		tap("保存");
		tap("C栋");
		tap(R.id.btnNext);
		assertNotNull(main.smsLogFragment);
		// {courier} is filled with the courier's phone, and 您好， comes first.
		assertEquals("您好，您的快件已送达C栋,请尽快自取,顺丰速递快递员13800000162",
				((TextView) view(R.id.tvMessageContent)).getText().toString());
	}

	// ---------------------------------------------------------------- number list

	@Test
	public void numberIsCalledAtOnceAndStatusFollowsTheCall() {
		MainActivity main = startAs("13800000017", 10);
		PrefUtil.write(main, "userCompany", "顺丰速递");
		fillVoiceTemplate("B栋");
		currentPage(R.id.vpIVRViewPager).findViewById(R.id.cbFailSendMessage).performClick();// 未接通时发送短信
		tap(R.id.btnNext);
		// Seven digits are refused as a mobile number.
		dialAndSend("1390000");
		assertEquals("请输入正确的手机号码!", toast());
		// The refused digits stay on the keypad, so 0017 completes 13900000017.
		dialAndSend("0017");
		assertTrue(idleUntil(() -> rowShows("13900000017", "正在呼叫...")));
		// tvFlag shows the pickup number, 1 for the day's first.
		assertEquals("1", text(row("13900000017"), R.id.tvFlag));
		Map<String, Object> log = server.logs("13800000017").get(0);
		assertEquals("13900000017", log.get("phoneNum"));
		assertTrue(String.valueOf(log.get("contentTemplateId")).startsWith("30,B栋"));
		// One call costs 0.07: the balance of 10 drops to 9.93.
		assertEquals(9.93, (Double) server.user("13800000017").get("balance"), 0.001);

		// A keypad answer of 1 leads to status 可送件 on screen and "0" in the local row.
		server.setKeypadAnswer("13900000017", "1");
		pullDown(view(R.id.lvList));
		assertTrue(idleUntil(() -> rowShows("13900000017", "可送件")));
		assertEquals("0", rows(LogPhoneNum.class).get(0).getStatus());

		// nobody answers the next one: its fallback SMS has the place and time filled in
		dialAndSend("13900000170");
		assertTrue(idleUntil(() -> rowShows("13900000170", "正在呼叫...")));
		pullDown(view(R.id.lvList));
		assertTrue(idleUntil(() -> rowShows("13900000170", "未接通")));
		assertEquals("13900000170: 您的快件已送达B栋，请您在10分钟内取件,顺丰速递,快递员13800000017",
				server.outbox().get(server.outbox().size() - 1).toString());
	}

	@Test
	public void keypadTakesElevenDigitsAtMost() {
		openCallList("13800000172", 10);
		// The twelfth digit is ignored, so the eleven typed before it are sent.
		dialAndSend("139000001725");// one digit too many
		assertTrue(idleUntil(() -> !server.logs("13800000172").isEmpty()));
		assertEquals("13900000172", server.logs("13800000172").get(0).get("phoneNum"));
	}

	@Test
	public void sendModeChosenFirstQueuesNumbersUntilSendAll() {
		Context app = RuntimeEnvironment.getApplication();
		MainActivity main = startAs("13800000018", 10);
		// Without keybroadSendType, the number list asks for a send mode.
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("keybroadSendType").commit();
		// yesterday's pickup numbers went up to 8
		PrefUtil.write(app, "c_call_flag_date", "2000-01-01");
		// The stored date is not today, so the counter restarts and the first number gets flag 1
		// despite index 9.
		PrefUtil.write(app, "c_call_flag_index", 9);
		PrefUtil.write(main, "userCompany", "顺丰速递");
		fillVoiceTemplate("B栋");
		tap(R.id.btnNext);

		assertNotNull(findText("设置发送方式"));
		tapRow("批量输入,统一发送");
		// Batch mode is stored as 1.
		assertEquals(1, PrefUtil.read(app, "keybroadSendType", 0));
		assertEquals("下条", ((TextView) view(R.id.tvKeyAdd)).getText().toString());

		dialAndSend("13900000181");
		dialAndSend("13900000182");
		assertTrue(idleUntil(() -> rowShows("13900000181", "等待发送") && rowShows("13900000182", "等待发送")));
		// Queued numbers reach the server only on 全部发送.
		assertTrue(server.logs("13800000018").isEmpty());

		tap("全部发送");
		assertTrue(idleUntil(() -> rowShows("13900000181", "正在呼叫...") && rowShows("13900000182", "正在呼叫...")));
		assertEquals(2, server.logs("13800000018").size());
		assertEquals("1", text(row("13900000181"), R.id.tvFlag));
		// Flags follow queue order, 1 then 2.
		assertEquals("2", text(row("13900000182"), R.id.tvFlag));
	}

	@Test
	public void failedSendIsResent() {
		// A daily limit of 0 makes the server refuse every send; 500 is restored in finally so
		// later tests are unaffected.
		server.dailyLimit = 0;
		try {
			openCallList("13800000171", 10);
			dialAndSend("13900000171");
			assertTrue(idleUntil(() -> rowShows("13900000171", "发送失败")));
			assertEquals("今日服务次数已达上线！", toast());
			assertTrue(server.logs("13800000171").isEmpty());
		} finally {
			server.dailyLimit = 500;
		}
		// 重发 resends the failed row now that the limit is back.
		tap("重发");
		assertTrue(idleUntil(() -> rowShows("13900000171", "正在呼叫...")));
		assertEquals(1, server.logs("13800000171").size());
		assertEquals("1", text(row("13900000171"), R.id.tvFlag));
	}

	@Test
	public void shortBalanceOffersRecharge() {
		// A zero balance makes the first send fail with the recharge prompt.
		MainActivity main = openCallList("13800000019", 0);
		dialAndSend("13900000019");
		assertTrue(idleUntil(() -> findText("余额提醒") != null));
		assertTrue(rowShows("13900000019", "发送失败,余额不足"));
		assertTrue(server.logs("13800000019").isEmpty());
		tap("我要充值");
		// The recharge button's intent is read from the shadow's next started activity.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(AccountBalanceActivity.class.getName(), next.getComponent().getClassName());
	}
}
