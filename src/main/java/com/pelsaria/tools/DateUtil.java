/*
 * Formats the current moment as text in the device's default time zone and locale.
 */
package com.pelsaria.tools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	/**
	 * 当前时间 yyyy-MM-dd HH:mm:ss
	 */
	public static String getCurrentNowTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
	}
}
