/*
 * Sends GET and POST requests with FinalHttp and relays each request's events back to the caller's
 * AjaxCallBack through an Android Handler. Both methods add shared parameters to the caller's map:
 * version code, device id, courier data from Globel and the current location. They put the server
 * base address in front of relative urls and skip any url already in flight. The FinalHttp
 * callbacks turn each event into a Message with a code (0 start, 1 success, 2 progress, -1
 * failure), and the handler made for that call decodes it. A url goes into pendingUrls before
 * sending and leaves it on success or failure.
 */
package com.syvobex.express.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.syvobex.express.common.Globel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class HttpRequest {
	private static String TAG = "HttpUtil";
	Context context;
	/**
	 * Holds the callback of the latest post or get; each call overwrites it, while dispatch uses
	 * the callback bound to that call's own handler.
	 */
	public AjaxCallBack callback;
	/**
	 * Urls sent but not yet answered; a second call with the same url while one is pending sends
	 * nothing, and its callback hears nothing.
	 */
	private Set<String> pendingUrls;

	public HttpRequest(Context context) {
		this.context = context;
		pendingUrls = new HashSet<String>();
	}

	public void post(final String url, Map<String, String> map, AjaxCallBack callback) {
		this.callback = callback;
		// A Handler made with no arguments binds to the calling thread's Looper, so events reach
		// the callback on the thread that called post, and that thread needs a Looper.
		final Handler handler = handler(callback);
		// The caller's map is changed in place; a null map is replaced by a new one.
		if (map == null) {
			map = new HashMap<String, String>();
		}
		// Defaults are added only for keys the caller left out, so a caller can supply its own
		// ver, imei, userId or token.
		if (!map.containsKey("ver")) {
			map.put("ver", String.valueOf(ScreenUtil.getVersionCode(context)));
		}
		if (!map.containsKey("imei")) {
			map.put("imei", ScreenUtil.getDeviceId(context));
		}
		if (!map.containsKey("userId")) {
			if (Globel.courier != null) {
				map.put("userId", Globel.courier.getSid());
			}
		}
		if (!map.containsKey("token")) {
			if (Globel.loginToken != null) {
				map.put("token", Globel.loginToken);
			}
		}
		// Location fields are written without a key check and replace any values the caller gave.
		if (Globel.location != null) {
			map.put("l_x", String.valueOf(Globel.location.getLongitude()));
			map.put("l_y", String.valueOf(Globel.location.getLatitude()));
			map.put("l_citycode", Globel.location.getCityCode());// 地区编号
		}
		AjaxParams params = new AjaxParams();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			params.put(entry.getKey(), entry.getValue());
		}
		
		// The check uses the url as passed, before the base address is added, so "a" and the base
		// address plus "a" count as different requests.
		if(!pendingUrls.contains(url)){
			pendingUrls.add(url);
			FinalHttp http = new FinalHttp();
			// POST requests time out after 10000 ms.
			http.configTimeout(10000);
			String postUrl = url;
			// Any url that lacks the base address is treated as relative, so "order/list" becomes
			// the base address followed by "order/list".
			if(url.indexOf("http://app-server.example/") < 0){
				postUrl = "http://app-server.example/" + url;
			}
			http.post(postUrl, params, new AjaxCallBack() {
	
				@Override
				public void onLoading(long count, long current) {
					Message message = handler.obtainMessage();
					message.what = 2;
					// Progress totals are narrowed to int to fit the Message arg fields.
					message.arg1 = (int) count;
					message.arg2 = (int) current;
					handler.sendMessage(message);
				}
	
				@Override
				public void onSuccess(Object o) {
					Log.i("HttpPost", "HttpPost" + "  request   onSuccess .");
	
					Message message = handler.obtainMessage();
					message.what = 1;
					message.obj = o;
					handler.sendMessage(message);
					
					// Clearing the url lets the same request be sent again; a request that never
					// reports success or failure leaves its url blocked.
					if(pendingUrls.contains(url)){
						pendingUrls.remove(url);
					}
				}
	
				@Override
				public void onStart() {
					Message message = handler.obtainMessage();
					message.what = 0;
					handler.sendMessage(message);
					super.onStart();
				}
	
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					Log.i("Httppost", "HttpPost" + "  request   onFail :" + t.getMessage());
	
					// The error text is not forwarded: the callback receives the throwable and
					// error number, with null as the message.
					Message message = handler.obtainMessage();
					message.what = -1;
					message.arg1 = errorNo;
					message.obj = t;
					handler.sendMessage(message);
					
					if(pendingUrls.contains(url)){
						pendingUrls.remove(url);
					}
				}
	
			});
		}
	}

	/**
	 * Unlike post, get sends accountName (the courier's mphone) rather than userId and token, adds
	 * city, district and province names to the location, and sets no timeout of its own.
	 */
	public void get(final String url, Map<String, String> map, AjaxCallBack callback) {
		this.callback = callback;
		final Handler handler = handler(callback);
		if (map == null) {
			map = new HashMap<String, String>();
		}
		if (!map.containsKey("ver")) {
			map.put("ver", String.valueOf(ScreenUtil.getVersionCode(context)));
		}
		if (!map.containsKey("imei")) {
			map.put("imei", ScreenUtil.getDeviceId(context));
		}
		if (!map.containsKey("accountName")) {
			if (Globel.courier != null) {
				map.put("accountName", Globel.courier.mphone);
			}
		}
		if (Globel.location != null) {
			map.put("l_x", String.valueOf(Globel.location.getLongitude()));
			map.put("l_y", String.valueOf(Globel.location.getLatitude()));
			map.put("l_citycode", Globel.location.getCityCode());// 地区编号
			map.put("l_city", Globel.location.getCity());// 城市名称
			map.put("l_district", Globel.location.getDistrict());// 城区名称
			map.put("l_province", Globel.location.getProvince());// 省份名称
		}
		AjaxParams params = new AjaxParams();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			params.put(entry.getKey(), entry.getValue());
		}
		// This is the same set that post uses, so a GET and a POST to one url block each other
		// while either is pending.
		if(!pendingUrls.contains(url)){
			pendingUrls.add(url);
			FinalHttp http = new FinalHttp();
			String getUrl = url;
			if(url.indexOf("http://app-server.example/") < 0){
				getUrl = "http://app-server.example/" + url;
			}
			http.get(getUrl, params, new AjaxCallBack() {
	
				@Override
				public void onLoading(long count, long current) {
	
					Message message = handler.obtainMessage();
					message.what = 2;
					message.arg1 = (int) count;
					message.arg2 = (int) current;
					handler.sendMessage(message);
				}
	
				@Override
				public void onSuccess(Object o) {
					Log.i("HttpGet", "HttpPost" + "  request   onSuccess .");
					Message message = handler.obtainMessage();
					message.what = 1;
					message.obj = o;
					handler.sendMessage(message);
	
					if(pendingUrls.contains(url)){
						pendingUrls.remove(url);
					}
				}
	
				@Override
				public void onStart() {
					Message message = handler.obtainMessage();
					message.what = 0;
					handler.sendMessage(message);
					super.onStart();
				}
	
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					Log.i("HttpGet", "Httpget" + "  request   onFail :" + t.getMessage());
					Message message = handler.obtainMessage();
					message.what = -1;
					message.arg1 = errorNo;
					message.obj = t;
					handler.sendMessage(message);
	
					if(pendingUrls.contains(url)){
						pendingUrls.remove(url);
					}
				}
	
			});
		}
	}

	// Each request answers its own callback, so two requests in flight on one instance don't swap replies.
	Handler handler(final AjaxCallBack callback) { return new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			// With no callback the message is dropped.
			if (callback == null) {
				return;
			}

			// The codes match those sent by the FinalHttp callbacks in post and get; any other
			// code is ignored.
			switch (msg.what) {
				case 2:
					callback.onLoading(msg.arg1, msg.arg2);
					break;
				case -1:
					callback.onFailure((Throwable) msg.obj, msg.arg1, null);
					break;
				case 0:
					callback.onStart();
					break;
				case 1:
					callback.onSuccess(msg.obj);
					break;
			}
		}

	}; }

}
