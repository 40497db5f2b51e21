/*
 * Runs one SDK example chosen at run time. run() splits the "args" property and, for most ad
 * types, starts the server and initializes the SDK through init() before handing control to the
 * matching example class, then stops the server after it returns. init() is shared with the other
 * examples, which reuse PLACEMENTS. The server must be running before SdkTesting.init so that the
 * SDK talks to it, and every caller that gets a server back stops it.
 */
package com.dravivan.sdk.example;

import com.dravivan.sdk.testing.SdkTesting;
import com.dravivan.sdk.utils.error.InternalError;
import com.dravivan.sdk.utils.prefs.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.adserver.StandInAdServer;
import stub.adserver.StandInAdServer.Creative;
import stub.adserver.StandInAdServer.Placement;

/**
 * The core SDK's example, run under Robolectric against the stand-in ad server (README.md,
 * "Examples"). Its arguments come from the system property "args": {@code init <appKey>}, or one
 * of {@code interstitial}, {@code banner}, {@code rewarded}, {@code splash}, {@code interact},
 * {@code native} with a placement id.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreExample {

    /**
     * What the stand-in server serves: one placement of each ad type.
     */
    static final Placement[] PLACEMENTS = {
            new Placement("1001", 1, Creative.HTML),
            new Placement("1002", 2, Creative.HTML),
            new Placement("1003", 3, Creative.VIDEO),
            new Placement("1004", 4, Creative.NATIVE),
            new Placement("1005", 5, Creative.INTERACT),
            new Placement("1006", 6, Creative.HTML),
            new Placement("1007", 1, Creative.MRAID),
            new Placement("1008", 1, Creative.VIDEO),
            new Placement("1062", 6, Creative.VIDEO),
            new Placement("1012", 2, Creative.MRAID),
            new Placement("1022", 2, Creative.VIDEO),
    };

    @Test
    public void run() throws Exception {
        // Splitting on whitespace after trim still gives one element when the property is unset:
        // "".split yields {""}, so args[0] is empty and the default usage line prints. "init
        // myKey" gives args[0] "init" and arg "myKey".
        String[] args = System.getProperty("args", "").trim().split("\\s+");
        String arg = args.length > 1 ? args[1] : "";
        switch (args[0]) {
            case "init" -> init(arg, PLACEMENTS).stop();
            case "native" -> {
                StandInAdServer server = init("myKey", PLACEMENTS);
                NativeExample.run(server, arg);
                server.stop();
            }
            // This is the only ad case that starts no server here, because RewardedExample.run
            // calls init itself with an extra placement and stops its own server.
            case "rewarded" -> RewardedExample.run(arg);
            case "banner" -> {
                // Banner initializes with the app key "example", while the other ad cases use
                // "myKey".
                StandInAdServer server = init("example", PLACEMENTS);
                BannerExample.run(arg);
                server.stop();
            }
            case "splash" -> {
                StandInAdServer server = init("myKey", PLACEMENTS);
                SplashExample.run(arg);
                server.stop();
            }
            case "interact" -> {
                StandInAdServer server = init("myKey", PLACEMENTS);
                InteractExample.run(arg);
                server.stop();
            }
            case "interstitial" -> {
                StandInAdServer server = init("myKey", PLACEMENTS);
                InterstitialExample.run(arg);
                server.stop();
            }
            default -> System.out.println("usage: -Dargs=\"init <appKey>\" or -Dargs=\"<interstitial|banner|rewarded|splash|interact|native> <placement>\"");
        }
    }

    /**
     * Starts the stand-in server with the placements, points the SDK at it, runs
     * {@code DravivanAds.init} with the app key and prints the outcome. The caller stops the
     * server.
     */
    static StandInAdServer init(String appKey, Placement... placements) throws Exception {
        StandInAdServer server = SdkTesting.startServer(placements);
        System.out.println("stand-in ad server at " + server.url());
        // A null result counts as success and prints the saved configuration preference; otherwise
        // the error's code and message print. The server is returned either way, so the caller
        // still stops it.
        InternalError error = SdkTesting.init(appKey);
        if (error == null) {
            System.out.println("onSuccess: " + Preference.CONFIGURATION.getValue());
        } else {
            System.out.println("onError: " + error.getErrorCode() + " " + error.getErrorMessage());
        }
        return server;
    }
}
