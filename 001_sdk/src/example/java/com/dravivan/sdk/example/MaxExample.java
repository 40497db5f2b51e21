package com.dravivan.sdk.example;

import android.app.Activity;

import com.applovin.sdk.AppLovinSdk;
import com.dravivan.sdk.DravivanMediationAdapter;
import com.dravivan.sdk.testing.SdkTesting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.adserver.StandInAdServer;

/**
 * The MAX adapter's example, run under Robolectric against the stand-in ad server (README.md,
 * "Examples"). MAX can't run here, so this plays MAX's part: it makes the adapter with
 * {@code AppLovinSdk.getInstance(app)}, hands it the parameters built from the arguments
 * {@code <appKey> <placementId> <format>} and calls its methods in MAX's order, printing every
 * listener call. The stand-in server serves the placement id with the format's ad type.
 */
@RunWith(RobolectricTestRunner.class)
public class MaxExample {

    @Test
    public void run() throws Exception {
        // An unset or blank property splits into a single empty string, so it reaches the usage
        // message below.
        String[] args = System.getProperty("args", "").trim().split("\\s+");
        if (args.length < 3) {
            System.out.println("usage: -Dargs=\"<appKey> <placementId> <format>\", format one of "
                    + "banner, leader, mrec, interstitial, rewarded, native, native-banner");
            return;
        }
        // args[1] is the placement id and args[2] the format, which chooses the placement's ad
        // type and creative.
        StandInAdServer.Placement placement = MaxAds.placement(args[1], args[2]);
        StandInAdServer server = SdkTesting.startServer(placement);
        // The device plays the placement's video, as in the core's rewarded example.
        RewardedExample.playMedia(server, placement);
        System.out.println("stand-in ad server at " + server.url());
        // The try starts after the server is up, so the finally always has a server to stop.
        try {
            Activity activity = SdkTesting.visibleActivity();
            DravivanMediationAdapter adapter = new DravivanMediationAdapter(AppLovinSdk.getInstance(RuntimeEnvironment.getApplication()));
            // Passing true as print makes both MaxAds and its call records write every step and
            // listener call to the console.
            new MaxAds(adapter, activity, new MaxHost.Params(args[0], args[1]), true).run(args[2]);
        } finally {
            server.stop();
        }
    }
}
