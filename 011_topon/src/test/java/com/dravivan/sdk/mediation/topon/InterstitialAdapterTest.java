/*
 * Checks the interstitial adapter against a host that plays TopOn's part. The tests cover a plain
 * load followed by show, click and close, and a client-side bid that loads the won ad. They also
 * cover a bid answered from an ad that is already ready, failures for an empty or unknown
 * placement, and an init that cannot reach the server. Every step goes through the shared load and
 * showClickAndClose helpers, which clear host.calls first, so each assertion sees only that step's
 * calls.
 */
package com.dravivan.sdk.mediation.topon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.util.List;

public class InterstitialAdapterTest extends TopOnTest {

    private final InterstitialAdapter adapter = new InterstitialAdapter();

    @After
    public void destroy() {
        // In JUnit 4 a subclass's @After runs before the superclass's, so the adapter is destroyed
        // while the server started in TopOnTest is still up.
        adapter.destory();
    }

    @Test
    public void loadsAndShows() throws Exception {
        load(adapter, "1002", false);
        assertEquals(List.of("onAdCacheLoaded 0"), host.calls);
        assertTrue(adapter.isAdReady());
        // The first /ad/load request must name top_on as its mediation in its JSON body.
        assertEquals("top_on", new JSONObject(server.received("/ad/load").get(0).body()).getString("mediation"));

        assertEquals(List.of("onInterstitialAdShow", "onInterstitialAdClicked", "onInterstitialAdClose"),
                showClickAndClose(adapter));
        // Closing uses the ad up, so isAdReady turns false and another show needs a new load.
        assertFalse(adapter.isAdReady());
    }

    @Test
    public void bidsThenLoadsTheWonAd() throws Exception {
        load(adapter, "1002", true);
        assertTrue(host.bid.isSuccess);
        assertEquals(1.5, host.bid.price, 0);
        // The bid itself goes to /bidding, and the adx_id in its body must be
        // topon_adapter_bidding.
        assertEquals("topon_adapter_bidding", new JSONObject(server.received("/bidding").get(0).body()).getString("adx_id"));
        assertEquals("1002", server.received("/bidding/result").get(0).query().get("pid"));
        assertTrue(adapter.isAdReady());
    }

    @Test
    public void aReadyAdIsBidWithoutANewBid() {
        load(adapter, "1002", false);
        // The second call bids while the first load's ad is still ready, and the bid is answered
        // from that ad without a /bidding request.
        load(adapter, "1002", true);

        assertTrue(host.bid.isSuccess);
        assertTrue(server.received("/bidding").isEmpty());
    }

    @Test
    public void failuresReachTopOn() {
        load(adapter, "", false);
        // Each call is recorded as the name, the code and the message joined by spaces, as the
        // pattern further down shows, so the double space here means an empty error code.
        assertEquals(List.of("onAdLoadError  loadCustomNetworkAd, PLACEMENT_ID is empty"), host.calls);
        load(adapter, "", true);
        assertEquals("startBiddingRequest, placement_id is empty", host.bid.errorMsg);
        load(adapter, "9999", true);
        assertEquals("Bidding failed: no ad return", host.bid.errorMsg);
        load(adapter, "9999", false);
        // With no ad for 9999, only the form of the error is fixed (a numeric code and a message),
        // not the code itself. The call is passed as the assertion message so that a mismatch
        // shows it.
        assertTrue(host.calls.get(0), host.calls.get(0).matches("onAdLoadError \\d+ .+"));

        // After these failures no ad is ready, so show answers with a single video error whose
        // code is empty.
        assertEquals(List.of("onInterstitialAdVideoError  ad is not ready"), showClickAndClose(adapter));
    }

    @Test
    public void anInitFailureFailsTheLoadAndTheBid() {
        server.stop();
        load(adapter, "1002", false);
        // With the server stopped, init fails and the load reports code 135, the same code
        // ZDravivanInitManagerTest sees for a failed init.
        assertTrue(host.calls.get(0), host.calls.get(0).startsWith("onAdLoadError 135 "));
        load(adapter, "1002", true);
        assertFalse(host.bid.isSuccess);
    }
}
