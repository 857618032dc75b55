/*
 * Stores the float button's countdown in Preference as an on/off flag plus its JSON data, and
 * works out the time left from the data's end_time.
 */
package com.caldaza.utils;

import android.content.Context;

import org.json.JSONObject;

/** The countdown the float button shows: on or off, and its data {"title", "end_time" in ms}. */
public class FloatButtonTimerHelper {
    private static final String KEY_ENABLED = "shared_pref_float_button_timer_enabled";
    private static final String KEY_DATA = "shared_pref_float_button_timer_data";

    public static void enableFloatButtonTimer(Context context, boolean enable) {
        Preference.save(context, KEY_ENABLED, enable);
    }

    public static void saveFloatButtonTimer(Context context, String json) {
        Preference.save(context, KEY_DATA, json);
    }

    /** Milliseconds left; 0 when the timer is off, over or unreadable. */
    public static long getRemainingTime(Context context) {
        // The flag is checked first, so stored data never counts once the timer is disabled.
        if (!Preference.getBoolean(context, KEY_ENABLED, false)) {
            return 0;
        }
        try {
            // With no data stored, the default "{}" has no end_time, which throws and yields 0. An
            // end_time of now plus 60000 gives 60000, and one in the past is clamped to 0.
            long end = new JSONObject(Preference.getString(context, KEY_DATA, "{}")).getLong("end_time");
            return Math.max(0, end - System.currentTimeMillis());
        } catch (Exception ex) {
            return 0;
        }
    }
}
