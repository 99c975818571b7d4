// Stand-in for the Umeng analytics SDK (not served by any registry): the SDK-internal call
// com.umeng.analytics.e.a(Context) made by unnamed.DeviceInfoCollector.getIdentity().
// It answers the signed-in user identity pair; the app never signs a user in to analytics (there is
// no such call anywhere), so there is no identity and the answer is null.
package com.umeng.analytics;

import android.content.Context;

public class e {

	private e() {
	}

	public static String[] a(Context context) {
		return null;
	}
}
