/*
 * Keeps all float-button state in static fields tied to CaldaZaSDK.activity, the activity
 * currently hosting the SDK; every entry point returns early when it is null. showFloatButton
 * inflates or reuses one button per activity, adds it to the content frame at the saved margins
 * and rebuilds the mini menu. Its touch listener tells drags from taps, and a tap toggles the
 * menu, whose rows send local broadcasts. The timer and frame animations run on a main-thread
 * Handler, while the noti button is a separate view added through the application's WindowManager
 * and tracked only by its field.
 */
package com.caldaza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldaza.component.GameConfigManager;
import com.caldaza.model.MobMenuItem;
import com.caldaza.utils.FloatButtonTimerHelper;
import com.caldaza.utils.NotificationUtils;
import com.caldaza.utils.Preference;
import com.caldaza.utils.Utils;

import java.util.List;
import java.util.Locale;

/**
 * The float button over the game's screen: it can be dragged, a tap opens the mini menu of the
 * SDK's menu items, "Ẩn" dismisses it; it shows a badge, a countdown and frames. The noti button
 * of validation mode floats over other apps and needs their permission.
 */
public class CaldaZaHelper {
    private static final String TAG = CaldaZaHelper.class.getSimpleName();
    /**
     * Main-looper handler, so the timer and frame-restore runnables touch views on the UI thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The button inflated for the last activity passed to button(); it counts as shown exactly
     * while it has a parent.
     */
    private static View floatButton;
    /**
     * Rebuilt by every updateFloatButtonMenu; while still null, a tap on the button opens nothing.
     */
    private static LinearLayout miniMenu;
    /**
     * True from showMiniMenu until hideMiniMenu, so the button's click knows whether to open or
     * close the menu.
     */
    private static boolean startShowMiniMenu = false;
    /**
     * Non-null exactly while the noti button is meant to be on screen: set before the add, cleared
     * on failure and on hide.
     */
    private static View notiButton;

    /**
     * Reuses the button only when it was inflated for this activity; a different activity gets a
     * fresh one, and the field then points to it.
     */
    private static View button(final Activity activity) {
        if (floatButton != null && floatButton.getContext() == activity) {
            return floatButton;
        }
        floatButton = LayoutInflater.from(activity).inflate(R.layout.caldaza_float_button, null);
        floatButton.setOnTouchListener(new View.OnTouchListener() {
            // Per-gesture state: raw touch point and margins at ACTION_DOWN, and whether the
            // gesture has become a drag.
            private float downX, downY;
            private int startLeft, startTop;
            private boolean moved;

            public boolean onTouch(View v, MotionEvent event) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        downY = event.getRawY();
                        startLeft = lp.leftMargin;
                        startTop = lp.topMargin;
                        moved = false;
                        // Consuming DOWN is what makes the view receive the MOVE and UP events of
                        // the same gesture.
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        int dx = (int) (event.getRawX() - downX), dy = (int) (event.getRawY() - downY);
                        // A drag starts once either axis passes 10 px and stays a drag for the
                        // rest of the gesture. With down at (100, 300) and margins (0, 200), a
                        // move to (104, 305) changes nothing; a move to (150, 290) sets margins
                        // (50, 190).
                        moved |= Math.abs(dx) > 10 || Math.abs(dy) > 10;
                        if (moved) {
                            // Margins are kept non-negative, so the button cannot be pushed past
                            // the left or top edge; right and bottom are not limited.
                            lp.leftMargin = Math.max(0, startLeft + dx);
                            lp.topMargin = Math.max(0, startTop + dy);
                            v.setLayoutParams(lp);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (moved) {
                            // Saved as longs, read back by showFloatButton as the next starting
                            // position.
                            Preference.save(activity, "shared_pref_float_button_x", (long) lp.leftMargin);
                            Preference.save(activity, "shared_pref_float_button_y", (long) lp.topMargin);
                        } else {
                            // A gesture that never moved past 10 px counts as a tap and goes
                            // through the click listener below.
                            v.performClick();
                        }
                        return true;
                }
                // Other actions, such as ACTION_CANCEL, are not consumed and change nothing.
                return false;
            }
        });
        floatButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (startShowMiniMenu) hideMiniMenu();
                else showMiniMenu(activity);
            }
        });
        return floatButton;
    }

    private static ViewGroup content(Activity activity) {
        return (ViewGroup) activity.findViewById(android.R.id.content);
    }

    /**
     * Does nothing without a host activity, while the hello shows, or when the button already has
     * a parent; otherwise it places the button at the saved margins, defaulting to (0, 200) px,
     * and rebuilds the mini menu from the current menu items.
     */
    public static void showFloatButton(boolean animated, boolean isShowingHello) {
        final Activity activity = CaldaZaSDK.activity;
        if (activity == null || isShowingHello || isShowingFloatButton()) {
            return;
        }
        View button = button(activity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = (int) Preference.getLong(activity, "shared_pref_float_button_x", 0);
        lp.topMargin = (int) Preference.getLong(activity, "shared_pref_float_button_y", 200);
        content(activity).addView(button, lp);
        if (animated) {
            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(300);
            button.startAnimation(fadeIn);
        }
        updateFloatButtonMenu();
    }

    public static void hideFloatButton() {
        // The mini menu is removed first, so it is never left open without the button.
        hideMiniMenu();
        if (floatButton != null && floatButton.getParent() != null) {
            ((ViewGroup) floatButton.getParent()).removeView(floatButton);
        }
    }

    public static boolean isShowingFloatButton() {
        return floatButton != null && floatButton.getParent() != null;
    }

    /**
     * Shows the badge even when the button is not attached; it stays until showMiniMenu hides it.
     */
    public static void notifyFloatButton() {
        if (CaldaZaSDK.activity != null) {
            button(CaldaZaSDK.activity).findViewById(R.id.caldaza_float_badge).setVisibility(View.VISIBLE);
        }
    }

    public static boolean isStartShowMiniMenu() {
        return startShowMiniMenu;
    }

    /** Builds the mini menu again from the SDK's menu items, with "Ẩn" last. */
    public static void updateFloatButtonMenu() {
        final Activity activity = CaldaZaSDK.activity;
        if (activity == null) return;
        miniMenu = new LinearLayout(activity);
        miniMenu.setOrientation(LinearLayout.VERTICAL);
        miniMenu.setBackgroundColor(0xEE1E2A38);
        // Each item's row, when tapped, closes the menu, clears that item's notification entry and
        // broadcasts com.caldaza.broadcast with the item's command as category and its params as
        // data.
        for (final MobMenuItem item : GameConfigManager.getInstance().getMobMenu().getItems()) {
            menuRow(activity, item.getTitle(), new View.OnClickListener() {
                public void onClick(View v) {
                    hideMiniMenu();
                    NotificationUtils.removeNtf(activity, item.getId());
                    Intent intent = new Intent("com.caldaza.broadcast");
                    intent.putExtra("category", item.getCommand());
                    intent.putExtra("data", item.getParams());
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                }
            });
        }
        // The Ẩn row stores the hide flag and the dismiss time in Preference before removing the
        // button.
        menuRow(activity, "Ẩn", new View.OnClickListener() {
            public void onClick(View v) {
                Preference.save(activity, "shared_pref_hide_float_button", true);
                Preference.save(activity, "shared_pref_float_button_dismiss_time", System.currentTimeMillis());
                hideFloatButton();
            }
        });
    }

    private static void menuRow(Activity activity, String title, View.OnClickListener listener) {
        TextView row = new TextView(activity);
        row.setText(title);
        row.setTextColor(0xFFFFFFFF);
        // Padding is 12 dp across and 6 dp top and bottom, converted with the display density: at
        // density 2.0 pad is 24 px, top and bottom 12 px.
        int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad / 2, pad, pad / 2);
        row.setOnClickListener(listener);
        miniMenu.addView(row);
    }

    private static void showMiniMenu(Activity activity) {
        if (miniMenu == null || floatButton == null) return;
        // Opening the menu clears the badge.
        floatButton.findViewById(R.id.caldaza_float_badge).setVisibility(View.GONE);
        FrameLayout.LayoutParams button = (FrameLayout.LayoutParams) floatButton.getLayoutParams();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The menu opens to the right of the button, at its left margin plus its width and the
        // same top margin: margins (50, 190) and width 120 give (170, 190).
        lp.leftMargin = button.leftMargin + floatButton.getWidth();
        lp.topMargin = button.topMargin;
        content(activity).addView(miniMenu, lp);
        startShowMiniMenu = true;
    }

    private static void hideMiniMenu() {
        if (miniMenu != null && miniMenu.getParent() != null) {
            ((ViewGroup) miniMenu.getParent()).removeView(miniMenu);
        }
        startShowMiniMenu = false;
    }

    /** Shows the countdown FloatButtonTimerHelper keeps, once a second until it ends. */
    public static void showTimer() {
        final Activity activity = CaldaZaSDK.activity;
        if (activity == null) return;
        final TextView timer = (TextView) button(activity).findViewById(R.id.caldaza_float_timer);
        // Each run reads the remaining milliseconds, shows or hides the text, and posts itself
        // again a second later while time is left; at zero or below it hides the text and stops.
        handler.post(new Runnable() {
            public void run() {
                long left = FloatButtonTimerHelper.getRemainingTime(activity);
                timer.setVisibility(left > 0 ? View.VISIBLE : View.GONE);
                // Minutes are not wrapped at 60: 125000 ms shows 02:05, 3725000 ms shows 62:05.
                timer.setText(String.format(Locale.US, "%02d:%02d", left / 60000, left / 1000 % 60));
                if (left > 0) handler.postDelayed(this, 1000);
            }
        });
    }

    /** Plays the frames once on the float button's icon, then its own picture comes back. */
    public static void playFrames(List<Bitmap> frames, int duration) {
        Activity activity = CaldaZaSDK.activity;
        // An empty list returns at once, so no empty animation is set.
        if (activity == null || frames.isEmpty()) return;
        final ImageView icon = (ImageView) button(activity).findViewById(R.id.caldaza_float_icon);
        AnimationDrawable animation = new AnimationDrawable();
        for (Bitmap frame : frames) {
            animation.addFrame(new BitmapDrawable(activity.getResources(), frame), duration);
        }
        animation.setOneShot(true);
        icon.setImageDrawable(animation);
        animation.start();
        // The restore waits duration times the frame count, computed in long so the product cannot
        // overflow int: 10 frames at 80 ms restore after 800 ms.
        handler.postDelayed(new Runnable() {
            public void run() {
                icon.setImageResource(R.drawable.logo_sm);
            }
        }, (long) duration * frames.size());
    }

    public static void showNotiFloatButton() {
        final Activity activity = CaldaZaSDK.activity;
        // Needs a host activity and the draw-over-apps permission, and adds at most one button:
        // while notiButton is set, later calls return.
        if (activity == null || isShowingNotiFloatButton() || !Utils.canDrawOverApp(activity)) {
            return;
        }
        try {
            notiButton = LayoutInflater.from(activity).inflate(R.layout.caldaza_float_button, null);
            notiButton.findViewById(R.id.caldaza_float_badge).setVisibility(View.VISIBLE);
            notiButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent("com.caldaza.broadcast");
                    intent.putExtra("category", "dashboard");
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                }
            });
            // An overlay window type from Android 8 on, the phone type before it;
            // FLAG_NOT_FOCUSABLE leaves key input to the window below, and TOP|END pins the button
            // to the top end corner.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.END;
            ((WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).addView(notiButton, lp);
        } catch (Exception ex) {
            Log.e(TAG, "noti button: " + ex.getMessage());
            // Reset on failure, so isShowingNotiFloatButton reports false and a later call can try
            // again.
            notiButton = null;
        }
    }

    public static void hideNotiFloatButton() {
        if (notiButton != null) {
            try {
                ((WindowManager) notiButton.getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).removeView(notiButton);
            } catch (Exception ex) {
                Log.e(TAG, "noti button: " + ex.getMessage());
            }
            // Cleared even when removeView throws, so the button counts as hidden afterwards.
            notiButton = null;
        }
    }

    public static boolean isShowingNotiFloatButton() {
        return notiButton != null;
    }
}
