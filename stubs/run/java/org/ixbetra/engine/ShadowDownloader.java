package org.ixbetra.engine;

import org.ixbetra.util.Downloader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the engine's native download callbacks (Downloader's native methods): records each call. */
@Implements(Downloader.class)
public class ShadowDownloader {

    @Implementation
    protected static void nativeConnectedCallback(int callback) {
        NativeEngine.record("nativeConnectedCallback", callback);
    }

    @Implementation
    protected static void nativeProgressCallback(int callback, String json) {
        NativeEngine.record("nativeProgressCallback", callback, json);
    }

    @Implementation
    protected static void nativeRetryedCallback(int callback, int times) {
        NativeEngine.record("nativeRetryedCallback", callback, times);
    }

    @Implementation
    protected static void nativeCompletedCallback(int callback, String json) {
        NativeEngine.record("nativeCompletedCallback", callback, json);
    }

    @Implementation
    protected static void nativeErrorCallback(int callback) {
        NativeEngine.record("nativeErrorCallback", callback);
    }
}
