/*
 * A singleton that owns the tracking storage; init must run first, since storage is null until
 * then. Each getter first runs a check that posts to the tracking server through data when the
 * stored value is missing or stale, then saves the answer. A failed request leaves the stored
 * values as they were, so the getter returns whatever was stored before.
 */
package com.ralravel.zalo.devicetrackingsdk;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.ralravel.zalo.devicetrackingsdk.model.TrackingStorage;
import com.ralravel.zalo.zalosdk.common.Utils;
import com.ralravel.zalo.zalosdk.core.helper.AppInfo;
import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;
import com.ralravel.zalo.zalosdk.core.log.Log;

import org.json.JSONObject;

/**
 * Owns the TrackingStorage. The SDK id with its private key, and the device id while it has not
 * expired, come from the tracking server once and are kept there; the getters ask the server,
 * so call them off the main thread.
 */
public class ZingAnalyticsManager {
	private static ZingAnalyticsManager instance;

	private Context context;
	private TrackingStorage storage;

	public static synchronized ZingAnalyticsManager getInstance() {
		if (instance == null) {
			instance = new ZingAnalyticsManager();
		}
		return instance;
	}

	/** Loads what the app's data holds; call before first use. */
	public synchronized void init(Context ctx) {
		// Only the application context is kept, so the singleton never holds an activity.
		context = ctx.getApplicationContext();
		storage = new TrackingStorage(context);
		storage.loadSDKId();
		storage.loadDeviceId();
		storage.loadDeviceId4Ads();
		storage.loadEvents();
	}

	public TrackingStorage getStorage() {
		return storage;
	}

	public String getSDKId() {
		checkSDKId();
		return storage.getSDKId();
	}

	public String getPrivateKey() {
		checkSDKId();
		return storage.getPrivateKey();
	}

	public String getDeviceId() {
		checkDeviceId();
		return storage.getDeviceId();
	}

	/**
	 * The method is synchronized on the manager, so concurrent callers send one request and the
	 * rest find the saved id.
	 */
	private synchronized void checkSDKId() {
		if (!TextUtils.isEmpty(storage.getSDKId()) && !TextUtils.isEmpty(storage.getPrivateKey())) {
			return;
		}
		// The app is identified by its package name, its signing-key hash and the SDK version.
		HttpClientRequest http = new HttpClientRequest(HttpClientRequest.Type.POST, Constant.TRK_BASE_URL + Constant.API_SDK_ID_URL);
		http.addParams("pkg_name", context.getPackageName());
		http.addParams("sign_key", AppInfo.getApplicationHashKey(context));
		http.addParams("version", Constant.VERSION);
		JSONObject data = data(http);
		if (data != null) {
			storage.setSDKId(data.optString("sdkId"), data.optString("privateKey"));
		}
	}

	private synchronized void checkDeviceId() {
		// A device id counts while it is non-empty and its expiredTime, compared in milliseconds
		// with the clock, is still ahead. An expiry of 0 therefore always forces a new request.
		if (!TextUtils.isEmpty(storage.getDeviceId()) && storage.getDeviceIdExpiredTime() > System.currentTimeMillis()) {
			return;
		}
		// The request carries sdkId, so the SDK id is fetched first. The lock is reentrant, so
		// this nested synchronized call does not block.
		checkSDKId();
		HttpClientRequest http = new HttpClientRequest(HttpClientRequest.Type.POST, Constant.TRK_BASE_URL + Constant.API_HARDWARE_ID_URL);
		http.addParams("sdkId", storage.getSDKId());
		http.addParams("pkg_name", context.getPackageName());
		http.addParams("mod", Utils.getDeviceModel());
		http.addParams("osv", Build.VERSION.RELEASE);
		http.addParams("imei", Utils.getIMEI(context));
		http.addParams("selfId", storage.getSelfId());
		JSONObject data = data(http);
		if (data != null) {
			// A missing expiredTime is read as 0, which makes the next getDeviceId ask the server
			// again.
			storage.setDeviceId(data.optString("deviceId"), data.optLong("expiredTime"));
		}
	}

	/** The answer's "data" when its error is 0; else null, logged. */
	private static JSONObject data(HttpClientRequest http) {
		JSONObject json = http.getJSON();
		// A missing "error" counts as -1, so only an explicit 0 together with a data object is
		// accepted.
		if (json == null || json.optInt("error", -1) != 0 || json.optJSONObject("data") == null) {
			Log.e("tracking server refused: " + http.getResponseCode() + " " + http.getText());
			return null;
		}
		return json.optJSONObject("data");
	}
}
