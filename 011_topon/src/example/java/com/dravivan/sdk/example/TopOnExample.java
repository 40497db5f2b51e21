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

import java.util.HashMap;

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
        String[] args = (System.getProperty("args", "").trim() + "   ").split(" +", -1);
        if (args.length < 3 || args[1].isEmpty()) {
            System.out.println("usage: -Dargs=\"<init|banner|interstitial|rewarded|splash|native> <appKey> <placementId> [bid]\"");
            return;
        }
        StandInAdServer server = TopOnHost.startServer();
        System.out.println("stand-in ad server at " + server.url());
        TopOnHost.setAppKey(args[1]);
        try {
            if (args[0].equals("init")) {
                init();
            } else {
                ad(adapter(args[0]), args[2], args.length > 3 && args[3].equals("bid"),
                        server.url() + "/landing");
            }
        } finally {
            server.stop();
        }
    }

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
        for (int i = 1; i <= 2; i++) {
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
        host.print = true;
        System.out.println("TopOn -> " + (bid ? "startBiddingRequest" : "loadCustomNetworkAd") + " " + placementId);
        host.load(adapter, placementId, bid);
        host.waitFor("onAdCacheLoaded", "onAdLoadError", "onC2SBiddingResultWithCache");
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
