// Stand-in for the Umeng analytics SDK (not served by any registry): only the calls the app makes
// (AnalyticsHelper). No statistics service exists here, so events and page visits are accepted and
// dropped; nothing is stored or sent.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	private MobclickAgent() {
	}

	public static void onEvent(Context context, String eventId) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
