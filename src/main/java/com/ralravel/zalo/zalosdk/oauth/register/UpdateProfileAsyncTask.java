/*
 * Sends the new account's profile (display name, gender, date of birth and avatar image bytes) to
 * the register update-profile endpoint as a multipart POST on a background thread, then reports
 * only the reply's code and message to a Callback on the main thread. A caller builds the task
 * with a Context and Callback and executes it with one Request. doInBackground starts from a
 * failure Response and overwrites code and message from the JSON reply. onPostExecute delivers it
 * once and clears the callback.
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

class UpdateProfileAsyncTask extends AsyncTask<UpdateProfileAsyncTask.Request, Void, UpdateProfileAsyncTask.Response> {

	/**
	 * The token and uid identify the account being updated. Gender is sent as its decimal text,
	 * and avatar is uploaded as the file part. countryCode is carried here but is not added to the
	 * request below.
	 */
	static class Request {
		long uid;
		String phone;
		String countryCode;
		String displayName;
		int gender;
		String dob;
		byte[] avatar;
		String token;
	}
	
	static class Response {
		int code;
		String message;
	}
	
	interface Callback {
		public void onCompleted(Response resp);
	}
	
	Context ctx;
	Callback callback;
	UpdateProfileAsyncTask(Context ctx, Callback callback) {
		this.ctx = ctx;
		this.callback = callback;
	}
	
	private static final String API_URL = "https://oauth.zaloapp.com/v2/mobile/register/update-profile";
	
	@Override
	protected Response doInBackground(Request... params) {
		// Code -1 with the default message is returned as-is for an empty params array, an
		// interrupted sleep or any exception thrown while sending or parsing.
		Response response = new Response() {{
    		code = -1;
    		message = "Có lỗi xảy ra, xin vui lòng thử lại.";
		}};
		if (params.length == 0) {
			return response;
		}
		
		Request req = params[0];
		// Unlike the other register tasks, the fixed test phone string always ends here in failure
		// after one second. It carries its own message, so a test registration cannot get past the
		// profile step.
		if ("0999666666".equalsIgnoreCase(req.phone)) {
			try {
				Thread.sleep(1000);
				response = new Response() {{
					code = -1;
					message = "Đây là số điện thoại để test đăng ký tài khoản Zalo, không thể tiếp tục.";
				}
				};
			} catch (InterruptedException e) {
				// Ignore
			}
			return response;
		}
		
		try {
			// Multipart is used so the avatar bytes travel as a file part beside the text fields,
			// which are the same app and device set the other register tasks send.
			HttpClientRequest http = new HttpClientRequest(HttpClientRequest.Type.POST_MULIIPART, API_URL);
			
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
			
			http.addParams("token", req.token);
			http.addParams("phone", req.phone);
			http.addParams("uid", String.valueOf(req.uid));
			http.addParams("displayName", req.displayName);
			http.addParams("gender", String.valueOf(req.gender));
			http.addParams("dob", req.dob);
			// The bytes are sent under form field avatar with file name avatar.jpg. What happens
			// when avatar is null depends on HttpClientRequest.
			http.setMultipartFile("avatar.jpg", "avatar", req.avatar);
			
			JSONObject json = http.getJSON();
			// Only these two fields are read. A missing error key gives -1, and a missing errorMsg
			// keeps the default message.
			response.code = json.optInt("error", -1);
			response.message = json.optString("errorMsg", response.message);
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
		// The callback is set to null after one delivery.
		callback = null;
    }
}
