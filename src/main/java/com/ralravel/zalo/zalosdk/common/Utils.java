/*
 * Stateless static helpers for the SDK's screens and device reports: resource and view lookups,
 * keyboard hiding, facts about the device, network and battery, AES encryption, bitmap shaping and
 * number formatting. The methods share nothing. Most device queries catch their own failures and
 * return a fixed fallback such as "", "none" or "unknown" instead of throwing.
 */
package com.ralravel.zalo.zalosdk.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ralravel.zalo.zalosdk.core.log.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.security.MessageDigest;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Utils {

	public static int getResourceId(Context ctx, String name, String type) {
		// Returns 0 when the package has no resource of that name and type.
		return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
	}

	/**
	 * The national number as it is shown after "(+code) ": the trunk prefix 0 is dropped, so
	 * "0912345678" gives "912345678".
	 */
	public static String getFormatStringPhoneNumber(String phone, String countryCode) {
		// Null gives "". Whitespace is trimmed first and then every leading zero goes, so " 00912"
		// also gives "912".
		if (phone == null) return "";
		String p = phone.trim();
		while (p.startsWith("0")) {
			p = p.substring(1);
		}
		return p;
	}

	public static void hideSoftKeyboard(Activity activity) {
		try {
			View focus = activity.getCurrentFocus();
			if (focus != null) {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
			}
		} catch (Exception e) {
			Log.e(e);
		}
	}

	/** Touching the view, or any view inside it that is not a text field, hides the keyboard. */
	public static void setupUIHideKeyBoard(final Activity activity, View view) {
		if (view == null) return;
		// Text fields are skipped, so touching one never hides the keyboard. Every other view
		// loses any OnTouchListener it had before.
		if (!(view instanceof EditText)) {
			view.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					hideSoftKeyboard(activity);
					// Returning false leaves the touch unconsumed, so clicks and scrolling still
					// work.
					return false;
				}
			});
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Recurses into every descendant, so it is called on the root once the layout exists;
			// views added later get no listener.
			for (int i = 0; i < group.getChildCount(); i++) {
				setupUIHideKeyBoard(activity, group.getChildAt(i));
			}
		}
	}

	/** "wifi", "mobile", ... as the active network's type, "none" without one. */
	public static String getConnectionType(Context ctx) {
		try {
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info == null || !info.isConnected()) return "none";
			return info.getTypeName().toLowerCase(Locale.US);
		} catch (Exception e) {
			Log.e(e);
			return "unknown";
		}
	}

	public static String getDeviceModel() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	/** The VM's heap limit in MB. */
	public static String getHeapSize() {
		// Integer division of a byte count: a limit of 268435456 bytes gives "256".
		return String.valueOf(Runtime.getRuntime().maxMemory() / (1024 * 1024));
	}

	public static int getScreenWidth(Context ctx) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}

	public static int getScreenHeight(Context ctx) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		return dm.heightPixels;
	}

	/** "" without the phone permission or a device id. */
	public static String getIMEI(Context ctx) {
		try {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			String id = tm.getDeviceId();
			return id == null ? "" : id;
		} catch (Exception e) {
			Log.v("Utils", "no imei: %s", e.getMessage());
			// A thrown error, such as a refused phone permission, gives "" just as a null id does.
			return "";
		}
	}

	public static String getTimeZoneString() {
		return TimeZone.getDefault().getID();
	}

	public static String getCPUInfo() {
		// Gives, for example, "<hardware> [arm64-v8a, armeabi-v7a] x8" on eight cores.
		return Build.HARDWARE + " " + Arrays.toString(Build.SUPPORTED_ABIS) + " x" + Runtime.getRuntime().availableProcessors();
	}

	/** The battery's charge in percent, as the kernel reports it; "" where it can't be read. */
	public static String getBatteryInfo() {
		try (BufferedReader bf = new BufferedReader(new FileReader("/sys/class/power_supply/battery/capacity"))) {
			// On an empty file readLine returns null, and the NullPointerException falls into the
			// catch; the reader is closed either way.
			return bf.readLine().trim();
		} catch (Exception e) {
			return "";
		}
	}

	/** AES of the UTF-8 data, keyed by the first 16 bytes of the key's SHA-256. */
	public static byte[] encrypt(String key, String data) throws Exception {
		// Hashing turns a key of any length into 32 bytes, and keeping the first 16 gives an
		// AES-128 key.
		byte[] k = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")), 16);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"));
		// PKCS5 padding always adds 1 to 16 bytes, so 20 bytes of data give 32 bytes and 16 bytes
		// also give 32. No IV is produced, so decrypting needs only the same key string.
		return cipher.doFinal(data.getBytes("UTF-8"));
	}

	public static boolean hasPermissionInManifest(Context ctx, String permission) {
		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_PERMISSIONS);
			// Checks only what the manifest requests, not what the user granted. The match is
			// exact and case-sensitive.
			return info.requestedPermissions != null && Arrays.asList(info.requestedPermissions).contains(permission);
		} catch (Exception e) {
			Log.e(e);
			return false;
		}
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		if (bitmap == null) return null;
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The corner radius is an eighth of the shorter side: 400x300 gives 37.5.
		float radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 8f;
		paint.setAntiAlias(true);
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		// SRC_IN keeps the source bitmap only where the rounded rectangle was painted, so the
		// corners outside it stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables without an intrinsic size, such as plain colors, report -1 and are clamped to
		// a 1x1 bitmap.
		int w = Math.max(drawable.getIntrinsicWidth(), 1);
		int h = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	public static void setTextViewContent(Activity activity, int id, String text) {
		View v = activity.findViewById(id);
		// A missing id, or a view that is not a TextView, is ignored.
		if (v instanceof TextView) {
			((TextView) v).setText(text);
		}
	}

	/** Grouped by thousands with dots, as amounts in VND are written: 1500000 gives "1.500.000". */
	public static String longToStringNoDecimal(long value) {
		// US grouping uses commas, which are then swapped for dots: -2500 gives "-2.500" and 999
		// stays "999".
		return NumberFormat.getIntegerInstance(Locale.US).format(value).replace(',', '.');
	}

	public static float convertDpToPixel(float dp, Context context) {
		// The result is not rounded: 16 dp at density 2.0 gives 32.0.
		return dp * context.getResources().getDisplayMetrics().density;
	}
}
