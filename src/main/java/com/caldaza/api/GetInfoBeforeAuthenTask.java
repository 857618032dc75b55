/*
 * Fetches the game's config by app key on a background thread. On the main thread it gives the
 * listener the parsed Game and its validation-mode flag, or else the failure. Its data helper is
 * shared with GetInfoAfterAuthenTask: it turns a missing answer or a nonzero error field into an
 * exception and otherwise returns the answer's data object.
 */
package com.caldaza.api;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.caldaza.component.GameConfigManager;
import com.caldaza.model.Game;
import com.caldaza.utils.Constants;
import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;

import org.json.JSONObject;

/** The game's config, by the app key. */
public class GetInfoBeforeAuthenTask extends AsyncTask<Void, Void, Object> {
    public interface Listener {
        void onSuccess(Game gameConfig, boolean isValidationMode);

        void onFailure(Throwable t);
    }

    private final Listener listener;

    public GetInfoBeforeAuthenTask(Listener listener) {
        this.listener = listener;
    }

    /** The data of a game server's answer whose error is 0. */
    static JSONObject data(HttpClientRequest http) throws Exception {
        JSONObject json = http.getJSON();
        if (json == null) {
            // With no JSON at all, the message carries the HTTP response code instead.
            throw new Exception("No answer from the game server: " + http.getResponseCode());
        }
        if (json.optInt("error", -1) != 0) {
            // A missing error field counts as -1, so only an explicit 0 passes; for example
            // {"error":5} with no errorMsg gives the message error 5.
            throw new Exception(json.optString("errorMsg", "error " + json.optInt("error", -1)));
        }
        // May be null when data is missing; both callers then fail on toString and report that as
        // the failure.
        return json.optJSONObject("data");
    }

    @Override
    protected Object doInBackground(Void... params) {
        try {
            HttpClientRequest http = new HttpClientRequest(HttpClientRequest.Type.GET, Constants.API_GAME_CONFIG);
            http.addParams("app_key", GameConfigManager.getInstance().getAppKey());
            return new Gson().fromJson(data(http).toString(), Game.class);
        } catch (Exception ex) {
            return ex;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof Game) {
            listener.onSuccess((Game) result, ((Game) result).isValidationMode());
        } else {
            listener.onFailure((Throwable) result);
        }
    }
}
