/*
 * Drives the SDK's floating button, push handling, popup ad and offer wall through SdkTestBase,
 * which gives each test a fresh SDK, a running StandInServer and a list of the local broadcasts
 * the SDK sent. Tests check that list, Robolectric's record of started activities and dialogs, and
 * the words a recording AdListener appends to adEvents. Ads and offers load off the main thread,
 * so each wait goes through waitFor, which polls and drains the main looper until its condition
 * holds.
 */
package com.caldaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import com.caldaza.ads.AdListener;
import com.caldaza.ads.AdsManager;
import com.caldaza.ads.OfferWallFragment;
import com.caldaza.ads.PopupAd;
import com.caldaza.component.GameConfigManager;
import com.caldaza.gui.CaldaZaActivity;
import com.caldaza.server.GameServer;
import com.caldaza.utils.FloatButtonTimerHelper;
import com.caldaza.utils.NotificationUtils;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FloatPushAdsTest extends SdkTestBase {
    /**
     * Shared by every listener recorder() returns, in call order; JUnit builds a new test object
     * per method, so it starts empty in each test and is cleared by hand only where one test loads
     * twice.
     */
    private final List<String> adEvents = new ArrayList<>();

    /**
     * Each callback appends a short word, and errors append their message too, so a test can
     * compare the whole sequence with one List equality, e.g. loaded, opened, closed.
     */
    private AdListener recorder() {
        return new AdListener() {
            public void onAdOpened() { adEvents.add("opened"); }
            public void onAdLoaded() { adEvents.add("loaded"); }
            public void onAdLoadedError(int code, String message) { adEvents.add("error " + message); }
            public void onAdClosed() { adEvents.add("closed"); }
        };
    }

    @Test
    public void miniMenuItemSendsItsCommandAndClearsItsAnnouncement() throws Exception {
        // A null intent launches the game plainly; openGame returns only once the game config has
        // arrived, which the menu below is built from.
        openGame(null);
        // Stores an announcement for id 3; clicking the menu item later must clear it, which the
        // hasNtf check confirms.
        NotificationUtils.addNtf(app, 3);
        CaldaZaHelper.showFloatButton(true, false);
        CaldaZaHelper.notifyFloatButton();
        // The click target is the icon's parent, the whole button view, not the icon itself.
        View button = (View) game.findViewById(R.id.caldaza_float_icon).getParent();
        button.performClick();
        // opening the menu takes the badge away
        assertEquals(View.GONE, game.findViewById(R.id.caldaza_float_badge).getVisibility());
        ViewGroup content = (ViewGroup) button.getParent();
        // The mini menu is taken to be the last child of the container that holds the button; it
        // must have five items, and the third, index 2, is the one whose command is checked.
        LinearLayout menu = (LinearLayout) content.getChildAt(content.getChildCount() - 1);
        assertEquals(5, menu.getChildCount());
        menu.getChildAt(2).performClick();
        // Drains the main looper so work the click posted, the broadcast included, has run before
        // the checks.
        idle();
        assertTrue(broadcasts.contains("mobOpenFanPage {\"url\":\"http://caldaza.example/fanpage\"}"));
        assertFalse(CaldaZaHelper.isStartShowMiniMenu());
        assertFalse(NotificationUtils.hasNtf(app));
        // while the hello shows, the button waits
        CaldaZaHelper.hideFloatButton();
        // The button is hidden first, otherwise isShowingFloatButton would still report the button
        // shown earlier in this test.
        CaldaZaHelper.showFloatButton(true, true);
        assertFalse(CaldaZaHelper.isShowingFloatButton());
    }

    @Test
    public void pushWithoutMenuIdStillGoesOutAndTimerRules() throws Exception {
        // Calls onHandleIntent directly on a created service with only a title extra; the push
        // still reaches the game as a gcm broadcast with null data, but adds no announcement and
        // no unread flag.
        Robolectric.buildService(CaldaZaGCMIntentService.class).create().get().onHandleIntent(new Intent().putExtra("title", "Tin"));
        idle();
        assertTrue(broadcasts.contains("gcm null"));
        assertFalse(NotificationUtils.hasNtf(app));
        assertFalse(GameConfigManager.getInstance().isHasUnreadNotifications());
        // the countdown: off, over, or unreadable gives 0
        FloatButtonTimerHelper.saveFloatButtonTimer(app, "{\"end_time\":" + (System.currentTimeMillis() + 60000) + "}");
        assertEquals(0, FloatButtonTimerHelper.getRemainingTime(app));
        FloatButtonTimerHelper.enableFloatButtonTimer(app, true);
        // About 60000 ms remain; the bound leaves up to 10 s for the time spent between saving and
        // reading.
        assertTrue(FloatButtonTimerHelper.getRemainingTime(app) > 50000);
        // An end time of 1 ms after the epoch is long past, and an object without end_time can't
        // be read; both give 0 rather than a negative value or an exception.
        FloatButtonTimerHelper.saveFloatButtonTimer(app, "{\"end_time\":1}");
        assertEquals(0, FloatButtonTimerHelper.getRemainingTime(app));
        FloatButtonTimerHelper.saveFloatButtonTimer(app, "{}");
        assertEquals(0, FloatButtonTimerHelper.getRemainingTime(app));
    }

    @Test
    public void popupAdLoadsForKnownPlayerOpensItsLinkAndCloses() throws Exception {
        // A plain Activity hosts the ad, so its dialog and the activity it starts are seen through
        // this host's shadow.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        GameConfigManager.getInstance().setAppKey("demo-game");
        // An id the server doesn't know: the load reports a single error event and no loaded
        // event.
        AdsManager.setUserId("nobody");
        PopupAd ad = new PopupAd(host);
        ad.setAdListener(recorder());
        ad.loadAd();
        waitFor(() -> !adEvents.isEmpty());
        assertEquals(List.of("error no ad for this player"), adEvents);
        // show() after a failed load must not open any dialog.
        ad.show();
        assertEquals(null, ShadowDialog.getLatestDialog());

        // Registering a player on the server gives a user id the ad endpoint accepts.
        post("http://caldaza.example/user/register", "username=quang&password=pw");
        AdsManager.setUserId(GameServer.players.get("quang").userId);
        // Cleared so the second load's events are compared on their own.
        adEvents.clear();
        ad.loadAd();
        waitFor(() -> !adEvents.isEmpty());
        ad.show();
        // Clicking the ad image starts the promo link with this player's user id in its query and
        // closes the dialog, so opened and closed follow loaded.
        ShadowDialog.getLatestDialog().findViewById(R.id.caldaza_ad_image).performClick();
        idle();
        assertEquals(List.of("loaded", "opened", "closed"), adEvents);
        assertEquals("http://caldaza.example/promo?user=" + GameServer.players.get("quang").userId,
                shadowOf(host).getNextStartedActivity().getDataString());
    }

    @Test
    public void offerWallListsOffersAndIsOneForAllInstances() throws Exception {
        // Built with a null host and never attached; it only observes the showing state that all
        // instances share.
        OfferWallFragment other = new OfferWallFragment(null);
        other.setAdListener(recorder());
        assertFalse(other.isShowing());
        CaldaZaActivity wall = open(new Intent().putExtra(CaldaZaActivity.KEY_DATA, "offerwall"));
        // Opening the offer wall screen turns isShowing true on this unattached instance too,
        // because showing is a static field, as SdkTestBase's reset of it shows.
        assertTrue(other.isShowing());
        ListView list = (ListView) wall.getFragmentManager().findFragmentById(R.id.caldaza_content).getView();
        // Offers load in the background; the wait ends when the adapter holds the three the server
        // returns.
        waitFor(() -> list.getAdapter().getCount() == 3);
        shadowOf(list).performItemClick(0);
        assertEquals("http://caldaza.example/offers/1", shadowOf(wall).getNextStartedActivity().getDataString());
        // Closing through the other instance finishes the screen that shows the wall, and the
        // recorder heard opened before loaded.
        other.close();
        assertTrue(wall.isFinishing());
        assertEquals(List.of("opened", "loaded"), adEvents);
    }
}
