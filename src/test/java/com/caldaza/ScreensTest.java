/*
 * Opens CaldaZaActivity screens as the SDK would start them and drives them as a page or a player
 * would. The KEY_DATA extra picks the content: a JSON array of items with action URLs loads the
 * first into the WebView and lists them in a side menu, while offerwall puts an OfferWallFragment
 * in the content area instead. Page commands enter through the activity's JavaScript interface via
 * SdkTestBase.page and are checked as local broadcasts. The upgrade dialog and the fragment with a
 * back button are covered too.
 */
package com.caldaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import com.caldaza.ads.OfferWallFragment;
import com.caldaza.gui.CaldaZaActivity;
import com.caldaza.gui.CaldaZaHaveBackButtonFragment;
import com.caldaza.gui.CaldaZaUpgradeDialog;
import com.caldaza.model.MUrl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends SdkTestBase {

    /**
     * KEY_DATA carries the screen's content as a string; the item lists here use single quotes,
     * which the screen accepts.
     */
    private static Intent screen(String data) {
        return new Intent().putExtra(CaldaZaActivity.KEY_DATA, data);
    }

    private static WebView web(CaldaZaActivity a) {
        return a.findViewById(R.id.caldaza_web);
    }

    @Test
    public void keyDataItemsWithSideMenuOrOfferWall() {
        CaldaZaActivity a = open(screen("[{'action':'http://caldaza.example/dashboard/a','title':'A'},{'action':'http://caldaza.example/dashboard/b','title':'B'}]"));
        // Only the first item loads when the screen opens.
        assertEquals("http://caldaza.example/dashboard/a", shadowOf(web(a)).getLastLoadedUrl());
        ListView menu = a.findViewById(R.id.caldaza_side_menu);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // Picking the second side-menu entry loads its action in the same WebView.
        shadowOf(menu).performItemClick(1);
        assertEquals("http://caldaza.example/dashboard/b", shadowOf(web(a)).getLastLoadedUrl());
        // side menu turned off
        CaldaZaActivity noMenu = open(screen("[{'action':'http://x.example/1'},{'action':'http://x.example/2'}]")
                .putExtra(CaldaZaActivity.KEY_ENABLE_SIDE_MENU, false));
        // KEY_ENABLE_SIDE_MENU set to false hides the menu even with two items.
        assertEquals(View.GONE, noMenu.findViewById(R.id.caldaza_side_menu).getVisibility());
        // the offer wall instead of a page
        CaldaZaActivity wall = open(screen("offerwall"));
        // For the offer wall the WebView stays in the layout but is hidden.
        assertEquals(View.GONE, web(wall).getVisibility());
        assertTrue(wall.getFragmentManager().findFragmentById(R.id.caldaza_content) instanceof OfferWallFragment);
        // data that is no JSON loads nothing
        assertEquals(null, shadowOf(web(open(screen("not json")))).getLastLoadedUrl());
    }

    @Test
    public void pageCommandsGoOutAsBroadcastsAndCloseReloadRules() {
        // Built through its own controller rather than open(), so the test can pause and resume
        // the screen later.
        org.robolectric.android.controller.ActivityController<CaldaZaActivity> screen =
                Robolectric.buildActivity(CaldaZaActivity.class, screen("[{'action':'http://caldaza.example/dashboard'}]")).setup();
        CaldaZaActivity a = screen.get();
        page(a, "mobOpenBrowser", "{\"url\":\"http://caldaza.example/news\"}");
        assertTrue(broadcasts.contains("mobOpenBrowser {\"url\":\"http://caldaza.example/news\"}"));
        // bad params for login: nothing sent, the screen stays
        page(a, "login", "oops");
        // Checked by prefix, so a login broadcast with any data would count.
        assertFalse(broadcasts.stream().anyMatch(b -> b.startsWith("login")));
        assertFalse(a.isFinishing());
        // shouldReload is a static flag; set before pausing, it makes the next resume reload the
        // WebView exactly once and clear the flag.
        CaldaZaActivity.shouldReload = true;
        // Counting from the current reloads keeps the check independent of any reload during
        // setup.
        int before = shadowOf(web(a)).getReloadInvocations();
        screen.pause().resume();
        assertEquals(before + 1, shadowOf(web(a)).getReloadInvocations());
        assertFalse(CaldaZaActivity.shouldReload);
        // dashboard_close with empty params finishes the screen.
        page(a, "dashboard_close", "");
        assertTrue(a.isFinishing());
    }

    @Test
    public void upgradeDialogOpensAccountPageAndCancelRunsItsListener() {
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        CaldaZaUpgradeDialog dialog = new CaldaZaUpgradeDialog(host);
        boolean[] cancelled = {false};
        // A one-element array lets the lambda change a flag the test can read.
        dialog.setOnCancelClickListener(v -> cancelled[0] = true);
        dialog.show();
        // Upgrade starts a new screen whose KEY_DATA is a one-item list with the account page and
        // sends a broadcast with null data; the cancel listener does not run.
        dialog.findViewById(R.id.caldaza_upgrade).performClick();
        idle();
        assertEquals("[{'action':'http://caldaza.example/account'}]", shadowOf(host).getNextStartedActivity().getStringExtra(CaldaZaActivity.KEY_DATA));
        assertTrue(broadcasts.contains("CaldaZaUpgradeDialog.btnUpgradeInfo null"));
        assertFalse(cancelled[0]);
        // Shown again before pressing cancel, which runs the listener and dismisses the dialog.
        dialog.show();
        dialog.findViewById(R.id.caldaza_cancel).performClick();
        assertTrue(cancelled[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backButtonGoesBackInHistoryThenCloses() {
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        CaldaZaHaveBackButtonFragment panel = new CaldaZaHaveBackButtonFragment(new MUrl("http://caldaza.example/dashboard/top", false));
        // executePendingTransactions attaches the fragment at once, so getView is ready on the
        // next line.
        panel.show(host.getFragmentManager(), "tag_fragment");
        host.getFragmentManager().executePendingTransactions();
        WebView web = panel.getView().findViewById(R.id.caldaza_web);
        // the player followed a link in the page
        shadowOf(web).pushEntryToHistory("http://caldaza.example/dashboard/top");
        // With two history entries the WebView can go back, so the first back click calls goBack
        // instead of closing.
        shadowOf(web).pushEntryToHistory("http://caldaza.example/dashboard/top/2");
        panel.getView().findViewById(R.id.caldaza_back).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // The second click finds no earlier page and removes the fragment;
        // executePendingTransactions applies that before isAdded is checked.
        panel.getView().findViewById(R.id.caldaza_back).performClick();
        host.getFragmentManager().executePendingTransactions();
        assertFalse(panel.isAdded());
    }
}
