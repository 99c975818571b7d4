/*
 * Runs the vibrator for a given time; with no activity or vibrator service nothing happens.
 */
package com.syvobex.express.util;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

public class VibrateUtil {

	/**
	 * 震动milliseconds毫秒
	 */
	public static void Vibrate(Activity activity, long milliseconds) {
		if (activity == null)
			return;
		Vibrator vib = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		if (vib != null) {
			vib.vibrate(milliseconds);
		}
	}
}
