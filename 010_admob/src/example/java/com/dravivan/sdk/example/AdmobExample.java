package com.dravivan.sdk.example;

import com.dravivan.sdk.testing.SdkTesting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.adserver.StandInAdServer;
import stub.adserver.StandInAdServer.Creative;
import stub.adserver.StandInAdServer.Placement;

/**
 * The AdMob adapter's example, run under Robolectric against the stand-in ad server (README.md,
 * "Examples"): it plays AdMob ({@link AdmobHost}) and prints every call the adapter makes to it.
 * Its arguments come from the system property "args": {@code <appKey> <placementId> <format>},
 * format one of banner, interstitial, rewarded, native.
 */
@RunWith(RobolectricTestRunner.class)
public class AdmobExample {

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("args", "").trim().split("\\s+");
        if (args.length < 3) {
            System.out.println("usage: -Dargs=\"<appKey> <placementId> banner|interstitial|rewarded|native\"");
            return;
        }
        String placementId = args[1];
        String format = args[2];
        Placement placement = switch (format) {
            case "banner" -> new Placement(placementId, 1, Creative.HTML);
            case "interstitial" -> new Placement(placementId, 2, Creative.HTML);
            case "rewarded" -> new Placement(placementId, 3, Creative.VIDEO);
            default -> new Placement(placementId, 4, Creative.NATIVE);
        };
        StandInAdServer server = SdkTesting.startServer(placement);
        System.out.println("stand-in ad server at " + server.url());
        AdmobHost host = new AdmobHost(true);
        System.out.println("versions: adapter " + host.adapter.getVersionInfo()
                + ", SDK " + host.adapter.getSDKVersionInfo());
        AdmobHost.setAppKey(args[0]);
        host.initialize();
        host.await("onInitialization");
        if (host.calls.contains("onInitializationSucceeded")) {
            host.calls.clear();
            host.load(format, placementId, null);
            host.await("on");
            if (host.ad != null) {
                host.show();
                host.awaitOnScreen("reportAdImpression");
                if (host.headline != null) {
                    System.out.println("tap the headline");
                    host.headline.performClick();
                    host.await("reportAdClicked");
                }
            }
        }
        server.stop();
    }
}
