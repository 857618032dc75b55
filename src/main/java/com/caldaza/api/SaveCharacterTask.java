/*
 * Posts the character's area and role ids and names, with the app key and access token, on a
 * background thread. The outcome is only logged as the HTTP response code, so the caller learns
 * nothing of it.
 */
package com.caldaza.api;

import android.os.AsyncTask;
import android.util.Log;

import com.caldaza.component.GameConfigManager;
import com.caldaza.utils.Constants;
import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;

/** Tells the game server the player's character: area and role. */
public class SaveCharacterTask extends AsyncTask<Void, Void, Integer> {
    private final String areaId, areaName, roleId, roleName;

    public SaveCharacterTask(String areaId, String areaName, String roleId, String roleName) {
        this.areaId = areaId;
        this.areaName = areaName;
        this.roleId = roleId;
        this.roleName = roleName;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        HttpClientRequest http = new HttpClientRequest(HttpClientRequest.Type.POST, Constants.API_CHARACTER);
        http.addParams("app_key", GameConfigManager.getInstance().getAppKey());
        // The token is read when the request is built, so after a logout this sends whatever
        // getAccessToken returns at that moment.
        http.addParams("access_token", GameConfigManager.getInstance().getAccessToken());
        http.addParams("area_id", areaId);
        http.addParams("area_name", areaName);
        http.addParams("role_id", roleId);
        http.addParams("role_name", roleName);
        return http.getResponseCode();
    }

    @Override
    protected void onPostExecute(Integer code) {
        Log.d(SaveCharacterTask.class.getSimpleName(), "character saved: " + code);
    }
}
