package com.syvobex.express.component.contact;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音（通过pinyin4j）
 */
public class PinyinHelper {

	/**
	 * Turns the Chinese characters of name into lower-case pinyin without tones (ü as "v"),
	 * joined by separator; other characters are kept as they are. For example "李明" gives
	 * "liming" and "张三abc" gives "zhangsanabc" with an empty separator. Never returns null: a
	 * null name gives "".
	 */
	public static String getPingYin(String name, String separator) {
		if (name == null)
			return "";
		// A new output format is built on every call. It is not shared between threads.
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		try {
			// The last argument has pinyin4j keep characters it cannot convert, which is why
			// letters and digits pass through unchanged.
			String pinyin = net.sourceforge.pinyin4j.PinyinHelper.toHanYuPinyinString(name,
					format, separator == null ? "" : separator, true);
			// On a null result or a format error, the name comes back unconverted.
			return pinyin != null ? pinyin : name;
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			return name;
		}
	}
}
