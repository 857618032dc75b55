/*
 * Runs HTTP GET and POST requests for callers that identify each request by an int callback id,
 * and reports each result back through two native methods. The static get and post add a scheme to
 * the URL and post an HTTP_GET or HTTP_POST message to the shared static handler. The handler then
 * calls the singleton's instance get or post, which enqueues an OkHttp call. MCallback turns the
 * outcome into an ON_RESPONSE or ON_FAILURE message for that same handler, so the native callbacks
 * run on the handler's thread and each carries the id it was given.
 */
package org.ixbetra.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpClient {
    /**
     * One OkHttpClient is shared by every request the singleton makes, so they share its
     * connection pool and dispatcher.
     */
    private OkHttpClient client = new OkHttpClient();

    /**
     * These values all share msg.what in the one handler, so request codes (0x100, 0x101) are kept
     * apart from result codes (1, 2).
     */
    public static final int HTTP_GET = 0x100;
    public static final int HTTP_POST = 0x101;
    public static final int ON_RESPONSE = 1;
    public static final int ON_FAILURE = 2;
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    /**
     * The holder class builds INSTANCE only on the first getImpl call, and the JVM's class
     * initialization makes that creation happen once.
     */
    private static final class HolderClass {
        private static final HttpClient INSTANCE = new HttpClient();
    }

    /**
     * Only forces the singleton into existence; the context is not used.
     */
    public static void Init(Context context) {
        if (HttpClient.getImpl() == null) Log.e("[ixbetra]", "HttpClient Error!!!!");
    }

    public static HttpClient getImpl() {
        return HolderClass.INSTANCE;
    }

    /**
     * Runs on the handler's thread after an HTTP_GET message, reading the id and URL that the
     * static get stored in the bundle.
     */
    public void get(Bundle bundle) {
        int callback = bundle.getInt("callback");
        String url = bundle.getString("url");
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            // enqueue returns at once, and MCallback is later called on an OkHttp worker thread.
            client.newCall(request).enqueue(new MCallback(callback));
        } catch (Exception e) {
            // A URL that OkHttp rejects, such as a null or malformed one, throws while the request
            // is built and is reported as ON_FAILURE with the same id.
            HttpClient.sendHandlerMessage(ON_FAILURE, callback);
        }
    }

    public void post(Bundle bundle) {
        int callback = bundle.getInt("callback");
        String url = bundle.getString("url");
        String json = bundle.getString("json");

        try {
            // The JSON string is sent as the body with the utf-8 JSON media type.
            RequestBody body = RequestBody.create(JSON, json);
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            client.newCall(request).enqueue(new MCallback(callback)); //回调OnResponse or OnFailure
        } catch (Exception e) {
            HttpClient.sendHandlerMessage(ON_FAILURE, callback);
        }
    }

    public static void sendHandlerMessage(int code, int callback) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("callback", callback);
        msg.setData(bundle);
        msg.what = code;
        handler.sendMessage(msg);
    }

    public static void sendHandlerMessage(int code, int callback, byte[] bytes) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("callback", callback);
        bundle.putByteArray("bytes", bytes);
        msg.setData(bundle);
        msg.what = code;
        handler.sendMessage(msg);
    }

    /**
     * Unlike the other two overloads, this one checks for a null handler, and in that case the
     * request is dropped without any callback.
     */
    public static void sendHandlerMessage(int code, Bundle bundle) {
        if (handler != null) {
            Message msg = new Message();
            msg.setData(bundle);
            msg.what = code;
            handler.sendMessage(msg);
        }
    }

    /**
     * Holds one request's callback id, so each result can be routed back to that caller.
     */
    public class MCallback implements okhttp3.Callback {
        private int callback;

        public MCallback(int callback) {
            this.callback = callback;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            HttpClient.sendHandlerMessage(ON_FAILURE, callback);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // The body is read in full here on the OkHttp worker thread, then handed to the
            // handler thread as a byte array inside a Bundle; a body cut off while it is read
            // goes to ON_FAILURE, like a failed call.
            try {
                byte[] bytes = response.body().bytes();
                HttpClient.sendHandlerMessage(ON_RESPONSE, callback, bytes);
            } catch (IOException e) {
                HttpClient.sendHandlerMessage(ON_FAILURE, callback);
            }
        }
    }

    // Prepends "http://" when the URL does not start with "http"
    static String checkURL(String url) {
        if(!(url.startsWith("http")))
            return "http://"+url;
        return url;
    }

    /**
     * May be called from any thread: it only posts a message, and the request itself is made after
     * the handler processes it.
     */
    public static void get(int callback, String url) {
        String fullUrl = checkURL(url);
        Bundle bundle = new Bundle();
        bundle.putInt("callback", callback);
        bundle.putString("url", fullUrl);
        HttpClient.sendHandlerMessage(HTTP_GET,bundle);
    }

    public static void post(int callback, String url, String json) {
        String fullUrl = checkURL(url);
        Bundle bundle = new Bundle();
        bundle.putInt("callback", callback);
        bundle.putString("url", fullUrl);
        bundle.putString("json",json);
        HttpClient.sendHandlerMessage(HTTP_POST,bundle);
    }


    /**
     * Both natives get back the callback id from the request; on a response the body bytes and
     * their length are passed too.
     */
    public static native void nativeOnResponseCallback(int callback, byte[] bytes, int len);
    public static native void nativeOnFailureCallback(int callback);

    /**
     * A Handler built without a Looper uses the Looper of the thread running this static
     * initializer, which is the thread that first loads HttpClient, and all native callbacks are
     * made on that thread.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            int callback = bundle.getInt("callback");
            switch (msg.what) {
                case HttpClient.ON_RESPONSE:
                    byte[] bytes= bundle.getByteArray("bytes");
                    // A message with no "bytes" entry is reported as a failure rather than as an
                    // empty response.
                    if(bytes == null) nativeOnFailureCallback(callback);
                    else nativeOnResponseCallback(callback, bytes, bytes.length);
                    break;
                case HttpClient.HTTP_GET:
                    HttpClient.getImpl().get(msg.getData());
                    break;
                case HttpClient.HTTP_POST:
                    HttpClient.getImpl().post(msg.getData());
                    break;
                case HttpClient.ON_FAILURE:
                    nativeOnFailureCallback(callback);
                    break;
            }
        }
    };
}
