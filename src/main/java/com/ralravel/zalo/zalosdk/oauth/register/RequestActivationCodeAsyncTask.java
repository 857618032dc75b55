package com.ralravel.zalo.zalosdk.oauth.register;

import android.content.Context;
import android.os.AsyncTask;

import com.ralravel.zalo.zalosdk.common.Utils;
import com.ralravel.zalo.zalosdk.core.helper.AppInfo;
import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;
import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;

import org.json.JSONObject;

class RequestActivationCodeAsyncTask extends AsyncTask<RequestActivationCodeAsyncTask.Request, Void, RequestActivationCodeAsyncTask.Response> {

	static class Request {
		String phone;
		String countryCode;
		boolean isForgotPwd;
	}
	
	/**
	 * The token field stays null unless the reply's code is 0 or -1031 and it carries a data
	 * object. The raw field holds the whole reply text whenever that text was fetched.
	 */
	static class Response {
		int code;
		String message;
		String token;
		String raw;
	}
	
	interface Callback {
		public void onCompleted(Response resp);
	}
	
	Context ctx;
	Callback callback;
	RequestActivationCodeAsyncTask(Context ctx, Callback callback) {
		this.ctx = ctx;
		this.callback = callback;
	}
	
	private static final String API_URL = "https://oauth.zaloapp.com/v2/mobile/register/req-active-code";
	
	@Override
	protected Response doInBackground(Request... params) {
		// The anonymous subclass starts at code -1 with a fixed default message. An empty params
		// array, an interrupted test-phone sleep or a thrown exception all return it unchanged.
		Response response = new Response() {{
    		code = -1;
    		message = "Có lỗi xảy ra, xin vui lòng thử lại.";
		}};
		if (params.length == 0) {
			return response;
		}
		
		Request req = params[0];
		// For the fixed test phone string, the task skips the network, sleeps one second and
		// returns success with a canned token.
		if ("0999666666".equalsIgnoreCase(req.phone)) {
			try {
				Thread.sleep(1000);
				response = new Response() {{
					code = 0;
					message = "";
					token = "1234567890";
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
			// The boolean goes out as the text "1" or "0".
			http.addParams("isForgotPwd", req.isForgotPwd ? "1" : "0");
			
			// The text is fetched first and then parsed by hand, so the exact reply can be kept in
			// raw. If parsing throws, raw stays null and code stays -1.
			String rawJson = http.getText();
			JSONObject json = new JSONObject(rawJson);
			response.code = json.optInt("error", -1);
			response.message = json.optString("errorMsg", response.message);
			response.raw = rawJson;
			JSONObject data = json.optJSONObject("data");
			// A token is read for -1031 as well as for success, so callers must check code before
			// treating the presence of a token as success. A missing token key gives an empty
			// string, not null.
			if ((response.code == 0 || response.code == -1031) && data != null) {
				response.token = data.optString("token", "");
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
		// The callback is cleared after its single delivery, so the task no longer holds the
		// caller's listener.
		callback = null;
    }
}
