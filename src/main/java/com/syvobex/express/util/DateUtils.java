/*
 * Formats Date values into Chinese relative or absolute labels, fixed patterns and timer strings,
 * and parses strings back into Date. The two short-form methods compare the input with the current
 * clock field by field through the deprecated Date getters, which read in the default time zone.
 * The formatting and parsing methods build a new SimpleDateFormat on each call, so no formatter
 * state is shared between calls, and they swallow errors by returning "" or null.
 */
package com.syvobex.express.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

	/**
	 * 短的时间格,带日期
	 * 
	 * @param date
	 *            时间
	 * @return 返回 [1月2日 22:15]格式
	 */
	@SuppressWarnings("deprecation")
	public static String getShortDateTime(Date date) {
		// Stays "" when date is null.
		String result = "";
		if (date != null) {
			Date now = new Date();
			// getMonth is zero-based, so January gives 1 here; every numeric field below is
			// zero-padded to two digits by hand, e.g. 9:05 becomes "09:05".
			int nMonth=date.getMonth()+1;
			int nDay=date.getDate();
			int nHour=date.getHours();
			int nMinute=date.getMinutes();
			// Dates strictly before now get only the 今天 label or an ever longer absolute form;
			// dates at or after now go through the branch that also checks the neighbouring days.
			if (now.getTime() > date.getTime()) {
				if (now.getYear() == date.getYear()
						&& now.getMonth() == date.getMonth()
						&& now.getDate() == date.getDate()) {
					result = "今天"+(nHour<10?"0":"")+String.valueOf(nHour)+":"+(nMinute<10?"0":"")+String.valueOf(nMinute);
				} else if (now.getYear() == date.getYear()
						&& now.getMonth() == date.getMonth()) {
					result = (nDay<10?"0":"")+String.valueOf(nDay)+"日"+(nHour<10?"0":"")+String.valueOf(nHour)+":"+(nMinute<10?"0":"")+String.valueOf(nMinute);
				} else if (now.getYear() == date.getYear()) {
					result = (nMonth<10?"0":"")+String.valueOf(nMonth)+"月"+(nDay<10?"0":"")+String.valueOf(nDay)+"日"+(nHour<10?"0":"")+String.valueOf(nHour)+":"+(nMinute<10?"0":"")+String.valueOf(nMinute);
				} else {
					// getYear counts from 1900, so adding 1900 restores the full four-digit year.
					result = (date.getYear()+1900)+"年"+(nMonth<10?"0":"")+String.valueOf(nMonth)+"月"+(nDay<10?"0":"")+String.valueOf(nDay)+"日"+(nHour<10?"0":"")+String.valueOf(nHour)+":"+(nMinute<10?"0":"")+String.valueOf(nMinute);
				}
			} else {
				if (now.getYear() == date.getYear()
						&& now.getMonth() == date.getMonth()
						&& now.getDate() == date.getDate()) {
					result = "今天"+(nHour<10?"0":"")+String.valueOf(nHour)+":"+(nMinute<10?"0":"")+String.valueOf(nMinute);
				} else if (now.getYear() == date.getYear()
						&& now.getMonth() == date.getMonth()
						&& now.getDate()-1 == date.getDate()) {
					result = "昨天"+(nHour<10?"0":"")+String.valueOf(nHour)+":"+(nMinute<10?"0":"")+String.valueOf(nMinute);
				} else if (now.getYear() == date.getYear()
						&& now.getMonth() == date.getMonth()
						&& now.getDate()-2 == date.getDate()) {
					result = "前天"+(nHour<10?"0":"")+String.valueOf(nHour)+":"+(nMinute<10?"0":"")+String.valueOf(nMinute);
				} else if (now.getYear() == date.getYear()
						&& now.getMonth() == date.getMonth()
						&& now.getDate()+1 == date.getDate()) {
					result = "明天"+(nHour<10?"0":"")+String.valueOf(nHour)+":"+(nMinute<10?"0":"")+String.valueOf(nMinute);
				} else if (now.getYear() == date.getYear()
						&& now.getMonth() == date.getMonth()
						&& now.getDate() + 2 == date.getDate()) {
					result = "后天"+(nHour<10?"0":"")+String.valueOf(nHour)+":"+(nMinute<10?"0":"")+String.valueOf(nMinute);
				} else if (now.getYear() == date.getYear()
						&& now.getMonth() == date.getMonth()) {
					result = (nDay<10?"0":"")+String.valueOf(nDay)+"日"+(nHour<10?"0":"")+String.valueOf(nHour)+":"+(nMinute<10?"0":"")+String.valueOf(nMinute);
				} else if (now.getYear() == date.getYear()) {
					result = (nMonth<10?"0":"")+String.valueOf(nMonth)+"月"+(nDay<10?"0":"")+String.valueOf(nDay)+"日"+(nHour<10?"0":"")+String.valueOf(nHour)+":"+(nMinute<10?"0":"")+String.valueOf(nMinute);
				} else {
					result = (date.getYear()+1900)+"年"+(nMonth<10?"0":"")+String.valueOf(nMonth)+"月"+(nDay<10?"0":"")+String.valueOf(nDay)+"日"+(nHour<10?"0":"")+String.valueOf(nHour)+":"+(nMinute<10?"0":"")+String.valueOf(nMinute);
				}
			}
		}
		return result;
	}

	/**
	 * 短的时间格式,不带时分秒
	 * 
	 * @param date
	 *            时间
	 * @return 返回 [1月2日]格式
	 */
	@SuppressWarnings("deprecation")
	public static String getShortDate(Date date) {
		// Returns "" for null; unlike getShortDateTime, it applies the relative labels whether the
		// date is past or future.
		String result = "";
		if (date != null) {
			Date now = new Date();
			int nMonth=date.getMonth()+1;
			int nDay=date.getDate();
			// Uses the same same-month day arithmetic: with now on the 10th, a date on the 8th
			// gives 前天 and one on the 12th gives 后天.
			if (now.getYear() == date.getYear()
					&& now.getMonth() == date.getMonth()
					&& now.getDate() == date.getDate()) {
				result = "今天";
			} else if (now.getYear() == date.getYear()
					&& now.getMonth() == date.getMonth()
					&& now.getDate()-1 == date.getDate()) {
				result = "昨天";
			} else if (now.getYear() == date.getYear()
					&& now.getMonth() == date.getMonth()
					&& now.getDate()-2 == date.getDate()) {
				result = "前天";
			} else if (now.getYear() == date.getYear()
					&& now.getMonth() == date.getMonth()
					&& now.getDate()+1 == date.getDate()) {
				result = "明天";
			} else if (now.getYear() == date.getYear()
					&& now.getMonth() == date.getMonth()
					&& now.getDate()+2 == date.getDate()) {
				result = "后天";
			} else if (now.getYear() == date.getYear()
					&& now.getMonth() == date.getMonth()) {
				result = (nDay<10?"0":"")+String.valueOf(nDay)+"日";
			} else if (now.getYear() == date.getYear()) {
				result = (nMonth<10?"0":"")+String.valueOf(nMonth)+"月"+(nDay<10?"0":"")+String.valueOf(nDay)+"日";
			} else {
				result = (date.getYear()+1900)+"年"+(nMonth<10?"0":"")+String.valueOf(nMonth)+"月"+(nDay<10?"0":"")+String.valueOf(nDay)+"日";
			}
		}
		return result;
	}

	/**
	 * Returns whole days from time2 to time1, truncated toward zero by long division. For example,
	 * 36 hours apart gives 1, and time1 earlier than time2 gives a negative count.
	 */
	public static long getDiffOfDate(Date time1, Date time2) {
		long ns = 1000;// 一秒钟的毫秒数
		long diff;
		diff = time1.getTime() - time2.getTime();
		return diff / ns / 60 / 60 / 24;
	}

	/**
	 * Returns whole minutes from endTime to startTime, truncated, so 90 seconds gives 1; the
	 * result is negative when startTime is the earlier one.
	 */
	public static long getDiffOfMinute(Date startTime, Date endTime) {
		long diff;
		diff = startTime.getTime() - endTime.getTime();
		return diff / 1000 / 60;
	}

	/**
	 * Produces the same yyyy-MM-dd text as DateFormatShort; null gives "".
	 */
	public static String DateFormat(Date date) {
		if (date == null)
			return "";

		String result = "";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			result = sdf.format(date);
		} catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * An invalid pattern makes the SimpleDateFormat constructor throw, which is caught, so the
	 * caller gets "" rather than an exception.
	 */
	public static String DateFormat(Date date, String pattern){
		
		if (date == null)
			return "";

		String result = "";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			result = sdf.format(date);
		} catch (Exception e) {
		}
		return result;
	}

	public static String DateFormatLong(Date date) {
		if (date == null)
			return "";

		String result = "";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			result = sdf.format(date);
		} catch (Exception e) {
		}
		return result;
	}
	
	public static String DateFormatShort(Date date){
		if (date == null)
			return "";

		String result = "";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			result = sdf.format(date);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Picks the pattern from the input: a colon after the first character selects yyyy-MM-dd
	 * HH:mm:ss, otherwise yyyy-MM-dd, so a value ending in 08:30:00 takes the long pattern.
	 * Unparseable text yields null, the same as null or empty input, and Locale.UK fixes the
	 * parsing locale whatever the device setting.
	 */
	public static Date parseDate(String datestr) {
		Date myDate = null;
		if (datestr == null || "".equals(datestr))
			return null;
		try {
			String fmtstr = "yyyy-MM-dd";
			if (datestr.indexOf(':') > 0)
				fmtstr = "yyyy-MM-dd HH:mm:ss";
			
			SimpleDateFormat sdf = new SimpleDateFormat(fmtstr,
					Locale.UK);
			myDate = sdf.parse(datestr);
		} catch (Exception e) {
		}
		return myDate;
	}

	public static Date parseDate(String datestr, String pattern) {
		Date myDate = null;
		if (datestr == null || "".equals(datestr))
			return null;
		try {

			SimpleDateFormat sdf = new SimpleDateFormat(pattern,
					Locale.UK);
			myDate = sdf.parse(datestr);
		} catch (Exception e) {
		}
		return myDate;
	}
	
	/**
	 * Treats timerValue as seconds. For example, 3725 splits into 5 seconds, 62 minutes and 1
	 * hour, giving "01:02:05"; 125 gives "02:05" and 45 gives "45". Hours are not wrapped, so
	 * 90000 gives "25:00:00", and zero or negative input gives "".
	 */
	public static String getFormatTime(int timerValue) {


		if (timerValue <= 0) {
			return "";
		}

		int mySeconds = timerValue % 60;

		int minutes = timerValue / 60;

		if (minutes <= 0) {
			return String.format("%02d", mySeconds);
		} else {
			int hours = minutes / 60;
			if (hours <= 0) {
				return String.format("%02d:%02d", minutes, mySeconds);
			}
			return String.format("%02d:%02d:%02d", hours, minutes % 60, mySeconds);
		}
	}
	
	/**
	 * Calendar.add carries over month and year boundaries, and a negative days value moves
	 * backwards; the default time zone and locale from Calendar.getInstance apply.
	 */
	public static Date dateAddDays(Date sDate, int days) {
		
		Calendar sCalendar = Calendar.getInstance();
		sCalendar.setTime(sDate);
		sCalendar.add(Calendar.DAY_OF_MONTH, days);
		return sCalendar.getTime();
	}
}
