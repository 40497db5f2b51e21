/*
 * Checks SDK init against a test server that serves placement 1002 as type 2. A successful init
 * stores the server's configuration and event URL, sends the app key, and registers the
 * thread-pool debug receiver under the DUMP permission. A blank key and do-not-sell each fail with
 * their own code before any /init request; a stopped server fails after the attempt and leaves the
 * SDK uninitialised.
 */
package com.dravivan.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.dravivan.sdk.testing.SdkTesting;
import com.dravivan.sdk.utils.debug.ThreadPollSwitchApi;
import com.dravivan.sdk.utils.model.Configurations;
import com.dravivan.sdk.utils.prefs.Preference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stub.adserver.StandInAdServer;
import stub.adserver.StandInAdServer.Creative;
import stub.adserver.StandInAdServer.Placement;

@RunWith(RobolectricTestRunner.class)
public class InitImpTest {

    private StandInAdServer server;

    @Before
    public void setUp() throws Exception {
        SdkTesting.reset();
        server = SdkTesting.startServer(new Placement("1002", 2, Creative.HTML));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initStoresTheServersConfiguration() {
        assertNull(SdkTesting.init("myKey"));

        assertTrue(InitImp.isInit());
        Configurations configurations = Preference.CONFIGURATION.getValue();
        assertEquals(2, configurations.getPls().get("1002").getT());
        assertEquals(server.url() + "/event", Preference.SERVER_EVENT_URL.getValue());
        assertEquals("myKey", server.received("/init").get(0).query().get("app_key"));
    }

    @Test
    public void theThreadPoolDebugReceiverTakesNoOtherAppsBroadcasts() {
        // The static flag is cleared so this init registers the receiver even if an earlier test
        // already did in the same process.
        ReflectionHelpers.setStaticField(ThreadPollSwitchApi.class, "hasRegister", false);
        assertNull(SdkTesting.init("myKey"));

        // Finds the receiver whose filter has the debug action; a broadcast permission of DUMP
        // lets only senders that hold DUMP reach it.
        String permission = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction("com.dravivan.sdk.threadpoll.adreq"))
                .findFirst().get().broadcastPermission;
        assertEquals(Manifest.permission.DUMP, permission);
    }

    @Test
    public void emptyAppKeyFails() {
        // A key of one space counts as empty: code 134, and no request reaches the server.
        assertEquals(134, SdkTesting.init(" ").getErrorCode());
        assertTrue(server.received("/init").isEmpty());
    }

    @Test
    public void serverDownFails() {
        server.stop();
        // The request fails: code 135, and the SDK is left uninitialised.
        assertEquals(135, SdkTesting.init("myKey").getErrorCode());
        assertFalse(InitImp.isInit());
    }

    @Test
    public void doNotTrackUserFails() {
        // Set before init: code 152, and no /init request is sent.
        DravivanAds.setDoNotSell(true);
        assertEquals(152, SdkTesting.init("myKey").getErrorCode());
        assertTrue(server.received("/init").isEmpty());
    }
}
