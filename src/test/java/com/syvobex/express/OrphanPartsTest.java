/*
 * Drives screens, popups, views and helper classes of the express app from outside, the way a
 * caller would, and checks what each one shows, sends to the API server replacement, stores or
 * reports back. Screen tests go through host, which seeds preferences and a server user so that
 * MainActivity logs itself in; show then mounts a fragment in the activity's container. The tests
 * interact through taps, typing and synthetic touch gestures, and settle or idleUntil let the main
 * looper and background work finish before assertions. Popups report back through the shared
 * record callback, which appends to results, so assertions index results in the order the
 * callbacks fired. View and helper tests build a bare Activity instead, because they need no login
 * or server.
 */
package com.syvobex.express;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCanvas;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.iflytek.util.imagefetcher.widget.ImageViewCallbackable;
import com.syvobex.express.common.Globel;
import com.syvobex.express.common.ViewCallbacks;
import com.syvobex.express.control.LineEditText;
import com.syvobex.express.control.RingView;
import com.syvobex.express.control.expandablelistview.TreeGroup;
import com.syvobex.express.control.expandablelistview.TreeNode;
import com.syvobex.express.control.expandablelistview.TreeViewAdapter;
import com.syvobex.express.control.wheel.WheelView;
import com.syvobex.express.entity.IVRTemplate;
import com.syvobex.express.entity.LogPhoneNumFlag;
import com.syvobex.express.entity.PhoneNumGroup;
import com.syvobex.express.entity.TDictionary;
import com.syvobex.express.entity.TMessage;
import com.syvobex.express.ui.MainActivity;
import com.syvobex.express.ui.component.MobileSlideViewGroup;
import com.syvobex.express.ui.component.MobileTab2View;
import com.syvobex.express.ui.component.MobileTab3View;
import com.syvobex.express.ui.component.MobileTabButtom2View;
import com.syvobex.express.ui.view.ConnectStatusView;
import com.syvobex.express.ui.view.TariffWebView;
import com.syvobex.express.util.DbHelper;
import com.syvobex.express.util.DictionaryUtils;
import com.syvobex.express.util.EmptyChecker;
import com.syvobex.express.util.FileUtils;
import com.syvobex.express.util.Md5Util;
import com.syvobex.express.util.PrefUtil;
import com.syvobex.express.util.ValidateItem;

import net.tsz.afinal.FinalDb;
import unnamed.DeviceInfoCollector;
import unnamed.EditMarkPopup;
import unnamed.GroupEditPopup;
import unnamed.GroupListPopup;
import unnamed.GroupListInlineAddPopup;
import unnamed.GroupedListAdapter;
import unnamed.HistoryFragment;
import unnamed.ItemListAdapter;
import unnamed.IvrInfoConfirmPopup;
import unnamed.MessageEditTextPopup;
import unnamed.MessageSelectFragment;
import unnamed.PreferenceHelper;
import unnamed.RecordAudioPopup;
import unnamed.ReportBuilder;
import unnamed.ResultCallback;
import unnamed.SelectRecordFragment;
import unnamed.SessionHeader;
import unnamed.TimeSelectPopup;
import unnamed.VoiceRecorder;

/**
 * First-commit parts that nothing in the app reaches, each made to work when a caller
 * creates it with the app's own classes: older screens and popups hosted in a real MainActivity
 * against the API server replacement, and the views and Android-bound helpers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class OrphanPartsTest extends AppHarness {

	/**
	 * Serves both as the server account's password and, hashed with Md5Util, as the stored
	 * auto-login password in host, so the two must come from this one constant.
	 */
	private static final String PASSWORD = "123456";

	/** Every callback the popups and views under test reported: key and value. */
	private final List<Object[]> results = new ArrayList<Object[]>();
	/**
	 * Each callback adds a {key, value} pair to results, so results.get(0) is the first report,
	 * results.get(1) the second, and so on; a popup that is cancelled or closed without a choice
	 * adds nothing.
	 */
	private final ResultCallback record = new ResultCallback() {
		@Override
		public void execute(String key, Object value) {
			results.add(new Object[] { key, value });
		}
	};

	/** MainActivity as it starts after the first use, logged in (auto-login) as {@code phone}. */
	private MainActivity host(String phone) {
		// The preferences are written before the activity is built because MainActivity reads them
		// while it starts: the first-use flag and the invite counter are set to past values, and
		// the last user name and hashed password let it log in on its own.
		Context app = RuntimeEnvironment.getApplication();
		PrefUtil.write(app, "first_use", false);
		PrefUtil.write(app, "show_invite_pic_count", 21);
		// The user is added only when missing, so tests that call server.addUser themselves and
		// attach logs before calling host keep that account and its logs.
		if (server.user(phone) == null) {
			server.addUser(phone, PASSWORD, "测试", 100);
		}
		PrefUtil.write(app, "lastLoginUserName", phone);
		PrefUtil.write(app, "lastLoginPwd", Md5Util.MD5(PASSWORD));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Login runs asynchronously, so this waits until the token and courier are set and the
		// courier's phone matches; a stale courier from an earlier login with another number would
		// not satisfy the check.
		assertTrue("login", idleUntil(() -> Globel.loginToken != null && Globel.courier != null
				&& phone.equals(Globel.courier.getMphone())));
		// The extra 1.5 seconds lets the calls and tab setup that follow login finish before a
		// test starts tapping.
		settle(1500);
		return main;
	}

	/** Shows a fragment in MainActivity's container the way MainActivity shows its tabs. */
	private static <T extends Fragment> T show(MainActivity main, T fragment) {
		// The tab tagged fragment_0 is hidden so its text does not mix into screenText; the new
		// fragment goes into the same R.id.flContainer under the tag orphan.
		FragmentTransaction ft = main.getSupportFragmentManager().beginTransaction();
		ft.hide(main.getSupportFragmentManager().findFragmentByTag("fragment_0"));// 群呼
		ft.add(R.id.flContainer, fragment, "orphan");
		ft.commit();
		// settle(0) runs the pending commit, so the fragment's view exists when the caller uses
		// getView().
		settle(0);
		return fragment;
	}

	/** A finger put down on a view (the old screens open their editors on touch). */
	private static void touch(View view) {
		// Down and up share one position (5,5) and are 50 ms apart, so the pair counts as a tap on
		// a view that reacts in onTouch, where performClick would not reach it.
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0);
		view.dispatchTouchEvent(down);
		MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0);
		view.dispatchTouchEvent(up);
		settle(0);
	}

	private static int imageOf(ImageView view) {
		// Reads which resource the shadow drawable was created from; this is meaningful only when
		// the drawable was set from a resource id.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	// ---------------------------------------------------------------- older screens

	@Test
	@Config(qualifiers = "w360dp-h780dp")// the number list above the keypad holds two rows
	public void selectRecordFragmentPicksVoiceTextAndOpensCallList() {
		// The qualifier gives a tall screen, so the calls placed later show their rows without
		// scrolling.
		MainActivity main = host("13800000001");
		IVRTemplate own = new IVRTemplate("own1", "", "我的话术：快递到了", null, null, 1);
		// Setting userId to the logged-in courier's sid makes the fragment list this template as
		// the user's own, next to the preset ones.
		own.setUserId(Globel.courier.getSid());
		DbHelper.instance(main).save(own);
		SelectRecordFragment fragment = show(main, new SelectRecordFragment());

		String text = screenText();
		assertTrue(text, text.contains("我的话术：快递到了") && text.contains("正在{place}为您送派件")
				&& text.contains("您的快递已送达{place}"));
		tap("取件");// 自己的话术不过滤，预置的只留取件
		text = screenText();
		assertTrue(text, text.contains("我的话术：快递到了") && text.contains("您的快递已送达{place}")
				&& !text.contains("正在{place}为您送派件"));

		// With no row chosen, 下一步 stops with a toast instead of moving on.
		tap("下一步");
		assertEquals("请编辑合成语音的内容", toast());

		// Tapping a row opens the edit popup filled with the row's text; the edited text is what
		// reaches the call list and the server below.
		tapRow("我的话术：快递到了");
		assertEquals("编辑合成语音文字", ((TextView) view(R.id.tvTitle)).getText().toString());
		assertEquals("我的话术：快递到了", ((EditText) view(R.id.etMarkText)).getText().toString());
		type(R.id.etMarkText, "我的话术：快递到了，请到门口取");
		tap("确定");

		// 失败短信：模板列表为空，点空白处取消，勾选随之取消
		tap("呼叫失败时发送短信");
		assertTrue(screenText(), screenText().contains("选择短信"));
		((View) view(R.id.llMain).getParent()).performClick();
		settle(0);
		assertFalse(screenText().contains("选择短信"));
		assertFalse(((CheckBox) fragment.getView().findViewById(R.id.cbFailSendMessage)).isChecked());

		tap("下一步");
		settle(0);
		assertNotNull(main.callLogFragment);
		assertEquals("我的话术：快递到了，请到门口取", ((TextView) main.callLogFragment.getView()
				.findViewById(R.id.tvMessageContent)).getText().toString());
		assertTrue(screenText(), screenText().contains("设置发送方式"));// 呼叫页首次使用
		tapRow("号码输入,立刻发送");

		// the free text is called without a template: placed, charged, and its outcome shown
		SendJobsTest.dialAndSend("13900000011");
		SendJobsTest.dialAndSend("13900000012");
		assertTrue(idleUntil(() -> rowShows("13900000011", "正在呼叫...") && rowShows("13900000012", "正在呼叫...")));
		List<Map<String, Object>> logs = server.logs("13800000001");
		assertEquals(2, logs.size());
		// Index 1 is the second logged call; it carries the edited free text as diyContent because
		// no template was chosen.
		assertEquals("我的话术：快递到了，请到门口取", logs.get(1).get("diyContent"));
		assertEquals(100 - 2 * server.payOfVoip, (Double) server.user("13800000001").get("balance"), 0.001);
		// Only the first number gets a keypad answer; after a pull-down refresh it shows one
		// outcome and the unanswered second number shows the other.
		server.setKeypadAnswer("13900000011", "1");
		SendJobsTest.pullDown(main.callLogFragment.getView().findViewById(R.id.lvList));
		assertTrue(idleUntil(() -> rowShows("13900000011", "可送件") && rowShows("13900000012", "未接通")));
	}

	@Test
	public void messageSelectFragmentComposesSmsAndConfirmsSendType() {
		MainActivity main = host("13800000002");
		MessageSelectFragment fragment = show(main, new MessageSelectFragment());
		assertTrue(screenText(), screenText().contains("短信模板"));
		// Detaching and reattaching the same instance destroys and rebuilds its view without
		// making a new fragment, which checks that the template list survives in the instance.
		main.getSupportFragmentManager().beginTransaction().detach(fragment).commit();
		settle(0);
		main.getSupportFragmentManager().beginTransaction().attach(fragment).commit();
		settle(0);// 同一个实例重建视图，模板列表仍在
		assertTrue(screenText(), screenText().contains("短信模板"));

		tap("下一步");
		assertEquals("请输入发送的短信息", toast());

		// The message field opens its editor on touch rather than on click, so the touch helper is
		// used here.
		touch(fragment.getView().findViewById(R.id.etMessageText));
		assertEquals("编辑短信", ((TextView) view(R.id.tvTitle)).getText().toString());
		type(R.id.etMarkText, "您的快递已到，请到门卫室取件");
		tap("确定");
		assertEquals("您的快递已到，请到门卫室取件",
				((EditText) fragment.getView().findViewById(R.id.etMessageText)).getText().toString());

		tap("下一步");
		assertTrue(screenText(), screenText().contains("发送确认"));
		View next = view(R.id.btnNext);
		// The confirm popup keeps 下一步 disabled until a send type is ticked; choosing 手机短信 enables
		// it.
		assertFalse("下一步 waits for a send type", next.isEnabled());
		tap("手机短信");
		assertTrue(next.isEnabled());
		next.performClick();
		settle(0);
		assertFalse(screenText().contains("发送确认"));
		assertEquals(2, main.currentTab);// 短信发送类型：2 手机短信
		assertNotNull(main.smsLogFragment);
		assertEquals("您的快递已到，请到门卫室取件", ((TextView) main.smsLogFragment.getView()
				.findViewById(R.id.tvMessageContent)).getText().toString());
		assertTrue(screenText(), screenText().contains("设置发送方式"));// 呼叫页首次使用
		tapRow("号码输入,立刻发送");

		SendJobsTest.dialAndSend("13900000021");
		SendJobsTest.dialAndSend("13900000022");
		// Waiting for two server logs ensures both sends have completed before the outbox is read;
		// each outbox entry is written as "number: text".
		assertTrue(idleUntil(() -> server.logs("13800000002").size() == 2));
		String outbox = server.outbox().toString();
		assertTrue(outbox, outbox.contains("13900000021: 您的快递已到，请到门卫室取件")
				&& outbox.contains("13900000022: 您的快递已到，请到门卫室取件"));
	}

	@Test
	public void historyFragmentShowsServerHistoryPerGroupAndRecallsMissedNumbers() {
		String phone = "13800000003";
		server.addUser(phone, PASSWORD, "测试", 100);
		// The batch time is an hour in the past, so every seeded group is older than anything the
		// test itself sends.
		long batch = System.currentTimeMillis() - 3600000L;
		for (int i = 0; i < 20; i++)// 较早的20组：第一页20组，第二页2组
			server.addLog(phone, log("f" + i, "小区" + i, batch - 60000L * (20 - i), "139000001" + (10 + i), "0"));
		server.addLog(phone, log("g1", "阳光小区", batch, "13900000001", "0"));
		server.addLog(phone, log("g1", "阳光小区", batch, "13900000002", "0"));
		// status "7" marks the one record the 未接听 filter keeps, and addLog returns its server sid,
		// which is later paired with the number in selectedPhones.
		String missed = server.addLog(phone, log("g1", "阳光小区", batch, "13900000003", "7"));
		server.addLog(phone, log("g2", "翠苑", batch + 1000, "13900000004", "0"));
		MainActivity main = host(phone);

		HistoryFragment fragment = show(main, new HistoryFragment());
		assertTrue(idleUntil(() -> screenText().contains("13900000004")));
		// Only the newest group g2 (翠苑) is visible at first; g1 (阳光小区) becomes visible only after
		// a swipe.
		String text = screenText();// 每页一组，最新的组在前
		assertTrue(text, text.contains("翠苑") && !text.contains("阳光小区"));

		// 左滑到下一组
		MobileSlideViewGroup slide = fragment.getView().findViewById(R.id.viewgroup);
		swipeLeft(slide);
		text = screenText();
		// After one swipe the current item is 1, which is g1; the filter has not been applied yet,
		// but the "7" number is still absent from this view.
		assertEquals(1, slide.getCurItem());
		assertTrue(text, text.contains("阳光小区") && text.contains("13900000001") && text.contains("13900000002")
				&& !text.contains("13900000003"));

		// 上拉加载下一页：已有的组留下，回到第一组
		pullUp(fragment.getView().findViewById(R.id.mlvpList));
		// The pull-up loads the remaining 2 of the 22 groups; the slide group then holds all of
		// them and returns to the first, so g2 shows again.
		assertTrue(idleUntil(() -> slide.getItemCount() == 22));
		text = screenText();
		assertTrue(text, text.contains("翠苑") && !text.contains("阳光小区"));
		swipeLeft(slide);
		assertTrue(screenText(), screenText().contains("阳光小区") && screenText().contains("13900000001"));

		tap("未接听");
		assertTrue(idleUntil(() -> screenText().contains("13900000003")));
		assertFalse(screenText().contains("13900000001"));
		tap("重呼");
		tap("确定");
		// Recall passes on each ticked record as "number,serverSid"; here only the missed record
		// is left, so the list has one entry.
		assertEquals(Arrays.asList("13900000003," + missed), main.selectedPhones);
	}

	@Test
	public void slideViewGroupSlidesOverContentThatTakesNoTouch() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The slide group is given one TextView child but an item count of 2; the swipe must still
		// move to item 1 even though the text takes no touch events.
		MobileSlideViewGroup slide = new MobileSlideViewGroup(activity);
		TextView words = new TextView(activity);
		words.setText("第一组");
		slide.addView(words, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		activity.setContentView(slide);
		slide.setItemCount(2);
		List<Integer> items = new ArrayList<Integer>();
		slide.setOnItemChangeListener(new MobileSlideViewGroup.OnItemChangeListener() {
			@Override
			public void onItemChange(int curItem) {
				items.add(curItem);
			}

			@Override
			public void showMenu() {
			}
		});
		settle(0);
		swipeLeft(slide);
		assertEquals(1, slide.getCurItem());
		// The listener is called exactly once, with the new index 1; showMenu is not expected
		// here.
		assertEquals(Arrays.asList(1), items);
	}

	@Test
	@Config(qualifiers = "w360dp-h780dp")
	public void historyFragmentRecallsTheTickedServerRecordsWithNewPickupNumbers() {
		String phone = "13800000011";
		server.addUser(phone, PASSWORD, "测试", 100);
		long batch = System.currentTimeMillis() - 3600000L;
		// All three records are missed ("7"); the sids of the first two are kept to check that the
		// new sends point back to them.
		String first = server.addLog(phone, log("g1", "阳光小区", batch, "13900000031", "7"));
		String second = server.addLog(phone, log("g1", "阳光小区", batch, "13900000032", "7"));
		server.addLog(phone, log("g1", "阳光小区", batch, "13900000033", "7"));
		MainActivity main = host(phone);// 发送方式还没设过
		PrefUtil.write(main, "userCompany", "顺丰速递");
		show(main, new HistoryFragment());
		tap("未接听");
		assertTrue(idleUntil(() -> screenText().contains("13900000033")));

		// 取消勾选的号码在列表重画（收起再展开）后仍不勾选，也不重呼
		tap("重呼");
		// Tapping 13900000033 unticks it, and tapping the group row twice collapses and expands
		// it, which redraws the rows; the untick must survive that redraw.
		tap("13900000033");
		tapRow("阳光小区");
		tapRow("阳光小区");
		assertTrue(screenText(), screenText().contains("13900000033"));
		tap("确定");
		// selectedPhones is copied and sorted, because its order is not part of what is checked.
		List<String> picked = new ArrayList<String>(main.selectedPhones);
		picked.sort(null);
		assertEquals(Arrays.asList("13900000031," + first, "13900000032," + second), picked);

		// 记录只在服务器上，本机没有它们的取件号：各取新号
		SendJobsTest.fillVoiceTemplate("B栋");
		tap(R.id.btnSend);
		// The first send opens the send-method chooser, since none was set for this user; choosing
		// immediate sending dials one number, so the server goes from 3 logs to 4.
		tapRow("号码输入,立刻发送");// 首次使用时的发送方式
		settle(1000);
		assertTrue(idleUntil(() -> server.logs(phone).size() == 4));
		// Switching to batch mode and pressing 全部发送 sends the other picked number, bringing the
		// log count to 5.
		tap(R.id.ivKeybroadSetting);
		tapRow("批量输入,统一发送");
		settle(1000);
		tap("全部发送");
		assertTrue(idleUntil(() -> server.logs(phone).size() == 5));
		List<String> again = new ArrayList<String>();
		// Entries 3 and 4 are the two new sends; each is written as "phoneNum,lastLogSid" so it
		// can be compared with the picked list.
		for (Map<String, Object> sent : server.logs(phone).subList(3, 5))
			again.add(sent.get("phoneNum") + "," + sent.get("lastLogSid"));
		again.sort(null);
		assertEquals(picked, again);
		List<String> flags = new ArrayList<String>();
		for (LogPhoneNumFlag f : rows(LogPhoneNumFlag.class))
			flags.add(f.getFlag());
		flags.sort(null);
		// Two LogPhoneNumFlag rows are stored locally, one with flag "1" and one with "2", sorted
		// before comparison.
		assertEquals(Arrays.asList("1", "2"), flags);
	}

	/**
	 * Builds one server log record for addLog; batchTime is stored as a string of epoch
	 * milliseconds, and every record uses the same diyContent.
	 */
	private static Map<String, Object> log(String groupId, String groupName, long batch, String number, String status) {
		Map<String, Object> f = new LinkedHashMap<String, Object>();
		f.put("groupId", groupId);
		f.put("groupName", groupName);
		f.put("batchTime", String.valueOf(batch));
		f.put("phoneNum", number);
		f.put("status", status);
		f.put("diyContent", "您的快递到了");
		return f;
	}

	/** Scrolls the list to its end, then pulls it up from its bottom and lets go, as a user loads the next page. */
	private static void pullUp(PullToRefreshExpandableListView list) {
		// The list is scrolled to its last item first, because the pull-up gesture only loads more
		// once the list is at its end.
		list.getRefreshableView().setSelection(list.getRefreshableView().getCount() - 1);
		settle(0);
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f;
		// The gesture starts 5 px above the bottom edge and moves up 4 px per step to 600 px,
		// giving 150 MOVE events, then lifts at 700 ms so the release counts as a completed pull.
		float y = list.getHeight() - 5;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int d = 4; d <= 600; d += 4) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + d, MotionEvent.ACTION_MOVE, x, y - d, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, y - 600, 0));
		settle(0);
	}

	private static void swipeLeft(View view) {
		long t = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		// The finger goes down 10 px inside the right edge and moves 180 px and then 240 px left
		// within 150 ms, a distance the slide group treats as a page change.
		float x = view.getWidth() - 10;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x - 180, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x - 240, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x - 240, y, 0));
		// 700 ms lets the slide animation finish before the caller reads getCurItem or the screen
		// text.
		settle(700);
	}

	// ---------------------------------------------------------------- number groups

	@Test
	public void groupListInlineAddPopupAddsGroupOnServerAndReturnsItsIndex() {
		String phone = "13800000004";
		MainActivity main = host(phone);
		GroupListInlineAddPopup.show(main, record);
		settle(0);
		tap("添加");
		// An empty name is rejected with a toast before anything is sent to the server.
		assertEquals("小区名称不能为空!", toast());

		type(R.id.etGroup, "阳光小区");
		tap("添加");
		assertTrue(idleUntil(() -> !results.isEmpty()));
		// The callback key is the new group's index as a string; "0" because it is the user's only
		// group. The local Globel list holds the same id the server assigned.
		assertEquals("0", results.get(0)[0]);
		assertEquals(Arrays.asList("阳光小区"), new ArrayList<String>(server.groups(phone).values()));
		assertEquals(server.groups(phone).keySet().iterator().next(), Globel.phoneNumGroups.get(0).getId());
		assertFalse(screenText().contains("选择小区"));

		// 长按 → 删除：没有选中任何小区
		GroupListInlineAddPopup.show(main, record);
		settle(0);
		longPressRow("阳光小区");
		tapRow("删除");
		assertTrue(idleUntil(() -> server.groups(phone).isEmpty()));
		// The deletion reports no selection, so results still holds only the callback from the
		// add.
		assertEquals(1, results.size());
	}

	@Test
	public void groupListPopupAddsRenamesAndDeletesGroupsOnServer() {
		String phone = "13800000005";
		MainActivity main = host(phone);
		GroupListPopup.show(main, record);
		settle(0);
		tap("＋ 新增小区");
		assertTrue(screenText(), screenText().contains("编辑小区"));
		type(R.id.etGroupName, "阳光小区");
		tap("保存");
		assertTrue(idleUntil(() -> !results.isEmpty()));
		// A new group reports GroupEditPopup.RESULT_OK with the saved PhoneNumGroup as its value.
		assertEquals(GroupEditPopup.RESULT_OK, results.get(0)[0]);
		assertEquals("阳光小区", ((PhoneNumGroup) results.get(0)[1]).getGroupName());
		assertEquals(Arrays.asList("阳光小区"), new ArrayList<String>(server.groups(phone).values()));

		// 长按 → 修改
		GroupListPopup.show(main, record);
		settle(0);
		longPressRow("阳光小区");
		tapRow("修改");
		assertEquals("阳光小区", ((EditText) view(R.id.etGroupName)).getText().toString());
		type(R.id.etGroupName, "阳光新村");
		tap("保存");
		assertTrue(idleUntil(() -> server.groups(phone).containsValue("阳光新村")));
		// Renaming keeps a single group on the server instead of adding a second one.
		assertEquals(1, server.groups(phone).size());

		// 点选 → 返回小区；长按 → 删除，列表随之刷新
		GroupListPopup.show(main, record);
		settle(0);
		// results is cleared so the plain tap's selection lands at index 0.
		results.clear();
		tapRow("阳光新村");
		assertEquals("阳光新村", ((PhoneNumGroup) results.get(0)[1]).getGroupName());
		GroupListPopup.show(main, record);
		settle(0);
		longPressRow("阳光新村");
		tapRow("删除");
		assertTrue(idleUntil(() -> server.groups(phone).isEmpty()));
		assertTrue(idleUntil(() -> findText("阳光新村") == null));
		assertTrue(Globel.phoneNumGroups.isEmpty());
		// Only the earlier tap reported a group; the long press and delete left results unchanged.
		assertEquals(1, results.size());// the long press selected nothing
		// The logo is tapped to close the popup, so nothing is left open after the test.
		tap(R.id.ivLogo);
	}

	// ---------------------------------------------------------------- popups

	@Test
	public void timeSelectPopupGivesTheTimeTheWheelsShow() {
		MainActivity main = host("13800000006");
		TimeSelectPopup.show(main, at(10, 40), record);
		settle(0);
		tap("确定");
		// Each result key is the text "H点M分前" built from the wheels; the popup opens at the passed
		// time, so with no turning, 10:40 comes back as 10点40分.
		assertEquals("10点40分前", results.get(0)[0]);

		TimeSelectPopup.show(main, at(19, 30), record);
		settle(0);
		tap("确定");
		assertEquals("19点30分前", results.get(1)[0]);

		// 9点往上拨两格：8点，再循环到21点，21点只有整点
		TimeSelectPopup.show(main, at(9, 50), record);
		settle(0);
		WheelView hours = view(R.id.wvHour);
		tapAbove(hours);
		tapAbove(hours);
		assertEquals(21 - 8, hours.getCurrentItem());
		// At 21 the minute wheel has a single item, so the result has no minutes: "21点前".
		assertEquals(1, ((WheelView) view(R.id.wvMinute)).getAdapter().getItemsCount());
		tap("确定");
		assertEquals("21点前", results.get(2)[0]);

		TimeSelectPopup.show(main, at(9, 50), record);
		settle(0);
		tap("取消");
		// Cancelling reports nothing, so results still has three entries, and the popup is gone.
		assertEquals(3, results.size());
		assertFalse(screenText().contains("选择时间"));

		// 9点40分往上拨一格到8点：8点只有整点和半点，40分落在30分
		TimeSelectPopup.show(main, at(9, 40), record);
		settle(0);
		tapAbove(view(R.id.wvHour));
		tap("确定");
		// At 8 the minute wheel offers only :00 and :30; the 40 set at 9 becomes 30, giving
		// "8点30分前".
		assertEquals("8点30分前", results.get(3)[0]);
	}

	/** Taps a wheel above its middle row, which turns it back one item. */
	private static void tapAbove(View wheel) {
		long t = SystemClock.uptimeMillis();
		// The tap lands 5 px from the wheel's top, above its middle row, at half its width.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f, 5, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, wheel.getWidth() / 2f, 5, 0));
		settle(0);
	}

	private static Date at(int hour, int minute) {
		// Only hour and minute are replaced; the date, seconds and milliseconds come from the
		// current time.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		return c.getTime();
	}

	@Test
	public void popupsOpenOnTheActivityMadeAgain() {
		MainActivity main = host("13800000011");
		// Both popups are first opened with null callbacks on the first activity, which is then
		// finished while they are still showing.
		TimeSelectPopup.show(main, at(10, 40), null);
		MessageEditTextPopup.show(main, "新增短信", "0", "", "", 0, null);
		settle(0);
		// the activity is made again, as when the phone is turned, with both popups open
		main.finish();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle(1500);

		// The same static show calls must then work on the new activity and report through record,
		// in order: the time first, then the message as a TMessage.
		TimeSelectPopup.show(main, at(11, 20), record);
		settle(0);
		tap("确定");
		assertEquals("11点20分前", results.get(0)[0]);
		MessageEditTextPopup.show(main, "新增短信", "1", "", "", 0, record);
		settle(0);
		type(R.id.etMarkText, "快递已到门卫室");
		tap("确定");
		assertEquals("快递已到门卫室", ((TMessage) results.get(1)[1]).getName());
	}

	@Test
	public void ivrInfoConfirmPopupWithoutSendTypesGoesOn() {
		MainActivity main = host("13800000012");
		// Passed false, the popup offers no send type to wait for, so 下一步 is enabled right away
		// and the tab stays at 0.
		IvrInfoConfirmPopup.show(main, false, record);
		settle(0);
		View next = view(R.id.btnNext);
		assertTrue("下一步 waits for no send type", next.isEnabled());
		next.performClick();
		settle(0);
		assertEquals(IvrInfoConfirmPopup.CONFIRM_KEY, results.get(0)[0]);
		assertEquals(0, main.currentTab);// 不发送短信
	}

	@Test
	public void recordAudioPopupRecordsThreeToThirtySeconds() throws Exception {
		// 麦克风：实时送出一段有声音的采样
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				// The samples alternate +14000 and −14000, a full-scale-like square wave, so the
				// recorder sees loud input on every read.
				for (int i = 0; i < sizeInShorts; i++)
					audioData[offsetInShorts + i] = (short) (i % 2 == 0 ? 14000 : -14000);
				// Sleeping sizeInShorts × 1000 / 8000 ms paces the reads at 8000 samples a second;
				// e.g. 800 shorts take 100 ms, so recorded seconds track real time.
				sleep(sizeInShorts * 1000L / 8000);
				return sizeInShorts;
			}
		});
		try {
			MainActivity main = host("13800000007");
			RecordAudioPopup.show(main, record);
			assertTrue(idleUntil(() -> "停止".equals(text(R.id.tvMsg))));
			Button ok = view(R.id.btnOk);
			assertTrue(ok.isEnabled());
			// After waiting 3.3 s the countdown must read 剩余2x秒, i.e. between 20 and 29 seconds
			// left of the 30.
			long end = System.currentTimeMillis() + 3300;
			idleUntil(() -> System.currentTimeMillis() > end);
			assertTrue(text(R.id.record_microphone), text(R.id.record_microphone).matches("剩余2[0-9]秒"));
			assertEquals(R.drawable.mic_wave_5, imageOf((ImageView) view(R.id.record_microphone_rect)));// 14000/4
			// Stopping after more than 3 s keeps the take: the controls switch to listen and
			// re-record, and the file starts with the RIFF tag of a WAV header.
			tap(R.id.btnOk);
			assertTrue(idleUntil(() -> "听一下".equals(text(R.id.record_microphone))));
			assertEquals("重新录音", text(R.id.tvMsg));
			File wav = new File(FileUtils.getSoundCachePath() + "/voice.wav");
			byte[] head = new byte[4];
			try (FileInputStream in = new FileInputStream(wav)) {
				in.read(head);
			}
			assertEquals("RIFF", new String(head, "US-ASCII"));

			// 重新录音，不到3秒就停：太短
			tap(R.id.btnOk);
			assertTrue(idleUntil(() -> "停止".equals(text(R.id.tvMsg))));
			// Stopping right after starting again is under the 3 s minimum; the take is rejected
			// with a toast and the countdown resets to 30.
			tap(R.id.btnOk);
			assertTrue(idleUntil(() -> "重新录音".equals(text(R.id.tvMsg))));
			assertEquals("时间太短了，重新录制吧~~", toast());
			assertEquals("剩余30秒", text(R.id.record_microphone));
			tap("取消");
			assertNull(findText("重新录音"));
		} finally {
			// The audio source is static shadow state, so it is cleared in finally to keep it out
			// of later tests even when an assertion fails.
			ShadowAudioRecord.clearSource();
		}
	}

	@Test
	public void voiceRecorderCancelledIsNotAlsoReportedRecorded() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				// This source only paces the reads and returns silent buffers, since this test
				// checks callback order, not levels.
				sleep(sizeInShorts * 1000L / 8000);
				return sizeInShorts;
			}
		});
		try {
			List<String> events = new ArrayList<String>();
			// 3 and 30 are the minimum and maximum seconds passed in, matching the popup's limits
			// above.
			VoiceRecorder recorder = new VoiceRecorder(RuntimeEnvironment.getApplication(), 3, 30, new VoiceRecorder.RecordListener() {
				public void onPreRecord() {}
				public void onRecordStarted() { events.add("started"); }
				public void onRecordExceedLimited() { events.add("limit"); }
				public void onRecording(int second, int maxDb) {}
				public void onRecordOK(int second, File wavFile) { events.add("ok"); }
				public void onRecordFailed(int second) { events.add("failed"); }
				public void onRecordCancelled(int second, File wavFile) { events.add("cancelled"); }
			});
			File wav = new File(FileUtils.getSoundCachePath() + "/voice.wav");
			// The old file is deleted so its reappearance marks that the writer thread has
			// finished after the cancel.
			wav.delete();
			recorder.start();
			assertTrue(idleUntil(() -> events.contains("started")));
			recorder.cancel();
			assertTrue(idleUntil(wav::exists));// the writer has ended
			settle(0);
			// A cancel made before the 3 s minimum must produce only the cancelled callback, with
			// no ok or failed after it.
			assertEquals(Arrays.asList("started", "cancelled"), events);
		} finally {
			ShadowAudioRecord.clearSource();
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The interrupt flag is set again, so a reader thread that is stopped still sees that
			// it was interrupted.
			Thread.currentThread().interrupt();
		}
	}

	@Test
	public void editMarkPopupReturnsTheNoteWithinItsLimit() {
		MainActivity main = host("13800000008");
		// The last argument, 10, is the length limit of the note.
		EditMarkPopup.show(main, "添加备注", "请输入备注", "", 10, record);
		settle(0);
		assertEquals("添加备注", text(R.id.tvTitle));
		tap("确定");
		assertEquals("内容不能为空", toast());
		// An empty note shows a toast and reports nothing.
		assertTrue(results.isEmpty());

		type(R.id.etMarkText, "放在门卫室，谢谢，明天再来");
		tap("确定");
		assertEquals(EditMarkPopup.TYPE_MARK, results.get(0)[0]);
		// The 13-character input is cut to its first 10 characters: 放在门卫室 (5), ， (6), 谢谢 (8), ，
		// (9), 明 (10).
		assertEquals("放在门卫室，谢谢，明", results.get(0)[1]);
		assertFalse(screenText().contains("添加备注"));
	}

	@Test
	public void tariffWebViewOverlaysThePageAndHides() {
		MainActivity main = host("13800000009");
		String url = "http://app.service.example/zf.html";
		// The overlay is first shown on another activity, which is then destroyed; showing it on
		// MainActivity must then place it there and not on the closed screen.
		ActivityController<Activity> earlier = Robolectric.buildActivity(Activity.class).setup();
		TariffWebView.show(earlier.get(), url);
		earlier.pause().stop().destroy();// the first screen is closed; the next one shows the overlay
		TariffWebView.show(main, url);
		settle(0);
		assertTrue(screenText(), screenText().contains("快递通知 - 消费记录"));
		WebView web = main.findViewById(R.id.wvContent);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());

		tap(R.id.ivLogo);// 返回
		assertFalse(screenText().contains("消费记录"));
		// Showing again after hiding reuses the same WebView: the earlier reference web reports
		// the new URL as last loaded.
		TariffWebView.show(main, url + "?vip=1");
		settle(0);
		assertTrue(screenText().contains("消费记录"));
		assertEquals(url + "?vip=1", shadowOf(web).getLastLoadedUrl());
		// hide is static, so the overlay is removed at the end and does not carry into other
		// tests.
		TariffWebView.hide();
	}

	// ---------------------------------------------------------------- views

	@Test
	public void connectStatusViewShowsConnectionAndRoutesTaps() throws ReflectiveOperationException {
		MainActivity main = host("13800000010");
		// The status is set before the view is made so the view starts with the disconnected icon;
		// -1 means disconnected, 0 connecting with a busy spinner, and 1 connected.
		Globel.setConnectStatus(-1);
		// The size of Globel's listener list is taken now so the test can check that the view
		// unregisters itself when removed.
		int listening = connectListeners().size();
		ConnectStatusView status = new ConnectStatusView(main);
		status.setKeyValueCallBack(record);
		((FrameLayout) main.findViewById(R.id.flContainer)).addView(status);
		ImageView icon = status.findViewById(R.id.ivStatus);
		assertEquals(R.drawable.disconnect, imageOf(icon));

		// While disconnected, the icon opens the login popup instead of reporting to the callback.
		icon.performClick();// 断开时点图标：登录
		settle(0);
		assertTrue(screenText(), screenText().contains("登陆"));
		tap("暂不登陆");

		Globel.setConnectStatus(0);
		assertEquals(R.drawable.connect_light_green, imageOf(icon));
		assertEquals(View.VISIBLE, status.findViewById(R.id.pbBusy).getVisibility());
		Globel.setConnectStatus(1);
		assertEquals(R.drawable.connect_green, imageOf(icon));
		assertEquals(View.GONE, status.findViewById(R.id.pbBusy).getVisibility());
		icon.performClick();
		// While connected, a click reports the key "refresh" through the view's callback.
		assertEquals("refresh", results.get(results.size() - 1)[0]);

		((FrameLayout) main.findViewById(R.id.flContainer)).removeView(status);// its screen goes
		// Removing the view from its parent must take its listener out of Globel, restoring the
		// count taken at the start.
		assertEquals(listening, connectListeners().size());
	}

	private static List<?> connectListeners() throws ReflectiveOperationException {
		// connectListeners is a private static field of Globel, read by reflection because the
		// class offers no accessor for it.
		Field listeners = Globel.class.getDeclaredField("connectListeners");
		listeners.setAccessible(true);
		return (List<?>) listeners.get(null);
	}

	@Test
	public void tabStripsSwitchTabsAndTellTheirListener() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<Integer> picked = new ArrayList<Integer>();
		MobileTab2View tab2 = new MobileTab2View(activity, null);
		tab2.setTabName(new String[] { "今天", "昨天" });
		// All three strips report to one list through picked::add, so the list shows the order of
		// reported tab changes across them.
		tab2.setTabChangeListener(picked::add);
		MobileTab3View tab3 = new MobileTab3View(activity, null);
		tab3.setTabName(new String[] { "全部", "送件", "取件" });
		tab3.setTabChangeListener(picked::add);
		MobileTabButtom2View bottom2 = new MobileTabButtom2View(activity, null);
		bottom2.setTabName(new String[] { "呼叫", "短信" });
		bottom2.setTabChangeListener(picked::add);

		((TextView) tab2.findViewById(R.id.tab_1)).performClick();
		((TextView) tab3.findViewById(R.id.tab_2)).performClick();
		((TextView) bottom2.findViewById(R.id.tab_1)).performClick();
		((TextView) bottom2.findViewById(R.id.tab_1)).performClick();// 已选中：不再通知
		// tab2's tab_1 reports 1, tab3's tab_2 reports 2, bottom2's tab_1 reports 1, and the
		// second click on the already selected tab_1 reports nothing.
		assertEquals(Arrays.asList(1, 2, 1), picked);
		assertEquals("昨天", ((TextView) tab2.findViewById(R.id.tab_1)).getText().toString());
		// The selected tab's line_1 indicator shows, and the unselected one is INVISIBLE rather
		// than GONE.
		assertEquals(View.VISIBLE, tab2.findViewById(R.id.line_1).getVisibility());
		assertEquals(View.INVISIBLE, tab2.findViewById(R.id.line_0).getVisibility());
		int selected = activity.getResources().getColor(R.color.tab_text_selected);
		assertEquals(selected, ((TextView) bottom2.findViewById(R.id.tab_1)).getCurrentTextColor());
		assertEquals(activity.getResources().getColor(R.color.tab_text_normal),
				((TextView) bottom2.findViewById(R.id.tab_0)).getCurrentTextColor());
	}

	@Test
	public void drawnViewsDrawTheirRulesAndRings() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		RingView ring = new RingView(activity, null);
		// The view is measured and laid out at 400×400 before drawing, so its center is (200,
		// 200).
		layout(ring, 400, 400);
		Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
		ring.draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		// The ring is drawn as three circles; the first has radius 83 dp, and the third is 5 dp
		// larger.
		assertEquals(3, drawn.getCirclePaintHistoryCount());
		assertEquals(200f, drawn.getDrawnCircle(0).centerX, 0f);
		assertEquals(RingView.dip2px(activity, 83), drawn.getDrawnCircle(0).radius, 0f);
		assertEquals(RingView.dip2px(activity, 83) + RingView.dip2px(activity, 5), drawn.getDrawnCircle(2).radius, 0f);

		LineEditText lines = new LineEditText(activity, null);
		lines.setText("第一行");
		layout(lines, 300, 200);
		canvas = new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
		lines.draw(canvas);
		// 至少铺满整个高度：200 / 行高 + 1 条横线
		assertEquals(200 / lines.getLineHeight() + 1, shadowOf(canvas).getLinePaintHistoryCount());
	}

	private static void layout(View view, int width, int height) {
		// EXACTLY specs force the given size regardless of what the view asks for, then layout
		// places it at the origin.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
	}

	@Test
	public void imageViewCallbackableShowsFetchedBitmapsAndReportsFailures() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ImageViewCallbackable image = new ImageViewCallbackable(activity);
		List<Object> events = new ArrayList<Object>();
		image.setOnImageLoadListener(new ImageViewCallbackable.OnImageLoadListener() {
			@Override
			public void onImageLoadSuccess(Bitmap bitmap) {
				events.add(bitmap);
			}

			@Override
			public void onImageLoadFailed() {
				events.add("failed");
			}
		});
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// setBitmap reports success with the same bitmap and shows it, and notifyBitmapLoadFailed
		// reports failure, in that order.
		image.setBitmap(bitmap);
		image.notifyBitmapLoadFailed();
		assertEquals(Arrays.asList(bitmap, "failed"), events);
		assertSame(bitmap, ((BitmapDrawable) image.getDrawable()).getBitmap());
		ColorDrawable placeholder = new ColorDrawable(Color.GRAY);
		image.saveDrawable(placeholder);
		// saveDrawable and restoreDrawable hand back the very instance that was saved.
		assertSame(placeholder, image.restoreDrawable());
	}

	@Test
	public void groupedListsShowGroupsAndTheirRows() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// One updater serves all three adapters: child rows get two spaces of indent, group rows
		// an arrow that shows whether the group is expanded, and the flat-list overload returns
		// null because flat rows are never drawn here.
		ViewCallbacks.ViewUpdater rows = new ViewCallbacks.ViewUpdater() {
			@Override
			public View update(int group, int child, boolean isLast, View view, ViewGroup parent) {
				return label(activity, "  " + ((ExpandableListView) parent).getExpandableListAdapter().getChild(group, child));
			}

			@Override
			public View update(int position, View view) {
				return null;
			}

			@Override
			public View update(int group, boolean expanded, View view, ViewGroup parent) {
				return label(activity, (expanded ? "▼ " : "▶ ") + ((ExpandableListView) parent).getExpandableListAdapter().getGroup(group));
			}
		};

		ExpandableListView list = new ExpandableListView(activity);
		activity.setContentView(list);
		ArrayList<Object> groups = new ArrayList<Object>(Arrays.asList("阳光小区", "翠苑"));
		ArrayList<ArrayList<Object>> children = new ArrayList<ArrayList<Object>>();
		children.add(new ArrayList<Object>(Arrays.asList("13900000001", "13900000002")));
		children.add(new ArrayList<Object>(Arrays.asList("13900000003")));
		GroupedListAdapter grouped = new GroupedListAdapter(activity, groups, children, rows);
		list.setAdapter(grouped);
		list.expandGroup(1);
		settle(0);
		// Only group 1 (翠苑) is expanded, so its single child is listed and 阳光小区's children are
		// not.
		assertEquals(Arrays.asList("▶ 阳光小区", "▼ 翠苑", "13900000003"), texts(list));
		// notifyDataSetChanged is called with new groups and children, which replace the old data;
		// the single group 幸福里 is then expanded at index 0.
		grouped.notifyDataSetChanged(new ArrayList<Object>(Arrays.asList("幸福里")),
				new ArrayList<ArrayList<Object>>(Arrays.asList(new ArrayList<Object>(Arrays.asList("13900000009")))));
		list.expandGroup(0);
		settle(0);
		assertEquals(Arrays.asList("▼ 幸福里", "13900000009"), texts(list));

		// 树：一个根节点下挂若干组，交给TreeViewAdapter显示
		TreeNode root = new TreeNode();
		root.data = "全部小区";
		TreeGroup group = new TreeGroup();
		group.data = "南苑";
		group.items.add("13900000005");
		root.children.add(group);
		TreeViewAdapter tree = new TreeViewAdapter(activity, rows);
		// Only the root's children are passed to the adapter, so the root label 全部小区 is not shown
		// as a row.
		tree.updateTreeNode(root.children);
		list.setAdapter(tree);
		list.expandGroup(0);
		settle(0);
		assertEquals(Arrays.asList("▼ 南苑", "13900000005"), texts(list));

		// 平铺列表的选择：标为未选的行不算选中
		ItemListAdapter flat = new ItemListAdapter(activity, new ArrayList<Object>(Arrays.asList("A栋", "B栋", "C栋")), rows);
		flat.addSelectedItem(0, true);
		// Marking an item false keeps it out of the selection, so only A栋 and C栋 are returned;
		// they are sorted before comparison.
		flat.addSelectedItem(1, false);
		flat.addSelectedItem(2, true);
		List<Object> picked = flat.getSelectedItems();
		picked.sort(null);
		assertEquals(Arrays.asList("A栋", "C栋"), picked);
	}

	private static TextView label(Context context, String text) {
		TextView view = new TextView(context);
		view.setText(text);
		return view;
	}

	// ---------------------------------------------------------------- helpers bound to Android

	@Test
	public void deviceInfoCollectorFillsAReportWithTheDevicesValues() {
		Context app = RuntimeEnvironment.getApplication();
		DeviceInfoCollector collector = new DeviceInfoCollector(app);
		List<String> channels = new ArrayList<String>();
		// Adding this listener makes one; setHeader adds a second, which is why the count is 2.
		collector.addListener((builder, channel) -> channels.add(channel));
		collector.setHeader(new SessionHeader());
		assertEquals(2, collector.getListenerCount());

		ReportBuilder report = new ReportBuilder();
		// report calls each waiting listener once with the channel from the manifest and then
		// drops it, so the count falls to 0.
		collector.report(report);
		assertEquals(Arrays.asList("local"), channels);// 清单里的UMENG_CHANNEL
		assertEquals(0, collector.getListenerCount());// 回调只用一次，会话头只送一次

		// Gson turns the report into a tree so the fields can be checked by their JSON names.
		JsonObject json = new Gson().toJsonTree(report).getAsJsonObject();
		JsonObject appInfo = json.getAsJsonObject("appInfo");
		assertEquals("placeholder_umeng_appkey", appInfo.get("appKey").getAsString());
		assertEquals("1.0", appInfo.get("versionName").getAsString());
		assertEquals(1, appInfo.get("versionCode").getAsInt());
		assertEquals("ANDROID", appInfo.get("platform").getAsString());
		JsonObject device = json.getAsJsonObject("deviceInfo");
		assertEquals(Build.MODEL, device.get("model").getAsString());
		assertEquals("Android", device.get("osName").getAsString());
		int width = app.getResources().getDisplayMetrics().widthPixels;
		int height = app.getResources().getDisplayMetrics().heightPixels;
		assertEquals(width, device.getAsJsonObject("resolution").get("width").getAsInt());
		assertEquals(height, device.getAsJsonObject("resolution").get("height").getAsInt());
		assertTrue(json.getAsJsonObject("networkInfo").has("accessType"));
		// The session header is left out of this report while listeners are waiting.
		assertNull(json.get("sessionHeader"));// 有回调在等时不带会话头
	}

	@Test
	public void dictionaryEmptyCheckAndPreferenceHelpers() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FinalDb db = DbHelper.instance(activity);
		// d0 is a root entry with parent "0"; d1 and d2 hang under it. SF is used by both the root
		// and a child, and the lookup returns the child's name.
		db.save(dictionary("d0", "company", "0", "SF", "快递公司"));
		db.save(dictionary("d1", "company", "d0", "SF", "顺丰速递"));
		db.save(dictionary("d2", "company", "d0", "O'K", "奥凯"));
		assertEquals("顺丰速递", DictionaryUtils.getNameByCode(activity, "company", "SF"));// 不取根节点
		// A code with an apostrophe is found like any other.
		assertEquals("奥凯", DictionaryUtils.getNameByCode(activity, "company", "O'K"));
		// An unknown code and an empty code both return "" rather than null.
		assertEquals("", DictionaryUtils.getNameByCode(activity, "company", "YTO"));
		assertEquals("", DictionaryUtils.getNameByCode(activity, "company", ""));

		EditText name = new EditText(activity);
		EditText phone = new EditText(activity);
		name.setText("张三");
		ArrayList<ValidateItem> items = new ArrayList<ValidateItem>(Arrays.asList(
				new ValidateItem(name, "请输入姓名"), new ValidateItem(phone, "请输入手机号")));
		// items are checked in order; the name is filled but the phone is empty, so the phone
		// item's message is toasted.
		assertTrue(EmptyChecker.existsEmpty(activity, items));
		assertEquals("请输入手机号", toast());
		phone.setText("13900000001");
		assertFalse(EmptyChecker.existsEmpty(activity, items));
		// A ValidateItem built from a string value counts as empty when that string is "".
		assertTrue(EmptyChecker.existsEmpty(activity, new ValidateItem("", "请选择公司")));
		assertEquals("请选择公司", toast());

		// The default preferences are the umeng_general_config file, so a value written through
		// getDefaultPrefs can be read back from that file directly, but not from a different name.
		PreferenceHelper.getDefaultPrefs(activity).edit().putString("channel", "local").commit();
		assertEquals("local", activity.getSharedPreferences("umeng_general_config", Context.MODE_PRIVATE)
				.getString("channel", null));
		assertNull(PreferenceHelper.getPrefs(activity, "other").getString("channel", null));
	}

	private static TDictionary dictionary(String sid, String type, String parent, String code, String name) {
		// Fills only the fields the lookup uses: sid, type, parent sid, code and name.
		TDictionary d = new TDictionary();
		d.setSid(sid);
		d.setType(type);
		d.setParentSid(parent);
		d.setCode(code);
		d.setName(name);
		return d;
	}
}
