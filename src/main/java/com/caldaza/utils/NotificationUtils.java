/*
 * Keeps unread menu ids in Preference as one comma-joined string. Each change reads the whole
 * list, edits it and writes it back.
 */
package com.caldaza.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

/** The menu items that pushes announced and the player has not opened yet, kept as "3,7". */
public class NotificationUtils {
    private static final String KEY = "shared_pref_ntfs";

    public static ArrayList<Integer> getNtfs(Context context) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        // TextUtils.split gives no pieces for an empty string, so nothing stored means an empty
        // list. A piece that is not an integer is skipped.
        for (String id : TextUtils.split(Preference.getString(context, KEY, ""), ",")) {
            try {
                ids.add(Integer.parseInt(id.trim()));
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
        return ids;
    }

    public static boolean hasNtf(Context context) {
        return !getNtfs(context).isEmpty();
    }

    public static void addNtf(Context context, int menuId) {
        ArrayList<Integer> ids = getNtfs(context);
        // Adding an id that is already present writes nothing, so the stored list has no
        // duplicates.
        if (!ids.contains(menuId)) {
            ids.add(menuId);
            Preference.save(context, KEY, TextUtils.join(",", ids));
        }
    }

    public static void removeNtf(Context context, int menuId) {
        ArrayList<Integer> ids = getNtfs(context);
        // Integer.valueOf selects remove(Object): with [3, 7], removeNtf(7) removes the value 7,
        // whereas remove(int) would look for index 7 and throw.
        ids.remove(Integer.valueOf(menuId));
        // The list is written back even when the id was absent.
        Preference.save(context, KEY, TextUtils.join(",", ids));
    }
}
