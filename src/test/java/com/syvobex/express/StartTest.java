/*
 * Robolectric tests walk the app's launch flow: the splash guide on a first start, the direct jump
 * to the main screen once the "first_use" preference is false, switching among the four bottom
 * tabs, and the two-press Back exit. Each test builds an activity through Robolectric, then uses
 * the inherited helpers settle, tap, follow, screenText and findText to let delayed work run and
 * to read or touch what is on screen. Every test after the first writes "first_use" as false
 * before building an activity, so neither the guide nor the login popup gets in the way.
 */
package com.syvobex.express;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.syvobex.express.ui.MainActivity;
import com.syvobex.express.ui.SplashActivity;
import com.syvobex.express.util.PrefUtil;

import unnamed.LocalHistoryFragment;
import unnamed.SelectSmsFragment;
import unnamed.SelectIvrFragment;
import unnamed.UserInfoFragment;

/** The start (guide on first use, main screen, its tabs, login prompt, double Back to exit). */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHarness {

	@Test
	public void firstStartShowsGuideThenMainScreenWithLoginPrompt() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		settle(0);
		ViewPager guide = (ViewPager) splash.findViewById(R.id.vpViewPager);
		// Four guide pages, so index 3, used below, is the last one.
		assertEquals(4, guide.getAdapter().getCount());
		View go = splash.findViewById(R.id.tvGo);
		assertFalse("no go link before the last page", go.isShown());
		((View) go.getParent()).performClick();
		assertNull("the go row does nothing before the last page", shadowOf(splash).getNextStartedActivity());

		guide.setCurrentItem(3);
		settle(0);
		assertTrue(go.isShown());
		tap("立即体验");
		assertTrue(splash.isFinishing());
		MainActivity main = follow(splash, MainActivity.class);
		String screen = screenText();
		for (String tab : new String[] { "群呼", "短信", "历史", "我的" })
			assertTrue(tab, screen.contains(tab));

		// Checked with no time passed and then after 1100 ms, just past the one-second delay, so
		// the popup's timing is pinned from both sides.
		assertNull("the login prompt waits a second", findText("注册新用户"));
		settle(1100);
		assertNotNull("login popup", findText("注册新用户"));
		// Read with a default of true, so false proves the first start wrote the flag, which is
		// the state the later tests set up by hand.
		assertFalse(PrefUtil.read(main, "first_use", true));
		tap("知道了");
		tap("暂不登陆");
		assertNull(findText("注册新用户"));
	}

	@Test
	public void laterStartGoesStraightToMainScreen() {
		PrefUtil.write(RuntimeEnvironment.getApplication(), "first_use", false);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertNull("no guide", splash.findViewById(R.id.vpViewPager));
		assertTrue(splash.isFinishing());
		MainActivity main = follow(splash, MainActivity.class);
		// 1500 ms is longer than the wait that made the popup appear on the first start, so its
		// absence here is not just a matter of timing.
		settle(1500);
		assertTrue(main.ivrFragment.isVisible());
		assertNull("no login popup on a later start", findText("注册新用户"));
	}

	@Test
	public void eachTabOpensItsFragment() {
		PrefUtil.write(RuntimeEnvironment.getApplication(), "first_use", false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle(0);
		assertTrue(main.ivrFragment instanceof SelectIvrFragment && main.ivrFragment.isVisible());
		assertTrue(screenText().contains("录音"));

		tap("短信");
		settle(0);
		assertShown(main.smsFragment, SelectSmsFragment.class);
		assertTrue(screenText().contains("切换"));

		tap("历史");
		settle(0);
		assertShown(main.historyFragment, LocalHistoryFragment.class);
		assertTrue(screenText().contains("未反馈"));

		tap("我的");
		settle(0);
		assertShown(main.userFragment, UserInfoFragment.class);
		assertTrue(screenText().contains("账户身份认证"));

		tap("群呼");
		settle(0);
		assertShown(main.ivrFragment, SelectIvrFragment.class);
		// Back on the first tab, the user tab's fragment field is expected to be cleared, while
		// the other tabs' fields stay set.
		assertNull(main.userFragment);
	}

	/**
	 * Fails with the expected class's simple name when the field is null, requires that exact
	 * class rather than a subclass, and requires the fragment to be visible.
	 */
	private static void assertShown(Fragment fragment, Class<?> type) {
		assertNotNull(type.getSimpleName(), fragment);
		assertEquals(type, fragment.getClass());
		assertTrue(fragment.isVisible());
	}

	@Test
	public void backTwiceExits() {
		PrefUtil.write(RuntimeEnvironment.getApplication(), "first_use", false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle(0);
		main.onBackPressed();
		// First press only warns, with this toast text.
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// 3100 ms is past the three-second window, so the next press starts over with a second
		// warning, and the press right after it exits.
		settle(3100);
		main.onBackPressed();
		assertFalse("a press after 3 s only warns again", main.isFinishing());
		assertEquals(2, ShadowToast.shownToastCount());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
