/*
 * Checks the device's SDK level against one fixed Android release.
 */
package com.syvobex.express.util;

import android.os.Build;

public class VersionUtils {

	/**
	 * Android 2.3 (API 9) 及以上
	 */
	public static boolean hasGingerbread() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}
}
