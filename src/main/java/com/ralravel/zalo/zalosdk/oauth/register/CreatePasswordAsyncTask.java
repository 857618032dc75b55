/*
 * Asks the register req-active-code endpoint to send an activation code to a phone number on a
 * background thread, then hands the parsed reply to a Callback on the main thread. A caller builds
 * the task with a Context and Callback and executes it with one Request. doInBackground starts
 * from a failure Response, adds app, device and phone parameters to a POST, and keeps the raw
 * reply text next to the parsed code, message and token. onPostExecute delivers the result once.
 */
package com.ralravel.zalo.zalosdk.oauth.register;

import android.content.Context;
import android.os.AsyncTask;

import com.ralravel.zalo.zalosdk.core.helper.AppInfo;
import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;
import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;

import org.json.JSONObject;

class CreatePasswordAsyncTask extends AsyncTask<CreatePasswordAsyncTask.Request, Void, CreatePasswordAsyncTask.Response> {

	static class Request {
		String phone;
		String countryCode;
		long uid;
		String passwd;
		String token;
	}
	
	static class Response {
		int code;
		String message;
		long uid;
		String displayName;
		String phone;
		String dob;
		String gender;
		String oauthCode;
		String socialId;
		int zprotect;
	}
	
	interface Callback {
		public void onCompleted(Response resp);
	}
	
	Context ctx;
	Callback callback;
	CreatePasswordAsyncTask(Context ctx, Callback callback) {
		this.ctx = ctx;
		this.callback = callback;
	}
	
	private static final String API_URL = "https://oauth.zaloapp.com/v2/mobile/register/reset-pwd";
	
	@Override
	protected Response doInBackground(Request... params) {
		Response response = new Response() {{
    		code = -1;
    		message = "Có lỗi xảy ra, xin vui lòng thử lại.";
		}};
		if (params.length == 0) {
			return response;
		}
		
		Request req = params[0];
		if ("0999666666".equalsIgnoreCase(req.phone)) {
			try {
				Thread.sleep(1000);
				response = new Response() {{
					code = 0;
					message = "";
					uid = 1234567890;
					displayName = "first last";
					gender = "1";
					dob = "01/01/1970";
					oauthCode = "abcdef";
					zprotect = 0;
					socialId = "";
				}};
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
			
			http.addParams("phone", req.phone);
			http.addParams("regionCode", req.countryCode);
			http.addParams("uid", String.valueOf(req.uid));
			http.addParams("passwd", req.passwd);
			http.addParams("token", req.token);
			
			JSONObject json = http.getJSON();
			response.code = json.optInt("error", -1);
			response.message = json.optString("errorMsg", response.message);
			JSONObject data = json.optJSONObject("data");
			if (response.code == 0 && data != null) {
				response.uid = data.optLong("uid");
				response.displayName = data.optString("display_name");
				response.phone = data.optString("phone");
				response.dob = data.optString("dob");
				response.gender = data.optString("gender");
				response.oauthCode = data.optString("code");
				response.zprotect = data.optInt("zprotect", 0);
				response.socialId = data.optString("socialId");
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
		callback = null;
    }
}
