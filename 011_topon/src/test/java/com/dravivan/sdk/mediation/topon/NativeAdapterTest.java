/*
 * Checks the native adapter on placement 1004. A plain load hands the host a CustomNativeAd whose
 * title, texts and icon come from the server, and showing it reports an impression and a click but
 * no close. A bid loads the ad first and succeeds with it, while a bid on a placement the native
 * adapter cannot load fails with a code-and-message error.
 */
package com.dravivan.sdk.mediation.topon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.anythink.nativead.unitgroup.api.CustomNativeAd;

import org.junit.Test;

import java.util.List;

public class NativeAdapterTest extends TopOnTest {

    private final NativeAdapter adapter = new NativeAdapter();

    @Test
    public void loadsAndShows() {
        load(adapter, "1004", false);
        assertEquals(List.of("onAdCacheLoaded 1"), host.calls);
        // host.ad is read as the native ad that this load passed to TopOn.
        CustomNativeAd ad = (CustomNativeAd) host.ad;
        assertEquals("Stand-in 1004", ad.getTitle());
        assertEquals("A stand-in ad", ad.getDescriptionText());
        assertEquals("Open", ad.getCallToActionText());
        // The expected URL is built on server.url(), so it follows whatever address this test's
        // server has.
        assertEquals(server.url() + "/media/1004-icon.png", ad.getIconImageUrl());
        assertFalse(ad.isNativeExpress());

        // NativeEventListener has only impression and click callbacks, so a close leaves no call.
        assertEquals(List.of("onAdImpressed", "onAdClicked"), showClickAndClose(adapter));
    }

    @Test
    public void bidsWithTheLoadedAd() {
        load(adapter, "1004", true);
        assertTrue(host.bid.isSuccess);
        // The " with ad" ending shows that the bid answer carried the loaded ad as its BaseAd
        // rather than null.
        assertTrue(host.calls.get(0).endsWith(" with ad"));
        assertEquals("1004", server.received("/bidding/result").get(0).query().get("pid"));
    }

    @Test
    public void aBidWhoseAdFailsToLoadFails() {
        load(adapter, "1002", true);
        assertFalse(host.bid.isSuccess);
        // 1002 is the interstitial placement, so the native load behind the bid fails, and the
        // error message is the code, an underscore and the message.
        assertTrue(host.bid.errorMsg, host.bid.errorMsg.matches("\\d+_.+"));
    }
}
