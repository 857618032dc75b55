/*
 * Acts as the single entry point a host game uses to drive an in-game account, dashboard, payment
 * and ads layer on top of its main activity. `init` records the host activity, reads deep-link
 * extras and registers lifecycle callbacks, component callbacks and a global local-broadcast
 * receiver; from then on most behaviour is event driven. Public calls such as `login`, `dashboard`
 * and `payment` check in order that the remote game config is loaded, then login state, then
 * launch `CaldaZaActivity` or a dialog fragment. After a successful login a queue of popup tags
 * (hello banner, upgrade dialog, notifications, float button, ads) is drained one item at a time
 * by `showPopup`, often continued from callbacks and delayed handlers. Local broadcasts on the
 * action "com.caldaza.broadcast", keyed by a "category" extra, connect the web screens, push
 * messages and the float button back to this object.
 */
package com.caldaza;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.google.gson.Gson;
import com.caldaza.ads.AdListener;
import com.caldaza.ads.AdsManager;
import com.caldaza.ads.OfferWallFragment;
import com.caldaza.ads.PopupAd;
import com.caldaza.ads.utils.LogUtils;
import com.caldaza.api.GetInfoAfterAuthenTask;
import com.caldaza.api.GetInfoBeforeAuthenTask;
import com.caldaza.api.LogoutTask;
import com.caldaza.api.SaveCharacterTask;
import com.caldaza.component.EventClientManager;
import com.caldaza.component.FacebookManager;
import com.caldaza.component.GameConfigManager;
import com.caldaza.component.GoogleAuthManager;
import com.caldaza.gui.CaldaZaActivity;
import com.caldaza.gui.CaldaZaHaveBackButtonFragment;
import com.caldaza.gui.CaldaZaSocialDialogFragment;
import com.caldaza.gui.CaldaZaUpgradeDialog;
import com.caldaza.js.CmdDashboard;
import com.caldaza.js.CmdPayment;
import com.caldaza.model.Game;
import com.caldaza.model.MUrl;
import com.caldaza.model.MobMenuItem;
import com.caldaza.model.UserInfo;
import com.caldaza.model.giftimage.GifData;
import com.caldaza.utils.Constants;
import com.caldaza.utils.FloatButtonTimerHelper;
import com.caldaza.utils.GifHelper;
import com.caldaza.utils.NotificationUtils;
import com.caldaza.utils.PermissionUtils;
import com.caldaza.utils.Preference;
import com.caldaza.utils.Res;
import com.caldaza.utils.Utils;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Process-wide singleton whose state lives partly in instance fields and partly in static fields,
 * so every caller reaches the same host activity, popup queue and ad status.
 */
public class CaldaZaSDK {
    private final static String POPUP_HELLO = "popup_hello";
    private final static String POPUP_ACCOUNT = "popup_account";
    private final static String POPUP_NTFS = "popup_ntfs";
    private final static String POPUP_FLOAT_BUTTON = "popup_float_button";
    private final static String POPUP_ADS = "popup_ads";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; the float_button handler compares the time since the
     * user dismissed the button against this before showing it again.
     */
    private final static long TIMEOUT_DISMISS_FLOAT_BUTTON = 24 * 60 * 60 * 1000L;
    private final static int OVERLAY_PERMISSION_REQ_CODE = 222;
    /**
     * Used only by the one-argument `showHello`; the banner actually stays up 500 ms longer than
     * this because the hide is posted at 500 + duration.
     */
    private final static int DEFAULT_HELLO_TIMEOUT = 3000;
    private final static String TAG = CaldaZaSDK.class.getSimpleName();
    /**
     * Created lazily in `getInstance` without synchronization, so the first call is expected to
     * come from a single thread such as the main thread.
     */
    private static CaldaZaSDK INSTANCE;
    /**
     * Host activity passed to `init`; the lifecycle callbacks compare every activity against it so
     * that receivers, sensors and cookie sync follow only the host's lifecycle.
     */
    public static Activity activity;
    public static Context applicationContext;
    /**
     * Overwritten by the created, started, resumed and paused callbacks of any activity in the
     * app, so it follows the most recent one; many tracking calls and the upgrade dialog read it.
     */
    public static Activity currentActivity;
    /**
     * Turned on only when the config fetch reports validation mode; while true, host resumes and
     * activity results re-run the overlay permission check and the notification float button.
     */
    public static boolean isShowNotiMode = false;

    private String appsflyerDevKey;
    private String gcmSenderId;
    /**
     * Menu item requested by a deep link's "menu-id" query parameter; values of zero or below,
     * including the -1 written on a missing or non-numeric value, mean nothing is pending.
     */
    private int menuId;

    private PopupAd popupAd;
    private GetInfoBeforeAuthenTask mGetInfoBeforeAuthenTask;
    private CaldaZaUpgradeDialog dialog;
    private OfferWallFragment offerWall;
    /**
     * Ordered list of popup tags; `showPopup` always takes index 0, and entries can be appended
     * again later when an ad cannot be shown yet.
     */
    private ArrayList<String> queuePopups = new ArrayList<String>();
    /**
     * Set to false after a successful payment and back to true when the host activity is
     * destroyed; while false, host resumes do not start loading a popup ad.
     */
    private boolean isShowAds = true;
    /**
     * Built by `init` from the launch intent; stays empty when the intent has no "link" or "url"
     * extra, and is read when the host activity's creation callback launches the web screen.
     */
    private String deeplinkData = "";
    private boolean justResumeFromMobActivity = false;
    /**
     * Static so only one hello banner exists at a time; `hideHello` removes whatever view this
     * currently refers to.
     */
    private static View helloView;
    /**
     * Set when the upgrade dialog's button broadcast arrives and consumed on the next host resume,
     * which calls `showPopup` once and clears it.
     */
    private static boolean shouldShowPopup = false;
    /**
     * While true, `showPopup` returns at once and `showHello` ignores new requests, which keeps
     * the queue paused until the banner hides.
     */
    private static boolean isShowingHello = false;
    /**
     * Set by the float-button and ads queue steps and cleared by `login`; the float_button
     * broadcast handler shows the button only while this is true.
     */
    private static boolean shouldShowFloatButton = false;

    private CaldaZaSDK() {
    }

    /**
     * Returns the shared instance, creating it on first use; the constructor is private, so this
     * is the only way in.
     */
    public static CaldaZaSDK getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CaldaZaSDK();
        }
        return INSTANCE;
    }

    /**
     * Must run before any other call because it stores the host activity and application context
     * that nearly every method dereferences. It also installs a default listener when none was
     * set, registers all callbacks and receivers, detects an accelerometer and registers for push
     * messages. Any exception in the registration block is printed and swallowed, so a partial
     * setup is possible without an error reaching the caller.
     */
    public void init(Activity activity, String appkey) {
        Log.i(TAG, "CaldaZaSDK");

        CaldaZaSDK.activity = activity;
        applicationContext = activity.getApplicationContext();
        Intent intent = activity.getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {

                String link = intent.getExtras().getString("link");
                String url = intent.getExtras().getString("url");

                if (link != null) {
                    if (link.contains("http")) {
                        deeplinkData = "[{'action':'" + link + "'}]";
                    } else {
                        deeplinkData = "[{'action':'http://" + Constants.DOMAIN_NAME + link + "'}]";
                    }
                    // The stored "deeplink" preference is dropped whenever the launch intent
                    // supplies its own link or url.
                    Preference.remove(activity, "deeplink");

                } else if (url != null) {
                    if (url.contains("http")) {
                        deeplinkData = "[{'action':'" + url + "'}]";

                    } else {
                        deeplinkData = "[{'action':'http://" + Constants.DOMAIN_NAME + url + "'}]";
                    }
                    Preference.remove(activity, "deeplink");
                }
            }
        }
        // Register listeners
        if (mListener == null) {
            // Default listener
            setCaldaZaListener(new CaldaZaListener() {

                // Passed through `setCaldaZaListener`, so the wrapper's login work (hello queue,
                // ads, tracking) still runs even when the host never supplies a listener.
                @Override
                public void onPaySuccessful(String userId, String orderId,
                                            String orderProduct, String orderInfo, String orderTime,
                                            String platformPrice, String gamePrice, String state, String game_role_id, String game_area_id,
                                            String is_sandbox) {
                }


                @Override
                public void onLoginSuccessful(String accountID, String accessToken) {
                    try {
                        AppsFlyerLib.getInstance().setCustomerUserId(GameConfigManager.getInstance().getUserInfo().getUser().getUserId());
                        Log.d(TAG, "onLoginSuccessful: appsflyer UID: " + AppsFlyerLib.getInstance().getAppsFlyerUID(CaldaZaSDK.getApplicationContext()));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                }
            });
        }

        try {
            GameConfigManager.getInstance().setAppKey(appkey);
            EventClientManager.getInstance(activity).setCaldazaAppkey(appkey);
            // Register Application Lifecycle Callback
            activity.getApplication().unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
            activity.getApplication().registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);

            // Register Component Callback
            activity.getApplication().unregisterComponentCallbacks(mComponentCallbacks);
            activity.getApplication().registerComponentCallbacks(mComponentCallbacks);

            // Register local broadcast
            LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mGlobalMessageReceiver, new IntentFilter("com.caldaza.broadcast"));

            // Call this method to create an instance of CookieSyncManager which is
            // used to stay cookie synchronized between RAM and Flash.
            CookieSyncManager.createInstance(activity.getApplicationContext());

            //Init accerlerometer
            sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
            // Only the first accelerometer is kept; `accelerometerPresent` then decides whether
            // resume and pause register and unregister the flip listener.
            List<Sensor> accelerometerSensors = sensorManager.getSensorList(
                    Sensor.TYPE_ACCELEROMETER);
            if (accelerometerSensors.size() > 0) {
                accelerometerPresent = true;
                accelerometerSensor = accelerometerSensors.get(0);
            } else {
                accelerometerPresent = false;
            }

            // Register GCM
            CaldaZaGCMIntentService.register(activity);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the AppsFlyer dev key in the config manager, starts AppsFlyer tracking with uninstall
     * tracking tied to the sender id, and records an "app_launcher" event both in AppsFlyer and in
     * the event client. Exceptions are printed and swallowed, so tracking failures never reach the
     * caller.
     */
    private void initAppsflyer(final Activity activity, String appsflyerDevKey, String gcmSenderId) {
        try {
            // Appsflyer
            Log.i(TAG, "initAppsFlyer");
            GameConfigManager.getInstance().setAppsflyerDevKey(appsflyerDevKey);
            AppsFlyerLib.getInstance().enableUninstallTracking(gcmSenderId);
            AppsFlyerLib.getInstance().startTracking(activity.getApplication(), appsflyerDevKey);
            AppsFlyerLib.getInstance().trackEvent(activity.getApplicationContext(), "app_launcher", null);
            GameConfigManager.getInstance().setAppsflyerStarted(true);

            String packageName = activity.getApplicationContext().getPackageName();

            // The event-client record runs on a new thread so this method does not wait for it; it
            // is labelled "start" when an access token exists and "normal" otherwise.
            new Thread(new Runnable() {
                public void run() {
                    if (isLoggedIn()) {
                        EventClientManager.getInstance(activity).saveEventClient("start", "app_launcher", null);
                    } else {
                        EventClientManager.getInstance(activity).saveEventClient("normal", "app_launcher", null);
                    }
                }
            }).start();

            // The flag key includes the package name and defaults to true, so "ft_first_launch" is
            // sent on the first call ever and the flag is then saved as false so it never repeats.
            if (Preference.getBoolean(activity, "is_first_launch" + packageName, true)) {
                AppsFlyerLib.getInstance().trackEvent(activity.getApplicationContext(), "ft_first_launch", null);
                Preference.save(activity, "is_first_launch" + packageName, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads "menu-id" from the intent's data URI. For a URI ending in "?menu-id=5", menuId becomes
     * 5 and the matching menu item's command and params are broadcast at once if the host activity
     * is set. A missing parameter makes parseInt throw, so menuId becomes -1. A positive menuId
     * stays stored after the broadcast, and the next `showPopup` reads it again and then resets it
     * to -1.
     */
    public void onHandleIntent(Intent intent) {
        try {
            Uri data = intent.getData();
            if (data != null) {
                try {
                    int intValue = Integer.parseInt(data.getQueryParameter("menu-id"));
                    Log.d(TAG, "menu-id:" + intValue);
                    this.menuId = intValue;
                    if (menuId > 0) {
                        MobMenuItem menuItem = GameConfigManager.getInstance().getMobMenu().getMobMenuItemById(menuId);
                        if (menuItem != null) {
                            Intent intent2 = new Intent("com.caldaza.broadcast");
                            intent2.putExtra("category", menuItem.getCommand());
                            intent2.putExtra("data", menuItem.getParams());
                            if (activity != null) {
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent2);
                            }
                        }
                    }
                } catch (Exception ex) {
                    this.menuId = -1;
                }
            } else {
                this.menuId = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Prefers the saved application context when no host activity is set. Otherwise it falls back
     * to the current activity's context, and finally to the host activity's. The last branch
     * dereferences `activity`, so at least one of the three must have been set by `init`, a
     * lifecycle callback or `startTrackingAppsflyer`.
     */
    public static Context getApplicationContext() {
        return (activity == null && applicationContext != null) ?
                applicationContext
                : (activity == null && currentActivity != null ?
                currentActivity.getApplicationContext()
                : activity.getApplicationContext());
    }

    /**
     * The host must forward its own `onActivityResult` here; results are routed by request code to
     * the login, payment or dashboard handlers. Each handler's exceptions are printed and ignored,
     * and unknown codes are dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult:" + "requestCode=" + requestCode + ";resultCode=" + resultCode);
        switch (requestCode) {
            case 0:
                try {

                    GoogleAuthManager.getInstance().onActivityResult(requestCode, resultCode, data);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case ZaloSDK.LOGIN_REQUEST_CODE:
                try {
                    Log.d(TAG, "ResultCode: " + resultCode);
                    ZaloSDK.Instance.onActivityResult(activity, requestCode, resultCode, data);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case CmdPayment.REQUEST_CODE:
                try {
                    CmdPayment.getInstance().handleResult(activity, requestCode, resultCode, data);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case CmdDashboard.REQUEST_CODE:
                try {
                    CmdDashboard.getInstance().handleResult(activity, requestCode, resultCode, data);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            // 888 is the request code the overlay permission dialog uses when it opens system
            // settings. Returning re-checks the permission, so the dialog appears again while the
            // permission is still missing.
            case 888:
                try {
                    requestOverlayPermission(activity);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;

            // These request codes are all handed to `FacebookManager` with the original arguments.
            case 64206:
            case 64207:
            case 64210:
            case 64213:
                try {
                    FacebookManager.getInstance().onActivityResult(requestCode, resultCode, data);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reapplies immersive sticky full-screen flags every time the host window regains focus, on
     * API 19 and above only. Losing focus does nothing.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onWindowFocusChanged(boolean hasFocus) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasFocus) {
                // SDK 19 and higher
                activity.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The branch order matters. With no game config it only starts a fetch, and that fetch resumes
     * `handleLogin` only when a token already exists, so a user who is not logged in must call
     * `login` again afterwards. When a token exists, nothing happens. Otherwise it opens the login
     * form in `CaldaZaActivity`.
     */
    public void login() {
        try {
            Log.i(TAG, "login");
            if (GameConfigManager.getInstance().getGameConfig() == null) {
                getGameInfoRemote();
                Log.d(TAG, "login: config null");
            } else if (isLoggedIn()) {
                Log.d(TAG, "login: logged in");
            } else {
                // Resetting `loginProcessDone` makes `logout` a no-op until the post-login hello
                // finishes. The float button is hidden and stays suppressed until a queue step
                // sets `shouldShowFloatButton` again.
                loginProcessDone = false;
                shouldShowFloatButton = false;
                CaldaZaHelper.hideFloatButton();
                if (isLoggedIn() == false && activity != null) {
                    Intent intent = new Intent(activity, CaldaZaActivity.class);
                    // The login screen gets a one-item action array pointing at the user URL, a
                    // header bar that never auto-hides and no side menu.
                    intent.putExtra(CaldaZaActivity.KEY_DATA, "[{'action':'" + Constants.URL_USER + "'}]");
                    intent.putExtra(CaldaZaActivity.KEY_ENABLE_AUTOHIDE_HEADER_BAR, false);//khong bi an ten
                    intent.putExtra(CaldaZaActivity.KEY_ENABLE_SIDE_MENU, false);//khong co side menu
                    intent.putExtra(CaldaZaActivity.KEY_IS_LOGIN_FORM, true);

                    activity.startActivity(intent);

                    try {
                        AppsFlyerLib.getInstance().trackEvent(currentActivity.getApplicationContext(), "open_login", null);
                        new Thread(new Runnable() {
                            public void run() {
                                EventClientManager.getInstance(activity).saveEventClient("normal", "open_login", null);
                            }
                        }).start();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (offerWall.isShowing()) {
                        offerWall.close();
                    }
                } else {
                    handleLogin();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Becomes true when the hello banner's callback runs or when `logout(true)` forces it; `login`
     * sets it back to false, and `logout()` acts only while it is true.
     */
    private boolean loginProcessDone = false;

    /**
     * Forces the done flag so the logout below always runs; `handleLogin` uses this when the
     * post-auth fetch fails.
     */
    private void logout(boolean forceLogout) {
        loginProcessDone = true;
        logout();
    }

    /**
     * Ignored until the login flow has finished, as tracked by `loginProcessDone`. Otherwise it
     * starts the server logout task, hides the float button, and records the logout in AppsFlyer
     * and on a background event-client thread.
     */
    public void logout() {
        try {
            if (loginProcessDone == false) {
                Log.d(TAG, "logout: login not done");
            } else {
                Log.i(TAG, "logout");
                new LogoutTask().execute();
                CaldaZaHelper.hideFloatButton();
                // Clearing the queue stops popups from the old session from showing. Removing the
                // dismiss-time and hide preferences resets the float button's 24-hour dismissal
                // rule for the next user.
                queuePopups.clear();
                Preference.remove(activity, "shared_pref_float_button_dismiss_time");
                Preference.remove(currentActivity, "shared_pref_hide_float_button");

                AppsFlyerLib.getInstance().trackEvent(currentActivity.getApplicationContext(), "event_logout", null);
                new Thread(new Runnable() {
                    public void run() {
                        EventClientManager.getInstance(activity).saveEventClient("end", "event_logout", null);
                    }
                }).start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Checks run in order: config loaded (otherwise fetch), dashboard enabled, user logged in.
     * Only when all pass does it hide the float button, open the dashboard screen and track
     * "open_dashboard".
     */
    public void dashboard() {
        try {
            Log.i(TAG, "dashboard");
            if (GameConfigManager.getInstance().getGameConfig() == null) {
                getGameInfoRemote();
            } else if (!Utils.isDashboardEnabled(CaldaZaSDK.activity)) {
                Log.i(TAG, "Dashboard is disabled");
            } else if (!isLoggedIn()) {
                Toast.makeText(activity, "You must login first", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    CaldaZaHelper.hideFloatButton();
                    Intent intent = new Intent(activity, CaldaZaActivity.class);
                    intent.putExtra(CaldaZaActivity.KEY_IS_DASHBOARD_FORM, true);
                    activity.startActivity(intent);

                    AppsFlyerLib.getInstance().trackEvent(currentActivity.getApplicationContext(), "open_dashboard", null);
                    new Thread(new Runnable() {
                        public void run() {
                            EventClientManager.getInstance(activity).saveEventClient("normal", "open_dashboard", null);
                        }
                    }).start();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (offerWall.isShowing()) {
                    offerWall.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Receives the "data" extra of a "dashboard" broadcast. Any parse failure is caught by the
     * outer handler, so nothing opens.
     */
    private void dashboard(String data) throws JSONException {
        try {
            Log.i(TAG, "dashboard:" + data.toString());
            if (GameConfigManager.getInstance().getGameConfig() == null) {
                getGameInfoRemote();
            } else if (!Utils.isDashboardEnabled(CaldaZaSDK.activity)) {
                Log.i(TAG, "Dashboard is disabled");
            } else if (!isLoggedIn()) {
                Toast.makeText(activity, "You must login first", Toast.LENGTH_SHORT).show();
            } else {
                CaldaZaHelper.hideFloatButton();
                Intent intent = new Intent(activity, CaldaZaActivity.class);
                // A top-level array is forwarded unchanged. An object such as
                // {"items":[…],"enable_side_menu":false} forwards only its "items" array, keeps
                // auto-hide at its default of true and turns the side menu off. An object with no
                // "items" throws, and nothing is opened.
                if (isJsonArray(data)) {
                    intent.putExtra(CaldaZaActivity.KEY_DATA, data);

                } else {
                    JSONObject jsonData = new JSONObject(data);
                    boolean autohideHeaderBar = true;
                    if (jsonData.has("autohide_header_bar")) {
                        autohideHeaderBar = jsonData.getBoolean("autohide_header_bar");
                    }
                    boolean enableSideMenu = true;
                    if (jsonData.has("enable_side_menu")) {
                        enableSideMenu = jsonData.getBoolean("enable_side_menu");
                    }
                    intent.putExtra(CaldaZaActivity.KEY_DATA, jsonData.getJSONArray("items").toString());
                    intent.putExtra(CaldaZaActivity.KEY_ENABLE_AUTOHIDE_HEADER_BAR, autohideHeaderBar);
                    intent.putExtra(CaldaZaActivity.KEY_ENABLE_SIDE_MENU, enableSideMenu);
                }
                intent.putExtra(CaldaZaActivity.KEY_IS_DASHBOARD_FORM, true);

                activity.startActivity(intent);

                try {
                    AppsFlyerLib.getInstance().trackEvent(currentActivity.getApplicationContext(), "open_dashboard", null);
                    new Thread(new Runnable() {
                        public void run() {
                            EventClientManager.getInstance(activity).saveEventClient("normal", "open_dashboard", null);
                        }
                    }).start();
                } catch (Exception ex) {
                }

                if (offerWall.isShowing()) {
                    offerWall.close();
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Public hook for custom events: sends the name and values to AppsFlyer and, on a background
     * thread, to the event client as a "normal" event. The same map object goes to both.
     */
    public void customizeTracking(final Activity activity, final String nameEvent, final HashMap<String, Object> elementValue) {
        try {
            AppsFlyerLib.getInstance().trackEvent(activity.getApplicationContext(), nameEvent, elementValue);
            new Thread(new Runnable() {
                public void run() {
                    EventClientManager.getInstance(activity).saveEventClient("normal", nameEvent, elementValue);
                }
            }).start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Returns true only when the first JSON value in the string is an array. Text that cannot be
     * tokenized, including an empty string, yields false after the exception is logged.
     */
    private boolean isJsonArray(String strData) {
        boolean isJSONArray = false;

        try {
            isJSONArray = new JSONTokener(strData).nextValue() instanceof JSONArray;
            Log.d(TAG, "isJSONArray: " + isJSONArray);
        } catch (JSONException e) {
            Log.d(TAG, "isJSONArray: catch exception");
            e.printStackTrace();
        }
        return isJSONArray;
    }

    /**
     * Opens the payment form with no state query parameter.
     */
    public void payment() {
        payment(null);
    }

    /**
     * Has the same config and login gates as `dashboard`, except that it does not check whether
     * the dashboard is enabled.
     */
    public void payment(String state) {
        try {
            Log.i(TAG, "payment:" + state);
            if (GameConfigManager.getInstance().getGameConfig() == null) {
                getGameInfoRemote();
            } else if (!isLoggedIn()) {
                Toast.makeText(activity, "You must login first", Toast.LENGTH_SHORT).show();
            } else {
                CaldaZaHelper.hideFloatButton();
                String url = Constants.URL_PAYMENT;
                if (!TextUtils.isEmpty(state)) {
                    // A non-empty state is appended unencoded; for example, "abc" produces
                    // URL_PAYMENT + "?state=abc". Null or "" leaves the base URL unchanged.
                    url += "?state=" + state;
                }
                Log.d(TAG, url);
                Intent intent = new Intent(activity, CaldaZaActivity.class);
                intent.putExtra(CaldaZaActivity.KEY_DATA, "[{'action':'" + url + "'}]");
                intent.putExtra(CaldaZaActivity.KEY_ENABLE_AUTOHIDE_HEADER_BAR, false);
                intent.putExtra(CaldaZaActivity.KEY_ENABLE_SIDE_MENU, false);
                intent.putExtra(CaldaZaActivity.KEY_IS_PAYMENT_FORM, true);
                activity.startActivity(intent);
                AppsFlyerLib.getInstance().trackEvent(currentActivity.getApplicationContext(), "open_form_payment", null);
                new Thread(new Runnable() {
                    public void run() {
                        EventClientManager.getInstance(activity).saveEventClient("normal", "open_form_payment", null);
                    }
                }).start();
                if (offerWall.isShowing()) {
                    offerWall.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns a two-element array of VIP label and VIP image. With label "Gold" and image "a.png"
     * the result is {"Gold", "a.png"}. A null image blanks both entries to "". If user info is
     * missing, the exception is swallowed and both entries stay null.
     */
    public String[] funShow() {
        String[] vip = new String[2];
        try {
            UserInfo.User user = GameConfigManager.getInstance().getUserInfo().getUser();
            if (user.getVip() != null) {
                vip[0] = user.getVip();
            }
            if (user.getVipImage() != null) {
                vip[1] = user.getVipImage();
            } else {
                vip[0] = "";
                vip[1] = "";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return vip;
    }


    /**
     * Opens the URL in the back-button dialog fragment once config and login checks pass; it has
     * no dashboard-enabled check.
     */
    public void topRankUrl(String url) {
        try {
            if (GameConfigManager.getInstance().getGameConfig() == null) {
                getGameInfoRemote();
            } else if (!isLoggedIn()) {
                Toast.makeText(activity, "You must login first", Toast.LENGTH_SHORT).show();
            } else {
                showFragmentHaveBackButton(url, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the URL in the social dialog fragment under the same config and login gates.
     */
    public void customUrl(String url) {
        try {
            if (GameConfigManager.getInstance().getGameConfig() == null) {
                getGameInfoRemote();
            } else if (!isLoggedIn()) {
                Toast.makeText(activity, "You must login first", Toast.LENGTH_SHORT).show();
            } else {
                showFragment(url, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True while one of the web dialog fragments opened here is on screen; it holds back the float
     * button, popup ads and gcm badge updates until the dialog is dismissed.
     */
    boolean isShowSocialDialog = false;

    /**
     * Null or empty URLs only log. If a fragment tagged "tag_fragment" already exists, the new URL
     * is loaded into it instead of stacking a second dialog. Otherwise a new dialog fragment is
     * added.
     */
    private void showFragment(String url, boolean isEncrypted) {
        try {
            if (url == null || url.equals("")) {
                Log.d(TAG, "url null");
            } else {
                FragmentManager fm = activity.getFragmentManager();
                CaldaZaSocialDialogFragment fr = (CaldaZaSocialDialogFragment) fm.findFragmentByTag("tag_fragment");

                CaldaZaHelper.hideFloatButton();
                isShowSocialDialog = true;
                if (fr == null) {
                    CaldaZaSocialDialogFragment fr_ = new CaldaZaSocialDialogFragment(new MUrl(url, isEncrypted));

                    // On dismiss the float button returns, unless the user chose to hide it or the
                    // dashboard is disabled. It is told whether the hello banner is up.
                    fr_.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            isShowSocialDialog = false;
                            if (!isShowSocialDialog && !Preference.getBoolean(activity, "shared_pref_hide_float_button", false) && Utils.isDashboardEnabled(CaldaZaSDK.activity)) {
                                CaldaZaHelper.showFloatButton(true, isShowingHello);
                            }
                        }
                    });

                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    fragmentTransaction.add(fr_, "tag_fragment");
                    // `commitAllowingStateLoss` lets this run even after the host has saved its
                    // instance state, where a normal commit would throw `IllegalStateException`.
                    fragmentTransaction.commitAllowingStateLoss();
                } else {
                    try {
                        fr.loadUrlWithMobHeaders(new MUrl(url, isEncrypted));
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Works like `showFragment` but uses the back-button fragment type. It shares the same
     * "tag_fragment" tag, so only one of the two dialogs is tracked at a time.
     */
    private void showFragmentHaveBackButton(String url, boolean isEncrypted) {
        try {
            if (url == null || url.equals("")) {
                Log.d(TAG, "url null");
            } else {
                FragmentManager fm = activity.getFragmentManager();
                CaldaZaHaveBackButtonFragment fr = (CaldaZaHaveBackButtonFragment) fm.findFragmentByTag("tag_fragment");
                CaldaZaHelper.hideFloatButton();
                isShowSocialDialog = true;
                if (fr == null) {
                    CaldaZaHaveBackButtonFragment fr_ = new CaldaZaHaveBackButtonFragment(new MUrl(url, isEncrypted));
                    fr_.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            isShowSocialDialog = false;
                            if (!isShowSocialDialog && !Preference.getBoolean(activity, "shared_pref_hide_float_button", false) && Utils.isDashboardEnabled(CaldaZaSDK.activity)) {
                                CaldaZaHelper.showFloatButton(true, isShowingHello);
                            }
                        }
                    });
                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    fragmentTransaction.add(fr_, "tag_fragment");
                    fragmentTransaction.commitAllowingStateLoss();
                } else {
                    try {
                        fr.loadUrlWithMobHeaders(new MUrl(url, isEncrypted));
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Public close: closes the dashboard and immediately continues the popup queue.
     */
    public void close() {
        close(true);
    }

    /**
     * Broadcasts "dashboard_close" and queues a float-button step so the button comes back after
     * the dashboard closes. Callers that pass false, such as the login wrapper and the
     * notification step, drive the queue themselves or clear it.
     */
    private void close(boolean check) {
        try {
            // Send local broadcast to close dashbord
            Intent i = new Intent("com.caldaza.broadcast");
            i.putExtra("category", "dashboard_close");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(i);
            queuePopups.add(POPUP_FLOAT_BUTTON);
            if (check)
                showPopup();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves the selected character on the server with a background task and copies the role and
     * area ids and names into the event client, so later events carry them.
     */
    public void setUserConfig(String mAreaId, String mAreaName, String mRoleId, String mRoleName) {
        try {
            Log.i(TAG, "setUserConfig: area_id=" + mAreaId + ";role_id=" + mRoleId + ";area_name=" + mAreaName + ";role_name=" + mRoleName);
            new SaveCharacterTask(mAreaId, mAreaName, mRoleId, mRoleName).execute();
            EventClientManager.getInstance(activity).setCaldazaRoleId(mRoleId);
            EventClientManager.getInstance(activity).setCaldazaRoleName(mRoleName);
            EventClientManager.getInstance(activity).setCaldazaAreaId(mAreaId);
            EventClientManager.getInstance(activity).setCaldazaAreaName(mAreaName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Login state depends only on a non-empty access token in the config manager; null or "" both
     * count as logged out.
     */
    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(GameConfigManager.getInstance().getAccessToken());
    }


    /**
     * Requires network first and creates the offer wall lazily. The screen opens only when config
     * is loaded, the dashboard is enabled and the user is logged in.
     */
    private void showOfferWall() {
        try {
            if (!Utils.isOnline(activity)) {
                Toast.makeText(activity, activity.getResources().getString(R.string.error_network), Toast.LENGTH_LONG).show();
            } else {
                if (offerWall == null) {
                    offerWall = new OfferWallFragment(activity);
                }


                if (GameConfigManager.getInstance().getGameConfig() == null) {
                    getGameInfoRemote();
                } else if (!Utils.isDashboardEnabled(CaldaZaSDK.activity)) {
                    Log.i(TAG, "Dashboard is disabled");
                } else {
                    if (!isLoggedIn()) {
                        Toast.makeText(activity, "You must login first", Toast.LENGTH_SHORT).show();
                    } else {
                        CaldaZaHelper.hideFloatButton();
                        Intent intent = new Intent(activity, CaldaZaActivity.class);
                        intent.putExtra(CaldaZaActivity.KEY_DATA, "offerwall");
                        activity.startActivity(intent);

                        if (offerWall.isShowing()) {
                            offerWall.close();
                        }
                    }
                    // The ad listener is attached even when the not-logged-in toast is shown;
                    // closing the offer wall broadcasts "float_button" so the button can be
                    // re-evaluated.
                    offerWall.setAdListener(new AdListener() {

                        @Override
                        public void onAdOpened() {
                            CaldaZaHelper.hideFloatButton();
                        }

                        @Override
                        public void onAdLoadedError(int errorCode, String msg) {
                        }

                        @Override
                        public void onAdLoaded() {
                        }

                        @Override
                        public void onAdClosed() {
                            Intent intent = new Intent("com.caldaza.broadcast");
                            intent.putExtra("category", "float_button");
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                        }
                    });
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fetches user info after authentication and stores it. On success it passes the account id
     * and token to `mListener`, whose wrapper starts the post-login popup queue. On failure it
     * forces a logout and reports error 10000.
     */
    private void handleLogin() {

        try {

            new GetInfoAfterAuthenTask(new GetInfoAfterAuthenTask.Listener() {
                @Override
                public void onSuccess(UserInfo userInfo) {
                    try {

                        GameConfigManager.getInstance().setUserInfo(userInfo);


                        if (userInfo != null) {
                            String accountId = GameConfigManager.getInstance().getUserInfo().getUser().getAccountId();
                            String accessToken = GameConfigManager.getInstance().getAccessToken();
                            // The listener here is always the wrapper built by
                            // `setCaldaZaListener`, so this single call drives the hello banner,
                            // ads, push registration and the app's own callback.
                            mListener.onLoginSuccessful(accountId, accessToken);
                            if (userInfo.isEnableTimer()) {
                                // Timer settings are saved only when the server enables the timer;
                                // the timer data is stored as a JSON string produced by Gson.
                                FloatButtonTimerHelper.enableFloatButtonTimer(activity, userInfo.isEnableTimer());
                                FloatButtonTimerHelper.saveFloatButtonTimer(activity, new Gson().toJson(userInfo.getTimerData()));
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    logout(true);
                    mListener.onError(10000, "Unable to login to CaldaZa server");
                }
            }).execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Public entry that lets outside code continue the popup queue.
     */
    public void callShowPopup() {
        showPopup();
    }

    /**
     * Handles one popup tag per call. Each step either recurses or waits for a callback (hello
     * hidden, dialog cancelled, ad loaded) to call back in, so the queue advances one item at a
     * time. An empty queue or a showing hello banner stops it immediately.
     */
    private void showPopup() {

        if (queuePopups == null || queuePopups.isEmpty() || isShowingHello) {
            return;
        }

        // A pending deep-link menu item takes priority. It is broadcast and cleared, and the
        // method returns without removing the queue head, so the queued popup is handled on the
        // next call.
        if (menuId > 0) {
            MobMenuItem menuItem = GameConfigManager.getInstance().getMobMenu().getMobMenuItemById(menuId);
            menuId = -1;
            if (menuItem != null) {
                try {

                    Intent intent2 = new Intent("com.caldaza.broadcast");
                    intent2.putExtra("category", menuItem.getCommand());
                    intent2.putExtra("data", menuItem.getParams());
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent2);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return;
            }
        }

        try {
            // Get first item in queue
            final String popup = queuePopups.get(0);
            Log.d(TAG, "Show popup: " + popup);
            queuePopups.remove(0);

            if (POPUP_HELLO.equalsIgnoreCase(popup)) {

                // After a login `countShowHello` is 1, so the banner shows. `showHello` raises it
                // to 2 and `hideHello` to 3, which makes any later hello entry in this session
                // skip the banner. When skipped, nothing recurses, and the rest of the queue waits
                // for the next `showPopup` call.
                if (countShowHello < 2) {
                    showHello(activity, 4000, new Runnable() {

                        @Override
                        public void run() {
                            // Callback after hide hello
                            loginProcessDone = true;
                            showPopup();
                            Log.d(TAG, "showHello 3:");
                        }
                    });
                }

            } else if (POPUP_ACCOUNT.equalsIgnoreCase(popup)) {

                // The dialog is built on the UI thread of the current activity but bound to the
                // host activity. A previous dialog is dismissed first, so only one exists. The
                // queue resumes one second after the cancel button is pressed.
                CaldaZaSDK.currentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        } catch (Exception ex) {
                        }
                        dialog = new CaldaZaUpgradeDialog(CaldaZaSDK.activity);
                        dialog.setCancelable(false);
                        dialog.setOnCancelClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Utils.hideLoading();
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        showPopup();
                                    }
                                }, 1000);
                            }
                        });
                        dialog.show();
                    }
                });
            } else if (POPUP_NTFS.equalsIgnoreCase(popup)) {

                // Picks the highest-priority menu item among the ids with pending notifications.
                // The comparison is strict, so ties keep the earlier item; for priorities [3, 7,
                // 7] the item at index 1 wins.
                ArrayList<Integer> ids = NotificationUtils.getNtfs(getApplicationContext());
                ArrayList<MobMenuItem> menuItems = GameConfigManager.getInstance().getMobMenu().getMobMenuItemsByIds(ids);
                if (menuItems.size() > 0 && !menuItems.isEmpty()) {
                    MobMenuItem menuItem = menuItems.get(0);
                    for (int i = 1; i < menuItems.size(); i++) {
                        if (menuItems.get(i).getPriority() > menuItem.getPriority()) {
                            menuItem = menuItems.get(i);
                            Log.e(TAG, "menuItem value:" + menuItem);
                        }
                    }
                    // `close(false)` queues a float-button step without processing it. The chosen
                    // command is broadcast 500 ms later; with no matching item, the plain
                    // dashboard opens instead after the same delay.
                    close(false);
                    final MobMenuItem fMenuItem = menuItem;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            Intent intent2 = new Intent("com.caldaza.broadcast");
                            intent2.putExtra("category", fMenuItem.getCommand());
                            intent2.putExtra("data", fMenuItem.getParams());
                            LocalBroadcastManager.getInstance(CaldaZaSDK.getApplicationContext()).sendBroadcast(intent2);
                        }
                    }, 500);
                } else {
                    close(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dashboard();
                        }
                    }, 500);
                }
            } else if (POPUP_FLOAT_BUTTON.equalsIgnoreCase(popup)) {

                // Allows the float button again and asks the receiver to re-evaluate it, then
                // moves on to the next queue entry at once.
                shouldShowFloatButton = true;
                Intent intent = new Intent("com.caldaza.broadcast");
                intent.putExtra("category", "float_button");
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

                showPopup();

            } else if (POPUP_ADS.equalsIgnoreCase(popup)) {
                Log.d(TAG, "go inside POPUP_ADS");

                // The popup ad is created lazily. The real show decision waits one second, while
                // `showPopup` recurses immediately, so the rest of the queue does not wait for the
                // ad.
                shouldShowFloatButton = true;
                if (popupAd == null) {
                    popupAd = new PopupAd(activity);

                    if (adStatus != StatusAd.AD_LOADING || adStatus != StatusAd.AD_OPENED) {
                        popupAd.loadAd();
                    }
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "showPopup Ads");
                        // Without overlay permission, or while the upgrade dialog, offer wall or a
                        // web dialog is on screen, the ad tag is appended back to the queue and
                        // shown only on a later `showPopup` call. If the user is logged out or the
                        // ad is not loaded, it is dropped.
                        if (!Utils.canDrawOverApp(activity)) {
                            queuePopups.add(POPUP_ADS);
                        } else if (isLoggedIn() && adStatus == StatusAd.AD_LOADED) {
                            if (dialog != null) {
                                if (!dialog.isShowing()) {
                                    if (!offerWall.isShowing()) {
                                        if (!isShowSocialDialog) {
                                            adStatus = StatusAd.AD_SHOWING;
                                            popupAd.show();
                                        } else {
                                            queuePopups.add(POPUP_ADS);
                                        }

                                    } else {
                                        queuePopups.add(POPUP_ADS);
                                    }

                                } else {
                                    queuePopups.add(POPUP_ADS);
                                }

                            } else {
                                if (!offerWall.isShowing()) {
                                    if (!isShowSocialDialog) {
                                        adStatus = StatusAd.AD_SHOWING;
                                        popupAd.show();
                                    } else {
                                        queuePopups.add(POPUP_ADS);
                                    }

                                } else {
                                    queuePopups.add(POPUP_ADS);
                                }
                            }
                        }
                    }
                }, 1000);
                showPopup();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Always holds the wrapper created in `setCaldaZaListener` (the default one from `init` or the
     * app's); it stays null until one of them runs.
     */
    private CaldaZaListener mListener;

    CaldaZaListener mDefaultListener = new CaldaZaListener() {

        @Override
        public void onLoginSuccessful(String accountID, String accessToken) {
            try {
                AppsFlyerLib.getInstance().setCustomerUserId(GameConfigManager.getInstance().getUserInfo().getUser().getUserId());
                Log.d(TAG, "onLoginSuccessful: appsflyer UID: " + AppsFlyerLib.getInstance().getAppsFlyerUID(CaldaZaSDK.getApplicationContext()));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            AppsFlyerLib.getInstance().trackEvent(currentActivity.getApplicationContext(), "af_login", null);
            new Thread(new Runnable() {
                public void run() {
                    EventClientManager.getInstance(activity).saveEventClient("start", "af_login", null);
                }
            }).start();
        }

        @Override
        public void onPaySuccessful(String userId, String orderId,
                                    String orderProduct, String orderInfo, String orderTime,
                                    String platformPrice, String gamePrice, String state, String game_role_id, String game_area_id,
                                    String is_sandbox) {
            try {
                double revenue = 0.01 * Double.parseDouble(platformPrice);
                final HashMap<String, Object> eventValue = new HashMap<String, Object>();
                eventValue.put("af_revenue", revenue);
                eventValue.put("af_content_type", "category_rev");
                eventValue.put("af_content_id", "123456");
                eventValue.put("af_currency", "USD");
                eventValue.put("af_order_id", orderId);
                AppsFlyerLib.getInstance().trackEvent(currentActivity.getApplicationContext(), "af_purchase", eventValue);
                new Thread(new Runnable() {
                    public void run() {
                        EventClientManager.getInstance(activity).saveEventClient("normal", "af_purchase", eventValue);
                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(int errorCode, String message) {
            try {
                Log.d(TAG, "onError CaldaZaListener: " + message);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Wraps the app's listener. Each callback first does the SDK's own tracking and popup work,
     * then forwards to the app. Calling this again replaces the previous wrapper entirely.
     */
    public void setCaldaZaListener(final CaldaZaListener listener) {
        mListener = new CaldaZaListener() {

            @Override
            public void onPaySuccessful(String userId, String orderId,
                                        String orderProduct, String orderInfo, String orderTime,
                                        String platformPrice, String gamePrice, String state, String game_role_id, String game_area_id,
                                        String is_sandbox) {
                try {
                    // platform_price is treated as hundredths. For example, "12345" gives revenue
                    // 123.45, reported as USD. A non-numeric price throws inside the try, so no
                    // purchase event is tracked, but the app listener is still called.
                    double revenue = 0.01 * Double.parseDouble(platformPrice);
                    final HashMap<String, Object> eventValue = new HashMap<String, Object>();
                    eventValue.put("af_revenue", revenue);
                    eventValue.put("af_content_type", "category_rev");
                    eventValue.put("af_content_id", "123456");
                    eventValue.put("af_currency", "USD");
                    eventValue.put("af_order_id", orderId);
                    AppsFlyerLib.getInstance().trackEvent(currentActivity.getApplicationContext(), "af_purchase", eventValue);
                    new Thread(new Runnable() {
                        public void run() {
                            EventClientManager.getInstance(activity).saveEventClient("normal", "af_purchase", eventValue);
                        }
                    }).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                listener.onPaySuccessful(userId, orderId, orderProduct, orderInfo, orderTime, platformPrice, gamePrice, state, game_role_id, game_area_id, is_sandbox);
                // Stops the next host resumes from loading popup ads; it is re-enabled when the
                // host activity is destroyed.
                isShowAds = false;
            }

            @Override
            public void onLoginSuccessful(String accountID, String accessToken) {
                try {
                    AppsFlyerLib.getInstance().setCustomerUserId(GameConfigManager.getInstance().getUserInfo().getUser().getUserId());
                    Log.d(TAG, "onLoginSuccessful: appsflyer UID: " + AppsFlyerLib.getInstance().getAppsFlyerUID(CaldaZaSDK.getApplicationContext()));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    // Resetting the counter to 1 lets exactly one hello banner show for this
                    // login, as traced in `showPopup`.
                    countShowHello = 1;
                    Log.i(TAG, "OnLoginListener::onLoginSuccessful");
                    Log.i(TAG, "accountID = " + accountID);
                    String userID = GameConfigManager.getInstance().getUserInfo().getUser().getUserId();
                    if (userID != null) {
                        AdsManager.setUserId(userID);
                        EventClientManager.getInstance(getApplicationContext());
                        EventClientManager.setUserId(userID);
                    }

                    // `close(false)` adds a float-button entry, but the clear that follows removes
                    // it, so only the entries queued below remain.
                    close(false);
                    CaldaZaHelper.hideFloatButton();
                    queuePopups.clear();
                    // The queue order is fixed. For a user with hello type 2 and a pending
                    // notification it becomes HELLO, ACCOUNT, NTFS, FLOAT_BUTTON, and ADS is
                    // appended later when an ad finishes loading.
                    queuePopups.add(POPUP_HELLO);
                    UserInfo.UserDaily userDaily = GameConfigManager.getInstance().getUserInfo().getUserDaily();
                    // Check for upgrades
                    if (userDaily.getTypeHello() >= 2) {
                        // ShowUserInfo.
                        queuePopups.add(POPUP_ACCOUNT);
                    }

                    // Check for notifications
                    if (NotificationUtils.hasNtf(activity)) {
                        queuePopups.add(POPUP_NTFS);
                    }
                    // Show float button and others
                    queuePopups.add(POPUP_FLOAT_BUTTON);

                    // The ad load is requested before the queue starts, so its `onAdLoaded`
                    // callback can append an ADS entry behind the steps already queued.
                    doLoadPopupAds();
                    showPopup();

                    CaldaZaHelper.updateFloatButtonMenu();
                    CaldaZaGCMIntentService.register(activity);

                    try {
                        AppsFlyerLib.getInstance().trackEvent(currentActivity.getApplicationContext(), "af_login", null);
                        new Thread(new Runnable() {
                            public void run() {
                                EventClientManager.getInstance(getApplicationContext()).saveEventClient("start", "af_login", null);
                            }
                        }).start();
                    } catch (Exception ex) {
                    }
                    listener.onLoginSuccessful(accountID, accessToken);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Any exception during this setup skips the app's `onLoginSuccessful` and
                    // reports error code -1 with the exception message instead.
                    listener.onError(-1, ex.getMessage());
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                try {
                    Log.d(TAG, "onError CaldaZaListener: " + message);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Errors are always forwarded, even if logging fails.
                listener.onError(errorCode, message);
            }
        };
    }

    /**
     * Lifecycle of the popup ad. `doLoadPopupAds` moves it to AD_LOADING, the ad listener sets
     * AD_OPENED, AD_LOADED, AD_ERROR or AD_CLOSED, and the queue sets AD_SHOWING just before
     * showing.
     */
    private enum StatusAd {
        AD_INIT, AD_LOADING, AD_OPENED, AD_LOADED, AD_CLOSED, AD_ERROR, AD_SHOWING
    }

    /**
     * Counts hello banner shows and hides; the wrapper resets it to 1 on each login, and
     * `showPopup` shows the banner only while it is below 2.
     */
    private int countShowHello = 0;

    /**
     * Only AD_INIT, AD_CLOSED and AD_ERROR allow a new load, so one ad is loaded or shown at a
     * time.
     */
    private StatusAd adStatus = StatusAd.AD_INIT;

    /**
     * Does nothing unless the "shared_pref_show_ads" preference is true and the ad object exists;
     * it is created once the config fetch succeeds. When a load is already in progress or done, it
     * only advances the popup queue.
     */
    private void doLoadPopupAds() {
        try {
            boolean showAds = Preference.getBoolean(activity, "shared_pref_show_ads", false);
            if (showAds && popupAd != null) {
                if (adStatus != StatusAd.AD_LOADING && adStatus != StatusAd.AD_OPENED && adStatus != StatusAd.AD_SHOWING && adStatus != StatusAd.AD_LOADED) {
                    popupAd.loadAd();
                    adStatus = StatusAd.AD_LOADING;
                    Log.d(TAG, "Ads loading....");
                    popupAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdOpened() {
                            Log.d(TAG, "onAdOpened ");
                            adStatus = StatusAd.AD_OPENED;
                        }

                        @Override
                        public void onAdLoadedError(int errorCode, String errorMessage) {
                            Log.d(TAG, "Load ad error: " + errorMessage);
                            adStatus = StatusAd.AD_ERROR;
                        }

                        @Override
                        public void onAdLoaded() {
                            Log.d(TAG, "Ads loaded!");
                            // A loaded ad enqueues an ADS step and nudges the queue; the step
                            // itself decides whether showing is possible right now.
                            adStatus = StatusAd.AD_LOADED;
                            queuePopups.add(POPUP_ADS);
                            showPopup();
                        }

                        @Override
                        public void onAdClosed() {
                            Log.d(TAG, "onAdClosed");
                            adStatus = StatusAd.AD_CLOSED;
                        }
                    });
                } else {
                    showPopup();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns false only while the upgrade dialog exists and is showing; errors while checking
     * keep the result true.
     */
    private boolean isShowPopupUpgrade() {
        boolean result = true;
        if (dialog != null) {
            try {
                if (dialog.isShowing()) {
                    result = false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    private boolean accelerometerPresent;
    private SensorManager sensorManager;
    private Sensor accelerometerSensor;

    /**
     * Clears the float button's dismissal preferences and asks for it to be shown again when the
     * device is flipped face down. Registered only while the host activity is resumed.
     */
    private SensorEventListener accelerometerListener = new SensorEventListener() {

        private float oldZ;

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                float z_value = event.values[2];
                // Triggers when z turns negative after a positive reading. For example, old 9.8
                // and new -9.7 give a negative product with z below zero. The starting value 0
                // gives a product of 0, so the first reading never triggers, and turning face up
                // (negative to positive) never triggers either.
                if (z_value < 0 && oldZ * z_value < 0) {//lat dien thoai
                    Preference.remove(activity, "shared_pref_float_button_dismiss_time");
                    Preference.remove(activity, "shared_pref_hide_float_button");
                    Intent intent = new Intent("com.caldaza.broadcast");
                    intent.putExtra("category", "float_button");
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                }
                oldZ = z_value;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

    };

    private Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        // This TAG shadows the outer one, so these callbacks log under the interface's simple
        // name.
        private final String TAG = Application.ActivityLifecycleCallbacks.class
                .getSimpleName();


        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            try {
                Log.i(TAG, "onActivityCreated:" + activity.getClass().getSimpleName());
                // Every lifecycle event that updates `currentActivity` keeps it pointing at the
                // activity that changed state most recently.
                currentActivity = activity;

                // When the host activity is created from an intent carrying "link" or "url", the
                // deep-link screen is opened with the action array that `init` prepared.
                if (activity.equals(CaldaZaSDK.activity)) {

                    Intent intent = CaldaZaSDK.activity.getIntent();
                    if (intent != null) {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            String link = intent.getExtras().getString("link");
                            String url = intent.getExtras().getString("url");
                            if (link != null || url != null) {
                                Intent intentCaldazaActivity = new Intent(CaldaZaSDK.activity, CaldaZaActivity.class);
                                intentCaldazaActivity.putExtra(CaldaZaActivity.KEY_DATA, deeplinkData);
                                CaldaZaSDK.activity.startActivity(intentCaldazaActivity);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            try {
                Log.i(TAG, "onActivityStarted:" + activity.getClass().getSimpleName());
                currentActivity = activity;
                if (activity.equals(CaldaZaSDK.activity)) {
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            try {
                Log.i(TAG, "onActivityResumed:" + activity.getClass().getSimpleName());
                currentActivity = activity;
                // Host resume restarts everything that pause stopped: a config fetch if still
                // missing, the overlay check in validation mode, the local receiver, cookie sync,
                // a float-button re-check, any pending popup, ad loading and the flip sensor.
                if (activity.equals(CaldaZaSDK.activity)) {
                    Log.d(TAG, "menu-id onActivityResumed:" + menuId);

                    Game gameConfig = GameConfigManager.getInstance().getGameConfig();
                    if (gameConfig == null) {
                        getGameInfoRemote();
                    }
                    if (isShowNotiMode) {
                        requestOverlayPermission(CaldaZaSDK.activity);
                    }

                    // Paired with the unregister in `onActivityPaused`, so dashboard, float-button
                    // and gcm broadcasts are handled only while the host activity is in the
                    // foreground.
                    LocalBroadcastManager.getInstance(getApplicationContext())
                            .registerReceiver(mMessageReceiver,
                                    new IntentFilter("com.caldaza.broadcast"));
                    // Start sync cookie
                    CookieSyncManager.getInstance().startSync();

                    Intent intent = new Intent("com.caldaza.broadcast");
                    intent.putExtra("category", "float_button");
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

                    Log.d(TAG, "shouldShowPopup:" + shouldShowPopup);
                    if (shouldShowPopup) {
                        showPopup();
                        shouldShowPopup = false;
                    }

                    Log.e(TAG, "isShowAds: " + isShowAds);
                    // Ads load on resume only for logged-in users, when no payment has happened
                    // since the host was created, and while the upgrade dialog is not showing.
                    if (isLoggedIn() && isShowAds && isShowPopupUpgrade()) {
                        Log.e(TAG, "Go inside :" + isShowAds + ", isShowPopupUpgrade():" + isShowPopupUpgrade());
                        doLoadPopupAds();//popup ads
                    }

                    //Register accerlerometer
                    if (accelerometerPresent) {
                        sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
                    }
                }


            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @SuppressLint("InlinedApi")
		private void requestReadExternalPermission() {		
        	boolean grantedReadStorage = PermissionUtils.hasPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE);
    		if(!grantedReadStorage){
    			PermissionUtils.requestPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE);
    		}        	
		}

		// Every activity pause hides the notification float button. Only the host's pause stops
		// the sensor and cookie sync and detaches the local receiver.
		@Override
        public void onActivityPaused(Activity activity) {
            try {
                Log.i(TAG, "onActivityPaused:" + activity.getClass().getSimpleName());
                currentActivity = activity;
                hideNotiFloatButton();

                // Pausing `CaldaZaActivity` sets `justResumeFromMobActivity` for a 500 ms window,
                // then a delayed runnable clears it.
                if (activity.getClass().getSimpleName().equalsIgnoreCase("CaldaZaActivity")) {
                    justResumeFromMobActivity = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                justResumeFromMobActivity = false;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }, 500);
                }

                if (activity.equals(CaldaZaSDK.activity)) {
                    //Unregister accerlerometer
                    if (accelerometerPresent) {
                        sensorManager.unregisterListener(accelerometerListener);
                    }

                    CaldaZaHelper.hideFloatButton();
                    CookieSyncManager.getInstance().stopSync();
                    LocalBroadcastManager.getInstance(getApplicationContext())
                            .unregisterReceiver(mMessageReceiver);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }


        }

        @Override
        public void onActivityStopped(Activity activity) {
            try {
                Log.i(TAG, "onActivityStopped:" + activity.getClass().getSimpleName());
                // Only the host's stop hides the float button; other activities stopping leave it
                // alone.
                if (activity.equals(CaldaZaSDK.activity)) {
                    CaldaZaHelper.hideFloatButton();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        // Host destruction closes the session: an "end" event for logged-in users, push teardown,
        // removal of the global receiver registered in `init`, and clearing of the hide preference
        // so the float button can appear on the next launch.
        @Override
        public void onActivityDestroyed(Activity activity) {
            try {
                Log.i(TAG, "onActivityDestroyed:" + activity.getClass().getSimpleName());
                if (activity.equals(CaldaZaSDK.activity)) {
                    if (isLoggedIn()) {
                        EventClientManager.getInstance(activity).saveEventClient("end", null, null);
                    }

                    // `isShowAds` is restored here unless the host itself is `CaldaZaActivity` or
                    // `FacebookActivity`.
                    if (
                            !activity.getClass().getSimpleName().equals("CaldaZaActivity")
                                    && !activity.getClass().getSimpleName().equals("FacebookActivity")

                            ) {
                        isShowAds = true;
                    }

                    Log.i(TAG, "removeAllCookie");
                    CaldaZaGCMIntentService.destroy(CaldaZaSDK.activity);
                    // Unregister local broadcast
                    LocalBroadcastManager.getInstance(getApplicationContext())
                            .unregisterReceiver(mGlobalMessageReceiver);

                    Preference.remove(activity, "shared_pref_hide_float_button");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


        @Override
        public void onActivitySaveInstanceState(Activity activity,
                                                Bundle outState) {
            try {
                if (activity.equals(CaldaZaSDK.activity)) {
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    };
    boolean isUpgradeDialog = false;
    /**
     * Listens at application level; only landscape or portrait changes matter, and they trigger a
     * float-button broadcast so the receiver can re-evaluate the button after rotation.
     */
    private ComponentCallbacks mComponentCallbacks = new ComponentCallbacks() {

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            try {
                Log.d(TAG, "onConfigurationChanged");
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    Log.d(TAG, "onConfigurationChanged : " + newConfig.orientation);
                    // Send local broadcast to move float button (if any)
                    Intent intent = new Intent("com.caldaza.broadcast");
                    intent.putExtra("category", "float_button");
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onLowMemory() {
        }
    };

    // LocalBroadcast
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Local receiver for UI requests, active only while the host is resumed. The
            // "category" extra selects the action, and a missing category is ignored.
            Log.d(TAG, "BroadcastReceiver::onReceive");
            try {
                String category = intent.getStringExtra("category");
                Log.e(TAG, "category:" + category);

                if (category != null) {
                    if ("dashboard".equalsIgnoreCase(category)) {
                        String data = intent.getStringExtra("data");
                        if (!TextUtils.isEmpty(data)) {
                            try {
                                dashboard(data);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            dashboard();
                        }
                    } else if ("float_button".equalsIgnoreCase(category)) {
                        try {
                            String msg = intent.getStringExtra("message");
                            Log.d(TAG, "message:" + msg);
                            // A "hide" message always hides the button. Any other message shows it
                            // only if config is loaded, the user is logged in, the offer wall and
                            // web dialogs are closed, the dashboard is enabled, a queue step
                            // allowed the button and the mini menu is not opening.
                            if ("hide".equalsIgnoreCase(msg)) {
                                CaldaZaHelper.hideFloatButton();
                            } else {
                                Log.d(TAG, "alo alo : " + Utils.isDashboardEnabled(activity));
                                if (GameConfigManager.getInstance().getGameConfig() != null && isLoggedIn() && !offerWall.isShowing() && Utils.isDashboardEnabled(CaldaZaSDK.activity) && shouldShowFloatButton && !isShowSocialDialog && !CaldaZaHelper.isStartShowMiniMenu()) {
                                    Log.d(TAG, "vao day");
                                    if (GameConfigManager.getInstance().isHasUnreadNotifications() && !Preference.getBoolean(activity, "shared_pref_hide_float_button", false)) {
                                        CaldaZaHelper.notifyFloatButton();
                                    }

                                    // Calculate time that should show float button
                                    long currentTimeMilisecond = Calendar.getInstance().getTimeInMillis();
                                    // -1 means the button was never dismissed, so it shows at
                                    // once. Otherwise the elapsed time must reach 24 hours. For
                                    // example, a dismissal 25 hours ago gives 90,000,000 ms ≥
                                    // 86,400,000, so the button shows and the stored time is
                                    // cleared; after 10 hours it stays hidden.
                                    long dismissTime = Preference.getLong(activity, "shared_pref_float_button_dismiss_time", -1);
                                    if (dismissTime < 0 && !isShowSocialDialog) {
                                        Log.d(TAG, "Xin chao " + dismissTime);
                                        Preference.remove(activity, "shared_pref_hide_float_button");
                                        // The first argument is true only when the button is not
                                        // already visible.
                                        CaldaZaHelper.showFloatButton(!CaldaZaHelper.isShowingFloatButton(), isShowingHello);
                                    } else {

                                        long totalTime = currentTimeMilisecond - dismissTime;
                                        LogUtils.log(activity, TAG, String.format("total time float button dismissed: %s hours", (totalTime / (60L * 60L * 1000L))));

                                        if (totalTime >= TIMEOUT_DISMISS_FLOAT_BUTTON && !isShowSocialDialog) {

                                            Log.d(TAG, "Xin chao 1 ");
                                            Preference.remove(activity, "shared_pref_hide_float_button");

                                            CaldaZaHelper.showFloatButton(!CaldaZaHelper.isShowingFloatButton(), isShowingHello);
                                            Preference.remove(activity, "shared_pref_float_button_dismiss_time");
                                        }
                                        Log.d(TAG, "vao day hooo");
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    } else if ("gcm".equalsIgnoreCase(category)) {
                        try {
                            // A push message updates the float-button badge under the same screen
                            // conditions as above, except for the `shouldShowFloatButton` flag. It
                            // then may show the timer, play the stored GIF, or fetch new GIF
                            // frames and play them.
                            if (GameConfigManager.getInstance().getGameConfig() != null &&
                                    isLoggedIn() && !offerWall.isShowing() && Utils.isDashboardEnabled(CaldaZaSDK.activity) && !isShowSocialDialog && !CaldaZaHelper.isStartShowMiniMenu()) {
                                if (!Preference.getBoolean(activity, "shared_pref_hide_float_button", false)) {
                                    CaldaZaHelper.notifyFloatButton();
                                }

                            }

                            if (intent.getBooleanExtra("show-timer", false)) {
                                CaldaZaHelper.showTimer();
                            }
                            if (intent.getBooleanExtra("play_gif", false)) {
                                GifHelper.playGif(activity);
                            }

                            if (intent.hasExtra("gif_data")) {
                                String gifDataString = intent.getStringExtra("gif_data");
                                GifHelper.fetchFramesImage(activity, GifData.parse(gifDataString));
                                GifHelper.playGif(activity);
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if ("mobOpenOfferWall".equalsIgnoreCase(category)) {
                        // Offer wall, fan page, group and browser commands come from menu items or
                        // pages; the last three pass the raw "data" extra to the dashboard command
                        // handler.
                        showOfferWall();
                    } else if ("mobOpenFanPage".equalsIgnoreCase(category)) {
                        try {
                            String params = intent.getStringExtra("data");
                            CmdDashboard.getInstance().mobOpenFBFanpage(activity, params);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if ("mobOpenGroup".equalsIgnoreCase(category)) {
                        try {
                            String params = intent.getStringExtra("data");
                            CmdDashboard.getInstance().mobOpenFBGroup(activity, params);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if ("mobOpenBrowser".equalsIgnoreCase(category)) {
                        try {
                            String params = intent.getStringExtra("data");
                            CmdDashboard.getInstance().mobOpenBrowser(activity, params);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if ("CaldaZaUpgradeDialog.btnUpgradeInfo".equalsIgnoreCase(category)) {
                        // Only marks the queue as pending; `showPopup` runs on the next host
                        // resume.
                        shouldShowPopup = true;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    // Global LocalBroadcast: login, payment and reload events
    private BroadcastReceiver mGlobalMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Global receiver active for the whole session: "login" re-runs the post-auth fetch,
            // "payment" reports success or failure through `mListener`, and "reload" flags
            // `CaldaZaActivity` to reload.
            Log.d(TAG, "GlobalMessageReceiver::onReceive");
            try {
                String category = intent.getStringExtra("category");
                Log.d(TAG, "GlobalMessageReceiver::onReceive " + category);

                if (category != null) {
                    if ("login".equalsIgnoreCase(category)) {
                        handleLogin();
                    } else if ("payment".equalsIgnoreCase(category)) {
                        // A missing or false "status" is treated as a failed payment and reported
                        // as error 10002 with the "message" extra.
                        boolean success = intent.getBooleanExtra("status", false);
                        if (success) {
                            String userId = intent.getStringExtra("user_id");
                            String orderId = intent.getStringExtra("order_id");
                            String orderProduct = intent.getStringExtra("order_product");
                            String orderInfo = intent.getStringExtra("order_info");
                            String orderTime = intent.getStringExtra("order_time");
                            String platformPrice = intent.getStringExtra("platform_price");
                            String gamePrice = intent.getStringExtra("game_price");
                            String state = intent.getStringExtra("state");
                            String game_role_id = intent.getStringExtra("game_role_id");
                            String game_area_id = intent.getStringExtra("game_area_id");
                            String is_sandbox = intent.getStringExtra("is_sandbox");
                            mListener.onPaySuccessful(userId, orderId, orderProduct, orderInfo, orderTime, platformPrice, gamePrice, state, game_role_id, game_area_id, is_sandbox);
                        } else {
                            String message = intent.getStringExtra("message");
                            mListener.onError(10002, message);
                        }
                    } else if ("reload".equalsIgnoreCase(category)) {
                        CaldaZaActivity.shouldReload = true;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Keeps the overlay request dialog from stacking when resumes and activity results both call
     * for it; it is reset when the user taps the positive button.
     */
    private boolean isDialogRequestShowing = false;

    /**
     * Acts only in validation mode with an activity present. When permission is missing it shows
     * the request dialog, unless one is already showing. When permission is granted it shows the
     * notification float button and asks for a float-button re-check.
     */
    private void requestOverlayPermission(final Activity activity) {
        try {
            if (activity != null && isShowNotiMode) {
                if (!isGrantedPermission(activity)) {
                    if (!isDialogRequestShowing) {
                        showDialogRequestOverlayPermission();
                    }
                } else {
                    showNotiFloatButton();
                    Intent intent = new Intent("com.caldaza.broadcast");
                    intent.putExtra("category", "float_button");
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the Material light alert theme on Lollipop and above and the default theme below. The
     * dialog cannot be cancelled, so the only way out is the positive button.
     */
    private void showDialogRequestOverlayPermission() {
        try {
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(activity);
            }
            builder.setTitle(activity.getString(R.string.attention))
                    .setMessage(activity.getString(R.string.overlay_messeage))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = null;

                            // The overlay settings screen exists only from Marshmallow on; the
                            // package URI opens this app's own entry there.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + activity.getPackageName()));
                            }
                            dialog.dismiss();
                            isDialogRequestShowing = false;
                            // The result comes back with code 888, which `onActivityResult` routes
                            // to `requestOverlayPermission` to check again.
                            activity.startActivityForResult(intent, 888);
                        }
                    })
                    .setCancelable(false)
                    .setIcon(activity.getApplicationInfo().icon)
                    .show();
            // Set after `show()` returns, so a second call during the same resume sees the dialog
            // as showing.
            isDialogRequestShowing = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only one config fetch runs at a time: a previous fetch that is still uncancelled is
     * cancelled before a new one starts. Config-gated public calls, host resumes and the failure
     * dialog's retry all route here.
     */
    private void getGameInfoRemote() {
        try {
            if (mGetInfoBeforeAuthenTask != null && !mGetInfoBeforeAuthenTask.isCancelled()) {
                mGetInfoBeforeAuthenTask.cancel(true);
            }
            mGetInfoBeforeAuthenTask = new GetInfoBeforeAuthenTask(new GetInfoBeforeAuthenTask.Listener() {
                @Override
                public void onSuccess(Game gameConfig, boolean isValidationMode) {
                    Log.e("THAM DINH CONFIG:", isValidationMode + "-----------");
                    // Validation mode only ever turns `isShowNotiMode` on; a later non-validation
                    // response does not turn it off.
                    if (isValidationMode) {
                        isShowNotiMode = true;
                        requestOverlayPermission(activity);
                    }
                    // Save game
                    if (gameConfig == null) {
                        onGetGameInfoRemoteFailed();
                    } else {
                        GameConfigManager.getInstance().setGameConfig(gameConfig);

                        // Each successful fetch creates a fresh offer wall and popup ad, replacing
                        // earlier ones, while `adStatus` keeps its current value.
                        offerWall = new OfferWallFragment(activity);
                        popupAd = new PopupAd(activity);

                        // An existing token resumes the login flow automatically, so a user who
                        // logged in earlier gets the post-login popups once config arrives.
                        if (isLoggedIn()) {
                            handleLogin();
                        }
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    t.printStackTrace();
                    onGetGameInfoRemoteFailed();

                }
            });
            mGetInfoBeforeAuthenTask.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The dialog cannot be dismissed. Retry starts a new fetch, and Exit sends the user to the
     * home screen without finishing the host activity.
     */
    private void onGetGameInfoRemoteFailed() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(Utils.getContextThemeWrapper(activity));
            builder.setCancelable(false);
            builder.setMessage(Res.string(activity, R.string.unable_to_connect));
            builder.setPositiveButton(Res.string(activity, R.string.retry),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            getGameInfoRemote();
                        }
                    }
            );
            builder.setNegativeButton(Res.string(activity, R.string.exit),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_HOME);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        }
                    }
            );
            builder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the hello banner for the default duration with nothing run afterwards.
     */
    public void showHello(final Activity activity) {
        showHello(activity, DEFAULT_HELLO_TIMEOUT, null);
    }

    /**
     * Adds a banner greeting the user to the activity's content view and schedules its removal.
     * Once the banner hides it runs `afterHideRunnable`, which is how `showPopup` continues the
     * queue. It returns immediately for a null activity or while another banner is showing.
     */
    public void showHello(final Activity activity, final long duration,
                          final Runnable afterHideRunnable) {
        try {
            if (activity == null || isShowingHello) return;
            // User info must already be loaded; if it is missing, the exception is caught below
            // and neither the banner nor the hide timer is scheduled.
            final String username = GameConfigManager.getInstance()
                    .getUserInfo().getUser().getUserName();
            Log.i(TAG, "showHello:" + username);
            activity.runOnUiThread(new Runnable() {
                @SuppressLint("InflateParams")
                public void run() {
                    try {
                        Utils.hideLoading();
                        ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content);
                        LayoutInflater inflater = LayoutInflater.from(activity);
                        helloView = inflater.inflate(R.layout.layout_processing, null);
                        ImageView img = (ImageView) helloView.findViewById(R.id.imv_loading);
                        Drawable imgDrawable = Res.drawable(activity, R.drawable.logo_sm);
                        img.setImageDrawable(imgDrawable);
                        TextView tv = (TextView) helloView.findViewById(R.id.txt_status);
                        tv.setText(Res.string(activity, R.string.hello) + ", " + username);

                        try {
                            UserInfo.UserDaily userDaily = GameConfigManager.getInstance().getUserInfo().getUserDaily();
                            String title = userDaily.getTitle();//THUONG HELLO DAILY
                            int coin = userDaily.getCoin();

                            // The reward row appears only for a positive daily coin count, shown
                            // as "+" followed by the number; any error reading daily data leaves
                            // the row as the layout defines it.
                            if (coin > 0) {
                                helloView.findViewById(R.id.layout_mobcoin).setVisibility(View.VISIBLE);

                                TextView tvMobCoinActivity = (TextView) helloView.findViewById(R.id.txt_mobcoin_activity);
                                tvMobCoinActivity.setText(title);

                                TextView tvMobCoin = (TextView) helloView.findViewById(R.id.txt_mobcoin_value);
                                tvMobCoin.setText("+" + coin);
                            } else {
                                helloView.findViewById(R.id.layout_mobcoin).setVisibility(View.GONE);
                            }
                        } catch (Exception ex) {
                        }
                        rootView.addView(helloView);
                        helloView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.top_in));
                        // The flag and counter change only after the view is attached on the UI
                        // thread, not when this method is called.
                        isShowingHello = true;
                        countShowHello++;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // The handler binds to the calling thread's looper. The hide fires 500 ms after the
            // requested duration, so the 4000 ms used by `showPopup` keeps the banner up for about
            // 4500 ms.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideHello(activity, true);
                    // Run callback after hide hello
                    if (afterHideRunnable != null) {
                        afterHideRunnable.run();
                    }
                }
            }, 500 + duration);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Clears the showing flag and bumps the counter at once, before any animation finishes, so
     * `showPopup` can continue right away.
     */
    public void hideHello(final Activity activity, boolean isAnimated) {
        isShowingHello = false;
        countShowHello++;
        if (isAnimated) {
            try {
                // Animate and remove hello view
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.top_out);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                // Do nothing
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                                // Do nothing
                            }

                            // The view is removed only when the slide-out animation ends, so it
                            // stays attached while it animates.
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content);
                                rootView.removeView(helloView);
                            }
                        });
                        helloView.startAnimation(animation);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                // Remove hello view
                ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content);
                rootView.removeView(helloView);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public String getAppsflyerDevKey() {
        return appsflyerDevKey;
    }

    /**
     * Stores the key and starts AppsFlyer only when it is non-empty; the key and sender id are
     * trimmed before use.
     */
    public void setAppsflyerDevKey(Activity activity, String appsflyerDevKey, String gcmSenderId) {

        this.appsflyerDevKey = appsflyerDevKey;
        if (!appsflyerDevKey.isEmpty()) {
            initAppsflyer(activity, appsflyerDevKey.trim(), gcmSenderId.trim());
        }
    }

    /**
     * Saves the application context, so `getApplicationContext` works even before `init`, then
     * reads the dev key and sender id from string resources and starts tracking.
     */
    public void startTrackingAppsflyer(final Activity activity) {
        try {

            applicationContext = activity.getApplicationContext();

            String appsflyerDevKey = activity.getString(R.string.appsflyer_dev_key);
            String gcmSenderId = activity.getString(R.string.gcm_sender_id);

            this.appsflyerDevKey = appsflyerDevKey;
            this.gcmSenderId = gcmSenderId;
            setAppsflyerDevKey(activity, this.appsflyerDevKey, this.gcmSenderId);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Avoids adding a second notification float button when one is already showing.
     */
    private void showNotiFloatButton() {
        if (!CaldaZaHelper.isShowingNotiFloatButton()) {
            CaldaZaHelper.showNotiFloatButton();
            Log.e("noti", "not excute--------------------------------");
        }
    }

    private void hideNotiFloatButton() {
        CaldaZaHelper.hideNotiFloatButton();
        Log.e("NotiButton", "Hiding");
    }

    /**
     * Below Marshmallow overlay permission is granted at install time, so this returns true
     * without asking `Settings`.
     */
    public boolean isGrantedPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    private void showPermissionDrawOverlay(final Context context) {
        AlertDialog builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle("Permission denied")
                .setMessage("Without this permission the app is unable to start. Are you sure you want to deny this permission?")
                .setPositiveButton("SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + context.getPackageName()));
                        }
                        ((Activity) context).startActivityForResult(intent, overlayPermissionRequestCode());

                    }
                })
                .setNegativeButton("I'M SURE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((Activity) context).finish();
                    }
                })
                .setCancelable(false)
                .create();
        builder.show();
    }

    private int overlayPermissionRequestCode() {
        return OVERLAY_PERMISSION_REQ_CODE;
    }
}
