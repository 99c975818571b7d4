// Stand-in for the Umeng update SDK (not served by any registry): only the calls the app makes
// (MainActivity, AboutActivity). There is no update service here: every check answers "no update",
// delivered to the listener on the main thread as the status 1 (no update) with no response.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

	private static final int STATUS_NO_UPDATE = 1;

	// 是否只在Wi-Fi下检查更新
	private static boolean updateOnlyWifi = true;
	// 检查结果监听器
	private static UmengUpdateListener updateListener;

	private UmengUpdateAgent() {
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		// Stored but never read in this stub; the real agent then checks only over Wi-Fi.
		updateOnlyWifi = onlyWifi;
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		updateListener = listener;
	}

	public static void update(Context context) {
		final UmengUpdateListener listener = updateListener;
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onUpdateReturned(STATUS_NO_UPDATE, null);
			}
		});
	}

	/** Shows nothing: an update is never offered, so there is no update to describe. */
	public static void showUpdateDialog(Context context, UpdateResponse response) {
	}
}
