/*
 * Exercises the bidding request end to end against the local ad server. Each test resets the SDK,
 * starts a server that knows only placement "1002", and initialises with key "myKey". The bid
 * helper then runs startBidding and blocks until the callback hands back an error string, leaving
 * the outcome in result and errorMsg. body() parses the first POST to /bidding so a test can check
 * exactly what was sent. Consent flags set through DravivanAds change what is posted, or whether
 * anything is posted at all.
 */
package com.dravivan.sdk.core.bidding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dravivan.sdk.core.DravivanAds;
import com.dravivan.sdk.testing.SdkTesting;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import stub.adserver.StandInAdServer;
import stub.adserver.StandInAdServer.Creative;
import stub.adserver.StandInAdServer.Placement;

@RunWith(RobolectricTestRunner.class)
public class DravivanBiddingRequestTest {

    private StandInAdServer server;
    /**
     * Set by the bidding callback and overwritten by every later bid call in the same test.
     */
    private DravivanBiddingResult result;
    private String errorMsg;

    @Before
    public void setUp() throws Exception {
        SdkTesting.reset();
        server = SdkTesting.startServer(new Placement("1002", 2, Creative.HTML));
        // init is expected to return null here, and every test below relies on that successful
        // initialisation.
        assertNull(SdkTesting.init("myKey"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void bid(String placementId) {
        // The callback may run on another thread, so the error crosses over through an
        // AtomicReference. waitFor polls until it is non-null, which means a successful bid must
        // report an empty string rather than null.
        AtomicReference<String> msg = new AtomicReference<>();
        new DravivanBiddingRequest("my_adx").startBidding(placementId, (bidResult, error) -> {
            result = bidResult;
            msg.set(error);
        });
        SdkTesting.waitFor(() -> msg.get() != null, SdkTesting.TIMEOUT_MS);
        errorMsg = msg.get();
    }

    private JSONObject body() throws Exception {
        // Only the first recorded /bidding request is parsed, so a test that bids more than once
        // sees the first body.
        return new JSONObject(server.received("/bidding").get(0).body());
    }

    @Test
    public void aBidComesBackWithItsRequestIdPriceAndWinUrl() throws Exception {
        bid("1002");

        // Success is signalled by an empty error string, not by null.
        assertEquals("", errorMsg);
        assertEquals(1.5f, result.getEcpm(), 0);
        // The win URL is built from the server's /track/win path plus the request id of this same
        // result, so the id and the URL must agree.
        assertEquals(server.url() + "/track/win?request_id=" + result.getRequestId(), result.getNurl());
        JSONObject body = body();
        assertEquals("my_adx", body.getString("adx_id"));
        assertEquals(1002, body.get("placement_id"));
        assertEquals(0.1, body.getDouble("bid_floor"), 0);
        assertEquals("myKey", body.getString("app_key"));
        assertEquals(4, body.getInt("device_type"));
        assertFalse(body.getString("sdk_token").isEmpty());
        assertTrue(body.getLong("timestamp") > 0);
    }

    @Test
    public void withoutGdprConsentNoDeviceIsSent() throws Exception {
        DravivanAds.setGDPRConsent(false);
        bid("1002");

        // Without consent the device fields are left out entirely rather than sent empty.
        assertFalse(body().has("device_id"));
        assertFalse(body().has("device_type"));
    }

    @Test
    public void noBidIsAFailure() throws Exception {
        bid("1003");
        assertNull(result);
        // Only 1002 was registered with the server, so a bid for 1003 gets no ad back.
        assertEquals("Bidding failed: no ad return", errorMsg);

        // a placement id that is not a number is not posted, and the failure says why
        bid("abc");
        // The count stays at 1 from the 1003 bid: "abc" fails number parsing before anything is
        // posted, and the NumberFormatException text ends up in the message.
        assertEquals(1, server.received("/bidding").size());
        assertEquals("Bidding failed: unknown exception occurred: For input string: \"abc\"", errorMsg);
    }

    @Test
    public void aUserWhoOptedOutIsNotBidFor() {
        DravivanAds.setDoNotSell(true);
        bid("1002");

        assertNull(result);
        assertEquals("Current user has not authorized data collection.", errorMsg);
        // Opting out stops the request before it reaches the network.
        assertTrue(server.received("/bidding").isEmpty());
    }

    @Test
    public void serverDownFails() {
        // tearDown calls stop a second time after this.
        server.stop();
        bid("1002");

        assertNull(result);
        // Only a non-empty error is checked, because the exact text depends on how the connection
        // fails.
        assertFalse(errorMsg.isEmpty());
    }
}
