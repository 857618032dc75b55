/*
 * Registration and delivery of push messages. register() posts the push token, app key, package
 * and the logged-in user's id from a background thread that holds only the application context.
 * onHandleIntent runs once per incoming message on the service's worker thread: it records the
 * menu id with NotificationUtils and flags unread notifications, posts a notification whose tap
 * reopens the app with that menu id in the intent's data, and last sends a local broadcast on
 * com.caldaza.broadcast with category gcm and the display flags.
 */
package com.caldaza;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.caldaza.component.GameConfigManager;
import com.caldaza.standin.PushClient;
import com.caldaza.utils.Constants;
import com.caldaza.utils.NotificationUtils;
import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;

/**
 * Push: register sends this install's push token to the game server; a push message (extras
 * menu_id, title, message, show_timer, play_gif, gif_data) keeps its menu id for
 * NotificationUtils, posts a notification that opens the game on that menu item, and goes out as
 * category "gcm".
 */
public class CaldaZaGCMIntentService extends IntentService {
    private static final String TAG = CaldaZaGCMIntentService.class.getSimpleName();
    private static final String CHANNEL = "caldaza";

    public CaldaZaGCMIntentService() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    public static void register(final Context context) {
        // Only the application context is kept by the thread, so a passed-in Activity is not held
        // while the request runs.
        final Context app = context.getApplicationContext();
        // The request runs off the caller's thread; Android rejects network I/O on the main
        // thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    GameConfigManager config = GameConfigManager.getInstance();
                    HttpClientRequest http = new HttpClientRequest(HttpClientRequest.Type.POST, Constants.API_PUSH_REGISTER);
                    http.addParams("token", new PushClient(app).getToken());
                    http.addParams("app_key", config.getAppKey());
                    http.addParams("package", app.getPackageName());
                    // An empty user_id is sent when no one is logged in.
                    http.addParams("user_id", config.getUserInfo() == null ? "" : config.getUserInfo().getUser().getUserId());
                    // The response code is only logged; any failure, including one from getToken,
                    // is printed and the registration is not tried again.
                    Log.d(TAG, "push registered: " + http.getResponseCode());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /** The game's screen is gone; the push token stays registered. */
    public static void destroy(Context context) {
        Log.d(TAG, "push destroy");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent; nothing is done then.
        if (intent == null) return;
        int menuId = -1;
        try {
            // A missing or non-numeric menu_id throws NumberFormatException, leaving menuId at -1
            // with no NotificationUtils entry and no unread flag; the notification below is still
            // posted.
            menuId = Integer.parseInt(intent.getStringExtra("menu_id"));
            NotificationUtils.addNtf(this, menuId);
            GameConfigManager.getInstance().setHasUnreadNotifications(true);
        } catch (Exception ex) {
            Log.d(TAG, "push without menu id");
        }
        notify(intent.getStringExtra("title"), intent.getStringExtra("message"), menuId);

        Intent broadcast = new Intent("com.caldaza.broadcast");
        broadcast.putExtra("category", "gcm");
        // Each flag is true only for the exact string 1; the broadcast's key is show-timer, with a
        // hyphen, while the push extra is show_timer.
        broadcast.putExtra("show-timer", "1".equals(intent.getStringExtra("show_timer")));
        broadcast.putExtra("play_gif", "1".equals(intent.getStringExtra("play_gif")));
        // gif_data is copied only when the push carries it.
        if (intent.getStringExtra("gif_data") != null) {
            broadcast.putExtra("gif_data", intent.getStringExtra("gif_data"));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void notify(String title, String message, int menuId) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8 and later a notification needs a channel; creating one that already
            // exists changes nothing, so this can run on every message.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "CaldaZa", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Without a launch intent for the package, a bare MAIN intent for the package is used.
        if (open == null) open = new Intent(Intent.ACTION_MAIN).setPackage(getPackageName());
        // The data carries the menu id: menu_id 5 gives menu-id=5, and a push without one gives
        // -1.
        open.setData(Uri.parse("caldaza://push?menu-id=" + menuId));
        // menuId as request code plus the distinct data gives each menu its own PendingIntent;
        // FLAG_UPDATE_CURRENT replaces an existing one's extras, and FLAG_IMMUTABLE is required
        // for apps targeting Android 12 and later.
        PendingIntent pi = PendingIntent.getActivity(this, menuId, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        android.app.Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new android.app.Notification.Builder(this, CHANNEL)
                : new android.app.Notification.Builder(this);
        // The notification id is also menuId, so a second push for the same menu replaces the
        // first, and all pushes without a menu id share id -1.
        nm.notify(menuId, b.setSmallIcon(R.drawable.logo_sm).setContentTitle(title).setContentText(message)
                .setContentIntent(pi).setAutoCancel(true).build());
    }
}
