package com.ralravel.zalo.zalosdk.oauth.register;

import android.content.Context;
import android.os.AsyncTask;

import com.ralravel.zalo.devicetrackingsdk.ZingAnalyticsManager;
import com.ralravel.zalo.zalosdk.common.Utils;
import com.ralravel.zalo.zalosdk.core.helper.AppInfo;
import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;
import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.googlebilling.Base64;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;

import org.json.JSONObject;

/**
 * Confirms the activation code the user typed for a phone, sending it with the token from the
 * earlier code request to the register confirm-code endpoint on a background thread. A caller
 * builds the task with a Context and Callback and executes it with one Request. doInBackground
 * starts from a failure Response, posts app, device, phone and token parameters plus the
 * activation code in encrypted, Base64-encoded form, and fills the uid, name, gender and a new
 * token on success. onPostExecute passes the result to the callback once.
 */
class SubmitActivationCodeAsyncTask extends AsyncTask<SubmitActivationCodeAsyncTask.Request, Void, SubmitActivationCodeAsyncTask.Response> {

	static class Request {
		String phoneNumber;
		String countryCode;
		String token;
		String activationCode;
	}
	
	/**
	 * Apart from code and message, every field keeps its Java default (0 or null) unless the
	 * reply's error is 0 and it includes a data object. On success, missing keys become 0 or empty
	 * strings.
	 */
	static class Response {
		int code;
		String message;
		long uid;
		String displayName;
		String gender;
		String token;
	}
	
	interface Callback {
		public void onCompleted(Response resp);
	}
	
	Context ctx;
	Callback callback;
	SubmitActivationCodeAsyncTask(Context ctx, Callback callback) {
		this.ctx = ctx;
		this.callback = callback;
	}
	
	private static final String API_URL = "https://oauth.zaloapp.com/v2/mobile/register/confirm-code";
	
	@Override
	protected Response doInBackground(Request... params) {
		// The anonymous subclass presets code -1 and a default message. That value is what an
		// empty params array, an interrupted sleep or any thrown exception returns.
		Response response = new Response() {{
    		code = -1;
    		message = "Có lỗi xảy ra, xin vui lòng thử lại.";
		}};
		if (params.length == 0) {
			return response;
		}
		
		Request req = params[0];
		// For the fixed test phone string, no request is sent. After one second the result depends
		// only on the typed code: "6666", compared case-insensitively, gives a canned success, and
		// anything else gives code -1 with a different fixed message.
		if ("0999666666".equalsIgnoreCase(req.phoneNumber)) {
			// If the sleep is interrupted, neither branch runs, so the default failure built above
			// is returned.
			try {
				Thread.sleep(1000);
				if ("6666".equalsIgnoreCase(req.activationCode)) {
					response = new Response() {{
						code = 0;
						message = "";
						token = "1234567890";
						uid = 1234567890;
						displayName = "first last";
						gender = "1";
					}};
				}
				else {
					response = new Response() {{
						code = -1;
						message = "Mã kích hoạt không chính xác.";
					}};					
				}
			} catch (InterruptedException e) {
				// Ignore
			}
			return response;
		}
		
		try {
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
			
			http.addParams("phone", req.phoneNumber);
			http.addParams("regionCode", req.countryCode);
			http.addParams("token", req.token);
			
			// Encrypt and encode the activation code
			http.addParams("activeCode", 
					Base64.encode(
							Utils.encrypt(ZingAnalyticsManager.getInstance().getPrivateKey(), req.activationCode)
					));
			
			
			JSONObject json = http.getJSON();
			// A reply without an error key counts as -1. errorMsg falls back to the default
			// message, so both fields stay set even for an unexpected reply.
			response.code = json.optInt("error", -1);
			response.message = json.optString("errorMsg", response.message);
			JSONObject data = json.optJSONObject("data");
			if (response.code == 0 && data != null) {
				response.token = data.optString("token", "");
				response.uid = data.optLong("uid", 0);
				response.displayName = data.optString("display_name", "");
				response.gender = data.optString("gender", "");
			}
		} catch (Exception e) {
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
		// The reference is dropped after the single delivery, so the caller's listener is not kept
		// alive by the finished task.
		callback = null;
    }
}
