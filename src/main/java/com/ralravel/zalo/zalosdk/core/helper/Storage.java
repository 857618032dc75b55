/*
 * Key-value store over one private SharedPreferences file. Every instance reads and writes that
 * same file, and subclasses reach it through the protected fields.
 */
package com.ralravel.zalo.zalosdk.core.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's private preferences; a missing key reads as "" or 0.
 */
public class Storage {
	private static final String PREF_NAME = "zalosdk_storage";

	protected Context context;
	protected SharedPreferences localPref;

	public Storage(Context context) {
		this.context = context;
		this.localPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public String getString(String key) {
		return localPref.getString(key, "");
	}

	public void setString(String key, String value) {
		// commit writes synchronously, so each setter blocks until the value is stored; its
		// boolean result is ignored.
		localPref.edit().putString(key, value).commit();
	}

	public int getInt(String key) {
		// Reading a key with a different type than it was written with throws ClassCastException.
		return localPref.getInt(key, 0);
	}

	public void setInt(String key, int value) {
		localPref.edit().putInt(key, value).commit();
	}

	public long getLong(String key) {
		return localPref.getLong(key, 0);
	}

	public void setLong(String key, long value) {
		localPref.edit().putLong(key, value).commit();
	}
}
