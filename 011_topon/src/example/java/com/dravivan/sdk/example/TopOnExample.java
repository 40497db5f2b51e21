package com.dravivan.sdk.example;

import com.dravivan.sdk.core.InitCallback;
import com.dravivan.sdk.mediation.topon.BannerAdapter;
import com.dravivan.sdk.mediation.topon.InterstitialAdapter;
import com.dravivan.sdk.mediation.topon.NativeAdapter;
import com.dravivan.sdk.mediation.topon.RewardVideoAdapter;
import com.dravivan.sdk.mediation.topon.SplashAdapter;
import com.dravivan.sdk.mediation.topon.ZDravivanATInitConfig;
import com.dravivan.sdk.mediation.topon.ZDravivanInitManager;
import com.dravivan.sdk.testing.SdkTesting;
import com.dravivan.sdk.utils.error.InternalError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stub.adserver.StandInAdServer;

/**
 * The TopOn adapters' example, run under Robolectric against the stand-in ad server (README.md,
 * "Examples"). Arguments, from the system property "args":
 * {@code <adapter> <appKey> <placementId> [bid]}, adapter one of init, banner, interstitial,
 * rewarded, splash, native. It does TopOn's part ({@link TopOnHost}) and prints every call the
 * adapter makes into TopOn.
 */
@RunWith(RobolectricTestRunner.class)
public class TopOnExample {

    @Test
    public void run() throws Exception {
        // The property is trimmed and split on runs of whitespace, so an absent property gives one
        // empty string. The list is copied into an ArrayList because List.of is fixed-size and the
        // padding below appends to it.
        List<String> args = new ArrayList<>(List.of(System.getProperty("args", "").trim().split("\\s+")));
        // Pads to four entries so that get(1) to get(3) never throw; for example "banner k1"
        // becomes [banner, k1, "", ""], which gives an empty placement and no bid.
        while (args.size() < 4) {
            args.add("");
        }
        // Only the app key is checked here. An unknown adapter name gets past this check and later
        // fails in adapter with IllegalArgumentException, but the server has started by then and
        // the finally block still stops it.
        if (args.get(1).isEmpty()) {
            System.out.println("usage: -Dargs=\"<init|banner|interstitial|rewarded|splash|native> <appKey> <placementId> [bid]\"");
            return;
        }
        StandInAdServer server = TopOnHost.startServer();
        System.out.println("stand-in ad server at " + server.url());
        SdkTesting.setAppKey(args.get(1));
        try {
            if (args.get(0).equals("init")) {
                init();
            } else {
                ad(adapter(args.get(0)), args.get(2), args.get(3).equals("bid"), server.url() + "/landing");
            }
            List<String> got = new ArrayList<>();
            for (StandInAdServer.Received r : server.received()) {
                // Event and /bi requests are left out to keep the list to ad requests; the query
                // is appended only when it is non-empty.
                if (!r.path().equals("/bi") && !r.path().equals("/event")) {
                    got.add(r.method() + " " + r.path() + (r.query().isEmpty() ? "" : r.query()));
                }
            }
            System.out.println("the stand-in server got (besides events): " + String.join(", ", got));
        } finally {
            server.stop();
        }
    }

    /**
     * Returns Object because TopOnHost dispatches on the adapter's TopOn base class with
     * instanceof, so no common type is needed.
     */
    private static Object adapter(String name) {
        return switch (name) {
            case "banner" -> new BannerAdapter();
            case "interstitial" -> new InterstitialAdapter();
            case "rewarded" -> new RewardVideoAdapter();
            case "splash" -> new SplashAdapter();
            case "native" -> new NativeAdapter();
            default -> throw new IllegalArgumentException("no adapter " + name);
        };
    }

    /**
     * The adapters' SDK init, as each load starts it; then again, as a later load does. (TopOn's
     * start-up builds {@link ZDravivanATInitConfig}, which starts the same init and ignores the
     * outcome.)
     */
    private static void init() {
        TopOnHost host = new TopOnHost();
        // Calls init on the same singleton twice, to show both the first init and a later one.
        // Each pass waits until the host holds i calls, so the second pass waits for its own
        // callback instead of being satisfied by the first.
        for (int i = 1; i <= 2; i++) {
            System.out.println("adapter -> ZDravivanInitManager.init");
            ZDravivanInitManager.getInstance().init(host.app, true, new InitCallback() {
                @Override
                public void onSuccess() {
                    host.call("InitCallback.onSuccess");
                }

                @Override
                public void onError(InternalError result) {
                    host.call("InitCallback.onError " + result.getErrorCode() + " " + result.getErrorMessage());
                }
            });
            // An effectively final copy, because the lambda cannot capture the loop variable.
            int calls = i;
            SdkTesting.waitFor(() -> host.calls.size() == calls, SdkTesting.TIMEOUT_MS);
        }
    }

    /**
     * Loads (or bids for) an ad; on a bid, TopOn tells the adapter it won. Then TopOn shows it,
     * and the page and the user play their part ({@link TopOnHost#play}).
     */
    private static void ad(Object adapter, String placementId, boolean bid, String link) {
        TopOnHost host = new TopOnHost();
        // Only this flow prints play's steps; init leaves print false.
        host.print = true;
        System.out.println("TopOn -> " + (bid ? "startBiddingRequest" : "loadCustomNetworkAd") + " " + placementId);
        host.load(adapter, placementId, bid);
        // Returns on whichever comes first: the cache, a load error or the bid answer. A bid
        // answer does not mean it succeeded, which is why isSuccess is checked next.
        host.waitFor("onAdCacheLoaded", "onAdLoadError", "onC2SBiddingResultWithCache");
        // A successful bid gets the win notice, with its own price as the winning price and 1.0 as
        // the second price, and then goes on to the show. Otherwise the flow goes on only if
        // onAdCacheLoaded came, so a load error or a failed bid ends here.
        if (bid && host.bid.isSuccess) {
            System.out.println("TopOn -> notifyBidWin(" + host.bid.price + ", 1.0)");
            host.bid.biddingNotice.notifyBidWin(host.bid.price, 1.0, new HashMap<>());
        } else if (!host.called("onAdCacheLoaded")) {
            return;
        }
        System.out.println("TopOn -> show");
        host.show(adapter);
        host.play(link);
    }
}
