/*
 * Bitmap helpers that decode and shrink an image to fit given bounds, center-crop it to a square
 * thumbnail, and JPEG-encode it into raw bytes or a Base64 string.
 */
package org.ixbetra.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class Image {

	public static Bitmap getScaleBitmap(String filePath, int maxW, int maxH) {
		// decodeFile returns null when the file is missing or cannot be decoded, and this method
		// then returns null too.
		Bitmap bitmap = BitmapFactory.decodeFile(filePath);

		if (bitmap == null)
			return null;

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// The bitmap comes back unchanged only when both sides are strictly below the limits.
		if (w < maxW && h < maxH) {
			return bitmap;
		}

		float scaleW = maxW * 1f / w;
		float scaleH = maxH * 1f / h;
		// The smaller ratio keeps the aspect and fits both bounds: 2000x1000 into 800x800 gives
		// 0.4 and 0.8, so 0.4 is used and the result is 800x400.
		float scale = scaleW < scaleH ? scaleW : scaleH;

		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);

		bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);

		return bitmap;
	}

	public static Bitmap getThumbBitmap(Bitmap bitmap, int newWidth,
			int newHeight) {
		Bitmap bm = bitmap;

		int width = bm.getWidth();
		int height = bm.getHeight();

		int length = 0;
		if (width < height) {
			length = width;
		} else {
			length = height;
		}

		// The crop square's side is the shorter edge, centered: for 400x300 the side is 300, with
		// x=50 and y=0.
		int x = (width - length) / 2;
		int y = (height - length) / 2;
		Matrix matrix = new Matrix();
		// 得到缩放比
		bm = Bitmap.createBitmap(bm, x, y, length, length, matrix, true);
		float scaleWidth = newWidth / (length * 1f);
		float scaleHeight = newHeight / (length * 1f);
		Matrix matrix1 = new Matrix();
		matrix1.postScale(scaleWidth, scaleHeight);
		// The two scale factors are applied separately, so the square is stretched to exactly
		// newWidth x newHeight; for example, 300 to 100x100 scales each axis by one third.
		return Bitmap.createBitmap(bm, 0, 0, length, length, matrix1, true);
	}

	public static byte[] bitmapToBytes(Bitmap bitmap, int quality) {
		byte[] result = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// quality is the JPEG quality passed to compress, 0 to 100 on Android.
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);

			result = baos.toByteArray();

			baos.close();
		} catch (Exception e) {
		}
		// Stays null if compression throws.
		return result;
	}

	public static String bitmapToBase64(Bitmap bitmap, int quality) {
		String result = null;
		ByteArrayOutputStream baos = null;
		try {
			// A null bitmap yields null instead of an exception.
			if (bitmap != null) {
				baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);

				byte[] bitmapBytes = baos.toByteArray();
				// Base64.DEFAULT inserts line breaks into long output.
				result = Base64.encodeToString(bitmapBytes, 0,
						bitmapBytes.length, Base64.DEFAULT);

				baos.close();
			}
		} catch (Exception e) {
		}
		return result;
	}
}
