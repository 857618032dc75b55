/*
 * Identifies the running app by its package name and by a hash of its signing certificate, both
 * read from the PackageManager for the caller's own package.
 */
package com.ralravel.zalo.zalosdk.core.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.googlebilling.Base64;

import java.security.MessageDigest;

public class AppInfo {

	/**
	 * Base64 of the SHA-1 of the app's first signing certificate; "" when the app has none.
	 */
	public static String getApplicationHashKey(Context ctx) {
		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
			if (info.signatures != null && info.signatures.length > 0) {
				// "SHA" names SHA-1 in Java, and its 20-byte digest encodes to 28 Base64
				// characters. Only the first signer counts, and any failure is logged before "" is
				// returned.
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(info.signatures[0].toByteArray());
				return Base64.encode(md.digest());
			}
		} catch (Exception e) {
			Log.e(e);
		}
		return "";
	}

	public static String getPackageName(Context ctx) {
		return ctx.getPackageName();
	}
}
