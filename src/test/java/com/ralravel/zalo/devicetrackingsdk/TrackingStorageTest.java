/*
 * Checks that TrackingStorage keeps everything it is given across a restart, played by building a
 * new instance and running its loaders, and that old events are dropped on load. The load helper
 * always calls the four loaders, because getters report only what was loaded or set. One test
 * grants the write permission with external storage mounted and expects the device id file to go
 * to a shared folder there instead of the app's own files.
 */
package com.ralravel.zalo.devicetrackingsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import com.ralravel.zalo.devicetrackingsdk.event.Event;
import com.ralravel.zalo.devicetrackingsdk.model.TrackingStorage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackingStorageTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A new TrackingStorage knows nothing until the loaders run; every read after a restart in
     * these tests goes through here, so all four always run.
     */
    private TrackingStorage load() {
        TrackingStorage s = new TrackingStorage(app);
        s.loadSDKId();
        s.loadDeviceId();
        s.loadDeviceId4Ads();
        s.loadEvents();
        return s;
    }

    /**
     * Flattens events to action-space-params strings so order and content compare as one list.
     */
    private static List<String> actions(TrackingStorage s) {
        List<String> a = new ArrayList<>();
        for (Event e : s.getEvents()) a.add(e.getAction() + " " + e.getParams());
        return a;
    }

    @Test
    public void everyValueAndEventSurvivesARestart() {
        TrackingStorage s = load();
        // The self id exists without any setter and must be the same after reload.
        String selfId = s.getSelfId();
        s.setDeviceId("dev-1", 1900000000000L);
        s.setDeviceId4Ads("za-1", 1900000000001L);
        s.setSDKId("sdk-1", "key-1");
        s.setOAuthCode("zalo", "code-1");
        s.setZaloId(123456789012L);
        s.setZaloDisplayName("Lan Phạm");
        s.setIsProtected(1);
        s.setAccessToken("token-1");
        s.setAppUser("user-1");
        s.setLoginChannel("zalo");
        s.setAppUTMSource("utm-1");
        s.setDistributionSource("store-1");
        s.setGuestDeviceId("guest-1");
        s.setIsGuestCertificated(1);
        s.setTrackingAppInstallExpireTime(1900000000002L);
        // Stores the push token with an app version, an OS version string and a numeric id, read
        // back through getGCMToken, getAppVersion, getOSV and getZaloIdNoti.
        s.storeRegistrationId("gcm-1", 7, "15", 42L);
        long now = System.currentTimeMillis();
        Event open = new Event("open", "{\"screen\":\"login\"}", now - 2000);
        Event pay = new Event("pay", "{\"amount\":20000}", now - 1000);
        Event quit = new Event("quit", "{}", now);
        // Two events are saved, then one more is added and one removed before a second save; the
        // second save replaces the first, so after reload only open and quit remain, in the order
        // they were added.
        s.addEvent(open);
        s.addEvent(pay);
        s.saveEvents();
        s.addEvent(quit);
        // removeEvent gets the same object that was added.
        s.removeEvent(pay);
        s.saveEvents();

        TrackingStorage r = load();
        assertEquals(selfId, r.getSelfId());
        assertEquals("dev-1", r.getDeviceId());
        assertEquals(1900000000000L, r.getDeviceIdExpiredTime());
        assertEquals("za-1", r.getDeviceId4Ads());
        assertEquals(1900000000001L, r.getDeviceId4AdsExpiredTime());
        assertEquals("sdk-1", r.getSDKId());
        assertEquals("key-1", r.getPrivateKey());
        assertEquals("code-1", r.getOAuthCode());
        // The channel given to setOAuthCode comes back as the latest login channel.
        assertEquals("zalo", r.getLastestLoginChannel());
        assertEquals(123456789012L, r.getZaloId());
        assertEquals("Lan Phạm", r.getZaloDisplayName());
        assertEquals(1, r.getIsProtected());
        assertEquals("token-1", r.getAccessToken());
        assertEquals("user-1", r.getAppUser());
        assertEquals("zalo", r.getLoginChannel());
        assertEquals("utm-1", r.getAppUTMSource());
        assertEquals("store-1", r.getDistributionSource());
        assertEquals("guest-1", r.getGuestDeviceId());
        assertEquals(1, r.getIsGuestCertificated());
        assertEquals(1900000000002L, r.getTrackingAppInstallExpireTime());
        assertEquals("gcm-1", r.getGCMToken());
        assertEquals(7, r.getAppVersion());
        assertEquals("15", r.getOSV());
        assertEquals(42L, r.getZaloIdNoti());
        assertEquals(List.of("open {\"screen\":\"login\"}", "quit {}"), actions(r));

        // clearEvents must clear the stored copy as well, since a fresh load then finds no events.
        r.clearEvents();
        assertEquals(0, load().getEvents().size());
    }

    @Test
    public void oldEventsAreDroppedOnLoad() {
        TrackingStorage s = load();
        long now = System.currentTimeMillis();
        // One event a minute older than the DEFAULT_VALID_EVENTS window and one a minute inside
        // it; on load only the second is kept.
        s.addEvent(new Event("stale", "{}", now - Constant.DEFAULT_VALID_EVENTS - 60000));
        s.addEvent(new Event("fresh", "{}", now - Constant.DEFAULT_VALID_EVENTS + 60000));
        s.saveEvents();
        assertEquals(List.of("fresh {}"), actions(load()));
    }

    @Test
    public void idFilesGoToExternalStorageWithPermission() {
        // Both the permission and a mounted state are set, the case in which the file goes to
        // external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TrackingStorage s = load();
        s.setDeviceId("dev-ext", 1900000000000L);
        // A fixed path under external storage; the copy under the app's files directory must not
        // be written.
        File f = new File(Environment.getExternalStorageDirectory(), "Android/data/com.google.android.zdt.data/ddinfo2");
        assertTrue(f.exists());
        assertEquals(false, new File(app.getFilesDir(), "ddinfo2").exists());
        // A new instance reads the id back from the external file.
        assertEquals("dev-ext", load().getDeviceId());
    }
}
