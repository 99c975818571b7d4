/*
 * Constants shared across the app: keys under which login details, auto-login, keyboard response
 * and send types, user company and push registration values are stored as preferences, a debug
 * flag, and the addresses of the server endpoints. Most endpoint addresses are built by appending
 * a path to baseUrl, so they move together when it changes.
 */
package com.syvobex.express.common;

public class ApiUrls {
	// 偏好设置相关key
	public static final String lastLoginUserNameKey = "lastLoginUserName";
	public static final String lastLoginPwdKey = "lastLoginPwd";
	public static final String autoLoginKey = "isAtuoLogin";
	/**
	 * Globel.onCreate reads the stored keyboard response type under this key to restore
	 * Globel.responseType.
	 */
	public static final String responseTypeKey = "keybroadResponseType";
	public static final String sendTypeKey = "keybroadSendType";
	public static final String userCompanyKey = "userCompany";

	/**
	 * Keys for values from the push service registration and for a broadcast message, kept apart
	 * from the login keys above.
	 */
	public static final String pushAppIdKey = "push_appid";
	public static final String pushUserIdKey = "push_userId";
	public static final String pushChannelIdKey = "push_channelId";
	public static final String pushBroadcastMessageKey = "push_broadcast_message";

	/**
	 * These five coupon addresses are written out in full rather than built from baseUrl, so
	 * changing baseUrl does not move them.
	 */
	public static final String welcomeInfoUrl = "http://api.example/app/getWelcomeInfo";
	public static final String loadCouponUrl = "http://api.example/app/loadCoupon";
	public static final String useCouponUrl = "http://api.example/app/useCoupon";
	public static final String getCouponUrl = "http://api.example/app/getCoupon";
	public static final String removeCouponUrl = "http://api.example/app/removeCoupon";

	/**
	 * A compile-time constant, so its value is inlined into callers and they must be recompiled
	 * when it changes.
	 */
	public static final boolean isDebug = false;

	/**
	 * Also written out in full, like the coupon addresses, and so independent of baseUrl.
	 */
	public static final String payRecordListUrl = "http://api.example/app/payRecordList";
	public static final String billListUrl = "http://api.example/app/billList";
	/**
	 * Must end with a slash, because each path below is appended without a separator; for example
	 * loginUrl becomes baseUrl followed by app/Login.
	 */
	public static final String baseUrl = "http://api.example/";
	public static final String loginUrl = baseUrl + "app/Login";
	public static final String applyUrl = baseUrl + "app/apply";
	public static final String captchaUrl = baseUrl + "app/getCaptcha";
	public static final String newVersionUrl = baseUrl + "app/newVersion";

	public static final String bindImageUrl = baseUrl + "app/getBindImage";
	public static final String addFeedBackUrl = baseUrl + "app/addFeedBack";
	public static final String feedBackListUrl = baseUrl + "app/getFeedBackList";
	public static final String bindCardUrl = baseUrl + "app/bindCard";
	public static final String addLogShareUrl = baseUrl + "app/addLogShare";
	public static final String getLogShareUrl = baseUrl + "app/getLogShare";
	public static final String alipaySignUrl = baseUrl + "app/alipaySign";
	public static final String weixinSignUrl = baseUrl + "app/weixinSign";
	public static final String weixinResultUrl = baseUrl + "app/weixinResult";
	/**
	 * Unlike the other endpoints, this is a page at the root rather than under app/.
	 */
	public static final String payPageUrl = baseUrl + "zf.html";

	public static final String uploadRecordUrl = baseUrl + "app/uploadRecord";
	public static final String isExistRecordUrl = baseUrl + "app/isExistRecord";

	public static final String markLogPhoneNumUrl = baseUrl
			+ "app/markLogPhoneNum"; // 标记上传
	public static final String logMarkListUrl = baseUrl + "app/logMarkList"; // 标记列表
	public static final String logPhoneNumOfTodayUrl = baseUrl
			+ "app/getLogPhoneNumOfToday";
	public static final String addPhoneNumGroupUrl = baseUrl
			+ "app/addPhoneNumGroup"; // 添加号码组
	public static final String delPhoneNumGroupUrl = baseUrl
			+ "app/delPhoneNumGroup"; // 删除号码组
	public static final String yunService4Url = baseUrl + "app/yunService4";
	public static final String logPhoneNumUrl = baseUrl + "app/logPhoneNum";
	public static final String historyUrl = baseUrl + "app/history";

}
