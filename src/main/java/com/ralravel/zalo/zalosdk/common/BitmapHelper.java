/*
 * Helpers that move pictures between forms: a content Uri becomes a downsampled, upright Bitmap, a
 * Bitmap becomes JPEG bytes, and Base64 text becomes a Bitmap again. The methods are static and
 * share no state. The last two give null when they fail, while the Uri reader throws on stream
 * errors.
 */
package com.ralravel.zalo.zalosdk.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;

import com.ralravel.zalo.zalosdk.core.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class BitmapHelper {

	/**
	 * Decodes the picture at the Uri sampled down to about maxWidth x maxHeight, turned upright as
	 * its EXIF orientation says.
	 */
	public static Bitmap handleSamplingAndRotationBitmap(Context context, Uri uri, int maxWidth, int maxHeight) throws Exception {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass reads only the picture's size. The stream it used is then spent, so each
		// later pass opens a new one.
		options.inJustDecodeBounds = true;
		InputStream in = context.getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(in, null, options);
		in.close();

		int sample = 1;
		// Doubles the sample while half the current size still reaches either limit: for 4000x3000
		// with limits 1000x1000 it stops at 4 and decodes 1000x750.
		while (options.outWidth / (sample * 2) >= maxWidth || options.outHeight / (sample * 2) >= maxHeight) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		in = context.getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();

		// A missing or unreadable EXIF block is only logged, and the picture comes back unrotated;
		// mirrored orientations also map to 0.
		int degrees = 0;
		try {
			in = context.getContentResolver().openInputStream(uri);
			int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			in.close();
			degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
					: orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
					: orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
		} catch (Exception e) {
			Log.v("BitmapHelper", "no orientation: %s", e.getMessage());
		}
		// A null bitmap here means the picture could not be decoded, and that null is what the
		// caller gets.
		if (degrees == 0 || bitmap == null) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/** JPEG bytes of the bitmap; null for none. */
	public static byte[] toByteArray(Bitmap bitmap) {
		if (bitmap == null) return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG keeps no alpha channel, so transparent pixels are not kept.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** The picture in Base64 text; null when it can't be decoded. */
	public static Bitmap b64ToImage(String b64) {
		try {
			byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (Exception e) {
			Log.e(e);
			return null;
		}
	}
}
