package com.syvobex.express;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import backend.ApiServer;

import com.baidu.location.LocationClient;
import com.syvobex.express.common.Globel;
import com.syvobex.express.util.DbHelper;

import com.syvobex.express.component.contact.ContactManager;

import unnamed.*;

/**
 * What every screen test shares: the API server replacement on a loopback port, the proxy
 * properties that point the app at it, and ways to let the main looper run while background HTTP
 * finishes, to read what the windows show and to tap what a user taps.
 */
public abstract class AppHarness {
	protected static ApiServer server;

	@BeforeClass
	public static void startServer() {
		server = ApiServer.start();
		// Plain-HTTP requests from the app now go through the loopback server; it must be up
		// before these properties point at its port.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Each test is a fresh start of the program, but the JVM keeps the statics a new process would
	 * not have: the logged-in courier, connection status and location, the database opened by the
	 * last test's application, the popups' single instances and the contacts cache; and
	 * Robolectric ends every test with Application.onTerminate (a device never calls it), where
	 * Globel drops its connect listeners and the built-in company names.
	 */
	@Before
	public void freshProcess() throws ReflectiveOperationException {
		Field listeners = Globel.class.getDeclaredField("connectListeners");
		listeners.setAccessible(true);
		// After the last test's onTerminate the field is null; an empty list lets the new
		// application register its listeners again.
		if (listeners.get(null) == null) {
			listeners.set(null, new ArrayList<Object>());
		}
		Globel.courier = null;
		Globel.setConnectStatus(-1);
		Globel.location = null;
		LocationClient.setTestLocation(null);
		if (Globel.companyNames == null) {
			Globel.companyNames = server.companies.split(",");// the same names as built in
		}
		clear(DbHelper.class, "db");
		clear(ContactManager.class, "instance");
		// The broadcast manager singleton keeps the previous application's context; clearing it
		// makes the next getInstance build one for this test.
		clear(LocalBroadcastManager.class, "mInstance");
		for (Class<?> popup : new Class<?>[] { AlertPopup.class, ChoiceListPopup.class, CompanyEditPopup.class,
				ContactPickerPopup.class, CouponRemindPopup.class, EditMarkPopup.class, EditTextPopup.class,
				GroupEditPopup.class, GroupListPopup.class, GroupListInlineAddPopup.class, InvitePicPopup.class,
				IvrInfoConfirmPopup.class, LoginPopup.class, MarkEditPopup.class, MarkListPopup.class,
				MessageEditPopup.class, MessageEditTextPopup.class, MessageListPopup.class, PlaceEditPopup.class,
				RecordAudioPopup.class, RegisterPopup.class, TimeSelectPopup.class }) {
			// Each popup keeps one instance tied to the previous test's activity, so it must be
			// made again.
			clear(popup, "instance");
		}
	}

	private static void clear(Class<?> c, String name) throws ReflectiveOperationException {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Runs the main looper (and its clock) until the condition holds or ten seconds pass. */
	public static boolean idleUntil(BooleanSupplier condition) {
		// The deadline is wall-clock time, because the looper clock is moved by this loop itself.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Runs what is already due before checking, so a condition that is already met returns
			// without any sleep.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// Each round moves the app clock 100 ms but sleeps only 20 ms of real time, so delayed
			// posts fire about five times faster than real time while HTTP threads still get time
			// to finish.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait and counts as not met.
				return false;
			}
		}
	}

	/** Lets the app's timers (such as the 1 s and 3 s start-up posts) and pending HTTP run. */
	public static void settle(long appMillis) {
		// The real-time wait is always 1.5 s; appMillis only moves the app clock. settle(1500)
		// advances the clock 1.5 s at once and then idles for 1.5 s of wall time.
		long end = System.currentTimeMillis() + 1500;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(appMillis));
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
		// One more pass picks up posts from threads that finished near the end of the wait.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity that {@code from} started, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// A null intent means the activity started nothing.
		if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
		}
		ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
		return controller.get();
	}

	/** The root views of every window on screen (activities, dialogs, popups), bottom first. */
	@SuppressWarnings("unchecked")
	public static List<View> windows() {
		try {
			// WindowManagerGlobal is hidden API, so it is reached by reflection; mViews keeps
			// roots in the order they were added, which is why the first is the bottom window.
			Class<?> global = Class.forName("android.view.WindowManagerGlobal");
			Object instance = global.getMethod("getInstance").invoke(null);
			Field views = global.getDeclaredField("mViews");
			views.setAccessible(true);
			// A copy, so removeIf does not change the window manager's own list.
			List<View> list = new ArrayList<View>((List<View>) views.get(instance));
			list.removeIf(v -> !v.isShown() || isFinishing(v));
			return list;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Whether a window root belongs to an activity that has finished (its decor keeps its window). */
	private static boolean isFinishing(View root) {
		// mWindow is declared on a superclass of the root's class, so the search climbs until some
		// class declares it.
		for (Class<?> c = root.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField("mWindow");
				field.setAccessible(true);
				Object window = field.get(root);
				Object context = window == null ? null : window.getClass().getMethod("getContext").invoke(window);
				return context instanceof Activity && ((Activity) context).isFinishing();
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (ReflectiveOperationException e) {
				return false;
			}
		}
		return false;
	}

	/** The topmost window's root. */
	public static View top() {
		List<View> list = windows();
		// Throws when no window is shown, because the list is empty.
		return list.get(list.size() - 1);
	}

	/** Every text shown in a view tree, in order. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		collect(root, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// Whitespace-only texts are left out and all texts are trimmed, so "a\n" and "a"
			// compare equal.
			if (text != null && text.toString().trim().length() > 0) {
				out.add(text.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/** All texts on screen, every window. */
	public static String screenText() {
		StringBuilder sb = new StringBuilder();
		for (View root : windows()) {
			for (String t : texts(root)) {
				sb.append(t).append('\n');
			}
		}
		return sb.toString();
	}

	/** The shown view whose text is exactly {@code text}, searched from the top window down. */
	public static TextView findText(String text) {
		List<View> list = windows();
		// Searches from the top window down, so the window the user sees in front wins.
		for (int i = list.size() - 1; i >= 0; i--) {
			TextView found = find(list.get(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static TextView find(View view, String text) {
		if (!view.isShown()) {
			return null;
		}
		if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Children are searched last first, so a view drawn later (on top) wins when two show
			// the same text.
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				TextView found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the view showing {@code text} (or its clickable parent), as a user would. */
	public static void tap(String text) {
		View view = findText(text);
		if (view == null) {
			throw new AssertionError("no view shows \"" + text + "\"; screen:\n" + screenText());
		}
		click(view);
	}

	/** Taps a view found by id (or its clickable parent), searched from the top window down. */
	public static void tap(int id) {
		click(view(id));
	}

	private static void click(View view) {
		// The text is usually a child of the clickable row; if no ancestor is clickable, the root
		// gets the click.
		while (!view.isClickable() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		view.performClick();
		// Lets the work that the click posts run before the caller looks at the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The shown view with this id, searched from the top window down. */
	@SuppressWarnings("unchecked")
	public static <T extends View> T view(int id) {
		List<View> list = windows();
		for (int i = list.size() - 1; i >= 0; i--) {
			View v = list.get(i).findViewById(id);
			if (v != null && v.isShown()) {
				return (T) v;
			}
		}
		throw new AssertionError("no shown view with id " + id + "; screen:\n" + screenText());
	}

	/** The text of the latest toast. */
	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Types into the shown edit box with this id. */
	public static void type(int id, String text) {
		EditText edit = view(id);
		edit.setText(text);
	}

	/** The text of the shown view with this id. */
	public static String text(int id) {
		return String.valueOf(((TextView) view(id)).getText());
	}

	/** The text of a view inside {@code parent}. */
	public static String text(View parent, int id) {
		// Unlike text(int), this neither checks that the view is shown nor handles an id that is
		// not there.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Every stored row of an entity in the app's database. */
	public static <T> List<T> rows(Class<T> type) {
		return DbHelper.instance(RuntimeEnvironment.getApplication()).findAll(type);
	}

	/** The list row (child of its list) showing the text, from the top window down; null if none. */
	public static View findRow(String text) {
		List<View> roots = windows();
		for (int i = roots.size() - 1; i >= 0; i--) {
			View r = rowIn(roots.get(i), text, null);
			if (r != null) {
				return r;
			}
		}
		return null;
	}

	private static View rowIn(View v, String text, View row) {
		if (!v.isShown()) {
			return null;
		}
		// A match counts only below an AdapterView, where row is set; the same text outside any
		// list is ignored.
		if (row != null && v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())) {
			return row;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				// Every direct child of an AdapterView becomes the candidate row for matches found
				// deeper in it.
				View r = rowIn(g.getChildAt(i), text, v instanceof AdapterView ? g.getChildAt(i) : row);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}

	/** The list row showing the text; fails when there is none. */
	public static View row(String text) {
		View r = findRow(text);
		if (r == null) {
			throw new AssertionError("no row shows \"" + text + "\"; screen:\n" + screenText());
		}
		return r;
	}

	/** Whether the number list's row for a recipient's number shows the status. */
	public static boolean rowShows(String number, String status) {
		View r = findRow(number);
		return r != null && status.equals(text(r, R.id.tvStatus));
	}

	/** Taps the list row that shows the text, as a user taps an item, and lets what it starts run. */
	public static void tapRow(String text) {
		View v = row(text);
		// rowIn only returns direct children of an AdapterView, so this cast holds.
		AdapterView<?> list = (AdapterView<?>) v.getParent();
		int pos = list.getPositionForView(v);
		list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
		settle(0);
	}

	/** Holds a finger on the list row that shows the text. */
	public static void longPressRow(String text) {
		View v = row(text);
		AdapterView<?> list = (AdapterView<?>) v.getParent();
		int pos = list.getPositionForView(v);
		// Calls the listener directly, so it fails when the list has no long-click listener.
		list.getOnItemLongClickListener().onItemLongClick(list, v, pos, list.getItemIdAtPosition(pos));
		settle(0);
	}
}
