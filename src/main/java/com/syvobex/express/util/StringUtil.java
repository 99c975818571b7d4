package com.syvobex.express.util;

import java.util.regex.Pattern;

public class StringUtil {

	// 大陆手机号: 1开头的11位数字
	private static final Pattern PHONE_PATTERN = Pattern.compile("^1\\d{10}$");

	/**
	 * True for null or "", nothing else: blanks and the text "null" count as content.
	 */
	public static boolean isNullorEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 校验手机号格式
	 */
	public static boolean checkPhone(String phone) {
		if (isNullorEmpty(phone))
			return false;
		// Exactly 11 digits starting with 1; spaces, dashes or a +86 prefix fail.
		return PHONE_PATTERN.matcher(phone).matches();
	}
}
