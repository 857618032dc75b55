/*
 * Encodes bytes as Base64 text, as AppInfo does for its certificate hash.
 */
package com.ralravel.zalo.zalosdk.googlebilling;

public class Base64 {

	/** Standard Base64 on one line. */
	public static String encode(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
