package com.dravivan.sdk.example;

import android.app.Activity;

import com.dravivan.sdk.DravivanMediationAdapter;
import com.dravivan.sdk.testing.SdkTesting;

import stub.adserver.StandInAdServer.Creative;
import stub.adserver.StandInAdServer.Placement;

/**
 * MAX's order of calls on the adapter for one format: initialize, the versions, load, show (or
 * put the view on screen), then onDestroy. Each listener's calls are kept for the caller.
 */
public final class MaxAds {

    private final DravivanMediationAdapter adapter;
    private final Activity activity;
    private final MaxHost.Params params;
    private final boolean print;
    public final MaxHost.Calls init;
    public MaxHost.Calls ad;

    public MaxAds(DravivanMediationAdapter adapter, Activity activity, MaxHost.Params params, boolean print) {
        this.adapter = adapter;
        this.activity = activity;
        this.params = params;
        this.print = print;
        this.init = new MaxHost.Calls(print);
    }

    /** The stand-in server's placement for a format: its ad type and creative. */
    public static Placement placement(String id, String format) {
        return switch (format) {
            case "interstitial" -> new Placement(id, 2, Creative.HTML);
            case "rewarded" -> new Placement(id, 3, Creative.VIDEO);
            case "native" -> new Placement(id, 4, Creative.NATIVE);
            default -> new Placement(id, 1, Creative.HTML);
        };
    }

    public void run(String format) {
        initialize();
        if (!init.has("onCompletion")) {
            return;
        }
        adapter.onDestroy();
        print("onDestroy done");
    }

    /** MAX's initialize, waiting for the completion, then the versions MAX reads. */
    public void initialize() {
        adapter.initialize(params, activity, init.completion());
        SdkTesting.waitFor(() -> init.has("onCompletion"), SdkTesting.TIMEOUT_MS);
        print("getSdkVersion: " + adapter.getSdkVersion());
        print("getAdapterVersion: " + adapter.getAdapterVersion());
    }

    private void print(String line) {
        if (print) {
            System.out.println(line);
        }
    }
}
