// Stand-in for the Alipay payment SDK (not served by any registry): only the calls the app makes
// (AlipayHelper). There is no Alipay wallet here, so no payment is ever made: pay() answers the
// status 4000 (payment failed). Only a test's own call to the static hook setTestResult(status)
// changes the status pay() answers (e.g. "9000" paid, "8000" being confirmed).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	private static final String STATUS_UNPAID = "4000";

	// 测试设定的支付结果状态（null时为未支付）
	private static volatile String testResultStatus = null;

	private final Activity activity;

	public PayTask(Activity activity) {
		this.activity = activity;
	}

	/** Test hook: the resultStatus every later pay() answers; null restores "unpaid". */
	public static void setTestResult(String resultStatus) {
		testResultStatus = resultStatus;
	}

	/**
	 * Answers the raw result string "resultStatus={..};memo={..};result={..}" for the signed order
	 * info. Blocks like the real call would; callers run it on a worker thread.
	 */
	public String pay(String orderInfo) {
		// Nothing is paid, unlike the SDK; a test may replace 4000.
		String status = testResultStatus;
		if (status == null) {
			status = STATUS_UNPAID;
		}
		return "resultStatus={" + status + "};memo={};result={}";
	}
}
