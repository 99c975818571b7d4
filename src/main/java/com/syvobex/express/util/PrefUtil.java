package com.syvobex.express.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's settings in the default SharedPreferences file. A read of a key
 * stored with another type gives the default.
 */
public class PrefUtil {

	/**
	 * One file serves every caller, so all keys share one namespace whatever their type.
	 */
	private static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String read(Context context, String key, String defValue) {
		try {
			return getPrefs(context).getString(key, defValue);
		} catch (ClassCastException e) {
			return defValue;
		}
	}

	public static int read(Context context, String key, int defValue) {
		try {
			return getPrefs(context).getInt(key, defValue);
		} catch (ClassCastException e) {
			return defValue;
		}
	}

	public static boolean read(Context context, String key, boolean defValue) {
		try {
			return getPrefs(context).getBoolean(key, defValue);
		} catch (ClassCastException e) {
			return defValue;
		}
	}

	/**
	 * A null value removes the key, so the next read gives the default.
	 */
	public static void write(Context context, String key, String value) {
		// apply() writes to disk in the background; reads see the value at once, but a process
		// kill before the write can lose it.
		getPrefs(context).edit().putString(key, value).apply();
	}

	public static void write(Context context, String key, int value) {
		getPrefs(context).edit().putInt(key, value).apply();
	}

	public static void write(Context context, String key, boolean value) {
		getPrefs(context).edit().putBoolean(key, value).apply();
	}
}
