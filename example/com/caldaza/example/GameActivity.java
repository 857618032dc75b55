/*
 * Plays a game's host activity. onCreate registers a listener whose callbacks append short lines
 * to heard, initializes the SDK with APP_KEY and hands it the launching intent, then sets a plain
 * text view as content and starts attribution tracking. The lifecycle overrides pass activity
 * results, window focus and new intents on to the CaldaZaSDK singleton, which is how payment and
 * Zalo login results reach it.
 */
package com.caldaza.example;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.caldaza.CaldaZaListener;
import com.caldaza.CaldaZaSDK;
import com.ralravel.zalo.zalosdk.oauth.WebLoginActivity;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A game's activity, doing with the SDK what a game does. */
public class GameActivity extends Activity {
    public static final String APP_KEY = "demo-game";
    /** What the game heard from the SDK, for a run to show. */
    public static final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CaldaZaSDK sdk = CaldaZaSDK.getInstance();
        sdk.setCaldaZaListener(new CaldaZaListener() {
            public void onLoginSuccessful(String accountID, String accessToken) {
                // Only the account ID is recorded; the access token is left out.
                heard.add("onLoginSuccessful " + accountID);
            }

            public void onPaySuccessful(String userId, String orderId, String orderProduct, String orderInfo, String orderTime,
                                        String platformPrice, String gamePrice, String state, String game_role_id,
                                        String game_area_id, String is_sandbox) {
                // Of the order's eleven fields only the order id, product and platform price are
                // recorded.
                heard.add("onPaySuccessful " + orderId + " " + orderProduct + " " + platformPrice);
            }

            public void onError(int errorCode, String message) {
                heard.add("onError " + errorCode + " " + message);
            }
        });
        // before super.onCreate, so that the SDK sees this activity being created (deep links)
        sdk.init(this, APP_KEY);
        // a notification's intent may be what started the game: the SDK runs its menu item after login
        sdk.onHandleIntent(getIntent());
        super.onCreate(savedInstanceState);
        TextView game = new TextView(this);
        game.setText("THE GAME");
        game.setTextSize(32);
        game.setGravity(Gravity.CENTER);
        game.setTextColor(Color.WHITE);
        game.setBackgroundColor(0xFF2E7D32);
        setContentView(game);
        sdk.startTrackingAppsflyer(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded, whatever its request code.
        CaldaZaSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        CaldaZaSDK.getInstance().onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent first, so a later getIntent() returns this intent rather than the one that
        // first started the activity.
        setIntent(intent);
        CaldaZaSDK.getInstance().onHandleIntent(intent);
    }

    /** The game's "log in with Zalo" button. */
    public void loginWithZalo() {
        // The login result comes back to onActivityResult with ZaloSDK.LOGIN_REQUEST_CODE and is
        // forwarded from there to CaldaZaSDK.
        startActivityForResult(new Intent(this, WebLoginActivity.class), ZaloSDK.LOGIN_REQUEST_CODE);
    }
}
