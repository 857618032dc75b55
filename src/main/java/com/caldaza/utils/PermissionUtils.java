/*
 * Checks one runtime permission against the SDK's application context and requests it from an
 * activity. The answer comes back to that activity's onRequestPermissionsResult with request code
 * 111.
 */
package com.caldaza.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.caldaza.CaldaZaSDK;

public class PermissionUtils {
    public static final int REQUEST_CODE = 111;

    public static boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(CaldaZaSDK.getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity, String permission) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_CODE);
    }
}
