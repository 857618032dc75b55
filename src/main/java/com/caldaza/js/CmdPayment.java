/*
 * Turns the result of a purchase activity into a local broadcast. handleResult gets the purchase
 * data from BillingClient, and if there is none it broadcasts a failure at once. Otherwise an
 * AsyncTask posts the purchase, with the game's app key and access token, to API_PAYMENT_VERIFY
 * off the main thread. The task broadcasts on the main thread when the answer comes. send builds
 * every broadcast, so every outcome reaches the same receivers in the same shape.
 */
package com.caldaza.js;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.caldaza.component.GameConfigManager;
import com.caldaza.standin.BillingClient;
import com.caldaza.utils.Constants;
import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * The result of an in-app purchase (request 10001): a paid purchase is checked by the game
 * server, whose order goes out as category "payment" with status true; anything else goes out
 * with status false and a message.
 */
public class CmdPayment {
    public static final int REQUEST_CODE = 10001;
    private static CmdPayment instance;

    public static synchronized CmdPayment getInstance() {
        if (instance == null) {
            instance = new CmdPayment();
        }
        return instance;
    }

    public void handleResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // The task holds the application context rather than the activity, so the broadcast still
        // goes out if the activity finishes before the server answers.
        final Context context = activity.getApplicationContext();
        final String purchase = BillingClient.getPurchaseData(resultCode, data);
        if (purchase == null) {
            // When BillingClient gives no purchase data, no server call is made.
            send(context, false, null, "Giao dịch chưa được thanh toán.");
            return;
        }
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                HttpClientRequest http = new HttpClientRequest(HttpClientRequest.Type.POST, Constants.API_PAYMENT_VERIFY);
                http.addParams("app_key", GameConfigManager.getInstance().getAppKey());
                http.addParams("access_token", GameConfigManager.getInstance().getAccessToken());
                http.addParams("purchase", purchase);
                // onPostExecute treats a null here as a failure to reach the server.
                return http.getJSON();
            }

            @Override
            protected void onPostExecute(JSONObject json) {
                // Success needs three things: an answer, "error" equal to 0 (a missing field
                // counts as -1), and a "data" object. For example, {"error":0} alone fails.
                boolean ok = json != null && json.optInt("error", -1) == 0 && json.optJSONObject("data") != null;
                // On success the message is still the answer's "errorMsg", which is an empty
                // string when that field is absent.
                send(context, ok, ok ? json.optJSONObject("data") : null,
                        json == null ? "Không kết nối được máy chủ." : json.optString("errorMsg"));
            }
        }.execute();
    }

    private static void send(Context context, boolean status, JSONObject order, String message) {
        Intent intent = new Intent("com.caldaza.broadcast");
        intent.putExtra("category", "payment");
        intent.putExtra("status", status);
        intent.putExtra("message", message);
        if (order != null) {
            // Each order field becomes a string extra, so {"amount": 5} arrives as "5". The fields
            // are put after the fixed extras, so a field named category, status or message
            // replaces that extra.
            for (Iterator<String> keys = order.keys(); keys.hasNext(); ) {
                String key = keys.next();
                intent.putExtra(key, order.optString(key));
            }
        }
        Log.d(CmdPayment.class.getSimpleName(), "payment " + status + " " + message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
