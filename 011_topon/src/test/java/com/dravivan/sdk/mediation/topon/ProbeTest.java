package com.dravivan.sdk.mediation.topon;

import com.dravivan.sdk.example.TopOnHost;
import com.dravivan.sdk.testing.SdkTesting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.adserver.StandInAdServer;
import stub.adserver.StandInAdServer.Creative;
import stub.adserver.StandInAdServer.Placement;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Test
    public void probe() throws Exception {
        SdkTesting.reset();
        StandInAdServer server = SdkTesting.startServer(new Placement("1002", 2, Creative.HTML));
        TopOnHost.setAppKey("k1");
        TopOnHost host = new TopOnHost();
        InterstitialAdapter a = new InterstitialAdapter();
        host.load(a, "1002", true);
        host.waitFor("onC2SBiddingResultWithCache", "onAdLoadError");
        System.out.println(host.calls);
        for (StandInAdServer.Received r : server.received()) System.out.println(r.path() + " " + r.query() + " " + r.body());
        server.stop();
    }
}
