// Stand-in for the Alipay payment SDK's result helper (not served by any registry; the app imports
// it as com.alipay.PayResult): parses the raw string PayTask.pay answers,
// "resultStatus={..};memo={..};result={..}". Missing parts stay null.
package com.alipay;

public class PayResult {

	// 支付结果状态码，如 9000
	private String resultStatus;
	// 支付结果内容
	private String result;

	public PayResult(String rawResult) {
		if (rawResult == null) {
			return;
		}
		for (String part : rawResult.split(";")) {
			int open = part.indexOf("={");
			int close = part.lastIndexOf("}");
			if (open < 0 || close < open + 2) {
				continue;
			}
			String key = part.substring(0, open).trim();
			String value = part.substring(open + 2, close);
			if ("resultStatus".equals(key)) {
				resultStatus = value;
			} else if ("result".equals(key)) {
				result = value;
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
