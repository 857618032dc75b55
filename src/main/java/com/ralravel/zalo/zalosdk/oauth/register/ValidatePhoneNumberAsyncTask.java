/*
 * Checks a phone number and region with the register validate endpoint on a background thread
 * before any code is sent, and gives the result code, message and raw reply text to a Callback on
 * the main thread. A caller builds the task with a Context and Callback and executes it with one
 * Request. doInBackground starts from a failure Response, posts app, device and phone parameters,
 * and overwrites the fields from the reply. onPostExecute delivers the result once.
 */
package com.ralravel.zalo.zalosdk.oauth.register;

import android.content.Context;
import android.os.AsyncTask;

import com.ralravel.zalo.zalosdk.common.Utils;
import com.ralravel.zalo.zalosdk.core.helper.AppInfo;
import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;
import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;

import org.json.JSONObject;

class ValidatePhoneNumberAsyncTask extends AsyncTask<ValidatePhoneNumberAsyncTask.Request, Void, ValidatePhoneNumberAsyncTask.Response> {

	static class Request {
		String phone;
		String countryCode;
		boolean isForgotPwd;
	}
	
	/**
	 * code is 0 on success and -1 on any local failure or when the reply has no error key. raw is
	 * null unless the reply text was fetched and parsed.
	 */
	static class Response {
		int code;
		String message;
		String raw;
	}
	
	interface Callback {
		public void onCompleted(Response resp);
	}
	
	Context ctx;
	Callback callback;
	ValidatePhoneNumberAsyncTask(Context ctx, Callback callback) {
		this.ctx = ctx;
		this.callback = callback;
	}
	
	protected String getUrl(){
		return "https://oauth.zaloapp.com/v2/mobile/register/validate";
	}
	private static final String API_URL = "https://oauth.zaloapp.com/v2/mobile/register/validate";
	
	@Override
	protected Response doInBackground(Request... params) {
		// Double-brace initialisation yields an anonymous subclass preset to code -1 and a default
		// message. Every early return and every caught exception hands back this object.
		Response response = new Response() {{
    		code = -1;
    		message = "Có lỗi xảy ra, xin vui lòng thử lại.";
		}};
		if (params.length == 0) {
			return response;
		}
		
		Request req = params[0];
		// For the fixed test phone string, the task sends nothing and reports success with an
		// empty message after one second. If the sleep is interrupted, it reports the default
		// failure instead.
		if ("0999666666".equalsIgnoreCase(req.phone)) {
			try {
				Thread.sleep(1000);
				response = new Response() {{
					code = 0;
					message = "";
				}};
			} catch (InterruptedException e) {
				// Ignore
			}
			return response;
		}
		
		try {
			// The URL comes from the constant, not from getUrl.
			HttpClientRequest http = new HttpClientRequest(HttpClientRequest.Type.POST, API_URL);
			
			http.addParams("app_id", ZaloSDK.Instance.getAppID() + "");
			http.addParams("pkg_name", ctx.getPackageName());
			http.addParams("sign_key", AppInfo.getApplicationHashKey(ctx));
			http.addParams("zdId", ZaloSDK.Instance.getDeviceId());
			http.addParams("sdkId", ZaloSDK.Instance.getSDKId());
			//Build info params
			http.addParams("conn" , Utils.getConnectionType(ctx));
			http.addParams("mod" , Utils.getDeviceModel());
			http.addParams("heap" , Utils.getHeapSize());
			http.addParams("deviceWidth" , String.valueOf(Utils.getScreenWidth(ctx)));
			http.addParams("deviceHeight" , String.valueOf(Utils.getScreenHeight(ctx)));
			http.addParams("imei" , Utils.getIMEI(ctx));
			http.addParams("localTime" , String.valueOf(System.currentTimeMillis()));
			http.addParams("timeZone" , Utils.getTimeZoneString());
			http.addParams("cpuProcessor" , Utils.getCPUInfo());
			http.addParams("battery" , Utils.getBatteryInfo());
			
			http.addParams("phone", req.phone);
			http.addParams("regionCode", req.countryCode);
			// The forgot-password flag goes out as "1" or "0".
			http.addParams("isForgotPwd", req.isForgotPwd ? "1" : "0");
			
			// Fetching text and parsing it here keeps the exact reply for raw. If the body is not
			// valid JSON, the constructor throws, and the failure defaults remain.
			String rawJson = http.getText();
			JSONObject json = new JSONObject(rawJson);
			response.code = json.optInt("error", -1);
			response.message = json.optString("errorMsg", response.message);
			response.raw = rawJson;
		} catch (Exception e) {
			// The exception is logged and swallowed, so the callback still fires with whatever the
			// response holds.
			Log.e(e);
		}
		return response;
	}
	
	@Override
    protected void onPostExecute(Response result) {
		super.onPostExecute(result);
		if (callback != null) {
			callback.onCompleted(result);
		}
		// The callback is cleared once it has run.
		callback = null;
    }
}
