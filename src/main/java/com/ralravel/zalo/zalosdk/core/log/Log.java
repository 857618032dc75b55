/*
 * Routes the SDK's messages to the platform log, always under the one tag Constant.LOG_TAG.
 */
package com.ralravel.zalo.zalosdk.core.log;

import com.ralravel.zalo.devicetrackingsdk.Constant;

/**
 * android.util.Log under the SDK's tag; the tag of the two-argument forms goes in front of the
 * message.
 */
public class Log {

	public static void v(String msg) {
		android.util.Log.v(Constant.LOG_TAG, msg);
	}

	public static void v(String tag, String format, Object... args) {
		// The string is formatted on every call, even when verbose output is filtered out.
		android.util.Log.v(Constant.LOG_TAG, tag + ": " + String.format(format, args));
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(Constant.LOG_TAG, tag + ": " + msg);
	}

	public static void e(String msg) {
		android.util.Log.e(Constant.LOG_TAG, msg);
	}

	public static void e(Throwable tr) {
		// A throwable with no message logs the text "null", followed by its stack trace.
		android.util.Log.e(Constant.LOG_TAG, String.valueOf(tr.getMessage()), tr);
	}
}
