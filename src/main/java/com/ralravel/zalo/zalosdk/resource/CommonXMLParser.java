/*
 * Keeps one lazily made instance whose init stores the application context. loadJs then reads a
 * named file through that context and prefixes it for loading into a WebView.
 */
package com.ralravel.zalo.zalosdk.resource;

import android.content.Context;

import com.ralravel.zalo.zalosdk.core.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** The payment's scripts, shipped in assets/zalosdk/, as "javascript:" URLs for a WebView. */
public class CommonXMLParser {
	private static CommonXMLParser javascript;
	private Context context;

	public static synchronized CommonXMLParser getInstanceJavascript() {
		if (javascript == null) {
			javascript = new CommonXMLParser();
		}
		return javascript;
	}

	public void init(Context ctx) {
		context = ctx.getApplicationContext();
	}

	public String loadJs(String fileName) {
		try (InputStream in = context.getAssets().open("zalosdk/" + fileName)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// Copies the file in 4 KB chunks until read reports the end of the stream.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return "javascript:" + out.toString("UTF-8");
		} catch (Exception e) {
			Log.e(e);
			return "javascript:void(0);";
		}
	}
}
