/*
 * Turns a string into its MD5 digest written as hex text, building the digits by hand from the
 * digest bytes.
 */
package com.syvobex.express.util;

import java.security.MessageDigest;

public class Md5Util {

	private static final char[] HEX = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A',
			'B', 'C', 'D', 'E', 'F' };

	/**
	 * MD5 of the UTF-8 bytes as 32 upper-case hex digits; null gives null.
	 */
	public static String MD5(String str) {
		if (str == null)
			return null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(str.getBytes("UTF-8"));
			char[] out = new char[digest.length * 2];
			for (int i = 0; i < digest.length; i++) {
				// The mask drops sign extension; for byte 0xAB (-85), -85 >> 4 is -6, masked gives
				// 10, 'A', and -85 & 0x0f gives 11, 'B'.
				out[i * 2] = HEX[(digest[i] >> 4) & 0x0f];
				out[i * 2 + 1] = HEX[digest[i] & 0x0f];
			}
			return new String(out);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
