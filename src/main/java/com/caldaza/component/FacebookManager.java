/*
 * Keeps one SignInClient for the whole process and passes activity results to it, logging the
 * request code and the boolean the client returns.
 */
package com.caldaza.component;

import android.content.Intent;
import android.util.Log;

import com.caldaza.standin.SignInClient;

/** Hands the sign-in screen's result to the Facebook sign-in client. */
public class FacebookManager {
    private static FacebookManager instance;
    private final SignInClient client = new SignInClient();

    public static synchronized FacebookManager getInstance() {
        if (instance == null) {
            instance = new FacebookManager();
        }
        return instance;
    }

    public SignInClient getClient() {
        return client;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is passed on; the client's boolean is only logged and not returned to the
        // caller.
        boolean signedIn = client.onActivityResult(requestCode, resultCode, data);
        Log.d(FacebookManager.class.getSimpleName(), "sign-in result " + requestCode + ": " + signedIn);
    }
}
