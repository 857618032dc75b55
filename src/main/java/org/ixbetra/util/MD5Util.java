/*
 * Hashes bytes with MD5 and writes each byte as two hex digits. b & 0xff turns byte -1 into 255,
 * giving "ff" rather than a sign-extended value.
 */
package org.ixbetra.util;

import android.util.Log;

import java.security.MessageDigest;

public class MD5Util {

	/**
	 * Lower-case hex MD5 of the bytes; null when the digest cannot be made.
	 */
	public static String getMessageDigest(byte[] buffer) {
		try {
			byte[] md = MessageDigest.getInstance("MD5").digest(buffer);
			StringBuilder sb = new StringBuilder();
			for (byte b : md) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			Log.e(PackageUtil.TAG, "[MD5Util] (getMessageDigest) failed !");
			return null;
		}
	}
}
