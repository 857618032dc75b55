/*
 * Builds and sends a single HTTP request over HttpURLConnection and keeps the outcome. Callers
 * first add params and, for multipart, a file, and then read the result. The first read runs send,
 * which builds the URL or body from the params, sends it, and stores the status code and body
 * text. Every later read returns those stored values.
 */
package com.ralravel.zalo.zalosdk.core.http;

import com.ralravel.zalo.zalosdk.core.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One HTTP request: params go in the query for GET, form-encoded for POST, and as multipart
 * fields, with the file, for POST_MULIIPART. It is sent once, by the first of getText, getJSON
 * and getResponseCode.
 */
public class HttpClientRequest {
	public enum Type {
		GET, POST, POST_MULIIPART
	}

	private static final int TIMEOUT = 15000;
	/**
	 * One boundary serves every request in the process; it is taken from the clock when the class
	 * loads.
	 */
	private static final String BOUNDARY = "----zalosdk" + Long.toHexString(System.nanoTime());

	private Type type;
	private String url;
	/**
	 * Kept in the order added; a duplicate key is sent twice.
	 */
	private List<String[]> params = new ArrayList<>();
	private String fileName;
	private String fieldName;
	private byte[] fileData;

	private boolean sent;
	private int responseCode = -1;
	private String text;

	public HttpClientRequest(Type type, String url) {
		this.type = type;
		this.url = url;
	}

	public void addParams(String key, String value) {
		// A null value is sent empty, as "key=".
		params.add(new String[] { key, value == null ? "" : value });
	}

	public void setMultipartFile(String fileName, String fieldName, byte[] data) {
		this.fileName = fileName;
		this.fieldName = fieldName;
		this.fileData = data;
	}

	/** The body, or null when the request failed. */
	public String getText() {
		send();
		return text;
	}

	/** The body as JSON, or null when the request failed or the body is no JSON object. */
	public JSONObject getJSON() {
		try {
			String body = getText();
			return body == null ? null : new JSONObject(body);
		} catch (Exception e) {
			Log.e(e);
			return null;
		}
	}

	/** The status code, or -1 when no answer came. */
	public int getResponseCode() {
		send();
		return responseCode;
	}

	private String encodedParams() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (String[] p : params) {
			if (sb.length() > 0) sb.append('&');
			// Both key and value are URL-encoded as UTF-8: a=1 and q=x y give "a=1&q=x+y".
			sb.append(URLEncoder.encode(p[0], "UTF-8")).append('=').append(URLEncoder.encode(p[1], "UTF-8"));
		}
		return sb.toString();
	}

	private byte[] multipartBody() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each param becomes a part of its own, followed by the file part if there is one, then
		// the closing boundary.
		for (String[] p : params) {
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + p[0] + "\"\r\n\r\n" + p[1] + "\r\n").getBytes("UTF-8"));
		}
		if (fileData != null) {
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			out.write(fileData);
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		return out.toByteArray();
	}

	private synchronized void send() {
		if (sent) return;
		// The flag is set before the attempt, so a failed request is never retried: later reads
		// get null text and -1.
		sent = true;
		HttpURLConnection conn = null;
		try {
			String query = encodedParams();
			// For GET, the query is joined with '&' when the URL already has '?': "p?a=1" plus b=2
			// gives "p?a=1&b=2".
			String target = type == Type.GET && query.length() > 0 ? url + (url.contains("?") ? "&" : "?") + query : url;
			conn = (HttpURLConnection) new URL(target).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (type != Type.GET) {
				byte[] body;
				if (type == Type.POST) {
					body = query.getBytes("UTF-8");
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				} else {
					body = multipartBody();
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
				}
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				// The body is built in full beforehand, so its exact length is declared and no
				// chunked encoding is used.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream os = conn.getOutputStream();
				os.write(body);
				os.close();
			}
			responseCode = conn.getResponseCode();
			// Statuses of 400 and up are read from the error stream, so a 4xx or 5xx reply still
			// leaves its body in text.
			InputStream in = responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				in.close();
			}
			text = out.toString("UTF-8");
			// Logs the base URL without the query.
			Log.v("HttpClientRequest", "%s %s -> %d", type, url, responseCode);
		} catch (Exception e) {
			Log.e(e);
		} finally {
			if (conn != null) conn.disconnect();
		}
	}
}
