// Stand-in for the Umeng analytics SDK (not served by any registry): the configuration members that
// unnamed.DeviceInfoCollector reads. App key and channel come from the app's manifest meta-data.
package com.umeng.analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AnalyticsConfig {

	// 包装层类型/版本（未设置时为null）
	public static String mWrapperType = null;
	public static String mWrapperVersion = null;
	// 垂直类型
	public static int mVerticalType = 0;
	// GPU信息（未采集时为null）
	public static String GPU_RENDERER = null;
	public static String GPU_VENDER = null;

	// The SDK version the app's code was written against (DeviceInfoCollector reports "5.4.2").
	private static final String SDK_VERSION = "5.4.2";

	private AnalyticsConfig() {
	}

	/** Manifest meta-data UMENG_APPKEY, or null when absent. */
	public static String getAppkey(Context context) {
		return getMetaValue(context, "UMENG_APPKEY");
	}

	/** Manifest meta-data UMENG_CHANNEL, or null when absent. */
	public static String getChannel(Context context) {
		return getMetaValue(context, "UMENG_CHANNEL");
	}

	public static String getSDKVersion() {
		return SDK_VERSION;
	}

	private static String getMetaValue(Context context, String name) {
		if (context == null) {
			return null;
		}
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData == null || info.metaData.get(name) == null) {
				return null;
			}
			return String.valueOf(info.metaData.get(name));
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
