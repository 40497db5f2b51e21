/*
 * Checks the splash adapter on placement 1006. A plain load is followed by show, click and
 * dismiss, and a bid leaves the won ad ready. An ad loaded by one adapter can be bid and shown by
 * a new one, and a show with nothing loaded fails. The test's adapter is destroyed after each
 * test, before the server stops.
 */
package com.dravivan.sdk.mediation.topon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.util.List;

public class SplashAdapterTest extends TopOnTest {

    private final SplashAdapter adapter = new SplashAdapter();

    @After
    public void destroy() {
        adapter.destory();
    }

    @Test
    public void loadsAndShows() {
        load(adapter, "1006", false);
        assertEquals(List.of("onAdCacheLoaded 0"), host.calls);
        assertTrue(adapter.isAdReady());

        assertEquals(List.of("onSplashAdShow", "onSplashAdClicked", "onSplashAdDismiss"), showClickAndClose(adapter));
        assertFalse(adapter.isAdReady());
    }

    @Test
    public void bidsThenLoadsTheWonAd() {
        load(adapter, "1006", true);
        assertTrue(host.bid.isSuccess);
        assertEquals("1006", server.received("/bidding/result").get(0).query().get("pid"));
        assertTrue(adapter.isAdReady());
    }

    @Test
    public void aNewAdapterBidsTheCachedAdAndShowsIt() {
        // Only the first adapter loads. The second has loaded nothing, yet its bid succeeds and it
        // shows, so the loaded splash ad is reachable from an adapter other than the one that
        // loaded it.
        load(adapter, "1006", false);
        SplashAdapter second = new SplashAdapter();
        load(second, "1006", true);
        assertTrue(host.bid.isSuccess);
        assertEquals(List.of("onSplashAdShow", "onSplashAdClicked", "onSplashAdDismiss"), showClickAndClose(second));
    }

    @Test
    public void showingWithoutAnAdFails() {
        // With nothing loaded, the only call is a show failure with a null AdError, with no show,
        // click or dismiss.
        assertEquals(List.of("onSplashAdShowFail null"), showClickAndClose(adapter));
    }
}
