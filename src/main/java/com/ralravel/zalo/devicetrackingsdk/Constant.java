/*
 * Groups fixed settings for a device tracking client as compile-time constants: a base address and
 * key, endpoint path strings, timing intervals, event count limits, a log tag and a version
 * string; no logic runs here.
 */
package com.ralravel.zalo.devicetrackingsdk;

public class Constant {
    /* base url */
    public static final String TRK_BASE_URL = "http://tracking.example";
    public static final String TRK_SECRECT_KEY = "YOUR_SECRET_KEY";

    /* endpoints id collection */
    public static final String API_SDK_ID_URL = "/sdk/mobile/android";
    public static final String API_TRACKING_ID_URL = "/apps/mobile/android";
    public static final String API_APP_TRACKING_ID_URL = "/apps/mobile/explore/android";
    public static final String API_DEVICE_ID_4ADS = "/zaid/mobile/android";
    public static final String API_OAUTH_STATS = "/oauth/mobile/android";
    public static final String API_HARDWARE_ID_URL = "/id/mobile/android";

    /* intervals */
    public static final long MIN_DISPATCH_EVENTS_INTERVAL = 10000;
    /**
     * Evaluates to 120000, which is two minutes if read as milliseconds.
     */
    public static final long DEFAULT_DISPATCH_EVENTS_INTERVAL = 2 * 60000;

    public static final long MIN_STORE_EVENTS_INTERVAL = 10000;
    /**
     * Evaluates to 60000, one sixtieth-thousand step per minute, so one minute in milliseconds.
     */
    public static final long DEFAULT_STORE_EVENTS_INTERVAL = 1 * 60000;
    /**
     * Evaluates to 2880000, which in milliseconds is 48 minutes.
     */
    public static final long DEFAULT_VALID_EVENTS = 48 * 60000;
    public static final int DEFAULT_DISPATCH_MAX_COUNT_EVENT = 100;
    public static final int DEFAULT_MAX_EVENTS_STORED = 1000;
    public static final String LOG_TAG = "ZDK";
    public static final String VERSION = "1.1.0826";
}
