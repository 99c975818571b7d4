package com.syvobex.express.common;

import android.content.Context;

import unnamed.AnalyticsHelper;

/**
 * 应用启动初始化，在Application.onCreate中调用一次。
 */
public class AppInitializer {

	/**
	 * Set on the first getInstance call and never cleared, so every later call returns this same
	 * object.
	 */
	private static AppInitializer instance;

	private AppInitializer() {
	}

	/**
	 * Lazy singleton without synchronization; Application.onCreate calls it on the main thread.
	 */
	public static AppInitializer getInstance() {
		if (instance == null)
			instance = new AppInitializer();
		return instance;
	}

	/**
	 * Gives the analytics helper the application context, so popup events have a context even
	 * when the process starts on a screen other than the splash screen.
	 */
	public void init(Context context) {
		// The application context outlives any activity, so an activity context passed in is never
		// handed on.
		AnalyticsHelper.instance(context.getApplicationContext());
	}
}
