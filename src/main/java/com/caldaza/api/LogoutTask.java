/*
 * Logs the player out locally on the main thread before any network work, then posts the old token
 * to the server's logout endpoint. The HTTP code is only logged.
 */
package com.caldaza.api;

import android.os.AsyncTask;
import android.util.Log;

import com.caldaza.component.GameConfigManager;
import com.caldaza.utils.Constants;
import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;

/** Forgets the player here at once, then tells the game server to end the token. */
public class LogoutTask extends AsyncTask<Void, Void, Integer> {
    private String accessToken;

    @Override
    protected void onPreExecute() {
        GameConfigManager config = GameConfigManager.getInstance();
        // The token is read before it is cleared, because doInBackground still needs it after
        // setAccessToken(null) has removed it from the settings.
        accessToken = config.getAccessToken();
        config.setAccessToken(null);
        config.setUserInfo(null);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        HttpClientRequest http = new HttpClientRequest(HttpClientRequest.Type.POST, Constants.API_LOGOUT);
        http.addParams("app_key", GameConfigManager.getInstance().getAppKey());
        http.addParams("access_token", accessToken);
        return http.getResponseCode();
    }

    @Override
    protected void onPostExecute(Integer code) {
        Log.d(LogoutTask.class.getSimpleName(), "logout: " + code);
    }
}
