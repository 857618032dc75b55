/*
 * Drives the library under Robolectric from the host's side and prints what comes back, with no
 * assertions. Both tests start StandInServer first and stop it in a finally block. engine() feeds
 * the native-facing utilities Device, Table, HttpClient and Downloader, then reads
 * NativeEngine.getCalls() to show what would have reached native code. game() runs a GameActivity
 * through login, float button, dashboard, web panel, payment, user config, logout and a Zalo
 * login. The helpers play the main loop's passing time (idle), the player's eyes (screenshot), a
 * browser's form post (post) and a page's script (page).
 */
package com.caldaza.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import com.appsflyer.AppsFlyerLib;
import com.caldaza.CaldaZaHelper;
import com.caldaza.CaldaZaSDK;
import com.caldaza.R;
import com.caldaza.component.GameConfigManager;
import com.caldaza.gui.CaldaZaActivity;
import com.caldaza.js.CmdPayment;
import com.caldaza.server.GameServer;
import com.caldaza.server.OAuthServer;
import com.ralravel.zalo.devicetrackingsdk.ZingAnalyticsManager;
import com.ralravel.zalo.devicetrackingsdk.model.TrackingStorage;
import com.ralravel.zalo.zalosdk.oauth.WebLoginActivity;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import com.caldaza.server.StandInServer;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.FileDownloadService;
import java.io.File;
import java.time.Duration;
import org.cocos2dx.plugin.Table;
import org.ixbetra.engine.NativeEngine;
import org.ixbetra.util.Device;
import org.ixbetra.util.Downloader;
import org.ixbetra.util.HttpClient;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

/**
 * A short session under Robolectric. This class plays the host only: the engine's calls, the
 * player's taps, the pages' calls and the system's part; the library answers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {

    @Test
    public void engine() throws Exception {
        // Started before anything else and stopped in the finally block, so a failing step still
        // shuts it down before the next test starts it again.
        StandInServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Device values come from what the Robolectric environment reports, so they describe
            // the simulated device, not the machine running the test.
            System.out.println("== device: cpu=" + Device.getCPUName() + " cores=" + Device.getCPUCores()
                    + " memory=" + Device.getMemoryTotal() + " dpi=" + Device.getDensityDPI(app)
                    + " deviceId=" + Device.getDeviceID(app) + " operator=" + Device.getNetworkOperator(app));

            Table table = new Table();
            table.put("player", "Minh");
            table.put("level", "12");
            // serialize() then deserialize() of the same string, printed side by side, shows
            // whether both entries survive the round trip.
            String wire = table.serialize();
            System.out.println("== table: " + wire + " -> " + Table.deserialize(wire));

            HttpClient.Init(app);
            HttpClient.get(1, "caldaza.example/echo?player=Minh");
            HttpClient.post(2, "http://caldaza.example/echo", "{\"score\":9000}");
            HttpClient.get(3, "http://caldaza.example:9/nobody-here");

            // the app's part: FileDownloader.setup; the OS's part: binding its service, free space on the disk
            FileDownloader.setup(app);
            // Robolectric binds no service on its own: registering the component with the binder
            // of a created SeparateProcessService makes the app's bindService to that component
            // connect in this same process, so FileDownloader reaches its service.
            Intent si = new Intent(app, FileDownloadService.SeparateProcessService.class);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FileDownloadService.SeparateProcessService.class),
                    Robolectric.buildService(FileDownloadService.SeparateProcessService.class, si).create().get().onBind(si));
            File folder = new File(app.getFilesDir(), "patch");
            // Reports 1000 total, free and available blocks for the folder's path, so a free-space
            // query on that path gets nonzero figures.
            ShadowStatFs.registerStats(folder, 1000, 1000, 1000);
            // Init(app) comes before start; the last argument of start is the JSON task: source
            // URL, file name, target folder and one automatic retry.
            Downloader.Init(app);
            Downloader.start(10, 11, 12, 13, 14, new JSONObject().put("url", "http://caldaza.example/bytes?size=200000&ms=1500")
                    .put("fileName", "res.zip").put("folderPath", folder.getPath()).put("autoRetryTimes", 1).toString());

            // Each of at most 300 rounds sleeps 50 ms so the download threads can work, then lets
            // the paused main looper run 50 ms of posted tasks. The loop ends at the first call
            // starting with nativeCompletedCallback, or after about 15 s of sleeping; either way
            // the calls so far are printed and nothing is asserted.
            for (int i = 0; i < 300 && NativeEngine.getCalls().stream().noneMatch(c -> c.startsWith("nativeCompletedCallback")); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            System.out.println("== what native code received:");
            int progress = 0;
            String last = null;
            for (String call : NativeEngine.getCalls()) {
                // the progress callbacks are many: their count and the last one
                if (call.startsWith("nativeProgressCallback")) {
                    progress++;
                    last = call;
                } else {
                    // Newlines are escaped so each call, multi-line payloads included, prints as
                    // one line.
                    System.out.println("   " + call.replace("\n", "\\n"));
                }
            }
            System.out.println("   " + progress + " progress callbacks, the last: " + last);
            // File.length() is 0 for a missing file, so a download that never finished prints 0
            // bytes.
            System.out.println("== downloaded " + new File(folder, "res.zip").length() + " bytes to " + folder);
        } finally {
            StandInServer.stop();
        }
    }

    /**
     * Advances the main looper by ms in 50 ms steps while sleeping only 10 ms of real time per
     * step: idle(1000) runs 20 steps, 1000 ms of looper time in about 200 ms of wall time.
     * Background threads therefore get about a fifth of the time the looper sees.
     */
    private static void idle(long ms) throws Exception {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Draws the window's decor view into an ARGB bitmap and saves it as PNG. Real pixels need the
     * NATIVE graphics mode set on the class, and the window must be laid out, since createBitmap
     * rejects a zero width or height; the activities drawn here are made visible first for that
     * reason.
     */
    private static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // views whose slide-out ended with no frame drawn since would still be drawn
        ((ViewGroup) activity.findViewById(android.R.id.content)).clearDisappearingChildren();
        root.draw(new Canvas(bmp));
        // The folder comes from the system property test.screenshot.dir; missing directories are
        // created.
        File file = new File(System.getProperty("test.screenshot.dir"), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot " + file);
    }

    /**
     * Posts the body as UTF-8 with redirects turned off: a 302 answer returns its Location header,
     * any other answer returns its body. For a 4xx or 5xx status getInputStream throws, so the
     * test fails at that step.
     */
    private static String post(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return c.getResponseCode() == 302 ? c.getHeaderField("Location") : new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** What the page does through the SDK's "caldaza" interface. */
    private static void page(Activity screen, String command, String params) {
        // Calls the bridge object the SDK registered under JS_INTERFACE directly, as the page's
        // script would, then idles the main looper so whatever postMessage posted runs before
        // returning.
        WebView web = screen.findViewById(R.id.caldaza_web);
        ((CaldaZaActivity.JsBridge) shadowOf(web).getJavascriptInterface(CaldaZaActivity.JS_INTERFACE)).postMessage(command, params);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void game() throws Exception {
        StandInServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            CaldaZaSDK sdk = CaldaZaSDK.getInstance();
            // setup() runs the create, start and resume steps and visible() attaches the window,
            // so GameActivity.onCreate has called sdk.init and the views can be laid out and
            // drawn.
            ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup().visible();
            GameActivity game = controller.get();
            // One second of looper time for the work posted during onCreate to run before the game
            // config is read.
            idle(1000);
            System.out.println("== game config: " + GameConfigManager.getInstance().getGameConfig().getName() + ", menu "
                    + GameConfigManager.getInstance().getMobMenu().getItems());

            sdk.login();
            // Robolectric records started activities instead of launching them, so the intent that
            // login() started is taken and its CaldaZaActivity built by hand; the dashboard below
            // follows the same pattern.
            CaldaZaActivity form = Robolectric.buildActivity(CaldaZaActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
            // Registers an account through the server's form endpoint; the data field of the JSON
            // answer is what the login page hands to the bridge's login command.
            String answer = post("http://caldaza.example/user/register", "username=minh&password=secret");
            page(form, "login", new JSONObject(answer).getString("data"));
            idle(1000);
            System.out.println("== login: heard " + GameActivity.heard + ", banner \"" + ((TextView) game.findViewById(R.id.txt_status)).getText()
                    + "\" " + ((TextView) game.findViewById(R.id.txt_mobcoin_value)).getText());
            // Six more seconds of looper time pass before the float button is checked, since
            // showFloatButton does nothing while the hello is showing.
            idle(6000);
            System.out.println("== after the hello: float button showing " + CaldaZaHelper.isShowingFloatButton());
            screenshot(game, "game_float_button.png");

            sdk.dashboard();
            CaldaZaActivity dashboard = Robolectric.buildActivity(CaldaZaActivity.class, shadowOf(app).getNextStartedActivity()).setup().visible().get();
            System.out.println("== dashboard: " + shadowOf((WebView) dashboard.findViewById(R.id.caldaza_web)).getLastLoadedUrl());
            screenshot(dashboard, "dashboard.png");
            page(dashboard, "dashboard_close", "");

            sdk.topRankUrl("http://caldaza.example/dashboard/top");
            // Runs the main looper's pending work before the fragment tagged tag_fragment is
            // looked up in the game activity.
            shadowOf(Looper.getMainLooper()).idle();
            WebView panel = game.getFragmentManager().findFragmentByTag("tag_fragment").getView().findViewById(R.id.caldaza_web);
            System.out.println("== web panel: " + shadowOf(panel).getLastLoadedUrl());

            // an in-app purchase: the store answers unpaid
            shadowOf(game).callOnActivityResult(CmdPayment.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gem_100\"}"));
            // The result goes into GameActivity.onActivityResult, which hands it to CaldaZaSDK;
            // idling runs what that posts, and the last entry of heard shows what the game was
            // told.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== payment: heard " + GameActivity.heard.get(GameActivity.heard.size() - 1));

            // Sets server and role for the logged-in player; after 500 ms of looper time the game
            // server's record for the registered username shows the stored character.
            sdk.setUserConfig("s1", "Máy chủ 1", "r7", "Kiếm sĩ");
            idle(500);
            System.out.println("== character on the game server: " + GameServer.players.get("minh").character);
            System.out.println("== attribution events: " + AppsFlyerLib.getInstance().takeEvents());

            sdk.logout();
            idle(500);
            System.out.println("== logout: logged in " + sdk.isLoggedIn() + ", float button showing " + CaldaZaHelper.isShowingFloatButton());

            // "log in with Zalo": an account the OAuth server has, its page's form, its redirect
            OAuthServer.Account zalo = new OAuthServer.Account();
            zalo.uid = 7000000042L;
            zalo.phone = "0901234567";
            zalo.password = "zalo-pass";
            zalo.displayName = "Minh Nguyễn";
            // Accounts are keyed by phone, the same phone the login form below posts.
            OAuthServer.accounts.put(zalo.phone, zalo);
            game.loginWithZalo();
            // The captured request keeps both the intent and the request code; the intent builds
            // the WebLoginActivity, and the same intent later lets receiveResult route the answer
            // back as that request.
            ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
            WebLoginActivity login = Robolectric.buildActivity(WebLoginActivity.class, started.intent).setup().get();
            idle(1000);
            WebView web = login.findViewById(com.ralravel.zalo.zalosdk.resource.R.id.zalosdk_login_webview);
            // With redirects off, post returns the OAuth server's redirect target; handing it to
            // the login WebView's client plays the navigation the form would cause, after which
            // the activity's result code and intent are read.
            String redirect = post("https://oauth.zaloapp.com/v2/auth/login", "pkg_name=" + app.getPackageName() + "&phone=0901234567&password=zalo-pass");
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
            // receiveResult delivers them to GameActivity.onActivityResult, which passes them to
            // CaldaZaSDK; the stored Zalo id, name and OAuth code are printed afterward.
            shadowOf(game).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
            TrackingStorage storage = ZingAnalyticsManager.getInstance().getStorage();
            System.out.println("== zalo login kept: uid " + storage.getZaloId() + ", name " + storage.getZaloDisplayName()
                    + ", code " + storage.getOAuthCode());
        } finally {
            StandInServer.stop();
        }
    }
}
