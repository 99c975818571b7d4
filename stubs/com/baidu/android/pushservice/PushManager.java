// Stand-in for the Baidu push SDK (not served by any registry): only the call the app makes
// (SplashActivity). There is no push service here: startWork records that push was started and with
// which key; nothing connects and no message or bind result ever arrives.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {

	// 是否已启动推送
	private static boolean started = false;
	// 登录类型（0 = API key）
	private static int loginType;
	// 启动时使用的API key
	private static String apiKey;

	private PushManager() {
	}

	public static void startWork(Context context, int loginType, String apiKey) {
		PushManager.loginType = loginType;
		PushManager.apiKey = apiKey;
		// Unlike the SDK, no push connection is made.
		started = true;
	}

	/** Whether startWork has been called (lets a test see that the app started push). */
	public static boolean isPushEnabled(Context context) {
		return started;
	}
}
