package org.ixbetra.engine;

import java.nio.charset.StandardCharsets;
import org.ixbetra.util.HttpClient;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the engine's native HTTP callbacks (HttpClient's native methods): records each call, the body as UTF-8 text. */
@Implements(HttpClient.class)
public class ShadowHttpClient {

    @Implementation
    protected static void nativeOnResponseCallback(int callback, byte[] bytes, int len) {
        NativeEngine.record("nativeOnResponseCallback", callback, new String(bytes, 0, len, StandardCharsets.UTF_8), len);
    }

    @Implementation
    protected static void nativeOnFailureCallback(int callback) {
        NativeEngine.record("nativeOnFailureCallback", callback);
    }
}
