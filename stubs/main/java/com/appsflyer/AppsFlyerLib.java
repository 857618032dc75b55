/*
 * Events only go into a local list and startTracking only keeps the key; unlike the AppsFlyer SDK,
 * nothing reaches a server, and enableUninstallTracking and setCustomerUserId do nothing.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the ad-attribution client (the service is not rebuilt): only the members the SDK
 * calls. It records each tracked event as "name values" and gives each install a UID kept in the
 * app's preferences.
 */
public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private String devKey;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void startTracking(Application application, String key) {
        devKey = key;
    }

    public void enableUninstallTracking(String senderId) {
    }

    public void trackEvent(Context context, String name, Map<String, Object> values) {
        events.add(name + (values == null ? "" : " " + values));
    }

    public void setCustomerUserId(String id) {
    }

    public String getAppsFlyerUID(Context context) {
        SharedPreferences pref = context.getSharedPreferences("appsflyer-standin", Context.MODE_PRIVATE);
        if (!pref.contains("uid")) {
            pref.edit().putString("uid", UUID.randomUUID().toString()).commit();
        }
        return pref.getString("uid", "");
    }

    /** What was tracked since the last call, for a run to show; clears the record. */
    public List<String> takeEvents() {
        synchronized (events) {
            List<String> copy = new ArrayList<>(events);
            events.clear();
            return copy;
        }
    }

    public String getDevKey() {
        return devKey;
    }
}
