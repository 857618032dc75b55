/*
 * Runs the SDK inside a Robolectric GameActivity and checks each feature end to end: the config
 * fetch, the login hello, popups, logout, dashboard and payment screens, tracking, user config,
 * web panels, deep links, pushes, activity results, the float button and overlays. Tests open the
 * game and log in through base-class helpers and wait out the hello. They then act by SDK calls or
 * by local broadcasts on "com.caldaza.broadcast" with category and data extras. Results are read
 * from started intents, GameActivity.heard, recorded broadcasts, attribution events and the
 * GameServer's shared event list.
 */
package com.caldaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import com.appsflyer.AppsFlyerLib;
import com.caldaza.component.GameConfigManager;
import com.caldaza.example.GameActivity;
import com.caldaza.gui.CaldaZaActivity;
import com.caldaza.gui.CaldaZaHaveBackButtonFragment;
import com.caldaza.gui.CaldaZaUpgradeDialog;
import com.caldaza.js.CmdDashboard;
import com.caldaza.js.CmdPayment;
import com.caldaza.server.GameServer;
import com.caldaza.server.StandInServer;
import com.caldaza.standin.BillingClient;
import com.caldaza.utils.NotificationUtils;
import com.caldaza.utils.Preference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class CaldaZaSDKTest extends SdkTestBase {
    private CaldaZaSDK sdk() {
        return CaldaZaSDK.getInstance();
    }

    /**
     * The hello strip is the parent of the status text. This returns null once that text has left
     * the layout, which the tests use to tell that the hello is gone.
     */
    private View hello() {
        View status = game.findViewById(R.id.txt_status);
        return status == null ? null : (View) status.getParent();
    }

    /** The hello goes after 4.5 s and its slide out; then the popups queued behind it come. */
    private void afterHello() throws Exception {
        // Waiting 6 s leaves 1.5 s after the 4.5 s display for the slide out and for the queued
        // popups to start.
        idleFor(6000);
    }

    /**
     * Opens the game with no launch intent, logs in under the given name and waits past the hello,
     * so later steps begin with the hello gone.
     */
    private void loggedIn(String user) throws Exception {
        openGame(null);
        login(user);
        afterHello();
    }

    private List<Map<String, String>> serverEvents(String name) {
        // The list is locked while filtering, since entries arrive while tests wait for them. The
        // collected list is a separate copy.
        synchronized (GameServer.events) {
            return GameServer.events.stream().filter(e -> name.equals(e.get("name"))).collect(java.util.stream.Collectors.toList());
        }
    }

    @Test
    public void initFetchesConfigAndItsFailureDialogRetries() throws Exception {
        // With the server stopped the config fetch fails, so the first alert must be the connect
        // error. Restarting the server before pressing retry lets the second fetch succeed.
        StandInServer.stop();
        gameController = Robolectric.buildActivity(GameActivity.class).setup().visible();
        game = gameController.get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(R.string.unable_to_connect), shadowOf(failed).getMessage().toString());
        StandInServer.start();
        // Retrying loads a menu of 4 items and a config that turns the ads preference on.
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> GameConfigManager.getInstance().getGameConfig() != null);
        assertEquals(4, GameConfigManager.getInstance().getMobMenu().getItems().size());
        assertTrue(Preference.getBoolean(app, "shared_pref_show_ads", false));
    }

    @Test
    public void loginShowsHelloWithDailyCoinsThenFloatButton() throws Exception {
        openGame(null);
        assertFalse(sdk().isLoggedIn());
        login("minh");
        // The first callback the game hears carries an account id built from the player's server
        // user id.
        assertEquals("onLoginSuccessful acc-" + GameServer.players.get("minh").userId, GameActivity.heard.get(0));
        assertEquals("Xin chào, minh", ((TextView) game.findViewById(R.id.txt_status)).getText().toString());
        // The hello shows the daily coin bonus as +100, and the float button stays away until the
        // hello has gone.
        assertEquals("+100", ((TextView) game.findViewById(R.id.txt_mobcoin_value)).getText().toString());
        assertFalse(CaldaZaHelper.isShowingFloatButton());
        afterHello();
        assertNull(hello());
        assertTrue(CaldaZaHelper.isShowingFloatButton());
        assertTrue(AppsFlyerLib.getInstance().takeEvents().contains("af_login"));
        // the token outlives the SDK object, as after a restart
        reset(GameConfigManager.class, "instance", null);
        assertTrue(sdk().isLoggedIn());
    }

    @Test
    public void guestGetsUpgradePromptThenTheAnnouncedMenuItemInPopupOrder() throws Exception {
        // Two menu ids are announced before launch, so they queue behind the guest's upgrade
        // prompt.
        NotificationUtils.addNtf(app, 1);
        NotificationUtils.addNtf(app, 2);
        openGame(null);
        // Logging in with an empty name makes the player a guest.
        login("");
        assertNotNull(hello());
        afterHello();
        assertTrue(ShadowDialog.getLatestDialog() instanceof CaldaZaUpgradeDialog);
        // Cleared so that only broadcasts sent after the prompt closes are checked.
        broadcasts.clear();
        ShadowDialog.getLatestDialog().findViewById(R.id.caldaza_cancel).performClick();
        // Gives the popup queue time to open the next item once the prompt is closed.
        idleFor(2000);
        // the announced item with the highest priority: 2 (priority 3) before 1 (priority 1)
        assertTrue(broadcasts.toString(), broadcasts.contains("dashboard [{\"action\":\"http://caldaza.example/dashboard/events\",\"title\":\"Sự kiện\"}]"));
    }

    @Test
    public void logoutForgetsThePlayer() throws Exception {
        loggedIn("lan");
        // Logout is checked in SDK state, in the float button, and in a logout event sent to
        // attribution and, later, to the server.
        sdk().logout();
        idleFor(500);
        assertFalse(sdk().isLoggedIn());
        assertFalse(CaldaZaHelper.isShowingFloatButton());
        assertTrue(AppsFlyerLib.getInstance().takeEvents().contains("event_logout"));
        // The server event arrives after the local one, so the test waits for it instead of
        // asserting at once.
        waitFor(() -> !serverEvents("event_logout").isEmpty());
    }

    @Test
    public void dashboardPlainAndWithDataFromAMenuCommand() throws Exception {
        loggedIn("an");
        sdk().dashboard();
        Intent plain = nextStarted();
        // Without data the intent carries only the dashboard flag, and the screen loads the
        // dashboard home page.
        assertTrue(plain.getBooleanExtra(CaldaZaActivity.KEY_IS_DASHBOARD_FORM, false));
        assertNull(plain.getStringExtra(CaldaZaActivity.KEY_DATA));
        CaldaZaActivity screen = open(plain);
        assertEquals("http://caldaza.example/dashboard", shadowOf((android.webkit.WebView) screen.findViewById(R.id.caldaza_web)).getLastLoadedUrl());
        // the menu's "Sự kiện" item, as the float button sends it; then an object with its flags
        String items = GameConfigManager.getInstance().getMobMenu().getMobMenuItemById(2).getParams();
        sendDashboard(items);
        assertEquals(items, nextStarted().getStringExtra(CaldaZaActivity.KEY_DATA));
        // Wrapped in an object, items travel with flags: enable_side_menu false is passed through,
        // and the autohide header flag comes out true even though the object leaves it out.
        sendDashboard("{\"items\":" + items + ",\"enable_side_menu\":false}");
        Intent withFlags = nextStarted();
        assertFalse(withFlags.getBooleanExtra(CaldaZaActivity.KEY_ENABLE_SIDE_MENU, true));
        assertTrue(withFlags.getBooleanExtra(CaldaZaActivity.KEY_ENABLE_AUTOHIDE_HEADER_BAR, false));
    }

    /**
     * Sends a dashboard command the way the float button does, then lets the app handle it before
     * the test reads the started intent.
     */
    private void sendDashboard(String data) {
        Intent intent = new Intent("com.caldaza.broadcast").putExtra("category", "dashboard").putExtra("data", data);
        android.support.v4.content.LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        idle();
    }

    @Test
    public void paymentFormAndItsResults() throws Exception {
        loggedIn("binh");
        // The state string is passed through to the payment page's URL as its state parameter.
        sdk().payment("s-42");
        Intent form = nextStarted();
        assertTrue(form.getBooleanExtra(CaldaZaActivity.KEY_IS_PAYMENT_FORM, false));
        // KEY_DATA is a single-quoted, JSON-like list with one action.
        assertEquals("[{'action':'http://caldaza.example/payment?state=s-42'}]", form.getStringExtra(CaldaZaActivity.KEY_DATA));
        // Drains earlier attribution events so that the next read holds only the purchase.
        AppsFlyerLib.getInstance().takeEvents();
        // The page reports a paid order. platform_price 199 reaches the game unchanged, while
        // attribution gets revenue 1.99, which is 199 divided by 100.
        page(open(form), "payment", "{\"status\":true,\"user_id\":\"1001\",\"order_id\":\"o-1\",\"order_product\":\"gem_100\",\"platform_price\":\"199\",\"state\":\"s-42\"}");
        assertTrue(GameActivity.heard.contains("onPaySuccessful o-1 gem_100 199"));
        assertTrue(AppsFlyerLib.getInstance().takeEvents().stream().anyMatch(e -> e.startsWith("af_purchase") && e.contains("af_revenue=1.99")));
        // Without a state the form still opens, and a failed result reaches the game as error
        // 10002 with the page's message.
        sdk().payment();
        page(open(nextStarted()), "payment", "{\"status\":false,\"message\":\"Thẻ không hợp lệ\"}");
        assertTrue(GameActivity.heard.contains("onError 10002 Thẻ không hợp lệ"));
    }

    @Test
    public void eventTrackingReachesAttributionAndGameServer() throws Exception {
        openGame(null);
        // startTrackingAppsflyer in the game's onCreate: launch and first launch, once
        List<String> tracked = AppsFlyerLib.getInstance().takeEvents();
        assertTrue(tracked.contains("app_launcher") && tracked.contains("ft_first_launch"));
        assertEquals("demo-dev-key", AppsFlyerLib.getInstance().getDevKey());
        HashMap<String, Object> values = new HashMap<>();
        values.put("level", 5);
        // A custom event goes to attribution with the map as text and to the server with the map
        // as JSON and the game's app key.
        sdk().customizeTracking(game, "level_up", values);
        assertEquals(List.of("level_up {level=5}"), AppsFlyerLib.getInstance().takeEvents());
        waitFor(() -> !serverEvents("level_up").isEmpty());
        assertEquals("{\"level\":5}", serverEvents("level_up").get(0).get("values"));
        assertEquals(GameActivity.APP_KEY, serverEvents("level_up").get(0).get("app_key"));
        sdk().startTrackingAppsflyer(game);
        assertFalse(AppsFlyerLib.getInstance().takeEvents().contains("ft_first_launch"));
    }

    @Test
    public void userConfigSavesCharacterAndTagsEvents() throws Exception {
        loggedIn("cuong");
        // The four values are stored on the server joined by slashes. They then tag every tracked
        // event with the role id, the area name and the user id.
        sdk().setUserConfig("a1", "Máy chủ 1", "r9", "Kiếm sĩ");
        waitFor(() -> "a1/Máy chủ 1/r9/Kiếm sĩ".equals(GameServer.players.get("cuong").character));
        // A null values map is accepted for a custom event.
        sdk().customizeTracking(game, "boss", null);
        waitFor(() -> !serverEvents("boss").isEmpty());
        assertEquals("r9", serverEvents("boss").get(0).get("role_id"));
        assertEquals("Máy chủ 1", serverEvents("boss").get(0).get("area_name"));
        assertEquals(GameServer.players.get("cuong").userId, serverEvents("boss").get(0).get("user_id"));
    }

    @Test
    public void funShowGivesVipAndItsImage() throws Exception {
        loggedIn("dung");
        // vip[0] is the level and vip[1] the image URL, whose file name carries the same level.
        String[] vip = sdk().funShow();
        assertEquals("1", vip[0]);
        assertEquals("http://caldaza.example/vip/1.png", vip[1]);
    }

    @Test
    public void webPanelsOverTheGameAndClose() throws Exception {
        loggedIn("em");
        // topRankUrl opens a web panel fragment over the game, under the tag "tag_fragment",
        // rather than a new activity.
        sdk().topRankUrl("http://caldaza.example/dashboard/top");
        idle();
        FragmentManager fm = game.getFragmentManager();
        CaldaZaHaveBackButtonFragment panel = (CaldaZaHaveBackButtonFragment) fm.findFragmentByTag("tag_fragment");
        android.webkit.WebView web = panel.getView().findViewById(R.id.caldaza_web);
        assertEquals("http://caldaza.example/dashboard/top", shadowOf(web).getLastLoadedUrl());
        // The panel's request carries the access token as a header, and the float button hides
        // while the panel is up.
        assertEquals(GameConfigManager.getInstance().getAccessToken(), shadowOf(web).getLastAdditionalHttpHeaders().get("access_token"));
        assertFalse(CaldaZaHelper.isShowingFloatButton());
        // customUrl reuses the open panel's WebView instead of opening another one.
        sdk().customUrl("http://caldaza.example/dashboard/news");
        assertEquals("http://caldaza.example/dashboard/news", shadowOf(web).getLastLoadedUrl());
        // Dismissing the panel brings the float button back. close then broadcasts dashboard_close
        // with no data.
        panel.dismiss();
        idle();
        assertTrue(CaldaZaHelper.isShowingFloatButton());
        broadcasts.clear();
        sdk().close();
        idle();
        assertTrue(broadcasts.contains("dashboard_close null"));
    }

    @Test
    public void deepLinksOpenTheirPageAndMenuIdItsCommand() throws Exception {
        openGame(new Intent().putExtra("link", "/event/summer"));
        assertEquals("[{'action':'http://caldaza.example/event/summer'}]", nextStarted().getStringExtra(CaldaZaActivity.KEY_DATA));
        Robolectric.buildActivity(GameActivity.class, new Intent().putExtra("url", "https://caldaza.example/news/1")).setup();
        assertEquals("[{'action':'https://caldaza.example/news/1'}]", nextStarted().getStringExtra(CaldaZaActivity.KEY_DATA));
        gameController.newIntent(new Intent().setData(Uri.parse("caldaza://push?menu-id=3")));
        idle();
        assertTrue(broadcasts.contains("mobOpenFanPage {\"url\":\"http://caldaza.example/fanpage\"}"));
        assertEquals("http://caldaza.example/fanpage", nextStarted().getDataString());
    }

    @Test
    public void notificationThatStartsTheGameOpensItsMenuItemAfterLogin() throws Exception {
        // a push while the game is closed; the player taps its notification
        Robolectric.buildService(CaldaZaGCMIntentService.class).create().get()
                .onHandleIntent(new Intent().putExtra("menu_id", "3").putExtra("title", "Fanpage").putExtra("message", "Ghé thăm"));
        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The notification's content intent becomes the game's launch intent, as when the player
        // taps it.
        openGame(shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent());
        String fanPage = "mobOpenFanPage {\"url\":\"http://caldaza.example/fanpage\"}";
        // Before login the menu command is held back, and logging in releases it.
        assertFalse(broadcasts.contains(fanPage));
        login("oanh");
        assertTrue(broadcasts.toString(), broadcasts.contains(fanPage));
    }

    @Test
    public void activityResultsGoWhereTheirRequestCodeSays() throws Exception {
        loggedIn("giang");
        // The same purchase data is sent twice. The first time, billing reports it unpaid, which
        // gives error 10002. The second time, billing is set to paid, which reports success at
        // price 100.
        Intent purchase = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"gp-7\",\"productId\":\"gem_50\"}");
        shadowOf(game).callOnActivityResult(CmdPayment.REQUEST_CODE, Activity.RESULT_OK, purchase);
        idle();
        assertTrue(GameActivity.heard.contains("onError 10002 Giao dịch chưa được thanh toán."));
        BillingClient.setPaidForTest(true);
        try {
            shadowOf(game).callOnActivityResult(CmdPayment.REQUEST_CODE, Activity.RESULT_OK, purchase);
            waitFor(() -> GameActivity.heard.contains("onPaySuccessful gp-7 gem_50 100"));
        } finally {
            BillingClient.setPaidForTest(false);
        }
        // A dashboard result only marks the web screen to reload.
        shadowOf(game).callOnActivityResult(CmdDashboard.REQUEST_CODE, Activity.RESULT_OK, null);
        assertTrue(CaldaZaActivity.shouldReload);
        // Request codes 0 and 64206 route the returned token to the Google and Facebook sign-in
        // clients.
        shadowOf(game).callOnActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("token", "g-token"));
        assertEquals("g-token", com.caldaza.component.GoogleAuthManager.getInstance().getClient().getToken());
        shadowOf(game).callOnActivityResult(64206, Activity.RESULT_OK, new Intent().putExtra("token", "f-token"));
        assertEquals("f-token", com.caldaza.component.FacebookManager.getInstance().getClient().getToken());
    }

    @Test
    public void floatButtonDismissLastsADayOrUntilThePhoneFlips() throws Exception {
        // The accelerometer is registered before login so that the SDK can listen to it for the
        // flip.
        SensorManager sm = (SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSm = shadowOf(sm);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowSm.addSensor(accelerometer);
        loggedIn("hoa");
        assertTrue(CaldaZaHelper.isShowingFloatButton());
        // the player dismisses it from its mini menu
        View button = (View) game.findViewById(R.id.caldaza_float_icon).getParent();
        button.performClick();
        assertTrue(CaldaZaHelper.isStartShowMiniMenu());
        android.view.ViewGroup content = (android.view.ViewGroup) button.getParent();
        android.widget.LinearLayout menu = (android.widget.LinearLayout) content.getChildAt(content.getChildCount() - 1);
        menu.getChildAt(menu.getChildCount() - 1).performClick();
        assertFalse(CaldaZaHelper.isShowingFloatButton());
        assertTrue(Preference.getBoolean(app, "shared_pref_hide_float_button", false));
        // Pause and resume re-check the dismissal, which still holds within the day.
        gameController.pause().resume();
        idle();
        assertFalse(CaldaZaHelper.isShowingFloatButton());
        // 25 hours later it comes back
        Preference.save(app, "shared_pref_float_button_dismiss_time", System.currentTimeMillis() - 25 * 3600 * 1000L);
        gameController.pause().resume();
        idle();
        assertTrue(CaldaZaHelper.isShowingFloatButton());
        // Coming back leaves no dismiss time stored, so it reads as the -1 default.
        assertEquals(-1, Preference.getLong(app, "shared_pref_float_button_dismiss_time", -1));
        // dismissed again; turning the phone over brings it back
        CaldaZaHelper.hideFloatButton();
        Preference.save(app, "shared_pref_float_button_dismiss_time", System.currentTimeMillis());
        // The phone goes face up, then face down: z moves from 9.8 to -9.8, about one g each way,
        // and the flip brings the button back before the day is over.
        for (float z : new float[] {9.8f, -9.8f}) {
            shadowSm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setTimestamp(1).setValues(new float[] {0f, 0f, z}).build());
        }
        idle();
        assertTrue(CaldaZaHelper.isShowingFloatButton());
    }

    @Test
    public void pushShowsBadgeTimerAndFrames() throws Exception {
        loggedIn("khanh");
        // Handles the push directly, as the service would on receiving it.
        CaldaZaGCMIntentService service = Robolectric.buildService(CaldaZaGCMIntentService.class).create().get();
        // menu_id 2 is queued as a notification and badges the button. show_timer starts a
        // countdown on the button, and the two frames in gif_data become an animated icon.
        service.onHandleIntent(new Intent().putExtra("menu_id", "2").putExtra("title", "Sự kiện mới").putExtra("message", "Vào xem ngay")
                .putExtra("show_timer", "1").putExtra("gif_data", "{\"frames\":[\"http://caldaza.example/ads/F1.png\",\"http://caldaza.example/ads/F2.png\"],\"duration\":80}"));
        idle();
        assertEquals(List.of(2), NotificationUtils.getNtfs(app));
        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertEquals("Sự kiện mới", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));
        assertEquals(View.VISIBLE, game.findViewById(R.id.caldaza_float_badge).getVisibility());
        TextView timer = game.findViewById(R.id.caldaza_float_timer);
        assertEquals(View.VISIBLE, timer.getVisibility());
        // The pattern allows either side of a minute tick between the push and the check.
        assertTrue(timer.getText().toString(), timer.getText().toString().matches("(09|10):[0-5][0-9]"));
        waitFor(() -> ((android.widget.ImageView) game.findViewById(R.id.caldaza_float_icon)).getDrawable()
                instanceof android.graphics.drawable.AnimationDrawable);
        // The push also leads to the device token being stored on the server under the player's
        // user id.
        waitFor(() -> GameServer.pushTokens.containsValue(GameServer.players.get("khanh").userId));
    }

    @Test
    public void offerWallOpensFromItsCommand() throws Exception {
        loggedIn("linh");
        // mobOpenOfferWall needs no data and starts the web screen with "offerwall" as KEY_DATA.
        sendCategory("mobOpenOfferWall");
        Intent wall = nextStarted();
        assertEquals("offerwall", wall.getStringExtra(CaldaZaActivity.KEY_DATA));
        CaldaZaActivity screen = open(wall);
        // The wall counts as ready when either a list view or a second child appears in the
        // content area.
        waitFor(() -> screen.findViewById(android.R.id.list) != null || ((android.view.ViewGroup) screen.findViewById(R.id.caldaza_content)).getChildCount() > 1);
    }

    private void sendCategory(String category) {
        android.support.v4.content.LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.caldaza.broadcast").putExtra("category", category));
        idle();
    }

    @Test
    public void popupAdShowsAfterTheHelloWhenOverlaysAreAllowed() throws Exception {
        // The popup ad needs overlay permission, so it is granted up front.
        ShadowSettings.setCanDrawOverlays(true);
        loggedIn("mai");
        // Extra time after the hello lets the ad popup be queued and shown.
        idleFor(1500);
        android.app.Dialog ad = ShadowDialog.getLatestDialog();
        assertNotNull(ad.findViewById(R.id.caldaza_ad_image));
        ad.findViewById(R.id.caldaza_close).performClick();
        idle();
        assertFalse(ad.isShowing());
    }

    @Test
    public void validationModeAsksForOverlayThenShowsNotiButton() throws Exception {
        openGame(null);
        // Re-initing with another key and clearing the config makes the resume fetch the config
        // again, and this time it asks for the overlay permission.
        sdk().init(game, "validation-game");
        GameConfigManager.getInstance().setGameConfig(null);
        gameController.pause().resume();
        waitFor(() -> GameConfigManager.getInstance().getGameConfig() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(R.string.overlay_messeage), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Agreeing opens the overlay permission settings with request code 888. Once the
        // permission is granted and the result returns, the notification float button shows.
        org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        assertEquals(888, settings.requestCode);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(game).receiveResult(settings.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(CaldaZaHelper.isShowingNotiFloatButton());
    }

    @Test
    public void showHelloHideHelloAndImmersiveFocus() throws Exception {
        loggedIn("nga");
        sdk().showHello(game);
        idle();
        // a strip at the top; the game shows below it
        View content = game.findViewById(android.R.id.content);
        // Checked by geometry: top at 0, height above 0 and under a quarter of the content, and no
        // background on its parent.
        assertEquals(0, hello().getTop());
        assertTrue(hello().getHeight() > 0 && hello().getHeight() < content.getHeight() / 4);
        assertNull(((View) hello().getParent()).getBackground());
        // hideHello with false removes the strip at once, without waiting for the main thread.
        sdk().hideHello(game, false);
        assertNull(hello());
        // Regaining focus re-applies sticky immersive mode to the decor view.
        sdk().onWindowFocusChanged(true);
        assertTrue((game.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
    }
}
