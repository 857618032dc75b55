/*
 * Fetches the logged-in player's info with the app key and the stored access token on a background
 * thread. It hands a UserInfo or the failure to the listener on the main thread.
 * GetInfoBeforeAuthenTask.data checks and unwraps the answer, and the result travels as a plain
 * Object so one type can carry either outcome.
 */
package com.caldaza.api;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.caldaza.component.GameConfigManager;
import com.caldaza.model.UserInfo;
import com.caldaza.utils.Constants;
import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;

/** The player's info, by the access token. */
public class GetInfoAfterAuthenTask extends AsyncTask<Void, Void, Object> {
    public interface Listener {
        void onSuccess(UserInfo userInfo);

        void onFailure(Throwable t);
    }

    private final Listener listener;

    public GetInfoAfterAuthenTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Void... params) {
        try {
            HttpClientRequest http = new HttpClientRequest(HttpClientRequest.Type.GET, Constants.API_USER_INFO);
            http.addParams("app_key", GameConfigManager.getInstance().getAppKey());
            http.addParams("access_token", GameConfigManager.getInstance().getAccessToken());
            return new Gson().fromJson(GetInfoBeforeAuthenTask.data(http).toString(), UserInfo.class);
        } catch (Exception ex) {
            // The exception is returned, not thrown, so onPostExecute can pass it on; a null data
            // object also ends here, through the NullPointerException from toString.
            return ex;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof UserInfo) {
            listener.onSuccess((UserInfo) result);
        } else {
            listener.onFailure((Throwable) result);
        }
    }
}
