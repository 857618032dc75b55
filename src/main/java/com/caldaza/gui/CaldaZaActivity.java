/*
 * Shows either the offer wall fragment or one of a list of web pages given as JSON in KEY_DATA. A
 * side menu can switch between the pages, and the header can hide on scroll. A page's postMessage
 * call is moved to the main thread; a login or payment command closes the screen, and every
 * command with readable params is rebroadcast locally. The screen listens on the same broadcast
 * and finishes on dashboard_close, and it reloads its page on resume when shouldReload was set.
 */
package com.caldaza.gui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.caldaza.R;
import com.caldaza.ads.OfferWallFragment;
import com.caldaza.component.GameConfigManager;
import com.caldaza.utils.Constants;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The SDK's web screens: login form, dashboard, payment form, or the offer wall. The page talks
 * to the app through the "caldaza" interface: postMessage(command, params) goes out as the local
 * broadcast com.caldaza.broadcast with category = command and data = params.
 */
public class CaldaZaActivity extends Activity {
    private static final String TAG = CaldaZaActivity.class.getSimpleName();
    public static final String KEY_DATA = "key_data";
    public static final String KEY_ENABLE_AUTOHIDE_HEADER_BAR = "key_enable_autohide_header_bar";
    public static final String KEY_ENABLE_SIDE_MENU = "key_enable_side_menu";
    public static final String KEY_IS_LOGIN_FORM = "key_is_login_form";
    public static final String KEY_IS_DASHBOARD_FORM = "key_is_dashboard_form";
    public static final String KEY_IS_PAYMENT_FORM = "key_is_payment_form";
    public static final String JS_INTERFACE = "caldaza";
    public static final String OFFER_WALL = "offerwall";

    /** Set by the "reload" broadcast: the page reloads when this screen comes back. */
    public static boolean shouldReload = false;

    private WebView webView;
    private View header;
    private TextView title;
    /**
     * Each item is a JSON object with an action URL and an optional title; it starts empty, so bad
     * KEY_DATA leaves nothing to load rather than a null.
     */
    private JSONArray items = new JSONArray();

    /**
     * Listens on the same action this screen broadcasts, so a page can close it by posting
     * dashboard_close.
     */
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("dashboard_close".equalsIgnoreCase(intent.getStringExtra("category"))) {
                finish();
            }
        }
    };

    /** The SDK's headers for its pages: the player's access token and the game's app key. */
    public static Map<String, String> mobHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        GameConfigManager config = GameConfigManager.getInstance();
        // A header with no value is left out rather than sent empty; getAccessToken may read the
        // settings on its first call.
        if (config.getAccessToken() != null) headers.put("access_token", config.getAccessToken());
        if (config.getAppKey() != null) headers.put("app_key", config.getAppKey());
        return headers;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.caldaza_activity);
        header = findViewById(R.id.caldaza_header);
        title = (TextView) findViewById(R.id.caldaza_title);
        webView = (WebView) findViewById(R.id.caldaza_web);
        findViewById(R.id.caldaza_close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // Registered before the offer-wall branch returns, so onDestroy always has a receiver to
        // unregister.
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, new IntentFilter("com.caldaza.broadcast"));

        Intent intent = getIntent();
        String data = intent.getStringExtra(KEY_DATA);
        // The offer wall needs no web view: the fragment fills caldaza_content and the page setup
        // is skipped.
        if (OFFER_WALL.equals(data)) {
            webView.setVisibility(View.GONE);
            getFragmentManager().beginTransaction().replace(R.id.caldaza_content, new OfferWallFragment(this)).commit();
            return;
        }
        try {
            // Without KEY_DATA the screen shows the dashboard alone, as a single untitled item
            // whose action is URL_DASHBOARD.
            items = data != null ? new JSONArray(data)
                    : new JSONArray().put(new JSONObject().put("action", Constants.URL_DASHBOARD));
        } catch (Exception ex) {
            // Unparseable data leaves items empty, so load(0) only logs.
            Log.e(TAG, "bad KEY_DATA: " + data, ex);
        }
        setupWebView(intent.getBooleanExtra(KEY_ENABLE_AUTOHIDE_HEADER_BAR, true));
        // The side menu appears only for two or more items; with one there is nothing to switch
        // to.
        if (intent.getBooleanExtra(KEY_ENABLE_SIDE_MENU, true) && items.length() > 1) {
            setupSideMenu();
        }
        load(0);
    }

    private void setupWebView(boolean autohideHeaderBar) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // The name pages use to call postMessage.
        webView.addJavascriptInterface(new JsBridge(), JS_INTERFACE);
        if (autohideHeaderBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // scrolling down hides the header bar, scrolling up shows it
            webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                public void onScrollChange(View v, int x, int y, int oldX, int oldY) {
                    // Hidden only while moving down away from the top, and shown again on any
                    // upward move or at y 0; for example, 100 to 150 hides it and 150 to 120 shows
                    // it.
                    header.setVisibility(y > oldY && y > 0 ? View.GONE : View.VISIBLE);
                }
            });
        }
    }

    private void setupSideMenu() {
        ArrayList<String> titles = new ArrayList<String>();
        for (int i = 0; i < items.length(); i++) {
            // An untitled item is labelled by its position counted from 1, so the third shows 3.
            titles.add(items.optJSONObject(i).optString("title", String.valueOf(i + 1)));
        }
        ListView menu = (ListView) findViewById(R.id.caldaza_side_menu);
        menu.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        menu.setVisibility(View.VISIBLE);
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                load(position);
            }
        });
    }

    private void load(int index) {
        JSONObject item = items.optJSONObject(index);
        // optJSONObject gives null for an index out of range or an entry that isn't an object, so
        // such an item is logged and not loaded.
        if (item == null) {
            Log.e(TAG, "nothing to load at " + index);
            return;
        }
        title.setText(item.optString("title", ""));
        // The SDK headers go with every load, including a switch from the side menu.
        webView.loadUrl(item.optString("action"), mobHeaders());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before reloading, so one request gives one reload.
        if (shouldReload) {
            shouldReload = false;
            webView.reload();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, pairing the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
        super.onDestroy();
    }

    /** A page's command: login keeps its access token first; payment carries the order's fields as extras. */
    private void onPageCommand(String command, String params) {
        Intent intent = new Intent("com.caldaza.broadcast");
        intent.putExtra("category", command);
        intent.putExtra("data", params);
        try {
            // The token is stored before finish and before the broadcast, so receivers of login
            // can already read it from GameConfigManager.
            if ("login".equalsIgnoreCase(command)) {
                GameConfigManager.getInstance().setAccessToken(new JSONObject(params).getString("access_token"));
                finish();
            } else if ("payment".equalsIgnoreCase(command)) {
                JSONObject p = new JSONObject(params);
                // status is put as a boolean and every other field as a string; for example
                // {"status":true,"amount":5} gives the extras status=true and amount="5".
                intent.putExtra("status", p.optBoolean("status"));
                for (Iterator<String> keys = p.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!"status".equals(key)) intent.putExtra(key, p.optString(key));
                }
                finish();
            }
        } catch (Exception ex) {
            // Params that aren't JSON, or a login without access_token, stop here: nothing is
            // broadcast and the screen stays open.
            Log.e(TAG, "bad params for " + command + ": " + params, ex);
            return;
        }
        // A dashboard_close posted by a page reaches closeReceiver here and closes this screen
        // like any other.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public class JsBridge {
        @JavascriptInterface
        public void postMessage(final String command, final String params) {
            // postMessage runs on a WebView thread, so the command is moved to the main thread
            // before it touches views or finishes the activity.
            runOnUiThread(new Runnable() {
                public void run() {
                    onPageCommand(command, params);
                }
            });
        }
    }
}
