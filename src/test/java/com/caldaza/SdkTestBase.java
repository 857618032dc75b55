/*
 * Base for the SDK tests: before each test it clears the SDK's static singletons and flags by
 * reflection, points CaldaZaSDK at the Robolectric application, starts StandInServer and registers
 * a receiver that records every local broadcast; after each test it stops the server. Subclasses
 * then open the example game or SDK screens, feed page commands through the JavaScript bridge and
 * wait on background work with waitFor, which polls while draining the main looper. The SDK keeps
 * its state in statics, so these resets must run before anything calls getInstance.
 */
package com.caldaza;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import com.caldaza.ads.OfferWallFragment;
import com.caldaza.component.EventClientManager;
import com.caldaza.component.GameConfigManager;
import com.caldaza.example.GameActivity;
import com.caldaza.gui.CaldaZaActivity;
import com.caldaza.server.StandInServer;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The game's side of a session: the example game, the stand-in server, and a fresh SDK for each test. */
public abstract class SdkTestBase {
    protected Application app;
    protected ActivityController<GameActivity> gameController;
    protected GameActivity game;
    /** Every local broadcast the SDK sent: "category data". */
    protected final List<String> broadcasts = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Sets a static field, private or not, by reflection; the null target makes set work on the
     * static field. A field name that doesn't match throws NoSuchFieldException, so renaming one
     * of these fields breaks every test at setup.
     */
    static void reset(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Before
    public void startSession() throws Exception {
        reset(CaldaZaSDK.class, "INSTANCE", null);
        // Flags are reset along with the instances, so no show or menu state carries over from an
        // earlier test.
        reset(CaldaZaSDK.class, "isShowingHello", false);
        reset(GameConfigManager.class, "instance", null);
        reset(EventClientManager.class, "instance", null);
        reset(CaldaZaHelper.class, "floatButton", null);
        reset(CaldaZaHelper.class, "startShowMiniMenu", false);
        reset(CaldaZaHelper.class, "notiButton", null);
        reset(OfferWallFragment.class, "showing", null);
        // receivers of earlier tests' SDK objects stay registered with the old instance
        reset(LocalBroadcastManager.class, "mInstance", null);
        CaldaZaActivity.shouldReload = false;
        GameActivity.heard.clear();
        app = RuntimeEnvironment.getApplication();
        CaldaZaSDK.activity = null;
        CaldaZaSDK.currentActivity = null;
        // The application context is set before the server and receiver so SDK code started later
        // can reach it; activity and currentActivity stay null until a game opens.
        CaldaZaSDK.applicationContext = app;
        StandInServer.start();
        // Records each broadcast as category, a space, then data; a missing extra prints as null,
        // which tests match, e.g. gcm null.
        LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            public void onReceive(android.content.Context c, Intent i) {
                broadcasts.add(i.getStringExtra("category") + " " + i.getStringExtra("data"));
            }
        }, new android.content.IntentFilter("com.caldaza.broadcast"));
    }

    @After
    public void stopSession() {
        StandInServer.stop();
    }

    /** Opens the game as its launcher would; waits for the game config. */
    protected void openGame(Intent intent) throws Exception {
        // setup() runs create, start and resume and visible() attaches the window so views can be
        // clicked; the wait then covers the config fetch that opening starts.
        gameController = Robolectric.buildActivity(GameActivity.class, intent).setup().visible();
        game = gameController.get();
        waitFor(() -> GameConfigManager.getInstance().getGameConfig() != null);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper's clock forward, letting background work land. */
    protected static void idleFor(long ms) throws Exception {
        // Each round sleeps 10 ms of real time for background threads and moves the looper clock
        // 50 ms, so idleFor(1000) makes 20 rounds, about 200 ms of real time.
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    protected static void waitFor(BooleanSupplier done) throws Exception {
        // Up to 300 rounds of a 20 ms sleep and a looper drain, about 6 s, before the final assert
        // fails with timed out; the condition is read once more after the loop, so success on the
        // last round still counts.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    protected static String post(String url, String body) throws Exception {
        // With setDoOutput the connection sends a POST; the body goes raw with no content type
        // set, and reading the input stream sends the request and returns the whole answer as
        // UTF-8.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    protected Intent nextStarted() {
        // Pops the next activity the application was asked to start, so each call consumes one
        // intent.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Opens a screen the SDK started, as the system would. */
    protected CaldaZaActivity open(Intent intent) {
        // Builds and sets up the activity from the given intent, without making it visible.
        return Robolectric.buildActivity(CaldaZaActivity.class, intent).setup().get();
    }

    /** The page's part: a command through the "caldaza" interface. */
    protected static void page(CaldaZaActivity screen, String command, String params) {
        // Looks up the JsBridge registered under JS_INTERFACE and calls postMessage directly, as
        // the page's script would; idle() then runs what the bridge posted.
        WebView web = screen.findViewById(R.id.caldaza_web);
        ((CaldaZaActivity.JsBridge) shadowOf(web).getJavascriptInterface(CaldaZaActivity.JS_INTERFACE)).postMessage(command, params);
        idle();
    }

    /** Logs in through the login form: a registered player, or a guest for an empty name; waits until the hello shows. */
    protected void login(String user) throws Exception {
        // login() asks for the login screen; nextStarted picks up that intent and open() builds
        // it.
        CaldaZaSDK.getInstance().login();
        CaldaZaActivity form = open(nextStarted());
        // An empty name posts to the login endpoint and a name to register; the data field of the
        // JSON answer then goes to the form as the login command's params.
        String answer = post("http://caldaza.example/" + (user.isEmpty() ? "user/login" : "user/register"), "username=" + user + "&password=pw");
        page(form, "login", new JSONObject(answer).getString("data"));
        // Done once the example game has heard onLoginSuccessful.
        waitFor(() -> GameActivity.heard.stream().anyMatch(h -> h.startsWith("onLoginSuccessful")));
    }
}
