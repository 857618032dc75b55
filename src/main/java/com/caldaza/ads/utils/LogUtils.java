/*
 * Writes a debug-level log line under the given tag.
 */
package com.caldaza.ads.utils;

import android.content.Context;
import android.util.Log;

public class LogUtils {
    public static void log(Context context, String tag, String message) {
        Log.d(tag, message);
    }
}
