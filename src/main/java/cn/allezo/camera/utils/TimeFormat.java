/*
 * Turns a "yyyy-MM-dd HH:mm:ss" time into elapsed-time text in steps of minutes, hours and days;
 * text that doesn't parse is returned unchanged.
 */
package cn.allezo.camera.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 把 "yyyy-MM-dd HH:mm:ss" 转成 "n分钟前" 这类文字
 */
public class TimeFormat {

	private static final long MINUTE = 60 * 1000;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	public static String getTimeElapse(String date) {
		Date time;
		try {
			time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
		} catch (ParseException e) {
			return date;
		}
		long elapse = System.currentTimeMillis() - time.getTime();
		if (elapse < MINUTE) {
			return "刚刚";
		} else if (elapse < HOUR) {
			return elapse / MINUTE + "分钟前";
		} else if (elapse < DAY) {
			// The division truncates: 90 minutes is 5,400,000 ms, and 5,400,000 / 3,600,000 = 1
			// hour. A time in the future gives a negative elapse and so the "刚刚" text.
			return elapse / HOUR + "小时前";
		} else if (elapse < 30 * DAY) {
			return elapse / DAY + "天前";
		}
		// From 30 days on, the result is the first ten characters, which are the date part.
		return date.substring(0, 10);
	}
}
