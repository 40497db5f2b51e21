package com.dravivan.sdk.mediation.topon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.util.List;

public class BannerAdapterTest extends TopOnTest {

    private final BannerAdapter adapter = new BannerAdapter();

    @After
    public void destroy() {
        // Runs after every test, even after loadsAndShows has already destroyed the adapter
        // itself.
        adapter.destory();
    }

    @Test
    public void loadsAndShows() {
        load(adapter, "1001", false);
        // The banner hands TopOn no BaseAd, so the count is 0.
        assertEquals(List.of("onAdCacheLoaded 0"), host.calls);
        assertNotNull(adapter.getBannerView());

        assertEquals(List.of("onBannerAdShow", "onBannerAdClicked"), showClickAndClose(adapter));
        adapter.destory();
        assertNull(adapter.getBannerView());
    }

    @Test
    public void bidsThenLoadsTheWonAd() {
        load(adapter, "1001", true);
        assertTrue(host.bid.isSuccess);
        assertEquals("1001", server.received("/bidding/result").get(0).query().get("pid"));
        assertNotNull(adapter.getBannerView());
    }
}
