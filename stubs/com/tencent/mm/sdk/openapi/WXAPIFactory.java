// Stand-in for the WeChat SDK (not served by any registry): makes the IWXAPI WeChatPay uses.
// The WeChat app it talks to takes requests but never pays: sendReq hands a registered request over
// and nothing comes back (the app has no result receiver; it learns its balance from the server, where
// an order is paid only by a test's own call).
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		// The app id given here is only a default; registerApp decides which app id is registered.
		return new StandInApi();
	}

	private static class StandInApi implements IWXAPI {

		// 已注册的AppID
		private String registeredAppId;

		@Override
		public boolean isWXAppInstalled() {
			// Always true here; the SDK checks whether WeChat is on the device.
			return true;
		}

		@Override
		public boolean isWXAppSupportAPI() {
			return true;
		}

		@Override
		public boolean registerApp(String appId) {
			if (appId == null || appId.length() == 0) {
				return false;
			}
			registeredAppId = appId;
			return true;
		}

		/** Taken only after registerApp; the payment is never completed, so the order stays unpaid. */
		@Override
		public boolean sendReq(BaseReq req) {
			return req != null && registeredAppId != null;
		}
	}
}
