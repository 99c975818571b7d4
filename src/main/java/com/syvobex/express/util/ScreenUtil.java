package com.syvobex.express.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.UUID;

/**
 * Screen, package and device helpers: sizes, version, device id, ids, calls and SMS.
 */
public class ScreenUtil {
	private static final String TAG = ScreenUtil.class.getSimpleName();

	/**
	 * 状态栏高度: the top of the window's visible frame, or the system status_bar_height dimen
	 * while the window has not been laid out.
	 */
	public static int getStatusBarHeight(Activity activity) {
		// Zero stays when reading the frame throws, which also sends control to the fallback
		// below.
		int height = 0;
		try {
			Rect frame = new Rect();
			activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			height = frame.top;
		} catch (Exception e) {
		}
		// A frame top of 0 is taken as not laid out yet, so the system dimension is used instead.
		if (height <= 0) {
			int resId = activity.getResources().getIdentifier("status_bar_height", "dimen",
					"android");
			// getIdentifier returns 0 when the name is not found, leaving height at 0.
			if (resId > 0) {
				height = activity.getResources().getDimensionPixelSize(resId);
			}
		}
		return height;
	}

	/**
	 * 屏幕宽度(像素)
	 */
	public static int getScreenWidth(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	/**
	 * 像素转为sp
	 */
	public static int px2sp(Context context, float pxValue) {
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		// Adding 0.5 before truncating rounds to the nearest whole number; with scaledDensity 2.0,
		// 31 px gives 15.5 + 0.5 = 16.0, so 16 sp.
		return (int) (pxValue / scaledDensity + 0.5f);
	}

	public static int getVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		// Package info that cannot be read gives 0 here and "" for the name.
		return info == null ? 0 : info.versionCode;
	}

	public static String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? "" : info.versionName;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The phone's IMEI when the app may read it, else the ANDROID_ID, else "".
	 */
	public static String getDeviceId(Context context) {
		String id = null;
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				id = tm.getDeviceId();
			}
		} catch (Exception e) {
			// SecurityException: the IMEI is not readable for ordinary apps on newer systems
		}
		// Covers both an exception above and an IMEI that came back null or empty.
		if (StringUtil.isNullorEmpty(id)) {
			try {
				id = Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID);
			} catch (Exception e) {
			}
		}
		// ANDROID_ID can also be null, so "" is the last fallback.
		return id == null ? "" : id;
	}

	/**
	 * 新的随机唯一标识
	 */
	public static String getUUid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * 直接拨打电话
	 */
	public static void callPhone(Context context, String phone) {
		if (context == null || StringUtil.isNullorEmpty(phone))
			return;
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
		// Starting an activity from a context that is not an Activity requires
		// FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// ACTION_CALL needs the CALL_PHONE permission; a refusal is caught and only logged.
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, "callPhone: " + e.getMessage());
		}
	}

	/**
	 * 后台发送短信,不打开短信界面; long texts go as a multipart message.
	 */
	public static void sendSilentSMS(Context context, String phone, String text) {
		// Without a number or a text nothing is sent and nothing is logged.
		if (StringUtil.isNullorEmpty(phone) || StringUtil.isNullorEmpty(text))
			return;
		try {
			SmsManager sms = SmsManager.getDefault();
			// divideMessage splits the text into pieces that each fit one SMS; the null intents
			// mean no sent or delivered reports come back.
			ArrayList<String> parts = sms.divideMessage(text);
			if (parts.size() > 1) {
				sms.sendMultipartTextMessage(phone, null, parts, null, null);
			} else {
				sms.sendTextMessage(phone, null, text, null, null);
			}
		} catch (Exception e) {
			Log.e(TAG, "sendSilentSMS: " + e.getMessage());
		}
	}

	/**
	 * Wi-Fi的IP地址, "0.0.0.0" when not on Wi-Fi.
	 */
	public static String getWifiIpAddress(Context context) {
		try {
			WifiManager wm = (WifiManager) context.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			if (wm == null || !wm.isWifiEnabled())
				return "0.0.0.0";
			WifiInfo info = wm.getConnectionInfo();
			int ip = info == null ? 0 : info.getIpAddress();
			return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "."
					+ ((ip >> 24) & 0xff);
		} catch (Exception e) {
			return "0.0.0.0";
		}
	}

	/**
	 * 移动网络的IP地址: the first IPv4 address that is not loopback, or null.
	 */
	public static String getGprsIpAddress() {
		try {
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces may return null when there are no interfaces.
			while (en != null && en.hasMoreElements()) {
				NetworkInterface intf = en.nextElement();
				Enumeration<InetAddress> addrs = intf.getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress addr = addrs.nextElement();
					// Interfaces are scanned in the order the system lists them and IPv6 addresses
					// are skipped, so the first IPv4 one wins.
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getGprsIpAddress: " + e.getMessage());
		}
		// Reached when no address matched or the scan threw.
		return null;
	}
}
