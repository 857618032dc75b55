/*
 * Unrelated static helpers: the dashboard flag from the game config, a network check, the overlay
 * permission check, and a dialog theme wrapper.
 */
package com.caldaza.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.ContextThemeWrapper;

import com.caldaza.component.GameConfigManager;
import com.caldaza.model.Game;

public class Utils {
    /** The game config's dashboard flag; false before the config came. */
    public static boolean isDashboardEnabled(Activity activity) {
        Game game = GameConfigManager.getInstance().getGameConfig();
        return game != null && game.isDashboardEnabled();
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Having no ConnectivityManager or no active network both count as offline. Otherwise the
        // result is whether the active network is connected right now.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The SDK's callers hide a loading dialog here; nothing in the SDK shows one, so there is none to hide. */
    public static void hideLoading() {
    }

    public static boolean canDrawOverApp(Context context) {
        // Before Android 6.0 (API 23) the overlay permission comes with the manifest, so only
        // newer versions ask Settings.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static Context getContextThemeWrapper(Context context) {
        // Dialogs built from this context use the Material light alert-dialog theme, whatever the
        // host activity's theme is.
        return new ContextThemeWrapper(context, android.R.style.Theme_Material_Light_Dialog_Alert);
    }
}
