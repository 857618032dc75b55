/*
 * Checks parts the SDK builds on: id lookups in MobMenu, persistence of the access token and of
 * the announced-item list, how the two info tasks report failure, and what the game hears when the
 * server rejects a saved token. Persistence is tested by nulling the GameConfigManager singleton,
 * so the next getInstance builds a new manager that must read back what was stored.
 */
package com.caldaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.caldaza.api.GetInfoAfterAuthenTask;
import com.caldaza.api.GetInfoBeforeAuthenTask;
import com.caldaza.component.GameConfigManager;
import com.caldaza.example.GameActivity;
import com.caldaza.model.Game;
import com.caldaza.model.MobMenu;
import com.caldaza.model.UserInfo;
import com.caldaza.server.StandInServer;
import com.caldaza.utils.NotificationUtils;
import com.caldaza.utils.Preference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FoundationsTest extends SdkTestBase {

    @Test
    public void menuLookupsByIdKeepTheMenuOrder() {
        // The third item has no params or priority, so those keep their defaults.
        Game game = new Gson().fromJson("{\"dashboard_enabled\":true,\"menu\":[{\"id\":7,\"command\":\"a\",\"priority\":1},"
                + "{\"id\":3,\"command\":\"b\",\"params\":\"{}\",\"priority\":5},{\"id\":9,\"command\":\"c\"}]}", Game.class);
        MobMenu menu = new MobMenu(game.getMenu());
        assertEquals("b", menu.getMobMenuItemById(3).getCommand());
        assertEquals(5, menu.getMobMenuItemById(3).getPriority());
        assertNull(menu.getMobMenuItemById(4));
        // Ids are asked for as 9, 7, 11 but come back in the menu's own order; 11 has no item and
        // is dropped, giving [7:a, 9:c].
        assertEquals("[7:a, 9:c]", menu.getMobMenuItemsByIds(new ArrayList<>(List.of(9, 7, 11))).toString());
        // A MobMenu built from null answers with an empty list instead of failing.
        assertTrue(new MobMenu(null).getMobMenuItemsByIds(new ArrayList<>(List.of(1))).isEmpty());
    }

    @Test
    public void settingsAndAnnouncedItemsRoundTrip() {
        GameConfigManager.getInstance().setAccessToken("t-1");
        readAfterRestart(() -> GameConfigManager.getInstance().getAccessToken(), "t-1");
        GameConfigManager.getInstance().setAccessToken(null);
        // Setting null must persist as absent, so a fresh manager reads null, not the earlier
        // token.
        readAfterRestart(() -> GameConfigManager.getInstance().getAccessToken(), null);
        NotificationUtils.addNtf(app, 4);
        // Adding 4 a second time keeps one entry, so the list is 4 then 8.
        NotificationUtils.addNtf(app, 4);
        NotificationUtils.addNtf(app, 8);
        assertEquals(List.of(4, 8), NotificationUtils.getNtfs(app));
        NotificationUtils.removeNtf(app, 4);
        assertEquals(List.of(8), NotificationUtils.getNtfs(app));
        // Writes the stored form directly: a comma-separated list whose non-numeric and trailing
        // empty parts are skipped on read, leaving just 8.
        Preference.save(app, "shared_pref_ntfs", "8,x,");
        assertEquals(List.of(8), NotificationUtils.getNtfs(app));
        NotificationUtils.removeNtf(app, 8);
        assertFalse(NotificationUtils.hasNtf(app));
    }

    /** Reads the value again through a new GameConfigManager, as after a restart. */
    private static void readAfterRestart(java.util.function.Supplier<String> read, String expected) {
        try {
            // Nulls the singleton field by reflection so getInstance must build a new manager; a
            // reflection failure becomes an AssertionError because this helper declares no checked
            // exceptions.
            reset(GameConfigManager.class, "instance", null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        assertEquals(expected, read.get());
    }

    @Test
    public void tasksFailWhenServerIsDownOrTokenIsWrong() throws Exception {
        GameConfigManager.getInstance().setAppKey("demo-game");
        // A token the server doesn't accept: the after-auth task must call onFailure with the
        // server's message.
        GameConfigManager.getInstance().setAccessToken("not-a-token");
        // Carries the result from the task's callback thread to the test thread; either a UserInfo
        // or a message ends the wait.
        AtomicReference<Object> user = new AtomicReference<>();
        new GetInfoAfterAuthenTask(new GetInfoAfterAuthenTask.Listener() {
            public void onSuccess(UserInfo userInfo) {
                user.set(userInfo);
            }

            public void onFailure(Throwable t) {
                user.set(t.getMessage());
            }
        }).execute();
        waitFor(() -> user.get() != null);
        assertEquals("invalid access token", user.get());

        // With the server stopped the before-auth task can't connect and hands the exception
        // itself to onFailure.
        StandInServer.stop();
        AtomicReference<Object> config = new AtomicReference<>();
        new GetInfoBeforeAuthenTask(new GetInfoBeforeAuthenTask.Listener() {
            public void onSuccess(Game gameConfig, boolean isValidationMode) {
                config.set(gameConfig);
            }

            public void onFailure(Throwable t) {
                config.set(t);
            }
        }).execute();
        waitFor(() -> config.get() != null);
        assertTrue(config.get() instanceof Exception);
    }

    @Test
    public void rejectedTokenLogsOutAndTellsTheGame() throws Exception {
        GameConfigManager.getInstance().setAccessToken("expired-token");
        // The game logs in with the saved token on start; the rejection reaches the game as
        // onError with code 10000, and the SDK ends up logged out, both happening asynchronously.
        openGame(null);
        waitFor(() -> GameActivity.heard.contains("onError 10000 Unable to login to CaldaZa server"));
        waitFor(() -> !CaldaZaSDK.getInstance().isLoggedIn());
    }
}
