/*
 * Checks the rewarded-video adapter on placement 1003. A plain load is followed by a play that
 * must report its callbacks in a fixed order and leave no ad ready. A bid reports the placement to
 * /bidding/result and leaves the won ad ready. The adapter is destroyed after each test, before
 * the server stops.
 */
package com.dravivan.sdk.mediation.topon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.util.List;

public class RewardVideoAdapterTest extends TopOnTest {

    /**
     * List equality compares element by element, so the reward must follow play end and the click
     * must come between the reward and the close.
     */
    private static final List<String> PLAYED = List.of("onRewardedVideoAdPlayStart", "onRewardedVideoAdPlayEnd",
            "onReward", "onRewardedVideoAdPlayClicked", "onRewardedVideoAdClosed");

    private final RewardVideoAdapter adapter = new RewardVideoAdapter();

    @After
    public void destroy() {
        adapter.destory();
    }

    @Test
    public void loadsAndPlays() {
        load(adapter, "1003", false);
        assertEquals(List.of("onAdCacheLoaded 0"), host.calls);
        assertTrue(adapter.isAdReady());

        assertEquals(PLAYED, showClickAndClose(adapter));
        assertFalse(adapter.isAdReady());
    }

    @Test
    public void bidsThenLoadsTheWonAd() {
        load(adapter, "1003", true);
        assertTrue(host.bid.isSuccess);
        assertEquals("1003", server.received("/bidding/result").get(0).query().get("pid"));
        assertTrue(adapter.isAdReady());
    }
}
