/*
 * Parses and formats date-time strings using fixed numeric patterns, the China locale and the
 * device's default time zone.
 */
package org.ixbetra.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Time {
    public static final Locale LOCALE = Locale.CHINA;

	public static Date getDate(String time) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",LOCALE);
		ParsePosition pos = new ParsePosition(0);
		// Parsing with a ParsePosition returns null instead of throwing when the text does not
		// match "yyyy-MM-dd HH:mm:ss".
		return formatter.parse(time, pos);
	}
	
	public static long getTime(String time) {
		// The input has twelve digits: year, month, day, hour and minute, with no separators.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm",LOCALE);
		ParsePosition pos = new ParsePosition(0);
		Date strtodate = formatter.parse(time, pos);
		// Gives epoch milliseconds; unparseable input makes parse return null, so this line throws
		// a NullPointerException.
		return strtodate.getTime();
	}
	
	public static String getNowYMD() {
		Date currentTime = new Date();	
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd",LOCALE);
		return formatter.format(currentTime);
	}
	
	public static String getNowHour() {
		Date currentTime = new Date();	
		// "HH" is the 24-hour clock, zero-padded to two digits.
		SimpleDateFormat formatter = new SimpleDateFormat("HH",LOCALE);
		return formatter.format(currentTime);
	}
	
	public static String getNowMinute() {
		Date currentTime = new Date();	
		SimpleDateFormat formatter = new SimpleDateFormat("mm",LOCALE);
		return formatter.format(currentTime);
	}
}
