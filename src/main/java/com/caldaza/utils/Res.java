/*
 * Shortcuts for loading a string or a drawable by resource id; the drawable is resolved against
 * the given context's theme.
 */
package com.caldaza.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class Res {
    public static String string(Context context, int id) {
        return context.getString(id);
    }

    public static Drawable drawable(Context context, int id) {
        return context.getResources().getDrawable(id, context.getTheme());
    }
}
