/*
 * Tests how the ZingAnalyticsManager singleton, initialised with the application, gets the SDK id,
 * private key and device id: from the server the first time, then from its storage. Each test
 * starts the server itself when it needs it, so answers with no server can be checked too, and the
 * server is always stopped afterwards.
 */
package com.ralravel.zalo.devicetrackingsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.caldaza.server.StandInServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZingAnalyticsManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ZingAnalyticsManager zam = ZingAnalyticsManager.getInstance();

    @Before
    public void setUp() {
        zam.init(app);
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void idsFetchedOnceThenReused() throws Exception {
        StandInServer.start();
        String sdkId = zam.getSDKId();
        String key = zam.getPrivateKey();
        String deviceId = zam.getDeviceId();
        // The SDK id is the package name, a dot and more; the device id is 36 characters long and
        // gets an expiry in the future.
        assertTrue(sdkId.startsWith(app.getPackageName() + "."));
        assertEquals(StandInServer.privateKeys.get(sdkId), key);
        assertEquals(36, deviceId.length());
        assertTrue(zam.getStorage().getDeviceIdExpiredTime() > System.currentTimeMillis());

        // with the server gone, the ids still come from the storage, after a restart too
        StandInServer.stop();
        // Running init again with the server stopped plays a restart; the same ids must come back
        // without a request.
        zam.init(app);
        assertEquals(sdkId, zam.getSDKId());
        assertEquals(key, zam.getPrivateKey());
        assertEquals(deviceId, zam.getDeviceId());
    }

    @Test
    public void expiredDeviceIdIsFetchedAgain() throws Exception {
        StandInServer.start();
        String sdkId = zam.getSDKId();
        // An expiry 1 ms in the past forces a new device id on the next get, while the SDK id
        // stays.
        zam.getStorage().setDeviceId("old-device", System.currentTimeMillis() - 1);
        String deviceId = zam.getDeviceId();
        assertNotEquals("old-device", deviceId);
        assertEquals(sdkId, zam.getSDKId());
    }

    @Test
    public void serverDownLeavesIdsEmptyUntilItAnswers() throws Exception {
        // With no server the getters give empty strings rather than null or an exception, and they
        // ask again on later calls, as the start below shows.
        assertEquals("", zam.getPrivateKey());
        assertEquals("", zam.getDeviceId());
        StandInServer.start();
        assertEquals(StandInServer.privateKeys.get(zam.getSDKId()), zam.getPrivateKey());
        assertEquals(36, zam.getDeviceId().length());
    }
}
