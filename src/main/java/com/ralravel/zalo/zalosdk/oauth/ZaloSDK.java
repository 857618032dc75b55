/*
 * Process-wide entry point for login: init stores the application context that getAppID needs, and
 * onActivityResult moves a successful result from WebLoginActivity into the TrackingStorage of
 * ZingAnalyticsManager. Device and SDK ids come straight from ZingAnalyticsManager.
 */
package com.ralravel.zalo.zalosdk.oauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.ralravel.zalo.devicetrackingsdk.ZingAnalyticsManager;
import com.ralravel.zalo.devicetrackingsdk.model.TrackingStorage;
import com.ralravel.zalo.zalosdk.core.log.Log;

public enum ZaloSDK {
	Instance;

	/** The app's meta-data that holds its app id. */
	public static final String APP_ID_META = "com.ralravel.zalo.zalosdk.appID";
	/**
	 * onActivityResult ignores results with any other request code.
	 */
	public static final int LOGIN_REQUEST_CODE = 64725;
	/**
	 * Key under which the OAuth code is kept in TrackingStorage.
	 */
	public static final String LOGIN_CHANNEL = "zalo";

	private Context context;

	public void init(Context ctx) {
		context = ctx.getApplicationContext();
	}

	/** The app id from the app's manifest meta-data; 0 without one. */
	public long getAppID() {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Object id = ai.metaData == null ? null : ai.metaData.get(APP_ID_META);
			// Before init the context is null, and the exception path returns 0. A value that is
			// not a whole number, such as "abc", also ends in 0.
			return id == null ? 0 : Long.parseLong(id.toString().trim());
		} catch (Exception e) {
			Log.e(e);
			return 0;
		}
	}

	public String getDeviceId() {
		return ZingAnalyticsManager.getInstance().getDeviceId();
	}

	public String getSDKId() {
		return ZingAnalyticsManager.getInstance().getSDKId();
	}

	/** Keeps WebLoginActivity's login result in the TrackingStorage. */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != LOGIN_REQUEST_CODE || data == null) {
			return;
		}
		// A missing error extra reads as -1 and counts as a failure, so nothing is stored.
		int error = data.getIntExtra(WebLoginActivity.EXTRA_ERROR, -1);
		Log.i("ZaloSDK", "login result " + resultCode + " error " + error);
		if (error != 0) {
			return;
		}
		ZingAnalyticsManager zam = ZingAnalyticsManager.getInstance();
		// The storage is null until ZingAnalyticsManager is initialised, so it is initialised here
		// from the activity before use.
		if (zam.getStorage() == null) {
			zam.init(activity);
		}
		TrackingStorage storage = zam.getStorage();
		storage.setOAuthCode(LOGIN_CHANNEL, data.getStringExtra(WebLoginActivity.EXTRA_CODE));
		storage.setZaloId(data.getLongExtra(WebLoginActivity.EXTRA_UID, 0));
		storage.setZaloDisplayName(data.getStringExtra(WebLoginActivity.EXTRA_DISPLAY_NAME));
		storage.setIsProtected(data.getIntExtra(WebLoginActivity.EXTRA_ZPROTECT, 0));
	}
}
