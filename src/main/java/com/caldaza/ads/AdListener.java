/*
 * Callbacks for an ad: opened, loaded, failed to load with a code and message, and closed.
 */
package com.caldaza.ads;

public interface AdListener {
    void onAdOpened();

    void onAdLoaded();

    void onAdLoadedError(int errorCode, String message);

    void onAdClosed();
}
