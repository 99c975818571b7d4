/*
 * Provides small Android UI helpers: short toasts that are also logged under the class's simple
 * name, and hiding the soft keyboard for a window token.
 */
package com.syvobex.express.util;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

public class UiUtils {
	private static final String TAG = UiUtils.class.getSimpleName();

	public static void showInfo(Context context, String info) {
		// Null context or empty text does nothing, not even logging.
		if (context == null || StringUtil.isNullorEmpty(info))
			return;

		Log.d(TAG, "showInfo: " + info);

		if (context != null) {
			Toast toast = Toast.makeText(context, info, Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.show();
			}
		}
	}
	
	public static void closeImm(Activity act){
		// Uses the decor view's window token, so the keyboard is hidden for the whole Activity
		// window.
		closeImm(act, act.getWindow().getDecorView().getWindowToken());
	}

	public static void closeImm(Context act, IBinder token) {
		InputMethodManager imm = (InputMethodManager) act
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// HIDE_NOT_ALWAYS leaves a keyboard that was opened with SHOW_FORCED in place.
		imm.hideSoftInputFromWindow(token,
				InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
