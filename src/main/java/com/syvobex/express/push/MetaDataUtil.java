package com.syvobex.express.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.syvobex.express.common.ApiUrls;
import com.syvobex.express.util.PrefUtil;

public class MetaDataUtil {

	/**
	 * 读取AndroidManifest中application的meta-data; null when absent. Numeric values come back as
	 * their text.
	 */
	public static String getMetaValue(Context context, String metaKey) {
		if (context == null || metaKey == null)
			return null;
		try {
			// GET_META_DATA is needed; without it ai.metaData is null and every key reads as
			// absent.
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = ai == null ? null : ai.metaData;
			if (metaData != null && metaData.containsKey(metaKey)) {
				Object value = metaData.get(metaKey);
				// String.valueOf turns an integer value into its decimal text, e.g. 12345 gives
				// "12345".
				return value == null ? null : String.valueOf(value);
			}
		} catch (Exception e) {
			// Any failure reads as an absent key.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 推送的channelId, as saved under ApiUrls.pushChannelIdKey; "" before the push service bound.
	 */
	public static String getPushChannelId(Context context) {
		return PrefUtil.read(context, ApiUrls.pushChannelIdKey, "");
	}

	/**
	 * 推送的userId, as saved under ApiUrls.pushUserIdKey; "" before the push service bound.
	 */
	public static String getPushUserId(Context context) {
		return PrefUtil.read(context, ApiUrls.pushUserIdKey, "");
	}
}
