/*
 * Each result replaces the kept token, so a cancelled sign-in clears an earlier one.
 */
package com.caldaza.standin;

import android.content.Intent;

/**
 * Stand-in for a social sign-in client, Facebook's or Google's (sign-in services are not rebuilt): it takes the result
 * the sign-in screen handed back and keeps the account token it carries, or null when the player
 * cancelled.
 */
public class SignInClient {
    private String token;

    /** True when the result carried a token ("token" extra, result code -1 = OK). */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        token = resultCode == -1 && data != null ? data.getStringExtra("token") : null;
        return token != null;
    }

    public String getToken() {
        return token;
    }
}
