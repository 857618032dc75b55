/*
 * A thin wrapper over one private SharedPreferences file named caldaza_pref. All the SDK helpers
 * share this file, so keys from different helpers must not clash.
 */
package com.caldaza.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's settings, in one preferences file. */
public class Preference {
    private static final String NAME = "caldaza_pref";

    private static SharedPreferences pref(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void save(Context context, String key, boolean value) {
        // apply writes to disk in the background but updates memory at once, so a get right after
        // a save already sees the new value.
        pref(context).edit().putBoolean(key, value).apply();
    }

    public static void save(Context context, String key, long value) {
        pref(context).edit().putLong(key, value).apply();
    }

    public static void save(Context context, String key, String value) {
        pref(context).edit().putString(key, value).apply();
    }

    /**
     * Reading a key that was stored with another type throws ClassCastException, so each key must
     * keep one type.
     */
    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return pref(context).getBoolean(key, defValue);
    }

    public static long getLong(Context context, String key, long defValue) {
        return pref(context).getLong(key, defValue);
    }

    public static String getString(Context context, String key, String defValue) {
        return pref(context).getString(key, defValue);
    }

    public static void remove(Context context, String key) {
        pref(context).edit().remove(key).apply();
    }
}
