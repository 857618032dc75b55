/*
 * Posts one game event at a time to the server's event endpoint, with the player, role and area
 * last set here. The singleton keeps the application context, so holding it does not keep an
 * activity alive. The user id is static and so can be set without an instance. The setters only
 * store values: each event sends what they hold at that moment, and a value never set is passed as
 * null.
 */
package com.caldaza.component;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.caldaza.utils.Constants;
import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;

import java.util.HashMap;

/** Posts the game's events to the game server, with the app key, the player, role and area. */
public class EventClientManager {
    private static final String TAG = EventClientManager.class.getSimpleName();
    private static EventClientManager instance;
    private static String userId;

    private final Context context;
    private String appKey;
    private String roleId;
    private String roleName;
    private String areaId;
    private String areaName;

    private EventClientManager(Context context) {
        // The application context outlives whichever activity the caller passed in.
        this.context = context.getApplicationContext();
    }

    /**
     * synchronized so two threads can't each create an instance; the context argument matters only
     * on the first call.
     */
    public static synchronized EventClientManager getInstance(Context context) {
        if (instance == null) {
            instance = new EventClientManager(context);
        }
        return instance;
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public void setCaldazaAppkey(String appKey) {
        this.appKey = appKey;
    }

    public void setCaldazaRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setCaldazaRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setCaldazaAreaId(String areaId) {
        this.areaId = areaId;
    }

    public void setCaldazaAreaName(String areaName) {
        this.areaName = areaName;
    }

    /** Sends one event and waits for the answer: call it off the main thread. */
    public void saveEventClient(String type, String name, HashMap<String, Object> values) {
        try {
            HttpClientRequest http = new HttpClientRequest(HttpClientRequest.Type.POST, Constants.API_EVENT);
            http.addParams("app_key", appKey);
            http.addParams("package", context.getPackageName());
            http.addParams("user_id", userId);
            http.addParams("role_id", roleId);
            http.addParams("role_name", roleName);
            http.addParams("area_id", areaId);
            http.addParams("area_name", areaName);
            http.addParams("type", type);
            http.addParams("name", name);
            // A null map is sent as an empty JSON object; otherwise Gson turns it into JSON, so
            // {level=3} becomes {"level":3}.
            http.addParams("values", values == null ? "{}" : new Gson().toJson(values));
            // Milliseconds since the epoch, taken when the event is built rather than when it
            // happened.
            http.addParams("time", String.valueOf(System.currentTimeMillis()));
            // Only the response code is looked at, and a failure is logged and swallowed, so
            // callers never learn of either.
            Log.d(TAG, "saveEventClient " + type + " " + name + ": " + http.getResponseCode());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
