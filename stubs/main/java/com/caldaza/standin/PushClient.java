/*
 * The token is a dashless random UUID, made once and then reused from preferences.
 */
package com.caldaza.standin;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.UUID;

/**
 * Stand-in for the push service's client (the service is not rebuilt): it gives this install a
 * registration token, kept in the app's data. Messages are handed to the app's push service by
 * whoever plays the push service (a test or the example).
 */
public class PushClient {
    private final SharedPreferences pref;

    public PushClient(Context context) {
        pref = context.getSharedPreferences("push-standin", Context.MODE_PRIVATE);
    }

    public String getToken() {
        if (!pref.contains("token")) {
            pref.edit().putString("token", UUID.randomUUID().toString().replace("-", "")).commit();
        }
        return pref.getString("token", "");
    }
}
