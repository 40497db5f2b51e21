package com.dravivan.sdk.mediation.topon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.anythink.core.api.ATAdConst;
import com.anythink.core.api.ATBiddingResult;
import com.anythink.core.api.ATSDK;
import com.dravivan.sdk.core.DravivanManager;
import com.dravivan.sdk.testing.SdkTesting;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** What an adapter tells TopOn of a bid, and what TopOn's win and loss notices do. */
public class BidNoticeTest extends TopOnTest {

    private final List<ATBiddingResult> bids = new ArrayList<>();

    @Before
    public void init() {
        assertNull(SdkTesting.init("myKey"));
    }

    /**
     * Placement 1002, ad type 2 and price 1.5 are fixed inputs. The listener only appends, so
     * reading the last entry relies on the listener having been called before callbackBidding
     * returns.
     */
    private ATBiddingResult bid(String nurl) {
        TopOnConstant.callbackBidding("1002", 2, (result, ad) -> bids.add(result), 1.5f, nurl);
        return bids.get(bids.size() - 1);
    }

    @Test
    public void aWinFiresTheBidsWinUrlAndReportsThePrices() throws Exception {
        ATBiddingResult noUrl = bid("");
        ATBiddingResult result = bid(server.url() + "/track/win?request_id=b-7");
        assertTrue(result.isSuccess);
        assertEquals(1.5, result.price, 0);
        assertEquals(ATAdConst.CURRENCY.USD, result.currency);
        // Two bids get different tokens, even with the same placement and price.
        assertNotEquals(noUrl.token, result.token);

        // Both bids win, but only the one with a win URL fires it, so /track/win is requested
        // exactly once, carrying its request_id.
        noUrl.biddingNotice.notifyBidWin(1.5, 1.0, null);
        result.biddingNotice.notifyBidWin(2.0, 1.2, null);

        List<JSONObject> wins = events("adapter_bid_win", 2);
        assertEquals("b-7", server.received("/track/win").get(0).query().get("request_id"));
        assertEquals(1, server.received("/track/win").size());
        // The two win events can come in either order, so the one priced 2.0 is picked by its
        // value.
        JSONObject win = wins.get(0).getDouble("price") == 2.0 ? wins.get(0) : wins.get(1);
        assertEquals("1002", win.getString("pid"));
        assertEquals(2, win.getInt("ad_type"));
        assertEquals(2.0, win.getDouble("price"), 0);
        assertEquals(1.2, win.getDouble("second_price"), 0);
    }

    @Test
    public void aLossIsReportedWithItsReason() throws Exception {
        ATBiddingResult result = bid(server.url() + "/track/win?request_id=b-7");
        // Four losses with four different codes. The reasons are sorted before comparing, so the
        // test fixes how many of each reason appear, but not which code gives which.
        for (String code : new String[]{"2", "102", "103", "1"}) {
            result.biddingNotice.notifyBidLoss(code, 3.0, null);
        }

        List<String> reasons = new ArrayList<>();
        for (JSONObject loss : events("adapter_bid_loss", 4)) {
            reasons.add(loss.getString("reason"));
            assertEquals(3.0, loss.getDouble("win_price"), 0);
        }
        reasons.sort(null);
        assertEquals(List.of("Loss with low price", "Loss with low price", "Loss with no ad", "other reason"), reasons);
        // A loss never fires the bid's win URL.
        assertTrue(server.received("/track/win").isEmpty());
    }

    @Test
    public void onlyTopOnsNonPersonalizedLevelTurnsConsentOff() {
        // In this first case, consent starts off and stays off although the adapter is told yes.
        ATSDK.setGDPRUploadDataLevel(host.app, 0);
        DravivanManager.getInstance().setGDPRConsent(false);
        new InterstitialAdapter().setUserDataConsent(host.app, true, true);
        assertFalse(DravivanManager.getInstance().isGDPRConsent());

        DravivanManager.getInstance().setGDPRConsent(true);
        // In this second case, consent starts on, and after this level is set the adapter's call
        // turns it off despite both true flags.
        ATSDK.setGDPRUploadDataLevel(host.app, 1);
        new InterstitialAdapter().setUserDataConsent(host.app, true, true);
        assertFalse(DravivanManager.getInstance().isGDPRConsent());
    }
}
